/*
 * Plans a /show/graph request for a graph name, where "*" is sent as an empty name. The encoded
 * request carries the name and the operator options. getOperatorOptions carries only the describe
 * flag, and the step reports no output table name.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.ShowGraphRequest;

import java.util.HashMap;
import java.util.Map;

import org.apache.calcite.util.JsonBuilder;

public class ShowGraphOp extends EndpointOperatorBase
{
    String name;
    boolean isDescribe;

    public ShowGraphOp(Integer id, EndpointOperator input, String name, boolean isDescribe, Map<String, String> optionsMap)
    {
        super(id, input, optionsMap, false);
        this.name = name;
        this.isDescribe = isDescribe;
    }

    @Override
    public String getEndpointOperatorName()
    {
        return "/show/graph";
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException          
    {
        // This overwrites the field itself. For example, "*" becomes "" here, a repeat call keeps
        // "", and toString afterwards shows an empty graph_name.
        name = name.equals("*") ? "" : name;
        ShowGraphRequest showGraphRequest = new ShowGraphRequest(name, options);
        byte[] encodedRequest = Avro.encode(showGraphRequest).array();
        return encodedRequest;
    }

    @Override
    public Map<String, String> getOperatorOptions() {
        Map<String, String> optionsMap = new HashMap<>();
        if (isDescribe) {
            optionsMap.put("is_describe", "true");
        }

        return optionsMap;
    }

    @Override
    public String getOutputTableName()
    {
        // Returns no output table name for this step.
        return null;
    }

    @Override
    public String toString()
    {
        JsonBuilder jsonBuilder = new JsonBuilder();
        Map<String,Object> DDLInfoMap = jsonBuilder.map();
        DDLInfoMap.put("Endpoint", "/show/graph");
        DDLInfoMap.put("graph_name", name);

        return jsonBuilder.toJsonString(DDLInfoMap);
    }
}
