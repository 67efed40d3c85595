/*
 * Plans the creation of a named graph from several input operators, sending nodes, edges, weights,
 * restrictions and a directed flag to "/create/graph". The Avro request is built each time
 * getAvroEncodedRequest runs, so setDirectedGraph takes effect as long as it is called before
 * encoding. The step counts as materialized but names no output table.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.CreateGraphRequest;

import java.util.List;
import java.util.Map;

import org.apache.calcite.util.JsonBuilder;

public class CreateGraphOp extends EndpointOperatorBase {
	String name;
	boolean replaceable;
	boolean isDirectedGraph;
	List<String> nodes;
	List<String> edges;
	List<String> weights;
	List<String> restrictions;

	public CreateGraphOp(Integer execStepNum, List<EndpointOperator> inputs, boolean replaceable, boolean isDirectedGraph,
						 String name, List<String> nodes, List<String> edges, List<String> weights, List<String> restrictions, Map<String,String> options) {
		super(execStepNum, inputs, null, options, false);
		this.name = name;
		this.replaceable = replaceable;
		this.isDirectedGraph = isDirectedGraph;
		this.nodes = nodes;
		this.edges = edges;
		this.weights = weights;
		this.restrictions = restrictions;
	}


	public void setDirectedGraph(boolean directedGraph) {
		isDirectedGraph = directedGraph;
	}

	@Override
	public String getEndpointOperatorName() {
		return "/create/graph";
	}

	@Override
	public void accept(EndpointOpVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public boolean isMaterialized() {
		return true;
	}

	@Override
	public byte[] getAvroEncodedRequest() throws MidaDexException {
		CreateGraphRequest createGraphRequest = new CreateGraphRequest(this.name, this.isDirectedGraph,
				this.nodes, this.edges, this.weights, this.restrictions, this.options);
		byte[] encodedRequest = Avro.encode(createGraphRequest).array();
		return encodedRequest;
	}

	@Override
	public String getOutputTableName() {
		return null;
	}

	@Override
	public Map<String, String> getOperatorOptions() {
		// EndpointOpUtil derives the graph options from the inputs, with null for both middle
		// arguments and -1 for the last. The replaceable flag is then added to the returned map,
		// so that map must be writable.
		Map<String, String> operatorOptions = EndpointOpUtil.getGraphOperatorOptions(this.inputs, null, null, -1);
		if (replaceable) {
			operatorOptions.put("replaceable", "true");
		}
		return operatorOptions;
	}

	@Override
	public String toString() {
		JsonBuilder jsonBuilder = new JsonBuilder();
		Map<String, Object> DDLInfoMap = jsonBuilder.map();
		// Only the endpoint and the graph name appear in the JSON. Inputs and options are left
		// out.
		DDLInfoMap.put("Endpoint", "/create/graph");
		DDLInfoMap.put("graph_name", this.name);
		return jsonBuilder.toJsonString(DDLInfoMap);
	}
}
