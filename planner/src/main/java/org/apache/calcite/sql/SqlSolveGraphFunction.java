/*
 * Declares a graph-solving table function whose output row type comes from a map of row types
 * supplied at construction. Inference reads the SOLVER_TYPE operand (index 3), lowercases it, and
 * looks it up in that map, falling back to the "default" entry. If no entry matches, it returns a
 * dynamic row type. The nested operand metadata names eight parameters, marks only the first as
 * required, and accepts any operand types.
 */
package org.apache.calcite.sql;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.PlannerUtils;

import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlOperandMetadata;
import org.apache.calcite.sql.type.SqlReturnTypeInference;
import org.apache.calcite.sql.type.SqlTypeName;

public class SqlSolveGraphFunction extends SqlFunction implements SqlTableFunction {
    protected static final String PARAM_GRAPH_NAME = "GRAPH";
    protected static final String PARAM_WEIGHTS_ON_EDGES = "WEIGHTS_ON_EDGES";
    protected static final String PARAM_RESTRICTIONS = "RESTRICTIONS";
    protected static final String PARAM_SOLVER_TYPE = "SOLVER_TYPE";
    protected static final String PARAM_SOURCE_NODES = "SOURCE_NODES";
    protected static final String PARAM_DESTINATION_NODES = "DESTINATION_NODES";
    protected static final String PARAM_SOLUTION_TABLE = "SOLUTION_TABLE";
    protected static final String PARAM_OPTIONS = "OPTIONS";

    /**
     * Keyed by lowercase solver type; only element 0 of each list is used as the row type.
     */
    protected Map<String, List<RelDataType>> rowTypes = null;


    public SqlSolveGraphFunction(String name, SqlOperandMetadata operandMetadata,
                                 Map<String, List<RelDataType>> rowTypes)
    {
        super(name, SqlKind.OTHER_FUNCTION, ReturnTypes.CURSOR, null, operandMetadata, SqlFunctionCategory.SYSTEM);
        this.rowTypes = rowTypes;
    }

    @Override
    public SqlOperandMetadata getOperandTypeChecker() {
        return (SqlOperandMetadata) super.getOperandTypeChecker();
    }

    @Override
    public SqlReturnTypeInference getRowTypeInference() {
        return SOLVE_GRAPH_FUNCTION;
    }

    @Override
    public boolean argumentMustBeScalar(int ordinal) {
        // Only GRAPH, at operand 0, may be non-scalar.
        return ordinal != 0;
    }

    public static final SqlReturnTypeInference SOLVE_GRAPH_FUNCTION = SqlSolveGraphFunction::inferRowType;

    /**
     * get row type from rowTypes catalog, depending on SOLVER_TYPE function parameter
     */
    private static RelDataType inferRowType(SqlOperatorBinding opBinding) {
        RelDataTypeFactory typeFactory = opBinding.getTypeFactory();
        // Reads the map from the operator of the call, so the binding must be a SqlCallBinding
        // whose operator is an instance of this class.
        Map<String, List<RelDataType>> rowTypes = ((SqlSolveGraphFunction)((SqlCallBinding)opBinding).getCall().getOperator()).rowTypes;
        // The helper's result minus one is compared with 1 only for the STATS_ALL case below.
        int resultTableIndex = PlannerUtils.getGraphResultTableIndex( ((SqlCallBinding)opBinding).getCall().getOperandList(), 7) - 1;

        if (rowTypes != null) {
            String solverTypeValue = opBinding.getOperandLiteralValue(3, String.class);
            // A missing literal maps to "default", and any other value is lowercased. For example,
            // 'ABC' looks up "abc".
            String solverType = solverTypeValue == null ? "default" : solverTypeValue.toLowerCase();

            if (rowTypes.get(solverType) != null) {
                // stats_all is special case, uses results from both tables
                if (resultTableIndex == 1 && solverType.equalsIgnoreCase("STATS_ALL")) {
                    return typeFactory.builder()
                                      .add("NODE", SqlTypeName.ANY)
                                      .add("CLUSTER", SqlTypeName.BIGINT)
                                      .build();
                } else {
                    return rowTypes.get(solverType).get(0);
                }
            } else if (rowTypes.get("default") != null) {
                // An unknown solver type falls back to the "default" entry when one exists.
                return rowTypes.get("default").get(0);
            }
        }

        // Reached when the map is null or neither key matches; the dynamic type leaves the columns
        // undetermined.
        return typeFactory.builder().buildDynamic();
    }

    static public class OperandMetadataImpl extends SqlTalrotixUserDefinedTableFunction.AbstractOperandMetadata {
        public OperandMetadataImpl() {
            // Eight names in call order, with only the first, GRAPH, counted as required.
            super(ImmutableList.of(
                    PARAM_GRAPH_NAME,
                    PARAM_WEIGHTS_ON_EDGES,
                    PARAM_RESTRICTIONS,
                    PARAM_SOLVER_TYPE,
                    PARAM_SOURCE_NODES,
                    PARAM_DESTINATION_NODES,
                    PARAM_SOLUTION_TABLE,
                    PARAM_OPTIONS
            ), 1);
        }

        @Override
        public boolean checkOperandTypes(SqlCallBinding callBinding, boolean throwOnFailure) {
            // Performs no checking and accepts every operand list.
            return true;
        }

        @Override
        public boolean isFixedParameters() {
            return true;
        }

        @Override
        public String getAllowedSignatures(SqlOperator op, String opName) {
            // Returns this fixed text regardless of the parameter list declared above.
            return opName + "(TABLE table_name, DESCRIPTOR(timecol), datetime interval[, datetime interval])";
        }
    }
}
