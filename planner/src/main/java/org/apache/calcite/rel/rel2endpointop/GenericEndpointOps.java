/*
 * Turns parsed administrative commands into endpoint operators through static factory methods that
 * each build one protocol request object from their arguments and wrap it in a
 * GenericEndpointOperator with a fixed path string. Some factories take an optional upstream
 * operator and pass it on as a one-element input list, or null when there is none. Some set
 * operator-level flags after construction through setOperatorOptions, kept apart from the
 * request's own options map. A few choose between two request types and paths from a boolean or a
 * type string, and so return a wildcard-typed operator. The class holds no state, so the methods
 * can be called in any order.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.AdminRepairTableRequest;
import com.midadex.protocol.AlterCredentialRequest;
import com.midadex.protocol.AlterDatasinkRequest;
import com.midadex.protocol.AlterDatasourceRequest;
import com.midadex.protocol.AlterDirectoryRequest;
import com.midadex.protocol.AlterEnvironmentRequest;
import com.midadex.protocol.AlterResourceGroupRequest;
import com.midadex.protocol.AlterRoleRequest;
import com.midadex.protocol.AlterSystemPropertiesRequest;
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
import com.midadex.protocol.CreateDatasinkRequest;
import com.midadex.protocol.CreateDatasourceRequest;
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
import com.midadex.protocol.GrantPermissionRequest;
import com.midadex.protocol.GrantRoleRequest;
import com.midadex.protocol.ImportModelRequest;
import com.midadex.protocol.RevokePermissionRequest;
import com.midadex.protocol.RevokeRoleRequest;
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
 * Non-instantiable holder of operator factories; every public method builds a fresh request and
 * operator per call and shares nothing with other calls.
 */
public final class GenericEndpointOps {

   /**
    * Private so the class is used only through its static methods.
    */
   private GenericEndpointOps() {
   }

   /**
    * Builds the operator-option map that marks a show command as a describe; when the flag is
    * false it returns null rather than an empty map, so callers pass null to setOperatorOptions in
    * that case.
    */
   private static Map<String, String> describeOption(boolean isDescribe) {
      // The false branch ends here, so no map is allocated for the plain, non-describe form.
      if (!isDescribe)
         return null;
      Map<String, String> m = new HashMap<>();
      m.put("is_describe", "true");
      return m;
   }

   /**
    * Same shape as describeOption but sets the verbose key, and likewise yields null when the flag
    * is false.
    */
   private static Map<String, String> verboseOption(boolean isVerbose) {
      if (!isVerbose)
         return null;
      Map<String, String> m = new HashMap<>();
      m.put("verbose", "true");
      return m;
   }

   /**
    * Only factory that forwards the caller's isParametrized flag; every other method here passes
    * false in that position.
    */
   public static GenericEndpointOperator<ExportQueryMetricsRequest> exportQueryMetrics(Integer opId, EndpointOperator input, Map<String, String> options, boolean isParametrized) {
      ExportQueryMetricsRequest request = new ExportQueryMetricsRequest(options);
      // A missing input becomes a null list, not an empty one; a present input becomes a
      // one-element immutable list.
      List<EndpointOperator> inputs = (input == null) ? null : ImmutableList.of(input);
      return new GenericEndpointOperator<ExportQueryMetricsRequest>(opId, request, "/export/query/metrics", inputs, null, new HashMap<>(), isParametrized);
   }

   /**
    * Passes the caller's options straight into the request, sets no operator options and takes no
    * input.
    */
   public static GenericEndpointOperator<ShowSystemPropertiesRequest> showSystemProperties(Integer opId, Map<String, String> options) {
      ShowSystemPropertiesRequest request = new ShowSystemPropertiesRequest(options);
      return new GenericEndpointOperator<ShowSystemPropertiesRequest>(opId, request, "/show/system/properties", null, null, new HashMap<>(), false);
   }

   /**
    * Reuses the system-properties request and path, and moves the file-cache query into operator
    * options instead of the request, whose options stay an empty map.
    */
   public static GenericEndpointOperator<ShowSystemPropertiesRequest> showFileCaches(Integer opId, String cacheName, boolean isDescribe) {
      ShowSystemPropertiesRequest request = new ShowSystemPropertiesRequest(new HashMap<String, String>());
      GenericEndpointOperator<ShowSystemPropertiesRequest> op = new GenericEndpointOperator<>(opId, request, "/show/system/properties", null, null, new HashMap<>(), false);
      Map<String, String> opOptions = new HashMap<>();
      opOptions.put("show_file_caches", "true");
      // cacheName must be non-null because isEmpty is called on it; an empty name leaves out the
      // name key, so no particular cache is named.
      if (!cacheName.isEmpty()) {
         opOptions.put("file_cache_name", cacheName);
      }
      if (isDescribe) {
         opOptions.put("is_describe", "true");
      }
      // For example, cacheName "c1" with isDescribe true gives {show_file_caches=true,
      // file_cache_name=c1, is_describe=true}; cacheName "" with isDescribe false gives only
      // {show_file_caches=true}.
      op.setOperatorOptions(opOptions);
      return op;
   }

   /**
    * Passes the tier name and options through unchanged, with no input and no operator options.
    */
   public static GenericEndpointOperator<AlterTierRequest> alterTier(Integer opId, String tierName, Map<String, String> options) {
      AlterTierRequest request = new AlterTierRequest(tierName, options);
      return new GenericEndpointOperator<AlterTierRequest>(opId, request, "/alter/tier", null, null, new HashMap<>(), false);
   }

   public static GenericEndpointOperator<AlterWalRequest> alterWal(Integer opId, EndpointOperator input, String name, Map<String, String> options) {
      // The single WAL name is wrapped in a one-element Guava ImmutableList, which rejects null,
      // so a null name throws here.
      AlterWalRequest request = new AlterWalRequest(ImmutableList.of(name), options);
      List<EndpointOperator> inputs = (input == null) ? null : ImmutableList.of(input);
      return new GenericEndpointOperator<AlterWalRequest>(opId, request, "/alter/wal", inputs, null, new HashMap<>(), false);
   }

   /**
    * Clears the named table monitor; the input, when given, is forwarded as the operator's only
    * input.
    */
   public static GenericEndpointOperator<ClearTableMonitorRequest> clearTableMonitor(Integer opId, EndpointOperator input, String name, Map<String, String> options) {
      ClearTableMonitorRequest request = new ClearTableMonitorRequest(name, options);
      List<EndpointOperator> inputs = (input == null) ? null : ImmutableList.of(input);
      return new GenericEndpointOperator<ClearTableMonitorRequest>(opId, request, "/clear/tablemonitor", inputs, null, new HashMap<>(), false);
   }

   /**
    * Same input-wrapping pattern as the other directory factories; name and options go into the
    * request untouched.
    */
   public static GenericEndpointOperator<CreateDirectoryRequest> createDirectory(Integer opId, EndpointOperator input, String name, Map<String, String> options) {
      CreateDirectoryRequest request = new CreateDirectoryRequest(name, options);
      List<EndpointOperator> inputs = (input == null) ? null : ImmutableList.of(input);
      return new GenericEndpointOperator<CreateDirectoryRequest>(opId, request, "/create/directory", inputs, null, new HashMap<>(), false);
   }

   /**
    * Builds an environment-creation request; the method name refers to function environments while
    * the request type and path use the plain environment form.
    */
   public static GenericEndpointOperator<CreateEnvironmentRequest> createFunctionEnv(Integer opId, EndpointOperator input, String envName, Map<String, String> options) {
      CreateEnvironmentRequest request = new CreateEnvironmentRequest(envName, options);
      List<EndpointOperator> inputs = (input == null) ? null : ImmutableList.of(input);
      return new GenericEndpointOperator<CreateEnvironmentRequest>(opId, request, "/create/environment", inputs, null, new HashMap<>(), false);
   }

   /**
    * Takes no upstream input, unlike createSchema and createDirectory.
    */
   public static GenericEndpointOperator<CreateRoleRequest> createRole(Integer opId, String name, Map<String, String> options) {
      CreateRoleRequest request = new CreateRoleRequest(name, options);
      return new GenericEndpointOperator<CreateRoleRequest>(opId, request, "/create/role", null, null, new HashMap<>(), false);
   }

   /**
    * Creates a schema by name, forwarding an optional input as a one-element list.
    */
   public static GenericEndpointOperator<CreateSchemaRequest> createSchema(Integer opId, EndpointOperator input, String name, Map<String, String> options) {
      CreateSchemaRequest request = new CreateSchemaRequest(name, options);
      List<EndpointOperator> inputs = (input == null) ? null : ImmutableList.of(input);
      return new GenericEndpointOperator<CreateSchemaRequest>(opId, request, "/create/schema", inputs, null, new HashMap<>(), false);
   }

   /**
    * The file path list is handed to the request as given; no check is made here for null or empty
    * lists.
    */
   public static GenericEndpointOperator<DeleteFilesRequest> deleteFiles(Integer opId, List<String> filePaths, Map<String, String> options) {
      DeleteFilesRequest request = new DeleteFilesRequest(filePaths, options);
      return new GenericEndpointOperator<DeleteFilesRequest>(opId, request, "/delete/files", null, null, new HashMap<>(), false);
   }

   /**
    * Deletes a resource group by name; options pass through unchanged.
    */
   public static GenericEndpointOperator<DeleteResourceGroupRequest> deleteResourceGroup(Integer opId, String name, Map<String, String> options) {
      DeleteResourceGroupRequest request = new DeleteResourceGroupRequest(name, options);
      return new GenericEndpointOperator<DeleteResourceGroupRequest>(opId, request, "/delete/resourcegroup", null, null, new HashMap<>(), false);
   }

   /**
    * Role deletion by name, with no input and no operator options.
    */
   public static GenericEndpointOperator<DeleteRoleRequest> deleteRole(Integer opId, String name, Map<String, String> options) {
      DeleteRoleRequest request = new DeleteRoleRequest(name, options);
      return new GenericEndpointOperator<DeleteRoleRequest>(opId, request, "/delete/role", null, null, new HashMap<>(), false);
   }

   /**
    * User deletion by name, shaped like deleteRole.
    */
   public static GenericEndpointOperator<DeleteUserRequest> deleteUser(Integer opId, String name, Map<String, String> options) {
      DeleteUserRequest request = new DeleteUserRequest(name, options);
      return new GenericEndpointOperator<DeleteUserRequest>(opId, request, "/delete/user", null, null, new HashMap<>(), false);
   }

   /**
    * Catalog drop by name, with options forwarded to the request.
    */
   public static GenericEndpointOperator<DropCatalogRequest> dropCatalog(Integer opId, String name, Map<String, String> options) {
      DropCatalogRequest request = new DropCatalogRequest(name, options);
      return new GenericEndpointOperator<DropCatalogRequest>(opId, request, "/drop/catalog", null, null, new HashMap<>(), false);
   }

   /**
    * Drops a container registry by name; no replace or describe flags apply here.
    */
   public static GenericEndpointOperator<DropContainerRegistryRequest> dropContainerRegistry(Integer opId, String registry, Map<String, String> options) {
      DropContainerRegistryRequest request = new DropContainerRegistryRequest(registry, options);
      return new GenericEndpointOperator<DropContainerRegistryRequest>(opId, request, "/drop/container/registry", null, null, new HashMap<>(), false);
   }

   /**
    * Drops a named credential, with the caller's options map forwarded to the request.
    */
   public static GenericEndpointOperator<DropCredentialRequest> dropCredential(Integer opId, String credentialName, Map<String, String> options) {
      DropCredentialRequest request = new DropCredentialRequest(credentialName, options);
      return new GenericEndpointOperator<DropCredentialRequest>(opId, request, "/drop/credential", null, null, new HashMap<>(), false);
   }

   /**
    * Though named drop, it builds a delete-directory request and uses the delete path, and unlike
    * dropCatalog it accepts an optional input.
    */
   public static GenericEndpointOperator<DeleteDirectoryRequest> dropDirectory(Integer opId, EndpointOperator input, String name, Map<String, String> options) {
      DeleteDirectoryRequest request = new DeleteDirectoryRequest(name, options);
      List<EndpointOperator> inputs = (input == null) ? null : ImmutableList.of(input);
      return new GenericEndpointOperator<DeleteDirectoryRequest>(opId, request, "/delete/directory", inputs, null, new HashMap<>(), false);
   }

   /**
    * Counterpart of createFunctionEnv, with the same optional-input handling.
    */
   public static GenericEndpointOperator<DropEnvironmentRequest> dropFunctionEnv(Integer opId, EndpointOperator input, String envName, Map<String, String> options) {
      DropEnvironmentRequest request = new DropEnvironmentRequest(envName, options);
      List<EndpointOperator> inputs = (input == null) ? null : ImmutableList.of(input);
      return new GenericEndpointOperator<DropEnvironmentRequest>(opId, request, "/drop/environment", inputs, null, new HashMap<>(), false);
   }

   /**
    * Drops a model by its single name string.
    */
   public static GenericEndpointOperator<DropModelRequest> dropModel(Integer opId, String model, Map<String, String> options) {
      DropModelRequest request = new DropModelRequest(model, options);
      return new GenericEndpointOperator<DropModelRequest>(opId, request, "/drop/model", null, null, new HashMap<>(), false);
   }

   /**
    * Builds the request through its no-argument constructor and setters instead of a constructor
    * taking values.
    */
   public static GenericEndpointOperator<DeleteProcRequest> dropProc(Integer opId, String name, Map<String, String> options) {
      DeleteProcRequest request = new DeleteProcRequest();
      request.setProcName(name);
      // A null options argument is replaced with an empty map, so the request never carries null
      // options; a non-null map is stored as given.
      request.setOptions(options == null ? new HashMap<>() : options);
      return new GenericEndpointOperator<DeleteProcRequest>(opId, request, "/delete/proc", null, null, new HashMap<>(), false);
   }

   /**
    * Lists directories, optionally as a describe; the describe flag goes into operator options,
    * not into the request.
    */
   public static GenericEndpointOperator<ShowDirectoriesRequest> showDirectories(Integer opId, String directoryName, Map<String, String> options, boolean isDescribe) {
      ShowDirectoriesRequest request = new ShowDirectoriesRequest(directoryName, options);
      GenericEndpointOperator<ShowDirectoriesRequest> op = new GenericEndpointOperator<>(opId, request, "/show/directories", null, null, new HashMap<>(), false);
      // When isDescribe is false this sets null operator options (see describeOption).
      op.setOperatorOptions(describeOption(isDescribe));
      return op;
   }

   /**
    * Shows files for the given path list; options go only into the request.
    */
   public static GenericEndpointOperator<ShowFilesRequest> showFiles(Integer opId, List<String> filePaths, Map<String, String> options) {
      ShowFilesRequest request = new ShowFilesRequest(filePaths, options);
      return new GenericEndpointOperator<ShowFilesRequest>(opId, request, "/show/files", null, null, new HashMap<>(), false);
   }

   /**
    * The names list goes into the request as given, for security listing.
    */
   public static GenericEndpointOperator<ShowSecurityRequest> showSecurity(Integer opId, List<String> names, Map<String, String> options) {
      ShowSecurityRequest request = new ShowSecurityRequest(names, options);
      return new GenericEndpointOperator<ShowSecurityRequest>(opId, request, "/show/security", null, null, new HashMap<>(), false);
   }

   /**
    * Shows a SQL procedure, qualifying its name with the schema when one is given.
    */
   public static GenericEndpointOperator<ShowSqlProcRequest> showSqlProcedure(Integer opId, EndpointOperator input, String procedureName, String schemaName, Map<String, String> options) {
      // schemaName must be non-null; for example schema "sales" and procedure "p1" give
      // "sales.p1", while an empty schema leaves just "p1".
      ShowSqlProcRequest request = new ShowSqlProcRequest(schemaName.isEmpty() ? procedureName : (schemaName + "." + procedureName), options);
      List<EndpointOperator> inputs = (input == null) ? null : ImmutableList.of(input);
      return new GenericEndpointOperator<ShowSqlProcRequest>(opId, request, "/show/sql/proc", inputs, null, new HashMap<>(), false);
   }

   /**
    * The request's second argument is always a fresh empty map, and the caller's options go in the
    * third position.
    */
   public static GenericEndpointOperator<AdminRepairTableRequest> adminRepairTable(Integer opId, List<String> tableNames, Map<String, String> options) {
      AdminRepairTableRequest request = new AdminRepairTableRequest(tableNames, new HashMap<String, String>(), options);
      return new GenericEndpointOperator<AdminRepairTableRequest>(opId, request, "/admin/repair/table", null, null, new HashMap<>(), false);
   }

   /**
    * Table check over a list of table names, with options passed to the request.
    */
   public static GenericEndpointOperator<CheckTableRequest> checkTable(Integer opId, List<String> tableNames, Map<String, String> options) {
      CheckTableRequest request = new CheckTableRequest(tableNames, options);
      return new GenericEndpointOperator<CheckTableRequest>(opId, request, "/check/table", null, null, new HashMap<>(), false);
   }

   /**
    * The context name, the list of alterations and the options go into the internal context-alter
    * request in the order given.
    */
   public static GenericEndpointOperator<alter_context_internal_request> alterContext(Integer opId, String contextName, List<alter_context_info> contextAlterations, Map<String, String> options) {
      alter_context_internal_request request = new alter_context_internal_request(contextName, contextAlterations, options);
      return new GenericEndpointOperator<alter_context_internal_request>(opId, request, "/alter/context/internal", null, null, new HashMap<>(), false);
   }

   /**
    * The new credential properties and the options are kept as two separate maps in the request.
    */
   public static GenericEndpointOperator<AlterCredentialRequest> alterCredential(Integer opId, String credentialName, Map<String, String> newCredentialProperties, Map<String, String> options) {
      AlterCredentialRequest request = new AlterCredentialRequest(credentialName, newCredentialProperties, options);
      return new GenericEndpointOperator<AlterCredentialRequest>(opId, request, "/alter/credential", null, null, new HashMap<>(), false);
   }

   /**
    * updatesMap carries the directory changes and options the request options; the input is
    * optional as elsewhere.
    */
   public static GenericEndpointOperator<AlterDirectoryRequest> alterDirectory(Integer opId, EndpointOperator input, String directoryName, Map<String, String> updatesMap, Map<String, String> options) {
      AlterDirectoryRequest request = new AlterDirectoryRequest(directoryName, updatesMap, options);
      List<EndpointOperator> inputs = (input == null) ? null : ImmutableList.of(input);
      return new GenericEndpointOperator<AlterDirectoryRequest>(opId, request, "/alter/directory", inputs, null, new HashMap<>(), false);
   }

   /**
    * Action and value are passed as free strings; this method does not check which actions are
    * allowed.
    */
   public static GenericEndpointOperator<AlterRoleRequest> alterRole(Integer opId, String name, String action, String value, Map<String, String> options) {
      AlterRoleRequest request = new AlterRoleRequest(name, action, value, options);
      return new GenericEndpointOperator<AlterRoleRequest>(opId, request, "/alter/role", null, null, new HashMap<>(), false);
   }

   /**
    * Same argument layout as alterRole, targeting users.
    */
   public static GenericEndpointOperator<AlterUserRequest> alterUser(Integer opId, String name, String action, String value, Map<String, String> options) {
      AlterUserRequest request = new AlterUserRequest(name, action, value, options);
      return new GenericEndpointOperator<AlterUserRequest>(opId, request, "/alter/user", null, null, new HashMap<>(), false);
   }

   /**
    * Has no options parameter; the request always gets a new empty options map.
    */
   public static GenericEndpointOperator<ClearStatisticsRequest> clearStatistics(Integer opId, String tableName, String columnName) {
      ClearStatisticsRequest request = new ClearStatisticsRequest(tableName, columnName, new HashMap<String, String>());
      return new GenericEndpointOperator<ClearStatisticsRequest>(opId, request, "/clear/statistics", null, null, new HashMap<>(), false);
   }

   /**
    * Statistics collection over a table and list of column names, again with an empty options map.
    */
   public static GenericEndpointOperator<CollectStatisticsRequest> collectStatistics(Integer opId, String tableName, List<String> columnNames) {
      CollectStatisticsRequest request = new CollectStatisticsRequest(tableName, columnNames, new HashMap<String, String>());
      return new GenericEndpointOperator<CollectStatisticsRequest>(opId, request, "/collect/statistics", null, null, new HashMap<>(), false);
   }

   /**
    * The replace flag does not reach the request; it becomes an operator option instead.
    */
   public static GenericEndpointOperator<CreateTableMonitorRequest> createTableMonitor(Integer opId, EndpointOperator input, String name, boolean replace, Map<String, String> options) {
      CreateTableMonitorRequest request = new CreateTableMonitorRequest(name, options);
      List<EndpointOperator> inputs = (input == null) ? null : ImmutableList.of(input);
      HashMap<String, String> operatorOptions = new HashMap<>();
      // When replace is false the operator still gets an empty map here, not null as in the
      // describe-based factories.
      if (replace) {
         operatorOptions.put("replaceable", "true");
      }
      GenericEndpointOperator<CreateTableMonitorRequest> op = new GenericEndpointOperator<>(opId, request, "/create/tablemonitor", inputs, null, new HashMap<>(), false);
      // Operator options are set after construction, so they replace whatever the constructor set
      // up.
      op.setOperatorOptions(operatorOptions);
      return op;
   }

   /**
    * Creates a type from its definition text and a map of property lists.
    */
   public static GenericEndpointOperator<CreateTypeRequest> createType(Integer opId, EndpointOperator input, String typeDefinition, Map<String, List<String>> properties,
                                                                       Map<String, String> options) {
      // The request's second argument is always an empty string; only the definition, properties
      // and options come from the caller.
      CreateTypeRequest request = new CreateTypeRequest(typeDefinition, "", properties, options);
      List<EndpointOperator> inputs = (input == null) ? null : ImmutableList.of(input);
      return new GenericEndpointOperator<CreateTypeRequest>(opId, request, "/create/type", inputs, null, new HashMap<>(), false);
   }

   /**
    * Chooses between the data-sink and data-source drop requests, so the return type is a wildcard
    * operator.
    */
   public static GenericEndpointOperator<?> deleteExternalDataSource(Integer opId, String name, boolean isSink, Map<String, String> options) {
      if (isSink) {
         DropDatasinkRequest request = new DropDatasinkRequest(name, options);
         return new GenericEndpointOperator<DropDatasinkRequest>(opId, request, "/drop/datasink", null, null, new HashMap<>(), false);
      } else {
         DropDatasourceRequest request = new DropDatasourceRequest(name, options);
         return new GenericEndpointOperator<DropDatasourceRequest>(opId, request, "/drop/datasource", null, null, new HashMap<>(), false);
      }
   }

   /**
    * objectInfoKind must be non-null because toString is called on it; its string form is what the
    * internal drop request receives.
    */
   public static GenericEndpointOperator<drop_object_internal_request> dropObject(Integer opId, String name, object_info_kind objectInfoKind, Map<String, String> options) {
      drop_object_internal_request request = new drop_object_internal_request(name, objectInfoKind.toString(), options);
      return new GenericEndpointOperator<drop_object_internal_request>(opId, request, "/drop/object/internal", null, null, new HashMap<>(), false);
   }

   /**
    * Built with setters like dropProc; the endpoint JSON string is passed on as is, not parsed
    * here.
    */
   public static GenericEndpointOperator<execute_sql_execute_endpoint_request> executeEndpoint(Integer opId, String name, String endpointJson, Map<String, String> options) {
      execute_sql_execute_endpoint_request request = new execute_sql_execute_endpoint_request();
      request.setEndpointName(name);
      request.setEndpointJson(endpointJson);
      // A null options argument becomes an empty map, so the request always has an options map.
      request.setOptions(options != null ? options : new HashMap<>());
      return new GenericEndpointOperator<execute_sql_execute_endpoint_request>(opId, request, "/execute/endpoint", null, null, new HashMap<>(), false);
   }

   /**
    * The question, table list, rule list and options go into the internal generate request in that
    * order.
    */
   public static GenericEndpointOperator<generate_sql_internal_request> generateSql(Integer opId, String question, List<String> tables, List<String> rules, Map<String, String> options) {
      generate_sql_internal_request request = new generate_sql_internal_request(question, tables, rules, options);
      return new GenericEndpointOperator<generate_sql_internal_request>(opId, request, "/generate/sql/internal", null, null, new HashMap<>(), false);
   }

   /**
    * Has no options parameter and fills the request's own lists instead of passing lists to a
    * constructor.
    */
   public static GenericEndpointOperator<UploadFilesFromurlRequest> uploadFilesFromUrl(Integer opId, List<String> kifsFiles, List<String> urls) {
      UploadFilesFromurlRequest request = new UploadFilesFromurlRequest();
      // Relies on the request's getters returning mutable, non-null lists; a null kifsFiles or
      // urls argument makes addAll throw.
      request.getFileNames().addAll(kifsFiles);
      request.getUrls().addAll(urls);
      // Passes null in the sixth constructor position where most factories pass a new empty map.
      return new GenericEndpointOperator<UploadFilesFromurlRequest>(opId, request, "/upload/files/fromurl", null, null, null, false);
   }

   /**
    * The isDesc flag is not passed to the request or the operator.
    */
   public static GenericEndpointOperator<ShowContainerRegistryRequest> showContainerRegistry(Integer opId, String registry, boolean isDesc, Map<String, String> options) {
      ShowContainerRegistryRequest request = new ShowContainerRegistryRequest(registry, options);
      return new GenericEndpointOperator<ShowContainerRegistryRequest>(opId, request, "/show/container/registry", null, null, new HashMap<>(), false);
   }

   /**
    * Takes no operation id and always passes 0, and builds the request with an empty options map.
    */
   public static GenericEndpointOperator<ShowCredentialRequest> showCredential(String credentialName, boolean isDescribe) {
      ShowCredentialRequest request = new ShowCredentialRequest(credentialName, new HashMap<String, String>());
      // Null goes in the sixth constructor position; the describe flag then sets operator options
      // or null.
      GenericEndpointOperator<ShowCredentialRequest> op = new GenericEndpointOperator<>(0, request, "/show/credential", null, null, null, false);
      op.setOperatorOptions(describeOption(isDescribe));
      return op;
   }

   /**
    * Chooses sink or source show requests; both branches apply the describe flag the same way.
    */
   public static GenericEndpointOperator<?> showExternalDataSource(Integer opId, String name, boolean isDescribe, boolean isSink, Map<String, String> options) {
      if (isSink) {
         ShowDatasinkRequest request = new ShowDatasinkRequest(name, options);
         // The caller's options map is used both in the request and in the operator constructor,
         // so the two share one map object.
         GenericEndpointOperator<ShowDatasinkRequest> op = new GenericEndpointOperator<>(opId, request, "/show/datasink", null, null, options, false);
         op.setOperatorOptions(describeOption(isDescribe));
         return op;
      } else {
         ShowDatasourceRequest request = new ShowDatasourceRequest(name, options);
         GenericEndpointOperator<ShowDatasourceRequest> op = new GenericEndpointOperator<>(opId, request, "/show/datasource", null, null, options, false);
         op.setOperatorOptions(describeOption(isDescribe));
         return op;
      }
   }

   /**
    * Wraps the single model name in a fixed-size list; Arrays.asList accepts a null element,
    * unlike the ImmutableList used in alterWal.
    */
   public static GenericEndpointOperator<ShowModelRequest> showModel(Integer opId, String model, boolean isDesc, Map<String, String> options) {
      // Caller options are shared by the request and the operator constructor, as in
      // showExternalDataSource.
      ShowModelRequest request = new ShowModelRequest(Arrays.asList(model), options);
      GenericEndpointOperator<ShowModelRequest> op = new GenericEndpointOperator<>(opId, request, "/show/model", null, null, options, false);
      op.setOperatorOptions(describeOption(isDesc));
      return op;
   }

   /**
    * Only the context kind is handled; for every other object kind this returns null, so callers
    * must check the result.
    */
   public static GenericEndpointOperator<?> showObject(String objectName, object_info_kind objectType, boolean isDescribe) {
      GenericEndpointOperator<?> op = null;
      // A switch on a null objectType throws NullPointerException before any case is tested.
      switch (objectType) {

         case context:
            show_context_internal_request request = new show_context_internal_request(objectName, new HashMap<String, String>());
            op = new GenericEndpointOperator<show_context_internal_request>(0, request, "/show/context/internal", null, null, null, false);
            op.setOperatorOptions(describeOption(isDescribe));
            break;

         // Leaves op as null.
         default:
            break;
      }
      return op;
   }

   /**
    * The verbose flag goes into operator options through verboseOption, which yields null when the
    * flag is false.
    */
   public static GenericEndpointOperator<ShowProcStatusRequest> showProcStatus(Integer opId, String runId, Map<String, String> options, boolean isVerbose) {
      ShowProcStatusRequest request = new ShowProcStatusRequest(runId, options);
      GenericEndpointOperator<ShowProcStatusRequest> op = new GenericEndpointOperator<>(opId, request, "/show/proc/status", null, null, options, false);
      // Null is passed when isVerbose is false, as with describeOption in the other show
      // factories.
      op.setOperatorOptions(verboseOption(isVerbose));
      return op;
   }

   /**
    * Wraps one name in a new ArrayList, which accepts null, and shares the caller's options map
    * with the operator constructor.
    */
   public static GenericEndpointOperator<ShowResourceGroupsRequest> showResourceGroup(Integer opId, String name, boolean isDescribe, Map<String, String> options) {
      List<String> names = new ArrayList<>();
      names.add(name);
      ShowResourceGroupsRequest request = new ShowResourceGroupsRequest(names, options);
      GenericEndpointOperator<ShowResourceGroupsRequest> op = new GenericEndpointOperator<>(opId, request, "/show/resourcegroups", null, null, options, false);
      op.setOperatorOptions(describeOption(isDescribe));
      return op;
   }

   /**
    * Takes an optional input and a names list; the describe flag goes into operator options, while
    * the constructor gets a fresh empty map.
    */
   public static GenericEndpointOperator<ShowTableMonitorsRequest> showTableMonitors(Integer opId, EndpointOperator input, boolean isDescribe, List<String> names, Map<String, String> options) {
      ShowTableMonitorsRequest request = new ShowTableMonitorsRequest(names, options);
      List<EndpointOperator> inputs = (input == null) ? null : ImmutableList.of(input);
      GenericEndpointOperator<ShowTableMonitorsRequest> op = new GenericEndpointOperator<>(opId, request, "/show/tablemonitors", inputs, null, new HashMap<>(), false);
      op.setOperatorOptions(describeOption(isDescribe));
      return op;
   }

   /**
    * Parameters come in as name, location, type, format, but the request constructor gets name,
    * format, location, type.
    */
   public static GenericEndpointOperator<CreateCatalogRequest> createCatalog(Integer opId, String name, String location, String type, String format, String credential, String datasource, Map<String, String> options) {
      // The generic type is inferred from the declared return type instead of being written out.
      CreateCatalogRequest request = new CreateCatalogRequest(name, format, location, type, credential, datasource, options);
      return new GenericEndpointOperator<>(opId, request, "/create/catalog", null, null, new HashMap<>(), false);
   }

   /**
    * Like createTableMonitor, the replace flag becomes an operator option and never reaches the
    * request.
    */
   public static GenericEndpointOperator<CreateContainerRegistryRequest> createContainerRegistry(Integer opId, String registry, String uri, String credential, boolean isReplace, Map<String, String> options) {
      CreateContainerRegistryRequest request = new CreateContainerRegistryRequest(registry, uri, credential, options);
      HashMap<String, String> operatorOptions = new HashMap<>();
      // Only a true flag adds the key; false leaves an empty map, not null.
      if (isReplace)
         operatorOptions.put("replaceable", "true");
      GenericEndpointOperator<CreateContainerRegistryRequest> op = new GenericEndpointOperator<>(opId, request, "/create/container/registry", null, null, new HashMap<>(), false);
      op.setOperatorOptions(operatorOptions);
      return op;
   }

   /**
    * Takes eight per-object list arguments plus options and passes them all unchanged to the
    * internal context request.
    */
   public static GenericEndpointOperator<create_context_internal_request> createContext(Integer opId, String contextName, List<String> objectNames, List<String> objectTypes,
                                                                                        List<String> objectDescriptions, List<List<String>> rules, List<Map<String, String>> comments, List<Map<String, String>> samples, List<Map<String, String>> objectOptions, Map<String, String> options) {
      // The lists are forwarded in parameter order; this method does not check that their sizes
      // match.
      create_context_internal_request request = new create_context_internal_request(contextName, objectNames, objectTypes, objectDescriptions, rules, comments, samples, objectOptions, options);
      return new GenericEndpointOperator<create_context_internal_request>(opId, request, "/create/context/internal", null, null, new HashMap<>(), false);
   }

   /**
    * The secret and identity strings go into the request as given; the options map is named
    * optionsMap here but fills the same options slot as elsewhere.
    */
   public static GenericEndpointOperator<CreateCredentialRequest> createCredential(Integer opId, EndpointOperator input, String credentialName, String type, String identity, String secret, Map<String, String> optionsMap) {
      CreateCredentialRequest request = new CreateCredentialRequest(credentialName, type, identity, secret, optionsMap);
      List<EndpointOperator> inputs = (input == null) ? null : ImmutableList.of(input);
      return new GenericEndpointOperator<CreateCredentialRequest>(opId, request, "/create/credential", inputs, null, new HashMap<>(), false);
   }

   /**
    * Ranking and adjoining group name come before tierAttributes in the parameter list.
    */
   public static GenericEndpointOperator<CreateResourceGroupRequest> createResourceGroup(Integer opId, String resourceGroupName, String ranking, String adjoiningResourceGroupName,
                                                                                         Map<String, Map<String, String>> tierAttributes, Map<String, String> options) {
      // The request constructor takes tierAttributes second, ahead of ranking and the adjoining
      // group name.
      CreateResourceGroupRequest request = new CreateResourceGroupRequest(resourceGroupName, tierAttributes, ranking, adjoiningResourceGroupName, options);
      return new GenericEndpointOperator<CreateResourceGroupRequest>(opId, request, "/create/resourcegroup", null, null, new HashMap<>(), false);
   }

   /**
    * External users are created without the password argument; only the internal branch passes it
    * to its request.
    */
   public static GenericEndpointOperator<?> createUser(Integer opId, String name, String password, Map<String, String> options, boolean isExternal) {
      if (isExternal) {
         CreateUserExternalRequest request = new CreateUserExternalRequest(name, options);
         return new GenericEndpointOperator<CreateUserExternalRequest>(opId, request, "/create/user/external", null, null, new HashMap<>(), false);
      } else {
         // Internal creation passes name, password and options in that order.
         CreateUserInternalRequest request = new CreateUserInternalRequest(name, password, options);
         return new GenericEndpointOperator<CreateUserInternalRequest>(opId, request, "/create/user/internal", null, null, new HashMap<>(), false);
      }
   }

   /**
    * The model's registry, container and run function come from the caller.
    */
   public static GenericEndpointOperator<ImportModelRequest> importModel(Integer opId, String model, String registry, String container, String runFunction, Map<String, String> options) {
      // The fifth request argument is a fixed string, so every model imported through this method
      // gets the same value there.
      ImportModelRequest request = new ImportModelRequest(model, registry, container, runFunction, "BLACKBOX", options);
      return new GenericEndpointOperator<ImportModelRequest>(opId, request, "/import/model", null, null, new HashMap<>(), false);
   }

   /**
    * The system-properties map and the options map are kept separate in the request.
    */
   public static GenericEndpointOperator<AlterSystemPropertiesRequest> alterSystemProperties(Integer opId, Map<String, String> sysProps, Map<String, String> options) {
      AlterSystemPropertiesRequest request = new AlterSystemPropertiesRequest(sysProps, options);
      return new GenericEndpointOperator<AlterSystemPropertiesRequest>(opId, request, "/alter/system/properties", null, null, new HashMap<>(), false);
   }

   /**
    * Same argument reordering as createResourceGroup, sending tierAttributes to the request before
    * ranking.
    */
   public static GenericEndpointOperator<AlterResourceGroupRequest> alterResourceGroup(Integer opId, String resourceGroupName, String ranking, String adjoiningResourceGroupName,
                                                                                       Map<String, Map<String, String>> tierAttributes, Map<String, String> options) {
      AlterResourceGroupRequest request = new AlterResourceGroupRequest(resourceGroupName, tierAttributes, ranking, adjoiningResourceGroupName, options);
      return new GenericEndpointOperator<AlterResourceGroupRequest>(opId, request, "/alter/resourcegroup", null, null, new HashMap<>(), false);
   }

   /**
    * Action and package string are passed through for the environment alteration, with an optional
    * input.
    */
   public static GenericEndpointOperator<AlterEnvironmentRequest> alterFunctionEnv(Integer opId, EndpointOperator input, String envName, String action, String pkgs, Map<String, String> options) {
      AlterEnvironmentRequest request = new AlterEnvironmentRequest(envName, action, pkgs, options);
      List<EndpointOperator> inputs = (input == null) ? null : ImmutableList.of(input);
      return new GenericEndpointOperator<AlterEnvironmentRequest>(opId, request, "/alter/environment", inputs, null, new HashMap<>(), false);
   }

   /**
    * Picks one of four requests from two tests: revoke versus grant, and whether objectType is
    * exactly "role".
    */
   public static GenericEndpointOperator<?> grantOrRevoke(Integer opId, String principal, String object, String objectType, String permission, Map<String, String> options, boolean isRevoke) {
      // The comparison is case-sensitive and calls equals on objectType, so it must be non-null;
      // "ROLE" would take the permission path.
      boolean isRole = objectType.equals("role");
      if (isRevoke) {
         if (isRole) {
            // Role requests take object before principal, the reverse of the permission requests,
            // and do not use objectType or permission.
            RevokeRoleRequest request = new RevokeRoleRequest(object, principal, options);
            return new GenericEndpointOperator<RevokeRoleRequest>(opId, request, "/revoke/role", null, null, new HashMap<>(), false);
         }
         // Reached when revoking anything but a role; the principal, object, object type and
         // permission all go into the request.
         RevokePermissionRequest request = new RevokePermissionRequest(principal, object, objectType, permission, options);
         return new GenericEndpointOperator<RevokePermissionRequest>(opId, request, "/revoke/permission", null, null, new HashMap<>(), false);
      } else {
         if (isRole) {
            GrantRoleRequest request = new GrantRoleRequest(object, principal, options);
            return new GenericEndpointOperator<GrantRoleRequest>(opId, request, "/grant/role", null, null, new HashMap<>(), false);
         }
         GrantPermissionRequest request = new GrantPermissionRequest(principal, object, objectType, permission, options);
         return new GenericEndpointOperator<GrantPermissionRequest>(opId, request, "/grant/permission", null, null, new HashMap<>(), false);
      }
   }

   /**
    * For sinks it may rewrite the caller's properties map in place before building the request.
    */
   public static GenericEndpointOperator<?> alterExternalDataSource(Integer opId, String name, Map<String, String> dataSourceProperties, Map<String, String> options, boolean isDataSink) {
      if (isDataSink) {
         // On the sink path a "location" key is renamed to "destination"; for example {location=x}
         // becomes {destination=x}, and an existing destination value is overwritten.
         if (dataSourceProperties.containsKey("location")) {
            // dataSourceProperties must be non-null and mutable on this path; an immutable map
            // would throw.
            dataSourceProperties.put("destination", dataSourceProperties.get("location"));
            dataSourceProperties.remove("location");
         }
         // The request receives the same map the caller passed in, with the rename already
         // applied.
         AlterDatasinkRequest request = new AlterDatasinkRequest(name, dataSourceProperties, options);
         return new GenericEndpointOperator<AlterDatasinkRequest>(opId, request, "/alter/datasink", null, null, new HashMap<>(), false);
      } else {
         // The source path passes the properties map through unchanged, so "location" stays as is.
         AlterDatasourceRequest request = new AlterDatasourceRequest(name, dataSourceProperties, options);
         return new GenericEndpointOperator<AlterDatasourceRequest>(opId, request, "/alter/datasource", null, null, new HashMap<>(), false);
      }
   }

   /**
    * For sinks, non-empty credentials go into the caller's options map, which is changed in place;
    * for sources they are passed as separate request arguments.
    */
   public static GenericEndpointOperator<?> createExternalDataSource(Integer opId, boolean isSink, String name, String userName, String password, String location, Map<String, String> options) {
      if (isSink) {
         // userName and password must be non-null because isEmpty is called on them, and options
         // must be non-null and mutable when either is non-empty.
         if (!userName.isEmpty())
            options.put("user_name", userName);
         if (!password.isEmpty())
            options.put("password", password);
         // The sink request receives the options map after the credential keys were added.
         CreateDatasinkRequest request = new CreateDatasinkRequest(name, location, options);
         return new GenericEndpointOperator<CreateDatasinkRequest>(opId, request, "/create/datasink", null, null, new HashMap<>(), false);
      } else {
         // The source branch does not touch options and gives the request the credentials
         // directly, even when they are empty strings.
         CreateDatasourceRequest request = new CreateDatasourceRequest(name, location, userName, password, options);
         return new GenericEndpointOperator<CreateDatasourceRequest>(opId, request, "/create/datasource", null, null, new HashMap<>(), false);
      }
   }

}
