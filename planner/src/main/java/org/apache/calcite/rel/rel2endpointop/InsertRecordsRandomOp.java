/*
 * Describes a request to /insert/records/random that fills the table produced by an upstream
 * operator with a given number of generated rows. The table name is read from the input at
 * construction. getAvroEncodedRequest sends that name with the row count and the per-name numeric
 * settings.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.InsertRecordsRandomRequest;

import java.util.Map;

import org.apache.calcite.util.JsonBuilder;

public class InsertRecordsRandomOp extends EndpointOperatorBase
{
    String tableName;
    /**
     * Keyed by name, each value a map of named doubles; this field is what the request sends, not
     * the base string options.
     */
    Map<String, Map<String,Double> > options;
    long count;

    public InsertRecordsRandomOp( Integer id, EndpointOperator input, long count, Map<String, Map<String,Double> > options, boolean isParametrized)
    {
        // The cast picks the base constructor that takes string options and passes null for them.
        super(id, input, (Map<String, String>)null, isParametrized);
        this.count = count;
        // Read once, so input must be non-null here, and a later rename of the input's output
        // table is not seen.
        this.tableName = input.getOutputTableName();
        this.options = options;
    }

    @Override
    public void accept( EndpointOpVisitor visitor )
    {
        visitor.visit( this );
    }

    @Override
    public String getEndpointOperatorName()
    {
        return "/insert/records/random";
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException
    {
        InsertRecordsRandomRequest insertRecordsRandomRequest = new InsertRecordsRandomRequest( tableName, count, options );
        byte[] encodedRequest = Avro.encode(insertRecordsRandomRequest ).array();
        return encodedRequest;
    }

    @Override
    public String getOutputTableName()
    {
        return tableName;
    }

    public String toString()
    {
        JsonBuilder jsonBuilder = new JsonBuilder();
        Map<String, Object> executionStepMap = jsonBuilder.map();
        executionStepMap.put("Endpoint", "/insert/records/random");
        executionStepMap.put("tableName_", tableName  );
        executionStepMap.put("inputs_list", getInputsList());
        return (jsonBuilder.toJsonString( executionStepMap ));
    }
}
