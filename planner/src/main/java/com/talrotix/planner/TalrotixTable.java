/*
 * Adapts one native table description into a Calcite table that the planner can type, cost and
 * expand. The constructor reads the column list and a string property map once, and in a fixed
 * order derives column default strategies, distribution traits, primary-key bits, alternate shard
 * keys and the temp and view flags. getRowType maps each native column through createType. While
 * DML on a table of the same name is being planned, it also appends two hidden record-id fields,
 * which getTableScanRel later fills through a projection. toRel returns that scan, or for logical
 * views the view SQL planned through the shared query planner, whose schema, nesting and auth
 * state getViewRel adjusts around the nested conversion. Statistics come from the row count, from
 * column stats set after construction and from foreign-key clauses parsed lazily to estimate
 * distinct counts.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.config.CalciteConnectionConfig;
import org.apache.calcite.plan.ConventionTraitDef;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.prepare.TalrotixPlannerImpl;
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
import org.apache.calcite.schema.Table;
import org.apache.calcite.schema.TranslatableTable;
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
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Implements TranslatableTable so the SQL-to-rel converter calls toRel for each reference, and
 * Wrapper so callers can reach the initializer expression factory through unwrap.
 */
public class TalrotixTable implements  TranslatableTable, org.apache.calcite.schema.Wrapper
{

    final static org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(TalrotixTable.class);

    // This is the native type of the table as returned by getTableType()
    private final Type tableType;

    // List of column indexes, which are the distribution keys for this table.
    // For example inventory(item_id,warehouse_id,on_hand) table may be sharded on (item_id,warehouse_id).
    private final List<Integer> distrKeys = new ArrayList<Integer>();

    /**
     * Alternate shard keys as ascending column-index lists, each different from distrKeys; filled
     * only by extractAdditionalShardKeys, so empty when alternate_shard_keys is absent or empty.
     */
    private final List<List<Integer>> additionalDistrKeys = new ArrayList<List<Integer>>();

    /**
     * Each alternate shard key's column indexes in the order the names were listed in the
     * property; unlike additionalDistrKeys, a key equal to distrKeys is still kept here.
     */
    private final List<List<Integer>> orderedShardKeySets = new ArrayList<>();


    /**
     * Per-column statistics keyed by the column_name value of each stats row; empty until
     * setColumnStats runs.
     */
    private final Map<String,ColumnStat> columnStatsByName;

    /**
     * True when the descriptions contain REPLICATED; it takes priority over shard and primary keys
     * when initializeTableTraits picks the distribution.
     */
    private final boolean replicated;

    // Not a qualified table name
    private final String tableName;
    /**
     * Taken verbatim from the collection_names property, or empty when absent; an empty schema
     * makes getQualifiedTableName return the bare table name.
     */
    private final String schemaName;


    /**
     * Flag strings such as REPLICATED, MATERIALIZED_VIEW or IS_INVALIDATED, matched exactly; never
     * null after construction because a null argument becomes an empty list.
     */
    private final List<String> tableDescriptions;

    // These are as-is from the native table property map
    private final Map<String, String> additionalInfo;

    /**
     * Built from columnStrategies in the constructor and returned through unwrap when the
     * requested class matches.
     */
    private final InitializerExpressionFactory initializerExpressionFactory;

    /**
     * Shared planner supplying the DML target name, planner settings, endpoint options, root
     * schema and the view nesting counter; several methods read or change its state.
     */
    private final TalrotixQueryPlanner queryPlanner;

    /**
     * Supplied by the caller; when true, isMaterializedView returns true whatever the
     * view_table_name property says.
     */
    private final boolean isMVUC;

    private final boolean isTemp;

    // Distribution trait of the table
    private RelDistribution distribution;
    /**
     * Columns carrying primary_key, or null when no column does; getStatistic reports it as the
     * only key.
     */
    private ImmutableBitSet pkBitSet;

    // Foreign key reference (FK columns -> dimension table key)
    private static final class FkRef {
        /**
         * Indexes in the order written in the FK clause; fkInferredNdv compares them as a set, so
         * order does not matter there.
         */
        final java.util.List<Integer> fkColIndexes;   // fact-side column indexes for the FK
        /**
         * Schema and table names exactly as captured by FK_PATTERN, passed unchanged to lookupDim.
         */
        final String dimSchema;
        final String dimTableName;
        final int dimKeyArity;                        // number of dim key columns (should equal FK arity)
        FkRef(java.util.List<Integer> fkColIndexes, String dimSchema, String dimTableName, int dimKeyArity) {
            this.fkColIndexes = fkColIndexes;
            this.dimSchema = dimSchema; this.dimTableName = dimTableName; this.dimKeyArity = dimKeyArity;
        }
    }

    /**
     * Null until parseForeignKeysOnce runs, then a possibly empty list reused on every later call.
     */
    private java.util.List<FkRef> foreignKeyRefs = null;   // lazy init

    private TableStats tableStats;

    // Column strategies for the table, keyed by column index
    private Map <Integer,ColumnStrategy> columnStrategies;

    /**
     * Starts empty, may be replaced from the view_sql property and again by the second
     * constructor; getViewSql prefers the statement inside request_avro_json over this field.
     */
    private String viewSql;

    /**
     * Row count from the caller; setColumnStats replaces it while it is 1 or less and a count stat
     * is present.
     */
    private long rowCount;

    /**
     * getViewRel returns this directly whenever it is non-null, skipping SQL conversion.
     */
    RelNode viewRel = null;

    /**
     * Derives every trait from the arguments in one pass; tableType and additionalInfo must be
     * non-null, because trait setup and property lookups read them directly.
     */
    public TalrotixTable(TalrotixQueryPlanner queryPlanner, Type tableType, String tableName, List<String> tableDescriptions, Map<String,String> additionalInfo, long rowCnt, boolean isMVUC) {

        this.queryPlanner = queryPlanner;

        this.tableType = tableType;
        this.tableStats = null; // not used currently

        // Determine if the table has a REPLICATED distribution
        if(tableDescriptions == null)
        {
            this.replicated = false;
        }
        else
        {
            // Exact, case-sensitive match on a whole description string.
            this.replicated = tableDescriptions.contains("REPLICATED");
        }

        // Table name is not qualified
        this.tableName = tableName;

        // collection_names is used as the schema as is, e.g. "sales" with table "orders" gives the
        // qualified name sales.orders.
        if(additionalInfo.get("collection_names") != null) {
            this.schemaName = additionalInfo.get("collection_names");
        } else {
            this.schemaName = "";
        }

        this.additionalInfo = additionalInfo;
        this.tableDescriptions = (tableDescriptions == null) ? new ArrayList<>() : tableDescriptions;

        // Initialize the various column strategies for this table.
        initColumnStrategies();
        
        // Reset to empty here and possibly replaced by the view_sql property below, so the
        // property wins over this default.
        this.viewSql = "";

        // Initialize the trait(s) of the table.  Currently this applies to only a distribution
        initializeTableTraits();
        
        // Supplies column default values and generation strategies
        initializerExpressionFactory = new TalrotixTableInitializerExpressionFactory(columnStrategies);

        // Extract additional shard keys.
        extractAdditionalShardKeys();  
            
        // By this point initializeTableTraits has filled distrKeys before
        // extractAdditionalShardKeys compared alternate keys against it, and columnStrategies
        // existed before the factory captured the map.
        this.isMVUC = isMVUC;

        // Check if the table is a temp object or not
        this.isTemp = (this.tableDescriptions.contains("MATERIALIZED_VIEW")?additionalInfo.get("is_view_persisted").equalsIgnoreCase("false"):(this.tableDescriptions.contains("RESULT_TABLE")?true:false));

        // A later setColumnStats call may replace this value when it is 0 or 1.
        this.rowCount = rowCnt;

        // view_sql overrides the empty default; the second constructor then overrides it once more
        // with its own argument.
        if(additionalInfo.get("view_sql") != null) {
            this.viewSql = additionalInfo.get("view_sql");
        }

        String index_str = additionalInfo.get("attribute_indexes");

        if(index_str != null && !index_str.isEmpty()) {
            // Semicolon-separated entries kept as strings, e.g. "a;b" gives [a, b]; Arrays.asList
            // gives a fixed-size list backed by the split array.
            this.attributeIndexes = Arrays.asList(index_str.split(";"));
        } else {
            this.attributeIndexes = new ArrayList<String>();
        }
            
        // Starts empty; filled by setColumnStats.
        this.columnStatsByName = new HashMap<String, ColumnStat>();
    }

    /**
     * Used for views defined by SQL text, with row count 0 and isMVUC false; viewSql then replaces
     * whatever the view_sql property supplied.
     */
    public TalrotixTable(TalrotixQueryPlanner queryPlanner, Type tableType, String tableName, List<String> tableDescriptions, Map<String,String> additionalInfo, String viewSql) {
        this(queryPlanner, tableType, tableName, tableDescriptions, additionalInfo, 0, false);

        this.viewSql = viewSql;
    }

    /**
     * Never null after construction; empty when attribute_indexes is absent or empty.
     */
    private final List<String> attributeIndexes;

    /**
     * Maps a native column to a Calcite type by the name of its Java class, refined by its
     * property strings; within each case the first matching property decides, and unknown class
     * names become INTEGER.
     */
    public static RelDataType createType(Type.Column col, RelDataTypeFactory typeFactory) {

        List<String> colProperties = col.getProperties();

        String columnProperty;

        // Switches on the fully qualified class name string, e.g. java.lang.Long with a timestamp
        // property becomes TIMESTAMP_WITH_LOCAL_TIME_ZONE.
        switch(col.getType().getName())
        {
            case "java.lang.Double":    return typeFactory.createSqlType(SqlTypeName.DOUBLE);

            case "java.lang.Float":     return typeFactory.createSqlType(SqlTypeName.FLOAT);

            // Integer columns narrow by property: int8 gives TINYINT, int16 gives SMALLINT and
            // boolean in any case gives BOOLEAN, otherwise INTEGER; the loop returns at the first
            // property that matches.
            case "java.lang.Integer":
                for(int i=0; i<colProperties.size(); i++)
                {
                    columnProperty = colProperties.get(i);
                    if(columnProperty.equals("int8")) { return typeFactory.createSqlType(SqlTypeName.TINYINT); }
                    if(columnProperty.equals("int16")) { return typeFactory.createSqlType(SqlTypeName.SMALLINT); }
                    if(columnProperty.equalsIgnoreCase(SqlTypeName.BOOLEAN.toString())) { return typeFactory.createSqlType(SqlTypeName.BOOLEAN); }
                }
                return typeFactory.createSqlType(SqlTypeName.INTEGER);

            case "java.lang.Long":
                // contains needs a property exactly equal to timestamp; any other Long column is
                // BIGINT.
                if(colProperties.contains("timestamp")) { return typeFactory.createSqlType(SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE); }
                return typeFactory.createSqlType(SqlTypeName.BIGINT);

            case "java.lang.String":

                // Properties are trimmed and tried in order; the first one that is an array form,
                // a decimal form or a listed scalar name decides the type, and a property matching
                // none moves on to the next.
                RelDataType elemDataType = null;
                for(int i=0; i<colProperties.size(); i++)
                {
                    columnProperty = colProperties.get(i).trim();
                    if(columnProperty.startsWith("array"))
                    {
                        // Drops the six characters of "array" plus one delimiter, then keeps the
                        // text up to the next comma, e.g. a property like array(long,8) yields
                        // long; a remainder with no comma makes indexOf return -1 and substring
                        // throw.
                        columnProperty = columnProperty.substring(6);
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
                                // Any other element name becomes VARCHAR(65535), the same width as
                                // a plain string column.
                                elemDataType = typeFactory.createSqlType(SqlTypeName.VARCHAR, 65535);
                                break;
                        }
                        // -1 leaves the array's maximum cardinality unspecified.
                        return typeFactory.createArrayType(elemDataType, -1);
                    }
                    else if(columnProperty.startsWith("decimal"))
                    {
                        // A bare decimal or decimal() keeps the defaults 18 and 4; decimal(10,2)
                        // gives precision 10 and scale 2, and decimal(10) gives scale 0.
                        int precision = 18;
                        int scale = 4;
                        if(columnProperty.length() > "decimal()".length())
                        {
                            // Takes the text between "decimal(" and the last character, which is
                            // taken to be the closing parenthesis.
                            String param = columnProperty.substring("decimal(".length(), columnProperty.length()-1);
                            int  comma = param.indexOf(",");
                            if(comma >= 0 )
                            {
                                // Non-numeric parts make parseInt throw NumberFormatException out
                                // of createType.
                                precision = Integer.parseInt(param.substring(0,comma).trim());
                                scale     = Integer.parseInt(param.substring(comma+1).trim());
                            }
                            else {
                                precision = Integer.parseInt(param.trim());
                                scale = 0;
                            }
                        }
                        return typeFactory.createSqlType(SqlTypeName.DECIMAL, precision, scale);
                    }
                    else
                        switch (columnProperty)
                        {
                            // Exact, case-sensitive names; charN maps to VARCHAR(N) and json maps
                            // to VARCHAR(2000).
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
                                return typeFactory.createSqlType(SqlTypeName.VARCHAR, 1);
                            case "char2":
                                return typeFactory.createSqlType(SqlTypeName.VARCHAR, 2);
                            case "char4":
                                return typeFactory.createSqlType(SqlTypeName.VARCHAR, 4);
                            case "char8":
                                return typeFactory.createSqlType(SqlTypeName.VARCHAR, 8);
                            case "char16":
                                return typeFactory.createSqlType(SqlTypeName.VARCHAR, 16);
                            case "char32":
                                return typeFactory.createSqlType(SqlTypeName.VARCHAR, 32);
                            case "char64":
                                return typeFactory.createSqlType(SqlTypeName.VARCHAR, 64);
                            case "char128":
                                return typeFactory.createSqlType(SqlTypeName.VARCHAR, 128);
                            case "char256":
                                return typeFactory.createSqlType(SqlTypeName.VARCHAR, 256);
                            case "uuid":
                                return typeFactory.createSqlType(SqlTypeName.UUID);
                            case "json":
                                return typeFactory.createSqlType(SqlTypeName.VARCHAR, 2000);
                        }
                }

                // No property decided the type, so the string column becomes VARCHAR(65535).
                return typeFactory.createSqlType(SqlTypeName.VARCHAR, 65535);

            // Byte and ByteBuffer columns: a property EndpointOpUtil reads as a vector dimension
            // count gives BINARY of that length, wkt gives GEOMETRY, and otherwise the column is
            // VARBINARY.
            case "java.lang.Byte":
            case "java.nio.ByteBuffer":
                for(int i=0; i<colProperties.size(); i++)
                {
                    // -1 means this property does not describe a vector type.
                    int nDims = EndpointOpUtil.getVectorTypeDimensions(colProperties.get(i));
                    if(nDims != -1) { return typeFactory.createSqlType(SqlTypeName.BINARY, nDims); }
                    if(colProperties.get(i).equals("wkt")) { return typeFactory.createSqlType(SqlTypeName.GEOMETRY); }
                }
                return typeFactory.createSqlType(SqlTypeName.VARBINARY);

            // Any other class name falls back to INTEGER.
            default:                    return typeFactory.createSqlType(SqlTypeName.INTEGER);
        }
    }


    /**
     * Parses alternate_shard_keys as semicolon-separated keys made of comma-separated column
     * names, e.g. "a,b;c" with columns a=0, b=1, c=2 yields ordered keys [0,1] and [2]; it must
     * run after initializeTableTraits because it compares against distrKeys.
     */
    private void extractAdditionalShardKeys() {
        
        String additionalShardKeysString = "";

        if (additionalInfo.containsKey("alternate_shard_keys")) {
            additionalShardKeysString = additionalInfo.get("alternate_shard_keys");
        }

        if(additionalShardKeysString.isEmpty()) { 
            return;
        }

        List<List<String>> shardKeyList = new ArrayList<List<String>>();

        // Names are matched exactly as written, with no trimming or case folding, so every listed
        // name must equal a column name character for character.
        String[] shardKeySet = additionalShardKeysString.split(";");

        for (int i = 0; i < shardKeySet.length; i++) {
            String[] shardKey = shardKeySet[i].split(",");
            shardKeyList.add(Arrays.asList(shardKey));
        }

        // Map to resolve the column indexes
        Map<String, Integer> columnToIndexMap = new HashMap<String, Integer>();

        // Add the valid columns to the map
        for (int i=0; i<tableType.getColumnCount(); i++)
        {
            // Case-sensitive lookup from column name to position.
            columnToIndexMap.put(tableType.getColumn(i).getName(), i);
        }

        // Resolve the additional shard keys here
        // Resolved to bit set and maintain as list
        for (int i = 0; i < shardKeyList.size(); i++) {
            List<String> sharKey = shardKeyList.get(i);
            
            // One bit per resolved column; a name listed twice sets the same bit once but appears
            // twice in orderedKey.
            ImmutableBitSet shardKeyBitSet = ImmutableBitSet.of();
                    
            List<Integer> orderedKey = new ArrayList<Integer>();

            for (int j = 0; j < sharKey.size(); j++) {
                String shardKeyColumn = sharKey.get(j);
                if(!columnToIndexMap.containsKey(shardKeyColumn)) {
                    // One of the shard key columns is invalid completely ignore this key
                    shardKeyBitSet = ImmutableBitSet.of();
                    // Both forms are emptied so that neither list receives part of an invalid key.
                    orderedKey.clear();
                    break;
                }
                shardKeyBitSet = shardKeyBitSet.set(columnToIndexMap.get(shardKeyColumn));
                orderedKey.add(columnToIndexMap.get(shardKeyColumn));
            }
            
            // Add the ordered shard key - if this has any valid columns
            if(!orderedKey.isEmpty()) { 
                orderedShardKeySets.add(orderedKey);
            }

            // Add the key if it is not empty and different from the distribution key columns
            if (shardKeyBitSet.cardinality() > 0) {
                // toList is ascending, and so is distrKeys, because initializeTableTraits adds
                // columns in index order; equal column sets therefore compare equal whatever order
                // they were listed in, e.g. key (b,a) matches distrKeys [0,1] and is skipped.
                List<Integer> additionalKey = shardKeyBitSet.toList();
                if (!additionalKey.equals(distrKeys)) {
                    additionalDistrKeys.add(shardKeyBitSet.toList());
                }
            }
        }
    }

    /**
     * Scans column properties once for shard_key and primary_key, appending to distrKeys, then
     * picks the distribution by priority: REPLICATED gives broadcast, else a hash on the shard-key
     * columns, else a hash on the primary-key columns, else random.
     */
    public void initializeTableTraits()
    {
        boolean isHashDistributed = false;
        boolean isPK = false;

        List<Integer> pkList = new ArrayList<Integer>();

        for(int i=0; i<tableType.getColumnCount(); i++)
        {
            if( tableType.getColumn(i).getProperties().contains("shard_key"))
            {
                isHashDistributed = true;
                distrKeys.add( i ) ;
            }

            if( tableType.getColumn(i).getProperties().contains("primary_key")) {
                isPK = true;
                pkList.add(i);
            }
        }

        // e.g. a table with primary_key on columns 0 and 2 and no shard_key is hashed on [0,2].
        if(this.replicated)
            this.distribution = RelDistributions.BROADCAST_DISTRIBUTED;
        else
            if(isHashDistributed)
                this.distribution = RelDistributions.hash(ImmutableList.copyOf(distrKeys));
            else
            if(isPK)
                this.distribution = RelDistributions.hash(ImmutableList.copyOf(pkList));
            else
                this.distribution = RelDistributions.RANDOM_DISTRIBUTED;

        // pkBitSet stays null without primary keys, which getStatistic reports as no known key.
        if (isPK) {
            this.pkBitSet = ImmutableBitSet.of(pkList);
        }

        log.debug("Initializing table physical properties (traits): " + this.distribution + " keys: " + distrKeys);
    }

    /**
     * Fills columnStrategies by column position: DEFAULT for a default(...), init_with_now,
     * update_with_now, update_with_user or init_with_uuid property, else NULLABLE or NOT_NULLABLE
     * from the column's nullability; a null tableType leaves the map empty.
     */
    public void initColumnStrategies()
    {
        // Assigns a new map on each call, so the factory built in the constructor keeps the map
        // that existed when it was created.
        this.columnStrategies = new HashMap<Integer,ColumnStrategy>();
        // Add the column strategies at this point.

        if( this.tableType == null ) {
            return;
        }

        final RelDataTypeFactory typeFactory = new SqlTypeFactoryImpl(RelDataTypeSystem.DEFAULT);

        int i=0;

        List<String> properties;

        for(Type.Column column: this.tableType.getColumns()) {
            
            properties = column.getProperties();

            // The default( prefix is matched case-sensitively, while the other markers ignore
            // case.
            boolean hasDefaultProperty = properties
                .stream()
                .anyMatch( p -> p.startsWith("default(")
                            ||  p.equalsIgnoreCase("init_with_now")
                            || p.equalsIgnoreCase("update_with_now")
                            || p.equalsIgnoreCase("update_with_user")
                            || p.equalsIgnoreCase("init_with_uuid") );

            if(hasDefaultProperty) {
                // Has a default value

                columnStrategies.put(i,ColumnStrategy.DEFAULT);

            } else if(column.isNullable())
                columnStrategies.put(i, ColumnStrategy.NULLABLE);
            else
                columnStrategies.put(i, ColumnStrategy.NOT_NULLABLE);

            // The counter follows getColumns order, which must match getColumn(i) positions for
            // the strategies to line up with the row type.
            i++;
        }
    }

    /**
     * getRowType returns a row type that's a List composed of name-type pairs
     */
    @Override
    public RelDataType getRowType(RelDataTypeFactory typeFactory)
    {
        // Columns keep their native names; builder.nullable sets the nullability of the field
        // added just before it.
        final RelDataTypeFactory.Builder builder = typeFactory.builder();
        RelDataType rowType=null;

        for(int i=0; i<tableType.getColumnCount(); i++)
        {
            builder.add(tableType.getColumn(i).getName(), createType(tableType.getColumn(i), typeFactory));
            builder.nullable(tableType.getColumn(i).isNullable());
        }

        // Hidden record-id fields are added only while planning DML whose target's last name part
        // equals this table name, ignoring case; the schema part is not compared.
        if(this.queryPlanner.getTargetTableName()!= null) {
            
            SqlIdentifier tgtTblName = (SqlIdentifier) this.queryPlanner.getTargetTableName();
            
            // Last identifier part, so targets written as orders or as sales.orders both match a
            // table named orders.
            String dmlTblName = tgtTblName.names.get(tgtTblName.names.size()-1);

            // A logical view has no records of its own, so it gets no record-id fields.
            if( dmlTblName.equalsIgnoreCase(this.tableName) && !isLogicalView() ) {
                // Both fields come after all native columns; getTableScanRel fills them, and the
                // initializer factory reports DEFAULT for them because they have no entry in
                // columnStrategies.
                builder.add("__KI_RECORD_ID", typeFactory.createSqlType(SqlTypeName.BIGINT));
                builder.add("__KI_RECORD_CONST_EXPR", typeFactory.createSqlType(SqlTypeName.INTEGER));
            }

        }

        rowType = builder.build();

        log.debug("Table column descriptor: "+rowType);

        return rowType;
    }

    /**
     * Either external-table description marks the table as external.
     */
    public boolean isExternalTable()
    {
        return (tableDescriptions.contains("LOGICAL_EXTERNAL_TABLE") || tableDescriptions.contains("MATERIALIZED_EXTERNAL_TABLE"));
    }

    public boolean isLogicalExternalTable()
    {
        return tableDescriptions.contains("LOGICAL_EXTERNAL_TABLE");
    }

    /**
     * Case-insensitive match on the schema name ki_catalog.
     */
    public boolean isMetadataTable() { return this.schemaName.equalsIgnoreCase("ki_catalog"); }

    /**
     * True only for the listed catalog tables, with names compared case-sensitively.
     */
    public boolean isPersistMetadataTable() {
        String tableName = getTableName();

        return isMetadataTable() && (tableName.equals("ki_load_history") || tableName.equals("ki_ingest_file_info") || 
        tableName.equals("ki_backup_history") || tableName.equals("ki_query_history") || tableName.equals("ki_query_span_metrics_all") ||
        tableName.equals("ki_rag_embeddings") || tableName.equals("ki_schema_registry")); 
    }

    public boolean isReplicated() { return this.replicated; }

    /**
     * Fills the three collections supplied by the caller from request_avro_json for logical
     * external tables; other tables, or a missing property, leave them unchanged, and JSON parse
     * errors propagate.
     */
    public void getExternalTableParameters(List<String> filePaths, Map<String,String> createTableOptions, Map<String,String> externalTableOptions) throws Exception {

        if(!isLogicalExternalTable()) return;

        if(additionalInfo.get("request_avro_json") != null) {
            ObjectMapper mapper = new ObjectMapper();

            // Expects an object with filepaths as a string array and with create_table_options and
            // options as string-to-string maps.
            JsonNode jsonNode = mapper.readTree(additionalInfo.get("request_avro_json"));

            JsonNode filePathsNode = jsonNode.get("filepaths");

            // Populate the file paths
            filePaths.addAll(mapper.convertValue(filePathsNode, new TypeReference<List<String>>() {}));

            JsonNode createTableOptionsNode = jsonNode.get("create_table_options");

            // Populate the create table options
            createTableOptions.putAll(mapper.convertValue(createTableOptionsNode, new TypeReference<Map<String, String>>() {}));

            JsonNode externalTableOptionsNode = jsonNode.get("options");

            // Populate table options
            externalTableOptions.putAll(mapper.convertValue(externalTableOptionsNode, new TypeReference<Map<String, String>>() {}));
        }
    }

    public String getRequestAvroType() {
        return additionalInfo.get("request_avro_type");
    }

    public String getRequestAvroJson() {
        return additionalInfo.get("request_avro_json");
    }

    /**
     * Only a materialized view can be periodic, and only when refresh_method is exactly periodic.
     */
    public boolean isPeriodicView() { return (isMaterializedView()?additionalInfo.containsKey("refresh_method") && additionalInfo.get("refresh_method").equals("periodic"):false);}
    
    /**
     * Materialized when view_table_name equals the qualified name, e.g. sales.mv1 for schema sales
     * and table mv1, or when the table is under construction; the && binds before ||.
     */
    public boolean isMaterializedView() {
        return (additionalInfo.containsKey("view_table_name") && (additionalInfo.get("view_table_name").compareTo(getQualifiedTableName()) == 0) || isMVUC);
    }

    /**
     * Requires request_avro_type is_union and the raw JSON text to contain union_all anywhere,
     * checked as a substring.
     */
    public boolean isVirtualUnion() {
        return (additionalInfo.containsKey("request_avro_type") && additionalInfo.get("request_avro_type").equals("is_union") &&
                additionalInfo.containsKey("request_avro_json") && additionalInfo.get("request_avro_json").contains("union_all"));
    }
    
    public boolean isMaterializedViewUnderConstruction() { return this.isMVUC; }

    /**
     * True when request_avro_type is is_create_view or object_kind names the logical-view kind;
     * toRel uses this to choose between expanding SQL and scanning.
     */
    public boolean isLogicalView() {
        return (additionalInfo.containsKey("request_avro_type") &&
        (additionalInfo.get("request_avro_type").equals("is_create_view")) ||
         (additionalInfo.containsKey("object_kind") && additionalInfo.get("object_kind").equals(object_info_kind.logical_view.toString())));
    }

    public boolean isInvalidated() { return tableDescriptions.contains("IS_INVALIDATED"); }
    
    // False for join tables and union-all tables
    public boolean isMaterialized() { 
        // No request_avro_type means materialized; otherwise is_join, or is_union with union_all
        // in the JSON (the same test as isVirtualUnion), means not materialized.
        return (!additionalInfo.containsKey("request_avro_type") ||
        (!additionalInfo.get("request_avro_type").equals("is_join")) && !(additionalInfo.get("request_avro_type").equals("is_union") && additionalInfo.containsKey("request_avro_json") && additionalInfo.get("request_avro_json").contains("union_all")));
    }

    // True if the table is temp (should be invisible outside session)
    public boolean isTempObject() { return this.isTemp; }

    public Map<String,String> getAdditionalInfo() { return this.additionalInfo; }

    public List<String> getAttributeIndexes() { return this.attributeIndexes; }

    /**
     * Recomputed from column properties on each call, in column order; empty for a null tableType.
     */
    public List<String> getPrimaryKeyColumnNames()
    {
        List<String> pk = new ArrayList<>() ;
        // Collect the primary key column names
        if(tableType != null)
        for (int i=0; i<tableType.getColumnCount(); i++)
        {
            if( tableType.getColumn(i).getProperties().contains("primary_key")) {
                pk.add(tableType.getColumn(i).getName());
            }
        }

        return pk;
    }

    /**
     * When request_avro_json is present it is read as a create-view request and its statement
     * takes precedence over viewSql; parse errors propagate to the caller.
     */
    public String getViewSql() throws Exception {

        if(additionalInfo.get("request_avro_json") != null) {
             // Parse the JSON here
            ObjectMapper mapper = new ObjectMapper();

            create_view_internal_request obj = mapper.readValue( additionalInfo.get("request_avro_json"), create_view_internal_request.class);

            return obj.getStatement();
        }

        return this.viewSql;
    }

    /**
     * Plans the view's SQL with the shared query planner, which may reach other views' getViewRel
     * recursively; the nesting counter tracks depth, so auth_username is removed from endpoint
     * options when entering the outermost view and restored on leaving it if no internal secure
     * token is set.
     */
    public RelNode getViewRel()
    {
        if(viewRel != null) {
            return viewRel;
        }
        try
        {
            // Remove the auth user at the outermost view level
            if(this.queryPlanner.getCurrentViewNestedLevels() == 0) {
                this.queryPlanner.getEndpointOptions().remove("auth_username");
            }

            this.queryPlanner.incrementCurrentViewNestedLevels();

            // Check for circular dependency
            TalrotixPlannerContext ctxt = this.queryPlanner.getPlannerContext();

            // A view cannot be expanded while the current DDL is defining it, e.g. DDL on sales.v
            // whose SQL reads sales.v fails here; names are compared in qualified form.
            if(ctxt.getDdlObjectName() != null && ctxt.getDdlObjectName().equals(getQualifiedTableName())) {
                throw new AssertionError("Views with circular dependency are not allowed");
            }

            // Saved so that the view's own default schema applies only while its SQL is converted.
            String originalDefaultSchema = this.queryPlanner.getPlannerSettings().getDefaultSchema();

            // Set the default schema to the one specified when the view was created
            String defaultSchema =  getViewDefaultSchema();

            if( !defaultSchema.isEmpty()) {
                this.queryPlanner.getPlannerSettings().setDefaultSchema(defaultSchema);
            }

            // Converting the view SQL resolves its tables through this same planner, so a nested
            // view re-enters getViewRel with the counter one higher.
            RelNode result = queryPlanner.sqlToRel((TalrotixPlannerImpl) queryPlanner.getPlanner(), getViewSql());

            // Restore the default schema after converting sql to rel
            this.queryPlanner.getPlannerSettings().setDefaultSchema(originalDefaultSchema);

            // Decremented before the auth check so that leaving the outermost view brings the
            // counter back to 0.
            this.queryPlanner.decrementCurrentViewNestedLevels();

            if(this.queryPlanner.getCurrentViewNestedLevels() == 0 && this.queryPlanner.getPlannerSettings().getInternalSecureToken().isEmpty()) {
                this.queryPlanner.getEndpointOptions().put("auth_username", this.queryPlanner.getPlannerSettings().getAuthUserName());
            }

            return result;
            
        } catch (RemoteCatalogCalls.NeededException exc) {
            throw exc; // rethrow to the caller
        } catch(Exception ex) {
            String errorMessage = ex.getMessage();
            log.error(ex.getMessage());

            // Log the reason and assert
            throw new AssertionError("Failed to resolve the logical view: "+"'"+this.tableName+"'"+" with error: " + errorMessage );
        }
    }

    /**
     * Reads current_schema from the create-view request's options; empty when absent or when there
     * is no request JSON, which getViewRel treats as keeping the current default schema.
     */
    public String getViewDefaultSchema() throws Exception {
        if(additionalInfo.get("request_avro_json") != null) {
             // Parse the JSON here
            ObjectMapper mapper = new ObjectMapper();

            create_view_internal_request obj = mapper.readValue( additionalInfo.get("request_avro_json"), create_view_internal_request.class);

            Map<String, String> options = obj.getOptions();

            if(options.get("current_schema")!=null) {
                return  options.get("current_schema");
            }

            return "";
        }

        return "";
    }

    public List<List<Integer>> getAdditionalDistrKeys(){ return additionalDistrKeys; }

    public List<Integer> getDistrKeys(){ return distrKeys; }

    public List<List<Integer>> getOrderedShardKeySets() { return orderedShardKeySets; } 

    /**
     * Returns a fresh view on each call that reads the fields when queried, so the row count
     * reflects later setColumnStats updates.
     */
    @Override
    public Statistic getStatistic() {
        return new Statistic() {
            @Override
            public Double getRowCount() { return (double)rowCount; }
            @Override
            public boolean isKey(ImmutableBitSet key) {
                // Any column set containing every primary-key column counts as unique, e.g.
                // primary key {0} makes {0,3} a key.
                return TalrotixTable.this.pkBitSet != null && key.contains(TalrotixTable.this.pkBitSet);
            }
            @Override
            public List<RelCollation> getCollations() { return ImmutableList.of(); }
            @Override
            public RelDistribution getDistribution() { return TalrotixTable.this.distribution; }
            @Override
            public List<RelReferentialConstraint> getReferentialConstraints() {
                // Declared foreign keys are not reported here; they feed only fkInferredNdv.
                List<RelReferentialConstraint> constraints = ImmutableList.of();
                return constraints;
            }

            @Override
            public List<ImmutableBitSet> getKeys() {
                if (TalrotixTable.this.pkBitSet != null) {
                    return ImmutableList.of(TalrotixTable.this.pkBitSet);
                } else {
                    return null; // implies "no known unique keys" per Statistic contract
                }
            }
        };
    }

    /**
     * Reported as a plain TABLE for every kind of object, views included.
     */
    @Override
    public Schema.TableType getJdbcTableType() {
        return Schema.TableType.TABLE;
    }

    public String getTableName() {
        return this.tableName;
    }

    public Type getTableType() { return this.tableType; }

    /**
     * Returns schema.table, or the bare name when schemaName is empty; used for the
     * materialized-view and circular-view checks.
     */
    public String getQualifiedTableName() {
        String qualifiedName = "";
        if(!this.schemaName.isEmpty()) {
            qualifiedName = this.schemaName + ".";
        }
        qualifiedName += this.tableName;
        return qualifiedName;
    }

    public long getRowCount() {
        return this.rowCount;
    }

   
    // Observer hook called when the planner resolves a column (scan of column, equi-join, group-by).
    // Only fires when: cost-based planning ON, automatic stats ON, not in fake-row-count tests.
    public void noteStatsCandidate(String columnName, StatsCandidateRecorder.Reason reason) {

        try {
      
            // A missing planner, settings object or recorder silently skips recording.
            if (this.queryPlanner == null) return;

            PlannerSettings ps = this.queryPlanner.getPlannerSettings();
      
            StatsCandidateRecorder rec = this.queryPlanner.getStatsCandidateRecorder();
      
            if (ps == null || rec == null) return;

            if (!ps.isAutomaticStats()) return;

            if (!ps.isCostOptEnabled()) return;

            if (ps.isFakeRowCounts()) return; // testing path — never collects, never recommends

            // Reached only after all three settings checks pass.
            rec.noteColumnUsage(this, columnName, reason, ps);

        
        } catch (Throwable t) {
            // Observers must never fail the planning path
            return;
        }

    }

    /**
     * Returns the live map, so callers see later setColumnStats updates.
     */
    public Map<String, ColumnStat> getColumnStats() {
        return this.columnStatsByName;
    }

    /**
     * Out-of-range indexes, such as the hidden DML fields, return false instead of reading a
     * column.
     */
    public boolean isDictEncoded(int iColumn) {
      if (iColumn < 0 || iColumn >= this.tableType.getColumnCount()) return false;
      return this.tableType.getColumn(iColumn).getProperties().contains("dict");   
    }

    // Parses additionalInfo.get("foreign_keys") with this pattern:
    private static final java.util.regex.Pattern FK_PATTERN =
            java.util.regex.Pattern.compile(
                    "\\(([^)]+)\\)\\s*references\\s+([A-Za-z0-9_]+)\\.([A-Za-z0-9_]+)\\s*\\(([^)]+)\\)",
                    java.util.regex.Pattern.CASE_INSENSITIVE);

    /**
     * Builds foreignKeyRefs at most once from foreign_keys, whose clauses look like (a,b)
     * references s.t (x,y) and are matched case-insensitively anywhere in the string; a match is
     * kept only if every FK column resolves and both sides list the same number of columns.
     */
    private void parseForeignKeysOnce() {
        if (foreignKeyRefs != null) {
            return;
        }
        java.util.List<FkRef> out = new java.util.ArrayList<>();
        String fks = (additionalInfo != null) ? additionalInfo.get("foreign_keys") : null;

        if (fks == null || fks.isEmpty()) {
            foreignKeyRefs = out;
            return;
        }

        // Map column name -> index for quick resolution
        Map<String, Integer> nameToIdx = new HashMap<>();
        for (int i = 0; i < tableType.getColumnCount(); i++) {
            // Upper-cased so that FK column names resolve whatever their case.
            nameToIdx.put(tableType.getColumn(i).getName().toUpperCase(), i);
        }

        java.util.regex.Matcher m = FK_PATTERN.matcher(fks);
        while (m.find()) {
            String fkColsRaw  = m.group(1);
            String dimSchema  = m.group(2);
            String dimTable   = m.group(3);
            String dimColsRaw = m.group(4);

            // FK columns (resolve to fact-side indexes)
            java.util.List<Integer> fkIdx = new java.util.ArrayList<>();
            boolean ok = true;
            // e.g. (cust_id) references sales.customers (id) gives fkIdx holding the index of
            // CUST_ID, with arity 1; one unknown column drops the whole clause.
            for (String c : fkColsRaw.split(",")) {
                Integer idx = nameToIdx.get(c.trim().toUpperCase());
                if (idx == null) {
                    ok = false;
                    break;
                }
                fkIdx.add(idx);
            }
            if (!ok || fkIdx.isEmpty()) {
                continue;
            }

            // Dim key arity as it appears in the FK clause (separate tables can have different column names; we only need arity)
            int dimArity = dimColsRaw.split(",").length;
            if (dimArity != fkIdx.size()) {
                // malformed FK; skip
                continue;
            }
            out.add(new FkRef(fkIdx, dimSchema, dimTable, dimArity));
        }

        foreignKeyRefs = out;
    }

    /** FK inference: if {@code cols} exactly equals a declared FK column-set on this fact table,
     *  return the referenced dimension table's row count. Returns null when
     *  no FK applies or stats are unavailable.
     */
    public @Nullable Double fkInferredNdv(ImmutableBitSet cols) {
        if (cols == null || cols.isEmpty()) {
            return null;
        }
        // Parsing happens on the first call and its result is reused afterward.
        parseForeignKeysOnce();
        if (foreignKeyRefs.isEmpty()) {
            return null;
        }

        for (FkRef fk : foreignKeyRefs) {
            // exact FK key-set match (no superset inference)
            ImmutableBitSet fkSet = ImmutableBitSet.of(fk.fkColIndexes);
            // Set equality, so an FK written (b,a) matches cols {a,b}; the first matching FK
            // decides the result even when its dimension lookup fails.
            if (fkSet.equals(cols)) {
                TalrotixTable dim = lookupDim(fk.dimSchema, fk.dimTableName);
                if (dim != null) {
                    long n = dim.getRowCount();
                    // A zero or unknown dimension row count gives null rather than 0.
                    if (n > 0) {
                        return (double) n;
                    }
                }
                return null;
            }
        }
        return null;
    }

    /** Resolve a dim table by schema.table from the current root schema (best-effort). */
    private @Nullable TalrotixTable lookupDim(String dimSchema, String dimTable) {
        if (queryPlanner == null) {
            return null;
        }
        Schema root = queryPlanner.getRootSchema();
        if (root == null) {
            return null;
        }
        // Schema and table are looked up with the names exactly as written in the FK clause.
        // Anything other than a TalrotixTable yields null.
        Schema sub = root.getSubSchema(dimSchema);
        if (sub == null) {
            return null;
        }
        Table t = sub.getTable(dimTable);
        if (t == null) {
            return null;
        }
        return (t instanceof TalrotixTable) ? (TalrotixTable) t : null;
    }

    /**
     * Turns each stats row of string values into a ColumnStat; a missing mode becomes empty, and
     * the MCV JSON is parsed leniently.
     */
    public void setColumnStats(List<Map<String, String>> columnStats)
    {
        for (Map<String, String> columnInfo : columnStats) {

            String modeVal = columnInfo.get("mode");
            if (modeVal == null) {
                modeVal = "";
            }

            List<McvEntry> mcv = parseMcv(columnInfo.get("mcv")); // robust to null/invalid

            ColumnStat columnStat = new ColumnStat(
                    columnInfo.get("collection_timestamp"),
                    columnInfo.get("mode_frequency"),
                    modeVal,
                    columnInfo.get("min"),
                    columnInfo.get("max"),
                    columnInfo.get("column_name"),
                    columnInfo.get("count"),
                    columnInfo.get("num_nulls"),
                    columnInfo.get("unique_vals"),
                    mcv
            );

            // A caller row count of 0 or 1 counts as unknown and is replaced by the count stat;
            // across rows, the first count above 1 sticks, e.g. counts 0, then 500, then 700 leave
            // 500.
            if (this.rowCount <= 1 && columnStat.getCount() != null) {
                this.rowCount = columnStat.getCount().longValue();
            }
            // A later row with the same column name replaces the earlier stat.
            this.columnStatsByName.put(columnStat.getColumnName(), columnStat);
        }
    }

    /**
     * Expects a JSON array of objects with value and frequency; entries lacking either are
     * skipped, and non-array or unparsable input gives an empty list.
     */
    private static java.util.List<McvEntry> parseMcv(String json) {
        if (json == null || json.isEmpty()) {
            return java.util.Collections.emptyList();
        }
        try {

            com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();

            com.fasterxml.jackson.databind.JsonNode root = mapper.readTree(json);

            if (!root.isArray()) {
                return java.util.Collections.emptyList();
            }
            java.util.List<McvEntry> out = new java.util.ArrayList<>(root.size());
            for (com.fasterxml.jackson.databind.JsonNode el : root) {
                com.fasterxml.jackson.databind.JsonNode v = el.get("value");
                com.fasterxml.jackson.databind.JsonNode f = el.get("frequency");
                if (v != null && f != null) {
                    // Values are kept as text and frequencies as doubles, e.g.
                    // {"value":5,"frequency":0.2} gives ("5", 0.2).
                    out.add(new McvEntry(v.asText(), f.asDouble()));
                }
            }
            return out;
        } catch (Exception e) {
            // Swallow; MCV is best-effort only
            return java.util.Collections.emptyList();
        }
    }

    /**
     * No column is treated as rolled up, so the validator applies no rollup restrictions.
     */
    @Override
    public boolean isRolledUp(String column) {
        return false;
    }

    @Override
    public boolean rolledUpColumnValidInsideAgg(String column, SqlCall call, SqlNode parent, CalciteConnectionConfig config) {
        return false;
    }

    /**
     * Scans the table with the default convention; when the row type carries __KI_RECORD_ID, it
     * wraps the scan in a projection that computes the hidden DML fields and passes every other
     * column through by position.
     */
    public RelNode getTableScanRel(RelOptTable.ToRelContext context, RelOptTable table ) {

        LogicalTableScan tableScan = new LogicalTableScan(context.getCluster(),
                context.getCluster().traitSetOf(ConventionTraitDef.INSTANCE.getDefault()),
                context.getTableHints(),
                table);

        RelDataType rowType = tableScan.getRowType();
        List<RexNode> projects = new ArrayList<RexNode>();
        List<String> fieldNames = new ArrayList<String>();
        boolean hasRecordId = false;

        if(this.queryPlanner.getTargetTableName() != null) {
            int i = 0;
            RexBuilder rexBuilder = tableScan.getCluster().getRexBuilder();
            for( String fieldName : rowType.getFieldNames())
            {
                fieldNames.add(fieldName);
                if(fieldName.equalsIgnoreCase("__KI_RECORD_ID")) {
                    // The record id is derived from input column 0 through KI_RECORD_ID and then
                    // wrapped in LONG.
                    projects.add(rexBuilder.makeCall(TalrotixSqlOperatorTable.LONG,
                            rexBuilder.makeCall(TalrotixSqlOperatorTable.KI_RECORD_ID, rexBuilder.makeInputRef(tableScan, 0))));
                    hasRecordId = true;
                }else if(fieldName.equalsIgnoreCase("__KI_RECORD_CONST_EXPR")) {
                    // Constant 1 through the registered int operator.
                    projects.add(rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("int"), rexBuilder.makeExactLiteral(BigDecimal.ONE)));
                }
                else {
                    // i counts every field, hidden ones included, so each input reference stays
                    // aligned with its scan position.
                    projects.add(rexBuilder.makeInputRef(tableScan, i));
                }
                i++;
            }
        }

        // Without the record-id field the bare scan is returned; getRowType adds both hidden
        // fields together, so the constant field never appears alone.
        if( hasRecordId ) {
            // Keeps the scan's row type, so the projection leaves field names and types unchanged.
            LogicalProject project = LogicalProject.create(tableScan, ImmutableList.of(), projects, rowType);
            return project;
        }

        return tableScan;
    }

    /**
     * Converts the table to a relational expression: a table scan for
     * regular tables, or the expanded view definition for logical views.
     *
     * @param context Contains information about the context of conversion to
     *                relational expression
     * @param table   The table being converted
     */
    @Override
    public RelNode toRel(RelOptTable.ToRelContext context, RelOptTable table) {
        if (!isLogicalView()) {
            return getTableScanRel(context, table);
        } else {
            return getViewRel();
        }
    }

    /**
     * Returns the table's initializer expression factory if it is an instance
     * of the given class; otherwise null.
     *
     * @param aClass Desired type
     * @return The initializer expression factory, cast to the desired class; or null
     */
    @Override
    public <C> C unwrap(Class<C> aClass) {
        // A request for any class the factory instance satisfies, such as
        // InitializerExpressionFactory, returns it; every other class gives null.
        if (aClass.isInstance(initializerExpressionFactory)) {
            return aClass.cast(initializerExpressionFactory);
        }

        return null;
    }

    // Provides column generation strategies and default values for this table
    private class TalrotixTableInitializerExpressionFactory extends NullInitializerExpressionFactory {

        /**
         * The same map object as columnStrategies had at construction, indexed by column position.
         */
        private final Map<Integer, ColumnStrategy> columnStrategyMap;

        private TalrotixTableInitializerExpressionFactory(Map<Integer, ColumnStrategy> columnStrategyMap) {

            this.columnStrategyMap = columnStrategyMap;
        }

        @Override
        public boolean isGeneratedAlways(RelOptTable table, int iColumn) {
            // No column is reported as always generated, so an insert may supply a value for any
            // column.
            return false;
        }

        @Override
        public ColumnStrategy generationStrategy(RelOptTable table, int iColumn) {

            // The hidden DML fields, which are not in the map, need no value on insert.
            return this.columnStrategyMap.getOrDefault(iColumn, ColumnStrategy.DEFAULT);

        }

        @Override
        public RexNode newColumnDefaultValue(final RelOptTable table, final int iColumn, final InitializerContext context) {

            // A native column with a declared default or an update_with_now or update_with_user
            // marker gets a KI_DEFAULT call; hidden DML fields past the column count and all other
            // columns get the base factory's value.
            if (iColumn < TalrotixTable.this.tableType.getColumnCount() && (TalrotixTable.this.tableType.getColumn(iColumn).hasDefault() || fillsOnUpdate(iColumn))) {
                return context.getRexBuilder().makeCall(TalrotixSqlOperatorTable.KI_DEFAULT);
            } else {
                return super.newColumnDefaultValue(table, iColumn, context);
            }
        }

        @Override
        public RexNode newAttributeInitializer(RelDataType type, SqlFunction constructor, int iAttribute,
                                               List<RexNode> constructorArgs, InitializerContext context) {
            throw new UnsupportedOperationException("Not implemented - unknown requirements");
        }

        /**
         * Matches these two markers ignoring case; init markers are not checked here, only
         * hasDefault and these two.
         */
        private boolean fillsOnUpdate(int iColumn) {
            return TalrotixTable.this.tableType.getColumn(iColumn).getProperties().stream()
                    .anyMatch(p -> p.equalsIgnoreCase("update_with_now")
                                || p.equalsIgnoreCase("update_with_user"));
        }

    }


}
