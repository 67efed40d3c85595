/*
 * Plans a /show/environment request for a named function environment. The encoded request holds
 * the environment name and the operator options. getOperatorOptions returns a separate map: it is
 * empty for a plain show, and for a describe it holds is_describe=true plus every operator option.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.ShowEnvironmentRequest;

import java.util.HashMap;
import java.util.Map;

import org.apache.calcite.util.JsonBuilder;

public class ShowFunctionEnvOp extends EndpointOperatorBase
{
    String env_name;
    boolean is_describe;

    public ShowFunctionEnvOp(Integer id, EndpointOperator input, String env_name, boolean is_describe, Map<String, String> options)
    {
        super(id, input, options, false);
        this.env_name = env_name;
        this.is_describe = is_describe;
    }

    @Override
    public String getEndpointOperatorName()
    {
        return "/show/environment";
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException
    {
        ShowEnvironmentRequest show_func_env_req = new ShowEnvironmentRequest(env_name, options);
        byte[] encodedRequest = Avro.encode(show_func_env_req).array();
        return encodedRequest;
    }

    @Override
    public Map<String, String> getOperatorOptions() {
        Map<String, String> requestOptions = new HashMap<>();
        if (is_describe) {
            requestOptions.put("is_describe", "true");
            // Operator options are copied only in the describe case, after the flag, so an
            // is_describe key among them would overwrite the flag.
            requestOptions.putAll(options);
        }

        return requestOptions;
    }

    @Override
    public String getOutputTableName()
    {
        // Reports the environment name as the output name.
        return env_name;
    }

    @Override
    public String toString()
    {
        // The JSON shows only the endpoint and the inputs list, not the environment name.
        JsonBuilder jsonBuilder = new JsonBuilder();
        Map<String, Object> DDLInfoMap = jsonBuilder.map();
        DDLInfoMap.put("Endpoint", "/show/environment");
        DDLInfoMap.put("inputs_list", getInputsList());
        return jsonBuilder.toJsonString(DDLInfoMap);
    }

}
