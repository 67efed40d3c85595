/*
 * Encodes an /alter/system/properties request carrying a map of property names to values together
 * with options. It has no input operators and produces no table.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.AlterSystemPropertiesRequest;

import java.util.Map;

import org.apache.calcite.util.JsonBuilder;

public class AlterSystemProperties extends EndpointOperatorBase {
    private final Map<String, String> sysProps;
    /**
     * Holds the same map passed to the base class; the request and toString read this field.
     */
    private final Map<String, String> options;


    public AlterSystemProperties(Integer id, Map<String, String> sysProps, Map<String, String> options) {
        super(id, null, options, false);
        this.sysProps = sysProps;
        this.options = options;
    }

    public String getEndpointOperatorName() {
        return "/alter/system/properties";
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException {
        // Both maps are sent as given, with no filtering or checks.
        AlterSystemPropertiesRequest alterRequest = new AlterSystemPropertiesRequest(sysProps, options);
        byte[] encodedRequest = Avro.encode(alterRequest).array();
        return encodedRequest;
    }

    @Override
    public String getOutputTableName() {
        // Changing system properties writes no table, so there is no output name.
        return null;
    }

    public String toString() {
        JsonBuilder jsonBuilder = new JsonBuilder();
        Map<String, Object> DDLInfoMap = jsonBuilder.map();
        DDLInfoMap.put("Endpoint", "/alter/system/properties");
        DDLInfoMap.put("properties", sysProps);
        // Options are written to the summary even when the map is empty.
        DDLInfoMap.put("options", options);
        return jsonBuilder.toJsonString(DDLInfoMap);
    }
}
