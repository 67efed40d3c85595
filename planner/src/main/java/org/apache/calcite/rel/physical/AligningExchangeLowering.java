package org.apache.calcite.rel.physical;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelDistributions;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.logical.TalrotixExchange;
import org.apache.calcite.rel.logical.TalrotixProject;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;

/**
 * Lowers every {@link TalrotixExchange} that carries align keys
 * ({@link TalrotixExchange#getAlignKeys()} non-null) into a permute / hash /
 * restore pipeline:
 *
 * <pre>
 *   Project(origRowType)                -- restores the original column order
 *     Exchange(hash[0..k-1])            -- hashes over the permuted key prefix
 *       Project([key0..keyK-1, rest])   -- moves the key columns to the front
 *         input
 * </pre>
 */
public final class AligningExchangeLowering {

    private AligningExchangeLowering() {
    }

    /**
     * Rewrites bottom-up. Each exchange is examined only after its inputs are lowered. Exchanges
     * without align keys are returned as visited.
     */
    public static RelNode lower(final RelNode root) {
        return root.accept(new RelShuttleImpl() {
            @Override
            public RelNode visit(RelNode other) {
                RelNode visited = super.visitChildren(other);
                if (visited instanceof TalrotixExchange) {
                    TalrotixExchange ex = (TalrotixExchange) visited;
                    if (ex.getAlignKeys() != null) {
                        // The returned subtree is not visited again, so the inner exchange built
                        // by lowerOne is never lowered a second time.
                        return lowerOne(ex);
                    }
                }
                return visited;
            }
        });
    }

    /**
     * Keys must be distinct and within [0, n). A key outside that range throws at used[k].
     */
    private static RelNode lowerOne(TalrotixExchange ex) {
        RelNode input = ex.getInput();
        List<Integer> keys = ex.getAlignKeys();
        RelOptCluster cluster = ex.getCluster();
        RexBuilder rexBuilder = cluster.getRexBuilder();
        RelDataTypeFactory typeFactory = cluster.getTypeFactory();

        List<RelDataTypeField> inFields = input.getRowType().getFieldList();
        int n = inFields.size();

        // Build permutation: key columns first (in key order), then the rest in their
        // relative order.
        List<Integer> perm = new ArrayList<Integer>(keys);
        // Example: n=4, keys=[2,0] gives perm=[2,0,1,3]. Keys come first in key order, then the
        // remaining columns ascending.
        boolean[] used = new boolean[n];
        for (int k : keys) {
            used[k] = true;
        }
        for (int i = 0; i < n; i++) {
            if (!used[i]) {
                perm.add(i);
            }
        }

        // Bottom project emits the columns in permuted order.
        List<RexNode> bottomExprs = new ArrayList<RexNode>(n);
        RelDataTypeFactory.Builder bottomType = typeFactory.builder();
        for (int i = 0; i < n; i++) {
            RelDataTypeField f = inFields.get(perm.get(i));
            bottomExprs.add(rexBuilder.makeInputRef(f.getType(), perm.get(i)));
            bottomType.add(f.getName(), f.getType());
        }
        RelNode bottom = new TalrotixProject(cluster, input.getTraitSet(), input,
                bottomExprs, bottomType.build());

        // Inner exchange. Hashes on positions [0, keys.size()) of the permuted view.
        // The hash trait is stamped directly through copy(traits, inputs).
        List<Integer> asc = new ArrayList<Integer>(keys.size());
        // Example: two keys give asc=[0,1], the key prefix of the permuted row.
        for (int i = 0; i < keys.size(); i++) {
            asc.add(i);
        }
        TalrotixExchange innerEx = TalrotixExchange.create(bottom, RelDistributions.hash(asc),
                asc);
        // copy(traits, inputs) puts hash(asc) in the trait set, so the exchange carries the
        // sharding trait and not only the distribution.
        RelNode inner = innerEx.copy(innerEx.getTraitSet().replace(ShardingTrait.hash(asc)),
                innerEx.getInputs());

        // Top project restores the original row type (permuted position -> original
        // index).
        int[] inversePerm = new int[n];
        // Example: perm=[2,0,1,3] gives inversePerm=[1,2,0,3]. Original column 0 is read from
        // permuted position 1.
        for (int i = 0; i < n; i++) {
            inversePerm[perm.get(i)] = i;
        }
        RelDataType origRowType = input.getRowType();
        List<RelDataTypeField> origFields = origRowType.getFieldList();
        List<RexNode> topExprs = new ArrayList<RexNode>(n);
        for (int j = 0; j < n; j++) {
            RelDataTypeField f = origFields.get(j);
            topExprs.add(rexBuilder.makeInputRef(f.getType(), inversePerm[j]));
        }
        // The restore project keeps the original exchange's trait set.
        RelTraitSet topTraits = ex.getTraitSet();
        // The row type equals the input's row type, so parents see the same fields in the same
        // order as before lowering.
        return new TalrotixProject(cluster, topTraits, inner, topExprs, origRowType);
    }
}

// End AligningExchangeLowering.java
