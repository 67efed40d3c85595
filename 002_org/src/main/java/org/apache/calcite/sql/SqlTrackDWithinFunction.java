/*
 * Defines the ST_TRACK_DWITHIN table function, which takes two table arguments, a track table at
 * operand 0 and a search table at operand 5. Each table is followed by four column operands, and
 * the call ends with five optional scalar settings. The nested operand metadata checks the call
 * first: both table operands must be calls wrapping a table, each column operand is checked
 * against the type derived from its own table, and each optional setting must be a valid literal
 * unless it is DEFAULT. Row type inference derives both table types again and returns a two-column
 * row whose column types are copied from the two id columns.
 */
package org.apache.calcite.sql;

import com.google.common.collect.ImmutableList;

import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.calcite.rel.rules.TalrotixTableFunctionParamUtils;
import org.apache.calcite.rel.rules.TalrotixTrackDWithinRule;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlOperandMetadata;
import org.apache.calcite.sql.type.SqlReturnTypeInference;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.type.SqlTypeUtil;

/**
 * Acts as a Calcite table function: the CURSOR return type is replaced by the row type from
 * getRowTypeInference, and the operand metadata drives validation.
 */
public class SqlTrackDWithinFunction extends SqlFunction implements SqlTableFunction {

    public static final String  TRACK_DWITHIN_FUNCTION  = "ST_TRACK_DWITHIN";        //Function Name

    protected static final String TRACK_TABLE_TRACKID = "TRACK_TABLE_TRACKID";
    protected static final String SEARCH_TABLE_TRACKID = "SEARCH_TABLE_TRACKID";

    protected static final String   TRACK_TABLE            = "TRACK_TABLE";
    protected static final String   TRACK_ID_COLUMN        = "TRACK_ID_COLUMN";
    protected static final String   TRACK_X_COLUMN         = "TRACK_X_COLUMN";
    protected static final String   TRACK_Y_COLUMN         = "TRACK_Y_COLUMN";
    protected static final String   TRACK_ORDER_COLUMN     = "TRACK_ORDER_COLUMN";

    protected static final String   SEARCH_TABLE           = "SEARCH_TABLE";
    protected static final String   SEARCH_ID_COLUMN       = "SEARCH_ID_COLUMN";
    protected static final String   SEARCH_X_COLUMN        = "SEARCH_X_COLUMN";
    protected static final String   SEARCH_Y_COLUMN        = "SEARCH_Y_COLUMN";
    protected static final String   SEARCH_ORDER_COLUMN    = "SEARCH_ORDER_COLUMN";
    protected static final String   SEARCH_XY_DISTANCE     = "SEARCH_XY_DISTANCE";
    protected static final String   SEARCH_TIME_DISTANCE   = "SEARCH_TIME_DISTANCE";
    protected static final String   MODE                   = "MODE";
    protected static final String   SPATIAL_SOLUTION_TYPE = "SPATIAL_SOLUTION_TYPE";
    protected static final String   TEMPORAL_DISTANCE_CALC_LEVEL = "TEMPORAL_DISTANCE_CALC_LEVEL";

    /**
     * These positions must match where TRACK_TABLE and SEARCH_TABLE sit in FUNCTION_PARAMS,
     * because argumentMustBeScalar and inferRowType both use them.
     */
    protected static final int TRACKTABLE_PARAM_INDEX       = 0;
    protected static final int SEARCH_TABLE_PARAM_INDEX     = 5;

    /**
     * The optional names are appended after the ten required ones, so their order fixes the
     * operand positions that checkOperandTypes reads: 10 distance, 11 time distance, 12 solution
     * type, 13 calc level, 14 mode.
     */
    protected static List<String> FUNCTION_OPTIONAL_PARAMS = ImmutableList.of(
            SEARCH_XY_DISTANCE,
            SEARCH_TIME_DISTANCE,
            SPATIAL_SOLUTION_TYPE,
            TEMPORAL_DISTANCE_CALC_LEVEL,
            MODE
    );

    /**
     * Its size (10) is used both as the required-parameter count and as the minimum operand count
     * in checkOperandTypes.
     */
    protected static List<String>   FUNCTION_PARAMS        = ImmutableList.of(
            TRACK_TABLE,            // 0
            TRACK_ID_COLUMN,        // 1
            TRACK_X_COLUMN,         // 2
            TRACK_Y_COLUMN,         // 3
            TRACK_ORDER_COLUMN,     // 4
            SEARCH_TABLE,           // 5
            SEARCH_ID_COLUMN,       // 6
            SEARCH_X_COLUMN,        // 7
            SEARCH_Y_COLUMN,        // 8
            SEARCH_ORDER_COLUMN    // 9
    );

    public SqlTrackDWithinFunction() {
        super(TRACK_DWITHIN_FUNCTION, SqlKind.OTHER_FUNCTION, ReturnTypes.CURSOR, null, new SqlTrackDWithinFunction.OperandMetadataImpl(), SqlFunctionCategory.SYSTEM);
    }

    @Override
    public SqlOperandMetadata getOperandTypeChecker() {
        return (SqlOperandMetadata) super.getOperandTypeChecker();
    }

    @Override
    public SqlReturnTypeInference getRowTypeInference() {
        return FUNCTION_RETURN_TYPE;
    }

    @Override
    public boolean argumentMustBeScalar(int ordinal) {
        // Only the two table arguments may be non-scalar, so every column name and option must be
        // a scalar expression.
        return ordinal != TRACKTABLE_PARAM_INDEX && ordinal != SEARCH_TABLE_PARAM_INDEX;
    }

    /**
     * Exposed as a constant so getRowTypeInference returns the same inference object on every
     * call.
     */
    public static final SqlReturnTypeInference FUNCTION_RETURN_TYPE = SqlTrackDWithinFunction::inferRowType;


    private static RelDataType inferRowType(SqlOperatorBinding opBinding) {

        RelDataTypeFactory type_factory = opBinding.getTypeFactory();

        // Figure out what output columns this function will have for Calcite in an inferred row type.
        RelDataTypeFactory.Builder builder = type_factory.builder();

        // Add output columns matching the input table & columns
        SqlCallBinding call_binding = (SqlCallBinding) opBinding;
        List<SqlNode> operands = call_binding.operands();


        // Each table operand is a call, such as TABLE(t), whose first operand is the table itself;
        // checkOperandTypes has already required at least one inner operand.
        SqlNode track_table_node = ((SqlCall)operands.get(TRACKTABLE_PARAM_INDEX)).getOperandList().get(0);
        RelDataType track_table_type = SqlTypeUtil.deriveType( call_binding, track_table_node );
        // Operand 1 is TRACK_ID_COLUMN; the helper maps that operand to a column name in the
        // derived track table type.
        String input_column_name = TalrotixTableFunctionParamUtils.getColumnNameById(track_table_type, operands.get(1));

        SqlNode search_table_node = ((SqlCall)operands.get(SEARCH_TABLE_PARAM_INDEX)).getOperandList().get(0);
        RelDataType search_table_type = SqlTypeUtil.deriveType( call_binding, search_table_node );
        // Operand 6 is SEARCH_ID_COLUMN, looked up in the search table type in the same way as the
        // track id.
        String input_search_column_name = TalrotixTableFunctionParamUtils.getColumnNameById(search_table_type, operands.get(6));

        // The lookup is case-insensitive and does not elide records. Because the output names are
        // the fixed constants, the two columns stay distinct even when both id columns share a
        // name.
        builder.add(TRACK_TABLE_TRACKID, track_table_type.getField(input_column_name, false, false).getType());
        builder.add(SEARCH_TABLE_TRACKID, search_table_type.getField(input_search_column_name, false, false).getType());

        RelDataType rowType = builder.build();

        return rowType;
    }


    static public class OperandMetadataImpl extends SqlTalrotixUserDefinedTableFunction.AbstractOperandMetadata {
        public OperandMetadataImpl() {
            // Passes 15 parameter names in total; the first 10 are required and the last 5 are
            // optional.
            super( Stream.concat(FUNCTION_PARAMS.stream(), FUNCTION_OPTIONAL_PARAMS.stream()).collect(Collectors.toList()), FUNCTION_PARAMS.size());
        }

        @Override
        public boolean checkOperandTypes(SqlCallBinding call_binding, boolean throw_on_failure) {

            List<SqlNode> operands = call_binding.operands();
            // With fewer than 10 operands the required slots cannot be indexed, so the method
            // fails before any positional access.
            if (operands.size() < FUNCTION_PARAMS.size()) {
                if (throw_on_failure)
                    throw new AssertionError("Not enough operands to perform check");
                return false;
            }

            SqlNode op0 = operands.get(0);
            // A table operand must be a call with at least one inner operand, so that
            // getOperandList().get(0) below cannot fail.
            if (!(op0 instanceof SqlCall) || !(((SqlCall)op0).getOperandList().size() >= 1)) {
                if (throw_on_failure)
                    throw new AssertionError("TRACK_TABLE parameter must be a TABLE");
                return false;
            }

            SqlNode op5 = operands.get(5);
            if (!(op5 instanceof SqlCall) || !(((SqlCall)op5).getOperandList().size() >= 1)) {
                if (throw_on_failure)
                    throw new AssertionError("SEARCH_TABLE parameter must be a TABLE");
                return false;
            }

            // operands 1-4, check if columns are present in TRACK_TABLE
            // It gets table in operand[0]
            SqlNode track_table_node = ((SqlCall)op0).getOperandList().get(0);
            RelDataType track_table_type = SqlTypeUtil.deriveType( call_binding, track_table_node );
            // FUNCTION_PARAMS.get(i) supplies the parameter name, for example TRACK_X_COLUMN for i
            // = 2, so a failure reports which operand was wrong.
            for(int i = 1; i < 5; i++) {
                if(!checkColumnOperand(operands.get(i), track_table_type, throw_on_failure, false, FUNCTION_PARAMS.get(i), TRACK_TABLE)) {
                    return false;
                }
            }

            // operands 6-9, check if columns are present in SEARCH_TABLE
            // It gets table in operand[5]
            SqlNode search_table_node = ((SqlCall)op5).getOperandList().get(0);
            RelDataType search_table_type = SqlTypeUtil.deriveType( call_binding, search_table_node );
            // The bound is inclusive, so operands 6, 7, 8 and 9 are checked against the search
            // table.
            for(int i = 6; i <= 9; i++) {
                if(!checkColumnOperand(operands.get(i), search_table_type, throw_on_failure, false, FUNCTION_PARAMS.get(i), SEARCH_TABLE)) {
                    return false;
                }
            }

            // check if xy_distance is a valid spatial distance
            SqlNode spatial_distance_fld = operands.get(10);
            // A DEFAULT operand skips the check. Any other value must be a literal whose parsed
            // distance is non-negative, and a negative result is treated as invalid.
            if ((!spatial_distance_fld.isA(EnumSet.of(SqlKind.DEFAULT))) &&
                    ((!(spatial_distance_fld instanceof SqlLiteral) ||
                            TalrotixTrackDWithinRule.getSpacialDistance(((SqlLiteral)spatial_distance_fld).toValue(), 1) < 0))) {
                if (throw_on_failure)
                    throw new AssertionError("SEARCH_XY_DISTANCE parameter must be a valid spatial distance value as string");
                return false;
            }

            // check if time_distance is a valid temporal distance
            SqlNode tpl_distance_fld = operands.get(11);
            // The helper returns a pair; a negative key marks an unparseable temporal distance.
            if ((!tpl_distance_fld.isA(EnumSet.of(SqlKind.DEFAULT))) &&
                    (!(tpl_distance_fld instanceof SqlLiteral) ||
                    (TalrotixTrackDWithinRule.getTemporalDistanceWithUnit( ((SqlLiteral)tpl_distance_fld).toValue()).getKey() < 0))) {
                if (throw_on_failure)
                    throw new AssertionError("SEARCH_TIME_DISTANCE parameter must be a valid temporal distance value as string");
                return false;
            }

            // check if solution_type is set correctly
            SqlNode solution_field = operands.get(12);
            // The checks short-circuit, so the cast and the numeric-family test run before
            // getValueAs. The accepted range is inclusive: 0, 1 and 2 pass, while 3 or -1 fail.
            if ((!solution_field.isA(EnumSet.of(SqlKind.DEFAULT))) &&
                    (!(solution_field instanceof SqlLiteral) ||
                    (((SqlLiteral) solution_field).getTypeName().getFamily() != SqlTypeFamily.NUMERIC) ||
                    (((SqlLiteral) solution_field).getValueAs(Integer.class) < 0) ||
                    (((SqlLiteral) solution_field).getValueAs(Integer.class) > 2))) {
                if (throw_on_failure)
                    throw new AssertionError("SPATIAL_SOLUTION_TYPE parameter must be in valid range(0,2)");
                return false;
            }

            // there is no real choice for this yet; always should be POINT
            // check if temporal_method is set correctly
            SqlNode temporal_method = operands.get(13);
            // The value must be a CHAR literal equal to POINT, ignoring case, so 'point' passes.
            if ((!temporal_method.isA(EnumSet.of(SqlKind.DEFAULT))) &&
                    (!(temporal_method instanceof SqlLiteral) ||
                            (((SqlLiteral) temporal_method).getTypeName() != SqlTypeName.CHAR) ||
                            (!((SqlLiteral) temporal_method).getValueAs(String.class).equalsIgnoreCase("POINT")))) {
                if (throw_on_failure)
                    throw new AssertionError("TEMPORAL_DISTANCE_CALC_LEVEL parameter must be 'POINT'.");
                return false;
            }

            // check if mode is set correctly
            SqlNode mode_field = operands.get(14);
            // The value is compared ignoring case, so 'DWithin' or 'BUFFER_INTERSECTS' are
            // accepted, while any other string is rejected.
            if ((!mode_field.isA(EnumSet.of(SqlKind.DEFAULT))) &&
                    (!(mode_field instanceof SqlLiteral) ||
                            (((SqlLiteral) mode_field).getTypeName() != SqlTypeName.CHAR) ||
                            ((!((SqlLiteral) mode_field).getValueAs(String.class).equalsIgnoreCase("dwithin"))  &&
                            (!((SqlLiteral) mode_field).getValueAs(String.class).equalsIgnoreCase("buffer_intersects"))))) {
                if (throw_on_failure)
                    throw new AssertionError("MODE parameter must be 'dwithin' or 'buffer_intersects'.");
                return false;
            }

            return true;
        }

        @Override
        public boolean isFixedParameters() {
            return true;
        }

        @Override
        public String getAllowedSignatures(SqlOperator op, String opName) {
            // The reported signature is the function name followed by empty parentheses.
            return opName + "()";
        }
    }
}
