/*
 * A table scan in the Talrotix convention that carries filters and a column projection pushed into
 * the scan. The create factories build the node with the Talrotix convention trait, then ask the
 * metadata layer for a distribution context and store it on the node, replacing the default the
 * constructor set. deriveRowType keeps only the projected fields, in project order, and
 * computeSelfCost scales the base scan cost down when filters are present or few columns are
 * projected. canHandle reports whether a table can be scanned as any of three scannable table
 * kinds.
 */
package org.apache.calcite.rel.logical;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.TalrotixRel;
import org.apache.calcite.rel.TalrotixRelShuttle;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.hint.RelHint;
import org.apache.calcite.rel.metadata.TalrotixRelMdDistributionContext;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.schema.FilterableTable;
import org.apache.calcite.schema.ProjectableFilterableTable;
import org.apache.calcite.schema.ScannableTable;
import org.apache.calcite.schema.Table;
import org.apache.calcite.util.ImmutableIntList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalrotixTableScan extends TableScan implements TalrotixRel {

    /**
     * Filter expressions carried with the scan; empty when there are none, and the constructor
     * rejects null.
     */
    final public ImmutableList<RexNode> filters;

    /**
     * Column indexes into the table's row type, in output order; they alone decide the fields
     * deriveRowType produces.
     */
    final public ImmutableIntList projects;

    /**
     * Public and mutable: the constructor sets a default, and create overwrites it with the value
     * derived from metadata.
     */
    public TalrotixRelDistributionContext relDistCtxt;
    public static Logger log = LoggerFactory.getLogger(TalrotixTableScan.class);

    /**
     * Creates a TalrotixTableScan.
     *
     * @param cluster       Cluster
     * @param traitSet      Traits
     * @param table         Table
     * @param hints         Hints for the query
     * @param filters       Filters to be pushed down on the scan
     * @param projects      Selected fields
     */
    TalrotixTableScan(RelOptCluster cluster, RelTraitSet traitSet, RelOptTable table, ImmutableList<RelHint> hints,
                      ImmutableList<RexNode> filters, ImmutableIntList projects) {
        super(cluster, traitSet, hints, table);
        this.filters = Preconditions.checkNotNull(filters);
        this.projects = Preconditions.checkNotNull(projects);
        // Default context with both flags false and a null list; it stays only when the
        // package-private constructor is called without going through create.
        this.relDistCtxt = new TalrotixRelDistributionContext(false, false, null);

    }


    public static TalrotixTableScan create(RelOptCluster cluster, final RelOptTable relOptTable, final ImmutableList<RelHint> hints) {
        // No filters and the identity projection, so every column of the table is scanned in table
        // order.
        return create(cluster, relOptTable, hints, ImmutableList.of(), identity(relOptTable));
    }

    /**
     * Create an TalrotixTableScan.
     * @param cluster           Cluster
     * @param relOptTable       Table
     * @param hints             Hints for the query
     * @param filters       Filters to be pushed down on the scan
     * @param projects      Selected fields
     * @return the new scan with its distribution context set
     */
    public static TalrotixTableScan create(RelOptCluster cluster, final RelOptTable relOptTable,
                                           final ImmutableList<RelHint> hints, List<RexNode> filters, List<Integer> projects) {
        final Table table = relOptTable.unwrap(Table.class);

        final RelTraitSet traitSet =
                cluster.traitSetOf(TalrotixConvention.INSTANCE);

        // Filters and projects are copied into immutable lists, so later changes to the caller's
        // lists do not reach the node.
        TalrotixTableScan tblScan = new TalrotixTableScan(cluster, traitSet, relOptTable, hints, ImmutableList.copyOf(filters), ImmutableIntList.copyOf(projects));

        // The context can only be derived once the node exists, because the metadata call takes
        // the node itself as its subject.
        TalrotixRelDistributionContext relDistributionContext = TalrotixRelMdDistributionContext._getDistributionContext(tblScan, tblScan.getCluster().getMetadataQuery(), false);
        tblScan.relDistCtxt = relDistributionContext;
        return tblScan;
    }

    @Override
    public RelDataType deriveRowType() {
        final RelDataTypeFactory.Builder builder =
                getCluster().getTypeFactory().builder();
        final List<RelDataTypeField> fieldList = table.getRowType().getFieldList();
        // For a table with fields (a, b, c) and projects [2, 0], the row type is (c, a); an index
        // outside the field list throws from get.
        for (int project : projects) {
            builder.add(fieldList.get(project));
        }
        return builder.build();
    }

    public Class<Object[]> getElementType() {
        return Object[].class;
    }

    @Override
    public RelWriter explainTerms(RelWriter pw) {
        // Filters are printed only when present, and projects only when they differ from the
        // identity projection, so a plain full scan prints like the base scan.
        return super.explainTerms(pw)
                .itemIf("filters", filters, !filters.isEmpty())
                .itemIf("projects", projects, !projects.equals(identity()));
    }

    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner,
                                      RelMetadataQuery mq) {
        // scans with a small project list are cheaper
        final double f = filters.isEmpty() ? 1.0 : 0.5;
        // The +2 keeps the ratio above zero for an empty project list; for example, 3 of 10 fields
        // gives (3+2)/(10+2) = 5/12, about 0.417.
        final double p = (projects.size() + 2.0) / (table.getRowType().getFieldCount() + 2.0);
        // With filters and 3 of 10 fields the factor is 0.5 * 0.417 * 0.01, about 0.0021 of the
        // base scan cost.
        RelOptCost cost = super.computeSelfCost(planner, mq).multiplyBy(f * p * .01d);
        log.debug("Talrotix TalrotixTableScan cost:"+ cost);
        return cost;
    }

    /**
     * True when the table unwraps to at least one of the three scannable interfaces, false only
     * when it unwraps to none of them.
     */
    public static boolean canHandle(RelOptTable table) {
        return table.unwrap(ScannableTable.class) != null
                || table.unwrap(FilterableTable.class) != null
                || table.unwrap(ProjectableFilterableTable.class) != null;
    }


    public ImmutableList<RexNode> getFilters() {
        return filters;
    }

    public ImmutableIntList getProjects() {
        return projects;
    }
    /**
     * Double dispatch: the shuttle's visit overload for this type decides what replaces the node.
     */
    @Override
    public TalrotixRel accept(TalrotixRelShuttle shuttle) {
        return shuttle.visit(this);
    }
}
