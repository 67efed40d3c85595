/*
 * Builds an Avro-encoded request that alters an external data source, or a data sink when
 * isDataSink is set. The endpoint name and the request type both depend on that flag, and the
 * operator has no input and produces no table.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.AlterDatasinkRequest;
import com.midadex.protocol.AlterDatasourceRequest;

import java.util.Map;

import org.apache.calcite.util.JsonBuilder;

public class AlterExternalDataSourceOp extends EndpointOperatorBase {
    String name;
    Map<String, String> dataSourceProperties;
    boolean isDataSink;

    public AlterExternalDataSourceOp(Integer id,
                                     String name,
                                     Map<String, String> dataSourceProperties,
                                     Map<String, String> options,
                                     boolean isDataSink) {
        super(id, null, options, false);
        this.name = name;
        this.dataSourceProperties = dataSourceProperties;
        this.isDataSink = isDataSink;
    }

    @Override
    public String getEndpointOperatorName() {
        // The flag chosen at construction picks both this path and the request type encoded below.
        return isDataSink ? "/alter/datasink" : "/alter/datasource";
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException {
        byte[] encodedRequest;
        if (isDataSink) {
            // For a sink, a location property is renamed to destination in the caller's own map.
            // Calling this again finds only destination, so it is not moved twice.
            if (dataSourceProperties.containsKey("location")) {
                dataSourceProperties.put("destination", dataSourceProperties.get("location"));
                dataSourceProperties.remove("location");
            }
            AlterDatasinkRequest alterDataSinkRequest = new AlterDatasinkRequest(name,
                    dataSourceProperties, options);
            encodedRequest = Avro.encode(alterDataSinkRequest).array();
        } else {
            // A data source sends its properties as given, with no renaming.
            AlterDatasourceRequest alterDatasourceRequest = new AlterDatasourceRequest(name, dataSourceProperties, options);
            encodedRequest = Avro.encode(alterDatasourceRequest).array();
        }
        return encodedRequest;
    }

    @Override
    public String getOutputTableName() {
        // Altering a source or sink writes no table, so there is no output name.
        return null;
    }

    public String toString() {
        JsonBuilder jsonBuilder = new JsonBuilder();
        Map<String, Object> DDLInfoMap = jsonBuilder.map();
        DDLInfoMap.put("Endpoint", getEndpointOperatorName());
        DDLInfoMap.put("name", name);
        DDLInfoMap.put("inputs_list", getInputsList());
        return jsonBuilder.toJsonString(DDLInfoMap);
    }
}
