/*
 * Prepares a request for "/create/view" that records a view's statement, row type and source
 * tables. The Avro request is built once in the constructor, so later changes to the fields do not
 * reach getAvroEncodedRequest or toString.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.create_view_internal_request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateLogicalViewOp extends EndpointOperatorBase {
	String viewName;
	String schemaName;
	boolean replaceable;
	create_view_internal_request viewRequest;

	public CreateLogicalViewOp(Integer execStepNum, EndpointOperator input, String viewName, String schemaName, String statement, String row_type, List<String> source_tables, Map<String, String> options,
							   boolean replaceable) {
		super(execStepNum, input, options, false);
		this.viewName = viewName;
		this.replaceable = replaceable;
		this.schemaName = schemaName;
		// Only the constructor's local name is qualified. For schema "s" and view "v" the request
		// names "s.v", while the field, and so getOutputTableName, stays "v". schemaName must be
		// non-null.
		if(!schemaName.isEmpty())
			viewName = schemaName + "." + viewName;

		// A null options map is replaced by an empty one for the request only. The base
		// constructor has already received the null map.
		if (options == null) {
			options = new HashMap<>();
		}
		viewRequest = new create_view_internal_request(viewName, "", row_type, statement, source_tables, options);
	}

	@Override
	public String getEndpointOperatorName() {
		return "/create/view";
	}

	@Override
	public byte[] getAvroEncodedRequest() throws MidaDexException {
		byte[] encodedRequest = null;
		encodedRequest = Avro.encode(viewRequest).array();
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
		return this.viewName;
	}

	public List<String> getTableDescriptions() {
		List<String> tableDescriptions = new ArrayList<>();
		return tableDescriptions;
	}


	public Map<String, String> getAdditionalInfo() {
		Map<String, String> additionalInfo = new HashMap<>();
		return additionalInfo;
	}

	@Override
	public String toString() {
		return viewRequest.toString();
	}
}
