/*
 * Moves id tests out of a MatchFilter into the VertexMatch beneath it. onMatch checks the vertex
 * and its type, expands the condition, and splits it into conjuncts. The first conjunct that
 * idValues accepts becomes the vertex's id set, and the other conjuncts are kept. The vertex is
 * copied with those ids, and a filter with the kept conjuncts goes back on top only when some
 * remain.
 */
package org.apache.calcite.rel.rules;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.match.MatchFilter;
import org.apache.calcite.rel.match.VertexMatch;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rel.type.VertexRecordType;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexFieldAccess;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlKind;

/**
 * Turns the conditions {@code v.id = literal} and {@code v.id IN (literals)} of a MatchFilter on
 * the vertex v into the vertex's id set, so that the vertex is looked up by id; the other
 * conditions stay in the filter.
 */
public class MatchIdFilterSimplifyRule extends RelOptRule {

    public static final MatchIdFilterSimplifyRule INSTANCE = new MatchIdFilterSimplifyRule();

    private MatchIdFilterSimplifyRule() {
        super(operand(MatchFilter.class, operand(VertexMatch.class, any())),
                RelFactories.LOGICAL_BUILDER, "MatchIdFilterSimplifyRule");
    }

    @Override public void onMatch(RelOptRuleCall call) {
        MatchFilter filter = call.rel(0);
        VertexMatch vertex = call.rel(1);
        List<RelDataTypeField> path = vertex.getPathSchema().getFieldList();
        // The matched vertex is the last field of the path schema, so this index is the input
        // reference an id test must point at.
        int vertexIndex = path.size() - 1;
        // Skips a vertex that already has ids, which also stops the rule from firing on its own
        // output, and a vertex whose type has no id field.
        if (!vertex.getIdSet().isEmpty() || !(path.get(vertexIndex).getType() instanceof VertexRecordType)
                || ((VertexRecordType) path.get(vertexIndex).getType()).getIdField() == null) {
            return;
        }
        String idName = ((VertexRecordType) path.get(vertexIndex).getType()).getIdField().getName();
        // expandSearch turns a SEARCH such as v.id IN (1, 2) back into an OR of equalities, the
        // only shape idValues understands.
        RexNode condition = RexUtil.expandSearch(filter.getCluster().getRexBuilder(), null, filter.getCondition());
        Set<Object> ids = null;
        List<RexNode> rest = new ArrayList<>();
        for (RexNode conjunct : RelOptUtil.conjunctions(condition)) {
            Set<Object> values = idValues(conjunct, vertexIndex, idName);
            // Only the first id conjunct is taken. For v.id = 1 AND v.id IN (1, 2), ids becomes
            // {1} and the IN test stays in the filter, so both are still applied.
            if (values != null && ids == null) {
                ids = values;
            } else {
                rest.add(conjunct);
            }
        }
        if (ids == null) {
            return;
        }
        RelNode simplified = vertex.copy(ids);
        // When every conjunct became ids, the copied vertex replaces the filter outright.
        if (!rest.isEmpty()) {
            simplified = filter.copy(filter.getTraitSet(), simplified,
                    RexUtil.composeConjunction(filter.getCluster().getRexBuilder(), rest));
        }
        call.transformTo(simplified);
    }

    // The literals of "id = literal" or an OR of such comparisons, or null for any other condition.
    private static Set<Object> idValues(RexNode condition, int vertexIndex, String idName) {
        // Keeps first-seen order and drops duplicates, so v.id = 3 OR v.id = 3 OR v.id = 5 gives
        // {3, 5}.
        Set<Object> values = new LinkedHashSet<>();
        List<RexNode> disjuncts = RelOptUtil.disjunctions(condition);
        for (RexNode disjunct : disjuncts) {
            // One disjunct of another kind, such as v.id > 5 in v.id = 1 OR v.id > 5, rejects the
            // whole conjunct.
            if (disjunct.getKind() != SqlKind.EQUALS) {
                return null;
            }
            List<RexNode> operands = ((RexCall) disjunct).getOperands();
            // The literal may be on either side; the other operand is taken as the field.
            RexNode field = operands.get(0) instanceof RexLiteral ? operands.get(1) : operands.get(0);
            RexNode literal = operands.get(0) instanceof RexLiteral ? operands.get(0) : operands.get(1);
            if (!(literal instanceof RexLiteral) || !isIdField(field, vertexIndex, idName)) {
                return null;
            }
            values.add(((RexLiteral) literal).getValue());
        }
        return values;
    }

    private static boolean isIdField(RexNode node, int vertexIndex, String idName) {
        // One CAST around the field is looked through, so an id cast to the literal's type still
        // counts.
        if (node.getKind() == SqlKind.CAST) {
            node = ((RexCall) node).getOperands().get(0);
        }
        // The field must be accessed directly on the input reference at vertexIndex and carry the
        // id field's name.
        return node instanceof RexFieldAccess
                && ((RexFieldAccess) node).getReferenceExpr() instanceof RexInputRef
                && ((RexInputRef) ((RexFieldAccess) node).getReferenceExpr()).getIndex() == vertexIndex
                && ((RexFieldAccess) node).getField().getName().equals(idName);
    }
}
