package com.talrotix.planner;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.Exchange;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.TableModify;
import org.apache.calcite.rel.hint.RelHint;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalTableModify;
import org.apache.calcite.rel.logical.LogicalTableScan;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;

public class QueryRewriteUtils {
    /**
     * Matches Project [over Project] over Join(Project over TableScan, Aggregate over Project over
     * TableScan) and returns the right-hand scan. Any other shape returns null.
     */
    public static RelNode getRecordIdScanTable(RelNode node, TalrotixTable talrotixTable) {
        RelNode ridScanTable = null;
        if (node instanceof LogicalProject) {
            RelNode innerRidScanTable = null;
            LogicalProject project = (LogicalProject) node;
            // Only one extra Project level is skipped, so deeper Project stacks do not match.
            if (project.getInput() instanceof LogicalProject)
                project = (LogicalProject) project.getInput();

            if (project.getInput() instanceof LogicalJoin) {
                LogicalJoin join = (LogicalJoin) project.getInput();
                LogicalProject left = join.getLeft() instanceof LogicalProject ? (LogicalProject)join.getLeft() : null;
                LogicalAggregate right = join.getRight() instanceof LogicalAggregate ? (LogicalAggregate)join.getRight() : null;

                String rowIdFieldName = null;
                if (left != null && right != null && left.getInput() instanceof LogicalTableScan && right.getInput() instanceof LogicalProject) {
                    LogicalProject projectInner = (LogicalProject)right.getInput();
                    if (projectInner.getInput() instanceof LogicalTableScan) {
                        LogicalTableScan tableNode = (LogicalTableScan)projectInner.getInput();
                        RelOptTable tbl = tableNode.getTable();
                        TalrotixTable k_tbl = tbl.unwrap(TalrotixTable.class);

                        // The record-id scan must be on a different table than the one being
                        // modified.
                        if (!k_tbl.getQualifiedTableName().equals(talrotixTable.getQualifiedTableName())) {
                            List<RelHint> recordIdScanHints =  tableNode.getHints()
                                    .stream()
                                    .filter(hint -> hint.hintName.equalsIgnoreCase("ki_hint_record_id_scan"))
                                    .collect(Collectors.toList());

                            if (!recordIdScanHints.isEmpty()) {
                                // Only the first matching hint and its first option are used; any
                                // others are ignored.
                                RelHint recordIdScanHint =  recordIdScanHints.get(0);

                                if (!recordIdScanHint.listOptions.isEmpty()) {
                                    rowIdFieldName = recordIdScanHint.listOptions.get(0);
                                    // A hint naming a field the scan does not have is an error
                                    // rather than a non-match.
                                    if (!tableNode.getRowType().getFieldNames().contains(rowIdFieldName))
                                        throw new RuntimeException("record_id field not found:" + rowIdFieldName);

                                    innerRidScanTable = tableNode;
                                }
                            }
                        }
                    }
                }

                // The join condition must be a single equality of the form KI_RECORD_ID(...) =
                // reference to the hinted column.
                if (innerRidScanTable != null && join.getCondition().getKind() == SqlKind.EQUALS) {
                    RexCall call = (RexCall) join.getCondition();
                    List<RexNode> ops = call.getOperands();
                    RexCall op1 = (RexCall) ops.get(0);
                    RexNode op2 = ops.get(1);

                    int field_index = -1;
                    if (op2 instanceof RexInputRef)
                         field_index = ((RexInputRef)op2).getIndex();

                    // Right-side fields follow the left ones in the join row type, so the
                    // reference must index at least the left field count. For example, with 3 left
                    // fields and 2 right fields, right-side indexes are 3 and 4.
                    if (op1.getOperator().getName().equalsIgnoreCase("KI_RECORD_ID") && op2 instanceof RexInputRef
                            && rowIdFieldName != null && (field_index >= join.getLeft().getRowType().getFieldCount())
                            && join.getRowType().getFieldNames().get(field_index).equalsIgnoreCase(rowIdFieldName))
                        ridScanTable = innerRidScanTable;
                }
            }
        }
        return ridScanTable;
    }

    // For every DML whose target is a replicated table, verifies that record ids are not
    // redistributed (an Exchange under the TableModify) before they are computed; otherwise the
    // statement would modify different rows on different ranks.
    public static void validateReplicatedDmlPlacement(RelNode rel) {
        // Recursion stops at the first TableModify on each path, so TableModify nodes nested
        // inside its input are not checked.
        if (!(rel instanceof TableModify)) {
            for (RelNode input : rel.getInputs())
                validateReplicatedDmlPlacement(input);
            return;
        }

        TableModify modify = (TableModify) rel;
        RelOptTable relOptTable = modify.getTable();
        TalrotixTable talrotixTable = (relOptTable != null) ? relOptTable.unwrap(TalrotixTable.class) : null;

        if (talrotixTable != null && talrotixTable.isReplicated() && recordIdIsRedistributed(modify.getInput(), false))
            throw new RuntimeException("Record ids for replicated table " + talrotixTable.getQualifiedTableName()
                    + " are redistributed before the " + modify.getOperation()
                    + "; the statement would modify different rows on different ranks");
    }

    // True if an Exchange lies on the path from the starting node down to a Project/Calc
    // that computes the record id.
    private static boolean recordIdIsRedistributed(RelNode node, boolean sawExchange) {
        // Once an Exchange is seen, the flag stays set for every node below it on that path.
        boolean moved = sawExchange || (node instanceof Exchange);

        // The search stops at the first node on each path that computes the record id, so nodes
        // below it are never examined.
        if (computesRecordId(node))
            return moved;

        for (RelNode input : node.getInputs())
            if (recordIdIsRedistributed(input, moved))
                return true;

        return false;
    }

    // True if a Project/Calc has an expression that calls KI_RECORD_ID.
    private static boolean computesRecordId(RelNode node) {
        List<RexNode> exprs = null;
        if (node instanceof Project)
            exprs = ((Project) node).getProjects();
        else if (node instanceof Calc)
            exprs = ((Calc) node).getProgram().getExprList();

        if (exprs != null)
            for (RexNode expr : exprs)
                if (expr instanceof RexCall && expr.toString().toUpperCase().contains("KI_RECORD_ID"))
                    return true;

        return false;
    }

    public static RelNode rewriteTableModify(LogicalTableModify tableModify){
        if (tableModify.isDelete())
        {
            RelOptTable relOptTable = tableModify.getTable();
            TalrotixTable talrotixTable = (relOptTable != null) ? relOptTable.unwrap(TalrotixTable.class) : null;
            // Deletes on replicated tables are left unchanged.
            if (talrotixTable != null && !talrotixTable.isReplicated())
            {
                // Check for a join to a record-id scan, and use that scan as the modify's input
                RelNode rowIdScanJoin = getRecordIdScanTable(tableModify.getInput(), talrotixTable);
                if (rowIdScanJoin != null) {
                    // The target, operation and column lists are kept; only the input is replaced
                    // by the scan.
                    return LogicalTableModify.create(
                            tableModify.getTable(),
                            tableModify.getCatalogReader(),
                            rowIdScanJoin,
                            tableModify.getOperation(),
                            tableModify.getUpdateColumnList(),
                            tableModify.getSourceExpressionList(),
                            tableModify.isFlattened());
                }
            }
        }
        // Non-delete operations, replicated targets and unmatched plan shapes return the original
        // node.
        return tableModify;
    }

}
