/*
 * Exposes an endpoint's catalog of tables, views, collections and graphs to Calcite as a Schema,
 * so the query planner can resolve the names in a query. A schema named "ROOT" receives
 * ShowTableResponse and ShowGraphResponse objects through setShowObjectsResponse. It merges them
 * and builds one child TalrotixSchema per schema or collection name, and addSubSchema copies the
 * matching entries of the root's index-aligned response lists into each child's own response.
 * getTable serves resolved tables from a cache and otherwise calls getResolvedTable, which matches
 * names against the held response (or a fresh MetadataUtils.showTable fetch) and builds tables
 * with createTable. When the planner is in graph planning mode, getTable answers only from
 * registered graphs.
 */
package com.talrotix.planner;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.midadex.Type;
import com.midadex.protocol.ShowGraphResponse;
import com.midadex.protocol.ShowTableResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.calcite.linq4j.tree.Expression;
import org.apache.calcite.rel.rel2endpointop.EndpointOpUtil;
import org.apache.calcite.rel.type.RelProtoDataType;
import org.apache.calcite.schema.Function;
import org.apache.calcite.schema.Schema;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.schema.SchemaVersion;
import org.apache.calcite.schema.Table;
import org.apache.calcite.sql.ddl.MidaDexDataType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalrotixSchema implements Schema {
    /**
     * Compared against "ROOT" throughout; the root schema slices its response into children, while
     * other schemas hold only their own entries.
     */
    private String schemaName;
    /**
     * Taken from the planner's endpoint options at construction and passed to every
     * MetadataUtils.showTable fetch.
     */
    private Map<String, String> connectionOptions;
    /**
     * Cache of resolved tables; one table can sit under both the requested name and its resolved
     * name.
     */
    private Map<String, Table> tables;
    /**
     * Child schemas keyed by the name passed to addSubSchema, which can differ in case from the
     * child's own schemaName.
     */
    private Map<String, TalrotixSchema> subSchemas;
    /**
     * Names reported by getTableNames and getTables; it only grows.
     */
    private Set<String> tableSet;

    /**
     * Kept in step with the keys of subSchemas and returned as the sub-schema names.
     */
    private Set<String> collectionSet;
    private Set<String> graphSet; // Graph
    private Map<String, TalrotixGraph> graphs; // Graph
    /**
     * Holds lists that run in parallel: names, descriptions, type ids, schemas, labels,
     * properties, additional info and sizes share one index per entry; may stay null until fetched
     * or set.
     */
    private ShowTableResponse showTableResponse = null;
    private ShowGraphResponse showGraphResponse = null;

    public static Logger log = LoggerFactory.getLogger(TalrotixSchema.class);
    /**
     * Source of planner settings, endpoint options and the registry of views under construction.
     */
    private final TalrotixQueryPlanner queryPlanner;

    // Known schemas in talrotix
    public static List<String> SYSTEM_SCHEMAS = ImmutableList.of("information_schema", "ki_catalog","pg_catalog", "SYSTEM");

    /**
     * Shared by both constructors; every collection starts empty and the responses keep their
     * field defaults.
     */
    private void initDefaults(String schemaName) {
        this.connectionOptions = queryPlanner.getEndpointOptions();
        this.tableSet = new HashSet<>();
        this.tables = Maps.newHashMap();
        this.graphSet = new HashSet<>(); // GRAPH
        this.graphs = Maps.newHashMap(); // Graph
        this.collectionSet = new HashSet<>();
        
        this.schemaName = schemaName;
        this.subSchemas = Maps.newHashMap();
    }


    /**
     * With no response given, the response is fetched lazily when a sub-schema or table is first
     * looked up.
     */
    public TalrotixSchema(TalrotixQueryPlanner queryPlanner, String schemaName) {
        this.queryPlanner = queryPlanner;
        initDefaults(schemaName);
    }

    /**
     * Starts from a preloaded response, so lookups can skip the metadata fetch while its name list
     * is non-empty.
     */
    public TalrotixSchema(TalrotixQueryPlanner queryPlanner, String schemaName, ShowTableResponse showTableResponse) {
        this.queryPlanner = queryPlanner;
        initDefaults(schemaName);
        this.showTableResponse = showTableResponse;
    }

    @Override
    public Table getTable(String tableName) {
        // Table mode and graph mode are exclusive: in graph planning only graphs are visible, and
        // tables are neither returned nor cached.
        if(!queryPlanner.getPlannerSettings().isInPlanningGraph()) {
            Table table = tables.get(tableName);
            if (table != null)
            return table;
        
            // Cache miss: resolve against the catalog; a null result is not cached, so the next
            // call resolves again.
            table = this.getResolvedTable(tableName);
            if (table != null) {
                // add the input table name along with the resolved table name
                // this will allow for correct mapping from sql tree node operand names to
                // the registered table and allow for retrieval of the appropriate table info
                // during planning
                TalrotixTable talrotixTable = (TalrotixTable) table;
                // Storing under both keys lets a later lookup by either spelling hit the cache,
                // e.g. a request for "orders" that resolves to "Orders" is stored under both
                // names.
                tables.put(tableName, table);
                tableSet.add(tableName);
                if(!talrotixTable.getTableName().equals(tableName)) {
                    tableSet.add(talrotixTable.getTableName());
                    tables.put(talrotixTable.getTableName(), table);
                }
            }
            return table;
        }
        else {
            // Returns null for any name not added through addGraph.
            return graphs.get(tableName); // GRAPH
        }
    }

    @Override
    public Set<String> getTableNames() {
        // Each call merges the held response names into the sets, so names from a response set
        // after construction show up here.
        if(this.showGraphResponse != null && this.showGraphResponse.getGraphNames() != null) {
            if(!this.showGraphResponse.getGraphNames().isEmpty()) {
                graphSet.addAll(this.showGraphResponse.getGraphNames());
            }
        }

        if(this.showTableResponse != null && this.showTableResponse.getTableNames() != null) {
            if(!this.showTableResponse.getTableNames().isEmpty()) {
                tableSet.addAll(this.showTableResponse.getTableNames());
            }
        }
        
        // Without graphs the live tableSet is returned, so callers see later additions; with
        // graphs a separate union copy is built.
        if (graphSet.isEmpty()) {
            return tableSet;
        }
        else {
            Set<String> combinedSet = new HashSet<>(tableSet);
            combinedSet.addAll(graphSet);
            return combinedSet;
        }
    }

    @Override
    public org.apache.calcite.schema.Schema getSubSchema(String subSchemaName) {
        // Lookup order: cached child, exact name match, unique case-insensitive match in the
        // response, then a case-insensitive match among existing children.
        TalrotixSchema subSchema = this.subSchemas.get(subSchemaName);
        if (subSchema != null) {
            return subSchema;
        }

        // Fetches when no response is held or its name list is empty; the cost-optimization flag
        // follows the settings, and both other flags are false.
        if( this.showTableResponse == null || this.showTableResponse.getTableNames().isEmpty() ) {
            this.showTableResponse = MetadataUtils.showTable(this.schemaName, true,
                                queryPlanner.getPlannerSettings().isCostOptEnabled(),
                                false,
                                false,
                                this.connectionOptions);
        }

        // Stays -1 if no response could be obtained, which sends control to the scans below.
        Integer index = -1;
        if( this.showTableResponse != null) {
            // Find index of the schema in the table names list.
            // Returns -1 if schema is not found after iterating through all the table names
            index = getSchemaIndex(subSchemaName, this.showTableResponse);
        }

        // If a schema is found:
        // 1. Create sub-schema object with appropriate table entries in its "showObjectsResponse" member
        //      (These entries are tables that are a part of this sub-schema and not vise-versa)
        // 2. Add / initialize sub-schema elements such as tables, graphs etc.
        if (index >= 0 &&
            (this.showTableResponse != null && this.showTableResponse.getTableDescriptions() != null &&
             this.showTableResponse.getTableDescriptions().get(index).contains("COLLECTION") ) )
        {
            // The child's schemaName comes from the response entry, but it is cached under the
            // requested name.
            addSubSchema(index, subSchemaName);
            return this.subSchemas.get(subSchemaName);
        }
        else
        {
            // Case-insensitive scan over COLLECTION entries; a second match, such as "Sales" and
            // "SALES", throws rather than picking one.
            int i = 0;
            index = -1;
            int candidateSchemas = 0;
            
            if( this.showTableResponse != null &&  this.showTableResponse.getTableNames() != null) {
                for (String candidateSchemaName: this.showTableResponse.getTableNames()) {
                    if (candidateSchemaName.equalsIgnoreCase(subSchemaName) &&
                        this.showTableResponse.getTableDescriptions().get(i).contains("COLLECTION") ) 
                    {
                        if (candidateSchemas > 0) {
                            throw new RuntimeException("Ambigious schema names: " + subSchemaName);
                        }
                        candidateSchemas++;
                        index = i;
                    }
                    i++;
                }
            }

            if (index >= 0) {
                // Here the child is keyed by the catalog's spelling, not by the requested one.
                addSubSchema(index, this.showTableResponse.getTableNames().get(index));
                return this.subSchemas.get(showTableResponse.getTableNames().get(index));
            
            }
            else {
                // Last resort: children added directly through addSubSchema(TalrotixSchema) or
                // earlier lookups, matched case-insensitively and again failing on ambiguity.
                i = 0;
                index = -1;

                if (this.subSchemas != null) {
                    List<String> candidateSchemaNames = new ArrayList<>();

                    for (String candidateSchemaName: this.subSchemas.keySet()) {
                        if (candidateSchemaName.equalsIgnoreCase(subSchemaName)) {
                            if (candidateSchemaNames.size()>0) {
                                throw new RuntimeException("Ambigious schema names: " + subSchemaName);
                            }
                            candidateSchemaNames.add(candidateSchemaName);
                            index = i;
                        }
                        i++;
                    }

                    if (index >= 0) {
                        return this.subSchemas.get(candidateSchemaNames.get(0));
                    }
                }
            }
        }
        // Null tells Calcite the sub-schema does not exist.
        return null;
    }

    @Override
    public Set<String> getSubSchemaNames() {
        // Returns the live set, so later addSubSchema calls are visible to holders of this set.
        return this.collectionSet;
    }

    @Override
    public Collection<Function> getFunctions(String name) {
        // No functions are exposed; each call returns a new empty list.
        return new ArrayList<>();
    }

    @Override
    public Set<String> getFunctionNames() {
        return new HashSet<>();
    }

    @Override
    public Expression getExpression(SchemaPlus sp, String name) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isMutable() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public Schema snapshot(SchemaVersion version) {
        throw new UnsupportedOperationException("Not supported yet.");
    }



    /**
     * Empty by default, so getType returns null and getTypeNames is empty; being protected, a
     * subclass can override it.
     */
    protected Map<String, RelProtoDataType> getTypeMap() {
        return ImmutableMap.of();
    }

    @Override
    public RelProtoDataType getType(String name) {
        return this.getTypeMap().get(name);
    }

    @Override
    public Set<String> getTypeNames() {
        return this.getTypeMap().keySet();
    }

    /**
     * Same union as getTableNames, but without merging the held response names first.
     */
    public Set<String> getTables() {
        if (graphSet.isEmpty()) {
            return this.tableSet;
        }
        else {
            Set<String> combinedSet = new HashSet<>(tableSet);
            combinedSet.addAll(graphSet);
            return combinedSet;
        }
    }

    public String getSchemaName() {
        return schemaName;
    }


    /**
     * Exact, case-sensitive lookup; for the root schema it always gives -1, which forces
     * getResolvedTable into its scan.
     */
    public int getTableIndex(String tableName, ShowTableResponse tableResponse) {
        int index = -1;
        if(!this.schemaName.equalsIgnoreCase("ROOT")) {
            index = tableResponse.getTableNames().indexOf(tableName);
        }
        return index;
    }

    /**
     * Only the first exact occurrence is checked: if that entry is not a COLLECTION, the result is
     * -1 even when a later entry of that name is one.
     */
    public int getSchemaIndex(String schemaName, ShowTableResponse tableResponse) {
        if(tableResponse != null && tableResponse.getTableNames() != null 
           && tableResponse.getTableNames().contains(schemaName)) {
            int index = tableResponse.getTableNames().indexOf(schemaName);
            if(tableResponse.getTableDescriptions().get(index).contains("COLLECTION")) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Placeholder type with one INT column "mv_dummy", used when an entry has no type schema.
     */
    Type getDummyType() {
        List<String> properties = new ArrayList<>();
            MidaDexDataType dataType = MidaDexDataType.getMidaDexDataType("INT", "", 0, 0, false, null);
        return new Type(new Type.Column("mv_dummy",
                dataType.getTypeClass(),
                properties));
    }
    /**
     * Builds a table from entry index of the response; the index must be valid for the name,
     * description and additional-info lists.
     */
    TalrotixTable createTable(ShowTableResponse tableResponse, Integer index) {
        Type tableType;
        // Guarded by the list size, so a short description list yields false rather than an
        // exception here.
        boolean is_mv_uc = tableResponse.getTableDescriptions().size() > index &&
                           tableResponse.getTableDescriptions().get(index).contains("MATERIALIZED_VIEW_UNDER_CONSTRUCTION");
        // A missing or empty type schema falls back to the dummy single-column type.
        if ((tableResponse.getTypeSchemas().size() > index
                && !tableResponse.getTypeSchemas().get(index).isEmpty())) {
            tableType = new Type(tableResponse.getTypeLabels().get(index),
                    tableResponse.getTypeSchemas().get(index),
                    tableResponse.getProperties().get(index));


        } else {
            tableType = getDummyType();
        }

        // With fake row counts or emulation stats, the row count comes from the stats
        // (or a random value when the table is not listed); otherwise from the table sizes
        long rowCnt = 0L;
        Map<String, String> emulationStats = queryPlanner.getPlannerSettings().getQueryEmulationStats();
        // Fake row counts or any emulation stats switch the count source from measured sizes to
        // the stats map, keyed by the entry's exact name.
        if (queryPlanner.getPlannerSettings().isFakeRowCounts() || !emulationStats.isEmpty())
        {
            String table_name = tableResponse.getTableNames().get(index);
            String cnt_str = emulationStats.get(table_name);
            if (!(cnt_str == null) && !cnt_str.isEmpty()) {
                // Parsed as float and truncated, so "1.5e3" gives 1500 and "2.9" gives 2.
                rowCnt = (long) Float.parseFloat(cnt_str);
            }
            else {
                // Unlisted tables get a random count in [0, 1000000000000).
                rowCnt = ThreadLocalRandom.current().nextLong(0L, 1000000000000L);
            }
        }
        else {
            // Sizes can be shorter than the name list after merges, so a missing size yields a row
            // count of 0.
            if (tableResponse.getSizes() == null || tableResponse.getSizes().isEmpty() ||
                index >= tableResponse.getSizes().size()) {
                rowCnt = 0L; //don't set row count if no stats was collected.
            }
            else {
                rowCnt = tableResponse.getSizes().get(index);
            }
        }
        return new TalrotixTable(
                this.queryPlanner,
                tableType,
                tableResponse.getTableNames().get(index),
                tableResponse.getTableDescriptions().get(index),
                tableResponse.getAdditionalInfo().get(index),
                rowCnt, is_mv_uc);
    }

    /**
     * Returns the single matching non-collection entry as a new table, null when none matches, and
     * throws when several match.
     */
    TalrotixTable getResolvedTable(String tableName) {
        TalrotixTable table = null;
        List<TalrotixTable> candidateTables = new ArrayList<>();
        String collectionName;
        
        ShowTableResponse tableResponse = null;
        // The held response is preferred; otherwise a fresh fetch, honoring the MV rewrite and
        // recursive explain settings, is used for this call only and not stored.
        if(this.showTableResponse != null &&
           this.showTableResponse.getTableNames() != null && 
           !this.showTableResponse.getTableNames().isEmpty()) 
        {
            tableResponse = this.showTableResponse;
        }
        else {
            tableResponse = MetadataUtils.showTable(this.schemaName,
                                                    true,
                                                    queryPlanner.getPlannerSettings().isCostOptEnabled(),
                                                    queryPlanner.getPlannerSettings().isRewriteMv(),
                                                    queryPlanner.getPlannerSettings().isRecursiveExplain(),
                                                    this.connectionOptions);
        }
        Integer tableIndex = getTableIndex(tableName, tableResponse);

        // Fast path for an exact name: accepted when the entry's collection (treated as "ROOT"
        // when missing) matches this schema, or when this schema is ROOT.
        if (tableIndex > -1 && !tableResponse.getTableDescriptions().get(tableIndex).contains("COLLECTION")) {
            collectionName = tableResponse.getAdditionalInfo().get(tableIndex).get("collection_names");
            collectionName = collectionName != null ? collectionName : "ROOT";
            if(collectionName.equalsIgnoreCase(schemaName) || schemaName.equals("ROOT")) {
                table = createTable(tableResponse, tableIndex);
                return table;
            }
        }

        // Slow path: case-insensitive scan; the counter keeps descriptions and additional info
        // aligned with the name.
        int i = 0;
        for (String candidateTableName : tableResponse.getTableNames()) {
            collectionName = tableResponse.getAdditionalInfo().get(i).get("collection_names");
            collectionName = collectionName != null ? collectionName : "ROOT";

            if(candidateTableName.equalsIgnoreCase(tableName) && 
                !tableResponse.getTableDescriptions().get(i).contains("COLLECTION")) {
                // From Query Planner, by default schema is "ROOT"
                if (schemaName.equals("ROOT") && (collectionName.equals(queryPlanner.getPlannerSettings().getDefaultSchema()) ||
                    SYSTEM_SCHEMAS.contains(collectionName)) && candidateTableName.equals(tableName))
                {
                    table = createTable(tableResponse, i);
                    return table;
                }
                // Otherwise the entry is a candidate if its collection equals this schema, or, for
                // ROOT, the default or a system schema, with collection names compared
                // case-insensitively.
                if ( (collectionName.equalsIgnoreCase(schemaName) ||
                        (schemaName.equals("ROOT") &&
                        (collectionName.equalsIgnoreCase(queryPlanner.getPlannerSettings().getDefaultSchema()) ||
                        SYSTEM_SCHEMAS.stream().anyMatch(collectionName::equalsIgnoreCase))) ))
                {
                    candidateTables.add(createTable(tableResponse, i));
                }
            }                    
            i++;
        }

        // Example: "Orders" and "ORDERS" in the same collection, both queried as "orders", give
        // two candidates and throw.
        if (candidateTables.size() == 1) {
            // Base case 1: got a unique table
            return candidateTables.get(0);
        } else if (candidateTables.size() > 1) {
            // Base case error
            throw new RuntimeException("Ambigious table names: " + tableName);
        }
        return null;
    }

    /**
     * Resolves each dotted name, such as "s1.v1", through EndpointOpUtil against this schema and
     * keeps those flagged as materialized views under construction, in the iteration order of a
     * copy of the input set.
     */
    public List<String> getViewsUnderConstruction(Set<String> queryObjects) {
        List<String> underConstructionViews = new ArrayList<>();

        Set<String> queryObjsCopy = new HashSet<>(queryObjects);
        for(String userObj: queryObjsCopy) {
            String [] names = userObj.split("\\.");
            TalrotixTable tblInstance = EndpointOpUtil.getQualifiedTable(Arrays.asList(names), this);
            if(tblInstance != null) {
                if(tblInstance.isMaterializedViewUnderConstruction()) {
                    underConstructionViews.add(userObj);
                }
            }
        }
        return underConstructionViews;
    }

   /**
    * Prefixes schema_name to non-SCHEMA entries, giving e.g. "s1.t1", so that same-named tables in
    * different schemas count as distinct when responses are merged.
    */
   private List<String> getQualifiedTableNames(ShowTableResponse showTableResp) {
        List<String> qualifiedTableNames = new ArrayList<>();
        int i = 0;
        for(String tableName: showTableResp.getTableNames()) {
            if(!showTableResp.getTableDescriptions().get(i).contains("SCHEMA") && 
               showTableResp.getAdditionalInfo().size() > 0
               && showTableResp.getAdditionalInfo().get(i).get("schema_name") != null) {
                qualifiedTableNames.add(showTableResp.getAdditionalInfo().get(i).get("schema_name")
                                         + "." + tableName);

            }
            else {
                qualifiedTableNames.add(tableName);
            }
            i++;
        }
        return qualifiedTableNames;
    }
    
    public ShowTableResponse getShowTableResponse() {
        return this.showTableResponse;
    }

    public void setShowObjectsResponse(ShowTableResponse showTableResponse, ShowGraphResponse showGraphResponse) {
        // Both branches have the same effect: a non-null graph response replaces the held one, and
        // null keeps it.
        if(this.schemaName.equalsIgnoreCase("ROOT") &&
           this.showGraphResponse != null && this.showGraphResponse.getGraphNames() != null
           && !this.showGraphResponse.getGraphNames().isEmpty()) {
            if (showGraphResponse != null) {
                this.showGraphResponse = showGraphResponse;
            }
        }
        else {
            if (showGraphResponse != null) {
                this.showGraphResponse = showGraphResponse;
            }
        }
        // The root merges into its existing response instead of replacing it, as long as that
        // response has names.
        if(this.schemaName.equalsIgnoreCase("ROOT")) {
            if(this.showTableResponse != null && 
               this.showTableResponse.getTableNames() != null &&
               !this.showTableResponse.getTableNames().isEmpty()) {
                List<String> newTableNames = getQualifiedTableNames(showTableResponse);
                List<String> oldTableNames = getQualifiedTableNames(this.showTableResponse);
                // New and old names are compared by qualified name; an entry not yet present is
                // appended to every parallel list at once, so the indexes stay aligned.
                for(int i = 0; i < newTableNames.size(); i++) {
                    if(!oldTableNames.contains(newTableNames.get(i))) {
                        this.showTableResponse.getTableNames().add(showTableResponse.getTableNames().get(i));
                        this.showTableResponse.getAdditionalInfo().add(showTableResponse.getAdditionalInfo().get(i));
                        this.showTableResponse.getTableDescriptions().add(showTableResponse.getTableDescriptions().get(i));
                        this.showTableResponse.getTypeIds().add(showTableResponse.getTypeIds().get(i));
                        this.showTableResponse.getTypeSchemas().add(showTableResponse.getTypeSchemas().get(i));
                        this.showTableResponse.getTypeLabels().add(showTableResponse.getTypeLabels().get(i));
                        this.showTableResponse.getProperties().add(showTableResponse.getProperties().get(i));
                    
                        // Sizes are appended only when the incoming response has one at this
                        // index, so the size lists may end up shorter than the name list.
                        if(showTableResponse.getSizes() != null && i < showTableResponse.getSizes().size()) {
                            this.showTableResponse.getSizes().add(showTableResponse.getSizes().get(i));
                        }
                        if(showTableResponse.getFullSizes() != null && i < showTableResponse.getFullSizes().size()) {
                            this.showTableResponse.getFullSizes().add(showTableResponse.getFullSizes().get(i));
                        }
                    }
                }
                // Drops all children so that the loops below rebuild them from the merged
                // response, with graphs reattached.
                this.subSchemas.clear();
                this.collectionSet.clear();
            }
            else {
                // First non-empty delivery: adopted as is.
                this.showTableResponse = showTableResponse;
            }
            // Every schema_name value and every SCHEMA-described entry becomes a child, named by
            // the string because the index passed is -1; duplicates are skipped by addSubSchema.
            int i = 0;
            int index = -1;
            for(Map<String, String> tableAdditionalInfo: this.showTableResponse.getAdditionalInfo()) {
                String schemaName = tableAdditionalInfo.get("schema_name");
                if (schemaName != null) {
                    addSubSchema(index, schemaName);
                }
                i++;
            }
            i = 0;
            for(List<String> descriptions: this.showTableResponse.getTableDescriptions()) {
                if(descriptions.contains("SCHEMA")) {
                    addSubSchema(index, this.showTableResponse.getTableNames().get(i));
                }
                i++;
            }
        }
        else { // It is table or view response.
            // Non-root schemas simply take the sliced response given by their parent.
            this.showTableResponse = showTableResponse;
        }
    }

    /**
     * Creates and registers a child once; for the root it also copies the child's entries and
     * graphs into it.
     */
    public void addSubSchema(int index, String subSchemaName) {

        // Check if subschema exists
        if(this.subSchemas.get(subSchemaName) != null) {
            // Repeat calls for a name already registered do nothing, so a child is not sliced or
            // given graphs twice.
            return;
        }

        // Add subschema
        TalrotixSchema subSchema;
        // With a valid index the child takes the catalog spelling as its schemaName while being
        // keyed by subSchemaName.
        if(index >= 0) {
            subSchema = new TalrotixSchema(this.queryPlanner, this.showTableResponse.getTableNames().get(index));
        }
        else {
            subSchema = new TalrotixSchema(this.queryPlanner, subSchemaName);
        }
        this.subSchemas.put(subSchemaName, subSchema);
        this.collectionSet.add(subSchemaName);

        if(this.schemaName.equalsIgnoreCase("ROOT")) {
            ShowTableResponse subSchemaResponse = new ShowTableResponse();
            List<Integer> tableIndices = new ArrayList<>();
            // Add tables & views
            int i=0;
            // Collects the indexes of non-collection entries whose collection_names equals the
            // child name exactly, matching case.
            for(Map<String, String> tableAdditionalInfo: this.showTableResponse.getAdditionalInfo()) {
                if(!this.showTableResponse.getTableDescriptions().get(i).contains("COLLECTION")) {
                    String collectionName = tableAdditionalInfo.get("collection_names");
                    if(collectionName != null) {
                        if(collectionName.equals(subSchemaName)) {
                            tableIndices.add(i);
                        }
                    }
                }
                i++;
            }

            // If sub-schema has tables, then process them and initialize subSchemaResponse object
            if(tableIndices.size() > 0) {
                List<String> tableNames = new ArrayList<>();
                List<List<String>> tableDescriptions = new ArrayList<>();
                List<String> typeIds = new ArrayList<>();
                List<String> typeSchemas = new ArrayList<>();
                List<String> typeLabels = new ArrayList<>();
                List<Map<String, List<String>>> properties = new ArrayList<>();
                List<Map<String, String>> additionalInfo = new ArrayList<>();
                List<Long> sizes = new ArrayList<>();
                List<Long> fullSizes = new ArrayList<>();
                for(Integer indice: tableIndices) {
                    tableNames.add(this.showTableResponse.getTableNames().get(indice));
                    tableDescriptions.add(this.showTableResponse.getTableDescriptions().get(indice));
                    typeIds.add(this.showTableResponse.getTypeIds().get(indice));
                    typeSchemas.add(this.showTableResponse.getTypeSchemas().get(indice));
                    typeLabels.add(this.showTableResponse.getTypeLabels().get(indice));
                    properties.add(this.showTableResponse.getProperties().get(indice));
                    additionalInfo.add(this.showTableResponse.getAdditionalInfo().get(indice));
                    // Sizes are copied only where the root has them, matching the bounds check in
                    // createTable.
                    if(this.showTableResponse.getSizes() != null && indice < this.showTableResponse.getSizes().size()) {
                        sizes.add(this.showTableResponse.getSizes().get(indice));
                    }
                    if(this.showTableResponse.getFullSizes() != null && indice < this.showTableResponse.getFullSizes().size()) {
                        fullSizes.add(this.showTableResponse.getFullSizes().get(indice));
                    }

                    // Views under construction are registered with the planner under "child.table"
                    // names.
                    if(this.showTableResponse.getTableDescriptions().get(indice).contains("MATERIALIZED_VIEW_UNDER_CONSTRUCTION")) {
                        this.queryPlanner.addViewUnderConstruction(subSchemaName + "." + tableNames.get(tableNames.size()-1));
                    }
                }
                subSchemaResponse.setTableNames(tableNames);
                subSchemaResponse.setTableDescriptions(tableDescriptions);
                subSchemaResponse.setTypeIds(typeIds);
                subSchemaResponse.setTypeSchemas(typeSchemas);
                subSchemaResponse.setTypeLabels(typeLabels);
                subSchemaResponse.setProperties(properties);
                subSchemaResponse.setAdditionalInfo(additionalInfo);
                subSchemaResponse.setSizes(sizes);
                subSchemaResponse.setFullSizes(fullSizes);
            }
            // The child is non-root unless named ROOT, so it just stores this slice and the root's
            // graph response.
            subSchema.setShowObjectsResponse(subSchemaResponse, this.showGraphResponse);

            // Add graphs
            if(this.showGraphResponse != null && this.showGraphResponse.getGraphNames() != null) {
                // Regenerate the graph's metadata from the graph response
                // and attach it to the sub-schema it belongs to
                if(this.showGraphResponse != null && !this.showGraphResponse.getGraphNames().isEmpty()) {
                    // Only the first graph name is examined: its first dotted part must match this
                    // child's name, ignoring case, and its second part names the graph; a name
                    // without a dot leaves names[1] out of range.
                    String [] names = this.showGraphResponse.getGraphNames().get(0).split("\\.");
                    if(subSchema.getSchemaName().equalsIgnoreCase(names[0])) {
                        // Looked up through getSubSchema because the key can differ in case from
                        // the child's schemaName.
                        TalrotixSchema targetSchema = (TalrotixSchema)this.getSubSchema(names[0]);
                        targetSchema.addGraph(new TalrotixGraph(queryPlanner, names[1], this.showGraphResponse));
                    }
                }
            }
        }
    }

    /**
     * Registers a prebuilt child under its own schemaName, with no slicing of responses or graph
     * attachment.
     */
    public void addSubSchema(TalrotixSchema subSchema) {
        this.subSchemas.put(subSchema.getSchemaName(), subSchema);
        this.collectionSet.add(subSchema.getSchemaName());
    }
    
    /**
     * Tables added here are found by getTable through the cache, without resolution.
     */
    public void addTable(TalrotixTable table) {
        this.tables.put(table.getTableName(), table);
        this.tableSet.add(table.getTableName());
    }
    
    // Graph
    public void addGraph(TalrotixGraph graph) {
        // Registered graphs are the only results of getTable in graph planning mode and also
        // appear in getTableNames.
        this.graphSet.add(graph.getGraphName());
        this.graphs.put(graph.getGraphName(), graph);
    }

    public TalrotixQueryPlanner getQueryPlanner() {
        return this.queryPlanner;
    }
    
}
