/*
 * Encodes an /alter/model request from a model name, an action, a value and options, and gives a
 * JSON summary for plan output. It produces no table.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.AlterModelRequest;

import java.util.Map;

import org.apache.calcite.util.JsonBuilder;

public class AlterModelOp extends EndpointOperatorBase {
    private final String model_name;
    private final String action;
    private final String value;
    /**
     * A raw Map holding the constructor's options, which the request and toString read.
     */
    private final Map options;


    public AlterModelOp(Integer id, EndpointOperator input, String model_name, String action, String value, Map<String, String> options) {
        super(id, input, options,false);
        this.model_name = model_name;
        this.action = action;
        this.value = value;
        this.options = options;
    }

    public String getEndpointOperatorName() {
        return "/alter/model";
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException {
        // The action and value are passed as plain strings in the order the request takes them.
        AlterModelRequest alterRequest = new AlterModelRequest(model_name, action, value, options);
        byte[] encodedRequest = Avro.encode(alterRequest).array();
        return encodedRequest;
    }

    @Override
    public String getOutputTableName() {
        // Altering a model writes no table, so there is no output name.
        return null;
    }

    public String toString() {
        JsonBuilder jsonBuilder = new JsonBuilder();
        Map<String, Object> DDLInfoMap = jsonBuilder.map();
        DDLInfoMap.put("Endpoint", "/alter/model");
        // The model name appears in the summary under the key table_name.
        DDLInfoMap.put("table_name", model_name);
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
