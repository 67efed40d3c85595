package org.apache.calcite.sql;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.PlannerUtils;

import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlReturnTypeInference;

/**
 * An operator describing the <code>query_graph</code> table function.
 */
public class SqlQueryGraphFunction extends SqlFunction implements SqlTableFunction
{

    /**
     * Parameter to store the graph name.
     */
    protected static final String PARAM_GRAPH_NAME = "GRAPH";

    /**
     * Parameter to store the queries.
     */
    protected static final String PARAM_QUERIES = "QUERIES";

    /**
     * Parameter to store the restrictions.
     */
    protected static final String PARAM_RESTRICTIONS = "RESTRICTIONS";

    /**
     * Parameter to store the rings.
     */
    protected static final String PARAM_RINGS = "RINGS";

    /**
     * Parameter to store the adjacency table name.
     */
    protected static final String PARAM_ADJACENCY_TABLE = "ADJACENCY_TABLE";

    /**
     * Parameter to store the options.
     */
    protected static final String PARAM_OPTIONS = "OPTIONS";

    public static Map<String, List<RelDataType>> rowTypes = null;

    private final Map<String, List<RelDataType>> instanceRowTypes;

    /**
     * Type-inference strategy whereby the row type of a table function call is a ROW, which is
     * semantically equivalent to a STRUCT.
     */
    public static final SqlReturnTypeInference QUERY_GRAPH_FUNCTION = SqlQueryGraphFunction::inferRowType;

    //----------------------------------------------------------------------------------------------
    //  Constructors
    //----------------------------------------------------------------------------------------------

    /**
     * Creates the function with the given name and the known result row types.
     */
    public SqlQueryGraphFunction(String name, Map<String, List<RelDataType>> rowTypes )
    {
        super( name,
                SqlKind.OTHER_FUNCTION,
                ReturnTypes.CURSOR,
                null,
                new OperandMetadataImpl(),
                SqlFunctionCategory.SYSTEM );
        this.rowTypes = rowTypes;
        this.instanceRowTypes = rowTypes;
    }

    //----------------------------------------------------------------------------------------------
    //  Overridden SqlOperator Methods
    //----------------------------------------------------------------------------------------------
    @Override
    public SqlReturnTypeInference getRowTypeInference()
    {
        return QUERY_GRAPH_FUNCTION;
    }

    /**
     * Infers the return type of an invocation of the QUERYGRAPH function from an invocation.
     *
     * @param opBinding description of invocation (not necessarily a
     *                  {@link SqlCall})
     * @return inferred row type
     */
    private static RelDataType inferRowType( SqlOperatorBinding opBinding )
    {
        RelDataTypeFactory typeFactory = opBinding.getTypeFactory();

        int resultTableIndex = PlannerUtils.getGraphResultTableIndex(((SqlCallBinding) opBinding).getCall().getOperandList(), 5) - 1;


        SqlQueryGraphFunction operator = (SqlQueryGraphFunction)((SqlCallBinding) opBinding).getCall().getOperator();
        Map<String, List<RelDataType>> rowTypes = operator.instanceRowTypes;
        // no known result types: assume dynamic columns
        if( rowTypes == null || (rowTypes != null && rowTypes.get("default") == null) ) {
            return typeFactory.builder().buildDynamic();
        }

        if (rowTypes.get("default").size() > resultTableIndex) {
            return rowTypes.get("default").get(resultTableIndex);
        }

        return null;
    }

    /**
     * Operand type-checking for query_graph. Just returns true
     */
    private static class OperandMetadataImpl extends SqlTalrotixUserDefinedTableFunction.AbstractOperandMetadata {
        OperandMetadataImpl() {
            super(ImmutableList.of(PARAM_GRAPH_NAME,
                            PARAM_QUERIES,
                            PARAM_RESTRICTIONS,
                            PARAM_ADJACENCY_TABLE,
                            PARAM_RINGS,
                            PARAM_OPTIONS),
                    1); // requires at least 1 argument
        }

        @Override
        public boolean checkOperandTypes(
                final SqlCallBinding callBinding,
                final boolean throwOnFailure)
        {
            return true;
        }

        @Override
        public boolean isFixedParameters() {
            return true;
        }

        @Override public String getAllowedSignatures( SqlOperator op, String opName )
        {
            return opName + "()";
        }
    }

}
