/*
 * Each public method sends one metadata operation to a local database process and returns its
 * decoded answer. A caller-facing method builds an Avro request record and an empty response
 * record, then passes both with a route string such as "/show/table" to
 * handleMetadataRequestResponse. That method encodes the request as a one-element batch and hands
 * it to handleZmqRequestResponse. That method adds credential and session options from
 * connectionOptions, wraps everything in a sql_metadata_internal_request and sends it over a
 * ZeroMQ REQ socket to an IPC endpoint under the configured temp directory. The first returned
 * buffer is decoded into the caller's response object, which is filled in place and returned. No
 * state is kept between calls; each call opens and closes its own ZContext.
 */
package com.talrotix.planner;

import com.google.common.collect.ImmutableList;
import com.midadex.Avro;
import com.midadex.protocol.CreateTableExternalRequest;
import com.midadex.protocol.CreateTableExternalResponse;
import com.midadex.protocol.ShowDatasourceRequest;
import com.midadex.protocol.ShowDatasourceResponse;
import com.midadex.protocol.ShowFunctionsRequest;
import com.midadex.protocol.ShowFunctionsResponse;
import com.midadex.protocol.ShowGraphGrammarRequest;
import com.midadex.protocol.ShowGraphGrammarResponse;
import com.midadex.protocol.ShowGraphRequest;
import com.midadex.protocol.ShowGraphResponse;
import com.midadex.protocol.ShowModelRequest;
import com.midadex.protocol.ShowModelResponse;
import com.midadex.protocol.ShowSchemaRequest;
import com.midadex.protocol.ShowSchemaResponse;
import com.midadex.protocol.ShowSecurityRequest;
import com.midadex.protocol.ShowSecurityResponse;
import com.midadex.protocol.ShowSqlProcRequest;
import com.midadex.protocol.ShowSqlProcResponse;
import com.midadex.protocol.ShowStatisticsRequest;
import com.midadex.protocol.ShowStatisticsResponse;
import com.midadex.protocol.ShowSystemPropertiesRequest;
import com.midadex.protocol.ShowSystemPropertiesResponse;
import com.midadex.protocol.ShowTableRequest;
import com.midadex.protocol.ShowTableResponse;
import com.midadex.protocol.generate_sql_internal_request;
import com.midadex.protocol.generate_sql_internal_response;
import com.midadex.protocol.remote_catalog_internal_request;
import com.midadex.protocol.remote_catalog_internal_response;
import com.midadex.protocol.sql_metadata_internal_request;
import com.midadex.protocol.sql_metadata_internal_response;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.avro.generic.IndexedRecord;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public class MetadataUtils
{

	/**
	 * Sends the table name and options to "/create/table/external" with the three middle request
	 * fields left null; the returned object is the one filled in place by decoding.
	 */
	public static CreateTableExternalResponse createExternalTable(String tableName, Map<String,String> options,
			Map<String, String> connectionOptions)
	{

		CreateTableExternalResponse createTableExternalResponse = new CreateTableExternalResponse();

		CreateTableExternalRequest createExternalTableRequest = new CreateTableExternalRequest(tableName, null,null,null,options);

		handleMetadataRequestResponse(createExternalTableRequest, createTableExternalResponse,
				"/create/table/external", connectionOptions);

		return createTableExternalResponse;
	}

	public static remote_catalog_internal_response remoteCatalog(String catalog, Map<String,String> options,
			Map<String, String> connectionOptions)
	{

		remote_catalog_internal_response response = new remote_catalog_internal_response();

		// Copies options so that adding catalog_name leaves the caller's map untouched; options
		// must not be null because the HashMap copy constructor rejects it. The catalog name
		// travels only as this option.
		Map<String,String> catalogOptions = new HashMap<>(options);
		catalogOptions.put("catalog_name", catalog);
		remote_catalog_internal_request request = new remote_catalog_internal_request("", catalogOptions);

		handleMetadataRequestResponse(request, response ,
				"/remote/catalog", connectionOptions);

		return response;
	}

	public static generate_sql_internal_response generateSql(String question, Map<String,String> options,
			Map<String, String> connectionOptions)
	{

		generate_sql_internal_response generateSqlResponse = new generate_sql_internal_response();

		// The question goes out with two empty immutable lists and the caller's options unchanged.
		generate_sql_internal_request generalSqlRequest = new generate_sql_internal_request(question,
		ImmutableList.of(), ImmutableList.of(), options);

		handleMetadataRequestResponse(generalSqlRequest, generateSqlResponse , "/generate/sql/internal",
				connectionOptions);

		return generateSqlResponse;
	}

	public static ShowSecurityResponse showSecurity(String userName, Map<String,String> options,Map<String, String> connectionOptions) {
		ShowSecurityResponse showSecurityResponse = new ShowSecurityResponse();
		// The user name is wrapped in a one-element Guava immutable list, which rejects null, so
		// userName must be non-null.
		ShowSecurityRequest showSecurityRequest = new ShowSecurityRequest(ImmutableList.of(userName), options);
		handleMetadataRequestResponse(showSecurityRequest, showSecurityResponse , "/show/security",
				connectionOptions);
			return showSecurityResponse;

	}

	/**
	 * Calling show table request to display table information.
	 *
	 * @param name name of table
	 * @param isSchema if schema true get subtables otherwise get full details of table
	 * @param isCostOptEnabled cost optimization enabled or disabled
	 * @param includeReferencingMvs option that gets added to show table
	 * @param getViewDependencies optiontto fetch table view dependencies
	 * @param connectionOptions connection pool specific options passed from planner
	 * @return ShowTableResponse response that contains table information. If isSchema is true, then it contains
	 * the subtables information. Otherwise, it contains the full details of the table
	 */
	public static ShowTableResponse showTable(String name,
			boolean isSchema,
			boolean isCostOptEnabled,
			boolean includeReferencingMvs,
			boolean getViewDependencies,
			Map<String, String> connectionOptions)
	{
		ShowTableResponse showTableResponse = new ShowTableResponse();

		// Options are built here rather than taken from the caller; no_error_if_not_exists is set
		// in both the schema and the table mode.
		Map<String, String> options = new HashMap<>();
		boolean get_child_tables = false;
		options.put("no_error_if_not_exists", "true");
		if (isSchema)
		{
			// used to fetch all schema names
			if (name.equalsIgnoreCase("ROOT"))
			{
				name = "";
			}
			get_child_tables = true;
		}
		else
		{
			// These flags are added only in table mode; when isSchema is true the three boolean
			// options are ignored.
			options.put("case_insensitive", "true");
			// List materialized views that reference this table
			if (includeReferencingMvs)
			{
				options.put("referencing_materialized_views", "true");
			}
			if (isCostOptEnabled)
			{
				options.put("get_cached_sizes", "true");
			}

			if (getViewDependencies)
			{
				options.put("dependencies", "true");
			}
		}
		// Traces: isSchema true with "ROOT" sends name "" and show_children true; isSchema false
		// with "orders" sends case_insensitive and show_children false; isSchema false with "*"
		// sends no show_children key at all.
		if (get_child_tables)
			options.put("show_children", "true");
		else
		{
			if (!name.equalsIgnoreCase("*"))
				options.put("show_children", "false");
		}
		ShowTableRequest showTableRequest = new ShowTableRequest(name, options);

		handleMetadataRequestResponse(showTableRequest, showTableResponse, "/show/table", connectionOptions);
	
	  return showTableResponse;
	}
	 
	public static ShowSqlProcResponse showSqlProc(String procedureName, Map<String,String> options,Map<String, String> connectionOptions) {
		ShowSqlProcResponse showSqlProcResponse = new ShowSqlProcResponse();
		// The caller's options map is passed through as is.
		ShowSqlProcRequest showSqlProcRequest = new ShowSqlProcRequest(procedureName, options);
		 handleMetadataRequestResponse(showSqlProcRequest, showSqlProcResponse,
					"/show/sql/proc", connectionOptions);
		return showSqlProcResponse;
	
	}


	public static ShowSchemaResponse showSchema(String name, Map<String, String> connectionOptions)
	{

		// Uses a fresh map holding only no_error_if_not_exists; showSchema takes no caller
		// options.
		Map<String, String> options = new HashMap<>();
		options.put("no_error_if_not_exists", "true");

		ShowSchemaResponse showSchemaResponse = new ShowSchemaResponse();
		
		ShowSchemaRequest showSchemaRequest =  new ShowSchemaRequest(name, options);

		handleMetadataRequestResponse(showSchemaRequest, showSchemaResponse,
				"/show/schema", connectionOptions);
		
		return showSchemaResponse;

	}

	public static ShowDatasourceResponse showDataSource(String name, Map<String,String> options,Map<String, String> connectionOptions)
	{

		ShowDatasourceResponse showDatasourceResponse = new ShowDatasourceResponse();
		// Name and options are forwarded without checks.
		ShowDatasourceRequest showDatasourceRequest = new ShowDatasourceRequest(name, options);
		handleMetadataRequestResponse(showDatasourceRequest, showDatasourceResponse,
				"/show/datasource", connectionOptions);

		return showDatasourceResponse;
	}

	public static ShowGraphResponse showGraph(String name, Map<String,String> options,Map<String,String>connectionOptions) {
		ShowGraphResponse showGraphResponse = new ShowGraphResponse();
		ShowGraphRequest showGraphRequest = new ShowGraphRequest(name, options);
		handleMetadataRequestResponse(showGraphRequest, showGraphResponse, "/show/graph", connectionOptions);

		return showGraphResponse;
	}

	public static ShowGraphGrammarResponse showGraphGrammar(Map<String,String> options,Map<String,String>connectionOptions) {
		ShowGraphGrammarResponse showGraphGrammarResponse = new ShowGraphGrammarResponse();
		// The grammar request carries only options, with no name.
		ShowGraphGrammarRequest showGraphGrammarRequest = new ShowGraphGrammarRequest(options);
		handleMetadataRequestResponse(showGraphGrammarRequest, showGraphGrammarResponse, "/show/graph/grammar", connectionOptions);

		return showGraphGrammarResponse;
	}

	public static ShowSystemPropertiesResponse showSystemProperties(Map<String,String>connectionOptions) {
		ShowSystemPropertiesResponse response = new ShowSystemPropertiesResponse();
		// Sends an empty mutable options map; no caller options are accepted.
		ShowSystemPropertiesRequest request = new ShowSystemPropertiesRequest(new HashMap<>());

		handleMetadataRequestResponse(request, response, "/show/system/properties", connectionOptions);
		return response;
	}

	public static ShowFunctionsResponse showFunctions(List<String> functionNames, Map<String,String> options,Map<String, String> connectionOptions) {

		ShowFunctionsResponse showFunctionsResponse = new ShowFunctionsResponse();
		// A null options map becomes an empty one here, whereas showModels passes its options
		// through without this substitution.
		if (options == null)
			options = new HashMap<>();

		ShowFunctionsRequest showFunctionsRequest = new ShowFunctionsRequest(functionNames, options);

		handleMetadataRequestResponse(showFunctionsRequest, showFunctionsResponse,
				"/show/functions", connectionOptions);

		return showFunctionsResponse;

	}
	
	public static ShowModelResponse showModels(List<String> modelNames, Map<String,String> options,Map<String, String> connectionOptions) {

		ShowModelResponse showModelResponse = new ShowModelResponse();

		// Options go into the request unchanged, null included.
		ShowModelRequest showModelRequest = new ShowModelRequest(modelNames, options);

		handleMetadataRequestResponse(showModelRequest, showModelResponse,
				"/show/model", connectionOptions);

		return showModelResponse;

	}


	/**
	 * This function retrieves and returns the statistical information.
	 *
	 * @param tableNames contains table names.
	 * @param options request options.
	 * @param connectionOptions connection pool specific options.
	 * @return showStatisticsResponse pojo.
	 */
	public static ShowStatisticsResponse showStatistics(List<String> tableNames, Map<String, String> options, Map<String, String> connectionOptions) {

		ShowStatisticsResponse showStatisticsResponse = new ShowStatisticsResponse();

		// When options is non-null the flag below is put into the caller's own map, so that map is
		// changed and must be mutable.
		if (options == null)
			options = new HashMap<>();
		options.put("no_error_if_not_exists", "true");
		ShowStatisticsRequest showStatisticsRequest = new ShowStatisticsRequest(tableNames, options);

		handleMetadataRequestResponse(showStatisticsRequest, showStatisticsResponse,
				"/show/statistics", connectionOptions);

		return showStatisticsResponse;

	}

	/**
	 * This method gets the metadata.
	 * @param <R1> request record type.
	 * @param <R2> response record type.
	 * @param request request.
	 * @param response response.
	 * @param requestType requestType.
	 * @param connectionOptions connection pool specific options.
	 * @return requested response.
	 */
	public static <R1 extends IndexedRecord, R2 extends IndexedRecord> R2 handleMetadataRequestResponse(
			R1 request, R2 response, String requestType, Map<String, String> connectionOptions) {
		// Wraps one encoded request in a batch of one and decodes at most one response buffer into
		// the given response object.
		try {
			ArrayList<ByteBuffer> requestList = new ArrayList<ByteBuffer>();
			ArrayList<String> requestTypes = new ArrayList<>();
			// Request bytes and route strings travel in parallel lists; index 0 of each describes
			// the same request.
			requestTypes.add(requestType);
			ByteBuffer wrapBuf = null;
			wrapBuf = ByteBuffer.wrap(com.midadex.Avro.encode(request).array());
			requestList.add(wrapBuf);
			List<ByteBuffer> responses =  handleZmqRequestResponse(requestList, requestTypes, connectionOptions);
			// If the reply list is null or empty, the response is returned as constructed, with no
			// decoding done.
			if (null != responses && responses.size() > 0) {
				if (responses.size() > 0)
					com.midadex.Avro.decode(response, responses.get(0));
			}
			return response;
		} catch (Exception e) {
			// Any failure, including the RuntimeExceptions from the ZeroMQ layer, is rethrown as a
			// new RuntimeException carrying only the message text.
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Sends a batch of encoded requests in one round trip and returns the server's list of
	 * response buffers, or throws when nothing decodable comes back or the reply carries a
	 * message.
	 */
	public static List<ByteBuffer> handleZmqRequestResponse(List<ByteBuffer> requests,
			List<String> requestTypes,
    		Map<String, String> connectionOptions) {

		// Configuration is read before the try block, so a missing temp_directory or a non-numeric
		// sql.planner.timeout throws here without being wrapped.
		Properties  defaultProps = TalrotixQueryPlanner.getConfigProps();
    	String tempDirectory = defaultProps.get("temp_directory").toString();
	    String persistDirectory = defaultProps.getProperty("persist_directory");
	    // The "${gaia.persist_directory}" placeholder inside temp_directory is replaced with the
	    // persist_directory value before the socket path is built.
	    tempDirectory = tempDirectory.replace("${gaia.persist_directory}", persistDirectory);
	    // The timeout is configured in seconds and converted to milliseconds; for example 30
	    // becomes 30000.
	    Integer timeOut = Integer.valueOf(defaultProps.getProperty("sql.planner.timeout")) * 1000;

		ZContext msgContext = new ZContext();
		try {
			// The per-request options list stays empty; only the envelope-wide optionsMap is
			// filled.
			ArrayList<Map<String, String>> requestOptions = new ArrayList<Map<String, String>>();
			Map<String, String> optionsMap = new HashMap<String, String>();
			 // With null or empty connectionOptions the map stays empty and no credentials are
			 // sent.
			 if (connectionOptions != null && !connectionOptions.isEmpty()) {
				 if (!connectionOptions.containsKey("internal_security_token") && connectionOptions.get("auth_username") != null) {
								// Impersonate the authenticated user unless an internal security token is present
								optionsMap.put("TALROTIX_IMPERSONATE", connectionOptions.get("auth_username"));
				 }
                 // user_name and password are copied even when absent, in which case HashMap
                 // stores null values.
                 optionsMap.put("user_name", connectionOptions.get("username"));
				 optionsMap.put("password", connectionOptions.get("password"));
				 if (connectionOptions.containsKey("current_job_id")) {
					 optionsMap.put("current_job_id", connectionOptions.get("current_job_id"));
				 }
                 // Only these two session keys are forwarded, and only when present; any other
                 // connectionOptions entries are not sent.
                 List<String> requiredOptionsInEndpointCall = Arrays.asList("X-Talrotix-Session",
                                 "session_user");
                 for (String requiredOption: requiredOptionsInEndpointCall) {
                                 // Set if present
                                 if (connectionOptions.containsKey(requiredOption)) {
                                                 optionsMap.put(requiredOption, connectionOptions.get(requiredOption));
                                 }
                 }
			 }

			sql_metadata_internal_request sqlMetadataInternalRequest = new sql_metadata_internal_request(requests, requestTypes, requestOptions, optionsMap);

			// A REQ socket must alternate strictly between one send and one recv; both are bounded
			// by the same timeout.
			ZMQ.Socket socket = msgContext.createSocket(ZMQ.REQ);
			// timeout value configured for zmq responds.
			socket.setReceiveTimeOut(timeOut);
			socket.setSendTimeOut(timeOut);
			socket.connect ("ipc:///"+tempDirectory+"/midadex_metadata_proxy_0");

			byte[] encodedRequest = com.midadex.Avro.encode(sqlMetadataInternalRequest).array();
			sql_metadata_internal_response response = new sql_metadata_internal_response();
			boolean decoded = false;
			// A failed send is only logged; decoded stays false and the check below turns it into
			// an exception.
			if (socket.send(encodedRequest, 0))
			{
				// A null reply, logged as empty, is what recv yields when the receive timeout
				// expires.
				byte[] raw_rep = socket.recv();
				if (raw_rep == null)
				{
					TalrotixQueryPlanner.log.info(Thread.currentThread().getName() + ":" + "Empty planner metadata response received");
				}
				else
				{
					TalrotixQueryPlanner.log.debug(Thread.currentThread().getName() + ": " + "Response received" );
					ByteBuffer buf = ByteBuffer.wrap(raw_rep);
					com.midadex.Avro.decode(response, buf);
					decoded = true;
				}
			}
			else
				TalrotixQueryPlanner.log.info(Thread.currentThread().getName() + ":" + "send socket failed");
			// Closing the context also closes the socket; the exceptions thrown below still reach
			// the catch block, which calls close again.
			msgContext.close();
			// Handle the case when no metadata is received.
			if (!decoded)
			{
				// For example, 30000 ms gives "(timed out after 30s)"; a timeout under 1000 ms
				// gives 0 and the suffix is left out.
				int timeoutSecs = timeOut / 1000;
				throw new RuntimeException("No metadata response received from the database"
						+ (timeoutSecs > 0 ? " (timed out after " + timeoutSecs + "s)" : ""));
			}
			// A non-empty message field in the decoded reply is treated as a server error and
			// becomes the exception text.
			if (response.message != null && !response.message.isEmpty()) {
				throw new RuntimeException(response.message);
			}
			return  response.responses;
		} catch (Exception e) {
			// Release the zmq context when there is exception.
			if (msgContext != null)
				msgContext.close();
			// Only the message survives; the original cause and its stack trace are not attached.
			throw new RuntimeException(e.getMessage());
		}
	}
}
