/*
 * Describes a step that fetches chosen columns of one table with an offset, a limit and an
 * encoding. Offset and limit stay strings so they can hold bind-variable markers.
 * getAvroEncodedRequest substitutes placeholder numbers for any value containing "KI_BIND_VAR".
 * getOperatorOptions records the original text under "limit_bind_var" and "offset_bind_var", so
 * the marker still travels with the step. The column list passes through
 * EndpointOpUtil.fixUpKiFunctions before it is sent.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.google.common.collect.ImmutableList;
import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.GetRecordsByColumnRequest;

import java.util.List;
import java.util.Map;

import org.apache.calcite.util.JsonBuilder;

public class GetRecordsByColumnOp extends EndpointOperatorBase {

    List<String> column_names;
    /**
     * Each value holds either a decimal number string or text containing "KI_BIND_VAR". Anything
     * else makes Long.parseLong throw NumberFormatException at encoding time, and a null value
     * throws NullPointerException from contains.
     */
    String limit;
    String offset;
    String encoding;

    public GetRecordsByColumnOp(Integer id, EndpointOperator input, List<EndpointOperator> ssqInputs, String table_name,
                                List<String> column_names, String limit, String offset, String encoding,
                                Map<String, String> options, boolean isParametrized) {
        super(id, input == null ? null : ImmutableList.of(input), ssqInputs, options, isParametrized);
        inputTableNames.add(table_name);
        this.column_names = column_names;
        this.limit = limit;
        this.offset = offset;
        this.encoding = encoding;
    }

    @Override
    public void accept(EndpointOpVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException {
        // Only the request sees the adjusted column list; getColumn_names and toString still
        // return the list as given.
        List<String> prunedColumns = EndpointOpUtil.fixUpKiFunctions(column_names);
        // Bind variables in offset/limit are replaced by placeholder values here
        GetRecordsByColumnRequest getRecordsByColumnRequest = new GetRecordsByColumnRequest(getTable_name(),
                prunedColumns,
                offset.contains("KI_BIND_VAR") ? 0 : Long.parseLong(offset),
                limit.contains("KI_BIND_VAR") ? -9999 : Long.parseLong(limit),
                encoding, options);
        byte[] encodedRequest = Avro.encode(getRecordsByColumnRequest).array();
        return encodedRequest;
    }

    @Override
    public String getEndpointOperatorName() {
        return "/get/records/bycolumn";
    }

    public String getTable_name() {
        return inputTableNames.get(0);
    }

    public List<String> getColumn_names() {
        return column_names;
    }

    public String getFilterExpression() {
        // Returns null when the options hold no "expression" entry.
        return options.get("expression");
    }

    @Override
    public Map<String, String> getOperatorOptions() {
        // Runs the base version first, then adds the marker entries to the inherited
        // operatorOptions map, so they sit on top of whatever the base put there.
        super.getOperatorOptions();
        if(limit.contains("KI_BIND_VAR")) {operatorOptions.put("limit_bind_var", limit);}
        if(offset.contains("KI_BIND_VAR")) {operatorOptions.put("offset_bind_var", offset);}
        return operatorOptions;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    @Override
    public String toString() {
        JsonBuilder jsonBuilder = new JsonBuilder();
        Map<String, Object> executionStepMap = jsonBuilder.map();

        executionStepMap.put("Endpoint", "/get/records/bycolumn");
        executionStepMap.put("Step number", id);
        executionStepMap.put("tableName", getTable_name());
        executionStepMap.put("columnNames", column_names);
        executionStepMap.put("offset", offset);
        executionStepMap.put("limit", limit);
        executionStepMap.put("encoding", encoding);
        if(options != null && options.size() > 0)
            executionStepMap.put("options", options);
        executionStepMap.put("inputs_list", getInputsList());

        return jsonBuilder.toJsonString( executionStepMap );
    }

}
