/*
 * Builds operator nodes that each pair one request object with a fixed endpoint path, so that
 * administrative and catalog commands can be run as endpoint calls. Every public factory builds
 * its request from the caller's arguments and passes it to the GenericEndpointOperator constructor
 * together with the path, an optional single upstream input, a map of operator-level options and a
 * parametrization flag. The factories share no state and can be called in any order. Some
 * factories then call setOperatorOptions on the new operator with a flag map from one of two
 * private helpers, which marks the call as a describe or verbose variant.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.AdminRepairTableRequest;
import com.midadex.protocol.AlterCredentialRequest;
import com.midadex.protocol.AlterDirectoryRequest;
import com.midadex.protocol.AlterRoleRequest;
import com.midadex.protocol.AlterTierRequest;
import com.midadex.protocol.AlterUserRequest;
import com.midadex.protocol.AlterWalRequest;
import com.midadex.protocol.CheckTableRequest;
import com.midadex.protocol.ClearStatisticsRequest;
import com.midadex.protocol.ClearTableMonitorRequest;
import com.midadex.protocol.CollectStatisticsRequest;
import com.midadex.protocol.CreateCatalogRequest;
import com.midadex.protocol.CreateContainerRegistryRequest;
import com.midadex.protocol.CreateCredentialRequest;
import com.midadex.protocol.CreateDirectoryRequest;
import com.midadex.protocol.CreateEnvironmentRequest;
import com.midadex.protocol.CreateResourceGroupRequest;
import com.midadex.protocol.CreateRoleRequest;
import com.midadex.protocol.CreateSchemaRequest;
import com.midadex.protocol.CreateTableMonitorRequest;
import com.midadex.protocol.CreateTypeRequest;
import com.midadex.protocol.CreateUserExternalRequest;
import com.midadex.protocol.CreateUserInternalRequest;
import com.midadex.protocol.DeleteDirectoryRequest;
import com.midadex.protocol.DeleteFilesRequest;
import com.midadex.protocol.DeleteProcRequest;
import com.midadex.protocol.DeleteResourceGroupRequest;
import com.midadex.protocol.DeleteRoleRequest;
import com.midadex.protocol.DeleteUserRequest;
import com.midadex.protocol.DropCatalogRequest;
import com.midadex.protocol.DropContainerRegistryRequest;
import com.midadex.protocol.DropCredentialRequest;
import com.midadex.protocol.DropDatasinkRequest;
import com.midadex.protocol.DropDatasourceRequest;
import com.midadex.protocol.DropEnvironmentRequest;
import com.midadex.protocol.DropModelRequest;
import com.midadex.protocol.ExportQueryMetricsRequest;
import com.midadex.protocol.ImportModelRequest;
import com.midadex.protocol.ShowContainerRegistryRequest;
import com.midadex.protocol.ShowCredentialRequest;
import com.midadex.protocol.ShowDatasinkRequest;
import com.midadex.protocol.ShowDatasourceRequest;
import com.midadex.protocol.ShowDirectoriesRequest;
import com.midadex.protocol.ShowFilesRequest;
import com.midadex.protocol.ShowModelRequest;
import com.midadex.protocol.ShowProcStatusRequest;
import com.midadex.protocol.ShowResourceGroupsRequest;
import com.midadex.protocol.ShowSecurityRequest;
import com.midadex.protocol.ShowSqlProcRequest;
import com.midadex.protocol.ShowSystemPropertiesRequest;
import com.midadex.protocol.ShowTableMonitorsRequest;
import com.midadex.protocol.UploadFilesFromurlRequest;
import com.midadex.protocol.alter_context_info;
import com.midadex.protocol.alter_context_internal_request;
import com.midadex.protocol.create_context_internal_request;
import com.midadex.protocol.drop_object_internal_request;
import com.midadex.protocol.execute_sql_execute_endpoint_request;
import com.midadex.protocol.generate_sql_internal_request;
import com.midadex.protocol.object_info_kind;
import com.midadex.protocol.show_context_internal_request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static-only holder; every factory returns a new operator, and the fifth constructor argument is
 * null at every call site in this class.
 */
public final class GenericEndpointOps {
    /**
     * Private so that no instance can be made; every member is static.
     */
    private GenericEndpointOps() {
        // utility
    }
    // static options getters
    private static Map<String, String> describeOption(boolean isDescribe) {
        // Returning null rather than an empty map means a non-describe call hands
        // setOperatorOptions no map at all.
        if(!isDescribe)
            return null;
        // A fresh map is built on each call, so operators never share one options instance through
        // this helper.
        Map<String, String> m = new HashMap<>();
        m.put("is_describe", "true");
        return m;
    }
    /**
     * Same pattern as describeOption but for the verbose flag, yielding {verbose=true} or null;
     * only showProcStatus uses it.
     */
    private static Map<String, String> verboseOption(boolean isVerbose) {
        if(!isVerbose)
            return null;
        Map<String, String> m = new HashMap<>();
        m.put("verbose", "true");
        return m;
    }
    // generic endpoint ops
    public static GenericEndpointOperator<ExportQueryMetricsRequest> exportQueryMetrics(Integer id, EndpointOperator input, Map<String, String> options, boolean isParametrized) {
        ExportQueryMetricsRequest request = new ExportQueryMetricsRequest(options);
        // Guava's ImmutableList.of rejects null elements with a NullPointerException, so a missing
        // input becomes a null input list instead of a list holding null. The same guard repeats
        // in every factory that accepts an input.
        List<EndpointOperator> inputs = input == null ? null : ImmutableList.of(input);
        // Each operator gets its own new empty HashMap as operator options, so a later change to
        // one operator's map does not affect another's.
        return new GenericEndpointOperator<>(id, request, "/export/query/metrics", inputs, null, new HashMap<>(), isParametrized);
    }
    /**
     * Takes no input and no name; only the caller's options reach the request.
     */
    public static GenericEndpointOperator<ShowSystemPropertiesRequest> showSystemProperties(Integer id, Map<String, String> options) {
        ShowSystemPropertiesRequest request = new ShowSystemPropertiesRequest(options);
        return new GenericEndpointOperator<>(id, request, "/show/system/properties", null, null, new HashMap<>(), false);
    }
    /**
     * The tier name and options go straight into the request; no upstream input is accepted.
     */
    public static GenericEndpointOperator<AlterTierRequest> alterTier(Integer id, String tierName, Map<String, String> options) {
        AlterTierRequest request = new AlterTierRequest(tierName, options);
        return new GenericEndpointOperator<>(id, request, "/alter/tier", null, null, new HashMap<>(), false);
    }
    /**
     * The single WAL name is wrapped in a one-element list, because the request takes a list.
     */
    public static GenericEndpointOperator<AlterWalRequest> alterWal(Integer id, EndpointOperator input, String name, Map<String, String> options) {
        // ImmutableList.of throws on a null name, so this factory fails fast when no name is
        // given.
        AlterWalRequest request = new AlterWalRequest(ImmutableList.of(name), options);
        List<EndpointOperator> inputs = input == null ? null : ImmutableList.of(input);
        return new GenericEndpointOperator<>(id, request,"/alter/wal", inputs, null, new HashMap<>(), false);
    }
    /**
     * The monitor name and options go into the request unchanged; the optional input is attached
     * as the only upstream operator.
     */
    public static GenericEndpointOperator<ClearTableMonitorRequest> clearTableMonitor(Integer id, EndpointOperator input, String name, Map<String, String> options) {
        ClearTableMonitorRequest request = new ClearTableMonitorRequest(name, options);
        List<EndpointOperator> inputs = input == null ? null : ImmutableList.of(input);
        return new GenericEndpointOperator<>(id, request,"/clear/tablemonitor", inputs, null, new HashMap<>(), false);
    }
    public static GenericEndpointOperator<CreateDirectoryRequest> createDirectory(Integer id, EndpointOperator input, String name, Map<String, String> options) {
        CreateDirectoryRequest request = new CreateDirectoryRequest(name, options);
        List<EndpointOperator> inputs = input == null ? null : ImmutableList.of(input);
        return new GenericEndpointOperator<>(id, request,"/create/directory", inputs, null, new HashMap<>(), false);
    }
    /**
     * The environment name goes into an environment-creation request sent to /create/environment.
     */
    public static GenericEndpointOperator<CreateEnvironmentRequest> createFunctionEnv(Integer id, EndpointOperator input, String envName, Map<String, String> options) {
        CreateEnvironmentRequest request = new CreateEnvironmentRequest(envName, options);
        List<EndpointOperator> inputs = input == null ? null : ImmutableList.of(input);
        return new GenericEndpointOperator<>(id, request,"/create/environment", inputs, null, new HashMap<>(), false);
    }
    /**
     * No upstream input is accepted; the role name and options go into the request unchanged.
     */
    public static GenericEndpointOperator<CreateRoleRequest> createRole(Integer id, String name, Map<String, String> options) {
        CreateRoleRequest request = new CreateRoleRequest(name, options);
        return new GenericEndpointOperator<>(id, request,"/create/role", null, null, new HashMap<>(), false);
    }
    public static GenericEndpointOperator<CreateSchemaRequest> createSchema(Integer id, EndpointOperator input, String name, Map<String, String> options) {
        CreateSchemaRequest request = new CreateSchemaRequest(name, options);
        List<EndpointOperator> inputs = input == null ? null : ImmutableList.of(input);
        return new GenericEndpointOperator<>(id, request,"/create/schema", inputs, null, new HashMap<>(), false);
    }
    /**
     * The caller's path list is handed to the request as given; nothing here copies it or checks
     * it for null or emptiness.
     */
    public static GenericEndpointOperator<DeleteFilesRequest> deleteFiles(Integer id, List<String> filePaths, Map<String, String> options) {
        DeleteFilesRequest request = new DeleteFilesRequest(filePaths, options);
        return new GenericEndpointOperator<>(id, request, "/delete/files", null, null, new HashMap<>(), false);
    }
    public static GenericEndpointOperator<DeleteResourceGroupRequest> deleteResourceGroup(Integer id, String name, Map<String, String> options) {
        DeleteResourceGroupRequest request = new DeleteResourceGroupRequest(name, options);
        return new GenericEndpointOperator<>(id, request, "/delete/resourcegroup", null, null, new HashMap<>(), false);
    }
    public static GenericEndpointOperator<DeleteRoleRequest> deleteRole(Integer id, String name, Map<String, String> options) {
        DeleteRoleRequest request = new DeleteRoleRequest(name, options);
        return new GenericEndpointOperator<>(id, request, "/delete/role", null, null, new HashMap<>(), false);
    }
    public static GenericEndpointOperator<DeleteUserRequest> deleteUser(Integer id, String name, Map<String, String> options) {
        DeleteUserRequest request = new DeleteUserRequest(name, options);
        return new GenericEndpointOperator<>(id, request, "/delete/user", null, null, new HashMap<>(), false);
    }
    /**
     * Like the other drop and delete factories without an input, this one needs only a name and
     * options and yields an operator with no upstream.
     */
    public static GenericEndpointOperator<DropCatalogRequest> dropCatalog(Integer id, String name, Map<String, String> options) {
        DropCatalogRequest request = new DropCatalogRequest(name, options);
        return new GenericEndpointOperator<>(id, request, "/drop/catalog", null, null, new HashMap<>(), false);
    }
    public static GenericEndpointOperator<DropContainerRegistryRequest> dropContainerRegistry(Integer id, String registry, Map<String, String> options) {
        DropContainerRegistryRequest request = new DropContainerRegistryRequest(registry, options);
        return new GenericEndpointOperator<>(id, request, "/drop/container/registry", null, null, new HashMap<>(), false);
    }
    public static GenericEndpointOperator<DropCredentialRequest> dropCredential(Integer id, String credentialName, Map<String, String> options) {
        DropCredentialRequest request = new DropCredentialRequest(credentialName, options);
        return new GenericEndpointOperator<>(id, request, "/drop/credential", null, null, new HashMap<>(), false);
    }
    /**
     * Builds a DeleteDirectoryRequest and targets /delete/directory, unlike the other drop
     * factories, which target /drop paths.
     */
    public static GenericEndpointOperator<DeleteDirectoryRequest> dropDirectory(Integer id, EndpointOperator input, String name, Map<String, String> options) {
        DeleteDirectoryRequest request = new DeleteDirectoryRequest(name, options);
        List<EndpointOperator> inputs = input == null ? null : ImmutableList.of(input);
        return new GenericEndpointOperator<>(id, request, "/delete/directory", inputs, null, new HashMap<>(), false);
    }
    /**
     * The environment name goes into an environment-drop request sent to /drop/environment.
     */
    public static GenericEndpointOperator<DropEnvironmentRequest> dropFunctionEnv(Integer id, EndpointOperator input, String envName, Map<String, String> options) {
        DropEnvironmentRequest request = new DropEnvironmentRequest(envName, options);
        List<EndpointOperator> inputs = input == null ? null : ImmutableList.of(input);
        return new GenericEndpointOperator<>(id, request, "/drop/environment", inputs, null, new HashMap<>(), false);
    }
    public static GenericEndpointOperator<DropModelRequest> dropModel(Integer id, String model, Map<String, String> options) {
        DropModelRequest request = new DropModelRequest(model, options);
        return new GenericEndpointOperator<>(id, request, "/drop/model", null, null, new HashMap<>(), false);
    }
    /**
     * Fills the request through setters instead of a constructor, so the fields are set one by one
     * after an empty request is made.
     */
    public static GenericEndpointOperator<DeleteProcRequest> dropProc(Integer id, String name, Map<String, String> options) {
        DeleteProcRequest request = new DeleteProcRequest();
        request.setProcName(name);
        // A null options argument is replaced by a new empty map, so the request never holds null
        // options; a non-null map is stored as given.
        request.setOptions(options == null ? new HashMap<>() : options);
        return new GenericEndpointOperator<>(id, request, "/delete/proc", null, null, new HashMap<>(), false);
    }
    public static GenericEndpointOperator<ShowDirectoriesRequest> showDirectories(Integer id, String directoryName, Map<String, String> options) {
        ShowDirectoriesRequest request = new ShowDirectoriesRequest(directoryName, options);
        return new GenericEndpointOperator<>(id, request, "/show/directories", null, null, new HashMap<>(), false);
    }
    /**
     * The path list and options go into the request unchanged; no upstream input is accepted.
     */
    public static GenericEndpointOperator<ShowFilesRequest> showFiles(Integer id, List<String> filePaths, Map<String, String> options) {
        ShowFilesRequest request = new ShowFilesRequest(filePaths, options);
        return new GenericEndpointOperator<>(id, request, "/show/files", null, null, new HashMap<>(), false);
    }
    /**
     * The caller's list of names is passed through unchanged; this factory does not turn a single
     * name into a list.
     */
    public static GenericEndpointOperator<ShowSecurityRequest> showSecurity(Integer id, List<String> names, Map<String, String> options) {
        ShowSecurityRequest request = new ShowSecurityRequest(names, options);
        return new GenericEndpointOperator<>(id, request, "/show/security", null, null, new HashMap<>(), false);
    }
    /**
     * The procedure name is qualified with the schema name before it goes into the request.
     */
    public static GenericEndpointOperator<ShowSqlProcRequest> showSqlProcedure(Integer id, EndpointOperator input, String procedureName, String schemaName, Map<String, String> options) {
        // An empty schema name leaves the procedure name bare; otherwise they are joined with a
        // dot, so schema "sales" and procedure "p1" give "sales.p1". A null schemaName throws a
        // NullPointerException on isEmpty.
        ShowSqlProcRequest request = new ShowSqlProcRequest(schemaName.isEmpty() ? procedureName : (schemaName + "." + procedureName), options);
        List<EndpointOperator> inputs = input == null ? null : ImmutableList.of(input);
        return new GenericEndpointOperator<>(id, request, "/show/sql/proc", inputs, null,  new HashMap<>(), false);
    }
    public static GenericEndpointOperator<AdminRepairTableRequest> adminRepairTable(Integer id, List<String> tableNames, Map<String, String> options) {
        // The second request argument is always a new empty raw HashMap; only the table list and
        // the caller's options vary.
        AdminRepairTableRequest request = new AdminRepairTableRequest(tableNames, new HashMap(), options);
        return new GenericEndpointOperator<>(id, request, "/admin/repair/table", null, null, new HashMap<>(), false);
    }
    /**
     * The table list and options go into the request unchanged; no upstream input is accepted.
     */
    public static GenericEndpointOperator<CheckTableRequest> checkTable(Integer id, List<String> tableNames, Map<String, String> options) {
        CheckTableRequest request = new CheckTableRequest(tableNames, options);
        return new GenericEndpointOperator<>(id, request, "/check/table", null, null, new HashMap<>(), false);
    }
    /**
     * The list of context alterations goes into the request as given, together with the context
     * name and options.
     */
    public static GenericEndpointOperator<alter_context_internal_request> alterContext(Integer id, String contextName, List<alter_context_info> contextAlterations, Map<String, String> options) {
        alter_context_internal_request request = new alter_context_internal_request(contextName, contextAlterations, options);
        return new GenericEndpointOperator<>(id, request, "/alter/context/internal", null, null, new HashMap<>(), false);
    }
    /**
     * The new credential properties are a separate map from options; both go into the request as
     * given.
     */
    public static GenericEndpointOperator<AlterCredentialRequest> alterCredential(Integer id, String credentialName, Map<String, String> newCredentialProperties, Map<String, String> options) {
        AlterCredentialRequest request = new AlterCredentialRequest(credentialName, newCredentialProperties, options);
        return new GenericEndpointOperator<>(id, request, "/alter/credential", null, null, new HashMap<>(), false);
    }
    /**
     * The updates map and the options map stay separate in the request, and the optional input
     * becomes the only upstream operator.
     */
    public static GenericEndpointOperator<AlterDirectoryRequest> alterDirectory(Integer id, EndpointOperator input, String directoryName, Map<String, String> updatesMap, Map<String, String> options) {
        AlterDirectoryRequest request = new AlterDirectoryRequest(directoryName, updatesMap, options);
        List<EndpointOperator> inputs = input == null ? null : ImmutableList.of(input);
        return new GenericEndpointOperator<>(id, request, "/alter/directory", inputs, null, new HashMap<>(), false);
    }
    /**
     * Role changes are described by an action string and a value string, passed through unchanged;
     * this factory does not check them.
     */
    public static GenericEndpointOperator<AlterRoleRequest> alterRole(Integer id, String name, String action, String value, Map<String, String> options) {
        AlterRoleRequest request = new AlterRoleRequest(name, action, value, options);
        return new GenericEndpointOperator<>(id, request, "/alter/role", null, null, new HashMap<>(), false);
    }
    /**
     * Follows the same action and value pattern as alterRole, sent to /alter/user.
     */
    public static GenericEndpointOperator<AlterUserRequest> alterUser(Integer id, String name, String action, String value, Map<String, String> options) {
        AlterUserRequest request = new AlterUserRequest(name, action, value, options);
        return new GenericEndpointOperator<>(id, request, "/alter/user", null, null, new HashMap<>(), false);
    }
    /**
     * Takes no options parameter; the request always gets a new empty raw HashMap as its options.
     */
    public static GenericEndpointOperator<ClearStatisticsRequest> clearStatistics(Integer id, String tableName, String columnName) {
        ClearStatisticsRequest request = new ClearStatisticsRequest(tableName, columnName, new HashMap());
        return new GenericEndpointOperator<>(id, request, "/clear/statistics", null, null, new HashMap<>(), false);
    }
    /**
     * Like clearStatistics, this always sends empty request options; the column list is passed
     * through unchanged.
     */
    public static GenericEndpointOperator<CollectStatisticsRequest> collectStatistics(Integer id, String tableName, List<String> columnNames) {
        CollectStatisticsRequest request = new CollectStatisticsRequest(tableName, columnNames, new HashMap());
        return new GenericEndpointOperator<>(id, request, "/collect/statistics", null, null, new HashMap<>(), false);
    }
    /**
     * The replace flag is not part of the request; it becomes an operator-level option instead.
     */
    public static GenericEndpointOperator<CreateTableMonitorRequest> createTableMonitor(Integer id, EndpointOperator input, String name, boolean replace, Map<String, String> options) {
        CreateTableMonitorRequest request = new CreateTableMonitorRequest(name, options);
        List<EndpointOperator> inputs = input == null ? null : ImmutableList.of(input);
        // The operator options start empty, so replace=false sends no entry at all rather than a
        // false value.
        HashMap<String, String> operatorOptions = new HashMap<>();
        // With replace=true the map becomes {replaceable=true}.
        if(replace)
            operatorOptions.put("replaceable", "true");
        return new GenericEndpointOperator<>(id, request,"/create/tablemonitor", inputs, null, operatorOptions, false);
    }
    /**
     * The second request argument is a fixed empty string; the type definition, the properties map
     * and options are passed through.
     */
    public static GenericEndpointOperator<CreateTypeRequest> createType(Integer id, EndpointOperator input, String typeDefinition, Map<String, List<String>> properties, Map<String, String> options) {
        CreateTypeRequest request = new CreateTypeRequest(typeDefinition, "", properties, options);
        List<EndpointOperator> inputs = input == null ? null : ImmutableList.of(input);
        return new GenericEndpointOperator<>(id, request,"/create/type", inputs, null, new HashMap<>(), false);
    }
    /**
     * The return type is a wildcard because the two branches build operators over different
     * request types.
     */
    public static GenericEndpointOperator<?> deleteExternalDataSource(Integer id, String name, boolean isSink, Map<String, String> options) {
        // isSink picks the endpoint: true drops a data sink at /drop/datasink, false drops a data
        // source at /drop/datasource, each with the same name and options.
        if(isSink) {
            DropDatasinkRequest request = new DropDatasinkRequest(name, options);
            return new GenericEndpointOperator<>(id, request,"/drop/datasink", null, null, new HashMap<>(), false);
        } else {
            DropDatasourceRequest request = new DropDatasourceRequest(name, options);
            return new GenericEndpointOperator<>(id, request,"/drop/datasource", null, null, new HashMap<>(), false);
        }
    }
    /**
     * The object kind goes into the request as the string from its toString method; a null kind
     * throws a NullPointerException here.
     */
    public static GenericEndpointOperator<drop_object_internal_request> dropObject(Integer id, String name, object_info_kind objectInfoKind, Map<String, String> options) {
        drop_object_internal_request request = new drop_object_internal_request(name, objectInfoKind.toString(), options);
        return new GenericEndpointOperator<>(id, request, "/drop/object/internal", null, null, new HashMap<>(), false);
    }

    /**
     * Built through setters like dropProc: the endpoint name and the JSON text are stored as
     * given.
     */
    public static GenericEndpointOperator<execute_sql_execute_endpoint_request> executeEndpoint(Integer id, String name, String endpointJson, Map<String, String> options) {
        execute_sql_execute_endpoint_request request = new execute_sql_execute_endpoint_request();
        request.setEndpointName(name);
        request.setEndpointJson(endpointJson);
        // Null options become a new empty map, so the request always carries a non-null options
        // map.
        request.setOptions(options != null ? options : new HashMap<>());
        return new GenericEndpointOperator<>(id, request, "/execute/endpoint", null, null, new HashMap<>(), false);
    }
    /**
     * The question, the table list and the rule list are passed straight to the request; nothing
     * here checks them.
     */
    public static GenericEndpointOperator<generate_sql_internal_request> generateSql(Integer id, String question, List<String> tables, List<String> rules,  Map<String, String> options) {
        generate_sql_internal_request request = new generate_sql_internal_request(question, tables, rules, options);
        return new GenericEndpointOperator<>(id, request, "/generate/sql/internal", null, null, new HashMap<>(), false);
    }
    /**
     * Unlike most factories, this takes no options and passes null operator options instead of an
     * empty map.
     */
    public static GenericEndpointOperator<UploadFilesFromurlRequest> uploadFilesFromUrl(Integer id, List<String> kifsFiles, List<String> urls) {
        UploadFilesFromurlRequest request = new UploadFilesFromurlRequest();
        // Appends into the collections the request's getters return, so the request's own lists
        // are filled, not replaced. The file names and the URLs are added as two separate lists,
        // in the order given.
        request.getFileNames().addAll(kifsFiles);
        request.getUrls().addAll(urls);
        return new GenericEndpointOperator<>(id, request, "/upload/files/fromurl", null, null, null, false);
    }
    // static Ops with local request option builders
    public static GenericEndpointOperator<ShowContainerRegistryRequest> showContainerRegistry(Integer id, String registry, boolean isDesc, Map<String, String> options) {
        ShowContainerRegistryRequest request = new ShowContainerRegistryRequest(registry, options);
        GenericEndpointOperator<ShowContainerRegistryRequest> op = new GenericEndpointOperator<>(id, request,"/show/container/registry", null, null, new HashMap<>(), false);
        // This call comes after construction, so the operator's options end up being whatever
        // describeOption returns for the flag.
        op.setOperatorOptions(describeOption(isDesc));
        return op;
    }
    /**
     * Takes no id; the operator always gets id 0, and the request always gets new empty options.
     */
    public static GenericEndpointOperator<ShowCredentialRequest> showCredential(String credentialName, boolean isDescribe){
        ShowCredentialRequest request = new ShowCredentialRequest(credentialName, new HashMap());
        // Null operator options are passed to the constructor, and the describe map (or null) is
        // set just after.
        GenericEndpointOperator<ShowCredentialRequest> op = new GenericEndpointOperator<>(0, request,"/show/credential", null, null, null, false);
        op.setOperatorOptions(describeOption(isDescribe));
        return op;
    }
    /**
     * Wildcard return type because the sink and source branches build different request types;
     * isSink chooses between /show/datasink and /show/datasource.
     */
    public static GenericEndpointOperator<?> showExternalDataSource(Integer id, String name, boolean isDescribe, boolean isSink, Map<String, String> options) {
        if(isSink) {
            ShowDatasinkRequest request = new ShowDatasinkRequest(name, options);
            // The caller's options map is passed both into the request and to the constructor as
            // operator options before setOperatorOptions is called with the describe result.
            GenericEndpointOperator<ShowDatasinkRequest> op = new GenericEndpointOperator<>(id, request,"/show/datasink", null, null, options, false);
            op.setOperatorOptions(describeOption(isDescribe));
            return op;
        } else {
            ShowDatasourceRequest request = new ShowDatasourceRequest(name, options);
            GenericEndpointOperator<ShowDatasourceRequest> op = new GenericEndpointOperator<>(id, request,"/show/datasource", null, null, options, false);
            op.setOperatorOptions(describeOption(isDescribe));
            return op;
        }
    }
    /**
     * The single model name is wrapped with Arrays.asList, which gives a fixed-size one-element
     * list.
     */
    public static GenericEndpointOperator<ShowModelRequest> showModel(Integer id, String model, boolean isDesc, Map<String, String> options) {
        ShowModelRequest request = new ShowModelRequest(Arrays.asList(model), options);
        // As in showExternalDataSource, the caller's options are given to the constructor and then
        // setOperatorOptions is called with describeOption's result.
        GenericEndpointOperator<ShowModelRequest> op = new GenericEndpointOperator<>(id, request,"/show/model", null, null, options, false);
        op.setOperatorOptions(describeOption(isDesc));
        return op;
    }
    /**
     * Builds an operator only for the context kind; for any other kind the switch matches nothing
     * and the method returns null, so callers must check the result.
     */
    public static GenericEndpointOperator<?> showObject(String objectName, object_info_kind objectType, boolean isDescribe) {
        GenericEndpointOperator<?> op = null;
        switch(objectType) {
            case context:
                // The request options are a new empty raw HashMap, and the operator, like
                // showCredential's, always has id 0.
                show_context_internal_request request = new show_context_internal_request(objectName, new HashMap());
                op = new GenericEndpointOperator<>(0, request,"/show/context/internal", null, null, null, false);
                // Set only inside the context case, so this runs only when an operator was
                // actually built.
                op.setOperatorOptions(describeOption(isDescribe));
        }
        return op;
    }
    /**
     * Uses verboseOption rather than describeOption, so a true isVerbose yields {verbose=true} as
     * operator options.
     */
    public static GenericEndpointOperator<ShowProcStatusRequest> showProcStatus(Integer id, String runId, Map<String, String> options, boolean isVerbose) {
        ShowProcStatusRequest request = new ShowProcStatusRequest(runId, options);
        GenericEndpointOperator<ShowProcStatusRequest> op = new GenericEndpointOperator<>(id, request,"/show/proc/status", null, null, options, false);
        op.setOperatorOptions(verboseOption(isVerbose));
        return op;
    }
    public static GenericEndpointOperator<ShowResourceGroupsRequest> showResourceGroup(Integer id, String name, boolean isDescribe, Map<String, String> options) {
        // The single name goes into a new mutable ArrayList, because the request takes a list of
        // names.
        List<String> names = new ArrayList<>();
        names.add(name);
        ShowResourceGroupsRequest request = new ShowResourceGroupsRequest(names, options);
        GenericEndpointOperator<ShowResourceGroupsRequest> op = new GenericEndpointOperator<>(id, request,"/show/resourcegroups", null, null, options, false);
        op.setOperatorOptions(describeOption(isDescribe));
        return op;
    }
    /**
     * Unlike the other describe-style factories, this one also accepts an optional upstream input
     * and a whole list of monitor names.
     */
    public static GenericEndpointOperator<ShowTableMonitorsRequest> showTableMonitors(Integer id, EndpointOperator input, boolean isDescribe, List<String> names, Map<String, String> options) {
        ShowTableMonitorsRequest request = new ShowTableMonitorsRequest(names, options);
        List<EndpointOperator> inputs = input == null ? null : ImmutableList.of(input);
        GenericEndpointOperator<ShowTableMonitorsRequest> op = new GenericEndpointOperator<>(id, request,"/show/tablemonitors", inputs, null, new HashMap<>(), false);
        op.setOperatorOptions(describeOption(isDescribe));
        return op;
    }
    /**
     * The parameter order differs from the request constructor's: format is passed second to the
     * request, before location and type. Keep that mapping when changing the signature.
     */
    public static GenericEndpointOperator<CreateCatalogRequest> createCatalog(Integer id, String name, String location, String type, String format, String credential, String datasource, Map<String, String> options) {
        CreateCatalogRequest request = new CreateCatalogRequest(name, format, location, type, credential, datasource, options);
        return new GenericEndpointOperator<>(id, request,"/create/catalog", null, null, new HashMap<>(), false);
    }
    /**
     * Same replace handling as createTableMonitor: only a true isReplace adds {replaceable=true};
     * false leaves the operator options empty.
     */
    public static GenericEndpointOperator<CreateContainerRegistryRequest> createContainerRegistry(Integer id, String registry, String uri, String credential, boolean isReplace, Map<String, String> options) {
        CreateContainerRegistryRequest request = new CreateContainerRegistryRequest(registry, uri, credential, options);
        HashMap<String, String> operatorOptions = new HashMap<>();
        if(isReplace)
            operatorOptions.put("replaceable", "true");
        return new GenericEndpointOperator<>(id, request,"/create/container/registry", null, null, operatorOptions, false);
    }
    /**
     * The per-object lists (names, types, descriptions, rules, comments, samples and options) go
     * into the request as given; nothing here checks that their lengths match.
     */
    public static GenericEndpointOperator<create_context_internal_request> createContext(Integer id, String contextName, List<String> objectNames, List<String> objectTypes, List<String> objectDescriptions, List<List<String>> rules, List<Map<String, String>> comments, List<Map<String, String>> samples, List<Map<String, String>> objectOptions, Map<String, String> options) {
        create_context_internal_request request = new create_context_internal_request(contextName, objectNames, objectTypes, objectDescriptions, rules, comments, samples, objectOptions, options);
        return new GenericEndpointOperator<>(id, request,"/create/context/internal", null, null, new HashMap<>(), false);
    }
    /**
     * The credential's type, identity and secret are passed straight into the request, and the
     * optional input becomes the only upstream operator.
     */
    public static GenericEndpointOperator<CreateCredentialRequest> createCredential(Integer id, EndpointOperator input, String credentialName, String type, String identity, String secret, Map<String, String> optionsMap) {
        CreateCredentialRequest request = new CreateCredentialRequest(credentialName, type, identity, secret, optionsMap);
        List<EndpointOperator> inputs = input == null ? null : ImmutableList.of(input);
        return new GenericEndpointOperator<>(id, request,"/create/credential", inputs, null, new HashMap<>(), false);
    }
    /**
     * The request takes tierAttributes before ranking and the adjoining group name, unlike this
     * method's parameter order.
     */
    public static GenericEndpointOperator<CreateResourceGroupRequest> createResourceGroup(Integer id, String resourceGroupName, String ranking, String adjoiningResourceGroupName, Map<String, Map<String,String>> tierAttributes, Map<String, String> options) {
        CreateResourceGroupRequest request = new CreateResourceGroupRequest(resourceGroupName, tierAttributes, ranking, adjoiningResourceGroupName, options);
        return new GenericEndpointOperator<>(id, request,"/create/resourcegroup", null, null, new HashMap<>(), false);
    }
    /**
     * isExternal chooses the endpoint: an external user is created from name and options alone, so
     * the password argument is used only on the internal branch.
     */
    public static GenericEndpointOperator<?> createUser(Integer id, String name, String password, Map<String, String> options, boolean isExternal) {
        if(isExternal) {
            CreateUserExternalRequest request = new CreateUserExternalRequest(name, options);
            return new GenericEndpointOperator<>(id, request,"/create/user/external", null, null, new HashMap<>(), false);
        } else {
            CreateUserInternalRequest request = new CreateUserInternalRequest(name, password, options);
            return new GenericEndpointOperator<>(id, request,"/create/user/internal", null, null, new HashMap<>(), false);
        }
    }
    /**
     * The request's fifth argument is the fixed string "BLACKBOX"; the model, registry, container,
     * run function and options come from the caller.
     */
    public static GenericEndpointOperator<ImportModelRequest> importModel(Integer id, String model, String registry, String container, String runFunction, Map<String, String> options) {
        ImportModelRequest request = new ImportModelRequest(model, registry, container, runFunction, "BLACKBOX", options);
        return new GenericEndpointOperator<>(id, request,"/import/model", null, null, new HashMap<>(), false);
    }
};
