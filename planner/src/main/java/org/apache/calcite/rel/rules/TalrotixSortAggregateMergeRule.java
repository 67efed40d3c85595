/*
 * The operand tree admits a TalrotixSort passing isSortSupported directly over a TalrotixAggregate
 * passing isAggregateSupported. onMatch then builds a global TalrotixAggregate computing MIN or
 * MAX and COUNT(*), then a TalrotixFilter on that count, then a TalrotixProject keeping only the
 * extreme value. The project takes the sort's traits and row type and replaces the sort.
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
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlAggFunction;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.fun.SqlCountAggFunction;
import org.apache.calcite.sql.fun.SqlMinMaxAggFunction;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.tools.RelBuilderFactory;
import org.apache.calcite.util.ImmutableBitSet;

/**
 * Rewrites a limit-1 sort over a single-column group-by without aggregate calls,
 * e.g. "select Y from table group by Y order by Y desc limit 1",
 * into MIN/MAX of that column filtered on a non-zero row count.
 */
public class TalrotixSortAggregateMergeRule extends RelOptRule {

    public static final TalrotixSortAggregateMergeRule INSTANCE = new TalrotixSortAggregateMergeRule(
            RelFactories.LOGICAL_BUILDER);

    public TalrotixSortAggregateMergeRule(RelBuilderFactory relBuilderFactory) {
        super(
                operandJ(TalrotixSort.class, null,
                        sort -> isSortSupported(sort),
                        operandJ(TalrotixAggregate.class, null,
                                aggregate -> isAggregateSupported(aggregate), any())),
                relBuilderFactory, null);
    }


    /**
     * Accepts a plain GROUP BY of exactly one column with no aggregate calls, so the aggregate's
     * only output is that column.
     */
    private static boolean isAggregateSupported(Aggregate aggregate) {
        return aggregate.getGroupType() == Aggregate.Group.SIMPLE
                && aggregate.getGroupCount() == 1
                && aggregate.getAggCallList().size() == 0;
    }

    private static boolean isSortSupported(Sort sortNode) {
        if (RelOptUtil.isLimit(sortNode) && RelOptUtil.isOrder(sortNode)) {
            // A fetch that is not a literal counts as 0 and is rejected, as is any limit other
            // than 1 and any offset.
            final long limit = sortNode.fetch instanceof RexLiteral
                    ? ((RexLiteral) sortNode.fetch).getValueAs(Long.class)
                    : 0L;
            if (limit != 1) {
                return false;
            }
            if (sortNode.offset != null) {
                return false;
            }
            final RelCollation collation = sortNode.getCollation();
            if (collation.getFieldCollations().size() != 1) {
                return false;
            }
            // Nulls must sort last: MIN and MAX skip nulls, so the first sorted group equals their
            // result only when a null group comes after the values.
            return collation.getFieldCollations().get(0).nullDirection
                    == RelFieldCollation.NullDirection.LAST;
        }
        return false;
    }

    @Override public void onMatch(RelOptRuleCall call) {
        final TalrotixSort sort = call.rel(0);
        final TalrotixAggregate aggregate = call.rel(1);
        // Holds exactly one entry, the grouped column, which becomes the MIN/MAX argument.
        List<Integer> inputRefs = aggregate.getGroupSet().asList();

        final RelCollation collation = sort.getCollation();
        final SqlAggFunction countFunction = new SqlCountAggFunction("COUNT");
        final SqlAggFunction aggFunction;
        // Ascending order puts the smallest group first, so MIN is used; descending order uses
        // MAX.
        if (collation.getFieldCollations().get(0).direction
                == RelFieldCollation.Direction.ASCENDING) {
            aggFunction = new SqlMinMaxAggFunction(SqlKind.MIN);
        } else {
            aggFunction = new SqlMinMaxAggFunction(SqlKind.MAX);
        }

        RelDataType countType = aggregate.getCluster().getTypeFactory().createSqlType(SqlTypeName.BIGINT);
        // Generate: select max/min(Y) and COUNT(*)

        AggregateCall minMaxNode = AggregateCall.create(aggFunction, false,
                false, false, inputRefs, -1, null, RelCollations.EMPTY, 0, aggregate.getInput(),
                aggregate.getRowType().getFieldList().get(0).getType(), "maxVal");

        // An empty argument list makes this COUNT(*).
        AggregateCall countNode = AggregateCall.create(countFunction, false,
                false, false, ImmutableList.of(), -1, null, RelCollations.EMPTY, 0, aggregate.getInput(),
                countType, "cnt");

        // An empty group set makes the aggregate global, giving exactly one row [maxVal, cnt],
        // even over empty input.
        TalrotixAggregate modifedNode = aggregate.copy(aggregate.getTraitSet(), aggregate.getInput(),
                ImmutableBitSet.of(), ImmutableList.of(), ImmutableList.of(minMaxNode, countNode));

        //apply filter condition: WHERE count > 0
        RelBuilder relBuilder = call.builder();
        RexBuilder rexBuilder = relBuilder.getRexBuilder();
        // On empty input the global row has a null value and cnt 0, while the limit over no groups
        // returns no row; testing ref 1, cnt, for > 0 drops that row.
        final RexNode filterCond = rexBuilder.makeCall(SqlStdOperatorTable.GREATER_THAN,
                rexBuilder.makeInputRef(countNode.getType(), 1),
                rexBuilder.makeExactLiteral(BigDecimal.ZERO));

        TalrotixFilter filter = new TalrotixFilter(aggregate.getCluster(), modifedNode.getTraitSet(), modifedNode, filterCond);
        //Add projection
        RexNode projectNode = rexBuilder.makeInputRef(minMaxNode.getType(), 0);

        // Keeps only field 0, the MIN/MAX value, with the sort's row type and traits so the result
        // can stand in for the sort.
        TalrotixProject project = new TalrotixProject(aggregate.getCluster(), sort.getTraitSet(), filter,
                ImmutableList.of(projectNode), sort.getRowType());

        call.transformTo(project);
    }

}
