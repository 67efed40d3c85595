/*
 * Encodes an /alter/resourcegroup request from a group name, per-tier attribute maps, a ranking,
 * the name of a neighbouring group and options. It has no input operators and produces no table.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.AlterResourceGroupRequest;

import java.util.Map;

import org.apache.calcite.util.JsonBuilder;

public class AlterResourceGroupOp extends EndpointOperatorBase {
    private final String resourceGroupName;
    private final String ranking;
    private final String adjoiningResourceGroupName;
    /**
     * Outer keys are tiers and inner maps hold each tier's attributes; the map is sent as given.
     */
    private final Map<String, Map<String, String>> tierAttributes;

    public AlterResourceGroupOp(Integer id, String resourceGroupName, String ranking,
                                String adjoiningResourceGroupName, Map<String, Map<String, String>> tierAttributes,
                                Map<String, String> options) {
        // There is no input operator, and the statement is never parameterized.
        super(id, null, options, false);
        this.resourceGroupName = resourceGroupName;
        this.ranking = ranking;
        this.adjoiningResourceGroupName = adjoiningResourceGroupName;
        this.tierAttributes = tierAttributes;
    }

    @Override
    public String getEndpointOperatorName() {
        return "/alter/resourcegroup";
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException {
        // The request takes tierAttributes before ranking and adjoiningResourceGroupName, an order
        // different from the constructor's.
        AlterResourceGroupRequest alterResourceGroupRequest = new AlterResourceGroupRequest(resourceGroupName,
                tierAttributes,
                ranking,
                adjoiningResourceGroupName,
                options);
        byte[] encodedRequest = Avro.encode(alterResourceGroupRequest).array();
        return encodedRequest;
    }

    @Override
    public String getOutputTableName() {
        // Altering a resource group writes no table, so there is no output name.
        return null;
    }

    public String toString() {
        JsonBuilder jsonBuilder = new JsonBuilder();
        Map<String, Object> DDLInfoMap = jsonBuilder.map();
        DDLInfoMap.put("Endpoint", "/alter/resourcegroup");
        DDLInfoMap.put("name", resourceGroupName);
        // Only the group name and inputs are summarised; ranking and tier attributes are left out.
        DDLInfoMap.put("inputs_list", getInputsList());
        return jsonBuilder.toJsonString(DDLInfoMap);
    }

}
