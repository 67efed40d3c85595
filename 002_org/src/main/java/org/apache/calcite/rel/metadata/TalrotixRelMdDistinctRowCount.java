/*
 * Estimates how many distinct combinations of group-key columns a relational expression yields
 * under an optional predicate. The SOURCE provider sends each query to the getDistinctRowCount
 * overload that best matches the node's class: a uniqueness-only fallback for generic nodes, a
 * Calc handler, and a TableScan handler driven by per-column statistics. The Calc path splits the
 * key into pass-through columns and computed expressions. It asks the metadata query about its
 * input for the pass-through columns, and uses the CardOfCalcExpr visitor to guess each computed
 * expression, multiplying the parts on the assumption that they are independent.
 */
package org.apache.calcite.rel.metadata;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ColumnStat;
import com.talrotix.planner.TalrotixTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexLocalRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.NumberUtil;
import org.apache.calcite.util.Util;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TalrotixRelMdDistinctRowCount supplies a Talrotix-specific implementation of
 * the {@link TalrotixRelMetadataQuery#getDistinctRowCount} metadata query.
 */
public class TalrotixRelMdDistinctRowCount extends RelMdDistinctRowCount {

    private static final Logger logger = LoggerFactory.getLogger(TalrotixRelMdDistinctRowCount.class);
    /**
     * Reflective provider over this instance: Calcite chooses the getDistinctRowCount method whose
     * first parameter best fits the node's runtime class, so public overloads inherited from
     * RelMdDistinctRowCount still serve node types not handled here.
     */
    public static final RelMetadataProvider SOURCE =
            ReflectiveRelMetadataProvider.reflectiveSource(
                    new TalrotixRelMdDistinctRowCount(),
                    BuiltInMetadata.DistinctRowCount.Handler.class);

    /**
     * Protected, so instances come from SOURCE or from subclasses.
     */
    protected TalrotixRelMdDistinctRowCount() {
    }

    @Override
    public MetadataDef<BuiltInMetadata.DistinctRowCount> getDef() {
        return BuiltInMetadata.DistinctRowCount.DEF;
    }

    /*
     * Fallback for any RelNode: only gives an estimate when the
     * group key columns are definitely unique.
     * */
    @Override
    public @Nullable Double getDistinctRowCount(RelNode rel,
                                                RelMetadataQuery mq, ImmutableBitSet groupKey,
                                                @Nullable RexNode predicate) {
        // When the key columns are provably unique, every surviving row is distinct, so the answer
        // is row count times predicate selectivity; for example 1000 rows at selectivity 0.2 give
        // 200.
        boolean uniq = RelMdUtil.areColumnsDefinitelyUnique(mq, rel, groupKey);
        if (uniq) {
            return NumberUtil.multiply(mq.getRowCount(rel),
                    mq.getSelectivity(rel, predicate));
        }
        // Uniqueness could not be shown, so null reports that no estimate is available.
        return null;
    }

    /*
     * Simplified implementation of DistinctRowCount for Calc.
     * Here we need to expand the local expressions.
     * */
    public @Nullable Double getDistinctRowCount(Calc rel,
                                                RelMetadataQuery mq, ImmutableBitSet groupKey,
                                                @Nullable RexNode predicate) {
        // With no grouping columns and no effective filter, the whole input collapses to one
        // empty-key group, so there is exactly one distinct row.
        if ((null == predicate || predicate.isAlwaysTrue()) && groupKey.isEmpty()) {
            return 1D;
        }
        // determine which predicates can be applied on the child of the
        // Calc
        final ImmutableBitSet.Builder baseCols = ImmutableBitSet.builder();
        final ImmutableBitSet.Builder projCols = ImmutableBitSet.builder();
        // Projections are expanded from local refs so that splitCols and the later cardinality
        // guesses see full expressions rather than RexLocalRef indirections.
        final List<RexNode> projExprs =
                Util.transform(rel.getProgram().getProjectList(),
                        rel.getProgram()::expandLocalRef);
        // Key columns that are plain input references go into baseCols as child column ordinals,
        // and computed ones stay in projCols as Calc output ordinals; for example key {0,1} over
        // projections [$2, $0+$1] gives baseCols {2} and projCols {1}.
        RelMdUtil.splitCols(projExprs, groupKey, baseCols, projCols);

        final List<RexNode> notPushable = new ArrayList<>();
        final List<RexNode> pushable = new ArrayList<>();
        // Conjuncts whose referenced columns fall within the Calc's output row go to pushable, and
        // the rest go to notPushable.
        RelOptUtil.splitFilters(
                ImmutableBitSet.range(rel.getRowType().getFieldCount()),
                predicate, pushable, notPushable);
        final RexBuilder rexBuilder = rel.getCluster().getRexBuilder();
        // Because nullOnEmpty is true, an empty pushable list yields null rather than TRUE, which
        // selects the null branch below.
        RexNode childPred =  RexUtil.composeConjunction(rexBuilder, pushable, true);

        // set the base predicate
        RexNode modifiedPred;
        if (childPred == null) {
            modifiedPred = null;
        } else {
            // pushPastCalc rewrites references to the Calc's outputs into expressions over the
            // Calc's input, so the child query can evaluate the predicate.
            modifiedPred = RelOptUtil.pushPastCalc(childPred, rel);
        }

        // The Calc's own filter also limits which input rows reach the output, so it joins the
        // predicate handed to the child.
        if (rel.getProgram().getCondition() != null) {
            final RexNode condition =
                    rel.getProgram().expandLocalRef(rel.getProgram().getCondition());
            // unionPreds ANDs the two predicates and drops duplicate conjuncts.
            if (modifiedPred != null) {
                // Add input condition
                modifiedPred = RelMdUtil.unionPreds(rel.getCluster().getRexBuilder(),
                        modifiedPred, condition);
            } else {
                modifiedPred = condition;
            }
        }

        // Gives the distinct count of the pass-through columns over the input under the combined
        // predicate; a null from the child makes the whole estimate unknown.
        Double distinctRowCount =
                mq.getDistinctRowCount(rel.getInput(), baseCols.build(), modifiedPred);

        if (null == distinctRowCount) {
            return null;
        }

        Double selectivity;
        if (!notPushable.isEmpty()) {
            final RexNode preds =
                    RexUtil.composeConjunction(rexBuilder, notPushable, true);
            // Conjuncts that could not be pushed are applied as a guessed selectivity factor; for
            // example a child count of 200 at selectivity 0.25 becomes 50.
            selectivity = RelMdUtil.guessSelectivity(preds);
        } else {
            selectivity = null;
        }
        if (selectivity != null) {
            distinctRowCount = distinctRowCount * selectivity;
        }

        // Every key column was a pass-through reference, so the child's figure needs no further
        // scaling.
        if (projCols.cardinality() == 0) {
            return distinctRowCount;
        }

        // Each computed key column multiplies the estimate by its own guessed cardinality, and one
        // unknown expression makes the result unknown; for example 50 from the child times 20 for
        // $0+$1 gives 1000.
        final Iterator<Integer> projIter = projCols.build().iterator();
        while (projIter.hasNext()) {
            final int bit = projIter.next();
            final Double subRowCount = cardOfCalcExpr(mq, rel, projExprs.get(bit));
            if (null == subRowCount) {
                return null;
            }
            distinctRowCount *= subRowCount;
        }

        // The product can exceed what the Calc can emit, so numDistinctVals reconciles it with the
        // Calc's row count.
        return RelMdUtil.numDistinctVals(distinctRowCount,
                mq.getRowCount(rel));
    }

    /*
     * DistinctRowCount for TableScan, using the NDVs from the
     * table statistics.
     * */
    @Override
    public @Nullable Double getDistinctRowCount(TableScan scan,
                                                RelMetadataQuery mq,
                                                ImmutableBitSet groupKey,
                                                RexNode predicate) {
        /*
         * Delegate to a handler provided by the table, if any
         * */
        BuiltInMetadata.DistinctRowCount.Handler handler =
                scan.getTable().unwrap(BuiltInMetadata.DistinctRowCount.Handler.class);
        // When a table unwraps to its own DistinctRowCount handler, that handler decides alone and
        // none of the statistics logic below runs.
        if (handler != null) {
            return handler.getDistinctRowCount(scan, mq, groupKey, predicate);
        }
        // Both values serve the empty-key case and the final cap.
        double selectivity = mq.getSelectivity(scan, predicate);
        double rowCount = mq.getRowCount(scan);
        // An empty group key reduces the estimate to the number of rows that survive the
        // predicate.
        if (groupKey.length() == 0) {
            return selectivity * rowCount;
        }

        /*
         * Use table stats
         * */
        TalrotixTable table = scan.getTable().unwrap(TalrotixTable.class);
        // Tables that are not TalrotixTable give no estimate.
        if (table != null) {
            Map<String, ColumnStat> columnStatMap = table.getColumnStats();
            // This fallback does not apply the predicate's selectivity: 1000 estimated rows give
            // 100.
            if (columnStatMap == null) {
                // If no statistics available, use the 0.1 heuristics to estimate
                return (double) scan.estimateRowCount(mq) * 0.1;
            }

            // Starts at 1 so the loop can multiply in each column's distinct count; for example
            // columns with 10 and 20 unique values give 200.
            double estRowCnt = 1.0;
            /*
             * Here assume full independence of the group key columns.
             * */
            boolean allColsHaveNDV = true;
            for (Integer fieldIndex: groupKey.asList()) {
                // Statistics are keyed by column name, so each key ordinal is translated through
                // the scan's row type.
                String fieldName = scan.getRowType().getFieldNames().get(fieldIndex);
                Double ndv = null;
                // A named column statistic comes first. Failing that, a column in the table's
                // first declared key counts as unique, so its distinct count equals the row count.
                if (null != fieldName && (null != columnStatMap.get(fieldName))) {
                    ColumnStat columnStat = columnStatMap.get(fieldName);
                    ndv = columnStat.getUniqueVals();
                } else if (table.getStatistic().getKeys() != null
                        && !table.getStatistic().getKeys().isEmpty()
                        && table.getStatistic().getKeys().get(0).get(fieldIndex)) {
                    ndv = rowCount;
                }

                if (null != ndv) {
                    estRowCnt *= ndv;
                } else {
                    // One column without a figure abandons the product.
                    allColsHaveNDV = false;
                    break;
                }
            }

            // This is the same 10% fallback used when the table has no statistics at all; for
            // example 1000 estimated rows give 100.
            if (!allColsHaveNDV) {
                return (double) scan.estimateRowCount(mq) * 0.1;
            }

            // Cap the NDV at the estimated number of rows after the predicate
            estRowCnt = Math.min(estRowCnt, selectivity * rowCount);

            // For example, columns with 10 and 20 unique values over 1000 rows at selectivity 0.1
            // give min(200, 100) = 100.
            return estRowCnt;
        } else {
            return null;
        }
    }

    /**
     * Each call builds a fresh CardOfCalcExpr bound to the Calc, and the visitor calls back here
     * to recurse into sub-expressions; a null result means the expression's cardinality cannot be
     * estimated.
     */
    public static @Nullable Double cardOfCalcExpr(final RelMetadataQuery mq,
                                                  final Calc rel, final RexNode expr) {
        return expr.accept(new CardOfCalcExpr(mq, rel));
    }

    /** Estimates the cardinality of an expression of a Calc. */
    private static class CardOfCalcExpr
            extends RexVisitorImpl<@Nullable Double> {
        /**
         * The query and the Calc stay fixed for one traversal: input refs resolve against rel's
         * input, and rel's row count bounds every result.
         */
        private final RelMetadataQuery mq;
        private final Calc rel;

        CardOfCalcExpr(RelMetadataQuery mq, Calc rel) {
            super(true);
            this.mq = mq;
            this.rel = rel;
        }

        @Override public @Nullable Double visitInputRef(RexInputRef inputRef) {
            final int index = inputRef.getIndex();
            final ImmutableBitSet col = ImmutableBitSet.of(index);
            // An input column's cardinality is its distinct count over the Calc's input with no
            // predicate, then fitted to the Calc's row count.
            final Double distinctRowCount = mq.getDistinctRowCount(rel.getInput(), col, null);
            return null == distinctRowCount
                    ? null
                    : RelMdUtil.numDistinctVals(distinctRowCount, mq.getRowCount(rel));
        }

        @Override public @Nullable Double visitLocalRef(RexLocalRef localRef) {
            // A local ref is expanded and estimated as the full expression it stands for.
            final RexNode rexNode = rel.getProgram().expandLocalRef(localRef);
            return cardOfCalcExpr(mq, rel, rexNode);
        }

        @Override public @Nullable Double visitLiteral(RexLiteral literal) {
            // A literal has a single value, which numDistinctVals fits against the row count.
            return RelMdUtil.numDistinctVals(1D, mq.getRowCount(rel));
        }

        @Override public @Nullable Double visitCall(RexCall call) {
            final Double rowCount = mq.getRowCount(rel);
            final Double distinctRowCount;
            // Unary minus maps values one to one, so the operand's cardinality carries over.
            if (call.isA(SqlKind.MINUS_PREFIX)) {
                distinctRowCount = cardOfCalcExpr(mq, rel, call.getOperands().get(0));
            } else if (call.isA(ImmutableList.of(SqlKind.PLUS, SqlKind.MINUS))) {
                // Addition and subtraction take the larger operand cardinality; for example
                // operands with 30 and 80 distinct values give 80.
                Double card0 = cardOfCalcExpr(mq, rel, call.getOperands().get(0));
                if (null == card0) {
                    return null;
                }
                Double card1 = cardOfCalcExpr(mq, rel, call.getOperands().get(1));
                if (null == card1) {
                    return null;
                }
                distinctRowCount = Math.max(card0, card1);
            } else if (call.isA(ImmutableList.of(SqlKind.TIMES, SqlKind.DIVIDE))) {
                // Products and quotients multiply the operand cardinalities, and
                // NumberUtil.multiply yields null when either side is unknown.
                distinctRowCount = NumberUtil.multiply(cardOfCalcExpr(mq, rel, call.getOperands().get(0)),
                        cardOfCalcExpr(mq, rel, call.getOperands().get(1)));
            } else {
                // Something we don't know how to handle - just assuming something.
                final boolean singleColOp = call.getOperands().size() == 1;
                // Other one-operand calls inherit their operand's cardinality. Calls with more
                // operands are guessed at a tenth of the row count, so 500 rows give 50.
                if (singleColOp) {
                    distinctRowCount = cardOfCalcExpr(mq, rel, call.getOperands().get(0));
                } else {
                    distinctRowCount = rowCount / 10D;
                }
            }
            // Every call result is fitted against the Calc's row count before it is returned.
            return RelMdUtil.numDistinctVals(distinctRowCount, rowCount);
        }
    }
}
