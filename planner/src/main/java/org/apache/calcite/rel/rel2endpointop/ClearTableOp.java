package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.ClearTableRequest;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.apache.calcite.util.JsonBuilder;

/**
 * A ClearTableOp instance represents the operation of dropping a table
 * through the /clear/table endpoint, optionally as a cascading drop.
 */
public class ClearTableOp extends EndpointOperatorBase {
    /**
     * The table to be dropped.
     */
    String table_name;

    /**
     * Whether the drop cascades.
     */
    boolean cascade;

    /**
     * Whether the table is a collection.
     */
    boolean is_collection;

    /**
     * Whether the table is replaceable.
     */
    boolean is_replaceable;

    /**
     * Constructs a new ClearTableOp
     * @param id ID of the operator
     * @param input EndpointOperator that is input to this operator
     * @param table_name Name of the table that needs to be dropped
     * @param options Options required for the operator
     * @param is_collection Whether the table is a collection
     * @param cascade Whether the drop cascades
     */
    public ClearTableOp(Integer id,
                        EndpointOperator input,
                        String table_name,
                        Map<String, String> options,
                        boolean is_collection,
                        boolean cascade) {
        // A drop is never parametrized.
        super(id, input, options,false);
        this.table_name = table_name;
        this.is_collection = is_collection;
        this.cascade = cascade;
        this.is_replaceable = false;
    }

    /**
     * Constructs a ClearTableOp with a replaceable flag.
     * @param id ID of the operator
     * @param input EndpointOperator that is input to this operator
     * @param table_name Name of the table that needs to be dropped
     * @param options Options required for the operator
     * @param is_collection Whether the table is a collection
     * @param cascade Whether the drop cascades
     * @param replaceable Whether the table is replaceable
     */
    public ClearTableOp(Integer id,
                        EndpointOperator input,
                        String table_name,
                        Map<String, String> options,
                        boolean is_collection,
                        boolean cascade,
                        boolean replaceable) {
        super(id, input, options,false);
        this.table_name = table_name;
        this.is_collection = is_collection;
        this.cascade = cascade;
        this.is_replaceable = replaceable;
    }

    @Override
    public void accept(EndpointOpVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String getEndpointOperatorName() {
        return "/clear/table";
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException {
        ByteBuffer encodedRequestByteBuffer;

        // "cascade" is put into this.options itself, so it stays set after the request is encoded.
        if (cascade)
            options.put("cascade","true");

        ClearTableRequest clearTableRequest = new ClearTableRequest(table_name, "", options);
        encodedRequestByteBuffer = Avro.encode(clearTableRequest);

        byte[] encodedRequest = encodedRequestByteBuffer.array();

        return encodedRequest;
    }

    @Override
    public Map<String, String> getOperatorOptions() {
        // Built fresh from the flags, not from options. Flags that are false are left out rather
        // than sent as "false".
        Map<String, String> optionsMap = new HashMap<>();

        if (is_collection)
            optionsMap.put("is_collection", "true");

        if (cascade)
            optionsMap.put("cascade", "true");

        if (is_replaceable)
            optionsMap.put("replaceable", "true");

        return optionsMap;
    }

    @Override
    public String toString() {
        JsonBuilder jsonBuilder = new JsonBuilder();
        Map<String, Object> DDLInfoMap = jsonBuilder.map();
        DDLInfoMap.put("Endpoint", "/clear/table");
        DDLInfoMap.put("table_name", table_name);
        DDLInfoMap.put("cascade", (cascade ? "true" : "false"));
        DDLInfoMap.put("options", options);
        DDLInfoMap.put("inputs_list", getInputsList()); // List of input operators for diagnosis
        return jsonBuilder.toJsonString(DDLInfoMap);
    }
}
