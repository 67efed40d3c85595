/*
 * Describes a step that creates a table of a given type id through "/create/table". The Avro
 * request is built from the current fields on each call, so a name set by setOutputTableName is
 * used by both the request and getOutputTableName. Several helpers read flags out of the options
 * map for callers that describe the table.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.CreateTableRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.util.JsonBuilder;

public class CreateTableOp extends EndpointOperatorBase {
	String table_name;
	String typeId;
	boolean replaceable;

	public CreateTableOp(Integer execStepNum, EndpointOperator input, String table_name, String typeId, Map<String,String> options, boolean replaceable) {
		super(execStepNum, input, options, false);
		this.table_name = table_name;
		this.typeId = typeId;
		this.options = options;
		this.replaceable = replaceable;
	}

	@Override
	public void accept(EndpointOpVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public String getEndpointOperatorName() {
		return "/create/table";
	}

	@Override
	public byte[] getAvroEncodedRequest() throws MidaDexException {
		CreateTableRequest createTableRequest = new CreateTableRequest(this.table_name, this.typeId, this.options);
		byte[] encodedRequest = Avro.encode(createTableRequest).array();

		return encodedRequest;
	}

	@Override
	public Map<String, String> getOperatorOptions() {
		Map<String, String> requestOptions = new HashMap<>();
		// The replaceable flag is sent as an operator option, apart from the request options.
		if (replaceable) {
			requestOptions.put("replaceable", "true");
		}

		return requestOptions;
	}

	@Override
	public String getOutputTableName() {
		return this.table_name;
	}

	/**
	 * Only the presence of is_result_table counts, so any value, even "false", marks a result
	 * table.
	 */
	public boolean isResultTable() {
		return (this.options != null && this.options.get("is_result_table") != null);
	}

	public List<String> getTableDescriptions() {
		List<String> tableDescriptions = new ArrayList<>();
		// REPLICATED is added only when is_replicated is exactly "true". A value of "TRUE" or a
		// missing key gives an empty list.
		if(this.options != null && this.options.get("is_replicated") !=null && this.options.get("is_replicated").equals("true")) {
			tableDescriptions.add("REPLICATED");
		}
		return tableDescriptions;
	}

	public Map<String, String> getAdditionalInfo() {
		Map<String, String> additionalInfo = new HashMap<>();
		// The collection_name option is reported under the key collection_names, with its value
		// unchanged.
		if(this.options != null && this.options.get("collection_name") !=null) {
			additionalInfo.put("collection_names", this.options.get("collection_name"));
		}
		return additionalInfo;
	}

	public void setOutputTableName(String tableName) {
		this.table_name = tableName;
	}

	@Override
	public String toString() {
		JsonBuilder jsonBuilder = new JsonBuilder();
		Map<String, Object> executionStepMap = jsonBuilder.map();
		executionStepMap.put("Endpoint", "/create/table");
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
