/*
 * Folds a Filter's condition into a TalrotixTableScan. INSTANCE matches a Filter directly on a
 * TableScan and INTERPRETER matches a Filter on an EnumerableInterpreter on a TableScan; both
 * onMatch methods hand the filter and scan to apply. apply keeps any filters and column projection
 * the scan already has, rewrites the new condition in terms of table columns, adds it, and
 * replaces the whole matched tree with a new TalrotixTableScan.
 */
package org.apache.calcite.rel.rules;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;

import org.apache.calcite.adapter.enumerable.EnumerableInterpreter;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptRuleOperand;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.logical.TalrotixTableScan;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.runtime.PredicateImpl;
import org.apache.calcite.util.ImmutableIntList;
import org.apache.calcite.util.mapping.Mapping;
import org.apache.calcite.util.mapping.Mappings;

public abstract class TalrotixPushFilterToTableScanRule extends RelOptRule {
    public static final Predicate<TableScan> PREDICATE =
            new PredicateImpl<TableScan>() {
                public boolean test(TableScan scan) {
                    // Every table scan is accepted.
                    scan.getTable();
                    return true;
                }
            };

    /** Rule that matches a {@link Filter} on a
     * {@link TableScan}. */
    public static final TalrotixPushFilterToTableScanRule INSTANCE =
            new TalrotixPushFilterToTableScanRule(
                    operand(Filter.class, operand(TableScan.class, null, PREDICATE, none())),
                    "FilterTableRule") {
                public void onMatch(RelOptRuleCall call) {
                    final Filter filter = call.rel(0);
                    final TableScan scan = call.rel(1);
                    apply(call, filter, scan);
                }
            };

    /** Rule that matches a {@link Filter} on an
     * {@link org.apache.calcite.adapter.enumerable.EnumerableInterpreter}
     * on a {@link TableScan}. */
    public static final TalrotixPushFilterToTableScanRule INTERPRETER =
            new TalrotixPushFilterToTableScanRule(
                    operand(Filter.class,
                            operand(EnumerableInterpreter.class,
                                    operand(TableScan.class,
                                            null, PREDICATE, none()))),
                    "FilterTableRule:interpreter") {
                public void onMatch(RelOptRuleCall call) {
                    final Filter filter = call.rel(0);
                    // The scan is rel 2 because rel 1 is the interpreter, which does not appear in
                    // the replacement.
                    final TableScan scan = call.rel(2);
                    apply(call, filter, scan);
                }
            };

    /** Creates a TalrotixPushFilterToTableScanRule. */
    protected TalrotixPushFilterToTableScanRule(RelOptRuleOperand operand, String description) {
        super(operand, description);
    }

    protected void apply(RelOptRuleCall call, Filter filter, TableScan scan) {
        final ImmutableList.Builder<RexNode> filters = ImmutableList.builder();
        final ImmutableIntList projects;
        // Keeping the existing filters lets repeated firings stack conditions on one scan; a plain
        // scan starts with no filters and the identity projection.
        if (scan instanceof TalrotixTableScan) {
            final TalrotixTableScan talrotixScan = (TalrotixTableScan) scan;
            filters.addAll(talrotixScan.filters);
            projects = talrotixScan.projects;
        } else {
            projects = scan.identity();
        }
        // The filter refers to positions in the projected row, and this mapping sends projected
        // position i to table column projects[i]. With projects [2, 0], the condition $0 > 5
        // becomes $2 > 5.
        final Mapping mapping =
                Mappings.target(projects, scan.getTable().getRowType().getFieldCount());
        filters.add(RexUtil.apply(mapping, filter.getCondition()));
        // The projection is passed on unchanged, so the new scan has the same row type as the
        // filter it replaces.
        call.transformTo(
                TalrotixTableScan.create(
                        scan.getCluster(),
                        scan.getTable(),
                        scan.getHints(),
                        filters.build(),
                        projects));
    }
}
