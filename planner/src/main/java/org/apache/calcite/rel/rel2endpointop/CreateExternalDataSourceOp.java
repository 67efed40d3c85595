/*
 * Builds a step that registers an external data source or, when isSink is set, a data sink. The
 * flag picks both the endpoint path and the Avro request type. Neither kind produces a table, so
 * the output table name is null.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.CreateDatasinkRequest;
import com.midadex.protocol.CreateDatasourceRequest;

import java.util.Map;

import org.apache.calcite.util.JsonBuilder;

public class CreateExternalDataSourceOp extends EndpointOperatorBase {
	String name;
	String userName;
	String password;
	String location;
	boolean isSink;


	public CreateExternalDataSourceOp(Integer execStepNum, boolean isSink, String name, String userName,
									  String password, String location, Map<String, String> options) {
		super(execStepNum, null, options, false);
		this.isSink = isSink;
		this.name = name;
		this.userName = userName;
		this.password = password;
		this.location = location;
	}


	@Override
	public String getEndpointOperatorName() {
		if (isSink) {
			return "/create/datasink";

		}
		return "/create/datasource";
	}

	@Override
	public byte[] getAvroEncodedRequest() throws MidaDexException {
		byte[] encodedRequest = null;
		if (isSink) {
			// Sink requests have no credential fields, so a non-empty user name and password are
			// carried as options instead. Both must be non-null here.
			if (!userName.isEmpty()) {
				options.put("user_name", userName);
			}
			if (!password.isEmpty()) {
				options.put("password", password);
			}
			CreateDatasinkRequest externalSourceRequest = new CreateDatasinkRequest(name, location, options);
			encodedRequest = Avro.encode(externalSourceRequest).array();

		} else {
			// Source requests carry the credentials as their own fields and leave options
			// unchanged.
			CreateDatasourceRequest externalSourceRequest = new CreateDatasourceRequest(name, location, userName,
					password, options);
			encodedRequest = Avro.encode(externalSourceRequest).array();
		}

		return encodedRequest;
	}


	@Override
	public String getOutputTableName() {
		return null;
	}

	@Override
	public String toString() {
		JsonBuilder jsonBuilder = new JsonBuilder();
		Map<String, Object> DDLInfoMap = jsonBuilder.map();
		DDLInfoMap.put("Endpoint", "/create/datasource");
		DDLInfoMap.put("name", name);
		DDLInfoMap.put("inputs_list", getInputsList());
		return jsonBuilder.toJsonString(DDLInfoMap);
	}
}
