/*
 * Declares a graph table function with twelve named operands, of which only the first, GRAPH, is
 * required. Operand types are not checked here, so any call whose operand count fits is accepted.
 * The call is typed as a cursor, and its columns come from a row type with no fixed columns, built
 * as dynamic.
 */
package org.apache.calcite.sql;

import com.google.common.collect.ImmutableList;

import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlReturnTypeInference;

/**
 * The graph function {@code GENERATE_ISOCHRONE}: the isochrone levels around SOURCE_NODE of the
 * graph GRAPH, written to LEVELS_TABLE. The operand positions are those RelToEndpointConverter
 * reads; the levels table's columns are decided by the graph server, so the row type is dynamic.
 */
public class SqlGenerateIsochroneFunction extends SqlFunction implements SqlTableFunction {

    /**
     * The order in which these names are passed to OperandMetadataImpl fixes each operand's
     * position. It also fixes the parameter names that a call may use.
     */
    protected static final String PARAM_GRAPH_NAME = "GRAPH";
    protected static final String PARAM_SOURCE_NODE = "SOURCE_NODE";
    protected static final String PARAM_MAX_SOLUTION_RADIUS = "MAX_SOLUTION_RADIUS";
    protected static final String PARAM_WEIGHTS_ON_EDGES = "WEIGHTS_ON_EDGES";
    protected static final String PARAM_RESTRICTIONS = "RESTRICTIONS";
    protected static final String PARAM_NUM_LEVELS = "NUM_LEVELS";
    protected static final String PARAM_LEVELS_TABLE = "LEVELS_TABLE";
    protected static final String PARAM_STYLE_OPTIONS = "STYLE_OPTIONS";
    protected static final String PARAM_SOLVE_OPTIONS = "SOLVE_OPTIONS";
    protected static final String PARAM_CONTOUR_OPTIONS = "CONTOUR_OPTIONS";
    protected static final String PARAM_OPTIONS = "OPTIONS";
    protected static final String PARAM_GENERATE_IMAGE = "GENERATE_IMAGE";

    /**
     * Builds an empty dynamic record type, so the columns of the levels table are not fixed at
     * validation time.
     */
    public static final SqlReturnTypeInference GENERATE_ISOCHRONE_FUNCTION =
            opBinding -> opBinding.getTypeFactory().builder().buildDynamic();

    public SqlGenerateIsochroneFunction(String functionName) {
        // ReturnTypes.CURSOR types the call itself; the columns of the table it yields come from
        // getRowTypeInference instead.
        super(functionName, SqlKind.OTHER_FUNCTION, ReturnTypes.CURSOR, null,
                new OperandMetadataImpl(), SqlFunctionCategory.SYSTEM);
    }

    @Override
    public SqlReturnTypeInference getRowTypeInference() {
        return GENERATE_ISOCHRONE_FUNCTION;
    }

    private static class OperandMetadataImpl extends SqlTalrotixUserDefinedTableFunction.AbstractOperandMetadata {
        OperandMetadataImpl() {
            // A mandatory count of 1 makes the accepted operand count range from 1 to 12, so every
            // parameter after GRAPH may be left out.
            super(ImmutableList.of(
                    PARAM_GRAPH_NAME,
                    PARAM_SOURCE_NODE,
                    PARAM_MAX_SOLUTION_RADIUS,
                    PARAM_WEIGHTS_ON_EDGES,
                    PARAM_RESTRICTIONS,
                    PARAM_NUM_LEVELS,
                    PARAM_LEVELS_TABLE,
                    PARAM_STYLE_OPTIONS,
                    PARAM_SOLVE_OPTIONS,
                    PARAM_CONTOUR_OPTIONS,
                    PARAM_OPTIONS,
                    PARAM_GENERATE_IMAGE), 1);
        }

        @Override
        public boolean checkOperandTypes(SqlCallBinding callBinding, boolean throwOnFailure) {
            // As for the other graph functions, the graph server checks the operands.
            return true;
        }

        @Override
        public boolean isFixedParameters() {
            return true;
        }

        @Override
        public String getAllowedSignatures(SqlOperator op, String opName) {
            // For the name GENERATE_ISOCHRONE this gives "GENERATE_ISOCHRONE(GRAPH, SOURCE_NODE,
            // ..., GENERATE_IMAGE)", listing all twelve names in declaration order.
            return opName + "(" + String.join(", ", paramNames) + ")";
        }
    }
}
