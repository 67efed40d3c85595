/*
 * Presents a table, view or materialized view, described by a column Type and a string map of
 * properties, to the Apache Calcite planner as a translatable table. The constructor reads both
 * inputs once. From them it derives the distribution trait, the primary-key bit set, alternate
 * shard keys, per-column defaults and generation strategies, and the temp and view flags that
 * later methods only read. Calcite then calls getRowType, getStatistic, unwrap and toRel. toRel
 * either builds a table scan, adding record-id columns when this table is the DML target, or plans
 * the stored view SQL through the shared TalrotixQueryPlanner. Column statistics arrive later
 * through setColumnStats and can raise the row count that the statistic reports.
 */
package com.talrotix.planner;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.midadex.Type;
import com.midadex.protocol.create_view_internal_request;
import com.midadex.protocol.object_info_kind;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.calcite.config.CalciteConnectionConfig;
import org.apache.calcite.plan.ConventionTraitDef;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.prepare.KineticaPlannerImpl;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributions;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelReferentialConstraint;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalTableScan;
import org.apache.calcite.rel.rel2endpointop.EndpointOpUtil;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeSystem;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.schema.ColumnStrategy;
import org.apache.calcite.schema.Schema;
import org.apache.calcite.schema.Statistic;
import org.apache.calcite.schema.TranslatableTable;
import org.apache.calcite.schema.Wrapper;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlFunction;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.fun.TalrotixSqlOperatorTable;
import org.apache.calcite.sql.type.SqlTypeFactoryImpl;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql2rel.InitializerContext;
import org.apache.calcite.sql2rel.InitializerExpressionFactory;
import org.apache.calcite.sql2rel.NullInitializerExpressionFactory;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.NlsString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements Wrapper so that unwrap can hand out the initializer factory. Most state is fixed
 * during construction, while rowCount and the column statistics map change later through
 * setColumnStats.
 */
public class TalrotixTable implements TranslatableTable, Wrapper {
    static final Logger log = LoggerFactory.getLogger(TalrotixTable.class);

    private final Type tableType;
    /**
     * Indexes of columns carrying the shard_key property, in column order and therefore ascending.
     * extractAdditionalShardKeys reads this list to drop an alternate key equal to it.
     */
    private final List<Integer> distrKeys = new ArrayList<>();
    /**
     * Each inner list is one alternate shard key as ascending column indexes, never equal to
     * distrKeys.
     */
    private final List<List<Integer>> additionalDistrKeys = new ArrayList<>();
    /**
     * Keyed by column name, so a later statistic for the same name replaces the earlier one.
     */
    private final Map<String, ColumnStat> columnStatsList;
    private final boolean replicated;
    private final String tableName;
    /**
     * Taken from the collection_names entry, or empty when that entry is absent; empty makes the
     * qualified name the bare table name.
     */
    private final String schemaName;
    private final List<String> tableDescriptions;
    private final Map<String, String> additionalInfo;
    private final InitializerExpressionFactory initializerExpressionFactory;
    private final TalrotixQueryPlanner queryPlanner;
    /**
     * When true, isMaterializedView returns true whatever the view_table_name entry says.
     */
    private final boolean isMVUC;
    private final boolean isTemp;
    private final List<String> attributeIndexes ;

    private RelDistribution distribution;
    /**
     * Stays null when no column has the primary_key property; the Statistic methods test for that
     * null.
     */
    private ImmutableBitSet pkBitSet;
    private TableStats tableStats;
    /**
     * Keyed by column position; holds only columns that received a placeholder default in
     * initDefaultMap.
     */
    private Map<Integer, RexNode> defaultMap;
    private Map<Integer, ColumnStrategy> columnStrategies;

    private String viewSql;
    RelNode viewRel = null;
    /**
     * Read by the Statistic on every call, so an update made by setColumnStats after getStatistic
     * is still visible.
     */
    private long rowCount;

    public TalrotixTable(TalrotixQueryPlanner queryPlanner,
                         Type tableType,
                         String tableName,
                         List<String> tableDescriptions,
                         Map<String, String> additionalInfo,
                         long rowCnt,
                         boolean isMVUC) {
        this.queryPlanner = queryPlanner;
        this.tableType = tableType;
        this.tableStats = null;
        this.replicated = tableDescriptions != null && tableDescriptions.contains("REPLICATED");
        this.tableName = tableName;

        // The collection_names value is used verbatim as the schema name, without splitting or
        // trimming.
        if(additionalInfo.get("collection_names") != null) {
            this.schemaName = additionalInfo.get("collection_names");
        } else {
            this.schemaName = "";
        }

        this.additionalInfo = additionalInfo;

        // A null list becomes empty so that the later contains checks on descriptions never see
        // null.
        this.tableDescriptions = (tableDescriptions == null) ? new ArrayList<>() : tableDescriptions;

        // Must run before the factory is built, because the factory keeps references to defaultMap
        // and columnStrategies rather than copies.
        initDefaultMap();

        // set default view sql to empty
        this.viewSql = "";
        // Traits must come before extractAdditionalShardKeys, which compares each alternate key
        // with the distrKeys filled here.
        initializeTableTraits();
        this.initializerExpressionFactory = new TalrotixTableInitializerExpressionFactory(this.defaultMap, this.columnStrategies);
        extractAdditionalShardKeys();

        this.isMVUC = isMVUC;
        // For a materialized view, the object is temp when is_view_persisted equals "false" in any
        // case. Otherwise it is temp only when the descriptions contain RESULT_TABLE.
        this.isTemp = this.tableDescriptions.contains("MATERIALIZED_VIEW") ? additionalInfo.get("is_view_persisted").equalsIgnoreCase("false") : this.tableDescriptions.contains("RESULT_TABLE");
        this.rowCount=rowCnt;

        // A view_sql entry replaces the empty default set earlier.
        if(null != additionalInfo.get("view_sql")) {
            this.viewSql = additionalInfo.get("view_sql");
        }

        // Semicolon-separated list: "a;b" gives [a, b]. Arrays.asList returns a fixed-size list,
        // so callers cannot add to it.
        String index_str = additionalInfo.get("attribute_indexes");
        if (index_str != null && !index_str.isEmpty()) {
            this.attributeIndexes = Arrays.asList(index_str.split(";"));
        } else {
            this.attributeIndexes = new ArrayList<>();
        }

        this.columnStatsList = new HashMap<>();

    }

    public TalrotixTable(TalrotixQueryPlanner queryPlanner,
                         Type tableType,
                         String tableName,
                         List<String> tableDescriptions,
                         Map<String, String> additionalInfo,
                         String viewSql) {
        // The explicit viewSql is assigned after delegation, so it wins over any view_sql entry.
        // Row count starts at 0 and the table is not under construction.
        this(queryPlanner,tableType,tableName,tableDescriptions,additionalInfo, 0L, false);
        this.viewSql = viewSql;
    }

    /**
     * Chooses the SQL type from the Java class name of the column type, refined by its property
     * strings; for most classes the first matching property in list order wins. An unrecognised
     * class name maps to INTEGER.
     */
    public static RelDataType createType(Type.Column col, RelDataTypeFactory typeFactory) {
        List<String> colProperties = col.getProperties();

        switch(col.getType().getName()) {
            case "java.lang.Double":
                return typeFactory.createSqlType(SqlTypeName.DOUBLE);
            case "java.lang.Float":
                return typeFactory.createSqlType(SqlTypeName.FLOAT);
            case "java.lang.Integer":
                // With properties [int16, int8] the result is SMALLINT, because int16 is seen
                // first. With no matching property the result is INTEGER.
                for(int i=0;i< colProperties.size();++i){
                    if (colProperties.get(i).equals("int8")) {
                        return typeFactory.createSqlType(SqlTypeName.TINYINT);
                    } else if (colProperties.get(i).equals("int16")) {
                        return typeFactory.createSqlType(SqlTypeName.SMALLINT);
                    }
                    else if(colProperties.get(i).equalsIgnoreCase(SqlTypeName.BOOLEAN.toString())){
                        return typeFactory.createSqlType(SqlTypeName.BOOLEAN);
                    }
                }
                return typeFactory.createSqlType(SqlTypeName.INTEGER);
            case "java.lang.Long":
                // Any timestamp property turns a Long column into TIMESTAMP_WITH_LOCAL_TIME_ZONE,
                // regardless of its position in the list.
                if (colProperties.contains("timestamp")){
                    return typeFactory.createSqlType(SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE);
                } else {
                    return typeFactory.createSqlType(SqlTypeName.BIGINT);
                }
            case "java.lang.String":
            {
                RelDataType elemDataType = null;
                String columnProperty;

                // The first property that names a known type decides the column type
                for(int i=0; i < colProperties.size(); ++i)
                {
                    // Trimmed before every test below. The array element name is matched
                    // case-insensitively, but the plain switch further down is case-sensitive.
                    columnProperty = colProperties.get(i).trim();

                    // Assumes the form "array(" + element + "," + size; substring(6) skips
                    // "array(" and the next cut keeps the text before the first comma.
                    if(columnProperty.startsWith("array"))
                    {
                        // Example of an array: 'array(double, 2)' <-- extract 'double' from this
                        columnProperty = columnProperty.substring(6);
                        // Extract the element datatype
                        columnProperty = columnProperty.substring(0, columnProperty.indexOf(","));

                        switch(columnProperty.toLowerCase())
                        {
                            case "boolean":
                                elemDataType = typeFactory.createSqlType(SqlTypeName.BOOLEAN);
                                break;

                            case "int":
                                elemDataType = typeFactory.createSqlType(SqlTypeName.INTEGER);
                                break;

                            case "long":
                                elemDataType = typeFactory.createSqlType(SqlTypeName.BIGINT);
                                break;

                            case "float":
                                elemDataType = typeFactory.createSqlType(SqlTypeName.FLOAT);
                                break;

                            case "double":
                                elemDataType = typeFactory.createSqlType(SqlTypeName.DOUBLE);
                                break;

                            case "ulong":
                                elemDataType = typeFactory.createSqlType(SqlTypeName.UBIGINT);
                                break;

                            default:
                                // An unknown element name falls back to VARCHAR with a length of
                                // 65535, the same as the column-level fallback.
                                elemDataType = typeFactory.createSqlType(SqlTypeName.VARCHAR, 65535);
                                break;
                        }

                        // The -1 passes no maximum cardinality, so the array length is not bounded
                        // in the type.
                        return typeFactory.createArrayType(elemDataType, -1);
                    } // end if

                    // Check if the column is a parameterized decimal type
                    if(columnProperty.startsWith("decimal"))
                    {
                        // example: decimal(18, 4)
                        int precision = 18;
                        int scale = 4;

                        // The shortest parameterized form, such as "decimal(9)", is 10 characters
                        // long, so a bare "decimal" keeps 18 and 4. The substring drops "decimal("
                        // and the closing parenthesis: "decimal(10, 2)" gives precision 10 and
                        // scale 2, and "decimal(12)" gives precision 12 and scale 0.
                        if (columnProperty.length() > 9)
                        {
                            String param = columnProperty.substring(8, columnProperty.length() - 1);
                            int comma = param.indexOf(",");
                            if (comma >= 0) {
                                precision = Integer.parseInt(param.substring(0, comma).trim());
                                scale     = Integer.parseInt(param.substring(comma + 1).trim());
                            } else {
                                precision = Integer.parseInt(param.trim());
                                scale = 0;
                            }
                        }

                        return typeFactory.createSqlType(SqlTypeName.DECIMAL, precision, scale);
                    }

                    // A property matching no case is skipped and the loop moves on. For example, a
                    // list whose first entry matches nothing and whose second is char8 yields
                    // VARCHAR(8).
                    switch (columnProperty){
                        case "ulong":
                            return typeFactory.createSqlType(SqlTypeName.UBIGINT);
                        case "datetime":
                            return typeFactory.createSqlType(SqlTypeName.TIMESTAMP);
                        case "date":
                            return typeFactory.createSqlType(SqlTypeName.DATE);
                        case "time":
                            return typeFactory.createSqlType(SqlTypeName.TIME);
                        case "wkt":
                            return typeFactory.createSqlType(SqlTypeName.GEOMETRY);
                        case "char1":
                            return typeFactory.createSqlType(SqlTypeName.VARCHAR,1);
                        case "char2":
                            return typeFactory.createSqlType(SqlTypeName.VARCHAR,2);
                        case "char4":
                            return typeFactory.createSqlType(SqlTypeName.VARCHAR,4);
                        case "char8":
                            return typeFactory.createSqlType(SqlTypeName.VARCHAR,8);
                        case "char16":
                            return typeFactory.createSqlType(SqlTypeName.VARCHAR,16);
                        case "char32":
                            return typeFactory.createSqlType(SqlTypeName.VARCHAR,32);
                        case "char64":
                            return typeFactory.createSqlType(SqlTypeName.VARCHAR,64);
                        case "char128":
                            return typeFactory.createSqlType(SqlTypeName.VARCHAR,128);
                        case "char256":
                            return typeFactory.createSqlType(SqlTypeName.VARCHAR,256);
                        case "uuid":
                            return typeFactory.createSqlType(SqlTypeName.UUID);
                        case "json":
                            return typeFactory.createSqlType(SqlTypeName.VARCHAR, 2000);
                    }
                } // end for
                // Reached when no property named a known type, including when the property list is
                // empty.
                return typeFactory.createSqlType(SqlTypeName.VARCHAR, 65535);
            }
            case "java.lang.Byte":
            case "java.nio.ByteBuffer":
                // Vector columns map to BINARY sized by their dimension count
                for (int i = 0; i < colProperties.size(); ++i) {
                    // The -1 test marks a property that carries no vector dimension count. A
                    // vector property yields BINARY with the dimension count as its length.
                    int nDims = EndpointOpUtil.getVectorTypeDimensions(colProperties.get(i));
                    if (nDims != -1)
                    {
                        return typeFactory.createSqlType(SqlTypeName.BINARY, nDims);
                    }

                    // Exact, case-sensitive match, unlike the trimmed comparison used for string
                    // columns.
                    if(colProperties.get(i).equals("wkt")) {
                        return typeFactory.createSqlType(SqlTypeName.GEOMETRY);
                    }
                }

                // Byte data with no vector or wkt property is treated as variable-length binary.
                return typeFactory.createSqlType(SqlTypeName.VARBINARY);

            default:
                return typeFactory.createSqlType(SqlTypeName.INTEGER);
        }
    }

    /**
     * Parses the alternate_shard_keys entry, where keys are separated by semicolons and columns
     * within a key by commas. Unknown or empty entries leave additionalDistrKeys empty.
     */
    private void extractAdditionalShardKeys() {

        String additionalShardKeysString = "";
        if (this.additionalInfo.containsKey("alternate_shard_keys")) {
            additionalShardKeysString = this.additionalInfo.get("alternate_shard_keys");
        }
        if (additionalShardKeysString.isEmpty()) {
            return;
        }

        List<List<String>> shardKeyList = new ArrayList<>();
        // Names are not trimmed, so "x, y" looks up " y" with its leading space and fails to
        // match.
        String[] shardKeySet = additionalShardKeysString.split(";");

        for (int i = 0; i < shardKeySet.length; i++) {
            String[] shardKey = shardKeySet[i].split(",");
            shardKeyList.add(Arrays.asList(shardKey));
        }
        // Column names are matched exactly and case-sensitively against this map.
        final Map<String, Integer> columnToIndexMap = new HashMap<>();
        for (int i = 0; i < this.tableType.getColumnCount(); i++) {
            columnToIndexMap.put(this.tableType.getColumn(i).getName(), i);
        }

        for (int i = 0; i < shardKeyList.size(); i++) {
            List<String> sharKey = shardKeyList.get(i);
            // A bit set makes column order irrelevant: "y,x" and "x,y" both become the same
            // ascending list.
            ImmutableBitSet shardKeyBitSet = ImmutableBitSet.of();

            for (int j = 0; j < sharKey.size(); j++) {
                String shardKeyColumn = sharKey.get(j);
                if (!columnToIndexMap.containsKey(shardKeyColumn)) {
                    // we ignore bogus shard key and look at the next one
                    shardKeyBitSet = ImmutableBitSet.of();
                    break;
                }
                shardKeyBitSet = shardKeyBitSet.set(columnToIndexMap.get(shardKeyColumn));
            }
            if(shardKeyBitSet.cardinality() > 0) {
                List<Integer> additionalKey = shardKeyBitSet.toList();
                // Example with columns [id, x, y] and distrKeys [0]: "x,y;id;z" adds [1, 2], skips
                // [0] as equal to distrKeys, and drops z as unknown. Repeated alternates are not
                // removed against each other.
                if (!additionalKey.equals(this.distrKeys)) {
                    // We want to maintain distinct shard sets
                    this.additionalDistrKeys.add(shardKeyBitSet.toList());
                }
            }
        }
    }

    /**
     * Decides distribution by precedence: a replicated table is broadcast, then hash on the
     * shard_key columns, then hash on the primary_key columns, and otherwise random. pkBitSet is
     * set from primary_key columns even when shard keys decided the distribution.
     */
    public void initializeTableTraits() {
        boolean isHashDistributed = false;
        boolean isPK = false;
        List<Integer> pkList = new ArrayList<>();

        // Let's see if there are shard keys - setting the isHashDistributed flag if they exist - plus add to distrKeys lists
        for (int i = 0; i < this.tableType.getColumnCount(); i++) {
            if (this.tableType.getColumn(i).getProperties().contains("shard_key")) {
                isHashDistributed = true;
                distrKeys.add(i);
            }
            if (this.tableType.getColumn(i).getProperties().contains("primary_key")) {
                isPK = true;
                pkList.add(i);
            }
        }

        // REPLICATED wins even when shard_key or primary_key columns exist.
        if (replicated) {
            distribution = RelDistributions.BROADCAST_DISTRIBUTED;
        } else if (isHashDistributed) {
            distribution = RelDistributions.hash(ImmutableList.copyOf(distrKeys));
        }
        else if (isPK)
        {
            distribution = RelDistributions.hash(ImmutableList.copyOf(pkList));
        }
        else {
            distribution = RelDistributions.RANDOM_DISTRIBUTED;
        }

        if (isPK) {
            pkBitSet = ImmutableBitSet.of(pkList);
        }
        log.debug("Initializing table physical properties (traits): " + distribution + " keys: " + distrKeys);
    }

    /**
     * Fills defaultMap and columnStrategies keyed by column position; with a null tableType both
     * maps stay empty.
     */
    public void initDefaultMap() {
        this.defaultMap = new HashMap<>();
        this.columnStrategies = new HashMap<>();

        // Map server-generated defaults (init_with_now, update_with_now, init_with_uuid)
        if (tableType != null) {
            RelDataTypeFactory typeFactory = new SqlTypeFactoryImpl(RelDataTypeSystem.DEFAULT);
            RexBuilder rexBuilder = new RexBuilder(typeFactory);
            int i = 0;
            for (Type.Column column : tableType.getColumns()) {
                List<String> properties = column.getProperties();

                if (properties.contains("init_with_now")
                        || properties.contains("update_with_now")
                        || properties.contains("init_with_uuid")) {
                    RexNode defaultValue = null;
                    // Columns with a server-generated value get a typed placeholder:
                    // Long.MAX_VALUE for Long columns and an empty character literal for String
                    // columns. This lets the planner treat the column as defaulted.
                    if (column.getType() == Long.class) {
                        defaultValue = rexBuilder.makeBigintLiteral(BigDecimal.valueOf(Long.MAX_VALUE));
                    } else if (column.getType() == String.class) {
                        defaultValue = rexBuilder.makeCharLiteral(new NlsString("", null, null));
                    }

                    // in some cases defaultValue is null, so set it only if not null
                    if (defaultValue != null) {
                        defaultMap.put(i, defaultValue);
                    }
                }

                // A column with a placeholder is DEFAULT. Any other column follows its own
                // nullability, including one flagged for generation whose type got no placeholder.
                if (defaultMap.get(i) != null) {
                    columnStrategies.put(i, ColumnStrategy.DEFAULT);
                } else {
                    if (column.isNullable()) {
                        columnStrategies.put(i, ColumnStrategy.NULLABLE);
                    } else {
                        columnStrategies.put(i, ColumnStrategy.NOT_NULLABLE);
                    }
                }
                // Counts position by hand because the loop iterates columns rather than indexes;
                // the order matches getColumn(i).
                i++;
            }
        }
    }

    /**
     * Builds one field per column in declaration order, each carrying its own nullability. It
     * appends the record-id and constant columns only for the planner's DML target.
     */
    public RelDataType getRowType(final RelDataTypeFactory typeFactory) {
        RelDataTypeFactory.Builder builder = typeFactory.builder();
        RelDataType rowType = null;

        for (int i = 0; i < this.tableType.getColumnCount(); i++) {
            builder.add(this.tableType.getColumn(i).getName(), createType(this.tableType.getColumn(i), typeFactory));
            builder.nullable(this.tableType.getColumn(i).isNullable());
        }
        // The DML target table gets extra record id and constant expression columns
        if (this.queryPlanner.getTargetTableName() != null) {

            SqlIdentifier tgtTblName = (SqlIdentifier)this.queryPlanner.getTargetTableName();
            // Only the last name part is compared, case-insensitively, so a target "s.T" matches
            // table "t" whatever its schema.
            String dmlTblName = tgtTblName.names.get(tgtTblName.names.size()-1);
            if(dmlTblName.equalsIgnoreCase(this.tableName)) {
                builder.add("__KI_RECORD_ID", typeFactory.createSqlType(SqlTypeName.BIGINT));
                builder.add("__KI_RECORD_CONST_EXPR", typeFactory.createSqlType(SqlTypeName.INTEGER));
            }
        }

        rowType = builder.build();
        log.debug("Table column descriptor: " + rowType);
        return rowType;
    }

    public boolean isExternalTable() {
        // True when either the logical or the materialized external-table description is present.
        return tableDescriptions.contains("LOGICAL_EXTERNAL_TABLE")?true:tableDescriptions.contains("MATERIALIZED_EXTERNAL_TABLE")?true:false;
    }

    public boolean isLogicalExternalTable() {
        return tableDescriptions.contains("LOGICAL_EXTERNAL_TABLE");
    }

    public boolean isMetadataTable() {
        // Schema name is compared case-insensitively.
        return this.schemaName.equalsIgnoreCase("ki_catalog");
    }

    public boolean isPersistMetadataTable() {
        final String tableName = getTableName();
        // Unlike the schema check, table names must match exactly, including case.
        return (this.isMetadataTable() && (tableName.equals("ki_load_history")
                                                    || tableName.equals("ki_ingest_file_info")
                                                    || tableName.equals("ki_backup_history")
                                                    || tableName.equals("ki_query_history")
                                                    || tableName.equals("ki_query_span_metrics_all")
                                                    || tableName.equals("ki_rag_embeddings")
                                                    || tableName.equals("ki_schema_registry")));
    }

    public boolean isReplicated() {
        return replicated;
    }

    /**
     * <p>Extract the parameters of a logical external table from its request JSON.</p>
     *
     * @param filePaths	receives the "filepaths" entries
     * @param createTableOptions	receives the "create_table_options" entries
     * @param externalTableOptions	receives the "options" entries
     */
    public void getExternalTableParameters(
            List<String> filePaths,
            Map<String, String> createTableOptions,
            Map<String, String> externalTableOptions) throws Exception {

        // For any other table the caller's collections are left untouched.
        if (!isLogicalExternalTable())
            return;

        // can be not available
        if (additionalInfo.get("request_avro_json") != null) {
            ObjectMapper mapper = new ObjectMapper();
            // JSON parse failures propagate to the caller as exceptions.
            JsonNode jsonNode = mapper.readTree(additionalInfo.get("request_avro_json"));
            JsonNode filePathsNode = jsonNode.get("filepaths");
            // Results are appended to the caller's collections, so existing entries are kept.
            filePaths.addAll(mapper.convertValue(filePathsNode, new TypeReference< List<String> >() {}));

            JsonNode createTableOptionsNode = jsonNode.get("create_table_options");
            createTableOptions.putAll(mapper.convertValue(createTableOptionsNode, new TypeReference< Map<String,String> >(){ }));

            JsonNode externalTableOptionsNode = jsonNode.get("options");
            externalTableOptions.putAll(mapper.convertValue(externalTableOptionsNode, new TypeReference< Map<String,String> >(){ }));
        }
    }

    public String getRequestAvroType() {
        return additionalInfo.get("request_avro_type");
    }

    public String getRequestAvroJson() {
        return additionalInfo.get("request_avro_json");
    }

    /** @return true if and only if this is a periodic materialized view */
    public boolean isPeriodicView() {
        if (isMaterializedView()) {
            // The refresh method must equal "periodic" exactly, including case.
            return additionalInfo.containsKey("refresh_method")
                    && additionalInfo.get("refresh_method").equals("periodic");
        }
        return false;
    }

    /**
     * @return true if the view_table_name entry exists and matches the table's qualified name,
     * or if this is a materialized view under construction.
     */
    public boolean isMaterializedView() {
        // compareTo equal to 0 means an exact, case-sensitive string match against "schema.table",
        // or the bare table name when the schema is empty.
        return (additionalInfo.containsKey("view_table_name") &&
                additionalInfo.get("view_table_name").compareTo(this.getQualifiedTableName()) == 0) || this.isMVUC;
    }

    public boolean isVirtualUnion() {
        // Needs the is_union type and a request JSON that contains union_all as plain text; the
        // JSON is not parsed.
        return (additionalInfo.containsKey("request_avro_type") && additionalInfo.get("request_avro_type").equals("is_union") &&
                additionalInfo.containsKey("request_avro_json") && additionalInfo.get("request_avro_json").contains("union_all"));
    }

    /** @return true if and only if this is a MVUC materialized view. */
    public boolean isMaterializedViewUnderConstruction() {
        return this.isMVUC;
    }

    /**
     * <p>isLogicalView will return true when table property "request_avro_type" has "is_create_view" value
     * or when the object kind is a logical view.</p>
     */
    public boolean isLogicalView() {
        // object_kind is compared with the enum constant's toString form.
        return (additionalInfo.containsKey("request_avro_type") && additionalInfo.get("request_avro_type").equals("is_create_view"))
                || (additionalInfo.containsKey("object_kind") && additionalInfo.get("object_kind").equals(object_info_kind.logical_view.toString()));
    }

    /** @return true if and only if the table/view has been invalidated. */
    public boolean isInvalidated() {
        return tableDescriptions.contains("IS_INVALIDATED");
    }

    /**
     * <p>isMaterialized will return false only for "is_join" requests and for "is_union" requests
     * whose request JSON contains "union_all".</p>
     */
    public boolean isMaterialized() {
        // A missing request_avro_type counts as materialized, as does any type other than is_join
        // or is_union.
        return (!additionalInfo.containsKey("request_avro_type")) || (
                !((additionalInfo.get("request_avro_type").equals("is_join")) ||
                        ((additionalInfo.get("request_avro_type").equals("is_union")) && additionalInfo.containsKey("request_avro_json") &&
                                (additionalInfo.get("request_avro_json").contains("union_all")))));
    }

    public boolean isTempObject(){
        return this.isTemp;
    }

    public Map<String, String> getAdditionalInfo() { return additionalInfo; }

    public List<String> getAttributeIndexes() {return attributeIndexes;}

    /**
     * The statement parsed from the request JSON takes priority over viewSql; viewSql is used only
     * when no request JSON exists.
     */
    public String getViewSql() throws Exception{
        if (additionalInfo.get("request_avro_json") != null){
            ObjectMapper mapper = new ObjectMapper();
            create_view_internal_request obj = mapper.readValue(additionalInfo.get("request_avro_json"),create_view_internal_request.class);
            return obj.getStatement();
        }
        return viewSql;
    }

    /**
     * Plans the view SQL into a RelNode. A non-null viewRel is returned as is without re-planning.
     */
    public RelNode getViewRel() {
        if(viewRel!=null) {
            return viewRel;
        }
        else {
            try {
                // Nested views call back into this method through sqlToRel. The counter marks the
                // outermost call, which is the only one that removes auth_username.
                if(this.queryPlanner.getCurrentViewNestedLevels() == 0){
                    this.queryPlanner.getEndpointOptions().remove("auth_username");
                }
                this.queryPlanner.incrementCurrentViewNestedLevels();
                TalrotixPlannerContext ctxt = this.queryPlanner.getPlannerContext();
                // A view whose qualified name equals the DDL object being created would recurse into
                // itself.
                if (Objects.equals(ctxt.getDdlObjectName(), this.getQualifiedTableName())) {
                    // AssertionError is an Error, so the catch below does not rewrap it; it
                    // reaches the caller with this message.
                    throw new AssertionError("Views with circular dependency are not allowed");
                }
                if (this.isInvalidated()) {
                    throw new AssertionError("Cannot query invalidated view: "+this.getQualifiedTableName());
                }

                // The view SQL must resolve unqualified names against the schema current when the
                // view was created. The original default schema is saved here and restored right
                // after planning.
                String originalDefaultSchema = queryPlanner.getPlannerSettings().getDefaultSchema();

                String defaultSchema = getViewDefaultSchema();
                if(!defaultSchema.isEmpty()) {
                    queryPlanner.getPlannerSettings().setDefaultSchema(defaultSchema);
                }

                // May recurse into getViewRel for views referenced by this view, each level
                // incrementing and decrementing the counter.
                RelNode result = this.queryPlanner.sqlToRel((KineticaPlannerImpl)this.queryPlanner.getPlanner(), this.getViewSql());

                queryPlanner.getPlannerSettings().setDefaultSchema(originalDefaultSchema);
                this.queryPlanner.decrementCurrentViewNestedLevels();
                // auth_username is restored only when the outermost view finishes and no internal
                // secure token is set.
                if(this.queryPlanner.getCurrentViewNestedLevels()==0 && this.queryPlanner.getPlannerSettings().getInternalSecureToken().isEmpty()){
                    this.queryPlanner.getEndpointOptions().put("auth_username", this.queryPlanner.getPlannerSettings().getAuthUserName());
                }
                return result;
            } catch (Exception e) {
                String errorMessage = e.getMessage();
                log.error(e.getMessage());
                throw new AssertionError("Failed to resolve the logical view: '" + this.tableName + "' with error: " + errorMessage);
            }
        }
    }

    /**
     * Reads the current_schema option from the request JSON's options, returning empty when there
     * is no JSON or no such option. An empty result leaves the planner's default schema unchanged.
     */
    public String getViewDefaultSchema() throws Exception{
        if (additionalInfo.get("request_avro_json") != null){
            ObjectMapper mapper = new ObjectMapper();
            create_view_internal_request obj = mapper.readValue(additionalInfo.get("request_avro_json"),create_view_internal_request.class);
            Map<String,String> options =  obj.getOptions();
            if(options.get("current_schema")!=null) {
                return options.get("current_schema");
            }
            else {
                return "";
            }
        }
        return "";
    }

    public List<List<Integer>> getAdditionalDistrKeys() {
        return additionalDistrKeys;
    }

    /**
     * Each call returns a new view over the live fields, so later changes to rowCount are
     * reflected.
     */
    public Statistic getStatistic() {
        return new Statistic() {
            public Double getRowCount() {
                return (double)rowCount;
            }

            public boolean isKey(ImmutableBitSet key) {
                // True when the key covers every primary-key column. With pkBitSet {0}, the key
                // {0, 2} is a key and {2} is not. Without a primary key the answer is always
                // false.
                return pkBitSet != null && key.contains(pkBitSet);
            }

            public List<RelCollation> getCollations() {
                return ImmutableList.of();
            }

            public RelDistribution getDistribution() {
                return distribution;
            }

            @Override
            public List<RelReferentialConstraint> getReferentialConstraints() {
                return ImmutableList.of();
            }


            public List<ImmutableBitSet> getKeys() {
                // Returns the primary key as the single known key when one exists.
                if(pkBitSet != null)
                    return ImmutableList.of(pkBitSet);
                else
                    return null;
            }
        };
    }

    public Schema.TableType getJdbcTableType() {
        return Schema.TableType.TABLE;
    }

    public String getTableName() {
        return tableName;
    }

    /** Returns the Talrotix native table type object */
    public Type getTableType() { return tableType; }

    /**
     * Schema "s" and table "t" give "s.t"; an empty schema gives just "t".
     */
    public String getQualifiedTableName(){
        String qualifiedName="";
        if(!schemaName.isEmpty()) {
            qualifiedName=schemaName+".";
        }
        qualifiedName+=tableName;

        return qualifiedName;
    }

    public Map<String, ColumnStat> getColumnStats() {
        return columnStatsList;
    }

    /**
     * Builds one ColumnStat per entry and stores it by column name. A missing mode becomes an
     * empty string and a missing or bad mcv becomes an empty list.
     */
    public void setColumnStats(List <Map<String, String>> columnStatsFromServer){

        for (Map<String, String> columnInfo :columnStatsFromServer) {

                // "mode" may be missing, so default to empty string when not present
                String modeVal = columnInfo.get("mode");
                if (modeVal == null) {
                    modeVal = "";
                }

                List<McvEntry> mcv = parseMcv(columnInfo.get("mcv"));

                ColumnStat columnStat =
                        new ColumnStat(columnInfo.get("collection_timestamp"),
                                columnInfo.get("mode_frequency"),
                                modeVal,
                                columnInfo.get("min"),
                                columnInfo.get("max"),
                                columnInfo.get("column_name"),
                                columnInfo.get("count"),
                                columnInfo.get("num_nulls"),
                                columnInfo.get("unique_vals"),
                                mcv);
                // The row count is taken from the stats only while it is 0 or 1. Starting at 0
                // with a first count of 1000, rowCount becomes 1000 and later counts are ignored.
                if (this.rowCount<=1L) {
                    if(columnStat.getCount()!=null) {
                        this.rowCount= columnStat.getCount();
                    }
                }
                columnStatsList.put(columnStat.getColumnName(), columnStat);
        }

    }

    /**
     * Parses the server's MCV JSON into a list of {@link McvEntry}. Returns an empty list when the
     * input is null/empty or malformed.
     */
    private static List<McvEntry> parseMcv(String json) {
        // Expects a JSON array of objects with value and frequency fields. Null, empty, non-array
        // or unparseable input all give an empty list.
        if (json == null || json.isEmpty()) {
            return Collections.emptyList();
        }

        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(json);

            if (!root.isArray()) {
                return Collections.emptyList();
            }

            List<McvEntry> out = new ArrayList<>(root.size());
            for (JsonNode el : root) {
                JsonNode v = el.get("value");
                JsonNode f = el.get("frequency");

                // Entries lacking either field are skipped. Given
                // [{"value":"a","frequency":0.5},{"value":"b"}], the result is one entry ("a",
                // 0.5).
                if (v != null && f != null) {
                    out.add(new McvEntry(v.asText(), f.asDouble()));
                }
            }

            return out;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /**
     * Columns are never reported as rolled up, so the follow-up validity check below is never
     * reached for this table.
     */
    public boolean isRolledUp(String column){
        return false;
    }

    public boolean rolledUpColumnValidInsideAgg(String column, SqlCall call, SqlNode parent, CalciteConnectionConfig config){
        return false;
    }

    /**
     * Builds a scan in the default convention. When the scanned table is the DML target, the scan
     * is wrapped in a projection that computes the record-id and constant columns.
     */
    public RelNode getTableScanRel(RelOptTable.ToRelContext context, RelOptTable table) {
        final LogicalTableScan tableScan = new LogicalTableScan(
                context.getCluster(),
                context.getCluster().traitSetOf(ConventionTraitDef.INSTANCE.getDefault()),
                context.getTableHints(),
                table);
        final RelDataType rowType = tableScan.getRowType();
        final List<RexNode> projects = new ArrayList<>();
        final List<String> fieldNames = new ArrayList<>();

        boolean hasRecordId = false;
        if (this.queryPlanner.getTargetTableName() != null) {
            int i=0;
            RexBuilder rexBuilder = tableScan.getCluster().getRexBuilder();
            // Field names come from getRowType, so the two extra columns appear only for the
            // target table. For other tables the loop runs but hasRecordId stays false.
            for(String fieldName : rowType.getFieldNames())
            {
                fieldNames.add(fieldName);
                if (fieldName.equalsIgnoreCase("__KI_RECORD_ID")) {
                    // The record id is derived from the first scan column through KI_RECORD_ID,
                    // then cast to a long.
                    projects.add(rexBuilder.makeCall(
                            TalrotixSqlOperatorTable.LONG,
                            rexBuilder.makeCall(
                                    TalrotixSqlOperatorTable.KI_RECORD_ID,
                                    rexBuilder.makeInputRef(tableScan, 0))));
                    hasRecordId = true;
                } else if (fieldName.equalsIgnoreCase("__KI_RECORD_CONST_EXPR")) {
                    // The constant column is always the integer literal 1, converted through the
                    // registered int operator.
                    projects.add(rexBuilder.makeCall(
                            TalrotixSqlOperatorTable.getRegisteredOperator("int"),
                            rexBuilder.makeExactLiteral(BigDecimal.ONE)));
                } else {
                    // Every other field passes through by position; i tracks the index in the scan
                    // row type.
                    projects.add(rexBuilder.makeInputRef(tableScan, i));
                }
                i++;
            }
        }
        if (hasRecordId) {
            // The projection keeps the scan's row type, so downstream field names and types are
            // unchanged.
            final LogicalProject project = LogicalProject.create(
                    tableScan,
                    ImmutableList.of(),
                    projects,
                    rowType);
            return project;
        } else {
            return tableScan;
        }

    }

    @Override
    public RelNode toRel(RelOptTable.ToRelContext context, RelOptTable table) {
        // Logical views are expanded into the plan of their SQL; everything else, including
        // materialized views, is scanned as a table.
        if(!isLogicalView()) {
            return getTableScanRel(context, table);
        }
        else {
            return getViewRel();
        }
    }

    @Override
    public <C> C unwrap(Class<C> aClass) {
        // Hands out the initializer factory when the requested class is one it implements, such as
        // InitializerExpressionFactory; any other class yields null.
        if (aClass.isInstance(initializerExpressionFactory)) {
            return aClass.cast(initializerExpressionFactory);
        }
        return null;
    }

    /**
     * Serves column defaults to Calcite during INSERT planning from the maps built in
     * initDefaultMap, which are shared by reference with the table.
     */
    private class TalrotixTableInitializerExpressionFactory extends NullInitializerExpressionFactory{

        private final Map<Integer, RexNode> defaultMap;
        private final Map<Integer, ColumnStrategy> columnStrategyMap;

        private TalrotixTableInitializerExpressionFactory(Map<Integer, RexNode> defaultMap,
                                                          Map<Integer, ColumnStrategy> columnStrategyMap){
            this.defaultMap = defaultMap;
            this.columnStrategyMap=columnStrategyMap;
        }

        public boolean isGeneratedAlways(RelOptTable table, int iColumn) {
            // Columns with a placeholder default count as always generated.
            return defaultMap.get(iColumn) != null;
        }

        public ColumnStrategy generationStrategy(RelOptTable table, int iColumn) {
            // Returns null for a position absent from the map, which happens when the table had no
            // column Type.
            return columnStrategyMap.get(iColumn);
        }

        public RexNode newColumnDefaultValue(RelOptTable table, int iColumn, InitializerContext context) {
            // Placeholder defaults win; other columns fall back to the parent factory's behaviour.
            if (defaultMap.get(iColumn) != null) {
                return defaultMap.get(iColumn);
            }
            else {
                return super.newColumnDefaultValue(table, iColumn, context);
            }
        }
        public RexNode newAttributeInitializer(RelDataType type, SqlFunction constructor, int iAttribute, List<RexNode> constructorArgs, InitializerContext context) {
            // Attribute initializers for structured types are not supported and always throw.
            throw new UnsupportedOperationException("Not implemented - unknown requirements");
        }
    }


}
