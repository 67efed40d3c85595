/*
 * Describes a step for the /repeat/union endpoint. It pairs the first input's output table with an
 * iterative query, an output table name and an iteration limit, and encodes them as one Avro
 * request. The output is always reported as materialized, and the output name can be reassigned
 * after construction, which changes both the payload and getOutputTableName.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.repeat_union_internal_request;

import java.util.List;
import java.util.Map;

import org.apache.calcite.util.JsonBuilder;

public class RepeatUnionOp extends EndpointOperatorBase {

    String iterativeQuery;
    String outputTableName;
    int iterationLimit;

    public RepeatUnionOp(Integer id, List<EndpointOperator> inputs, String iterativeQuery,
                         String outputTableName, int iterationLimit, Map<String, String> options, boolean isParametrized) {
        // A repeat union takes no subquery inputs, so null is passed for them.
        super(id, inputs, null, options, isParametrized);
        this.iterativeQuery = iterativeQuery;
        this.outputTableName = outputTableName;
        this.iterationLimit = iterationLimit;
    }

    @Override
    public void accept(EndpointOpVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Reads inputs.get(0), so inputs must be non-null and non-empty or this throws; only the first
     * input's output table goes into the request.
     */
    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException {
        // Create repeat union internal request
        repeat_union_internal_request repeatUnionRequest =
                new repeat_union_internal_request(inputs.get(0).getOutputTableName(),
                        iterativeQuery, outputTableName, this.iterationLimit, this.options);

        byte[] encodedRequest = Avro.encode(repeatUnionRequest).array();
        return encodedRequest;
    }

    @Override
    public String getEndpointOperatorName() {
        return "/repeat/union";
    }

    @Override
    public String getOutputTableName() {
        return outputTableName;
    }

    @Override
    public boolean isMaterialized() {
        // The output of the repeat union endpoint is always materialized.
        return true;
    }

    /**
     * Both the encoded request and getOutputTableName read this field, so a rename takes effect on
     * the next call.
     */
    public void setOutputTableName(String outputTableName) {
        this.outputTableName = outputTableName;
    }

    @Override
	public String toString() {
		JsonBuilder jsonBuilder = new JsonBuilder();
		Map<String, Object> executionStepMap = jsonBuilder.map();
		executionStepMap.put("Endpoint", "/repeat/union");
		executionStepMap.put("Step number", this.id);
		executionStepMap.put("options", this.options);
		// A limit of -1 is left out of the display; every other value, 0 included, is shown.
		if (this.iterationLimit != -1) {
            executionStepMap.put("iteration_limit", this.iterationLimit);
        }
		executionStepMap.put("inputs_list", getInputsList());
		return jsonBuilder.toJsonString(executionStepMap);
	}

}
