/*
 * Supplies distinct-value (NDV) estimates for Calcite's DistinctRowCount metadata, chosen by the
 * class of the node. Generic nodes get an answer only when the group key is provably unique. Calc
 * nodes push the key and predicate down to their input, then scale the result by guessed
 * selectivity and by the NDV of each computed column, taken from the CardOfCalcExpr visitor. Union
 * nodes add up the per-input estimates. Table scans use a table-supplied handler, unique keys, or
 * the product of column statistics, and fall back to 10% of rows. A null result means unknown and
 * is passed straight up by every caller here.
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
import org.apache.calcite.rel.core.Union;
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

/*
 * Overrides the TableScan handler to estimate ndv from column statistics,
 * falling back to a default value (10% of rows).
 */
public class TalrotixRelMdDistinctRowCount extends RelMdDistinctRowCount {
	private static final Logger logger =
		    LoggerFactory.getLogger(TalrotixRelMdDistinctRowCount.class);

	/**
	 * reflectiveSource routes each DistinctRowCount request to the public getDistinctRowCount
	 * overload whose first parameter type best matches the node's class.
	 */
	public static final RelMetadataProvider SOURCE =
		      ReflectiveRelMetadataProvider.reflectiveSource(
		          new TalrotixRelMdDistinctRowCount(), BuiltInMetadata.DistinctRowCount.Handler.class);
	
	protected TalrotixRelMdDistinctRowCount() {}

	@Override
	public MetadataDef<BuiltInMetadata.DistinctRowCount> getDef() {
		return BuiltInMetadata.DistinctRowCount.DEF;
	}
	
	@Override
	public @Nullable Double getDistinctRowCount(RelNode rel, RelMetadataQuery mq, ImmutableBitSet groupKey,
			@Nullable RexNode predicate) {
		// Unique group columns make every row distinct, so NDV is row count times selectivity,
		// e.g. 1000 rows at 0.2 give 200; otherwise the answer is unknown.
		final boolean uniq = RelMdUtil.areColumnsDefinitelyUnique(mq, rel, groupKey);
		if (uniq) {
			return NumberUtil.multiply(mq.getRowCount(rel), mq.getSelectivity(rel, predicate));
		}
		return null;
	}
	
	public @Nullable Double getDistinctRowCount(Calc rel, RelMetadataQuery mq, ImmutableBitSet groupKey,
			@Nullable RexNode predicate) {
		
		if ((predicate != null && !predicate.isAlwaysTrue()) || !groupKey.isEmpty() ) {
	          // Rather than estimating this, lets just go to the underlying rel
	          // there might be a better chance at estimating it.
	          final ImmutableBitSet.Builder baseCols = ImmutableBitSet.builder();
	          final ImmutableBitSet.Builder projCols = ImmutableBitSet.builder();
	          final List<RexNode> projExprs =
	              Util.transform(rel.getProgram().getProjectList(), rel.getProgram()::expandLocalRef);
	          // Group columns that are plain input references go to baseCols as input indexes;
	          // computed expressions go to projCols as output positions.
	          RelMdUtil.splitCols(projExprs, groupKey, baseCols, projCols);
	          final List<RexNode> notPushable = new ArrayList<>();
	          final List<RexNode> pushable = new ArrayList<>();
	          // Conjuncts that reference only this Calc's output fields go to pushable, and the
	          // rest go to notPushable.
	          RelOptUtil.splitFilters(
	              ImmutableBitSet.range(rel.getRowType().getFieldCount()),
	              predicate, pushable, notPushable);
	          final RexBuilder rexBuilder = rel.getCluster().getRexBuilder();
	          final RexNode childPreds =
	              RexUtil.composeConjunction(rexBuilder, pushable, true);
	          RexNode modifiedPred;
	          if (childPreds == null) {
	            modifiedPred = null;
	          } else {
	            // pushPastCalc rewrites the pushable conjuncts over the input's columns by
	            // substituting the project expressions.
	            modifiedPred = RelOptUtil.pushPastCalc(childPreds, rel);
	          }
	          // Append with any other predicates. and add predicate from rel program also
	          if( rel.getProgram().getCondition() != null ) {
	          RexNode predicateMerged = rel.getProgram().expandLocalRef(rel.getProgram().getCondition());
	          if (modifiedPred != null) {
	        	  modifiedPred = RelMdUtil.unionPreds(
	                      rel.getCluster().getRexBuilder(),
	                      modifiedPred,
	                      predicateMerged);
	          } else {
	        	  modifiedPred = predicateMerged;
	          }
	          }
	          Double distinctRowCount =
	        		  mq.getDistinctRowCount(rel.getInput(), baseCols.build(),
	        				  modifiedPred);
	          if (distinctRowCount == null) {
	        	  return null;
	          } else if (!notPushable.isEmpty()) {
	        	  final RexNode preds =
	        			  RexUtil.composeConjunction(rexBuilder, notPushable, true);
	        	  // Non-pushable conjuncts scale the input NDV by a guessed fraction, e.g. 500
	        	  // times 0.25 gives 125.
	        	  distinctRowCount *= RelMdUtil.guessSelectivity(preds);
	          }
	          // No further computation required if the projection expressions
	          // are all column references
	          if (projCols.cardinality()== 0) {
	        	  return distinctRowCount;
	          }
	          // Each computed group column multiplies the estimate by its own NDV, e.g. 125 times
	          // 10 gives 1250; a null for any expression makes the result null.
	          Iterator projIter = projCols.build().iterator();
	          while (projIter.hasNext()) {
	        	  int bit = (Integer) projIter.next();
	        	  Double subRowCount =
	        			  cardOfCalcExpr(
	        					  mq, rel, (RexNode) projExprs.get(bit));
	        	  if (subRowCount == null) {
	        		  return null;
	        	  }
	        	  distinctRowCount *= subRowCount;
	          }
	              
	          // The product is treated as a domain size and turned into an expected distinct count
	          // for the Calc's row count.
	          return RelMdUtil.numDistinctVals(
	              distinctRowCount, mq.getRowCount(rel));
	        }
	        
	        return 1D;
	      }
	
	@Override
	public @Nullable Double getDistinctRowCount(
		      Union rel,
		      RelMetadataQuery mq,
		      ImmutableBitSet groupKey,
		      @Nullable RexNode predicate) {
		    double rowCount = 0.0;
		    // All zero, so RexInputConverter maps each field by position onto the same-position
		    // field of each input.
		    int[] adjustments = new int[rel.getRowType().getFieldCount()];
		    RexBuilder rexBuilder = rel.getCluster().getRexBuilder();
		    // Per-input NDVs are added as if no value repeats across inputs, e.g. 300 and 200 give
		    // 500.
		    for (RelNode input : rel.getInputs()) {
		      RexNode modifiedPred;
		      if (predicate == null) {
		        modifiedPred = null;
		      } else {
		        modifiedPred =
		            predicate.accept(
		                new RelOptUtil.RexInputConverter(
		                    rexBuilder,
		                    null,
		                    input.getRowType().getFieldList(),
		                    adjustments));
		      }
		      Double partialRowCount =
		          mq.getDistinctRowCount(input, groupKey, modifiedPred);
		      if (partialRowCount == null) {
		        return null;
		      }
		      rowCount += partialRowCount;
		    }

		    final Double unionRowCount = mq.getRowCount(rel);
		    if (unionRowCount == null) {
		      // Without a union row count, the raw sum is returned.
		      return rowCount;
		    }
		    return RelMdUtil.numDistinctVals(rowCount, unionRowCount);
		  }
	
	// Talrotix specific handling for this
	@Override
	public @Nullable Double getDistinctRowCount(TableScan scan, RelMetadataQuery mq,
			ImmutableBitSet groupKey, RexNode predicate) {
		// A table that supplies its own DistinctRowCount handler decides the answer on its own.
		final BuiltInMetadata.DistinctRowCount.Handler handler = scan.getTable().unwrap(BuiltInMetadata.DistinctRowCount.Handler.class);
		if (handler != null) {
			return handler.getDistinctRowCount(scan, mq, groupKey, predicate);
		}

		double selectivity = mq.getSelectivity(scan, predicate);
		double rowCount = mq.getRowCount(scan);
		if( groupKey.length() == 0 ) {
			// An empty key yields the filtered row count, e.g. 1000 rows at selectivity 0.1 give
			// 100.
			return selectivity * rowCount;
		}

		TalrotixTable table = scan.getTable().unwrap(TalrotixTable.class);
		if( table != null ) {
			Map<String, ColumnStat> columnStatMap = table.getColumnStats();

			if (columnStatMap != null) {
				// If key on group by are unique go ahead and return
				if (table.getStatistic().getKeys() != null) {
					for (ImmutableBitSet uniqueKey : table.getStatistic().getKeys()) {
						// A unique key contained in the group key makes every group a single row.
						if (groupKey.contains(uniqueKey)) {
							return selectivity * rowCount;
						}
					}
				}
				
				// Column NDVs are multiplied as if independent, e.g. 20 and 50 give 1000. That
				// product is then capped by selectivity times row count, e.g. 1000 rows at 0.5
				// give 500. The first column without stats stops the loop.
				double estRowCnt = 1.0;
				boolean allColsHaveNDV = true;
				for (int fieldIndex : groupKey.asList()) {
					String fieldName = scan.getRowType().getFieldNames().get(fieldIndex);
					Double ndv = null;
					if( fieldName != null && columnStatMap.get(fieldName) != null) {
						ColumnStat columnStat = columnStatMap.get(fieldName);
						ndv = columnStat.getUniqueVals();
					}
					if( ndv == null ) {
						allColsHaveNDV = false;
						break;
					}
					estRowCnt *= ndv;
				} 

				if (allColsHaveNDV) {
					estRowCnt = Math.min(estRowCnt , selectivity * rowCount);
					return estRowCnt;
				} 
			}

			// Used when stats are missing or any group column lacks an NDV; it ignores the
			// predicate, e.g. 5000 estimated rows give 500.
			return scan.estimateRowCount(mq) * 0.1;
		}
		// A scan over a table that is not a TalrotixTable and has no handler gets no estimate.
		return null;
	}

	/** Returns an estimate of the number of rows returned by a {@link Calc}. */
	public static @Nullable Double cardOfCalcExpr(RelMetadataQuery mq, Calc rel, RexNode expr) {
		return expr.accept(new CardOfCalcExpr(mq, rel));
	}

	/**
	 * Computes one Calc expression's NDV by recursing over its operands, and passes each result
	 * through numDistinctVals against the Calc's row count.
	 */
	private static class CardOfCalcExpr extends RexVisitorImpl<@Nullable Double> {
		private final RelMetadataQuery mq;
		private final Calc rel;

		CardOfCalcExpr(RelMetadataQuery mq, Calc rel) {
			super(true);
			this.mq = mq;
			this.rel = rel;
		}

		@Override
		public @Nullable Double visitInputRef(RexInputRef inputRef) {
			final int index = inputRef.getIndex();
			final ImmutableBitSet col = ImmutableBitSet.of(index);
			// The index refers to a column of the Calc's input, so its NDV is asked of the input
			// without a predicate.
			final Double distinctRowCount = mq.getDistinctRowCount(rel.getInput(), col, null);
			return distinctRowCount == null ? null : RelMdUtil.numDistinctVals(distinctRowCount, mq.getRowCount(rel));
		}

		@Override
		public @Nullable Double visitLocalRef(RexLocalRef localRef) {
			// Local references are expanded into the program's full expression before recursing.
			final RexNode rexNode = rel.getProgram().expandLocalRef(localRef);
			return cardOfCalcExpr(mq, rel, rexNode);
		}

		@Override
		public @Nullable Double visitLiteral(RexLiteral literal) {
			// A literal contributes one distinct value.
			return RelMdUtil.numDistinctVals(1D, mq.getRowCount(rel));
		}

		@Override
		public @Nullable Double visitCall(RexCall call) {
			final Double rowCount = mq.getRowCount(rel);
			final Double distinctRowCount;
			// Negation keeps the operand's NDV. PLUS and MINUS take the larger operand's NDV, e.g.
			// 40 and 15 give 40. TIMES and DIVIDE multiply the two. Other one-operand calls pass
			// their operand's NDV through.
			if (call.isA(SqlKind.MINUS_PREFIX)) {
				distinctRowCount = cardOfCalcExpr(mq, rel, call.getOperands().get(0));
			} else if (call.isA(ImmutableList.of(SqlKind.PLUS, SqlKind.MINUS))) {
				Double card0 = cardOfCalcExpr(mq, rel, call.getOperands().get(0));
				if (card0 == null) {
					return null;
				}
				Double card1 = cardOfCalcExpr(mq, rel, call.getOperands().get(1));
				if (card1 == null) {
					return null;
				}
				distinctRowCount = Math.max(card0, card1);
			} else if (call.isA(ImmutableList.of(SqlKind.TIMES, SqlKind.DIVIDE))) {
				distinctRowCount = NumberUtil.multiply(cardOfCalcExpr(mq, rel, call.getOperands().get(0)),
						cardOfCalcExpr(mq, rel, call.getOperands().get(1)));
			} else if (call.getOperands().size() == 1) {
				distinctRowCount = cardOfCalcExpr(mq, rel, call.getOperands().get(0));
			} else {
				// Any other call, such as one with two or more operands outside these kinds, is
				// assumed to have one tenth of the Calc's rows as distinct values.
				distinctRowCount = rowCount / 10;
			}
			return RelMdUtil.numDistinctVals(distinctRowCount, rowCount);
		}
	}

}
