/*
 * Rewrites a PREDICT table function scan into plain relational operators that compute a linear
 * regression prediction. The operand in Config matches only a TableFunctionScan whose call
 * operator is named PREDICT, in any case. onMatch aggregates the history input once into a slope
 * and an intercept, cross-joins that single row to the input table, appends intercept plus slope
 * times the chosen input column, and then drops the two regression fields. The RelBuilder is used
 * as a stack, so the order push history, aggregate, push input, join, project must hold for the
 * field offsets below to be right.
 */
package org.apache.calcite.rel.rules;

import com.google.common.collect.ImmutableList;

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
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.fun.TalrotixSqlOperatorTable;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.tools.RelBuilderFactory;
import org.immutables.value.Value;

/**
 * Rewrites to allow Talrotix predict function support for
 * linear regression.
 */
@Value.Enclosing
public class TalrotixPredictFunctionRule
        extends RelRule<TalrotixPredictFunctionRule.Config>
        implements SubstitutionRule {
    protected TalrotixPredictFunctionRule(Config config) {
        super(config);
    }

    @Deprecated
    public TalrotixPredictFunctionRule(
            RelBuilderFactory relBuilderFactory) {
        this(Config.DEFAULT.withRelBuilderFactory(relBuilderFactory)
                .as(Config.class));
    }

    @Override public void onMatch(RelOptRuleCall call) {
        final RelBuilder builder = call.builder();
        // define return type of a*x+b
        RelDataType type_double = builder.getTypeFactory().createSqlType(SqlTypeName.DOUBLE);
        // REGR_SLOPE and REGR_INTERCEPT give null over an empty group, so the shared result type
        // must be nullable; the later PLUS reuses this type.
        type_double = builder.getTypeFactory().createTypeWithNullability(type_double, true);
        // get predict function information
        TableFunctionScan table_function = call.rel(0);
        RexCall node = (RexCall) table_function.getCall();
        List<RexNode> operands = node.getOperands();
        List<RelNode> input_tables = table_function.getInputs();
        // assuming the first table in predict function is history;
        // the hash code of the input reference is its input index
        int history_table_index = ((RexCall) operands.get(0)).getOperands().get(0).hashCode();
        int input_table_index = ((RexCall) operands.get(3)).getOperands().get(0).hashCode();
        RelNode history_table = input_tables.get(history_table_index);
        RelNode input_table = input_tables.get(input_table_index);
        // get column numbers
        int column_x_index = TalrotixTableFunctionParamUtils.getColumnIndex(node, 1, history_table, 0);
        int column_y_index = TalrotixTableFunctionParamUtils.getColumnIndex(node, 2, history_table, 1);
        int column_input_index = TalrotixTableFunctionParamUtils.getColumnIndex(node, 4, input_table, 0);
        // Generate linear regression parameters
        List<Integer> argList = ImmutableList.of(column_y_index, column_x_index);
        // A filter argument of -1 means no FILTER clause; both calls share argList and the
        // nullable double type.
        AggregateCall slope = AggregateCall.create(
                TalrotixSqlOperatorTable.REGR_SLOPE,
                false,
                false,
                false,
                argList,
                -1,
                RelCollations.EMPTY,
                type_double,
                null);
        AggregateCall intercept = AggregateCall.create(
                TalrotixSqlOperatorTable.REGR_INTERCEPT,
                false,
                false,
                false,
                argList,
                -1,
                RelCollations.EMPTY,
                type_double,
                null);
        // scan once for a and b computation
        builder.push(history_table);
        // An empty group key yields exactly one row, with slope in field 0 and intercept in field
        // 1, even when the history table is empty, in which case both are null and every
        // prediction becomes null.
        builder.aggregate(builder.groupKey(), ImmutableList.of(slope, intercept));
        // inner join input - compute ax+b
        builder.push(input_table);
        // With no condition the join pairs every input row with the single aggregate row, so the
        // joined fields are slope, intercept, then the input columns, which is why the input
        // column is offset by 2; input column 3 becomes field 5.
        builder.join(JoinRelType.INNER);
        final RexBuilder rx = builder.getRexBuilder();
        final RexNode independent_x = rx.makeInputRef(builder.peek(), 2 + column_input_index);
        final RexNode a = rx.makeInputRef(builder.peek(), 0);
        final RexNode b = rx.makeInputRef(builder.peek(), 1);
        final RexNode product = rx.makeCall(SqlStdOperatorTable.MULTIPLY, a, independent_x);
        // The prediction is intercept + slope * x, typed as nullable double.
        final RexNode y = rx.makeCall(type_double, SqlStdOperatorTable.PLUS, ImmutableList.of(b, product));
        // append the predicted value
        builder.projectPlus(y);
        // project remove a, b
        for(int i=0; i < 2; i++) {
            final RexNode remove = rx.makeInputRef(builder.peek(), 0);
            builder.projectExcept(remove);
        }
        call.transformTo(builder.build());
    }

    public static boolean isPredictFunction(final TableFunctionScan tf) {
        RexCall rexCall = (RexCall)tf.getCall();
        // A null call gives an empty name, so such a scan is not matched.
        String operatorName = (rexCall != null) ? rexCall.getOperator().getName() : "";
        return operatorName.equalsIgnoreCase("PREDICT");
    }

    /** Rule configuration. */
    @Value.Immutable
    public interface Config extends RelRule.Config {
        Config DEFAULT = ImmutableTalrotixPredictFunctionRule.Config.of()
                .withOperandSupplier(b ->
                        b.operand(TableFunctionScan.class)
                                .predicate(TalrotixPredictFunctionRule::isPredictFunction)
                                .anyInputs())
                .as(Config.class);

        /**
         * Each config builds its own rule instance from itself.
         */
        @Override default TalrotixPredictFunctionRule toRule() {
            return new TalrotixPredictFunctionRule(this);
        }
    }

}
