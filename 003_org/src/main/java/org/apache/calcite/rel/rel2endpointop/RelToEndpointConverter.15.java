/*
 * Derives, for EXPLAIN output only, a hash or replicated distribution context for a join node from
 * the physical placement of the tables under it, without rewriting the plan.
 * explainJoinDistContext walks the join's inputs through collectExplainMemberKeys, which returns
 * each member's hash keys shifted into the join's row and records broadcast or unknown placement
 * in a shared two-slot flag array. The join's equi-key pairs then carry each member key across to
 * its partner column, and the combined list decides hashed, replicated or no result. A small
 * integer constant folder and some option-name constants sit alongside.
 */
package org.apache.calcite.rel.rel2endpointop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributions;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.physical.PhysicalPlacement;
import org.apache.calcite.rel.physical.ShardingTrait;
import org.apache.calcite.rel.rules.TalrotixMultiJoin;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLocalRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexProgram;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.util.ReflectiveVisitor;

public class RelToEndpointConverter implements ReflectiveVisitor
{
    private String statementKind = "";
    // ============================================================
    // Distribution context for nested joins (EXPLAIN-only, does not rewrite).
    // ============================================================

    /**
     * Derives a HASH/REPLICATED distribution context for a nested join,
     * lifting member keys through the join keys. Returns null when no
     * context can be derived.
     */
    private static TalrotixRelDistributionContext explainJoinDistContext(
            RelNode joinNode)
    {
        boolean fullOuter = false;
        if (joinNode instanceof Join)
        {
            Join j = (Join) joinNode;
            // Join types that do not project the right side, such as semi and anti joins, have a
            // row type that is not the concatenation of both inputs, so no context is derived.
            if (!j.getJoinType().projectsRight()) return null;
            fullOuter = (j.getJoinType() == JoinRelType.FULL);
        }
        else if (joinNode instanceof TalrotixMultiJoin)
        {
            fullOuter = ((TalrotixMultiJoin) joinNode).isFullOuterJoin();
        }
        else return null;

        int total = 0;
        for (RelNode in : joinNode.getInputs())
            total += in.getRowType().getFieldCount();
        // The offset arithmetic below assumes the output row is the plain concatenation of the
        // inputs; anything else would misplace keys.
        if (total != joinNode.getRowType().getFieldCount()) return null;

        List<RelDistribution> dists = new ArrayList<>();
        boolean[] flags = new boolean[2]; // [0]=broadcast seen, [1]=unknown seen
        int offset = 0;
        for (RelNode in : joinNode.getInputs())
        {
            // Each input's keys are shifted by the fields before it; with inputs of 3 and 4
            // fields, key 1 of the second input becomes 4.
            collectExplainMemberKeys(in, offset, dists, flags);
            offset += in.getRowType().getFieldCount();
        }
        boolean anyReplicated = flags[0];

        // Equi key pairs of the join condition.
        List<int[]> equiPairs = new ArrayList<>();
        if (joinNode instanceof Join)
        {
            org.apache.calcite.rel.core.JoinInfo ji =
                    ((Join) joinNode).analyzeCondition();
            // Right keys from analyzeCondition are relative to the right input, so adding the left
            // field count moves them into the join row: left 3 fields, right key 1 gives 4.
            int nL = ((Join) joinNode).getLeft().getRowType().getFieldCount();
            for (int i = 0; i < ji.leftKeys.size(); i++)
                equiPairs.add(new int[] {
                        ji.leftKeys.get(i), ji.rightKeys.get(i) + nL });
        }
        else
        {
            TalrotixMultiJoin mj = (TalrotixMultiJoin) joinNode;
            List<RexNode> conds = new ArrayList<>();
            if (mj.getJoinFilter() != null) conds.add(mj.getJoinFilter());
            if (mj.getOuterJoinConditions() != null)
                for (RexNode c : mj.getOuterJoinConditions())
                    if (c != null) conds.add(c);
            // Multi-join conditions are read as already indexing the combined row; only EQUALS
            // conjuncts whose two operands are both plain input references become pairs.
            for (RexNode c : conds)
                for (RexNode conj : RelOptUtil.conjunctions(c))
                    if (conj.getKind() == SqlKind.EQUALS
                            && ((RexCall) conj).getOperands().get(0)
                                    instanceof RexInputRef
                            && ((RexCall) conj).getOperands().get(1)
                                    instanceof RexInputRef)
                        equiPairs.add(new int[] {
                                ((RexInputRef) ((RexCall) conj).getOperands()
                                        .get(0)).getIndex(),
                                ((RexInputRef) ((RexCall) conj).getOperands()
                                        .get(1)).getIndex() });
        }

        // Equivalence closure: lift member keys to the join key.
        for (RelDistribution d : new ArrayList<>(dists))
        {
            List<Integer> mapped = new ArrayList<>();
            // A distribution with no keys is never lifted.
            boolean ok = !d.getKeys().isEmpty();
            for (int k : d.getKeys())
            {
                int partner = -1;
                // The first pair that mentions k decides the partner. For example, hash[1] with
                // pair {1,4} adds hash[4], while any key with no partner drops the whole
                // distribution.
                for (int[] p : equiPairs)
                {
                    if (p[0] == k) { partner = p[1]; break; }
                    if (p[1] == k) { partner = p[0]; break; }
                }
                if (partner < 0) { ok = false; break; }
                mapped.add(partner);
            }
            if (ok)
            {
                RelDistribution pd = RelDistributions.hash2(mapped);
                if (!dists.contains(pd)) dists.add(pd);
            }
        }
        // Deterministic order (first key ordinal).
        dists.sort(java.util.Comparator.comparingInt(d -> d.getKeys().isEmpty()
                ? Integer.MAX_VALUE : d.getKeys().get(0)));

        // Returns null when some leaf has unknown placement and nothing else, neither hash keys
        // nor broadcast, was found.
        if (flags[1] && dists.isEmpty() && !anyReplicated) return null;
        // Replicated holds only when no hash distribution survived and at least one member is
        // broadcast.
        boolean replicated = dists.isEmpty() && anyReplicated;

        // FULL OUTER join with a replicated side: treat the result as
        // replicated with no hash keys.
        if (fullOuter && dists.size() == 1 && anyReplicated)
        {
            replicated = true;
            dists = new ArrayList<>();
        }
        TalrotixRelDistributionContext ctx =
                new TalrotixRelDistributionContext(replicated, false, dists);
        ctx.setDerived(true);
        return ctx;
    }

    /**
     * Appends the hash distributions of one join member to dists, with keys shifted by offset, and
     * sets flags[0] for broadcast and flags[1] for unknown placement anywhere below. Project, Calc
     * and nested joins are looked through recursively; other nodes are resolved as leaves.
     */
    private static void collectExplainMemberKeys(RelNode in, int offset,
            List<RelDistribution> dists, boolean[] flags)
    {
        boolean nestedJoin = (in instanceof Join
                && ((Join) in).getJoinType().projectsRight())
            || (in instanceof TalrotixMultiJoin);
        if (in instanceof Project || in instanceof Calc)
        {
            List<RexNode> exprs;
            RelNode child;
            if (in instanceof Project)
            {
                exprs = ((Project) in).getProjects();
                child = ((Project) in).getInput();
            }
            else
            {
                RexProgram prog = ((Calc) in).getProgram();
                exprs = new ArrayList<>();
                for (RexLocalRef ref : prog.getProjectList())
                    exprs.add(prog.expandLocalRef(ref));
                child = ((Calc) in).getInput();
            }
            // Child key -> output position, for pass-through columns only.
            Map<Integer, Integer> childToOut = new HashMap<>();
            for (int i = 0; i < exprs.size(); i++)
                if (exprs.get(i) instanceof RexInputRef)
                    childToOut.putIfAbsent(
                            ((RexInputRef) exprs.get(i)).getIndex(), i);
            List<RelDistribution> childDists = new ArrayList<>();
            // The child is collected at offset 0 so its keys stay in child coordinates for the
            // lookup; offset is added only after mapping.
            collectExplainMemberKeys(child, 0, childDists, flags);
            for (RelDistribution d : childDists)
            {
                List<Integer> mapped = new ArrayList<>();
                boolean ok = true;
                for (int k : d.getKeys())
                {
                    Integer o = childToOut.get(k);
                    // A key whose column is computed or dropped by the projection loses the whole
                    // distribution, because a partial key set would not describe the same hashing.
                    if (o == null) { ok = false; break; }
                    mapped.add(o + offset);
                }
                if (ok) dists.add(RelDistributions.hash2(mapped));
            }
        }
        else
        {
            if (nestedJoin)
            {
                // Recurse into the join's own inputs when its row type is
                // the plain concatenation of its inputs.
                int total = 0;
                for (RelNode member : in.getInputs())
                    total += member.getRowType().getFieldCount();
                // A nested join whose row is not its inputs' concatenation falls through and is
                // resolved as a single leaf.
                if (total == in.getRowType().getFieldCount())
                {
                    int memberOffset = offset;
                    for (RelNode member : in.getInputs())
                    {
                        collectExplainMemberKeys(member, memberOffset, dists, flags);
                        memberOffset += member.getRowType().getFieldCount();
                    }
                    return;
                }
            }
            // A null trait counts as unknown placement. Traits other than BROADCAST and HASH add
            // nothing and set no flag.
            ShardingTrait t = PhysicalPlacement.resolve(in);
            if (t == null)
            {
                // Unknown leaf placement.
                flags[1] = true;
            }
            else if (t.getType() == ShardingTrait.Type.BROADCAST)
            {
                flags[0] = true;
            }
            else if (t.getType() == ShardingTrait.Type.HASH)
            {
                List<Integer> shifted = new ArrayList<>();
                for (int k : t.getKeys()) shifted.add(k + offset);
                dists.add(RelDistributions.hash2(shifted));
            }
        }
    }

    /**
     * Option name constants; the private constructor keeps the holder from being instantiated.
     */
    public static final class JoinTableInternalOptions {
        public static final String CREATE_EXPLAIN    = "create_explain";
        public static final String SHOW_FILTERS      = "show_filters";
        public static final String CHUNK_SKPPING     = "chunk_skipping";
        public static final String NO_COUNT           = "no_count";

        private JoinTableInternalOptions() {}
    }

    /**
     * Pairs a node with its parent node.
     */
    private static class Frame {
        private final RelNode r;
        private final RelNode parent;

        Frame(RelNode r, RelNode parent) {
            this.r = r;
            this.parent = parent;
        }
    }

    /**
     * Returns the empty string unless statementKind has been reassigned.
     */
    private String getStatementKind()
    {
        return statementKind;
    }

    /**
     * Folds a constant int expression (integer literals, casts and
     * arithmetic over them). Returns null for anything non-constant.
     */
    private static Integer constantIntOperand(RexNode node)
    {
        if (node == null) return null;
        // A cast is folded through to its operand, so the target type is ignored.
        if (node.getKind() == SqlKind.CAST)
            return constantIntOperand(((RexCall) node).getOperands().get(0));
        if (node instanceof org.apache.calcite.rex.RexLiteral)
        {
            Comparable<?> v = ((org.apache.calcite.rex.RexLiteral) node).getValue();
            // Exact numeric literals hold BigDecimal, and intValue drops any fraction, so 2.9
            // folds to 2. Other literal values give null.
            return (v instanceof java.math.BigDecimal)
                    ? ((java.math.BigDecimal) v).intValue() : null;
        }
        // Only binary calls are folded, so a unary minus over a literal returns null. For example,
        // CAST(2 + 3 AS INTEGER) * 4 folds to 20.
        if (node instanceof RexCall && ((RexCall) node).getOperands().size() == 2)
        {
            Integer a = constantIntOperand(((RexCall) node).getOperands().get(0));
            Integer b = constantIntOperand(((RexCall) node).getOperands().get(1));
            if (a == null || b == null) return null;
            switch (node.getKind())
            {
                // Arithmetic is plain int math, so an overflow wraps silently instead of returning
                // null.
                case PLUS:     return a + b;
                case MINUS:    return a - b;
                case TIMES:    return a * b;
                // A zero divisor yields null, and Java integer division truncates toward zero: 7 /
                // 2 is 3 and -7 / 2 is -3.
                case DIVIDE:   return (b == 0) ? null : a / b;
                default:       return null;
            }
        }
        return null;
    }

}
