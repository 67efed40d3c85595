/*
 * Rewrites a table function call named OUTLIERS into plain relational operators over its first
 * input. onMatch reads from the call's operands the value column, an optional partition column,
 * the method, low and high bounds, the output mode and a score flag. It then appends a score
 * column: for zscore, an AVG/STDDEV aggregate joined back to the input; for percentile, a
 * PERCENT_RANK window times 100. When a bound is given and output is not all, a filter keeps
 * either the rows outside or the rows inside the bounds, and the score is dropped if it was not
 * requested.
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

@Value.Enclosing
public class TalrotixOutliersFunctionRule
    extends RelRule<TalrotixOutliersFunctionRule.Config>
    implements SubstitutionRule {

	
  /** Creates a TalrotixOutliersFunctionRule. */
  protected TalrotixOutliersFunctionRule(Config config) {
	  super(config);
  }

  /** Deprecated constructor. */
  @Deprecated
  public TalrotixOutliersFunctionRule(RelBuilderFactory relBuilderFactory) {
    this(Config.DEFAULT.withRelBuilderFactory(relBuilderFactory)
        .as(Config.class));
  }
  
  /**
   * A call with no operator yields an empty name, so it never matches.
   */
  public static boolean isOutliersFunction(TableFunctionScan tf) {
	  RexCall rexCall = (RexCall)tf.getCall();
	  String operatorName = rexCall != null ? rexCall.getOperator().getName() : "";
	  return operatorName.equalsIgnoreCase("OUTLIERS");		  
  }
  
  /**
   * The frame runs from unbounded preceding to unbounded following, so every row sees its whole
   * partition.
   */
  public static RexNode makeWindow(RexBuilder rx, RelDataType type, SqlAggFunction operator,
		  List<RexNode> params, List<RexNode> partitionKeys, ImmutableList<RexFieldCollation> orderKeys) {
	  return rx.makeOver(type, operator, params, partitionKeys, orderKeys, RexWindowBounds.UNBOUNDED_PRECEDING,
			  RexWindowBounds.UNBOUNDED_FOLLOWING, true, true, false, false, false);
  }
  
  @Override public void onMatch(RelOptRuleCall call) {
	RelBuilder builder = call.builder();
	RelDataType type_double = builder.getTypeFactory().createSqlType(SqlTypeName.DOUBLE);
	TableFunctionScan table_function = (TableFunctionScan)call.rel(0);
	
	RexCall node = (RexCall)table_function.getCall();
	List<RelNode> input_tables = table_function.getInputs();
	RelNode input_table = input_tables.get(0);  			  

	int original_column_count = input_table.getRowType().getFieldCount();
	
	// Extract parameters
	int column_input_index = TalrotixTableFunctionParamUtils.getColumnIndex(node,1, input_table, 0);
	// Operand 1 is the value column (default 0) and operand 2 the partition column, where -1 means
	// no partitioning.
	int column_partition_index = TalrotixTableFunctionParamUtils.getColumnIndex(node,2, input_table, -1);
	String method = TalrotixTableFunctionParamUtils.getStringParam(node,3, null);
	String output = TalrotixTableFunctionParamUtils.getStringParam(node,6, null);
	Double low = TalrotixTableFunctionParamUtils.getDoubleParam(node,4, null);
	Double high = TalrotixTableFunctionParamUtils.getDoubleParam(node,5, null);
	boolean output_score = TalrotixTableFunctionParamUtils.getBooleanParam(node,7, true);
	// Filtering needs at least one bound; output all keeps every row and only adds the score.
	boolean do_filter = ( (low != null || high != null) && (output == null || !output.equalsIgnoreCase("all")));
	
	builder.push(input_table);
	// With neither a score nor a filter, the call is replaced by its input table unchanged.
	if (!output_score && !do_filter ) {
		call.transformTo(builder.build());
		return;
	}
	// Build the replacement relation on top of the input table
	RexBuilder rx = builder.getRexBuilder();
    RexNode input_column = rx.makeInputRef(builder.peek(),column_input_index);
    RexNode partition_column = null;
    List<RexNode> partitionKeys = new ArrayList<RexNode>();
    if (column_partition_index >= 0) {
	    partition_column = rx.makeInputRef(builder.peek(),column_partition_index);
	    partitionKeys.add(partition_column);
    }
	
    if (method == null || method.equalsIgnoreCase("zscore")) {
    	List<Integer> argList = ImmutableList.of(column_input_index);
    	AggregateCall avg = AggregateCall.create(
    			SqlStdOperatorTable.AVG, false, false,
              false, argList, -1, RelCollations.EMPTY,
              type_double, null);
    	AggregateCall stddev = AggregateCall.create(
    			SqlStdOperatorTable.STDDEV, false, false,
              false, argList, -1, RelCollations.EMPTY,
              type_double, null);
    	// The input is pushed a second time for the aggregate, so the join below pairs the
    	// original input (left) with the per-partition AVG and STDDEV (right).
    	builder.push(input_table);
        RelBuilder.GroupKey group = builder.groupKey();
        int partition_column_count=0;
        if (column_partition_index >=0) {
            group = builder.groupKey(new int[]{column_partition_index});
            partition_column_count = 1;
        }
        builder.aggregate(group,ImmutableList.of(avg,stddev));

        // Do the join with the original
        RexNode on_clause = builder.literal(true);
        if (column_partition_index >=0) {
            // Field 0 of the aggregate is the partition key; the left partition reference keeps
            // its index because the left fields come first in the join.
            RexNode partition1 = builder.field(2, 1, 0);
            on_clause = rx.makeCall(SqlStdOperatorTable.EQUALS, partition1, partition_column);
        }
        // Without a partition the condition is true, so every row joins the single global
        // AVG/STDDEV row.
        builder.join(JoinRelType.INNER, on_clause);
        
        // Add the score column based on join:
        RexNode avg_col = rx.makeInputRef(builder.peek(), original_column_count + partition_column_count);
        // With 3 input columns and a partition, the join row has the input fields 0 to 2, the
        // partition at 3, avg at 4 and stddev at 5; without a partition, avg is at 3 and stddev at
        // 4.
        RexNode stddev_col = rx.makeInputRef(builder.peek(), 1 + original_column_count + partition_column_count);
        RexNode x = rx.makeInputRef(builder.peek(), column_input_index);
        RexNode diff = rx.makeCall(SqlStdOperatorTable.MINUS, x, avg_col);
        RexNode quotient = rx.makeCall(SqlStdOperatorTable.DIVIDE, diff, stddev_col);
        // The score is (x - avg) / stddev, cast with the operator table's DOUBLE function.
        RexNode cast = rx.makeCall( TalrotixSqlOperatorTable.DOUBLE, quotient);
        builder.projectPlus(cast);
        
        // Drop the aggregate's partition, avg and stddev columns
        for (int i = 0; i < 2 + partition_column_count; i++ ) {
            // Each removal at original_column_count shifts the next aggregate field into that
            // slot; in the 3-column example three removals leave the input columns with the score
            // at index 3.
            RexNode remove = rx.makeInputRef(builder.peek(), original_column_count);
        	builder.projectExcept(remove);
        }
    }
    else if (!method.equalsIgnoreCase("robust_zscore") && method.equalsIgnoreCase("percentile"))
    {
    	// PERCENT_RANK over the partition, ordered by the value column, runs from 0 to 1, so the
    	// score runs from 0 to 100.
    	RexNode window = makeWindow(rx, type_double, SqlStdOperatorTable.PERCENT_RANK, ImmutableList.of(), partitionKeys, 
    			ImmutableList.of(new RexFieldCollation(input_column, ImmutableSet.of())) );
    	RexNode one_hundred = builder.literal(100);
    	RexNode product = rx.makeCall(SqlStdOperatorTable.MULTIPLY, window, one_hundred);
        builder.projectPlus(product);
    }

    // Now apply filter step
    if (do_filter) {
	    final SqlBinaryOperator MORE_THAN_OR_EQUAL = SqlStdOperatorTable.GREATER_THAN_OR_EQUAL;
	    final SqlBinaryOperator LESS_THAN_OR_EQUAL = SqlStdOperatorTable.LESS_THAN_OR_EQUAL;
	    final SqlBinaryOperator AND = SqlStdOperatorTable.AND;

	    // Filter on score column which is now at the end
	    RexNode score_column = rx.makeInputRef(builder.peek(), original_column_count);
    
	    RexNode lower_score = rx.makeCall(MORE_THAN_OR_EQUAL, score_column,builder.literal(low));
	    RexNode higher_score = rx.makeCall(LESS_THAN_OR_EQUAL, score_column,builder.literal(high));
	    // With low -2 and high 2 the predicate is score >= -2 AND score <= 2; with only one bound,
	    // only that comparison is used.
	    RexNode predicate = low != null ? (high != null ? rx.makeCall(AND, lower_score, higher_score) : lower_score) : higher_score;
	    
	    final boolean include_outliers = output == null || !output.equalsIgnoreCase("non_outliers");
	    // By default the predicate is negated, which keeps the rows outside the bounds; output
	    // non_outliers keeps the rows inside them instead.
	    if (include_outliers) predicate = rx.makeCall(SqlStdOperatorTable.NOT, predicate);
	    builder.filter(predicate);
	    // Drop the score column if output not requested
	    if (!output_score)
	    {
            // After the filter the score is still at original_column_count, so it is removed from
            // there.
            RexNode remove = rx.makeInputRef(builder.peek(), original_column_count);
        	builder.projectExcept(remove);
	    }
    }
    call.transformTo(builder.build());
  }
  	
  @Value.Immutable
  public interface Config extends RelRule.Config {
	    /**
	     * Matches any table function scan whose call is OUTLIERS, whatever its inputs.
	     */
	    Config DEFAULT = ImmutableTalrotixOutliersFunctionRule.Config.of()
	            .withOperandSupplier(b -> b.operand(TableFunctionScan.class)
	            		          .predicate(TalrotixOutliersFunctionRule::isOutliersFunction).anyInputs())
	            .as(Config.class);

	    @Override default TalrotixOutliersFunctionRule toRule() {
	      return new TalrotixOutliersFunctionRule(this);
	    }
  }
}
