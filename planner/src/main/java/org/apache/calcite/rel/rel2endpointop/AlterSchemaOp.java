/*
 * Encodes an /alter/schema request from a schema name, an action, a value and the base class's
 * options, and gives a JSON summary. It produces no table.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.AlterSchemaRequest;

import java.util.Map;

import org.apache.calcite.util.JsonBuilder;

public class AlterSchemaOp extends EndpointOperatorBase {
    private final String schema_name;
    private final String action;
    private final String value;


    /**
     * Options are kept only by the base class; the request below reads that inherited map.
     */
    public AlterSchemaOp(Integer id, EndpointOperator input, String schema_name, String action, String value, Map<String, String> options) {
        super(id, input, options,false);
        this.schema_name = schema_name;
        this.action = action;
        this.value = value;
    }

    public String getEndpointOperatorName() {
        return "/alter/schema";
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException {
        // The action and value are passed as plain strings, with no checks.
        AlterSchemaRequest alterSchemaRequest = new AlterSchemaRequest(schema_name, action, value, options);
        byte[] encodedRequest = Avro.encode(alterSchemaRequest).array();
        return encodedRequest;
    }

    @Override
    public String getOutputTableName() {
        // Altering a schema writes no table, so there is no output name.
        return null;
    }

    public String toString() {
        JsonBuilder jsonBuilder = new JsonBuilder();
        Map<String, Object> DDLInfoMap = jsonBuilder.map();
        DDLInfoMap.put("Endpoint", "/alter/schema");
        DDLInfoMap.put("schema_name", schema_name);
        DDLInfoMap.put("action", action);
        DDLInfoMap.put("value", value);
        // Options are shown only when there are some.
        if (options != null && options.size() > 0) {
            DDLInfoMap.put("options", options);
        }
        DDLInfoMap.put("inputs_list", getInputsList());
        return jsonBuilder.toJsonString(DDLInfoMap);
    }
}
