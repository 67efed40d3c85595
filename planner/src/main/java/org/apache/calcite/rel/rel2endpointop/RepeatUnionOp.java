/*
 * Describes a repeated union step sent to /repeat/union. The output table of the first input seeds
 * the request, iterativeQuery is the query to repeat, and the result goes to outputTableName. The
 * output table name can be changed with setOutputTableName before encoding, and the step always
 * reports a materialized result.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.repeat_union_internal_request;

import java.util.List;
import java.util.Map;

import org.apache.calcite.util.JsonBuilder;

public class RepeatUnionOp extends EndpointOperatorBase
{
    String iterativeQuery;
    String outputTableName;

    public RepeatUnionOp(Integer id, List<EndpointOperator> inputs, String iterativeQuery, String outputTableName, Map<String, String> options, boolean isParametrized)
    {
        super(id, inputs, (List<EndpointOperator>) null, options, isParametrized );
        this.iterativeQuery = iterativeQuery;
        this.outputTableName = outputTableName;
    }

    @Override
    public void accept( EndpointOpVisitor visitor )
    {
        visitor.visit( this );
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException
    {
        // Needs at least one input, and only inputs.get(0) is read. Its output table name is
        // looked up at encoding time, so an upstream rename made before this call is picked up.
        repeat_union_internal_request repeatUnionRequest = new repeat_union_internal_request( inputs.get(0).getOutputTableName(), iterativeQuery, outputTableName, -1, options );
        byte[] encodedRequest = Avro.encode(repeatUnionRequest ).array();
        return encodedRequest;
    }

    public String getEndpointOperatorName()
    {
        return "/repeat/union";
    }

    public String getOutputTableName() {
        return this.outputTableName;
    }

    public boolean isMaterialized()
    {
        return true;
    }

    public void setOutputTableName( String outputTableName )
    {
        this.outputTableName = outputTableName;
    }

    public String toString()
    {
        JsonBuilder jsonBuilder = new JsonBuilder();
        Map<String, Object> executionStepMap = jsonBuilder.map();
        executionStepMap.put("Endpoint", "/repeat/union");
        executionStepMap.put("Step number", this.id );

        // Options are written even when null or empty, unlike the join step's JSON.
        executionStepMap.put("options", options);

        executionStepMap.put("inputs_list", getInputsList());
        return (jsonBuilder.toJsonString( executionStepMap ));
    }

}
