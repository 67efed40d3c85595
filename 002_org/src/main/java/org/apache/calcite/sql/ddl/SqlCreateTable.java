/*
 * Represents a CREATE TABLE statement (plain, LIKE, external, materialized external, or AS a
 * query) and turns it into chained endpoint operators. validate must run first: it sets
 * rootSchema, schemaName and finalTableName, and may switch tempTable on; getExecutionPlan and
 * getPlan both read these. getExecutionPlan builds an ordered operator list in which each step
 * takes an earlier one as input: an optional clear, an optional type creation, then the create,
 * external or insert step, then index, comment and WAL alterations. getPlan instead rewrites a
 * plan already built for the AS query. Options from the statement, the LIKE source and planner
 * settings all collect in one mutable map that is handed to the create step.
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
import com.talrotix.planner.NameUtils;
import com.talrotix.planner.PlannerSettings;
import com.talrotix.planner.PlannerUtils;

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
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;
import org.apache.calcite.util.JsonBuilder;

/**
 * Parse tree for {@code CREATE TABLE} statement.
 */
public class SqlCreateTable extends SqlDdl implements DirectSqlNodeExecution {

    private final SqlIdentifier tableName;
    private final boolean ifNotExists;
    private final boolean replaceable;
    private final boolean replicated;
    private final boolean materializedTable;
    private final boolean externalTable;
    private final boolean vram;
    private final SqlNodeList columnDefs;
    private final SqlNodeList tableConstraintList;
    private final SqlNode queryNode;
    private final SqlNodeList indexList;
    private final SqlPartitionInfo partitionInfo;
    /**
     * Tier strategy groups; when non-empty they are serialized into the strategy_definition
     * option.
     */
    private final List<List<SqlTieredStrategy>> tieredStrategies;
    private final Map<String, String> externalTableOptionsMap;
    private final Map<String, String> createTableOptionsMap;
    /**
     * Options split off from the CREATE options in the constructor; they are applied by a separate
     * alter-WAL step placed last in the plan.
     */
    private final Map<String, String> walOptionsMap;
    private final List<String> externalFilePaths;
    private final SqlIdentifier likeIdentifier;
    /**
     * Both stay null until validate resolves the target name; every operator addresses the table
     * as "schema.table" built from them.
     */
    private String finalTableName, schemaName;
    /**
     * Not final because validate turns it on when the resolved name is a temporary-table name.
     */
    private boolean tempTable;
    /**
     * Set by validate; getExecutionPlan dereferences it without checking, so it must run after
     * validate.
     */
    private TalrotixSchema rootSchema = null;


    public SqlCreateTable(
            SqlParserPos pos,
            SqlIdentifier tableName, SqlIdentifier likeIdentifier, boolean ifNotExists, boolean replaceable, boolean[] tableOptions,
            SqlNodeList columnDefs, SqlNodeList tableConstraintList, List<String> externalFilePaths,
            Map<String, String> createTableOptions, Map<String, String> externalTableOptions,
            List<List<SqlTieredStrategy>> tieredStrategies,
            SqlPartitionInfo partitionInfo, SqlNodeList indexList,
            SqlNode queryNode
    ) {
        // The operator name becomes the statement kind: with a query it is "CREATE TABLE AS",
        // otherwise materialized gives "CREATE MATERIALIZED EXTERNAL TABLE", external gives
        // "CREATE LOGICAL EXTERNAL TABLE", else "CREATE TABLE". tableOptions must hold at least
        // five flags: replicated, temp, vram, materialized, external.
        super(
                new SqlSpecialOperator(
                        queryNode != null ? "CREATE TABLE AS" : "CREATE " + (tableOptions[3] ? "MATERIALIZED EXTERNAL " : (tableOptions[4] ? "LOGICAL EXTERNAL " : "")) + "TABLE",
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
        // Valid WAL option names are the declared field names of AlterWalRequest.Options,
        // lower-cased, so matching ignores case.
        List<String> walOptionKeys = Arrays.stream(AlterWalRequest.Options.class.getDeclaredFields()).map(item -> item.getName().toLowerCase()).collect(Collectors.toList());
        // createTableOptions must be non-null and mutable, since matched entries are removed from
        // it next.
        this.walOptionsMap = createTableOptionsMap.entrySet().stream().filter(e -> walOptionKeys.contains(e.getKey().toLowerCase())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // Removing the WAL keys keeps them out of the create step; e.g. options {chunk_size, x}
        // where x is a WAL field leave only chunk_size here and x in walOptionsMap.
        if (walOptionsMap != null)
            createTableOptionsMap.keySet().removeAll(walOptionsMap.keySet());
    }

    @Override
    public List<SqlNode> getOperandList() {
        // Only column definitions, constraints and the query are exposed as operands; the name and
        // index list are not.
        return ImmutableList.of(columnDefs, tableConstraintList, this.queryNode);
    }

    public SqlNode getQueryNode() {
        return this.queryNode;
    }

    @Override
    public String getStatementKind() {
        return this.getOperator().getName();
    }

    public boolean isReplicated() {
        return replicated;
    }

    /**
     * Rewrites a plan produced for the AS query: adds partition options, lets fixDDLPlan turn it
     * into a table-creating plan for the resolved name, and for REPLACE puts a clear step at the
     * root.
     */
    public ExecutionPlan getPlan(ExecutionPlan origPlan, PlannerSettings pl) {
        if (ifNotExists)
            throw new RuntimeException("IF NOT EXISTS option is not supported with CT AS statement");
        // Partition clauses are written into the same options map that fixDDLPlan receives on the
        // next line.
        EndpointOpUtil.getPartitionOptions(partitionInfo, createTableOptionsMap);
        ExecutionPlan newPlan = EndpointOpUtil.fixDDLPlan(origPlan, finalTableName, schemaName, replaceable, tempTable, vram, replicated, pl, createTableOptionsMap, false);
        if (rootSchema != null) {
            // Inside a planning procedure the new table's type is derived from the plan's output
            // row fields and shard keys, then passed with its descriptions to fakeObject.
            if (rootSchema.getQueryPlanner().getPlannerContext().isInPlanningProcedure()) {
                List<String> tableDescriptions = new ArrayList<>();
                List<Integer> keys = new ArrayList<>();
                // The table is described as REPLICATED if either the statement asks for it or the
                // rewritten plan is replicated.
                if (replicated || EndpointOpUtil.isReplicated(newPlan.getPlan())) {
                    tableDescriptions.add("REPLICATED");
                }
                keys = EndpointOpUtil.getShardKeys(newPlan.getPlan());
                Type finalType = EndpointOpUtil.getType(pl, newPlan.getPlan(), newPlan.getPlan().getRowType().getFieldList(), true, keys);
                Map<String, String> additionalInfo = new HashMap<>();
                EndpointOpUtil.fakeObject(finalTableName, schemaName, rootSchema, finalType, tableDescriptions, additionalInfo, "", object_info_kind.table);
            }
        }
        // With REPLACE, a clear step with id 0 and no input is placed at the plan root;
        // no_error_if_not_exists keeps it from failing when the table does not yet exist.
        if (replaceable) {
            HashMap<String, String> options = new HashMap<>();
            options.put("no_error_if_not_exists", "true");
            ClearTableOp clearTableOp = new ClearTableOp(0, null, schemaName + "." + finalTableName, options, false, false);
            EndpointOpUtil.replaceRootInPlan(newPlan, clearTableOp);
        }
        newPlan.setStmtKind(getStatementKind());
        return newPlan;
    }

    /**
     * Builds the operator chain for every non-AS form; ids come from one counter, so they rise in
     * the order operators are added to relList.
     */
    @Override
    public ExecutionPlan getExecutionPlan() {
        List<String> pkList = new ArrayList<>();
        List<String> shardKeyList = new ArrayList<>();
        StringBuilder foreignKeys = new StringBuilder();
        JsonBuilder jsb = new JsonBuilder();
        List<String> hintList = new ArrayList<>();
        // Reading planner settings through rootSchema requires validate to have run.
        PlannerSettings pl = rootSchema.getQueryPlanner().getPlannerSettings();
        String remoteQuery = externalTableOptionsMap.get("remote_query");
        List<String> originalColumnNames = new ArrayList<>();
        Map<String, String> columnComments = new HashMap<>();
        List<AlterTableRequest> newRelNodeList = new ArrayList<>();

        ArrayList<EndpointOperator> relList = new ArrayList<>();
        EndpointOperator tableTypeOp = null;
        // Starts at -1 so the first ++id yields 0.
        int id = -1;
        ExecutionPlan ep = null;
        // An empty string means no type-creation step unless the LIKE source or the column
        // definitions supply a type.
        String strType = "";
        Map<String, List<String>> colProps = new HashMap<>();

        Map<String, String> options = new HashMap<>();

        Map<String, Object> localTypeMap = new HashMap<>();

        List<List<String>> localNonCharTypeMap = new ArrayList<>();
        boolean isSoftPk = false;

        // CREATE TABLE LIKE copies selected stored properties of the source table; putIfAbsent
        // lets options written in the statement win over copied ones.
        if (likeIdentifier != null) {
            List<String> interestingKeys = Collections.unmodifiableList(Arrays.asList("is_result_table", "is_result_table", "is_automatic_partition", "partition_keys", "partition_type", "partition_definitions", "foreign_keys", "strategy_definition", "foreign_keys"));
            TalrotixTable t;
            t = EndpointOpUtil.getQualifiedTable(likeIdentifier.names, rootSchema);
            if (t.isMaterializedView() || t.isExternalTable() || t.isLogicalView() || t.isMaterializedView() || t.isMaterializedViewUnderConstruction())
                throw new RuntimeException("CREATE TABLE LIKE statement is only supported with base tables");
            Map<String, String> properties = t.getAdditionalInfo();
            for (String key : interestingKeys) {
                if (properties.containsKey(key)) {
                    createTableOptionsMap.putIfAbsent(key, properties.get(key));
                }
            }
            // Source properties stored under user_ names map to option names without the prefix,
            // e.g. user_chunk_size becomes chunk_size.
            Map<String, String> twoKeyProps = new HashMap<String, String>();
            twoKeyProps.put("user_chunk_max_memory", "chunk_max_memory");
            twoKeyProps.put("user_chunk_size", "chunk_size");
            twoKeyProps.put("user_chunk_column_max_memory", "chunk_column_max_memory");
            for (Map.Entry entry : twoKeyProps.entrySet()) {
                if (properties.containsKey(entry.getKey().toString())) {
                    createTableOptionsMap.putIfAbsent(entry.getValue().toString(), properties.get(entry.getKey().toString()));
                }
            }
            // The stored index list is ';'-separated; a chunk_skip@ or geospatial@ prefix sets
            // index_type and is stripped. E.g. "chunk_skip@a;b" yields a chunk_skip index on a and
            // an index on b with no index_type.
            if (properties.get("attribute_indexes") != null && !properties.get("attribute_indexes").isEmpty()) {
                List<String> indexesList = Arrays.asList(properties.get("attribute_indexes").split(";"));
                for (String index : indexesList) {
                    Map<String, String> indexOptions = new HashMap<String, String>();
                    AlterTableRequest alterRel;
                    if (index.startsWith("chunk_skip@")) {
                        indexOptions.put("index_type", "chunk_skip");
                        alterRel = new AlterTableRequest(schemaName + "." + finalTableName, "create_index", index.substring("chunk_skip@".length()), indexOptions);
                    } else if (index.startsWith("geospatial@")) {
                        indexOptions.put("index_type", "geospatial");
                        alterRel = new AlterTableRequest(schemaName + "." + finalTableName, "create_index", index.substring("geospatial@".length()), indexOptions);
                    } else {
                        alterRel = new AlterTableRequest(schemaName + "." + finalTableName, "create_index", index, indexOptions);
                    }
                    newRelNodeList.add(alterRel);
                }
            }
            // Source column properties and schema become the default type, which column
            // definitions can replace further down.
            for (Type.Column col : t.getTableType().getColumns()) {
                colProps.put(col.getName(), col.getProperties());
            }
            strType = t.getTableType().getSchema().toString();
        }

        // Column names are kept in declaration order because constraint names are mapped and the
        // shard key order is checked against this list.
        for (int i = 0; i < this.columnDefs.size(); ++i) {
            originalColumnNames.add(((SqlColumnDefNode) this.columnDefs.get(i)).columnDef.getColumnDefName());
            SqlNode columnComment = ((SqlColumnDefNode) this.columnDefs.get(i)).columnDef.getColumnComment();
            if (columnComment != null) {
                columnComments.put(originalColumnNames.get(i), ((SqlLiteral) columnComment).getValueAs(String.class));
            }
        }
        // Foreign keys are joined with ';' in their SQL text form; every other constraint is
        // treated as a key constraint.
        for (SqlNode tkey : tableConstraintList) {
            if (tkey instanceof SqlForeignKeyConstraint) {
                if (foreignKeys.length() > 0)
                    foreignKeys.append(";");
                foreignKeys.append(tkey);
            } else {
                List<SqlNode> l = ((SqlKeyConstraint) tkey).getOperandList();
                SqlOperator op = ((SqlKeyConstraint) tkey).getOperator();
                List<String> transformedNames;
                // With no column list (e.g. LIKE or file-based creation) constraint names are used
                // as written; otherwise they are mapped onto the declared columns.
                if (originalColumnNames.isEmpty()) {
                    transformedNames = PlannerUtils.getStringList(l);
                } else {
                    transformedNames = PlannerUtils.getOriginalColumnNames(l, originalColumnNames);
                }
                if (op == SqlKeyConstraint.PRIMARY) {
                    pkList.addAll(transformedNames);
                    if (((SqlKeyConstraint) tkey).isSoftKey()) {
                        isSoftPk = true;
                    }
                } else if (op == SqlKeyConstraint.SHARD_KEY) {
                    shardKeyList.addAll(transformedNames);
                    // c holds the previous shard column's position; a position below it means the
                    // order differs. E.g. columns (a,b,c) and SHARD KEY (c,a): c gives 2, then a
                    // gives 0 < 2, so a warning is added. A name not found gives -1.
                    int c = -1;
                    boolean shardKeysOrderMatch = true;
                    for (String tn : transformedNames) {
                        int tt = originalColumnNames.indexOf(tn);
                        if (tt < c) {
                            shardKeysOrderMatch = false;
                            break;
                        }
                        c = tt;
                    }
                    if (!shardKeysOrderMatch)
                        hintList.add("shard_key columns order modified;shard_key columns must match column definitions order");
                }
            }
        }
        // Fills localTypeMap, localNonCharTypeMap, colProps and hintList from the column
        // definitions and the collected keys.
        PlannerUtils.getTypeDefinition(this.columnDefs, pkList, shardKeyList, isSoftPk, colProps, localTypeMap, hintList, localNonCharTypeMap);
        if (ifNotExists)
            createTableOptionsMap.put("no_error_if_exists", "true");

        if (replicated)
            createTableOptionsMap.put("is_replicated", "true");

        if (tempTable)
            createTableOptionsMap.put("is_result_table", "true");

        if (foreignKeys.length() > 0)
            createTableOptionsMap.put("foreign_keys", foreignKeys.toString());

        // The planner setting supplies chunk_size only if neither the statement nor the LIKE
        // source set one and the setting is non-empty.
        if (createTableOptionsMap.get("chunk_size") == null) {
            if (pl.getChunkSize().length() > 0) {
                createTableOptionsMap.put("chunk_size", pl.getChunkSize());
            }
        }
        if (tieredStrategies != null && tieredStrategies.size() > 0) {
            createTableOptionsMap.put("strategy_definition", PlannerUtils.getTierStrategiesStr(tieredStrategies));
        }
        EndpointOpUtil.getPartitionOptions(partitionInfo, createTableOptionsMap);

        // A leading clear step is added only for REPLACE of external, file-loaded or remote-query
        // tables; with id -1 before it, it gets id 0 and no input. Plain tables pass the replace
        // flag to CreateTableOp instead.
        if (replaceable) {
            if (externalTable || !externalFilePaths.isEmpty() || (remoteQuery != null && !remoteQuery.isEmpty())) {
                HashMap<String, String> newOptions = new HashMap<>();
                newOptions.put("no_error_if_not_exists", "true");
                ClearTableOp clearTableOp = new ClearTableOp(++id, null, schemaName + "." + finalTableName, newOptions, false, false);
                relList.add(clearTableOp);
            }
        }
        // Types from declared columns override the type copied from a LIKE source.
        if (localTypeMap.size() > 0) {
            strType = jsb.toJsonString(localTypeMap);
        }
        // A separate type step is made only inside a planning procedure, for external tables, or
        // for LIKE, and only with a non-empty type; its input is the clear step when one exists.
        if (rootSchema.getQueryPlanner().getPlannerContext().isInPlanningProcedure() || externalTable || likeIdentifier != null) {
            if (!strType.isEmpty()) {
                if (createTableOptionsMap.containsKey("compression_codec")) {
                    options.put("compression_codec", createTableOptionsMap.get("compression_codec"));
                }
                tableTypeOp = new CreateTypeOp(++id, relList.size() > 0 ? relList.get(0) : null, strType, colProps, options);
                relList.add(tableTypeOp);
            }
        }
        boolean createFromExternalCatalog = externalTableOptionsMap.get("datalake_catalog") != null;
        // A datalake catalog is only accepted for non-materialized external tables.
        if (createFromExternalCatalog && (!externalTable || materializedTable))
            throw new RuntimeException("Datalake catalogs are only supported with logical external tables");
        EndpointOperator createTableOp = null;
        // Plain path: no files, remote query or catalog. When a type step exists it carries the
        // type, so the create step gets an empty type string; otherwise it gets
        // localNonCharTypeMap as JSON.
        if (externalFilePaths.isEmpty() && (remoteQuery == null || remoteQuery.isEmpty()) && !createFromExternalCatalog) {
            createTableOp = new CreateTableOp(++id, tableTypeOp, schemaName + "." + finalTableName, tableTypeOp == null ? jsb.toJsonString(localNonCharTypeMap) : "", createTableOptionsMap, replaceable);
            relList.add(createTableOp);
        } else {
            // Without a column list, key constraints are passed to the external or load step as
            // comma-joined options, e.g. SHARD KEY (a,b) becomes shard_keys "a,b"; a value already
            // set for the same option causes an error.
            if (columnDefs.size() == 0 && (!shardKeyList.isEmpty() || !pkList.isEmpty())) {
                if (!shardKeyList.isEmpty()) {
                    if (externalTableOptionsMap.get("shard_keys") != null)
                        throw new RuntimeException("Multiple shard key lists cannot be specified");
                    externalTableOptionsMap.put("shard_keys", String.join(",", shardKeyList));
                }
                if (!pkList.isEmpty()) {
                    if (externalTableOptionsMap.get("primary_keys") != null)
                        throw new RuntimeException("Multiple primary key lists cannot be specified");
                    externalTableOptionsMap.put("primary_keys", String.join(",", pkList));
                }
            }
            if (externalTable) {
                // Its input is the last operator so far, the type step or the clear step, or none.
                createTableOp = new CreateExternalTableOp(++id, relList.size() > 0 ? relList.get(relList.size() - 1) : null, schemaName + "." + finalTableName, replaceable, materializedTable, externalFilePaths, externalTableOptionsMap, createTableOptionsMap);
                relList.add(createTableOp);
            } else {
                // A non-external table loaded from files or a query is created first only when the
                // column definitions produced a type list.
                if (localNonCharTypeMap != null && !localNonCharTypeMap.isEmpty()) {
                    createTableOp = new CreateTableOp(++id, tableTypeOp, schemaName + "." + finalTableName, tableTypeOp == null ? jsb.toJsonString(localNonCharTypeMap) : "", createTableOptionsMap, replaceable);
                    relList.add(createTableOp);
                }
                if (!externalFilePaths.isEmpty() || (remoteQuery != null && !remoteQuery.isEmpty())) {
                    // If no create step was added, the load step receives the create options
                    // itself, and its last flag is set only when REPLACE is absent.
                    InsertRecordsFromFilesOrQueryOp insertRecordsFromFilesOrQueryOp = new InsertRecordsFromFilesOrQueryOp(++id, relList.size() > 0 ? relList.get(relList.size() - 1) : null, schemaName + "." + finalTableName, externalFilePaths, createTableOp == null ? createTableOptionsMap : null, externalTableOptionsMap, false, !replaceable && createTableOp == null);
                    relList.add(insertRecordsFromFilesOrQueryOp);
                }
            }
        }
        if (rootSchema != null) {
            // Inside a planning procedure the new table's type, descriptions and extra info are
            // passed to fakeObject; the casts hold because only CreateTableOp is assigned on the
            // non-external path.
            if (rootSchema.getQueryPlanner().getPlannerContext().isInPlanningProcedure() && !externalTable) {
                Type finalType = null;
                if (tableTypeOp != null) {
                    finalType = ((CreateTypeOp) tableTypeOp).getType();
                }
                EndpointOpUtil.fakeObject(finalTableName, schemaName, rootSchema, finalType,
                        createTableOp != null ? ((CreateTableOp) createTableOp).getTableDescriptions() : new ArrayList<>(),
                        createTableOp != null ? ((CreateTableOp) createTableOp).getAdditionalInfo() : new HashMap<>(), "", object_info_kind.table);
            }
        }
        // Each comma-separated name in the planner's index-column setting is added to indexList as
        // a single-column index with an empty type.
        if (pl.getIndexCols().length() > 0) {
            for (String colName : pl.getIndexCols().split(",")) {
                SqlNodeList list = new SqlNodeList(SqlParserPos.ZERO);
                list.add(new SqlIdentifier(colName, SqlParserPos.ZERO));
                this.indexList.add(SqlIndex.Index(SqlParserPos.ZERO, list, "", new HashMap<>()));
            }
        }
        EndpointOperator optionalBaseCreateOp;
        // Alterations chain after the last operator added so far, which exists on every path that
        // reaches here.
        optionalBaseCreateOp = relList.get(relList.size() - 1);
        // Statement index options, index type and no_error_if_exists are merged; the column list
        // has whitespace removed, and a request equal to one already listed, e.g. copied from
        // LIKE, is not added again.
        if (indexList != null && indexList.size() > 0) {
            for (SqlNode create_index : indexList) {
                Map<String, String> localOptions = new HashMap<>();
                if (((SqlIndex) create_index).getOptions() != null) {
                    localOptions.putAll(((SqlIndex) create_index).getOptions());
                }
                if (!((SqlIndex) create_index).getIndexType().isEmpty()) {
                    localOptions.put("index_type", ((SqlIndex) create_index).getIndexType());
                }
                if (ifNotExists) {
                    localOptions.put("no_error_if_exists", "true");
                }
                AlterTableRequest alterTableRequest = new AlterTableRequest(schemaName + "." + finalTableName, "create_index",
                        PlannerUtils.getValueListAsString(new SqlNodeList(((SqlIndex) create_index).getOperandList(), SqlParserPos.ZERO), "", true).replaceAll("\\s", ""), localOptions);
                if (!newRelNodeList.contains(alterTableRequest)) {
                    newRelNodeList.add(alterTableRequest);
                }
            }
        }
        // Each column comment becomes an add_comment request naming the column through the
        // column_name option.
        if (columnComments != null && columnComments.size() > 0) {
            for (Map.Entry<String, String> entry : columnComments.entrySet()) {
                Map<String, String> commentOptions = new HashMap<>();
                commentOptions.put("column_name", entry.getKey());
                AlterTableRequest alterTableRequest = new AlterTableRequest(schemaName + "." + finalTableName, "add_comment", entry.getValue(), commentOptions);
                if (!newRelNodeList.contains(alterTableRequest)) {
                    newRelNodeList.add(alterTableRequest);
                }
            }
        }
        // Each alteration takes the previous one as input, so they run in list order: LIKE
        // indexes, statement indexes, then comments. E.g. after a create with id 1, two requests
        // get ids 2 and 3, with 3 reading from 2.
        for (AlterTableRequest alterTableRequest : newRelNodeList) {
            AlterTableOp op = new AlterTableOp(++id, optionalBaseCreateOp, alterTableRequest);
            relList.add(op);
            optionalBaseCreateOp = op;
        }
        // The WAL step comes after all alterations, at the end of the chain.
        if (walOptionsMap != null && walOptionsMap.size() > 0) {
            EndpointOperator op = GenericEndpointOps.alterWal(++id, optionalBaseCreateOp, schemaName + "." + finalTableName, walOptionsMap);
            relList.add(op);
            optionalBaseCreateOp = op;
        }
        // The plan carries the full operator list, the schema-qualified name as its object and the
        // statement kind; shard key and type hints become warnings.
        ep = new ExecutionPlan(this.rootSchema.getQueryPlanner().getQuery(), relList, null, null, null, ImmutableList.of(getFinalObjectName()), getStatementKind(), null, null, null, false);
        ep.setWarnings(hintList);
        return ep;
    }

    @Override
    public void validate(TalrotixSchema talrotixSchema, Planner planner) {
        // REPLACE and IF NOT EXISTS conflict, so the combination is rejected before any name
        // resolution.
        if (replaceable && ifNotExists)
            throw new RuntimeException("REPLACE and IF NOT EXISTS option cannot be used together");
        List<SqlIdentifier> newTableNames = new ArrayList<SqlIdentifier>();
        newTableNames.add(tableName);
        // Temporary-table names are replaced first, in both the target and the constraints, so the
        // names resolved next are the replaced ones.
        boolean hasTempTableName = NameUtils.replaceTempTableNames(newTableNames, talrotixSchema.getQueryPlanner().getPlannerSettings());
        NameUtils.replaceTempTableNamesInConstraints(tableConstraintList, talrotixSchema);
        this.rootSchema = talrotixSchema;
        NameUtils.resolveNewObject(tableName, talrotixSchema, false);
        // After resolution the last two name parts are the schema and the table.
        schemaName = tableName.names.get(tableName.names.size() - 2);
        finalTableName = tableName.names.get(tableName.names.size() - 1);
        // A temporary-table name turns the table into a temporary one even without the explicit
        // option.
        if (!tempTable && hasTempTableName) {
            tempTable = hasTempTableName;
        }
        // LIKE resolves the source table's identifier; otherwise the external table options are
        // resolved against the schema.
        if (likeIdentifier != null) {
            NameUtils.resolveIdentifier(likeIdentifier, talrotixSchema, true, true, true);
        } else {
            NameUtils.resolveOptions(externalTableOptionsMap, talrotixSchema);
        }

    }

    /**
     * Qualified "schema.table" name; correct only after validate has set both parts.
     */
    public String getFinalObjectName(){
        return schemaName + "." + finalTableName;
    }
}
