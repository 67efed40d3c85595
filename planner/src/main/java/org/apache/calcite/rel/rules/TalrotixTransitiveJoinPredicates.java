package org.apache.calcite.rel.rules;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.metadata.TalrotixRelMdSelectivity;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.SqlTypeUtil;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Adds and removes join equalities implied by transitivity.
 *
 * <p>{@link #addImpliedEqualities} flattens each region of consecutive INNER
 * joins into its inputs, builds equality classes from the column equalities of
 * the region's conditions and, for each class spanning three to
 * {@value #MAX_CLASS_INPUTS} non-join inputs, adds an equality for every input
 * pair that no condition links directly yet.
 *
 * <p>{@link #removeRedundantEqualities} drops, in each inner join, the
 * equalities already implied by the inputs' pulled-up predicates or by the
 * equalities of the same join kept before them.
 */
public final class TalrotixTransitiveJoinPredicates {

    /**
     * Max non-join inputs in one equality class for which implied equalities
     * are added; wider classes are left as they are.
     */
    public static final int MAX_CLASS_INPUTS = 6;

    /** Not instantiable. */
    private TalrotixTransitiveJoinPredicates() {}

    // ================= PRE-Volcano: add implied equalities =================

    /** Adds the missing implied equalities between the inputs of each region
     * of consecutive inner joins. */
    public static RelNode addImpliedEqualities(final RelNode rel) {
        return rel.accept(new AddShuttle());
    }

    /** Calls {@link #addToRegion} only at the top join of a region of
     * consecutive inner joins. */
    private static final class AddShuttle extends RelShuttleImpl {
        @Override
        public RelNode visit(LogicalJoin join) {
            // The stack holds the ancestors being visited, so peek gives the parent, or null at
            // the root. isInner(null) is false, so the root join is always a region top.
            final RelNode parent = stack.peek();
            // This must be read before super.visit, which pushes this join while its children are
            // visited. Only the region top calls addToRegion, so each region is rewritten once,
            // after the regions below it.
            final boolean regionTop = !isInner(join) || !isInner(parent);
            final RelNode visited = super.visit(join);
            if (regionTop && isInner(visited)) {
                return addToRegion((LogicalJoin) visited);
            }
            return visited;
        }
    }

    private static boolean isInner(@Nullable RelNode rel) {
        return rel instanceof LogicalJoin
            && ((LogicalJoin) rel).getJoinType() == JoinRelType.INNER;
    }

    /** A maximal tree of consecutive INNER joins flattened to non-inner base
     * inputs, with every join condition rebased to region coordinates. */
    private static final class Region {
        /**
         * Inputs are kept left to right, so input i's columns directly follow input i-1's in
         * region coordinates.
         */
        final List<RelNode> inputs = new ArrayList<>(); // original inputs only
        final List<RexNode> conjuncts = new ArrayList<>(); // region coordinates
    }

    /** Flattens an inner-join tree rooted at {@code rel}, whose columns start at
     * region coordinate {@code offset}. */
    private static void collect(RelNode rel, int offset, Region region) {
        if (isInner(rel)) {
            final LogicalJoin j = (LogicalJoin) rel;
            final int nLeft = j.getLeft().getRowType().getFieldCount();
            collect(j.getLeft(), offset, region);
            collect(j.getRight(), offset + nLeft, region);
            for (RexNode c : RelOptUtil.conjunctions(j.getCondition())) {
                // Shifting moves the condition into region coordinates. For example, a
                // right-subtree join at offset 5 turns $0 = $4 into $5 = $9. An offset of 0 needs
                // no shift.
                region.conjuncts.add(offset == 0 ? c : RexUtil.shift(c, offset));
            }
            return;
        }
        region.inputs.add(rel);
    }

    /** Adds an equality for each input pair of an equality class of this
     * region that no condition links directly. */
    private static RelNode addToRegion(final LogicalJoin top) {
        final RexBuilder rb = top.getCluster().getRexBuilder();
        final Region region = new Region();
        collect(top, 0, region);
        // Fewer than three inputs leave no third input through which an equality could be implied.
        if (region.inputs.size() < 3) {
            return top;
        }

        final List<RelDataTypeField> fields = top.getRowType().getFieldList();
        final int n = fields.size();
        // The top inner join's row type is the concatenation of the region inputs, so its fields
        // index region coordinates directly.
        final int[] fieldToInput =
            TalrotixEquivalenceClasses.fieldToInput(
                TalrotixEquivalenceClasses.inputStarts(region.inputs), n);
        final int[] uf = TalrotixEquivalenceClasses.newUnionFind(n);
        // Equalities within one input still merge classes and so can chain others, but they are
        // never recorded as a link between inputs.
        final List<int[]> equalities = new ArrayList<>(); // raw, incl. self-input
        final List<Integer> memberFields = new ArrayList<>();
        for (RexNode c : region.conjuncts) {
            final int[] fp = columnEquality(c, fields);
            if (fp != null) {
                TalrotixEquivalenceClasses.union(uf, fp[0], fp[1]);
                equalities.add(fp);
                memberFields.add(fp[0]);
                memberFields.add(fp[1]);
            }
        }
        if (equalities.size() < 2) {
            return top; // no transitivity possible
        }

        // Record, per class, the input pairs a condition already links directly.
        final Set<List<Long>> linked = new HashSet<>();
        // This runs after every union, so the class roots used as keys here are final.
        for (int[] fp : equalities) {
            final int a = fieldToInput[fp[0]];
            final int b = fieldToInput[fp[1]];
            if (a != b) {
                // Keys are (class root, pair key of the lower then higher input). Both parts are
                // Long so they equal the lookup keys built below; a list holding an Integer never
                // equals one holding a Long.
                linked.add(List.of(
                    Long.valueOf(TalrotixEquivalenceClasses.find(uf, fp[0])),
                    Long.valueOf(TalrotixEquivalenceClasses.pairKey(Math.min(a, b), Math.max(a, b)))));
            }
        }
        // The lookup below requires these class keys to be the same roots that find returned
        // above.
        final Map<Integer, Map<Integer, Integer>> classes =
            TalrotixEquivalenceClasses.lowestMemberPerInput(
                uf, memberFields, fieldToInput);
        final List<int[]> added = new ArrayList<>(); // {lowField1, lowField2}
        for (Map.Entry<Integer, Map<Integer, Integer>> e : classes.entrySet()) {
            // The TreeMap orders inputs ascending, so i < j below yields the lower input first,
            // matching the min/max order used for linked.
            final Map<Integer, Integer> members =
                new TreeMap<>(e.getValue());
            // skip inputs that are themselves (non-inner) joins
            members.keySet().removeIf(input -> region.inputs.get(input) instanceof Join);
            // Join inputs are removed before these bounds are checked, so they count neither
            // toward three nor toward the maximum.
            if (members.size() < 3) {
                continue;
            }
            // The number of pairs grows quadratically: six inputs give up to 15 pairs.
            if (members.size() > MAX_CLASS_INPUTS) {
                continue;
            }
            final List<Integer> inputs = new ArrayList<>(members.keySet());
            for (int i = 0; i < inputs.size(); i++) {
                for (int j = i + 1; j < inputs.size(); j++) {
                    if (!linked.contains(List.of(
                            Long.valueOf(e.getKey().intValue()),
                            Long.valueOf(TalrotixEquivalenceClasses.pairKey(inputs.get(i), inputs.get(j)))))) {
                        // Each input is represented by its lowest field in the class, so exactly
                        // one equality is added per unlinked input pair.
                        added.add(new int[]{
                            members.get(inputs.get(i)),
                            members.get(inputs.get(j))});
                    }
                }
            }
        }
        if (added.isEmpty()) {
            return top;
        }
        return placeAtLowestJoin(top, 0, added, rb);
    }

    /** Adds each {@code added} equality to the join whose left input holds one
     * of its fields and whose right input holds the other. */
    private static RelNode placeAtLowestJoin(RelNode rel, final int offset,
        final List<int[]> added, final RexBuilder rb) {
        // A non-inner node is a region input; added equalities are never pushed inside it.
        if (!isInner(rel)) {
            return rel; // a leaf can't span both fields
        }
        final LogicalJoin join = (LogicalJoin) rel;
        final int nLeft = join.getLeft().getRowType().getFieldCount();
        final int end = offset + join.getRowType().getFieldCount();
        final RelNode left = placeAtLowestJoin(join.getLeft(), offset, added, rb);
        final RelNode right =
            placeAtLowestJoin(join.getRight(), offset + nLeft, added, rb);
        final List<RelDataTypeField> fields = join.getRowType().getFieldList();
        final List<RexNode> conds =
            new ArrayList<>(RelOptUtil.conjunctions(join.getCondition()));
        // A rewritten child forces a copy even if no equality lands at this join.
        boolean changed = left != join.getLeft() || right != join.getRight();
        for (int[] fp : added) {
            // This converts region coordinates to this join's own. Each added pair spans two
            // inputs, so only their lowest common join has one field on each side. For example, at
            // offset 4 with nLeft 3 and 5 fields, fields 5 and 8 become 1 and 4 and are placed
            // here.
            final int lo = Math.min(fp[0], fp[1]) - offset;
            final int hi = Math.max(fp[0], fp[1]) - offset;
            if (lo >= 0 && lo < nLeft && hi >= nLeft && hi < end - offset) {
                conds.add(
                    rb.makeCall(
                        SqlStdOperatorTable.EQUALS,
                        rb.makeInputRef(fields.get(lo).getType(), lo),
                        rb.makeInputRef(fields.get(hi).getType(), hi)));
                changed = true;
            }
        }
        if (!changed) {
            return join;
        }
        return join.copy(
            join.getTraitSet(),
            RexUtil.composeConjunction(rb, conds),
            left,
            right,
            join.getJoinType(),
            join.isSemiJoinDone());
    }

    // ================= POST-Volcano: drop redundant equalities =============

    /** Drops the equalities of each inner join that are implied by its inputs'
     * pulled-up predicates or by other equalities of the same join. */
    public static RelNode removeRedundantEqualities(final RelNode rel) {
        return rel.accept(new RemoveShuttle());
    }

    private static final class RemoveShuttle extends RelShuttleImpl {
        @Override
        public RelNode visit(LogicalJoin join) {
            // Children are rewritten first, so pulled-up predicates are read from the rewritten
            // inputs.
            final RelNode visited = super.visit(join);
            if (!isInner(visited)) {
                return visited;
            }
            return dropRedundant((LogicalJoin) visited);
        }
    }

    /**
     * Drops each equality of the join whose two fields are already in one
     * equivalence class, seeded from the predicates pulled up from both inputs.
     *
     * <p>Equalities are processed by the smaller origin-table row count of
     * their two fields, then by field index; each kept equality joins its
     * fields' classes.
     */
    private static RelNode dropRedundant(final LogicalJoin join) {
        final List<RexNode> conjuncts =
            RelOptUtil.conjunctions(join.getCondition());
        final List<RelDataTypeField> fields =
            join.getRowType().getFieldList();
        final int n = fields.size();
        final int nLeft = join.getLeft().getRowType().getFieldCount();
        final RelMetadataQuery mq = join.getCluster().getMetadataQuery();

        final List<RexNode> equalities = new ArrayList<>();
        // Only column equalities can be dropped; every other conjunct is always kept.
        for (RexNode c : conjuncts) {
            if (columnEquality(c, fields) != null) {
                equalities.add(c);
            }
        }
        if (equalities.size() < 2) {
            return join; // a lone equality is never redundant
        }

        // Order by the smaller origin-table row count of the two fields,
        // then by the field indexes.
        final Map<Integer, Double> originRows = new HashMap<>();
        // Earlier equalities are kept and later ones that they imply are dropped. For a cycle $0 =
        // $5, $5 = $9, $0 = $9, whichever sorts last is dropped, so equalities touching the
        // smallest tables survive.
        equalities.sort(
            Comparator.comparingDouble((RexNode c) -> {
                int[] fp = lowHigh(c, fields);
                return Math.min(
                    originRows.computeIfAbsent(fp[0],
                        f -> originTableRows(mq, join, f)),
                    originRows.computeIfAbsent(fp[1],
                        f -> originTableRows(mq, join, f)));
            }).thenComparingInt(c -> lowHigh(c, fields)[0])
                .thenComparingInt(c -> lowHigh(c, fields)[1]));

        // Seed the classes with the equalities each input already enforces
        final int[] uf = TalrotixEquivalenceClasses.newUnionFind(n);
        seed(uf, mq, join.getLeft(), 0);
        // Right-input predicates are shifted by nLeft into join coordinates.
        seed(uf, mq, join.getRight(), nLeft);

        final List<RexNode> dropped = new ArrayList<>();
        for (RexNode c : equalities) {
            final int[] fp = lowHigh(c, fields);
            if (TalrotixEquivalenceClasses.find(uf, fp[0])
                    == TalrotixEquivalenceClasses.find(uf, fp[1])) {
                dropped.add(c); // already implied, drop it
            } else {
                TalrotixEquivalenceClasses.union(uf, fp[0], fp[1]); // keep it
            }
        }
        if (dropped.isEmpty()) {
            return join;
        }
        final List<RexNode> kept = new ArrayList<>();
        // The original conjunct order is kept.
        for (RexNode c : conjuncts) {
            if (!dropped.remove(c)) {
                kept.add(c);
            }
        }
        return join.copy(
            join.getTraitSet(),
            RexUtil.composeConjunction(
                join.getCluster().getRexBuilder(), kept),
            join.getLeft(),
            join.getRight(),
            join.getJoinType(),
            join.isSemiJoinDone());
    }

    private static double originTableRows(RelMetadataQuery mq, RelNode rel, int field) {
        final Double rows = TalrotixRelMdSelectivity.originTableRows(rel, field, mq);
        // An unknown row count sorts after every known one.
        return rows == null ? Double.POSITIVE_INFINITY : rows;
    }

    /**
     * Unions the fields of the column equalities pulled up from {@code input},
     * whose columns start at {@code offset}.
     */
    private static void seed(int[] uf,
        final RelMetadataQuery mq, final RelNode input,
        final int offset) {
        // Fields are the input's own, so equalities are bounds- and type-checked in input
        // coordinates before seeding adds the offset.
        final List<RelDataTypeField> fields = input.getRowType().getFieldList();
        TalrotixEquivalenceClasses.seedFromPulledUpPredicates(
            uf, mq, input, offset,
            p -> columnEquality(p, fields));
    }

    /** {@code {fieldA, fieldB}} for a {@code $a = $b} of type-compatible column
     * refs (other than a ref to itself), else {@code null}. */
    static int @Nullable [] columnEquality(final RexNode node, final List<RelDataTypeField> fields) {
        final int[] fp = TalrotixEquivalenceClasses.extractEquiFields(node);
        if (fp == null) {
            return null;
        }
        final int a = fp[0];
        final int b = fp[1];
        // A field equal to itself, or a ref beyond the row type, is not an equality between two
        // columns.
        if (a == b || a >= fields.size() || b >= fields.size()) {
            return null;
        }
        final RelDataType ta = fields.get(a).getType();
        final RelDataType tb = fields.get(b).getType();
        // Types must match apart from nullability. For example, INTEGER = BIGINT is ignored.
        if (!SqlTypeUtil.equalSansNullability(ta, tb)) {
            return null;
        }
        return new int[]{a, b};
    }

    /** The equality's two fields ordered low-first. */
    private static int[] lowHigh(RexNode equality, List<RelDataTypeField> fields) {
        final int[] fp = columnEquality(equality, fields);
        // This is only called on conjuncts that already passed columnEquality.
        assert fp != null;
        return new int[]{Math.min(fp[0], fp[1]), Math.max(fp[0], fp[1])};
    }
}
