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
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.fun.TalrotixSqlOperatorTable;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.tools.RelBuilderFactory;
import org.immutables.value.Value;

/**
 * Planner rule to transform talrotix's TABLE_FUNCTION call ST_TRACKINTERSECTS
 * to INNER JOIN on status of spatial intersection between linestring built for
 * left-side track table and geometry column from the right side table.
 *
 */
@Value.Enclosing
public class TalrotixTrackIntersectsRule
        extends RelRule<TalrotixTrackIntersectsRule.Config>
        implements SubstitutionRule
{

    //~ Constructors -----------------------------------------------------------

    /** Creates an TalrotixTrackIntersectsRule. */
    protected TalrotixTrackIntersectsRule(Config config)
    {
        super(config);
    }

    /** @deprecated Use {@link Config#DEFAULT} instead. */
    @Deprecated
    public TalrotixTrackIntersectsRule(RelBuilderFactory relBuilderFactory)
    {
        this(Config.DEFAULT.withRelBuilderFactory(relBuilderFactory)
                     .as(Config.class));
    }

    //~ Methods ----------------------------------------------------------------

    @Override public void onMatch(RelOptRuleCall call)
    {
        final RelBuilder builder = call.builder();
        final RexBuilder rx = builder.getRexBuilder();

        // Create a Geometry data type
        final RelDataType type_geometry =
                builder.getTypeFactory().createSqlType(SqlTypeName.GEOMETRY);

        // ST_TRACKINTERSECTS operands by position:
        // 0: track table,
        // 1-4: track id, x, y and time columns,
        // 5: fence table,
        // 7: fence WKT column

        // Extract the operands from ST_TRACKINTERSECTS call node
        final TableFunctionScan table_function = call.rel(0);
        final RexCall node = (RexCall) table_function.getCall();
        final List<RexNode> operands = node.getOperands();
        final List<RelNode> input_tables = table_function.getInputs();

        // Obtain input tables from operands from ST_TRACKINTERSECTS
        int track_table_index =
                ((RexCall) operands.get(0)).getOperands().get(0).hashCode();
        int fence_table_index =
                ((RexCall) operands.get(5)).getOperands().get(0).hashCode();
        final RelNode track_table = input_tables.get(
                track_table_index);
        final RelNode fence_table = input_tables.get(
                fence_table_index);

        // Extract the operands from TABLE functions
        int column_id_index = TalrotixTableFunctionParamUtils.getColumnIndex(node, 1, track_table, 0);
        int column_x_index = TalrotixTableFunctionParamUtils.getColumnIndex(node, 2, track_table, 1);
        int column_y_index = TalrotixTableFunctionParamUtils.getColumnIndex(node, 3, track_table, 2);
        int column_ts_index = TalrotixTableFunctionParamUtils.getColumnIndex(node, 4, track_table, 3);

        // prepare relational algebra to create linestrings for left table
        final List<Integer> argList =
                ImmutableList.of(column_x_index, column_y_index,
                        column_ts_index);
        AggregateCall
                aggr_linestrings =
                AggregateCall.create(TalrotixSqlOperatorTable.ST_LINESTRINGFROMORDEREDPOINTS, false,
                        false, false, argList, -1, RelCollations.EMPTY,
                        type_geometry, "track_linestring");

        // push and aggregate left table
        builder.push(track_table);
        builder.aggregate(builder.groupKey(
                new int[]{column_id_index}), ImmutableList.of(aggr_linestrings));

        // push right table into the builder
        builder.push(fence_table);

        // Join the two tables on st_intersects(track_linestring, wkt_geometry)
        RexNode linestring_col = builder.field(2, 0, 1);

        int fence_wkt_col_index = TalrotixTableFunctionParamUtils.getColumnIndex(node, 7, fence_table, 1);
        RexNode wkt_col = builder.field(2, 1, fence_wkt_col_index);

        final SqlOperator st_intersects_op = TalrotixSqlOperatorTable.getRegisteredOperator("st_intersects");

        RexNode on_clause = rx.makeCall(st_intersects_op, linestring_col, wkt_col);

        builder.join(JoinRelType.INNER,
                on_clause);

        call.transformTo(builder.build());
    }

    public static boolean isTrackIntersectsFunction(TableFunctionScan tf)
    {
        RexCall rexCall = (RexCall) tf.getCall();
        final String operator_name =
                rexCall == null ? "" :
                        rexCall.getOperator().getName();
        return (operator_name.equalsIgnoreCase("ST_TRACKINTERSECTS"));
    }

    //~ Inner Interfaces -------------------------------------------------------

    /** Rule configuration. */
    @Value.Immutable
    public interface Config extends RelRule.Config
    {
        Config DEFAULT = ImmutableTalrotixTrackIntersectsRule.Config.of()
                                 .withOperandSupplier(b -> b.operand(TableFunctionScan.class)
                                                              .predicate(TalrotixTrackIntersectsRule::isTrackIntersectsFunction).anyInputs()).as(Config.class);

        @Override default TalrotixTrackIntersectsRule toRule()
        {
            return new TalrotixTrackIntersectsRule(this);
        }
    }
}
