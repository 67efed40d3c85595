package org.apache.calcite.sql2rel;

import com.talrotix.planner.catalog.TalrotixTable;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.prepare.Prepare;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.sql.validate.SqlValidator;

/**
 * Converts SQL parse tree to algebra tree<for Talrotix>.
 */
public class TalrotixSqlToRelConverter extends SqlToRelConverter {
    public TalrotixSqlToRelConverter(RelOptTable.ViewExpander viewExpander, SqlValidator validator,
            Prepare.CatalogReader catalogReader, RelOptCluster cluster,
            SqlRexConvertletTable convertletTable, Config config) {
        super(viewExpander, validator, catalogReader, cluster, convertletTable, config);
    }

    @Override
    protected boolean isTargetTableReplicated(RelOptTable targetTable) {
        // Unwrap gives null for a table that is not a TalrotixTable; such a table counts as not
        // replicated.
        TalrotixTable table = targetTable.unwrap(TalrotixTable.class);
        return table != null && table.isReplicated();
    }

    @Override
    protected RelStructuredTypeFlattener createRelStructuredTypeFlattener(RelOptTable.ToRelContext toRelContext,
            boolean restructure) {
        // Swaps in the graph-aware flattener so vertex and edge records pass through flattening
        // intact.
        return new TalrotixRelStructuredTypeFlattener(relBuilder, rexBuilder, toRelContext,
                restructure);
    }

    @Override
    protected RexLiteral foldValuesLiteralCast(RexLiteral literal, RelDataType type) {
        // Casts on VALUES literals are folded by TalrotixConvertletTable.foldLiteralCast rather
        // than by the base converter.
        return TalrotixConvertletTable.foldLiteralCast(rexBuilder, literal, type);
    }

    @Override
    protected RelNode decorrelateQuery(RelNode rootRel) {
        // Decorrelates with the Talrotix rule set: three standard RelDecorrelator rules plus the
        // unnest rule.
        return RelDecorrelator.decorrelateQuery(rootRel, relBuilder,
                RemoveCorrelationForUnnesttRule.TALROTIX_DECORRELATE_RULES);
    }
}

// End TalrotixSqlToRelConverter.java
