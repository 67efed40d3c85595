/*
 * Builds an export step that sends the records of one table either to external files or to a
 * remote table. The choice depends on whether a remote query or a "remote_table" option was
 * supplied. getEndpointOperatorName and getAvroEncodedRequest apply the same test, so the endpoint
 * path and the encoded request body agree. The constructor adds the source table as the only entry
 * in inputTableNames, and every other method reads it back from index 0.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.ExportRecordsToFilesRequest;
import com.midadex.protocol.ExportRecordsToTableRequest;

import java.util.List;
import java.util.Map;

import org.apache.calcite.util.JsonBuilder;

public class ExportRecordsOp extends EndpointOperatorBase {
    /**
     * A file export sends only the first path, so further entries have no effect on the request.
     */
    List<String> externalFilePaths;
    String remoteQuery;

    public ExportRecordsOp(Integer id, EndpointOperator input, String tableName, String remoteQuery,
                           List<String> externalFilePaths, Map<String, String> options, boolean isParametrized) {
        super(id, input, options, isParametrized);
        inputTableNames.add(tableName);
        this.externalFilePaths = externalFilePaths;
        this.remoteQuery = remoteQuery;
    }

    @Override
    public void accept(EndpointOpVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String getEndpointOperatorName() {
        return ((remoteQuery == null) && (options.get("remote_table") == null) ? "/export/records/tofiles" : "/export/records/totable");
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException {
        byte[] encodedRequest;
        // Must stay in step with the test in getEndpointOperatorName. The file branch reads
        // externalFilePaths.get(0), so an empty list throws IndexOutOfBoundsException here, and a
        // null list throws NullPointerException.
        if(remoteQuery == null && options.get("remote_table") == null) {
            ExportRecordsToFilesRequest exportFilesRequest = new ExportRecordsToFilesRequest(inputTableNames.get(0), externalFilePaths.get(0), options);
            encodedRequest = Avro.encode(exportFilesRequest).array();
        }
        else {
            // For exporting to a remote table
            com.midadex.protocol.ExportRecordsToTableRequest exportTableRequest = new com.midadex.protocol.ExportRecordsToTableRequest(
                    inputTableNames.get(0), remoteQuery, options);
            encodedRequest = Avro.encode(exportTableRequest).array();
        }
        return encodedRequest;
    }

    @Override
    public String getOutputTableName() {
        // For exporting to a table, we always use the same table name that is it is constructed with
        // rather than setting a output table name.
        return inputTableNames.get(0);
    }

    @Override
    public String toString() {
        JsonBuilder jsonBuilder = new JsonBuilder();
        Map<String, Object> executionStepMap = jsonBuilder.map();
        executionStepMap.put("Endpoint", getEndpointOperatorName());
        // The JSON view carries only the endpoint and the source table, not the file path, remote
        // query or options.
        executionStepMap.put("tableName_", inputTableNames.get(0));
        return jsonBuilder.toJsonString( executionStepMap );
    }

}
