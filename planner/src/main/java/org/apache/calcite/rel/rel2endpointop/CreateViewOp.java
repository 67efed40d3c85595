/*
 * Plans a "/create/materializedview" step for a named view. The Avro request is built once in the
 * constructor from the view name and options. getAdditionalInfo reports the view name and any
 * refresh method for callers that describe the result.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.CreateMaterializedViewRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateViewOp extends EndpointOperatorBase {
	String viewName;
	boolean replaceable;
	CreateMaterializedViewRequest createMaterializedViewRequest;

	public CreateViewOp(Integer execStepNum, EndpointOperator input, String viewName, boolean isMaterialized, Map<String, String> options,
						boolean replaceable) {
		super(execStepNum, input, options, false);
		this.viewName = viewName;
		this.replaceable = replaceable;

		// A null options map is replaced by an empty one for the request only, because the base
		// constructor has already received the null map. getAdditionalInfo reads the inherited
		// map, so it needs options to have been non-null.
		if (options == null) {
			options = new HashMap<>();
		}
		createMaterializedViewRequest = new CreateMaterializedViewRequest(viewName, options);
	}

	@Override
	public String getEndpointOperatorName() {
		return "/create/materializedview";
	}

	@Override
	public byte[] getAvroEncodedRequest() throws MidaDexException {
		byte[] encodedRequest = null;

		encodedRequest = Avro.encode(createMaterializedViewRequest).array();

		return encodedRequest;
	}

	@Override
	public Map<String, String> getOperatorOptions() {
		Map<String, String> requestOptions = new HashMap<>();
		// The replaceable flag is sent as an operator option, separate from the encoded request.
		if (replaceable) {
			requestOptions.put("replaceable", "true");
		}

		return requestOptions;
	}

	@Override
	public String getOutputTableName() {
		return this.viewName;
	}

	public List<String> getTableDescriptions() {
		List<String> tableDescriptions = new ArrayList<>();

		return tableDescriptions;
	}

	public Map<String, String> getAdditionalInfo() {
		Map<String, String> additionalInfo = new HashMap<>();

		additionalInfo.put("view_table_name", viewName);
		if (this.options.get("refresh_method") != null) {
			additionalInfo.put("refresh_method", this.options.get("refresh_method"));
		}

		return additionalInfo;
	}


	@Override
	public String toString() {
		return createMaterializedViewRequest.toString();
	}
}
