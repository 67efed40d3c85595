/*
 * Sends one cursor command to the server, with cursorName naming the cursor. A "fetch" operation,
 * in any letter case, becomes a /get/records/bycolumn request over every column of that name.
 * getOperatorOptions then tags the options with cursor_operation=fetch. Any other operation
 * becomes a /cursor/operations/internal request that carries the output column names, types and
 * nullability. That case reports empty operator options.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.google.common.collect.ImmutableList;
import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.GetRecordsByColumnRequest;
import com.midadex.protocol.cursor_operations_internal_request;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.util.JsonBuilder;

public class CursorOperationsOp extends EndpointOperatorBase {
    String cursorName;
    String cursorOperation;
    List<String> output_column_names;
    List<String> output_column_types;
    ByteBuffer output_column_nullable;

    public CursorOperationsOp(Integer id,
                              String cursorName,
                              String cursorOperation,
                              List<String> output_column_names,
                              List<String> output_column_types,
                              ByteBuffer output_column_nullable,
                              Map<String, String> options) {

        // A cursor step has no input operator.
        super(id, null, options, false);
        this.cursorName = cursorName;
        this.cursorOperation = cursorOperation;
        this.output_column_names = output_column_names;
        this.output_column_types = output_column_types;
        this.output_column_nullable = output_column_nullable;
    }

    @Override
    public String getEndpointOperatorName() {

        // The same case-insensitive test picks the request type in getAvroEncodedRequest and the
        // options in getOperatorOptions.
        if (cursorOperation.equalsIgnoreCase("fetch"))
            return "/get/records/bycolumn";
        else
            return "/cursor/operations/internal";
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException {
        byte[] encodedRequest;

        if (cursorOperation.equalsIgnoreCase("fetch")) {
            // Fetch reads columns "*" and sends an empty options map, not this operator's options.
            GetRecordsByColumnRequest getRecordsByColumnRequest = new GetRecordsByColumnRequest(cursorName, ImmutableList.of("*"), 0L, 0L, new HashMap<>());
            encodedRequest = Avro.encode(getRecordsByColumnRequest).array();
        } else {
            cursor_operations_internal_request cursorOperationsRequest =
                    new cursor_operations_internal_request(cursorName,
                                                           cursorOperation,
                                                           output_column_names,
                                                           output_column_types,
                                                           output_column_nullable,
                                                           options);

            encodedRequest = Avro.encode(cursorOperationsRequest).array();
        }

        return encodedRequest;
    }

    @Override
    public String getOutputTableName() {
        // No result table is produced.
        return null;
    }

    @Override
    public Map<String, String> getOperatorOptions() {
        if (cursorOperation.equalsIgnoreCase("fetch")) {
            // Writes into the stored options map and returns that same map, so callers receive the
            // live map.
            options.put("cursor_operation", "fetch");
            return options;
        } else {
            return new HashMap<>();
        }
    }

    @Override
    public String toString() {
        JsonBuilder jsonBuilder = new JsonBuilder();
        Map<String, Object> DDLInfoMap = jsonBuilder.map();
        // The endpoint shown follows the operation, so a fetch prints /get/records/bycolumn.
        DDLInfoMap.put("Endpoint", getEndpointOperatorName());
        DDLInfoMap.put("cursorName", cursorName);
        DDLInfoMap.put("inputs_list", getInputsList()); // List of input operators for diagnosis
        return jsonBuilder.toJsonString(DDLInfoMap);
    }
}
