/*
 * Folds a Project made only of column references into a TalrotixTableScan by rewriting the scan's
 * column list. INSTANCE matches a Project directly on a TableScan and INTERPRETER a Project on an
 * EnumerableInterpreter on a TableScan; both call apply with the project and scan. apply leaves
 * the plan alone when the project is not a pure mapping or is the identity, otherwise it composes
 * the project's mapping with the scan's existing projection and keeps the scan's filters.
 */
package org.apache.calcite.rel.rules;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.calcite.adapter.enumerable.EnumerableInterpreter;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptRuleOperand;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.logical.TalrotixTableScan;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.runtime.PredicateImpl;
import org.apache.calcite.schema.ProjectableFilterableTable;
import org.apache.calcite.tools.RelBuilderFactory;
import org.apache.calcite.util.ImmutableIntList;
import org.apache.calcite.util.mapping.Mapping;
import org.apache.calcite.util.mapping.Mappings;

public abstract class TalrotixPushProjectToTableScanRule extends RelOptRule {
    public static final Predicate<TableScan> PREDICATE =
            new PredicateImpl<TableScan>() {
                public boolean test(TableScan scan) {
                    // Every table scan is accepted.
                    return true;
                }
            };

    /** Rule that matches a {@link org.apache.calcite.rel.core.Project} on
     * a {@link TableScan}. */
    public static final TalrotixPushProjectToTableScanRule INSTANCE =
            new TalrotixPushProjectToTableScanRule(
                    operand(Project.class,
                            operand(TableScan.class, null, PREDICATE,
                                    none())),
                    RelFactories.LOGICAL_BUILDER,
                    "PushProjectScanRule") {
                public void onMatch(RelOptRuleCall call) {
                    final Project project = call.rel(0);
                    final TableScan scan = call.rel(1);
                    apply(call, project, scan);
                }
            };

    /** Rule that matches a {@link org.apache.calcite.rel.core.Project} on
     * an {@link org.apache.calcite.adapter.enumerable.EnumerableInterpreter}
     * on a {@link TableScan}. */
    public static final TalrotixPushProjectToTableScanRule INTERPRETER =
            new TalrotixPushProjectToTableScanRule(
                    operand(Project.class,
                            operand(EnumerableInterpreter.class,
                                    operand(TableScan.class,
                                            null, PREDICATE, none()))),
                    RelFactories.LOGICAL_BUILDER,
                    "ProjectScanRule:interpreter") {
                public void onMatch(RelOptRuleCall call) {
                    final Project project = call.rel(0);
                    // The scan is rel 2 because rel 1 is the interpreter, which is dropped from
                    // the replacement.
                    final TableScan scan = call.rel(2);
                    apply(call, project, scan);
                }
            };

    public TalrotixPushProjectToTableScanRule(RelOptRuleOperand operand,
                                              RelBuilderFactory relBuilderFactory, String description) {
        super(operand, relBuilderFactory, description);
    }

    protected void apply(RelOptRuleCall call, Project project,
                         TableScan scan) {
        final RelOptTable table = scan.getTable();
        // The table must unwrap to a ProjectableFilterableTable; this is checked only when Java
        // assertions are enabled.
        assert table.unwrap(ProjectableFilterableTable.class) != null;
        // getMapping is null when some expression is not a plain input reference; such projects,
        // and identity ones that would change nothing, leave the plan as it is.
        final Mappings.TargetMapping mapping = project.getMapping();
        if (mapping == null || Mappings.isIdentity(mapping)) {
            return;
        }
        final ImmutableList<RexNode> filters;
        final ImmutableIntList projects;
        // A plain scan has no pushed filters and reads every column in order, so its projection is
        // the identity.
        if (scan instanceof TalrotixTableScan) {
            final TalrotixTableScan talrotixScan = (TalrotixTableScan) scan;
            filters = talrotixScan.filters;
            projects = talrotixScan.projects;
        } else {
            filters = ImmutableList.of();
            projects = scan.identity();
        }

        // Element i of the result is the scan column behind project output i. With scan projects
        // [4, 1, 3] and a project selecting $2 then $0, projects2 is [3, 4].
        final List<Integer> projects2 = Mappings.apply((Mapping) mapping, projects);
        // The filters are carried over as they are and only the column list changes.
        call.transformTo(TalrotixTableScan.create(scan.getCluster(), scan.getTable(),
                scan.getHints(), filters, projects2));
    }
}
