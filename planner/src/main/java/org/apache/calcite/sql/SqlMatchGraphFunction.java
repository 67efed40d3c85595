package org.apache.calcite.sql;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.PlannerUtils;

import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlReturnTypeInference;

public class SqlMatchGraphFunction extends SqlFunction implements SqlTableFunction
{
    protected static final String PARAM_GRAPH_NAME = "GRAPH";
    protected static final String PARAM_SAMPLE_POINTS = "SAMPLE_POINTS";
    protected static final String PARAM_SOLVE_METHOD = "SOLVE_METHOD";
    protected static final String PARAM_SOLUTION_TABLE = "SOLUTION_TABLE";
    protected static final String PARAM_OPTIONS = "OPTIONS";

    /**
     * Shared by every instance. Each constructor call replaces it, so it holds the map passed
     * most recently; type inference uses each instance's own map instead.
     */
    public static Map<String, List<RelDataType>> rowTypes = null;

    private final Map<String, List<RelDataType>> functionRowTypes;

    public static final SqlReturnTypeInference MATCH_GRAPH_FUNCTION = SqlMatchGraphFunction::inferRowType;
    public SqlMatchGraphFunction(final String name, final Map<String, List<RelDataType>> rowTypes)
    {
        super(
                name,
                SqlKind.OTHER_FUNCTION,
                ReturnTypes.CURSOR,
                null,
                new OperandMetadataImpl(),
                SqlFunctionCategory.SYSTEM
        );
        SqlMatchGraphFunction.rowTypes = rowTypes;
        this.functionRowTypes = rowTypes;
    }


    @Override
    public SqlReturnTypeInference getRowTypeInference() {
        return MATCH_GRAPH_FUNCTION;
    }

    private static RelDataType inferRowType(final SqlOperatorBinding opBinding) {
        final RelDataTypeFactory typeFactory = opBinding.getTypeFactory();
        SqlMatchGraphFunction operator = (SqlMatchGraphFunction) ((SqlCallBinding) opBinding).getCall().getOperator();
        Map<String, List<RelDataType>> rowTypes = operator.functionRowTypes;

        // Get the result_table_index (1-based) from operands and convert to 0-based for internal use
        int resultTableIndex = PlannerUtils.getGraphResultTableIndex(((SqlCallBinding) opBinding).getCall().getOperandList(), 4) - 1;

        // No row types were configured for this function
        if (rowTypes != null)
        {
            // Operand 2 is SOLVE_METHOD. It is lowercased before the lookup, so the keys in
            // rowTypes must be lowercase to match.
            String solverMethodValue = opBinding.getOperandLiteralValue(2, String.class);
            String solverMethod = solverMethodValue == null ? "default" : solverMethodValue.toLowerCase();

            List<RelDataType> solverTypes = rowTypes.get(solverMethod);

            if(solverTypes != null)
            {
                // Validate the result_table_index bounds against the resolved solver type array
                if (resultTableIndex >= 0 && resultTableIndex < solverTypes.size()) {
                    return solverTypes.get(resultTableIndex);
                } else {
                    // Adds 1 back so the message shows the 1-based value the user wrote.
                    throw new RuntimeException("Invalid result_table_index " + (resultTableIndex + 1) +
                            " for match_graph solve method '" + solverMethod +
                            "'; valid range is 1.." + solverTypes.size());
                }
            }
            // If the solve method has no row types of its own, but a default row type is defined:
            else if(rowTypes.get("default") != null)
            {
                // The default entry ignores the result table index and always yields its first row
                // type.
                return rowTypes.get("default").get(0);
            }
        }

        // If no return types are available, just return dynamic
        return typeFactory.builder().buildDynamic();
    }


    private static class OperandMetadataImpl extends SqlTalrotixUserDefinedTableFunction.AbstractOperandMetadata {

        OperandMetadataImpl() {
            super(ImmutableList.of(
                            PARAM_GRAPH_NAME,
                            PARAM_SAMPLE_POINTS,
                            PARAM_SOLVE_METHOD,
                            PARAM_SOLUTION_TABLE,
                            PARAM_OPTIONS
                    ),
                    1);

        }

        @Override
        public boolean checkOperandTypes(final SqlCallBinding callBinding, final boolean throwOnFailure)
        {
            // All operands are accepted
            return true;
        }

        @Override
        public boolean isFixedParameters() {
            return true;
        }

        @Override
        public String getAllowedSignatures(final SqlOperator op, final String opName) {
            // Every call is reported as taking no arguments, because the operand checker accepts
            // anything.
            return opName + "()";
        }

    } // end OperandMetadataImpl

}
