/*
 * Static helpers that send metadata requests to the planner over ZeroMQ and decode the Avro
 * replies. Each public endpoint method builds its Avro request record with options, creates an
 * empty response record, and calls handleMetadataRequestResponse. That method encodes the request
 * and pairs it with its endpoint path in single-element lists. It then passes them to
 * handleZmqRequestResponse, which wraps everything in one sql_metadata_internal_request together
 * with credentials taken from connectionOptions. That request goes over a REQ socket to an IPC
 * endpoint under the configured temp directory. Only the first returned buffer is decoded back
 * into the caller's response record, and every failure reaches callers as a RuntimeException
 * carrying the original message text.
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
import com.midadex.protocol.ShowTableRequest;
import com.midadex.protocol.ShowTableResponse;
import com.midadex.protocol.generate_sql_internal_request;
import com.midadex.protocol.generate_sql_internal_response;
import com.midadex.protocol.sql_metadata_internal_request;
import com.midadex.protocol.sql_metadata_internal_response;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.avro.generic.IndexedRecord;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public class MetadataUtils {
    /**
     * Only the table name and options reach the request; the three middle fields of
     * CreateTableExternalRequest are passed as null. The response record is filled in place and
     * returned, so if the planner returns no buffers the caller gets a freshly constructed,
     * undecoded record.
     */
    public static CreateTableExternalResponse createExternalTable(String tableName,
                                                                  Map<String, String> options,
                                                                  Map<String, String> connectionOptions) {
        CreateTableExternalResponse createTableExternalResponse = new CreateTableExternalResponse();
        CreateTableExternalRequest createExternalTableRequest = new CreateTableExternalRequest(tableName,
                null,
                null,
                null,
                options);
        MetadataUtils.handleMetadataRequestResponse(createExternalTableRequest,
                createTableExternalResponse,
                "/create/table/external",
                connectionOptions);
        return createTableExternalResponse;
    }

    /**
     * Sends the question with two empty immutable lists for the record's list fields, so only the
     * question text and options carry information. The response record is decoded in place and
     * returned.
     */
    public static generate_sql_internal_response generateSql(String question,
                                                  Map<String, String> options,
                                                  Map<String, String> connectionOptions) {
        generate_sql_internal_response generateSqlResponse = new generate_sql_internal_response();
        generate_sql_internal_request generalSqlRequest = new generate_sql_internal_request(question,
                ImmutableList.of(),
                ImmutableList.of(),
                options);
        MetadataUtils.handleMetadataRequestResponse(generalSqlRequest,
                generateSqlResponse,
                "/generate/sql/internal",
                connectionOptions);
        return generateSqlResponse;
    }

    /**
     * Calls the /show/security endpoint for username "userName".
     *
     * @param userName
     * @param options - [optional] optional configuration, defaults to none
     * @param connectionOptions - [optional] connection configuration, defaults to none
     * @return ShowSecurityResponse
     */
    public static ShowSecurityResponse showSecurity(String userName,
                                                    Map<String, String> options,
                                                    Map<String, String> connectionOptions) {
        ShowSecurityResponse showSecurityResponse = new ShowSecurityResponse();
        // Guava's ImmutableList.of rejects null elements, so a null userName fails here with a
        // NullPointerException before anything is sent.
        ShowSecurityRequest showSecurityRequest = new ShowSecurityRequest(ImmutableList.of(userName),
                options);
        MetadataUtils.handleMetadataRequestResponse(showSecurityRequest,
                showSecurityResponse,
                "/show/security",
                connectionOptions);
        return showSecurityResponse;
    }

    /**
     * Builds the option map itself rather than taking one from the caller. Example:
     * showTable("root", true, ...) sends name "" with no_error_if_not_exists=true and
     * show_children=true. showTable("t1", false, ...) sends case_insensitive=true and
     * show_children=false. showTable("*", false, ...) sends no show_children key at all. name must
     * be non-null, because both branches call equalsIgnoreCase on it.
     */
    public static ShowTableResponse showTable(String name,
                                              boolean isSchema,
                                              boolean isCostOptEnabled,
                                              boolean includeReferencingMvs,
                                              boolean getViewDependencies,
                                              Map<String, String> connectionOptions) {
        ShowTableResponse showTableResponse = new ShowTableResponse();
        Map<String, String> options = new HashMap<>();
        // Set only in the schema branch, so it alone decides between show_children=true and the
        // else-if below.
        boolean get_child_tables = false;
        options.put("no_error_if_not_exists", "true");
        // In the schema branch the cost, materialized-view and dependency flags are ignored. A
        // schema named ROOT in any letter case is sent as the empty name.
        if( isSchema) {
            if(name.equalsIgnoreCase("ROOT")) {
                name = "";
            }
            get_child_tables = true;
        } else {
            // Only table lookups are case-insensitive. Each optional flag adds its key only when
            // true, so a false flag leaves the key absent rather than setting it to "false".
            options.put("case_insensitive", "true");
            if (includeReferencingMvs) {
                options.put("referencing_materialized_views", "true");
            }
            if (isCostOptEnabled) {
                options.put("get_cached_sizes", "true");
            }
            if (getViewDependencies) {
                options.put("dependencies", "true");
            }
        }
        if (get_child_tables) {
            options.put("show_children","true");
        }
        else if( !name.equalsIgnoreCase("*"))
        {
            options.put("show_children","false");
        }
        ShowTableRequest showTableRequest =  new ShowTableRequest(name,
                        options);
        MetadataUtils.handleMetadataRequestResponse(showTableRequest,
                showTableResponse,
                "/show/table",
                connectionOptions);
        return showTableResponse;
    }

    /**
     * Calls the /show/sql/proc endpoint.
     *
     * @param procedureName  procedure name
     * @param options - [optional] optional configuration, defaults to none
     * @param connectionOptions - [optional] connection configuration, defaults to none
     * @return ShowSqlProcResponse
     */
    public static ShowSqlProcResponse showSqlProc(String procedureName,
                                                  Map<String, String> options,
                                                  Map<String, String> connectionOptions) {
        ShowSqlProcResponse showSqlProcResponse = new ShowSqlProcResponse();
        ShowSqlProcRequest showSqlProcRequest = new ShowSqlProcRequest(procedureName,
                options);
        MetadataUtils.handleMetadataRequestResponse(showSqlProcRequest,
                showSqlProcResponse,
                "/show/sql/proc",
                connectionOptions);
        return showSqlProcResponse;
    }

    /**
     * Calls the /show/schema endpoint for schema "name".
     *
     * @param name
     * @param connectionOptions - [optional] connection configuration, defaults to none
     * @return ShowSchemaResponse
     */
    public static ShowSchemaResponse showSchema(String name,
                                                Map<String, String> connectionOptions) {
        // No caller options are accepted; every call sends exactly no_error_if_not_exists=true.
        Map<String, String> options = new HashMap<>();
        options.put("no_error_if_not_exists", "true");

        ShowSchemaResponse showSchemaResponse = new ShowSchemaResponse();
        ShowSchemaRequest showSchemaRequest = new ShowSchemaRequest(name,
                options);
        MetadataUtils.handleMetadataRequestResponse(showSchemaRequest,
                showSchemaResponse,
                "/show/schema",
                connectionOptions);
        return showSchemaResponse;
    }

    public static ShowDatasourceResponse showDataSource(String name,
                                                        Map<String, String> options,
                                                        Map<String, String> connectionOptions) {
        ShowDatasourceResponse showDatasourceResponse = new ShowDatasourceResponse();
        // Caller options go through unchanged; no defaults are added or null-checked here.
        ShowDatasourceRequest showDatasourceRequest = new ShowDatasourceRequest(name , options);
        MetadataUtils.handleMetadataRequestResponse(showDatasourceRequest,
                showDatasourceResponse,
                "/show/datasource",
                connectionOptions);
        return showDatasourceResponse;
    }

    /**
     * Calls the /show/graph endpoint for graph "name".
     *
     * @param name
     * @param options   - [optional] optional configuration, defaults to none
     * @param connectionOptions - [optional] connection configuration, defaults to none
     * @return ShowGraphResponse
     */
    public static ShowGraphResponse showGraph(String name,
                                              Map<String, String> options,
                                              Map<String, String> connectionOptions) {
        ShowGraphResponse showGraphResponse = new ShowGraphResponse();
        // Options are passed through as given; a null map reaches the request constructor
        // unchanged.
        ShowGraphRequest showGraphRequest = new ShowGraphRequest(name, options);
        MetadataUtils.handleMetadataRequestResponse(showGraphRequest,
                showGraphResponse,
                "/show/graph",
                connectionOptions);
        return showGraphResponse;
    }

    /**
     * Calls the /show/graph/grammar endpoint.
     *
     * @param options   - [optional] optional configuration, defaults to none
     * @param connectionOptions - [optional] connection configuration, defaults to none
     * @return ShowGraphGrammarResponse
     */
    public static ShowGraphGrammarResponse showGraphGrammar(Map<String, String> options,
                                                            Map<String, String> connectionOptions) {
        ShowGraphGrammarResponse showGraphGrammarResponse = new ShowGraphGrammarResponse();
        // The request carries only the options, since grammar is not looked up by name.
        ShowGraphGrammarRequest showGraphGrammarRequest = new ShowGraphGrammarRequest(options);

        MetadataUtils.handleMetadataRequestResponse(showGraphGrammarRequest,
                showGraphGrammarResponse,
                "/show/graph/grammar",
                connectionOptions);

        return showGraphGrammarResponse;
    }

    /**
     * Calls the /show/functions endpoint.
     *
     * @param functionNames list of functions to get information about, specified by full name
     * @param options       - [optional] optional configuration, defaults to none
     * @param connectionOptions - [optional] connection configuration, defaults to none
     * @return ShowFunctionsResponse
     */
    public static ShowFunctionsResponse showFunctions(List<String> functionNames,
                                                      Map<String, String> options,
                                                      Map<String, String> connectionOptions) {
        ShowFunctionsResponse showFunctionsResponse = new ShowFunctionsResponse();
        // A null options map is replaced with an empty one, so the request always carries a map.
        if (options == null) {
            options = new HashMap<>();
        }

        ShowFunctionsRequest showFunctionsRequest = new ShowFunctionsRequest(functionNames,
                options);
        MetadataUtils.handleMetadataRequestResponse(showFunctionsRequest,
                showFunctionsResponse,
                "/show/functions",
                connectionOptions);
        return showFunctionsResponse;
    }

    /**
     * Calls the /show/model endpoint for the given model names "modelNames".
     *
     * @param modelNames
     * @param options         - [optional] optional configuration, defaults to none
     * @param connectionOptions - [optional] connection configuration, defaults to none
     * @return ShowModelResponse
     */
    public static ShowModelResponse showModels(List<String> modelNames,
                                               Map<String, String> options,
                                               Map<String, String> connectionOptions) {
        ShowModelResponse showModelResponse = new ShowModelResponse();
        // Unlike showFunctions and showStatistics, a null options map is passed through to the
        // request unchanged.
        ShowModelRequest showModelRequest = new ShowModelRequest(modelNames, options);
        MetadataUtils.handleMetadataRequestResponse(showModelRequest,
                showModelResponse,
                "/show/model",
                connectionOptions);
        return showModelResponse;
    }

    public static ShowStatisticsResponse showStatistics(List<String> tableNames,
                                                        Map<String, String> options,
                                                        Map<String, String> connectionOptions) {
        ShowStatisticsResponse showStatisticsResponse = new ShowStatisticsResponse();
        // A null map is replaced with a new HashMap. A non-null map is modified in place by the
        // put below, so callers must pass a mutable map and will see the extra key afterwards.
        if (options == null) {
            options = new HashMap<>();
        }
        // Added unconditionally and overwrites any caller value for this key.
        options.put("no_error_if_not_exists","true");
        ShowStatisticsRequest showStatisticsRequest = new ShowStatisticsRequest(tableNames,
                options);

        MetadataUtils.handleMetadataRequestResponse(showStatisticsRequest,
                showStatisticsResponse,
                "/show/statistics",
                connectionOptions);
        return showStatisticsResponse;
    }

    /**
     * Encodes a request object "request" into a byte buffer and sends to the planner.
     * Creates an empty response object "response", populates it with the planner response,
     * and returns it.
     *
     * @param request    request to be encoded and sent to the planner
     * @param response   empty response object to be populated with the planner response
     * @param endPoint   endpoint for this request
     * @param connectionOptions - [optional] connection configuration, defaults to none
     */
    public static <R1 extends IndexedRecord, R2 extends IndexedRecord> R2 handleMetadataRequestResponse(R1 request,
                                                                                                       R2 response,
                                                                                                       String endPoint,
                                                                                                       Map<String, String> connectionOptions) {
        // The request and response types are separate generic parameters, so any Avro
        // IndexedRecord pair can be routed here. The response object passed in is the one
        // returned.
        try
        {
            ArrayList<ByteBuffer> requestList = new ArrayList<>();
            ArrayList<String> requestTypes = new ArrayList<>();
            requestTypes.add(endPoint);
            ByteBuffer wrapBuf = null;
            // Only the backing array of the encoded record is kept; ByteBuffer.wrap gives position
            // zero and a limit equal to the array length.
            wrapBuf = ByteBuffer.wrap(Avro.encode(request).array());
            requestList.add(wrapBuf);
            // Single-element lists keep the request buffer and its endpoint path aligned by index,
            // which is how handleZmqRequestResponse pairs them.
            List<ByteBuffer> responses = handleZmqRequestResponse(requestList,
                    requestTypes,
                    connectionOptions);
            // Only the first returned buffer is decoded. A null or empty list leaves the response
            // object exactly as the caller created it.
            if (responses != null && responses.size() > 0) {
                if (responses.size() > 0) {
                    Avro.decode(response, responses.get(0));
                }
            }
            return response;
        } catch (Exception e){
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * requests and requestTypes are parallel lists: entry i of requestTypes names the endpoint for
     * buffer i. The returned list holds the planner's encoded replies in the order the response
     * record gives them.
     */
    public static List<ByteBuffer> handleZmqRequestResponse(List<ByteBuffer> requests,
                                                            List<String> requestTypes,
                                                            Map<String, String> connectionOptions) {
        sql_metadata_internal_response sqlMetadataInternalResponse = new sql_metadata_internal_response();
        // These configuration reads happen before the try block. A missing temp_directory or
        // persist_directory, or a non-numeric timeout, therefore propagates directly instead of
        // through the RuntimeException wrapping below.
        Properties defaultProps = TalrotixQueryPlanner.getConfigProps();
        String tempDirectory = defaultProps.get("temp_directory").toString();
        String persistDirectory = defaultProps.getProperty("persist_directory");
        // persist_directory must be present, because String.replace rejects a null replacement
        // even when the placeholder is absent from the temp directory value.
        tempDirectory = tempDirectory.replace("${gaia.persist_directory}", persistDirectory);
        // The configured value is in seconds and converted to milliseconds, for example 30 becomes
        // 30000, and used for both send and receive.
        Integer timeOut = Integer.valueOf(defaultProps.getProperty("sql.planner.timeout")) * 1000;
        // A new context per call means no socket or connection is shared between calls or threads;
        // it is closed on both the normal and the exception path.
        ZContext msgContext = new ZContext();

        try {
            // Sent as an empty list; no per-request options are attached.
            ArrayList<Map<String, String>> requestOptions = new ArrayList<>();
            Map<String, String> optionsMap = new HashMap<>();

            // With null or empty connectionOptions, optionsMap stays empty and the request goes
            // out without credentials.
            if (connectionOptions != null && !connectionOptions.isEmpty()) {
                // Impersonation is requested only when no internal_security_token key is present
                // and auth_username has a value.
                if (!connectionOptions.containsKey("internal_security_token") &&
                        connectionOptions.get("auth_username") != null) {
                    optionsMap.put("TALROTIX_IMPERSONATE",
                            connectionOptions.get("auth_username"));
                }
                // Both entries are put even when the keys are missing, so the map can hold null
                // values; HashMap accepts them.
                optionsMap.put("user_name", connectionOptions.get("username"));
                optionsMap.put("password", connectionOptions.get("password"));
                if (connectionOptions.containsKey("current_job_id")) {
                    optionsMap.put("current_job_id", connectionOptions.get("current_job_id"));
                }
            }

            sql_metadata_internal_request sqlMetadataInternalRequest = new sql_metadata_internal_request(requests,
                    requestTypes,
                    requestOptions,
                    optionsMap);

            // A REQ socket must strictly alternate send and receive, which matches the single send
            // and single recv here.
            ZMQ.Socket socket = msgContext.createSocket(ZMQ.REQ);
            // With a receive timeout set, recv returns null once the timeout expires, which is the
            // null branch below.
            socket.setReceiveTimeOut(timeOut);
            socket.setSendTimeOut(timeOut);
            socket.connect("ipc:///" + tempDirectory + "/midadex_metadata_proxy_0");
            byte [] encodedRequest = Avro.encode(sqlMetadataInternalRequest).array();
            // send returns false if the message could not be queued within the send timeout; the
            // response record then stays undecoded.
            if (socket.send(encodedRequest, 0)) {
                byte[] raw_rep = socket.recv();
                // Both a timeout and an empty reply land here and only log, leaving the response
                // record at its initial state.
                if (raw_rep == null) {
                    TalrotixQueryPlanner.log.info(Thread.currentThread().getName() + ":Empty planner metadata response received");
                } else {
                    TalrotixQueryPlanner.log.debug(Thread.currentThread().getName() + ": Response received");
                    ByteBuffer buf = ByteBuffer.wrap(raw_rep);
                    Avro.decode(sqlMetadataInternalResponse, buf);
                }
            } else {
                TalrotixQueryPlanner.log.info(Thread.currentThread().getName() + ":send socket failed" );
            }
            // Closing the context also closes the socket it created. This happens before the
            // message check, so the throw below does not leave the context open.
            msgContext.close();
            // A non-empty message is treated as a planner error; the exception is caught just
            // below and rethrown with the same message.
            if (!sqlMetadataInternalResponse.message.isEmpty()) {
                throw new RuntimeException(sqlMetadataInternalResponse.message);
            }
            // May be null or empty; handleMetadataRequestResponse checks for both before decoding.
            return sqlMetadataInternalResponse.responses;
        } catch (Exception e) {
            msgContext.close();
            throw new RuntimeException(e.getMessage());
        }
    }
}
