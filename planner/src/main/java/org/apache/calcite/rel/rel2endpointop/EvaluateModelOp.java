/*
 * Describes a model evaluation that reads one source table and writes a destination table, and
 * carries the model name, replica count and deployment mode. The source is held as entry 0 of
 * inputTableNames, so table renames apply to it. The destination is a separate field, exposed as
 * the output table and changeable through setOutputTableName. The encoded request and the JSON
 * from toString read the same fields.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.EvaluateModelRequest;

import java.util.Map;

import org.apache.calcite.util.JsonBuilder;

public class EvaluateModelOp  extends EndpointOperatorBase {
    String model;
    Integer num_replica;
    String dest_table;
    String deployment_mode;

    public EvaluateModelOp( Integer id, EndpointOperator input, String model, Integer num_replica, String src_table, String dest_table, String deployment_mode, Map<String,String> options ) {
        // At most one input; the options are copied into the operator's own map.
        super( id, input, options,false );
        this.model = model;
        this.num_replica = num_replica;
        // As the first entry added, the source table sits at index 0, which the request and
        // toString read.
        this.inputTableNames.add( src_table );
        this.dest_table = dest_table;
        this.deployment_mode = deployment_mode;
    }

    @Override
    public String getEndpointOperatorName() {
        return "/evaluate/model";
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException {
        // The deployment mode goes before the source and destination tables in this constructor
        // call.
        EvaluateModelRequest request = new EvaluateModelRequest( model, num_replica, deployment_mode, inputTableNames.get( 0 ), dest_table, options  );
        byte[] encodedRequest = Avro.encode( request ).array();
        return encodedRequest;
    }

    @Override
    public String getOutputTableName() {
        return dest_table;
    }

    public void setOutputTableName(String tableName) {
        // Later calls to getAvroEncodedRequest, getOutputTableName and toString see the new name,
        // because each reads dest_table.
        dest_table = tableName;
    }

    @Override
    public String toString() {
        JsonBuilder jsonBuilder = new JsonBuilder();
        Map<String, Object> DDLInfoMap = jsonBuilder.map();
        // Same path as getEndpointOperatorName returns.
        DDLInfoMap.put( "Endpoint", "/evaluate/model" );
        DDLInfoMap.put( "model", model );
        DDLInfoMap.put( "num_replica", num_replica );
        DDLInfoMap.put( "deployment_mode", deployment_mode);
        DDLInfoMap.put( "src_table", inputTableNames.get(0) );
        DDLInfoMap.put( "dest_table", dest_table );

        return jsonBuilder.toJsonString( DDLInfoMap );
    }
}
