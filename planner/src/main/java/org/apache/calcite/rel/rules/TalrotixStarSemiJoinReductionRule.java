package org.apache.calcite.rel.rules;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.TalrotixPlannerContext;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.ImmutableBitSet;

/**
 * Planner rule that rewrites {@code MultiJoin(inputs=[f1..fN], ...)} by
 * inserting a {@link JoinRelType#SEMI} wrap around each fact table whose
 * join key can be constrained by a small equi-joined dim table.
 *
 * <p>Fires on a MultiJoin with at least three inputs when a dim table
 * {@code dim} has equi-join edges to exactly one other factor {@code fact},
 * where:
 * <ul>
 *   <li>fact is a "simple base scan" (TableScan through Project / Filter /
 *       Calc only)</li>
 *   <li>dim is small absolute (row count &le; 10k)</li>
 *   <li>fact is large absolute AND vs_dim (fact &ge; 100k rows and
 *       fact &ge; 100&times; dim)</li>
 *   <li>dim and fact are inner, non-null-generating inputs</li>
 *   <li>no outer joins in the MultiJoin and no input already a SEMI join</li>
 *   <li>the planner settings allow semi joins</li>
 * </ul>
 *
 * <h3>Rewrite</h3>
 * For each firing {@code fact}, wrap {@code fact} in a SEMI join against the
 * distinct join keys of {@code dim}.
 *
 * <pre>
 *  Input:   MultiJoin(F1, D1, ...)
 *  Output:  MultiJoin(Semi(F1, Distinct(Project(D1))), D1, ...)
 * </pre>
 */
public final class TalrotixStarSemiJoinReductionRule extends RelOptRule
{
    /**
     * Largest row count a dim may have to be used for a semi-wrap.
     */
    private static final double DIM_MAX_ROWS = 10_000.0;

    /**
     * Minimum fact-to-dim row count ratio for a semi-wrap.
     */
    private static final double FACT_RATIO_MIN = 100.0;

    /** Minimum absolute fact row count for a semi-wrap. */
    private static final double FACT_MIN_ROWS = 100_000.0;

    public static final TalrotixStarSemiJoinReductionRule INSTANCE =
        new TalrotixStarSemiJoinReductionRule();

    private TalrotixStarSemiJoinReductionRule()
    {
        super(
            operand(MultiJoin.class, any()),
            RelFactories.LOGICAL_BUILDER,
            "TalrotixStarSemiJoinReductionRule");
    }

    @Override public boolean matches(RelOptRuleCall call)
    {
        MultiJoin mj = call.rel(0);
        // With only two inputs the dim would just be joined to the fact directly, and a semi wrap
        // adds no pruning.
        if (mj.getInputs().size() < 3) {
            return false;
        }
        if (mj.isFullOuterJoin()) {
            return false;
        }
        if (containsOuter(mj)) {
            return false;
        }
        if (alreadyHasSemiInput(mj)) {
            return false;
        }
        if (!semiJoinsEnabled(mj)) {
            return false;
        }
        // The analysis runs here and again in onMatch; both use the same metadata query, so a
        // match normally yields reductions.
        return !findReductions(mj, call.getMetadataQuery()).isEmpty();
    }

    @Override public void onMatch(RelOptRuleCall call)
    {
        MultiJoin mj = call.rel(0);
        List<DimReduction> reductions = findReductions(mj, call.getMetadataQuery());
        if (reductions.isEmpty()) {
            return;
        }

        RelBuilder b = call.builder();
        RexBuilder rb = mj.getCluster().getRexBuilder();

        // fact input index -> DimReduction that applies to it.
        Map<Integer, DimReduction> byFact = new LinkedHashMap<>();
        // findReductions returns at most one entry per fact, so put never overwrites here.
        for (DimReduction r : reductions) {
            byFact.put(r.factIdx, r);
        }

        List<RelNode> newInputs = new ArrayList<>(mj.getInputs().size());
        for (int i = 0; i < mj.getInputs().size(); i++) {
            RelNode input = mj.getInputs().get(i);
            DimReduction r = byFact.get(i);
            // Inputs with no reduction, including the dims themselves, are kept as they are and in
            // the same position, so factor indexes stay aligned.
            if (r == null) {
                newInputs.add(input);
                continue;
            }

            // Build Distinct(dim key) - the semi-join filter source:
            // project the key column of the existing dim input, then dedupe.
            b.push(mj.getInputs().get(r.dimIdx));
            // Only one key column is projected, so the distinct set is one column wide and field 0
            // of dimKey is that key.
            b.project(b.field(r.dimKeyCol));
            b.distinct();
            RelNode dimKey = b.build();

            // SEMI(fact, dimKey) on fact.factKeyCol = dimKey.keyCol(0)
            int factFieldCount = input.getRowType().getFieldCount();
            // The key references index into the concatenation of fact and dimKey columns: the fact
            // column keeps its ordinal and the single dimKey column sits at factFieldCount, e.g.
            // ordinal 5 for a 5-column fact.
            RexNode leftKey  = rb.makeInputRef(
                input.getRowType().getFieldList().get(r.factKeyCol).getType(),
                r.factKeyCol);
            RexNode rightKey = rb.makeInputRef(
                dimKey.getRowType().getFieldList().get(0).getType(),
                factFieldCount);
            RexNode cond = rb.makeCall(
                SqlStdOperatorTable.EQUALS, leftKey, rightKey);

            RelNode wrapped = LogicalJoin.create(
                input, dimKey,
                ImmutableList.of(),
                cond,
                Collections.emptySet(),
                JoinRelType.SEMI);
            newInputs.add(wrapped);
        }

        // Copy the MultiJoin with the new inputs. A SEMI join keeps the
        // fact's row type, so the join filters' ordinals stay valid.
        RelNode rewritten = mj.copy(mj.getTraitSet(), newInputs);

        call.transformTo(rewritten);
    }

    // ==========================================================================
    //  Reduction analysis
    // ==========================================================================

    private static final class DimReduction
    {
        final int factIdx;
        final int factKeyCol;
        final int dimIdx;
        final int dimKeyCol;
        final double dimRows;
        final double factRows;

        DimReduction(int fi, int fc, int di, int dc, double dr, double fr)
        {
            this.factIdx = fi;
            this.factKeyCol = fc;
            this.dimIdx = di;
            this.dimKeyCol = dc;
            this.dimRows = dr;
            this.factRows = fr;
        }
    }

    private static final class EquiEdge
    {
        final int leftFactor;
        final int leftCol;
        final int rightFactor;
        final int rightCol;

        EquiEdge(int lf, int lc, int rf, int rc)
        {
            this.leftFactor = lf;
            this.leftCol = lc;
            this.rightFactor = rf;
            this.rightCol = rc;
        }
    }

    /**
     * Scans the MultiJoin for every fact &times; dim pair that should be
     * semi-wrapped. At most one DimReduction per fact is returned (the
     * smallest dim). Returns an empty list when no reduction qualifies or
     * a row count is unavailable.
     */
    private static List<DimReduction> findReductions(
        MultiJoin mj, RelMetadataQuery mq)
    {
        LoptMultiJoin lmj = new LoptMultiJoin(mj);
        int n = lmj.getNumJoinFactors();

        // Collect row counts up front. A null return means some statistic
        // is unavailable, in which case nothing is rewritten.
        double[] rowCounts = new double[n];
        for (int i = 0; i < n; i++) {
            // A single missing row count abandons the whole analysis instead of guessing sizes.
            Double rc = mq.getRowCount(lmj.getJoinFactor(i));
            if (rc == null) {
                return Collections.emptyList();
            }
            rowCounts[i] = rc;
        }

        // Build equi-edge adjacency between join factors. Only equi-filters
        // between two input references of two different factors count.
        BitSet[] adj = new BitSet[n];
        for (int i = 0; i < n; i++) {
            adj[i] = new BitSet();
        }
        List<EquiEdge> edges = new ArrayList<>();

        for (RexNode filter : lmj.getJoinFilters()) {
            // Filters that are not a binary equality of two column references are ignored; they
            // neither add edges nor block a reduction.
            if (!filter.isA(SqlKind.EQUALS)) {
                continue;
            }
            if (!(filter instanceof RexCall)) {
                continue;
            }
            RexCall callRex = (RexCall) filter;
            if (callRex.getOperands().size() != 2) {
                continue;
            }
            RexNode op0 = callRex.getOperands().get(0);
            RexNode op1 = callRex.getOperands().get(1);
            if (!(op0 instanceof RexInputRef) || !(op1 instanceof RexInputRef)) {
                continue;
            }
            ImmutableBitSet refs = lmj.getFactorsRefByJoinFilter(filter);
            // An equality must touch exactly two factors to count as an edge between them.
            if (refs.cardinality() != 2) {
                continue;
            }
            int f1 = refs.nextSetBit(0);
            int f2 = refs.nextSetBit(f1 + 1);

            int lref = ((RexInputRef) op0).getIndex();
            int rref = ((RexInputRef) op1).getIndex();
            int leftFactor  = factorOf(lmj, lref);
            int rightFactor = factorOf(lmj, rref);
            // Both operands must fall inside the two referenced factors and lie on different
            // sides; otherwise the edge is skipped.
            if ((leftFactor != f1 && leftFactor != f2)
                || (rightFactor != f1 && rightFactor != f2)
                || leftFactor == rightFactor) {
                continue;
            }
            // Global ordinals are converted to column positions within each factor, which is what
            // the semi join and dim projection use.
            int leftCol  = lref - lmj.getJoinStart(leftFactor);
            int rightCol = rref - lmj.getJoinStart(rightFactor);

            adj[leftFactor].set(rightFactor);
            adj[rightFactor].set(leftFactor);
            edges.add(new EquiEdge(leftFactor, leftCol, rightFactor, rightCol));
        }

        // For each small dim candidate joined to exactly one fact, check the
        // size thresholds. At most one reduction per fact - when multiple
        // dims qualify, keep the smallest dim.
        Map<Integer, DimReduction> bestPerFact = new LinkedHashMap<>();

        for (int dim = 0; dim < n; dim++) {
            // A dim connected to more than one factor is skipped: it is only used when it
            // equi-joins exactly one other factor.
            if (adj[dim].cardinality() != 1) {
                continue;
            }
            if (rowCounts[dim] > DIM_MAX_ROWS) {
                continue;
            }
            if (lmj.isNullGenerating(dim)) {
                continue;
            }
            // Both dim and fact must be inner inputs and not null generating, so filtering the
            // fact by dim keys drops only rows the inner join would drop anyway.
            if (lmj.getMultiJoinRel().getJoinTypes().get(dim) != JoinRelType.INNER) {
                continue;
            }

            int fact = adj[dim].nextSetBit(0);
            if (fact < 0) {
                continue;
            }
            if (lmj.isNullGenerating(fact)) {
                continue;
            }
            if (lmj.getMultiJoinRel().getJoinTypes().get(fact) != JoinRelType.INNER) {
                continue;
            }

            if (rowCounts[fact] < FACT_MIN_ROWS) {
                continue;
            }
            // The max with 1.0 keeps the ratio test meaningful for a dim estimated at zero rows: a
            // fact then needs at least 100 rows here, though the absolute 100k floor above already
            // applies.
            if (rowCounts[fact] < FACT_RATIO_MIN * Math.max(rowCounts[dim], 1.0)) {
                continue;
            }

            // The fact input must reduce to a TableScan once stripped of
            // HEP vertices and Project / Filter / Calc wrappers.
            if (!isSimpleBaseScan(lmj.getJoinFactor(fact))) {
                continue;
            }

            // Find the fact-dim key pair. A simple equi edge.
            for (EquiEdge e : edges) {
                // Only the first edge between this dim and fact is used; additional key pairs
                // between them are not added to the semi condition.
                int dimCol, factCol;
                if (e.leftFactor == dim && e.rightFactor == fact) {
                    dimCol = e.leftCol; factCol = e.rightCol;
                } else if (e.rightFactor == dim && e.leftFactor == fact) {
                    dimCol = e.rightCol; factCol = e.leftCol;
                } else {
                    continue;
                }
                DimReduction r = new DimReduction(
                    fact, factCol, dim, dimCol,
                    rowCounts[dim], rowCounts[fact]);
                DimReduction prior = bestPerFact.get(fact);
                // When several dims qualify for one fact, the one with fewer estimated rows wins;
                // ties keep the earlier dim.
                if (prior == null || r.dimRows < prior.dimRows) {
                    bestPerFact.put(fact, r);
                }
                break;
            }
        }

        return new ArrayList<>(bestPerFact.values());
    }

    /**
     * True when {@code rel} peels (through HEP vertices and
     * Project / Filter / Calc wrappers) cleanly down to a single
     * {@link TableScan}. Returns false for anything else.
     */
    private static boolean isSimpleBaseScan(RelNode rel)
    {
        RelNode cur = rel;
        // Each wrapper is followed through its first input; HEP vertices are unwrapped at every
        // level.
        while (cur != null) {
            while (cur instanceof HepRelVertex) {
                cur = ((HepRelVertex) cur).getCurrentRel();
            }
            if (cur instanceof TableScan) {
                return true;
            }
            if (cur instanceof Project
                || cur instanceof Filter
                || cur instanceof Calc) {
                cur = cur.getInput(0);
                continue;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns the join factor whose column range contains the given global
     * column index, or -1 if there is none.
     */
    private static int factorOf(LoptMultiJoin lmj, int globalCol)
    {
        int n = lmj.getNumJoinFactors();
        for (int f = 0; f < n; f++) {
            int start = lmj.getJoinStart(f);
            int width = lmj.getNumFieldsInJoinFactor(f);
            // Factors occupy consecutive, non-overlapping ranges of the combined row, e.g. start 4
            // and width 3 covers ordinals 4 to 6.
            if (globalCol >= start && globalCol < start + width) {
                return f;
            }
        }
        return -1;
    }

    private static boolean containsOuter(MultiJoin mj)
    {
        for (JoinRelType jt : mj.getJoinTypes()) {
            if (jt.isOuterJoin()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any input of the MultiJoin is already a SEMI join, so an
     * already rewritten MultiJoin is not wrapped again.
     */
    private static boolean alreadyHasSemiInput(MultiJoin mj)
    {
        for (RelNode input : mj.getInputs()) {
            RelNode unwrapped = input;
            while (unwrapped instanceof HepRelVertex) {
                unwrapped = ((HepRelVertex) unwrapped).getCurrentRel();
            }
            if (unwrapped instanceof Join
                && ((Join) unwrapped).getJoinType() == JoinRelType.SEMI) {
                return true;
            }
        }
        return false;
    }

    private static boolean semiJoinsEnabled(MultiJoin mj)
    {
        // Any failure while reading the planner context or settings is treated as semi joins being
        // disabled.
        try {
            Object ctx = mj.getCluster().getPlanner().getContext();
            // Outside a TalrotixPlannerContext the rule never fires.
            if (!(ctx instanceof TalrotixPlannerContext)) {
                return false;
            }
            return ((TalrotixPlannerContext) ctx)
                .getPlannerSettings().allowSemiJoins();
        } catch (Exception e) {
            return false;
        }
    }
}
