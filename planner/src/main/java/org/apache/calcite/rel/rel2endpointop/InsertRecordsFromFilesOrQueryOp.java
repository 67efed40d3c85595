/*
 * Builds a step that loads records into a target table either from external files or from a remote
 * query. The constructor decides once, by whether options holds a "remote_query" key. Both
 * branches send the target table, a null third argument, the create-table options and the full
 * options map. The query branch takes its query text from that same options map.
 * getOperatorOptions does not return the stored options, only a new map with "error_if_exists"
 * when that flag was set.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.InsertRecordsFromFilesRequest;
import com.midadex.protocol.InsertRecordsFromQueryRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.util.JsonBuilder;

public class InsertRecordsFromFilesOrQueryOp extends EndpointOperatorBase {

    public List<String> externalFilePaths;
    public Map<String, String> createTableOptions;
    boolean errorIfExists;
    boolean isRemoteQuery;

    public InsertRecordsFromFilesOrQueryOp(Integer id, EndpointOperator input, String tableName,
                                           List<String> externalFilePaths, Map<String, String> createTableOptions,
                                           Map<String, String> options, boolean isParametrized, boolean errorIfExists) {
        super(id, input, options, isParametrized);
        inputTableNames.add(tableName);
        this.externalFilePaths = externalFilePaths;
        this.createTableOptions = createTableOptions;
        this.errorIfExists = errorIfExists;
        // options must be non-null or containsKey throws NullPointerException. The choice is fixed
        // here, so later changes to options do not switch the endpoint.
        this.isRemoteQuery = options.containsKey("remote_query");
    }

    @Override
    public void accept(EndpointOpVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String getEndpointOperatorName() {
        return isRemoteQuery ? "/insert/records/fromquery" : "/insert/records/fromfiles";
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException {
        byte[] encodedRequest;
        if (isRemoteQuery) {
            com.midadex.protocol.InsertRecordsFromQueryRequest insertRecord = new com.midadex.protocol.InsertRecordsFromQueryRequest(
                    inputTableNames.get(0), options.get("remote_query"), null, createTableOptions, options);
            encodedRequest = Avro.encode(insertRecord).array();
        } else {
            // The whole path list is sent, unlike the single-path export and dashboard import in
            // this package.
            InsertRecordsFromFilesRequest insertRecord = new InsertRecordsFromFilesRequest(
                    inputTableNames.get(0), externalFilePaths, null, createTableOptions, options);
            encodedRequest = Avro.encode(insertRecord).array();
        }
        return encodedRequest;
    }

    @Override
    public String getOutputTableName() {
        // The target table is always the one this operator was constructed with
        return inputTableNames.get(0);
    }

    @Override
    public Map<String, String> getOperatorOptions() {
        // A new map on every call, empty when errorIfExists is false, with none of the base
        // options in it.
        Map<String, String> optionsMap = new HashMap<String, String>();
        if (errorIfExists) {
            optionsMap.put("error_if_exists", "true");
        }
        return optionsMap;
    }

    public void setOutputTableName(String outputTableName) {
        // Replaces index 0, the target table added by the constructor, so both encoding and
        // getOutputTableName see the new name.
        inputTableNames.set(0, outputTableName);
    }


    @Override
    public String toString() {
        JsonBuilder jsonBuilder = new JsonBuilder();
        Map<String, Object> executionStepMap = jsonBuilder.map();
        executionStepMap.put("Endpoint", "/insert/records/fromfiles");
        executionStepMap.put("tableName_", inputTableNames.get(0));
        return jsonBuilder.toJsonString(executionStepMap);
    }

    @Override
    public boolean isPerpetualOp() {
        String is_subscribe = options.get("subscribe");
        // Perpetual only when "subscribe" is "true" in any letter case. A missing key gives false.
        return (is_subscribe != null && is_subscribe.equalsIgnoreCase("true"));
    }
}
