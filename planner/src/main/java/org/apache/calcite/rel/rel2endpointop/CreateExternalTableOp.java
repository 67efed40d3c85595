/*
 * Describes a step that creates an external table over a list of file paths and encodes it as an
 * Avro request for "/create/table/external". The constructor records in the options whether the
 * table is materialized or logical. The request carries both those options and the separate
 * create-table options, while getOperatorOptions reports only the replaceable flag, apart from the
 * request.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.CreateTableExternalRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.util.JsonBuilder;

public class CreateExternalTableOp extends EndpointOperatorBase {
	String table_name;
	boolean replaceable;
	Map<String, String> createTableOptions;
    boolean materialized;
    List<String> externalFilePaths;

    public CreateExternalTableOp(Integer execStepNum, EndpointOperator input, String table_name, boolean replaceable, boolean materialized, List<String> externalFilePaths,
                                 Map<String, String> options, Map<String, String> create_table_options) {
		super(execStepNum, input, options, false);
		this.table_name = table_name;
		this.options = options;
		this.createTableOptions = create_table_options;
		this.replaceable = replaceable;
        this.materialized = materialized;
        this.externalFilePaths = externalFilePaths;
		// options must be non-null and writable, because one of the two external_table_type values
		// is written into it on every construction.
		if (!this.materialized) {
			this.options.put("external_table_type", "logical");
		} else {
			this.options.put("external_table_type", "materialized");
		}
	}

	@Override
	public void accept(EndpointOpVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public String getEndpointOperatorName() {
		return "/create/table/external";
	}

	@Override
	public byte[] getAvroEncodedRequest() throws MidaDexException {
		byte[] encodedRequest = null;
		// The third request argument is always null. The file paths and both option maps are
		// passed as given.
		CreateTableExternalRequest createTableRequest = new CreateTableExternalRequest(this.table_name, externalFilePaths,null, this.createTableOptions, this.options);
		encodedRequest = Avro.encode(createTableRequest).array();

		return encodedRequest;
	}

	@Override
	public Map<String, String> getOperatorOptions() {
		Map<String, String> requestOptions = new HashMap<>();
		if (replaceable) {
			requestOptions.put("replaceable", "true");
		}

		return requestOptions;
	}

	@Override
	public String getOutputTableName() {
		return table_name;
	}

	@Override
	public String toString() {
		JsonBuilder jsonBuilder = new JsonBuilder();
		Map<String, Object> executionStepMap = jsonBuilder.map();
		executionStepMap.put("Endpoint", "/create/table/external");
		executionStepMap.put("Step number", id);
		executionStepMap.put("table_name", table_name);
		// Options appear in the JSON only when they are present and non-empty.
		if(options != null && options.size() > 0) {
			executionStepMap.put("options", options);
		}
		executionStepMap.put("inputs_list", getInputsList());
		return jsonBuilder.toJsonString(executionStepMap);
	}
}
