package org.apache.calcite.sql2rel;

import com.talrotix.planner.TalrotixTable;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.ViewExpanders;
import org.apache.calcite.prepare.Prepare;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.sql.validate.SqlValidator;
import org.apache.calcite.tools.RelBuilder;

/**
 * Converter that uses Talrotix table metadata, a Talrotix type flattener and a decorrelation rule
 * set that includes the unnest rule.
 */
public class TalrotixSqlToRelConverter extends SqlToRelConverter
{
    private final RelBuilder relBuilder;

    public TalrotixSqlToRelConverter(
            RelOptTable.ViewExpander viewExpander,
            SqlValidator validator,
            Prepare.CatalogReader catalogReader,
            RelOptCluster cluster,
            SqlRexConvertletTable convertletTable,
            SqlToRelConverter.Config config)
    {
        super(viewExpander, validator, catalogReader, cluster, convertletTable, config);
        this.relBuilder = config.getRelBuilderFactory().create(cluster, null)
                .transform(config.getRelBuilderConfigTransform());
    }


    protected boolean isTargetTableReplicated(RelOptTable targetTable) {
        // unwrap yields null for tables that are not TalrotixTable; those are treated as not
        // replicated.
        TalrotixTable table = targetTable.unwrap(TalrotixTable.class);

        return (table != null && table.isReplicated());
    }

    /** Flattens with the Talrotix flattener, so graph records are kept whole. */
    @Override
    public RelNode flattenTypes(RelNode rootRel, boolean restructure) {
        return createRelStructuredTypeFlattener(ViewExpanders.toRelContext(viewExpander, cluster), restructure)
                .rewrite(rootRel);
    }

    protected RelStructuredTypeFlattener createRelStructuredTypeFlattener(RelOptTable.ToRelContext toRelContext, boolean restructure) {
        return new TalrotixRelStructuredTypeFlattener(relBuilder, rexBuilder, toRelContext, restructure);
    }

    @Override
    protected RelNode decorrelateQuery(RelNode rootRel) {
        // Uses TALROTIX_DECORRELATE_RULES, so correlated unnests are also rewritten during
        // decorrelation.
        return RelDecorrelator.decorrelateQuery(
                rootRel,
                relBuilder,
                RemoveCorrelationForUnnesttRule.TALROTIX_DECORRELATE_RULES
        );
    }
}
