/*
 * Describes one join step of an execution plan as a request to the /create/jointable endpoint. The
 * constructor records the output join table, the source tables, the column and expression lists
 * and the plan node, and makes the source tables the operator's input table names. getJoinRequest
 * turns these into a CreateJoinTableRequest, and getAvroEncodedRequest serializes that request to
 * bytes. getOperatorOptions adds distribution and query metadata to the options map kept by the
 * base class. The setters let the planner rename the output table or swap the column list before
 * the request is built.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.CreateJoinTableRequest;

import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.util.JsonBuilder;

public class JoinOp extends EndpointOperatorBase
{
    /**
     * Optional; when null, no expected result distribution is added to the operator options.
     */
    private final TalrotixRelDistributionContext relDistributionContext;
    private final RelNode joinNode;
    String joinTableName;
    List<String> tableNames;
    List<String> columnNames;
    List<String> expressions;
    /**
     * Held only to be handed out by getFieldMap; nothing else in this class reads it.
     */
    Map<Integer, String> fieldMap;
    public JoinOp(Integer id, List<EndpointOperator> inputs, List<EndpointOperator> ssqInputs, String joinTableName, List<String> tableNames,
                  List<String> columnNames, List<String> expressions,
                  Map<String, String> options, Map<Integer, String> fieldMap, boolean isParametrized,
                  TalrotixRelDistributionContext relDistributionContext, RelNode joinNode)
    {
        super(id, inputs, ssqInputs, options,isParametrized );
        this.joinTableName = joinTableName;
        this.tableNames = tableNames;
        this.columnNames = columnNames;
        this.expressions = expressions;
        this.fieldMap = fieldMap;
        // Written after the base constructor, so it replaces any "ttl" the caller put in options.
        this.options.put("ttl", "-1");
        this.relDistributionContext = relDistributionContext;
        this.joinNode = joinNode;
        // Assigns the same list object, so later changes to tableNames also show up in
        // inputTableNames.
        this.inputTableNames = this.tableNames;
    }

    @Override
    public void accept( EndpointOpVisitor visitor )
    {
        visitor.visit( this );
    }
    public CreateJoinTableRequest getJoinRequest()
    {
        // Only the column names pass through fixUpKiFunctions; expressions and options go into the
        // request as stored. Because columnNames is read at call time, a setColumnNames call made
        // before this point changes the request.
        List<String> prunedColumnNames = EndpointOpUtil.fixUpKiFunctions(columnNames);
        CreateJoinTableRequest joinTableRequest = new CreateJoinTableRequest( joinTableName, tableNames, prunedColumnNames, expressions, options );
        return joinTableRequest;
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException
    {
        byte[] encodedRequest = Avro.encode(getJoinRequest() ).array();
        return encodedRequest;
    }

    @Override
    public String getEndpointOperatorName()
    {
        return "/create/jointable";
    }

    public Map<Integer, String> getFieldMap()
    {
        return  fieldMap;
    }

    @Override
    public Map<String, String> getOperatorOptions()
    {
        // The base call fills operatorOptions, which this method then extends and returns, so the
        // base call must come first.
        super.getOperatorOptions();

        if ( relDistributionContext != null ) {
            // The distribution text is rendered against whatever column names are current at this
            // call.
            operatorOptions.put( "expected_result_distribution", relDistributionContext.toString( columnNames ) );
        }

        // Set additional query metadata.
        EndpointOpUtil.initQueryMetadata( joinNode, operatorOptions );

        return operatorOptions;
    }

    @Override
    public String getOutputTableName()
    {
        return joinTableName;
    }

    public void setOutputTableName( String tableName)
    {
        this.joinTableName = tableName;
    }

    public void setColumnNames( List<String> column_names)
    {
        this.columnNames = column_names;
    }

    public String toString()
    {
        JsonBuilder jsonBuilder = new JsonBuilder();
        Map<String, Object> executionStepMap = jsonBuilder.map();
        executionStepMap.put("Endpoint", "/create/jointable");
        executionStepMap.put("Step number", this.id );
        executionStepMap.put("joinTableName", joinTableName );
        executionStepMap.put("tableNames", tableNames);
        executionStepMap.put("columnNames", columnNames);
        executionStepMap.put("expressions", expressions);

        // Options are written to the JSON only when there is at least one entry.
        if (options != null && options.size() > 0) {
            executionStepMap.put( "options", options );
        }

        executionStepMap.put("inputs_list", getInputsList());
        return (jsonBuilder.toJsonString( executionStepMap ));
    }
}
