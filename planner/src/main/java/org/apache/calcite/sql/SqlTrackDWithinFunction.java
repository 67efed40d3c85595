/*
 * Declares the ST_TRACK_DWITHIN table function. It takes a track table and a search table, each
 * with id, x, y and order column arguments, plus five optional settings, and returns two columns
 * typed like the two id columns. Operands are positional: 0-9 follow FUNCTION_PARAMS and 10-14
 * follow FUNCTION_OPTIONAL_PARAMS. OperandMetadataImpl.checkOperandTypes checks the table
 * arguments, the column arguments against their table's row type, and the optional literals.
 * inferRowType derives the output from the same table and id-column operands.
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

public class SqlTrackDWithinFunction extends SqlFunction implements SqlTableFunction {
    public static final String TRACK_DWITHIN_FUNCTION = "ST_TRACK_DWITHIN";

    // function parameter names
    protected static final String TRACK_TABLE_TRACKID = "TRACK_TABLE_TRACKID";
    /**
     * Names of the two output fields built by inferRowType.
     */
    protected static final String SEARCH_TABLE_TRACKID = "SEARCH_TABLE_TRACKID";
    protected static final String TRACK_TABLE = "TRACK_TABLE";
    protected static final String TRACK_ID_COLUMN = "TRACK_ID_COLUMN";
    protected static final String TRACK_X_COLUMN = "TRACK_X_COLUMN";
    protected static final String TRACK_Y_COLUMN = "TRACK_Y_COLUMN";
    protected static final String TRACK_ORDER_COLUMN = "TRACK_ORDER_COLUMN";
    protected static final String SEARCH_TABLE = "SEARCH_TABLE";
    protected static final String SEARCH_ID_COLUMN = "SEARCH_ID_COLUMN";
    protected static final String SEARCH_X_COLUMN = "SEARCH_X_COLUMN";
    protected static final String SEARCH_Y_COLUMN = "SEARCH_Y_COLUMN";
    protected static final String SEARCH_ORDER_COLUMN = "SEARCH_ORDER_COLUMN";
    protected static final String SEARCH_XY_DISTANCE = "SEARCH_XY_DISTANCE";
    protected static final String SEARCH_TIME_DISTANCE = "SEARCH_TIME_DISTANCE";
    protected static final String MODE = "MODE";
    protected static final String SPATIAL_SOLUTION_TYPE = "SPATIAL_SOLUTION_TYPE";
    protected static final String TEMPORAL_DISTANCE_CALC_LEVEL = "TEMPORAL_DISTANCE_CALC_LEVEL";

    // function parameter indices
    protected static final int TRACKTABLE_PARAM_INDEX = 0;
    /**
     * Positions of the two table arguments. checkOperandTypes hard-codes the same 0 and 5, and
     * inferRowType reads the id columns at the positions right after them, 1 and 6.
     */
    protected static final int SEARCH_TABLE_PARAM_INDEX = 5;

    // optional parameters
    protected static List<String> FUNCTION_OPTIONAL_PARAMS = ImmutableList.of(
            SEARCH_XY_DISTANCE,
            SEARCH_TIME_DISTANCE,
            SPATIAL_SOLUTION_TYPE,
            TEMPORAL_DISTANCE_CALC_LEVEL,
            MODE
    );

    // mandatory parameters in order
    protected static List<String> FUNCTION_PARAMS = ImmutableList.of(
            TRACK_TABLE,
            TRACK_ID_COLUMN,
            TRACK_X_COLUMN,
            TRACK_Y_COLUMN,
            TRACK_ORDER_COLUMN,
            SEARCH_TABLE,
            SEARCH_ID_COLUMN,
            SEARCH_X_COLUMN,
            SEARCH_Y_COLUMN,
            SEARCH_ORDER_COLUMN
    );

    public static final SqlReturnTypeInference FUNCTION_RETURN_TYPE = SqlTrackDWithinFunction::inferRowType;


    /**
     * Name, kind and operand metadata are fixed, so no arguments are needed. The declared return
     * type is a cursor, and getRowTypeInference supplies the row shape.
     */
    public SqlTrackDWithinFunction() {
        super(
                TRACK_DWITHIN_FUNCTION,
                SqlKind.OTHER_FUNCTION,
                ReturnTypes.CURSOR,
                null,
                new OperandMetadataImpl(),
                SqlFunctionCategory.SYSTEM
        );
    }


    @Override
    public SqlOperandMetadata getOperandTypeChecker() {
        // The cast holds because the only constructor passes an OperandMetadataImpl.
        return (SqlOperandMetadata) super.getOperandTypeChecker();
    }


    @Override
    public SqlReturnTypeInference getRowTypeInference() {
        return FUNCTION_RETURN_TYPE;
    }


    @Override
    public boolean argumentMustBeScalar(int ordinal) {
        // Only operands 0 and 5 may be tables; e.g. ordinal 3, the track Y column, returns true
        // and must be scalar.
        return ordinal != TRACKTABLE_PARAM_INDEX   // track table argument is a table
                && ordinal != SEARCH_TABLE_PARAM_INDEX;   // search table argument is a table
    }



    private static RelDataType inferRowType(final SqlOperatorBinding opBinding) {
        final RelDataTypeFactory type_factory = opBinding.getTypeFactory();
        RelDataTypeFactory.Builder builder = type_factory.builder();

        // the result holds the track id column of the track table and of the search table
        SqlCallBinding call_binding = (SqlCallBinding) opBinding;
        List<SqlNode> operands = call_binding.operands();

        //first operand of the track table
        SqlNode track_table_node = ((SqlCall) operands.get(TRACKTABLE_PARAM_INDEX)).getOperandList().get(0);
        // The table operand is a call whose first operand names the table. Its derived row type is
        // what the id-column operand at position 1 is mapped against to get a column name.
        RelDataType track_table_type = SqlTypeUtil.deriveType(call_binding, track_table_node);
        String input_column_name = TalrotixTableFunctionParamUtils.getColumnNameById(track_table_type, operands.get(1));

        //first operand of the search table
        SqlNode search_table_node = ((SqlCall) operands.get(SEARCH_TABLE_PARAM_INDEX)).getOperandList().get(0);
        // Same derivation for the search table, with its id column at operand 6.
        RelDataType search_table_type = SqlTypeUtil.deriveType(call_binding, search_table_node);
        String input_search_column_name = TalrotixTableFunctionParamUtils.getColumnNameById(search_table_type, operands.get(6));

        // add the track table id column
        builder.add(TRACK_TABLE_TRACKID, track_table_type.getField(input_column_name, false, false).getType());

        // add the search table id column
        builder.add(SEARCH_TABLE_TRACKID, search_table_type.getField(input_search_column_name, false, false).getType());

        // Both lookups are case-insensitive. The row has exactly two fields, TRACK_TABLE_TRACKID
        // then SEARCH_TABLE_TRACKID, each typed like its source column.
        RelDataType rowType = builder.build();
        return rowType;
    }



    public static class OperandMetadataImpl extends SqlTalrotixUserDefinedTableFunction.AbstractOperandMetadata {

        public OperandMetadataImpl()
        {
            // Names all fifteen parameters, mandatory first, and passes their count, 10, as the
            // second argument. Optional parameter k thus sits at operand 10+k, e.g. MODE at 14.
            super(
                    Stream.concat(FUNCTION_PARAMS.stream(), FUNCTION_OPTIONAL_PARAMS.stream()).collect(Collectors.toList()),
                    FUNCTION_PARAMS.size()
            );
        }

        @Override
        public boolean checkOperandTypes(final SqlCallBinding call_binding, final boolean throw_on_failure)
        {
            // Checks run in order and stop at the first failure, which throws AssertionError with
            // a message when throw_on_failure is set and returns false otherwise.
            List<SqlNode> operands = call_binding.operands();

            // Only the ten mandatory operands are counted; later checks read operands 10 to 14
            // directly.
            if ((operands.size() < FUNCTION_PARAMS.size())) {
                if(throw_on_failure) {
                    throw new AssertionError("Not enough operands to perform check");
                }
                return false;
            }
            SqlNode op0 = operands.get(0);
            // A table argument must be a call with at least one operand, since the table node is
            // taken from its first operand.
            if (!(op0 instanceof SqlCall) || ((SqlCall)op0).getOperandList().size() < 1 ) {
                if(throw_on_failure) {
                    throw new AssertionError("TRACK_TABLE parameter must be a TABLE");
                }
                return false;
            }
            SqlNode op5 = operands.get(5);
            if (!(op5 instanceof SqlCall) || ((SqlCall)op5).getOperandList().size() < 1 ) {
                if(throw_on_failure) {
                    throw new AssertionError("SEARCH_TABLE parameter must be a TABLE");
                }
                return false;
            }

            // Check on columns:
            SqlNode track_table_node = ((SqlCall)op0).getOperandList().get(0);
            RelDataType track_table_type = SqlTypeUtil.deriveType(call_binding, track_table_node);
            // For each of the track parameters, make sure that it is in the track_table:
            for (int i = 1; i < 5; ++i) {
                if (!checkColumnOperand(operands.get(i), track_table_type, throw_on_failure, false, FUNCTION_PARAMS.get(i), TRACK_TABLE)) {
                    return false;
                }
            }
            // For each of the search parameters, make sure that it is in the search_table:
            SqlNode search_table_node = ((SqlCall)op5).getOperandList().get(0);
            RelDataType search_table_type = SqlTypeUtil.deriveType(call_binding, search_table_node);
            // Operands 6 to 9 are the search table's id, x, y and order columns.
            for (int i = 6; i <= 9; ++i) {
                if (!checkColumnOperand(operands.get(i), search_table_type, throw_on_failure, false, FUNCTION_PARAMS.get(i), SEARCH_TABLE)) {
                    return false;
                }
            }

            // SPATIAL_SOLUTION_TYPE (12): determine the effective solution type so the spatial
            // distance value check (10) can apply the correct rules for that type.
            // Valid values are 0-2; anything else maps to 0 (plain numeric, no unit suffix).
            int effective_solution_type = 0;
            {
                // Computed before the distance check, which depends on it. Here a literal outside
                // 0-2 or without an exact integer form just leaves 0: 1 gives 1, while 5 gives 0
                // and is rejected later by the SPATIAL_SOLUTION_TYPE check, if the distance check
                // passes first.
                SqlNode declared_solution_fld = operands.get(12);
                if (!declared_solution_fld.isA(EnumSet.of(SqlKind.DEFAULT)) && declared_solution_fld instanceof SqlLiteral) {
                    if (((SqlLiteral)declared_solution_fld).getTypeName().getFamily() == SqlTypeFamily.NUMERIC) {
                        Integer declared = exactIntOrNull((SqlLiteral)declared_solution_fld);
                        if (declared != null && declared >= 0 && declared <= 2) {
                            effective_solution_type = declared;
                        }
                    }
                }
            }

            // SEARCH_XY_DISTANCE (10): spatial distance value check
            {
                SqlNode spatial_distance_fld = operands.get(10);
                boolean spatial_distance_valid = true;
                // DEFAULT marks an omitted argument and skips the check. A non-literal fails, and
                // so does a literal whose getSpacialDistance result is negative or whose
                // conversion throws RuntimeException or AssertionError.
                if (!spatial_distance_fld.isA(EnumSet.of(SqlKind.DEFAULT))) {
                    if (!(spatial_distance_fld instanceof SqlLiteral)) {
                        spatial_distance_valid = false;
                    } else {
                        try {
                            spatial_distance_valid = (TalrotixTrackDWithinRule.getSpacialDistance(((SqlLiteral) spatial_distance_fld).toValue(), effective_solution_type) >= 0);
                        } catch (RuntimeException | AssertionError e) {
                            spatial_distance_valid = false;
                        }
                    }
                }
                if (!spatial_distance_valid) {
                    if (throw_on_failure) {
                        throw new AssertionError("Unsupported value specified for " + SEARCH_XY_DISTANCE + ":" + (spatial_distance_fld instanceof SqlLiteral ? ((SqlLiteral)spatial_distance_fld).toValue() : spatial_distance_fld.toString()) + "; for " + SPATIAL_SOLUTION_TYPE + " " + effective_solution_type + " " + (effective_solution_type == 0 ? "it must be a plain number with no unit suffix" : "it may carry a unit suffix (m, mi, km, f)"));
                    }
                    return false;
                }
            }

            // SEARCH_TIME_DISTANCE (11): temporal distance value check
            {
                SqlNode tpl_distance_fld = operands.get(11);
                if (!tpl_distance_fld.isA(EnumSet.of(SqlKind.DEFAULT))) {
                    // Only the key of getTemporalDistanceWithUnit's result is tested; a negative
                    // key marks the value invalid.
                    if (!(tpl_distance_fld instanceof SqlLiteral) || (TalrotixTrackDWithinRule.getTemporalDistanceWithUnit(((SqlLiteral)tpl_distance_fld).toValue()).getKey() < 0)) {
                        if (throw_on_failure) {
                            throw new AssertionError(SEARCH_TIME_DISTANCE + " parameter must be a valid temporal distance value as string");
                        }
                        return false;
                    }
                }
            }

            // SPATIAL_SOLUTION_TYPE parameter check
            {
                SqlNode solution_field = operands.get(12);
                if (!solution_field.isA(EnumSet.of(SqlKind.DEFAULT))) {
                    // Repeats the test that fed effective_solution_type, now as a hard failure: a
                    // non-numeric literal, one without an exact Integer value, or a value outside
                    // 0-2 is rejected.
                    if (!(solution_field instanceof SqlLiteral) || ((SqlLiteral)solution_field).getTypeName().getFamily() != SqlTypeFamily.NUMERIC || exactIntOrNull((SqlLiteral)solution_field) == null || (exactIntOrNull((SqlLiteral)solution_field) < 0) || (exactIntOrNull((SqlLiteral)solution_field) > 2)) {
                        if (throw_on_failure) {
                            throw new AssertionError(SPATIAL_SOLUTION_TYPE + " parameter must be in valid range(0,2)");
                        }
                        return false;
                    }
                }
            }

            // TEMPORAL_DISTANCE_CALC_LEVEL parameter check
            {
                SqlNode temporal_method = operands.get(13);
                if (!temporal_method.isA(EnumSet.of(SqlKind.DEFAULT))) {
                    // Needs a CHAR literal equal to POINT in any letter case; any other text
                    // fails.
                    if (!(temporal_method instanceof SqlLiteral) || ((SqlLiteral)temporal_method).getTypeName() != SqlTypeName.CHAR || (!((SqlLiteral)temporal_method).getValueAs(String.class).equalsIgnoreCase("POINT"))) {
                        if (throw_on_failure) {
                            throw new AssertionError(TEMPORAL_DISTANCE_CALC_LEVEL + " parameter must be 'POINT'.");
                        }
                        return false;
                    }
                }
            }

            // MODE parameter check
            {
                SqlNode mode_field = operands.get(14);
                if (!mode_field.isA(EnumSet.of(SqlKind.DEFAULT))) {
                    // Needs a CHAR literal matching either mode name, ignoring case.
                    if (!(mode_field instanceof SqlLiteral) || ((SqlLiteral)mode_field).getTypeName() != SqlTypeName.CHAR || (!((SqlLiteral)mode_field).getValueAs(String.class).equalsIgnoreCase("dwithin") && !((SqlLiteral)mode_field).getValueAs(String.class).equalsIgnoreCase("buffer_intersects"))) {
                        if (throw_on_failure) {
                            throw new AssertionError(MODE + " parameter must be 'dwithin' or 'buffer_intersects'.");
                        }
                        return false;
                    }
                }
            }

            // Reached only when every column operand resolves and each optional argument is
            // DEFAULT or a valid literal.
            return true;
        }

        @Override
        public boolean isFixedParameters() {
            return true;
        }

        /**
         * Returns null in place of the ArithmeticException raised when the literal has no exact
         * Integer form, so callers treat such values as out of range.
         */
        private static Integer exactIntOrNull(final SqlLiteral literal) {
            try {
                return literal.getValueAs(Integer.class);
            } catch (ArithmeticException e) {
                return null;
            }
        }

        @Override
        public String getAllowedSignatures(final SqlOperator op, final String opName) {
            // The signature text lists no parameters, giving "ST_TRACK_DWITHIN()" for this
            // function.
            return opName + "()";
        }
    }

}
