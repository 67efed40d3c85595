/*
 * Builds a step that imports a dashboard from a file, sending the dashboard name, the first file
 * path and the options as one request. The dashboard name acts as the output table name.
 * setOutputTableName renames the dashboard, and the next encoded request uses the new name. The
 * step adds no entry to inputTableNames.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.import_reveal_dashboard_internal_request;

import java.util.List;
import java.util.Map;

import org.apache.calcite.util.JsonBuilder;

public class ImportRevealDashboardOp extends EndpointOperatorBase {

    String dashboard_name;
    List<String> file_paths;
    Map<String, String> dashboard_options;

    public ImportRevealDashboardOp(Integer id, EndpointOperator input, String dashboard_name,
                                   List<String> externalFilePaths, Map<String, String> options) {
        super(id, input, options, false);
        this.dashboard_name = dashboard_name;
        this.file_paths = externalFilePaths;
        // Keeps its own reference to the options map passed in, and the request is built from this
        // reference.
        this.dashboard_options = options;
    }

    @Override
    public void accept(EndpointOpVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String getEndpointOperatorName() {
        return "/import/reveal/dashboard";
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException {
        com.midadex.protocol.import_reveal_dashboard_internal_request importDashboardRequest = new com.midadex.protocol.import_reveal_dashboard_internal_request(
                dashboard_name, file_paths.get(0), dashboard_options);
        byte[] encodedRequest = Avro.encode(importDashboardRequest).array();
        return encodedRequest;
    }

    @Override
    public String getOutputTableName() {
        // The dashboard name serves as the output name
        return dashboard_name;
    }

    public void setOutputTableName(String outputTableName) {
        this.dashboard_name = outputTableName;
    }


    @Override
    public String toString() {
        JsonBuilder jsonBuilder = new JsonBuilder();
        Map<String, Object> executionStepMap = jsonBuilder.map();
        executionStepMap.put("Endpoint", "/import/reveal/dashboard");
        // The file path and options are left out of the JSON view.
        executionStepMap.put("Dashboard", dashboard_name);
        return jsonBuilder.toJsonString( executionStepMap );
    }

    @Override
    public boolean isPerpetualOp() {
        return false;
    }
}
