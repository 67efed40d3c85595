/*
 * Turns a string-based filter of one source table into a "/filter/bystring" step that writes to a
 * destination table. The source, destination, expression, mode, column names and options go into
 * one Avro request. getAvroEncodedRequest reads dest_table at call time, so a rename made through
 * setOutputTableName before encoding is the name that gets sent.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.FilterByStringRequest;

import java.util.List;
import java.util.Map;

import org.apache.calcite.util.JsonBuilder;

public class FilterByStringOp extends EndpointOperatorBase {
    String dest_table;
    String expression;
    String mode;
    List<String> column_names;

    public FilterByStringOp(Integer id, EndpointOperator input, String src_table, String dest_table, String expression,
                            String mode, List<String> column_names, Map<String, String> options) {
        // This step is always built with no bind parameters, whatever the caller holds.
        super(id, input, options, false);
        inputTableNames.add(src_table);
        this.dest_table = dest_table;
        this.expression = expression;
        this.mode = mode;
        this.column_names = column_names;
    }

    @Override
    public String getEndpointOperatorName() {
        return "/filter/bystring";
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException {
        // The source table comes from index 0 of inputTableNames, the one entry the constructor
        // adds.
        FilterByStringRequest request = new FilterByStringRequest(inputTableNames.get(0), dest_table, expression, mode, column_names, options);
        byte[] encodedRequest = Avro.encode(request).array();
        return encodedRequest;
    }

    @Override
    public String getOutputTableName() {
        return dest_table;
    }

    public void setOutputTableName(String tableName) {
        dest_table = tableName;
    }

    @Override
    public String toString() {
        JsonBuilder jsonBuilder = new JsonBuilder();
        Map<String, Object> DDLInfoMap = jsonBuilder.map();
        DDLInfoMap.put("Endpoint", this.getEndpointOperatorName());
        DDLInfoMap.put("src_table", inputTableNames.get(0));
        DDLInfoMap.put("dest_table", dest_table);
        // Expression, mode and columns are left out of this JSON view, so it identifies the step
        // only by endpoint and tables.
        return jsonBuilder.toJsonString(DDLInfoMap);
    }
}
