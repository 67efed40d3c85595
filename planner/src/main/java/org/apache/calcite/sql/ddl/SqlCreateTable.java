/*
 * Represents a parsed CREATE TABLE statement in its plain, LIKE, AS-query, external, and file- or
 * remote-query-loaded forms, and turns it into an ExecutionPlan of endpoint operators. The
 * constructor splits write-ahead-log options out of the table options, and unparse writes the
 * statement back as SQL from the stored flags, lists and maps. validate must run first, because it
 * records the root schema and resolves the schema and table names that getExecutionPlan and
 * getPlan put into every target name. getExecutionPlan gathers keys, foreign keys, comments,
 * indexes and options, then builds optional clear, create-type, create-table or external-table,
 * insert, alter-table and WAL operators, numbering them in creation order and linking most of them
 * to an earlier one. getPlan instead adapts an existing query plan for the AS form.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.midadex.Type;
import com.midadex.protocol.AlterTableRequest;
import com.midadex.protocol.AlterWalRequest;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.TalrotixTable;
import com.talrotix.planner.MetadataUtils;
import com.talrotix.planner.NameUtils;
import com.talrotix.planner.PlannerSettings;
import com.talrotix.planner.PlannerUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.calcite.rel.rel2endpointop.AlterTableOp;
import org.apache.calcite.rel.rel2endpointop.ClearTableOp;
import org.apache.calcite.rel.rel2endpointop.CreateExternalTableOp;
import org.apache.calcite.rel.rel2endpointop.CreateTableOp;
import org.apache.calcite.rel.rel2endpointop.CreateTypeOp;
import org.apache.calcite.rel.rel2endpointop.EndpointOpUtil;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.rel.rel2endpointop.InsertRecordsFromFilesOrQueryOp;
import org.apache.calcite.sql.SqlColumnDefNode;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;
import org.apache.calcite.util.JsonBuilder;

public class SqlCreateTable extends SqlDdl implements DirectSqlNodeExecution {
  private final SqlIdentifier tableName;
  private final boolean ifNotExists;
  private final boolean replaceable;
  private final boolean replicated;
  private final boolean materializedTable;
  private final boolean externalTable;
  private final boolean vram;
  /**
   * Every element is cast to SqlColumnDefNode wherever the list is read. The list may be empty,
   * for example for LIKE or external tables, which getExecutionPlan checks before moving keys into
   * external options.
   */
  private final SqlNodeList columnDefs;
  /**
   * Holds foreign-key constraints and other key constraints; getExecutionPlan casts every entry
   * that is not a SqlForeignKeyConstraint to SqlKeyConstraint.
   */
  private final SqlNodeList tableConstraintList;
  private SqlNode queryNode;
  private final SqlNodeList indexList;
  private final SqlPartitionInfo partitionInfo;
  private final List<List<SqlTieredStrategy>> tieredStrategies;
  /**
   * The three option maps are changed in place after construction: getExecutionPlan and getPlan
   * add entries to the create and external maps, and the constructor removes the WAL keys from the
   * create map it was given.
   */
  private final Map<String, String> externalTableOptionsMap;
  private final Map<String, String> createTableOptionsMap;
  private final Map<String, String> walOptionsMap;
  private final List<String> externalFilePaths;
  private final SqlIdentifier likeIdentifier;
  /**
   * finalTableName and schemaName stay null until validate resolves tableName, and every
   * "schema.table" target name is built from them.
   */
  private String finalTableName;
  private String schemaName;
  /**
   * Not final, because validate can switch it on when the name check reports a temporary table.
   */
  private boolean tempTable;
  /**
   * Null until validate stores it; getExecutionPlan dereferences it without a check, so validate
   * must be called first.
   */
  private TalrotixSchema rootSchema = null;

  /**
   * tableOptions is read by position and needs at least five entries: 0 replicated, 1 temp, 2
   * VRAM, 3 materialized, 4 external.
   */
  public SqlCreateTable(SqlParserPos pos, SqlIdentifier tableName, SqlIdentifier likeIdentifier,
      boolean ifNotExists, boolean replaceable, boolean[] tableOptions, SqlNodeList columnDefs,
      SqlNodeList tableConstraintList, List<String> externalFilePaths,
      Map<String, String> createTableOptions, Map<String, String> externalTableOptions,
      List<List<SqlTieredStrategy>> tieredStrategies, SqlPartitionInfo partitionInfo,
      SqlNodeList indexList, SqlNode queryNode) {
    // The operator name becomes the statement kind. A query node always gives "CREATE TABLE AS";
    // otherwise index 3 wins over index 4. For example, {false,false,false,true,true} gives
    // "CREATE MATERIALIZED EXTERNAL TABLE", and {false,false,false,false,true} gives "CREATE
    // LOGICAL EXTERNAL TABLE".
    super(
        new SqlSpecialOperator(queryNode != null ? "CREATE TABLE AS"
            : "CREATE " + (tableOptions[3] ? "MATERIALIZED EXTERNAL "
                : (tableOptions[4] ? "LOGICAL EXTERNAL " : "")) + "TABLE",
            SqlKind.CREATE_TABLE),
        pos);
    this.tableName = tableName;
    this.likeIdentifier = likeIdentifier;
    this.ifNotExists = ifNotExists;
    this.replaceable = replaceable;
    this.replicated = tableOptions[0];
    this.tempTable = tableOptions[1];
    this.vram = tableOptions[2];
    this.materializedTable = tableOptions[3];
    this.externalTable = tableOptions[4];
    this.columnDefs = columnDefs;
    this.tableConstraintList = tableConstraintList;
    this.indexList = indexList;
    this.queryNode = queryNode;
    this.partitionInfo = partitionInfo;
    this.tieredStrategies = tieredStrategies;
    this.externalTableOptionsMap = externalTableOptions;
    this.createTableOptionsMap = createTableOptions;
    this.externalFilePaths = externalFilePaths;
    // WAL options are split off from the table options and applied through a separate request
    List<String> walOptionKeys =
        Arrays.stream(AlterWalRequest.Options.class.getDeclaredFields()).map(Field::getName)
        .map(String::toLowerCase).collect(Collectors.toList());
    // Keys match the declared field names of the Options class case-insensitively, while the
    // original key spelling is kept. For example, a key "FOO" would match a declared field named
    // foo.
    this.walOptionsMap = createTableOptionsMap.entrySet().stream()
        .filter(e -> walOptionKeys.contains(e.getKey().toLowerCase()))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    if (walOptionsMap != null) {
      // Removing the WAL keys keeps them out of the create-table request; unparse merges them back
      // into a copy so the printed statement still contains them.
      createTableOptionsMap.keySet().removeAll(walOptionsMap.keySet());
    }
  }

  @Override
  public List<SqlNode> getOperandList() {
    // Only the column list, the constraint list and the query are exposed as operands; options,
    // indexes and partitions are not.
    return ImmutableList.of(columnDefs, tableConstraintList, queryNode);
  }

  @Override
  public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {
    // A statement counts as external when it is flagged external or when file paths are given. So
    // file paths without the materialized flag print as LOGICAL EXTERNAL.
    boolean external = externalTable || (!externalFilePaths.isEmpty());
    writer.keyword("CREATE");
    if (replaceable) {
      writer.keyword("OR");
      writer.keyword("REPLACE");
    }
    if (replicated) {
      writer.keyword("REPLICATED");
    }
    if (tempTable) {
      writer.keyword("TEMP");
    }
    if (vram) {
      writer.keyword("VRAM");
    }
    if (external) {
      if (!materializedTable) {
        writer.keyword("LOGICAL");
      }
      writer.keyword("EXTERNAL");
    }
    writer.keyword("TABLE");
    TalrotixUnparseUtils.unparseIfNotExists(writer, ifNotExists);
    tableName.unparse(writer, 0, 0);
    // Constraints are printed inside the same parentheses after the columns, so they are printed
    // only when at least one column definition exists.
    if (columnDefs != null && columnDefs.size() > 0) {
      final SqlWriter.Frame frame = writer.startList("(", ")");
      for (SqlNode col : columnDefs) {
        writer.sep(",");
        col.unparse(writer, 0, 0);
      }
      if (tableConstraintList != null) {
        for (SqlNode c : tableConstraintList) {
          writer.sep(",");
          c.unparse(writer, 0, 0);
        }
      }
      writer.endList(frame);
    }

    // Only one source clause is printed, chosen in this order: file paths, then remote_query, then
    // datalake_path. Both option keys are then removed from a copy, so they are not repeated among
    // the WITH options and the field keeps them.
    if (external) {
      String remoteQuery = externalTableOptionsMap.get("remote_query");
      String datalakePath = externalTableOptionsMap.get("datalake_path");
      if (!externalFilePaths.isEmpty()) {
        writer.keyword("FILE");
        writer.keyword("PATHS");
        SqlWriter.Frame frame = writer.startList(SqlWriter.FrameTypeEnum.SIMPLE);
        for (String path : externalFilePaths) {
          writer.sep(",");
          TalrotixUnparseUtils.unparseStringLiteral(writer, path);
        }
        writer.endList(frame);
      } else if (remoteQuery != null) {
        writer.keyword("REMOTE");
        writer.keyword("QUERY");
        TalrotixUnparseUtils.unparseStringLiteral(writer, remoteQuery);
      } else if (datalakePath != null) {
        writer.keyword("CATALOG");
        writer.keyword("PATH");
        TalrotixUnparseUtils.unparseStringLiteral(writer, datalakePath);
      }
      Map<String, String> extOpts = new HashMap<String, String>(this.externalTableOptionsMap);
      extOpts.remove("remote_query");
      extOpts.remove("datalake_path");
      TalrotixUnparseUtils.unparseWithOptions(writer, extOpts);
    } else if (queryNode != null) {
      writer.keyword("AS");
      queryNode.unparse(writer, 0, 0);
    } else if (likeIdentifier != null) {
      writer.keyword("LIKE");
      likeIdentifier.unparse(writer, 0, 0);
    }

    if (partitionInfo != null) {
      partitionInfo.unparse(writer);
    }
    TalrotixUnparseUtils.unparseTier(writer, tieredStrategies);
    if (indexList != null) {
      for (SqlNode index : indexList) {
        index.unparse(writer, 0, 0);
      }
    }
    // The copy gets the WAL options merged back in, so the output shows all properties that the
    // constructor split apart.
    Map<String, String> props = new HashMap<String, String>(createTableOptionsMap);
    if (walOptionsMap != null) {
      props.putAll(walOptionsMap);
    }
    TalrotixUnparseUtils.unparseTableProperties(writer, props);
  }

  public SqlNode getQueryNode() {
    return queryNode;
  }

  public void setQueryNode(SqlNode queryNode) {
    this.queryNode = queryNode;
  }

  @Override
  public String getStatementKind() {
    return getOperator().getName();
  }

  public boolean isReplicated() {
    return replicated;
  }

  /**
   * Handles the AS-query form by rewriting the given query plan. It adds partition and tier
   * options to createTableOptionsMap before fixDDLPlan reads them, and it relies on validate
   * having set the names and root schema.
   */
  public ExecutionPlan getPlan(ExecutionPlan executionPlan, PlannerSettings plannerSettings) {
    if (ifNotExists) {
      throw new RuntimeException("IF NOT EXISTS option is not supported with CT AS statement");
    }
    EndpointOpUtil.getPartitionOptions(partitionInfo, createTableOptionsMap);

    if (tieredStrategies != null && tieredStrategies.size() > 0) {
      createTableOptionsMap.put("strategy_definition",
          PlannerUtils.getTierStrategiesStr(tieredStrategies));
    }

    executionPlan = EndpointOpUtil.fixDDLPlan(executionPlan, finalTableName, schemaName, replaceable,
        tempTable, vram, replicated, plannerSettings, createTableOptionsMap, false);
    // Inside a planning procedure, the new table is registered through fakeObject with a type
    // built from the query's row type and shard keys. It is marked REPLICATED when either the
    // statement or the plan is replicated.
    if (rootSchema != null
        && rootSchema.getQueryPlanner().getPlannerContext().isInPlanningProcedure()) {
      List<String> tableDescriptions = new ArrayList<String>();
      List<Integer> keys = new ArrayList<Integer>();
      if (replicated || EndpointOpUtil.isReplicated(executionPlan.getPlan())) {
        tableDescriptions.add("REPLICATED");
      }
      keys = EndpointOpUtil.getShardKeys(executionPlan.getPlan());
      Type finalType = EndpointOpUtil.getType(plannerSettings, executionPlan.getPlan(),
          executionPlan.getPlan().getRowType().getFieldList(), true, keys, null);
      Map<String, String> additionalInfo = new HashMap<String, String>();
      EndpointOpUtil.fakeObject(finalTableName, schemaName, rootSchema, finalType, tableDescriptions,
          additionalInfo, "", object_info_kind.table);
    }
    // For OR REPLACE, a ClearTableOp with id 0 and no input becomes the plan root, and its
    // no_error_if_not_exists option lets it succeed when the table is absent.
    if (replaceable) {
      HashMap<String, String> options = new HashMap<String, String>();
      options.put("no_error_if_not_exists", "true");
      ClearTableOp clearTableOp =
          new ClearTableOp(0, null, schemaName + "." + finalTableName, options, false, false);
      EndpointOpUtil.replaceRootInPlan(executionPlan, clearTableOp);
    }

    // The kind comes from the operator name, which is "CREATE TABLE AS" whenever a query node was
    // parsed.
    executionPlan.setStmtKind(getStatementKind());
    return executionPlan;
  }

  @Override
  public ExecutionPlan getExecutionPlan() {
    final List<String> pkList = new ArrayList<String>();
    final List<String> shardKeyList = new ArrayList<String>();
    final StringBuilder foreignKeys = new StringBuilder();
    final JsonBuilder jsonBuilder = new JsonBuilder();
    final List<String> warnings = new ArrayList<String>();
    final PlannerSettings plannerSettings = rootSchema.getQueryPlanner().getPlannerSettings();

    final String remoteQuery = externalTableOptionsMap.get("remote_query");
    final List<String> originalColumnNames = new ArrayList<String>();
    final Map<String, String> columnComments = new HashMap<String, String>();
    final List<AlterTableRequest> alterOperations = new ArrayList<AlterTableRequest>();
    final ArrayList<EndpointOperator> relList = new ArrayList<EndpointOperator>();
    EndpointOperator createTypeOp = null;
    // Starts at -1 so the first ++i yields id 0.
    int i = -1;
    ExecutionPlan executionPlan = null;
    String typeDefinitionJson = "";
    final Map<String, List<String>> propertiesMap = new HashMap<String, List<String>>();
    final Map<String, String> typeoOptionsMap = new HashMap<String, String>();
    final Map<String, Object> typeDefinition = new HashMap<String, Object>();
    List<List<String>> typeList = new ArrayList<List<String>>();
    boolean isSoftPk = false;

    // For LIKE, the source table's options are copied with putIfAbsent, so options written in the
    // statement keep priority over copied ones.
    if (likeIdentifier != null) {
      final List<String> knownKeys =
          Collections.unmodifiableList(
              Arrays.asList("is_result_table", "is_result_table", "is_automatic_partition",
                  "partition_keys", "partition_type", "partition_definitions", "foreign_keys",
                  "strategy_definition", "foreign_keys"));

      TalrotixTable table = EndpointOpUtil.getQualifiedTable(likeIdentifier.names, rootSchema);
      // Any view, external table or view under construction is rejected as a LIKE source.
      if (table.isMaterializedView() || table.isExternalTable() || table.isLogicalView()
          || table.isMaterializedView() || table.isMaterializedViewUnderConstruction()) {
        throw new RuntimeException(
            "CREATE TABLE LIKE statement is only supported with base tables");
      }
      Map<String, String> additionalInfo = table.getAdditionalInfo();
      for (String key : knownKeys) {
        if (additionalInfo.containsKey(key)) {
          createTableOptionsMap.putIfAbsent(key, additionalInfo.get(key));
        }
      }

      // mappedKeys renames each user_chunk_* source key to its chunk_* option, and chunkConfigKeys
      // names the system property to compare with. For example, a source user_chunk_size of
      // "8000000" is skipped when conf.chunk_size is also "8000000"; otherwise chunk_size=8000000
      // is added if absent.
      Map<String, String> mappedKeys = new HashMap<String, String>();
      mappedKeys.put("user_chunk_max_memory", "chunk_max_memory");
      mappedKeys.put("user_chunk_size", "chunk_size");
      mappedKeys.put("user_chunk_column_max_memory", "chunk_column_max_memory");
      Map<String, String> chunkConfigKeys = new HashMap<String, String>();
      chunkConfigKeys.put("user_chunk_max_memory", "conf.chunk_max_memory");
      chunkConfigKeys.put("user_chunk_size", "conf.chunk_size");
      chunkConfigKeys.put("user_chunk_column_max_memory", "conf.chunk_column_max_memory");
      Map<String, String> resolvedConfig = null;
      for (Map.Entry entry : mappedKeys.entrySet()) {
        String sourceKey = entry.getKey().toString();
        if (!additionalInfo.containsKey(sourceKey)) {
          continue;
        }
        String sourceValue = additionalInfo.get(sourceKey);
        String configKey = chunkConfigKeys.get(sourceKey);
        if (configKey != null) {
          // System properties are fetched lazily, at most once per call, and only when the source
          // has a chunk setting.
          if (resolvedConfig == null) {
            resolvedConfig = resolvedSystemConfig(rootSchema);
          }
          // chunk settings equal to the system default are not copied
          String configuredDefault = resolvedConfig.get(configKey);
          if (configuredDefault != null && configuredDefault.trim().equals(sourceValue.trim())) {
            continue;
          }
        }
        createTableOptionsMap.putIfAbsent(entry.getValue().toString(), sourceValue);
      }
      if (table.isReplicated()) {
        createTableOptionsMap.putIfAbsent("is_replicated", "true");
      }

      String sourceTableTtl = additionalInfo.get("table_ttl");
      // An empty TTL or "-1" is not copied; a value such as "60" becomes ttl=60 unless the
      // statement set ttl.
      if (sourceTableTtl != null && !sourceTableTtl.isEmpty() && !sourceTableTtl.equals("-1")) {
        createTableOptionsMap.putIfAbsent("ttl", sourceTableTtl);
      }
      // The source's indexes arrive as one ";"-separated string. A prefix before "@" selects
      // index_type and the rest is the column spec. For example, "chunk_skip@a;b" gives a
      // chunk_skip index on "a" and an untyped index on "b", both queued as create_index requests.
      if (additionalInfo.get("attribute_indexes") != null
          && !additionalInfo.get("attribute_indexes").isEmpty()) {
        List<String> indexesList =
            Arrays.asList(additionalInfo.get("attribute_indexes").split(";"));
        for (String index : indexesList) {
          Map<String, String> alterOptions = new HashMap<String, String>();
          AlterTableRequest alterTableRequest;
          if (index.startsWith("chunk_skip@")) {
            alterOptions.put("index_type", "chunk_skip");
            alterTableRequest = new AlterTableRequest(schemaName + "." + finalTableName,
                "create_index", index.substring("chunk_skip@".length()), alterOptions);
          } else if (index.startsWith("geospatial@")) {
            alterOptions.put("index_type", "geospatial");
            alterTableRequest = new AlterTableRequest(schemaName + "." + finalTableName,
                "create_index", index.substring("geospatial@".length()), alterOptions);
          } else if (index.startsWith("text@")) {
            alterOptions.put("index_type", "text");
            alterTableRequest = new AlterTableRequest(schemaName + "." + finalTableName,
                "create_index", index.substring("text@".length()), alterOptions);
          } else {
            alterTableRequest = new AlterTableRequest(schemaName + "." + finalTableName,
                "create_index", index, alterOptions);
          }
          alterOperations.add(alterTableRequest);
        }
      }
      // Column properties from the source type, keyed by column name, go to CreateTypeOp. The
      // source schema JSON is the default type definition until column definitions produce one.
      for (Type.Column column : table.getTableType().getColumns()) {
        propertiesMap.put(column.getName(), column.getProperties());
      }
      typeDefinitionJson = table.getTableType().getSchema().toString();
    }

    // Collects column names in definition order, maps each comment by column name, and joins
    // inline foreign keys with ";".
    for (int j = 0; j < columnDefs.size(); j++) {
      originalColumnNames.add(((SqlColumnDefNode) columnDefs.get(j)).columnDef.getColumnDefName());
      SqlNode comment = ((SqlColumnDefNode) columnDefs.get(j)).columnDef.getColumnComment();
      if (comment != null) {
        columnComments.put(originalColumnNames.get(j), ((SqlLiteral) comment).getValueAs(String.class));
      }
      SqlKeyConstraint inlineForeignKey =
          ((SqlColumnDefNode) columnDefs.get(j)).getForeignKeyConstraint();
      if (inlineForeignKey != null) {
        if (foreignKeys.length() > 0) {
          foreignKeys.append(";");
        }
        foreignKeys.append(inlineForeignKey);
      }
    }
    // Table-level foreign keys are appended to the same ";"-joined string. Primary and shard key
    // columns are mapped to the defined column names when columns exist, and otherwise taken from
    // the constraint as written.
    for (SqlNode tableConstraint : tableConstraintList) {
      if (tableConstraint instanceof SqlForeignKeyConstraint) {
        if (foreignKeys.length() > 0) {
          foreignKeys.append(";");
        }
        foreignKeys.append(tableConstraint);
        continue;
      } else {
        List<SqlNode> columnNameList = ((SqlKeyConstraint) tableConstraint).getOperandList();
        SqlOperator operator = ((SqlKeyConstraint) tableConstraint).getOperator();

        List<String> columnNames = null;
        if (originalColumnNames.isEmpty()) {
          columnNames = PlannerUtils.getStringList(columnNameList);
        } else {
          columnNames = PlannerUtils.getOriginalColumnNames(columnNameList, originalColumnNames);
        }
        if (operator == SqlKeyConstraint.PRIMARY) {
          pkList.addAll(columnNames);
          if (((SqlKeyConstraint) tableConstraint).isSoftKey()) {
            isSoftPk = true;
          }
        } else if (operator == SqlKeyConstraint.SHARD_KEY) {
          shardKeyList.addAll(columnNames);
          // Adds one warning when shard key columns go backwards in definition order. For example,
          // with columns (a,b,c), SHARD_KEY(c,a) gives indexes 2 then 0, and since 0 < 2 the
          // warning is added and the loop stops.
          int prevIndex = -1;
          for (String columnName : columnNames) {
            int currentIndex = originalColumnNames.indexOf(columnName);
            if (currentIndex < prevIndex) {
              warnings.add(
                    "shard_key columns order modified;shard_key columns must match column definitions order");
              break;
            }
            prevIndex = currentIndex;
          }
        }
      }
    }

    // Fills typeDefinition, typeList and warnings from the columns and keys. A null schema is
    // passed on this first pass.
    PlannerUtils.getTypeDefinition(columnDefs, pkList, shardKeyList, isSoftPk, propertiesMap,
        typeDefinition, warnings, typeList, null);
    if (typeDefinition.size() > 0) {
      typeDefinitionJson = jsonBuilder.toJsonString(typeDefinition);
    }

    // non-literal defaults are resolved against a temporary object of the new type
    if (columnDefs.size() > 0 && columnDefs.getList().stream()
        .anyMatch(columnDef -> ((SqlColumnDefNode) columnDef).columnDef.getDefaultValue() != null
            && !(((SqlColumnDefNode) columnDef).columnDef.getDefaultValue() instanceof SqlLiteral))) {
      // The CreateTypeOp here only supplies a Type. It is registered as "__FAKE_T" in "ki_home",
      // and the type definition is then rebuilt with rootSchema, starting from an empty typeList.
      EndpointOperator createTypeOp_fake =
          new CreateTypeOp(0, null, typeDefinitionJson, propertiesMap, new HashMap<String, String>());
      Type type = ((CreateTypeOp) createTypeOp_fake).getType();
      EndpointOpUtil.fakeObject("__FAKE_T", "ki_home", rootSchema, type, new ArrayList<String>(),
          new HashMap<String, String>(), "", object_info_kind.table);
      typeList = new ArrayList<List<String>>();
      PlannerUtils.getTypeDefinition(columnDefs, pkList, shardKeyList, isSoftPk, propertiesMap,
          typeDefinition, warnings, typeList, rootSchema);
      if (typeDefinition.size() > 0) {
        typeDefinitionJson = jsonBuilder.toJsonString(typeDefinition);
      }
    }
    // These flags use put rather than putIfAbsent, so they override any value copied from a LIKE
    // source.
    if (ifNotExists) {
      createTableOptionsMap.put("no_error_if_exists", "true");
    }
    if (replicated) {
      createTableOptionsMap.put("is_replicated", "true");
    }
    if (tempTable) {
      createTableOptionsMap.put("is_result_table", "true");
    }
    if (foreignKeys.length() > 0) {
      createTableOptionsMap.put("foreign_keys", foreignKeys.toString());
    }
    // The planner's chunk size applies only when no chunk_size was given or copied and the setting
    // is non-empty.
    if (createTableOptionsMap.get("chunk_size") == null) {
      if (plannerSettings.getChunkSize().length() > 0) {
        createTableOptionsMap.put("chunk_size", plannerSettings.getChunkSize());
      }
    }

    if (tieredStrategies != null && tieredStrategies.size() > 0) {
      createTableOptionsMap.put("strategy_definition",
          PlannerUtils.getTierStrategiesStr(tieredStrategies));
    }

    EndpointOpUtil.getPartitionOptions(partitionInfo, createTableOptionsMap);

    // A separate clear step is used only when replacing an external, file-loaded or remote-query
    // table; the plain create path passes replaceable to CreateTableOp instead.
    if (replaceable && (externalTable || !externalFilePaths.isEmpty()
        || (remoteQuery != null && !remoteQuery.isEmpty()))) {
      HashMap<String, String> clearOptions = new HashMap<String, String>();
      clearOptions.put("no_error_if_not_exists", "true");
      ClearTableOp clearTableOp = new ClearTableOp(++i, null, schemaName + "." + finalTableName,
          clearOptions, false, false);
      relList.add(clearTableOp);
    }
    // A type operator is built only inside a planning procedure, for external tables or for LIKE,
    // and only with a non-empty definition. Its input is the clear op when one exists, and
    // compression_codec is copied to the type options while also staying in the table options.
    if ((rootSchema.getQueryPlanner().getPlannerContext().isInPlanningProcedure() || externalTable
        || (likeIdentifier != null)) && !typeDefinitionJson.isEmpty()) {
      if (createTableOptionsMap.containsKey("compression_codec")) {
        typeoOptionsMap.put("compression_codec", createTableOptionsMap.get("compression_codec"));
      }
      createTypeOp = new CreateTypeOp(++i, relList.size() > 0 ? relList.get(0) : null,
          typeDefinitionJson, propertiesMap, typeoOptionsMap);
      relList.add(createTypeOp);
    }

    // Any datalake_catalog option makes this a catalog object, which is allowed only for a logical
    // (non-materialized) external table.
    boolean isCatalogObj = externalTableOptionsMap.get("datalake_catalog") != null;

    if (isCatalogObj && (!externalTable || materializedTable)) {
      throw new RuntimeException(
          "Datalake catalogs are only supported with logical external tables");
    }

    EndpointOperator createTableOp = null;
    // Without files, a remote query or a catalog, a plain CreateTableOp is built. The type goes
    // inline as typeList JSON only when no type operator exists; otherwise "" is passed and the
    // type operator is the input.
    if (externalFilePaths.isEmpty() && (remoteQuery == null || remoteQuery.isEmpty()) && !isCatalogObj) {
      createTableOp = new CreateTableOp(++i, createTypeOp, schemaName + "." + finalTableName,
          createTypeOp == null ? jsonBuilder.toJsonString(typeList) : "", createTableOptionsMap, replaceable);
      relList.add(createTableOp);
    } else {
      // Keys from constraints are passed as comma-joined external options only when no columns are
      // defined. For example, PRIMARY KEY(a,b) gives primary_keys "a,b", and an explicit
      // primary_keys option raises an error instead.
      if (columnDefs.size() == 0 && (!shardKeyList.isEmpty() || !pkList.isEmpty())) {
        if (!shardKeyList.isEmpty()) {
          if (externalTableOptionsMap.get("shard_keys") != null) {
            throw new RuntimeException("Multiple shard key lists cannot be specified");
          }
          externalTableOptionsMap.put("shard_keys", String.join(",", shardKeyList));
        }
        if (!pkList.isEmpty()) {
          if (externalTableOptionsMap.get("primary_keys") != null) {
            throw new RuntimeException("Multiple primary key lists cannot be specified");
          }
          externalTableOptionsMap.put("primary_keys", String.join(",", pkList));
        }
      }

      // Data is loaded into a real table when the external table is materialized or the statement
      // is not external. In that case planner settings add their defaults unless the statement set
      // the option.
      boolean ingestsIntoTable = ((externalTable && materializedTable) || !externalTable);
      if (ingestsIntoTable) {
        if (plannerSettings.isUpdateOnExistingPk() && !externalTableOptionsMap.containsKey("update_on_existing_pk")) {
          externalTableOptionsMap.put("update_on_existing_pk", "true");
        }
        if (plannerSettings.isIgnoreExistingPk() && !externalTableOptionsMap.containsKey("ignore_existing_pk")) {
          externalTableOptionsMap.put("ignore_existing_pk", "true");
        }
        if (plannerSettings.isTruncateStrings() && !externalTableOptionsMap.containsKey("truncate_strings")) {
          externalTableOptionsMap.put("truncate_strings", "true");
        }
      }

      // The external-table op takes the last operator built so far as its input.
      if (externalTable) {
        createTableOp = new CreateExternalTableOp(++i,
            relList.size() > 0 ? relList.get(relList.size() - 1) : null,
            schemaName + "." + finalTableName, replaceable, materializedTable, externalFilePaths,
            externalTableOptionsMap, createTableOptionsMap);
        relList.add(createTableOp);
      } else {
        // A non-external load builds a CreateTableOp only when typeList has entries. The insert op
        // then receives the create options only when no CreateTableOp was built, and its final
        // flag is true only when also not replacing.
        if (typeList != null && !typeList.isEmpty()) {
          createTableOp = new CreateTableOp(++i, createTypeOp, schemaName + "." + finalTableName,
              createTypeOp == null ? jsonBuilder.toJsonString(typeList) : "", createTableOptionsMap, replaceable);
          relList.add(createTableOp);
        }
        if (!externalFilePaths.isEmpty() || (remoteQuery != null && !remoteQuery.isEmpty())) {
          InsertRecordsFromFilesOrQueryOp insertRecordsFromFilesOrQueryOp =
              new InsertRecordsFromFilesOrQueryOp(++i,
                  relList.size() > 0 ? relList.get(relList.size() - 1) : null,
                  schemaName + "." + finalTableName, externalFilePaths,
                  createTableOp == null ? createTableOptionsMap : null, externalTableOptionsMap,
                  false, (!replaceable&& createTableOp == null));
          relList.add(insertRecordsFromFilesOrQueryOp);
        }
      }
    }

    // Registers the new table during a planning procedure. The cast holds because, for
    // non-external statements, createTableOp is only ever a CreateTableOp.
    if (rootSchema != null && rootSchema.getQueryPlanner().getPlannerContext().isInPlanningProcedure()) {
      if (!externalTable && createTableOp != null) {
        Type type = createTypeOp != null ? ((CreateTypeOp) createTypeOp).getType() : null;
        EndpointOpUtil.fakeObject(finalTableName, schemaName, rootSchema, type,
            ((CreateTableOp) createTableOp).getTableDescriptions(),
            ((CreateTableOp) createTableOp).getAdditionalInfo(), "", object_info_kind.table);
      }
    }

    // Each comma-separated column in the planner's index setting adds one single-column index with
    // empty type to indexList, which changes the node's own list.
    if (plannerSettings.getIndexCols().length() > 0) {
      for (String column : plannerSettings.getIndexCols().split(",")) {
        SqlNodeList columnList = new SqlNodeList(SqlParserPos.ZERO);
        columnList.add(new SqlIdentifier(column, SqlParserPos.ZERO));
        indexList.add(SqlIndex.Index(SqlParserPos.ZERO, columnList, "", new HashMap<String, String>()));
      }
    }
    // Alter and WAL operators chain after the last operator built so far.
    EndpointOperator previousOperator = relList.get(relList.size() - 1);
    if (indexList != null && indexList.size() > 0) {
      for (SqlNode index : indexList) {
        SqlIndex sqlIndex = (SqlIndex) index;
        boolean isText = "text".equals(sqlIndex.getIndexType());
        // Text indexes are dropped entirely, not just their options, when the planner disables
        // text index options.
        if (isText && plannerSettings.isDisableTextIndexOptions()) {
          continue;
        }
        Map<String, String> options = new HashMap<String, String>();
        if (sqlIndex.getOptions() != null) {
          if (isText) {
            // text index options are packed into a single "key:value,..." option
            StringBuilder packed = new StringBuilder();
            // For example, options {a=1, b=2} pack to "a:1,b:2" (or "b:2,a:1", since HashMap order
            // is not fixed).
            for (Map.Entry<String, String> opt : sqlIndex.getOptions().entrySet()) {
              if (packed.length() > 0) {
                packed.append(",");
              }
              packed.append(opt.getKey()).append(":").append(opt.getValue());
            }
            if (packed.length() > 0) {
              options.put("index_options", packed.toString());
            }
          } else {
            options.putAll(sqlIndex.getOptions());
          }
        }
        if (!sqlIndex.getIndexType().isEmpty()) {
          options.put("index_type", sqlIndex.getIndexType());
        }
        // IF NOT EXISTS also keeps index creation from failing when the index exists.
        if (ifNotExists) {
          options.put("no_error_if_exists", "true");
        }
        // The column spec comes from the index operands with all whitespace removed. A request
        // that contains reports as already queued, for example one copied from a LIKE source, is
        // not added twice.
        AlterTableRequest alterTableRequest = new AlterTableRequest(schemaName + "." + finalTableName,
            "create_index", PlannerUtils.getValueListAsString(new SqlNodeList(sqlIndex.getOperandList(), SqlParserPos.ZERO), "", true)
                .replaceAll("\\s", ""),
            options);
        if (!alterOperations.contains(alterTableRequest)) {
          alterOperations.add(alterTableRequest);
        }
      }
    }
    // Each column comment becomes an add_comment request that names the column in its options.
    if (columnComments != null && columnComments.size() > 0) {
      for (Map.Entry<String, String> entry : columnComments.entrySet()) {
        Map<String, String> options = new HashMap<String, String>();
        options.put("column_name", entry.getKey());
        AlterTableRequest alterTableRequest =
            new AlterTableRequest(schemaName + "." + finalTableName, "add_comment", entry.getValue(), options);
        if (!alterOperations.contains(alterTableRequest)) {
          alterOperations.add(alterTableRequest);
        }
      }
    }
    // Each alter op takes the previous one as input, so the requests run as one linear chain after
    // the create or load step.
    for (AlterTableRequest request : alterOperations) {
      AlterTableOp alterTableOp = new AlterTableOp(++i, previousOperator, request);
      relList.add(alterTableOp);
      previousOperator = alterTableOp;
    }

    // The WAL change is always the last operator, after every alter request.
    if (walOptionsMap != null && walOptionsMap.size() > 0) {
      i++;
      EndpointOperator walOp = GenericEndpointOps.alterWal(i, previousOperator,
          schemaName + "." + finalTableName, walOptionsMap);
      relList.add(walOp);
      previousOperator = walOp;
    }
    // The plan lists every operator and reports "schema.table" as its single object name.
    executionPlan = new ExecutionPlan(rootSchema.getQueryPlanner().getQuery(),
        relList, null, null, null, ImmutableList.of(getFinalObjectName()), getStatementKind(), null, null, null, false);
    executionPlan.setWarnings(warnings);
    return executionPlan;
  }

  /**
   * Returns the system property map. A null map or any exception gives an empty map, and then
   * every chunk setting of a LIKE source is copied.
   */
  private static Map<String, String> resolvedSystemConfig(TalrotixSchema rootSchema) {
    try {
      Map<String, String> properties =
          MetadataUtils.showSystemProperties(rootSchema.getQueryPlanner().getEndpointOptions())
              .getPropertyMap();
      return properties != null ? properties : new HashMap<String, String>();
    } catch (Exception e) {
      return new HashMap<String, String>();
    }
  }

  @Override
  public void validate(TalrotixSchema rootSchema, final Planner planner) {
    if (replaceable && ifNotExists) {
      throw new RuntimeException("REPLACE and IF NOT EXISTS option cannot be used together");
    }
    List<SqlIdentifier> tableNames = new ArrayList<SqlIdentifier>();
    tableNames.add(tableName);
    boolean hasTempTable =
        NameUtils.checkTempTableNames(tableNames, rootSchema.getQueryPlanner().getPlannerSettings());
    NameUtils.qualifyConstraintTableNames(tableConstraintList, rootSchema);
    List<SqlNode> inlineForeignKeys = new ArrayList<SqlNode>();
    for (SqlNode columnDef : columnDefs) {
      SqlKeyConstraint inlineForeignKey =
          ((SqlColumnDefNode) columnDef).getForeignKeyConstraint();
      if (inlineForeignKey != null) {
        inlineForeignKeys.add(inlineForeignKey);
      }
    }
    if (!inlineForeignKeys.isEmpty()) {
      NameUtils.qualifyConstraintTableNames(new SqlNodeList(inlineForeignKeys, SqlParserPos.ZERO),
          rootSchema);
    }
    this.rootSchema = rootSchema;
    NameUtils.resolveNewObject(tableName, rootSchema, false);
    // Takes the last two name parts, so names [s, t] give schema s and table t; resolveNewObject
    // must leave at least two parts.
    schemaName = tableName.names.get(tableName.names.size() - 2);
    finalTableName = tableName.names.get(tableName.names.size() - 1);
    // The temp flag can only be switched on here, never off.
    if (!tempTable && hasTempTable) {
      tempTable = hasTempTable;
    }
    // With LIKE, the source identifier is resolved and the external options are left as written;
    // otherwise the external options are resolved.
    if (likeIdentifier != null) {
      NameUtils.resolveIdentifier(likeIdentifier, rootSchema, true, true, true);
    } else {
      NameUtils.resolveOptions(externalTableOptionsMap, rootSchema);
    }
  }

  /**
   * Gives "schema.table", for example "s.t", from the names set by validate.
   */
  public String getFinalObjectName() {
    return schemaName + "." + finalTableName;
  }
}
