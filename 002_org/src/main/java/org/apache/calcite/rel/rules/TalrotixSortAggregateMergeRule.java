/*
 * Rewrites an ordered limit-1 read of a single-column distinct aggregate into one global MIN or
 * MAX. The rule matches a sort whose fetch is the literal 1, with no offset and a single
 * nulls-last key, directly above an aggregate with one simple group key and no aggregate calls.
 * onMatch swaps the pair for an aggregate computing the extreme value and a row count, a filter on
 * that count, and a projection that returns just the extreme value.
 */
package org.apache.calcite.rel.rules;

import com.google.common.collect.ImmutableList;

import java.math.BigDecimal;
import java.util.List;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollations;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.logical.TalrotixAggregate;
import org.apache.calcite.rel.logical.TalrotixFilter;
import org.apache.calcite.rel.logical.TalrotixProject;
import org.apache.calcite.rel.logical.TalrotixSort;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlAggFunction;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.fun.TalrotixSqlOperatorTable;
import org.apache.calcite.sql.fun.SqlCountAggFunction;
import org.apache.calcite.sql.fun.SqlMinMaxAggFunction;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.tools.RelBuilderFactory;
import org.apache.calcite.util.ImmutableBitSet;

public class TalrotixSortAggregateMergeRule extends RelOptRule {

	public static final TalrotixSortAggregateMergeRule INSTANCE = new TalrotixSortAggregateMergeRule(RelFactories.LOGICAL_BUILDER);
	
	public TalrotixSortAggregateMergeRule(RelBuilderFactory relBuilderFactory) {
		// Both predicates are checked before onMatch runs, so onMatch can assume one collation key
		// and one group key.
		super(operandJ(TalrotixSort.class, null,
						sort -> isSortSupported(sort),
						operandJ(TalrotixAggregate.class, null,
							    aggregate -> isAggregateSupported(aggregate),
								any())),
				relBuilderFactory, null);
	}
	
	/**
	 * One simple group key and no aggregate functions make the aggregate's output exactly one
	 * field, the distinct values of that column.
	 */
	private static boolean isAggregateSupported(Aggregate aggregate) {
		return aggregate.getGroupType() == Aggregate.Group.SIMPLE &&
			   aggregate.getGroupCount() == 1 &&
			   aggregate.getAggCallList().size() == 0;
	}

	private static boolean isSortSupported(Sort sortNode) {
		if (RelOptUtil.isLimit(sortNode) &&
		    RelOptUtil.isOrder(sortNode)) {
			// A fetch that is not a literal counts as 0, so the check below rejects it.
			long limit = sortNode.fetch instanceof RexLiteral ?
					Long.valueOf(((RexLiteral)sortNode.fetch).getValueAs(Long.class))
					: 0;
			
			if (limit != 1)
				return false;
			
			// TODO: investigate if limit and offset can be supported at some point.
			if (sortNode.offset != null)
				return false;
			
			RelCollation collation = sortNode.getCollation();
			if (collation.getFieldCollations().size() != 1)
				return false;
			
			// MIN and MAX skip nulls, which matches the first sorted row only when nulls sort
			// last.
			return collation.getFieldCollations().get(0).nullDirection == RelFieldCollation.NullDirection.LAST;
		}
		return false;
	}
	
	@Override
	public void onMatch(RelOptRuleCall call) {
		TalrotixSort sort = call.rel(0);
		TalrotixAggregate aggregate = call.rel(1);
		
		List<Integer> inputRefs = aggregate.getGroupSet().asList();
		RelCollation collation  = sort.getCollation();
		
		SqlAggFunction countFunction = new SqlCountAggFunction("COUNT");
		
		SqlAggFunction aggFunction;

		// The only sort key must be the aggregate's sole output field, so ascending maps to MIN
		// and descending to MAX.
		if (collation.getFieldCollations().get(0).direction == RelFieldCollation.Direction.ASCENDING) {
			aggFunction = new SqlMinMaxAggFunction(SqlKind.MIN);
		} else {
			aggFunction = new SqlMinMaxAggFunction(SqlKind.MAX);
		}
		
		// For values 3, 1, null, 3 sorted ascending, the first distinct row is 1 and MIN also
		// returns 1.
		AggregateCall minMaxNode = AggregateCall.create(aggFunction, false, false, false, inputRefs, -1, null, 
				RelCollations.EMPTY, 0, aggregate.getInput(), aggregate.getRowType().getFieldList().get(0).getType(), "maxVal");
		
		AggregateCall countNode =  AggregateCall.create(countFunction, false, false, false, ImmutableList.of(), -1, null, 
				RelCollations.EMPTY, 0, aggregate.getInput(), aggregate.getCluster().getTypeFactory().createSqlType(SqlTypeName.BIGINT), "cnt");
		
		// With an empty group set the aggregate returns one row even for empty input, with the
		// extreme value at field 0 and the count at field 1.
		TalrotixAggregate modifedNode = aggregate.copy(aggregate.getTraitSet(), aggregate.getInput(), ImmutableBitSet.of(), ImmutableList.of(), ImmutableList.of(minMaxNode, countNode));
		
		RelBuilder relBuilder = call.builder();
		RexBuilder rexBuilder = relBuilder.getRexBuilder();
		// Empty input still leaves one row with count 0; keeping only rows with a count above 0
		// makes the result empty, as the limited distinct query would be.
		TalrotixFilter filtered = new TalrotixFilter(aggregate.getCluster(), modifedNode.getTraitSet(), modifedNode, rexBuilder.makeCall(SqlStdOperatorTable.GREATER_THAN,
				rexBuilder.makeInputRef(countNode.getType(), 1), rexBuilder.makeExactLiteral(BigDecimal.ZERO)));
		
		// Yields null when the count is 0, otherwise field 0.
		RexNode projectNode = rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("IF"),
				rexBuilder.makeCall(SqlStdOperatorTable.EQUALS, rexBuilder.makeInputRef(countNode.getType(), 1), rexBuilder.makeExactLiteral(BigDecimal.ZERO)), 
				rexBuilder.makeNullLiteral(minMaxNode.getType()), rexBuilder.makeInputRef(minMaxNode.getType(), 0));

		// The sort's traits and row type let this project replace the matched sort.
		TalrotixProject project = new TalrotixProject(aggregate.getCluster(), sort.getTraitSet(), filtered, ImmutableList.of(projectNode), sort.getRowType());
		
		call.transformTo(project);
	}
}
