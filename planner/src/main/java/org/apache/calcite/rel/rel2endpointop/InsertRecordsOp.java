/*
 * Wraps an insert of in-memory rows into one table as a call to /insert/records. The target table
 * is both the first input table name and the output table. getAvroEncodedRequest first builds a
 * plain InsertRecordsRequest and then repacks its data, Avro-encoded, into a
 * RawInsertRecordsRequest, which is the request that gets serialized.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.InsertRecordsRequest;
import com.midadex.protocol.RawInsertRecordsRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.util.JsonBuilder;

public class InsertRecordsOp extends EndpointOperatorBase
{
    List<Object> data;
    String columnsList;
    public InsertRecordsOp(Integer id, EndpointOperator input, String table_name, List<Object> data, Map<String, String> options, String columnsList, boolean isParametrized)
    {
        super(id, input, options, isParametrized);
        this.inputTableNames.add(table_name);
        this.data = data;
        this.columnsList = columnsList;
        // Added after the base constructor, so it overrides a caller-supplied value for this key.
        this.options.put("return_individual_errors", "true");
    }

    @Override
    public void accept( EndpointOpVisitor visitor )
    {
        visitor.visit( this );
    }

    @Override
    public String getEndpointOperatorName()
    {
        return "/insert/records";
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException
    {
        InsertRecordsRequest insertRecord = new InsertRecordsRequest( inputTableNames.get(0), data, options );

        // Wrap the Avro-encoded record data in a raw insert request
        RawInsertRecordsRequest newInsertRecord = new RawInsertRecordsRequest( insertRecord.getTableName(), Avro.encode(insertRecord.getData() ), null, null, insertRecord.getOptions());
        // The row data was already encoded inside the raw request; here the whole raw request is
        // encoded once more.
        byte[] encodedRequest = Avro.encode(newInsertRecord ).array();
        return encodedRequest;
    }

    @Override
    public Map<String, String> getOperatorOptions()
    {
        // Starts from an empty map rather than the base options, so the only possible entry is
        // columns_list; a null or empty columnsList gives an empty map.
        Map<String, String> requestOptions = new HashMap<String,String>();
        if(columnsList != null && !columnsList.isEmpty())
            requestOptions.put("columns_list", columnsList);
        return requestOptions;
    }

    @Override
    public String getOutputTableName()
    {
        return inputTableNames.get(0);
    }

    public String toString()
    {
        JsonBuilder jsonBuilder = new JsonBuilder();
        Map<String, Object> executionStepMap = jsonBuilder.map();
        executionStepMap.put("Endpoint", "/insert/records");
        // The JSON lists the rows themselves, so its size grows with the data.
        executionStepMap.put("tableName_", inputTableNames.get(0) );
        executionStepMap.put("data", data);
        executionStepMap.put("inputs_list", getInputsList());
        return (jsonBuilder.toJsonString( executionStepMap ));
    }
}
