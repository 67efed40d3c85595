/*
 * Plans the creation of a type from a definition string and a map of properties, encoded as an
 * Avro request for "/create/type". getType offers the same definition and properties as a new Type
 * object, built fresh on each call.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.Type;
import com.midadex.protocol.CreateTypeRequest;

import java.util.List;
import java.util.Map;

import org.apache.calcite.util.JsonBuilder;

public class CreateTypeOp extends EndpointOperatorBase {
	String type_definition;
	Map<String, List<String>> properties;

	public CreateTypeOp(Integer execStepNum, EndpointOperator input, String type_definition, Map<String, List<String>> properties, Map<String,String> options) {
		super(execStepNum, input, options, false);
		this.type_definition = type_definition;
		this.properties = properties;
	}

	@Override
	public void accept(EndpointOpVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public String getEndpointOperatorName() {
		return "/create/type";
	}

	@Override
	public byte[] getAvroEncodedRequest() throws MidaDexException {
		// The second request argument is always the empty string.
		CreateTypeRequest createTypeRequest = new CreateTypeRequest(this.type_definition, "",  this.properties, this.options);
		byte[] encodedRequest = Avro.encode(createTypeRequest).array();

		return encodedRequest;
	}

	public Type getType() {
			// The first Type argument is always the empty string.
			return new Type("", type_definition, properties);
	}

	@Override
	public String toString() {
		JsonBuilder jsonBuilder = new JsonBuilder();
		Map<String, Object> executionStepMap = jsonBuilder.map();
		executionStepMap.put("Endpoint", "/create/type");
		executionStepMap.put("Step number", id);
		executionStepMap.put("type_definition", type_definition);
		executionStepMap.put("properties", properties);
		// Options are added to the JSON only when they are present and non-empty, while properties
		// are always written.
		if(options != null && options.size() > 0) {
			executionStepMap.put("options", options);
		}
		executionStepMap.put("inputs_list", getInputsList());
		return jsonBuilder.toJsonString(executionStepMap);
	}
}
