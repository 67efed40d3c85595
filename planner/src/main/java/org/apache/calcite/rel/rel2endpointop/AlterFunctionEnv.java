/*
 * Builds and Avro-encodes an /alter/environment request from an environment name, an action, a
 * package string and options, with one optional input operator. It produces no table.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.AlterEnvironmentRequest;

import java.util.Map;

import org.apache.calcite.util.JsonBuilder;

public class AlterFunctionEnv extends EndpointOperatorBase {
    String env_name;
    String action;
    String pkgs;
    /**
     * Holds the same map passed to the base class; the request below reads this field.
     */
    Map<String, String> options;

    public AlterFunctionEnv(Integer id, EndpointOperator input, String env_name, String action, String pkgs, Map<String, String> options) {
        super(id, input, options, false);
        this.env_name = env_name;
        this.action = action;
        this.pkgs = pkgs;
        this.options = options;
    }

    @Override
    public String getEndpointOperatorName() {
        return "/alter/environment";
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException {
        // The four values are sent in this order, exactly as they were given to the constructor.
        AlterEnvironmentRequest alter_env_req = new AlterEnvironmentRequest(env_name, action, pkgs, options);
        byte[] encodedRequest = Avro.encode(alter_env_req).array();
        return encodedRequest;
    }

    @Override
    public String getOutputTableName() {
        // Changing an environment creates no table, so there is no output name.
        return null;
    }

    public String toString() {
        JsonBuilder jsonBuilder = new JsonBuilder();
        Map<String, Object> DDLInfoMap = jsonBuilder.map();
        DDLInfoMap.put("Endpoint", "/alter/environment");
        DDLInfoMap.put("inputs_list", getInputsList());
        return jsonBuilder.toJsonString(DDLInfoMap);
    }
}
