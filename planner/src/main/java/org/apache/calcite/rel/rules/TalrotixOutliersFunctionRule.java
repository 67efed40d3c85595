/*
 * Rewrites an OUTLIERS table function scan over one input into a plan built on that input. It
 * computes a score per row, either a z-score against the group's AVG and STDDEV or PERCENT_RANK
 * times 100. The score is appended after the input's columns, and rows can then be filtered by the
 * low and high bounds. Call operands are read by position: 1 value column, 2 partition column, 3
 * method, 4 and 5 bounds, 6 output mode, 7 whether the score is kept. Config's operand predicate
 * isOutliersFunction selects the scans, and onMatch replaces each one with the builder's result.
 */
package org.apache.calcite.rel.rules;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelRule;
import org.apache.calcite.rel.RelCollations;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexFieldCollation;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexWindowBounds;
import org.apache.calcite.sql.SqlAggFunction;
import org.apache.calcite.sql.SqlBinaryOperator;
import org.apache.calcite.sql.fun.TalrotixSqlOperatorTable;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.tools.RelBuilderFactory;
import org.immutables.value.Value;

/** Converts an OUTLIERS table function into plain relational algebra. */
@Value.Enclosing
public class TalrotixOutliersFunctionRule
    extends RelRule<TalrotixOutliersFunctionRule.Config>
    implements SubstitutionRule {

  protected TalrotixOutliersFunctionRule(Config config) {
    super(config);
  }

  /**
   * Builds the rule from the default config, with only the builder factory swapped.
   */
  @Deprecated
  public TalrotixOutliersFunctionRule(RelBuilderFactory relBuilderFactory) {
    this(Config.DEFAULT.withRelBuilderFactory(relBuilderFactory)
        .as(Config.class));
  }

  /**
   * Wraps makeOver with a ROWS frame from unbounded preceding to unbounded following, so each row
   * sees its whole partition; partial windows are allowed, and the window is not null-on-empty,
   * not distinct and not ignoring nulls.
   */
  public static RexNode makeWindow(RexBuilder rx, RelDataType type, SqlAggFunction operator, List<RexNode> params, List<RexNode> partitionKeys, ImmutableList<RexFieldCollation> orderKeys) {
     return rx.makeOver(type, operator, params, partitionKeys, orderKeys, RexWindowBounds.UNBOUNDED_PRECEDING, RexWindowBounds.UNBOUNDED_FOLLOWING, true, true, false, false, false);
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    final RelBuilder builder = call.builder();
    // DOUBLE is the result type given to AVG, STDDEV and PERCENT_RANK below.
    final RelDataType type_double = builder.getTypeFactory().createSqlType(SqlTypeName.DOUBLE);


    // retrieve parameters

    TableFunctionScan table_function = call.rel(0); 
    RexCall node = (RexCall) table_function.getCall();
    List<RelNode> input_tables = table_function.getInputs();

    // retrieve parameter values

    RelNode input_table = input_tables.get(0);
    // The score column always ends up at this index n, right after the input's columns, and the
    // filter reads it there.
    int original_column_count = input_table.getRowType().getFieldCount();

    int column_input_index = TalrotixTableFunctionParamUtils.getColumnIndex(node, 1, input_table, 0);
    int column_partition_index = TalrotixTableFunctionParamUtils.getColumnIndex(node, 2, input_table, -1);
    String method = TalrotixTableFunctionParamUtils.getStringParam(node, 3, null);
    String output = TalrotixTableFunctionParamUtils.getStringParam(node, 6, null);
    Double low = TalrotixTableFunctionParamUtils.getDoubleParam(node, 4, null);
    Double high = TalrotixTableFunctionParamUtils.getDoubleParam(node, 5, null);
    boolean output_score = TalrotixTableFunctionParamUtils.getBooleanParam(node, 7, true);

    // Filtering needs at least one bound and an output mode other than all; low -2 with output
    // null filters, while output ALL keeps every row.
    boolean do_filter = (low != null || high != null) && (output == null || !output.equalsIgnoreCase("all"));

    // construct query

    builder.push(input_table);
    // With neither a score nor a filter wanted, the input itself replaces the scan.
    if(output_score == false && do_filter == false) {
       call.transformTo(builder.build());
       return;
    }
    final RexBuilder rx = builder.getRexBuilder();
    // These refs are built against the input, so they keep the same indexes on the left side of
    // the later join.
    RexNode input_column = rx.makeInputRef(builder.peek(),  column_input_index);
    RexNode partition_column = null;
    List<RexNode> partitionKeys = new ArrayList<>();

    if (column_partition_index >= 0) {
      partition_column = rx.makeInputRef(builder.peek(),  column_partition_index);
      partitionKeys.add(partition_column);
    }

    // A null method falls into the z-score branch.
    if (method == null || method.equalsIgnoreCase("zscore")) {
      // cte = t INNER JOIN (SELECT avg(x), stddev(x) FROM t GROUP BY c) ON c IS NOT DISTINCT FROM col.c
      List<Integer> argList = ImmutableList.of(column_input_index);
      AggregateCall avg = AggregateCall.create(SqlStdOperatorTable.AVG, false, false, false, argList, -1, RelCollations.EMPTY, type_double, null);
      AggregateCall stddev = AggregateCall.create(SqlStdOperatorTable.STDDEV, false, false, false, argList, -1, RelCollations.EMPTY, type_double, null);
      // A second copy of the input is pushed so the aggregate's rows can be joined back to the
      // first copy.
      builder.push(input_table);
      RelBuilder.GroupKey group = builder.groupKey();
      // Counts the group column that the aggregate emits ahead of AVG and STDDEV, which shifts
      // their indexes in the join.
      int partition_column_count = 0;
      if (column_partition_index >= 0) {
        group = builder.groupKey(column_partition_index);
        partition_column_count = 1;
      }
      builder.aggregate(group, ImmutableList.of(avg, stddev));
      // With no partition, ON TRUE joins every row with the single global aggregate row.
      RexNode on_clause = builder.literal(true);
      if (column_partition_index >= 0)
      {
        // Field 0 of the right of two inputs is the aggregate's group column; IS NOT DISTINCT FROM
        // lets a null partition match the null group.
        RexNode partition1 = builder.field(2, 1, 0);
        on_clause = rx.makeCall(SqlStdOperatorTable.IS_NOT_DISTINCT_FROM, partition1, partition_column);
      }
      builder.join(JoinRelType.INNER, on_clause);
      // The joined row is the input's n columns, then the group column if any, then AVG and
      // STDDEV; for n = 3 with a partition, AVG is at 4 and STDDEV at 5.
      RexNode avg_col = rx.makeInputRef(builder.peek(), original_column_count + partition_column_count);
      RexNode stddev_col = rx.makeInputRef(builder.peek(), 1 + original_column_count + partition_column_count);
      RexNode x = rx.makeInputRef(builder.peek(), column_input_index);
      RexNode diff = rx.makeCall(SqlStdOperatorTable.MINUS, x, avg_col);
      RexNode quotient = rx.makeCall(SqlStdOperatorTable.DIVIDE, diff, stddev_col);
      // Without an output score the function's row has no score column, so the score that the
      // filter reads takes the quotient's type.
      RexNode cast = rx.makeCall(output_score ? table_function.getRowType().getFieldList().get(original_column_count).getType()
          : quotient.getType(), TalrotixSqlOperatorTable.DOUBLE, ImmutableList.of(quotient));
      // Appends the score last, at n + count + 2, which is index 6 in the case above.
      builder.projectPlus(cast);
      // drop the embedded cte
      for(int i = 0; i < 2 + partition_column_count; i++) {
        // Removing index n shifts the next helper column into it; after 2 + count passes the score
        // sits at n, so [a, b, c, c, avg, sd, score] becomes [a, b, c, score].
        RexNode remove = rx.makeInputRef(builder.peek(), original_column_count);
        builder.projectExcept(remove);
      }
    } else if (method.equalsIgnoreCase("robust_zscore")) {
       // not implemented: no score column is added
    } else if (method.equalsIgnoreCase("percentile")) {
      // PERCENT_RANK ordered by the value column within each partition ranges from 0 to 1;
      // multiplied by 100 it is appended at index n.
      RexNode window = makeWindow(rx, type_double, SqlStdOperatorTable.PERCENT_RANK, ImmutableList.of(), partitionKeys, ImmutableList.of(new RexFieldCollation (input_column, ImmutableSet.of())));
      RexNode one_hundred = builder.literal(100);
      RexNode product = rx.makeCall(SqlStdOperatorTable.MULTIPLY, window, one_hundred);
      builder.projectPlus(product);
    }

    if (do_filter) {
       SqlBinaryOperator MORE_THAN_OR_EQUAL = SqlStdOperatorTable.GREATER_THAN_OR_EQUAL;
       SqlBinaryOperator LESS_THAN_OR_EQUAL = SqlStdOperatorTable.LESS_THAN_OR_EQUAL;
       SqlBinaryOperator AND = SqlStdOperatorTable.AND;
       RexNode score_column = rx.makeInputRef(builder.peek(),  original_column_count); 
       RexNode lower = rx.makeCall(MORE_THAN_OR_EQUAL, score_column, builder.literal(low));
       RexNode higher = rx.makeCall(LESS_THAN_OR_EQUAL, score_column, builder.literal(high));
       // With both bounds the test is low <= score <= high; with only one bound, only that side is
       // tested.
       RexNode predicate = low != null ? (high != null ? rx.makeCall(AND, lower, higher) : lower) : higher;
       // Unless output is non_outliers, the test is negated to keep rows outside the range: with
       // bounds -2 and 2, a score of 3 is kept and a score of 1 is dropped.
       boolean include_outliers = output == null || !output.equalsIgnoreCase("non_outliers");
       if (include_outliers) predicate = rx.makeCall(SqlStdOperatorTable.NOT, predicate);
       builder.filter(predicate);

       // The score was added only for the filter, so it is removed, leaving only the input's
       // columns.
       if(output_score == false) {
         RexNode remove = rx.makeInputRef(builder.peek(), original_column_count);
         builder.projectExcept(remove);
       }
    }

    call.transformTo(builder.build());
  }

  /** Rule configuration. */
  @Value.Immutable
  public interface Config extends RelRule.Config {
    /**
     * Matches any TableFunctionScan whose call is OUTLIERS, whatever its inputs.
     */
    Config DEFAULT = ImmutableTalrotixOutliersFunctionRule.Config.of()
        .withOperandSupplier(b ->
            b.operand(TableFunctionScan.class)
                .predicate((tf) -> isOutliersFunction(tf)).anyInputs())
        .as(Config.class);

    @Override default TalrotixOutliersFunctionRule toRule() {
      return new TalrotixOutliersFunctionRule(this);
    }
  }

  /**
   * Compares the operator name without regard to case; a null call gives an empty name and so
   * false.
   */
  public static boolean isOutliersFunction(TableFunctionScan tf) {
    RexCall rexCall = (RexCall) tf.getCall();
    String operatorName = rexCall != null ? rexCall.getOperator().getName() : "";
    return operatorName.equalsIgnoreCase("OUTLIERS");
  }
}
