/*
 * Sends a /modify/graph request built from a graph name and lists of node, edge, weight and
 * restriction definitions. It may depend on several input operators, and its operator options come
 * from the graph helper in EndpointOpUtil, not from the base class.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.ModifyGraphRequest;

import java.util.List;
import java.util.Map;

import org.apache.calcite.util.JsonBuilder;

public class AlterGraphOp extends EndpointOperatorBase {
    String name;
    List<String> nodes;
    List<String> edges;
    List<String> weights;
    List<String> restrictions;

    public AlterGraphOp(Integer id, List<EndpointOperator> inputs, String name, List<String> nodes, List<String> edges,
                        List<String> weights, List<String> restrictions, Map<String, String> options) {
        // Uses the base constructor that takes a list of inputs, passing null for its second
        // argument.
        super(id, inputs, null, options, false);
        this.name = name;
        this.nodes = nodes;
        this.edges = edges;
        this.weights = weights;
        this.restrictions = restrictions;
    }

    @Override
    public String getEndpointOperatorName() {
        return "/modify/graph";
    }

    @Override
    public boolean isMaterialized() {
        // Reports the operator as materialized even though it gives no output table name.
        return true;
    }
    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException {

        // All four lists and the options are passed as given, with no checks for null or empty.
        ModifyGraphRequest modifyGraphRequest = new ModifyGraphRequest(name, nodes, edges, weights, restrictions, options);
        byte[] encodedRequest = Avro.encode(modifyGraphRequest).array();
        return encodedRequest;
    }

    @Override
    public String getOutputTableName() {
        return null;
    }

    @Override
    public Map<String, String> getOperatorOptions() {
        // The options come only from the inputs, with null, null and -1 for the remaining
        // arguments, so entries set in this operator's options map are not part of this result.
        return EndpointOpUtil.getGraphOperatorOptions(inputs, null,  null, -1);
    }

    public String toString() {
        JsonBuilder jsonBuilder = new JsonBuilder();
        Map<String, Object> DDLInfoMap = jsonBuilder.map();
        DDLInfoMap.put("Endpoint", "/modify/graph");
        DDLInfoMap.put("graph_name", name);
        return jsonBuilder.toJsonString(DDLInfoMap);
    }
}
