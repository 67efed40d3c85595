/*
 * Declares a graph query table function whose result row type is picked from the instance's
 * row-type map under the "default" key, using a 1-based result table position read from the call
 * operands. Operand checking accepts any operands. The parameters are graph, queries,
 * restrictions, adjacency table, rings and options. Each constructor overwrites the static
 * rowTypes, but type inference reads only the instance field, so instances with different maps
 * keep their own types.
 */
package org.apache.calcite.sql;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.PlannerUtils;

import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlReturnTypeInference;

public class SqlQueryGraphFunction extends SqlFunction implements SqlTableFunction
{
    protected static final String PARAM_GRAPH_NAME = "GRAPH";
    protected static final String PARAM_QUERIES = "QUERIES";
    protected static final String PARAM_RESTRICTIONS = "RESTRICTIONS";
    protected static final String PARAM_RINGS = "RINGS";
    protected static final String PARAM_ADJACENCY_TABLE = "ADJACENCY_TABLE";
    protected static final String PARAM_OPTIONS = "OPTIONS";

    /**
     * Shared by every instance. Each constructor call replaces it, so it holds the map passed most
     * recently.
     */
    public static Map<String, List<RelDataType>> rowTypes = null;

    /**
     * Captured at construction; inferRowType reaches it through the call's operator rather than
     * the static field.
     */
    private final Map<String, List<RelDataType>> instanceRowTypes;

    public static final SqlReturnTypeInference QUERY_GRAPH_FUNCTION = SqlQueryGraphFunction::inferRowType;
    public SqlQueryGraphFunction(final String name, final Map<String, List<RelDataType>> rowTypes)
    {
        super(
                name,
                SqlKind.OTHER_FUNCTION,
                ReturnTypes.CURSOR,
                null,
                new OperandMetadataImpl(),
                SqlFunctionCategory.SYSTEM
        );
        SqlQueryGraphFunction.rowTypes = rowTypes;
        this.instanceRowTypes = rowTypes;
    }


    @Override
    public SqlReturnTypeInference getRowTypeInference() {
        return QUERY_GRAPH_FUNCTION;
    }

    private static RelDataType inferRowType(final SqlOperatorBinding opBinding) {
        // Both casts to SqlCallBinding assume inference runs on a validated call. The index is
        // read with operand position 5, the options argument, and shifted from 1-based to 0-based.
        final RelDataTypeFactory typeFactory = opBinding.getTypeFactory();
        
        // Get the result_table_index (1-based) from operands and convert to 0-based for internal use
        // (graph_name=0, queries=1, restrictions=2, adjacency_table=3, rings=4, options=5)
        int resultTableIndex = PlannerUtils.getGraphResultTableIndex(((SqlCallBinding) opBinding).getCall().getOperandList(), 5) - 1;
        
        // The cast holds only when the call's operator is an SqlQueryGraphFunction.
        SqlQueryGraphFunction operator = (SqlQueryGraphFunction) ((SqlCallBinding) opBinding).getCall().getOperator();
        Map<String, List<RelDataType>> rowTypes = operator.instanceRowTypes;

        // query_graph always uses the 'default' output types
        if (rowTypes != null)
        {
            // No solve method is consulted. With three default types, index 1 picks the first and
            // index 3 the third, while 0 or 4 reaches the error below, reported back in 1-based
            // form.
            List<RelDataType> defaultTypes = rowTypes.get("default");

            // A missing "default" entry is not an error; it falls through to the dynamic row type.
            if (defaultTypes != null)
            {
                // Validate the result_table_index bounds against the resolved type array
                if (resultTableIndex >= 0 && resultTableIndex < defaultTypes.size()) {
                    return defaultTypes.get(resultTableIndex);
                } else {
                    throw new RuntimeException("Invalid result_table_index " + (resultTableIndex + 1) +
                            " for query_graph; valid range is 1.." + defaultTypes.size());
                }
            }
        }
        
        // If no return types are available, just return dynamic
        return typeFactory.builder().buildDynamic();
    }


    private static class OperandMetadataImpl extends SqlTalrotixUserDefinedTableFunction.AbstractOperandMetadata {

        OperandMetadataImpl() {
            // ADJACENCY_TABLE comes before RINGS here, matching the operand positions listed in
            // inferRowType rather than the order of the constant declarations.
            super(ImmutableList.of(
                            PARAM_GRAPH_NAME,
                            PARAM_QUERIES,
                            PARAM_RESTRICTIONS,
                            PARAM_ADJACENCY_TABLE,
                            PARAM_RINGS,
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
            // The signature text lists no parameters, e.g. "QUERY_GRAPH()" for an operator named
            // QUERY_GRAPH.
            return opName + "()";
        }

    } // end OperandMetadataImpl

}
