/*
 * Resolves object names in parsed SQL against a TalrotixSchema tree filled from metadata-service
 * responses, rewriting SqlIdentifier components in place to their stored spelling and qualifying
 * them. For a query, schemaResolver walks the tree to collect table, graph, table-function, model
 * and OUTPUT_TABLES references, then calls layoutSchemas to fetch metadata and register subschemas
 * on rootSchema. Only after that does it resolve each name through resolveIdentifier,
 * resolveSchema and resolveTable, record ACL query objects, copy subschemas into the catalog
 * schema and load column statistics. Other entry points qualify DDL names, constraint targets,
 * option values and delta-query hint options. Planner settings reached through rootSchema are
 * changed along the way: temp-table use, match-query flag and the SSQ optimisation flag.
 */
package com.talrotix.planner;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.ShowGraphResponse;
import com.midadex.protocol.ShowStatisticsResponse;
import com.midadex.protocol.ShowTableResponse;
import com.midadex.protocol.base_table_info;
import com.midadex.protocol.object_info_kind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.calcite.rel.rel2endpointop.EndpointOpUtil;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDelete;
import org.apache.calcite.sql.SqlHint;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlInsert;
import org.apache.calcite.sql.SqlJoin;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlMerge;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlTableRef;
import org.apache.calcite.sql.SqlTalrotixDelete;
import org.apache.calcite.sql.SqlTalrotixUpdate;
import org.apache.calcite.sql.SqlUpdate;
import org.apache.calcite.sql.SqlWithItem;
import org.apache.calcite.sql.ddl.SqlForeignKeyConstraint;
import org.apache.calcite.sql.graph.SqlMatchPattern;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.util.SqlBasicVisitor;
import org.apache.calcite.sql.util.SqlVisitor;
import org.apache.calcite.tools.Planner;
import org.slf4j.LoggerFactory;

/**
 * Holds only static methods and no fields; all state lives in the SqlIdentifier nodes passed in,
 * the TalrotixSchema tree and its planner settings, and several methods change these in place.
 */
public class NameUtils {

    /**
     * Validates references to temporary tables in statement during parsing and prepare. Returns true if at
     * least one temporary table is referenced, false otherwise
     *
     * @param tableList list of SqlIdentifier
     */
    public static boolean checkTempTableNames(List<SqlIdentifier> tableList, PlannerSettings plannerSettings)
    {
        // Checking stops early only through the exception: when temporary tables are disabled the
        // first temp reference aborts; otherwise every temp reference is marked and the flag just
        // reports whether any was seen.
        boolean hasTempTableNames = false;
        for (SqlNode node : tableList)
        {
            // The instanceof test matters because callers such as schemaResolver pass raw-cast
            // lists of SqlNode, so non-identifier elements can appear here and are skipped.
            if (node instanceof SqlIdentifier
                    && isTempTableName((SqlIdentifier) node))
            {
                // A temp name with temporary tables disabled aborts the whole statement; otherwise
                // the settings record that a temp table is used before the loop continues.
                if (!plannerSettings.isTemporaryTablesEnabled())
                    throw new RuntimeException("Temporary tables cannot be referenced in view/procedure/security constraint definition.");
                plannerSettings.setTempTableUsed();
                hasTempTableNames = true;
            }
        }
        return hasTempTableNames;
    }

    public static boolean isTempTableName(SqlIdentifier tableName)
    {
        // Only the last component counts, so 's1.#t' is a temp name and '#s.t' is not; the
        // identifier needs at least one component, or get(-1) throws.
        return tableName.names.get(tableName.names.size()-1).startsWith("#");
    }

    public static boolean isTempTableName(String tableName)
    {
        // lastIndexOf returns -1 when there is no dot, so substring(0) keeps the whole string:
        // both '#t' and 's1.#t' end up testing '#t'.
        return tableName.substring(tableName.lastIndexOf('.')+1).startsWith("#");
    }

    /**
     * Validates foreign key references to temporary tables and qualifies the referenced
     * table names. Returns true if any of the names changed.
     *
     * @param tableConstraintList SqlNodeList of constraints to the create table statement
     */
    public static boolean qualifyConstraintTableNames(SqlNodeList tableConstraintList, TalrotixSchema rootSchema)
    {
        // Only foreign key constraints name another table; every other constraint kind in the list
        // is ignored.
        List<SqlIdentifier> tableNames = new ArrayList<>();
        for (SqlNode tableConstraint : tableConstraintList)
        {
            if(tableConstraint instanceof SqlForeignKeyConstraint)
                tableNames.add(((SqlForeignKeyConstraint) tableConstraint).getTableName());
        }
        // Temp-table checks run before any qualification, so a disallowed temp reference throws
        // before a single name has been rewritten.
        checkTempTableNames(tableNames, rootSchema.getQueryPlanner().getPlannerSettings());
        boolean changed = false;
        for (SqlIdentifier tableName : tableNames)
        {
            int nameCount = tableName.names.size();
            // resolveNewObject rewrites the identifier in place and, with throwError false, does
            // not throw for a missing schema or a ROOT parent; a one-part 't' becomes the default
            // schema plus 't'.
            resolveNewObject(tableName, rootSchema, false);
            // changed tracks only growth in component count, so a case correction of the schema
            // part does not count; resolveNewObject runs before the || and so is applied to every
            // name even once changed is true.
            changed = changed || tableName.names.size() != nameCount;
        }
        return changed;
    }

    public static void layoutSchemas( List<SqlIdentifier> tableList, List<SqlIdentifier> graphTblList, SchemaPlus catalogSchema, TalrotixSchema rootSchema, Map<String,String> connectionOptions)
    {
        // Two passes feed one metadata request: table identifiers are reduced to dotted names plus
        // their schema prefixes, then graph identifiers are looked up, rewritten and contribute
        // their schema.
        String showTableList = "";
        Set<String> tableNames = new HashSet<>();
        Set<String> schemaNames = new HashSet<>();
        Set<String> graphNames = new HashSet<>();
        ShowGraphResponse showGraphResponse = null;
        ShowTableResponse showTableResponse = null;
        for(SqlNode identifier : tableList) {
            if (identifier instanceof SqlIdentifier) {
                String currentTable = "",currentSchema = "";
                // Grab the fully qualified view/index/sequence and strip out unnecessary
                // elements (e.g. 'root.talrotix.schema1.table1' --> 'schema1.table1')
                for (String name : ((SqlIdentifier)identifier).names) {
                    // ROOT and TALROTIX are dropped wherever they appear, case-insensitively.
                    // currentSchema ends as everything before the last kept component:
                    // 'root.talrotix.s1.t1' gives table 's1.t1' and schema 's1'.
                    if (!name.equalsIgnoreCase("TALROTIX") && !name.equalsIgnoreCase("ROOT")) {
                        if(currentTable.length()>0)
                            currentSchema = currentTable;
                        currentTable += (currentTable.length() > 0) ? "." : "";
                        currentTable += name;
                    }
                }
                // Add the table name if it wasn't already seen
                if (!currentTable.isEmpty())
                    tableNames.add(currentTable);

                // A one-part name such as 't1' never sets currentSchema, so only the table string
                // is requested for it.
                if(!currentSchema.isEmpty() )
                    schemaNames.add(currentSchema);
            }
        }
        for(SqlNode identifier : graphTblList) {
            try {
                SqlIdentifier graphIdentifier = (SqlIdentifier) identifier;
                // A graph with no qualifier uses the default schema from planner settings; with
                // more parts only the last two are used, so 'a.s.g' looks up 's.g'.
                String schemaName = (graphIdentifier.names.size() > 1 ? graphIdentifier.names.get(graphIdentifier.names.size() - 2) : rootSchema.getQueryPlanner().getPlannerSettings().getDefaultSchema());
                String graphName = graphIdentifier.names.get(graphIdentifier.names.size() - 1);
                // showGraphResponse is overwritten on each iteration, so only the response for the
                // last graph handled reaches setShowObjectsResponse below.
                showGraphResponse = MetadataUtils.showGraph(schemaName+"."+graphName,new HashMap<>(),connectionOptions);
                // The first returned name replaces the identifier's components in place, so the
                // parse tree now holds the stored spelling, and its first component is then taken
                // as the schema.
                String resolvedGraphName = showGraphResponse.getGraphNames().get(0);
                ((SqlIdentifier) identifier).assignNamesFrom(new SqlIdentifier(Arrays.asList(resolvedGraphName.split("\\.")), SqlParserPos.ZERO));
                schemaNames.add(((SqlIdentifier) identifier).names.get(0));
                graphNames.add(resolvedGraphName);
            }catch (Exception e) {
                // Any failure inside the lookup, including an empty name list from the response,
                // is reported as the graph not being found.
                throw new RuntimeException("Graph "+identifier.toString()+" not found");
            }
        }
        // Schemas come first, then tables, each in HashSet order; for 'root.talrotix.s1.t1' the
        // list is 's1, s1.t1' before the SYSTEM entries are appended.
        showTableList = Stream.concat(schemaNames.stream(), tableNames.stream()).collect(Collectors.joining(", "));

        // Get the table info for the actual TalrotixSchema, add
        // as a subschema, get the types and get the properties
        if( showTableList.length()>0) {
            // SYSTEM and SYSTEM.ITER are appended whenever anything is requested, so the SYSTEM
            // schema and its ITER table exist for the ITER fallback in resolveIdentifier and for
            // the implicit ITER input queued by schemaResolver.
            showTableList += ",SYSTEM,SYSTEM.ITER";
            showTableResponse = MetadataUtils.showTable(showTableList, false, rootSchema.getQueryPlanner().getPlannerSettings().isCostOptEnabled(), rootSchema.getQueryPlanner().getPlannerSettings().isRewriteMv(), rootSchema.getQueryPlanner().getPlannerSettings().isRecursiveExplain(), connectionOptions);
        }
        else
        {
            // create empty Show Table Response
            showTableResponse = new ShowTableResponse();
            // Each setter receives a one-element list, so index 0 across names, descriptions, type
            // ids, type schemas, labels, properties, additional info and sizes together describes
            // one ITER table in SYSTEM.
            showTableResponse.setTableNames( new ArrayList<String>(Arrays.asList("ITER")));
            showTableResponse.setTableDescriptions( new ArrayList<List<String>>(Collections.singletonList(Arrays.asList("RESULT_TABLE","REPLICATED"))));
            showTableResponse.setTypeIds( new ArrayList<String>(Arrays.asList("UNSET_TYPE_ID")));
            // The type schema is a JSON record with a single int field named i; the properties map
            // below attaches data and iterator to that same field name.
            showTableResponse.setTypeSchemas( new ArrayList<String>(Arrays.asList(" {\n" +
                    "            \"type\": \"record\",\n" +
                    "            \"name\": \"type_name\",\n" +
                    "            \"fields\": [\n" +
                    "                {\n" +
                    "                    \"name\": \"i\",\n" +
                    "                    \"type\": \"int\"\n" +
                    "                }\n" +
                    "            ]\n" +
                    "        }")));
            showTableResponse.setTypeLabels( new ArrayList<String>(Arrays.asList("")));
            List<String> properties = new ArrayList<>();
            properties.add("data");
            properties.add("iterator");
            HashMap<String, List<String>>  propertiesMap = new HashMap<>();
            propertiesMap.put("i",properties);
            List<Map<String, List<String>>> propertiesList = new ArrayList<>();
            propertiesList.add(propertiesMap);
            showTableResponse.setProperties( propertiesList);
            HashMap<String, String>  additionalInfoMap = new HashMap<>();
            additionalInfoMap.put("schema_name","SYSTEM");
            additionalInfoMap.put("collection_names","SYSTEM");
            List<Map<String, String>> additionalInfo = new ArrayList<Map<String, String>>();
            additionalInfo.add(additionalInfoMap);
            showTableResponse.setAdditionalInfo(additionalInfo);
            showTableResponse.setSizes( new ArrayList<Long>(Arrays.asList(1L)));
            showTableResponse.setFullSizes( new ArrayList<Long>(Arrays.asList(1L)));
        }

        // setShowObjectsResponse runs before any addSubSchema call, so the responses are in place
        // when subschemas are added: first every SYSTEM_SCHEMAS entry, then each schema_name
        // reported in the table info.
        if (showTableList.length()>0 || graphNames.size()>0) {
            rootSchema.setShowObjectsResponse(showTableResponse,showGraphResponse);
            for (String schemaName : TalrotixSchema.SYSTEM_SCHEMAS)
                rootSchema.addSubSchema( -1, schemaName);
            // Entries without schema_name are skipped; every subschema added here is given -1 as
            // its first argument.
            for (Map<String, String> tableAdditionalInfo : showTableResponse.getAdditionalInfo()) {
                String schemaName = tableAdditionalInfo.get("schema_name");
                if (schemaName != null)
                    rootSchema.addSubSchema(-1, schemaName);
            }
        }

        // Look up the ITER table in the SYSTEM schema when no graphs are referenced
        if(graphNames.isEmpty())
        {
            ((TalrotixSchema)rootSchema.getSubSchema("SYSTEM")).getTable("ITER");
        }
    }

    /**
     * Resolve the schema referenced in the SqlNode AST. During SQL parsing, set the actual schema name
     * in SqlNode if different case is used. Using this method, the schema path is resolved
     * and names are replaced with actual schema names.
     *
     * @param sqlQuery Root node of the parsed SQL string
     */
    public static void schemaResolver(SqlNode sqlQuery, PlannerSettings plannerSettings, Map<String, base_table_info> queryObjects, SchemaPlus catalogSchema, TalrotixSchema rootSchema,Boolean throwError, Map<String, String> connectionOptions)
    {
        // The federated rewrite runs before the visitor, so every collection below sees the tree
        // as that rewrite leaves it.
        FederatedNameResolver.rewrite(sqlQuery, plannerSettings, rootSchema.getQueryPlanner().getRemoteCatalogCalls(), connectionOptions);
        // tableList is keyed by printed name, so repeated references collapse into one entry
        // holding the last node visited; allTableRefs keeps every node so each occurrence can be
        // qualified later.
        HashMap<String, SqlNode> tableList = new HashMap<>();
        List<SqlNode> allTableRefs = new ArrayList<>();
        HashMap<String, SqlNode> withList = new HashMap<>();
        // Side collections: MATCH graph nodes to lay out, graph names for ACL entries,
        // table-function and model names to register, and OUTPUT_TABLES identifiers to lay out
        // separately.
        HashMap<String,SqlNode> graphNodeList = new HashMap<>();
        List<String> graphList = new ArrayList<>();
        List<String> udTfList = new ArrayList<>();
        List<String> modelList = new ArrayList<>();
        List<SqlIdentifier> outputTables = new ArrayList<>();
        // Each visit queues this call's candidate table nodes in sqlNodes, stashes them, then
        // super.visit descends into the operands, so nested queries, joins and subqueries are
        // reached recursively.
        SqlVisitor<Void> v = new SqlBasicVisitor<Void>() {
            @Override
            public Void visit(SqlCall node) {
                List<SqlNode> sqlNodes = new ArrayList<>();
                switch (node.getOperator().getKind()) {
                    case JOIN:
                        SqlNode left = ((SqlJoin) node).getLeft();
                        SqlNode right = ((SqlJoin) node).getRight();
                        sqlNodes.add(left);
                        sqlNodes.add(right);
                        break;
                    case WITH_ITEM:
                        SqlNode withName = ((SqlWithItem) node).name;
                        withList.put(withName.toString(), withName);
                        // Returning here skips super.visit, so only the WITH item's query is
                        // walked and its name is recorded for exclusion rather than stashed as a
                        // table.
                        return ((SqlWithItem) node).query.accept(this);
                    case SELECT:
                        if (((SqlSelect) node).getFrom() != null) {
                            SqlNode fromNode = ((SqlSelect) node).getFrom();
                            // Only the FROM node is queued; if it is a join, subquery or alias,
                            // the stash loop or later recursion handles what lies inside it.
                            sqlNodes.add(fromNode);
                        }
                        break;
                    case PIVOT:
                    case UNPIVOT:
                    case EXPLICIT_TABLE:
                        // Only an identifier first operand is taken as a table; ITER is queued as
                        // a fresh node outside the parse tree, so rewriting it during resolution
                        // leaves the query text unchanged.
                        if (node.getOperandList() != null && node.getOperandList().get(0) != null && node.getOperandList().get(0) instanceof SqlIdentifier) {
                            sqlNodes.add(node.getOperandList().get(0));
                        }
                        // For PIVOT or UNPIVOT or EXPLICIT there is an implicit input referred to as ITER.
                        // Hence, we need to add it as well.
                        sqlNodes.add(new SqlIdentifier("ITER", SqlParserPos.ZERO));
                        break;
                    case INSERT:
                        sqlNodes.add(((SqlInsert) node).getTargetTable());
                        break;
                    case UPDATE:
                        sqlNodes.add(((SqlUpdate) node).getTargetTable());
                        // The extended UPDATE and DELETE forms may carry a FROM clause, whose
                        // tables are queued along with the target.
                        if (node instanceof SqlTalrotixUpdate && ((SqlTalrotixUpdate) node).getFromClause() != null)
                            sqlNodes.add(((SqlTalrotixUpdate) node).getFromClause());
                        break;
                    case DELETE:
                        sqlNodes.add(((SqlDelete) node).getTargetTable());
                        if (node instanceof SqlTalrotixDelete && ((SqlTalrotixDelete) node).getFromClause() != null)
                            sqlNodes.add(((SqlTalrotixDelete) node).getFromClause());
                        break;
                    case MERGE:
                        sqlNodes.add(((SqlMerge) node).getTargetTable());
                        if (((SqlMerge) node).getSourceTableRef() != null) {
                            sqlNodes.add(((SqlMerge) node).getSourceTableRef());
                        }
                        break;
                    case COLLECTION_TABLE:
                        SqlNode collectionSource = node.getOperandList().get(0);
                        if (collectionSource instanceof SqlCall) {
                            SqlCall functionNode = (SqlCall) collectionSource;
                            String functionName = functionNode.getOperator().getName();
                            // EVALUATE_MODEL is matched case-insensitively and only its MODEL
                            // argument is kept; every other table function goes to udTfList, and
                            // the four graph functions also record their graph argument for an ACL
                            // entry.
                            if (functionName.equalsIgnoreCase("EVALUATE_MODEL")) {
                                String modelName = PlannerUtils.getParameterValueLiteral("MODEL", functionNode.getOperandList(), 0);
                                modelList.add(modelName);
                            }
                            else {
                                if (functionName.equalsIgnoreCase("QUERY_GRAPH") || functionName.equalsIgnoreCase("SOLVE_GRAPH") || functionName.equalsIgnoreCase("MATCH_GRAPH") || functionName.equalsIgnoreCase("GENERATE_ISOCHRONE")) {
                                    String graphName = PlannerUtils.getParameterValueLiteral("graph", functionNode.getOperandList(), 0);
                                    graphList.add(graphName);
                                }
                                udTfList.add(functionNode.getOperator().getName());
                            }
                        }
                        break;
                    default:
                        SqlCall currentNode = node;
                        // Only a MATCH whose FROM is a plain identifier is handled: it sets the
                        // match-query flag, queues the graph node for layoutSchemas and records
                        // its printed name for ACL entries.
                        if( node instanceof SqlMatchPattern)
                        {
                            if( ((SqlMatchPattern)node).getFrom() instanceof SqlIdentifier )
                            {
                                plannerSettings.setisMatchQuery(true);
                                graphNodeList.put( ((SqlMatchPattern)node).getFrom().toString(), ((SqlMatchPattern)node).getFrom() );
                                graphList.add(((SqlMatchPattern)node).getFrom().toString());
                            }
                        } else if (currentNode.getKind().equals(SqlKind.ARGUMENT_ASSIGNMENT)) {
                            if(currentNode.getOperandList().get(0) instanceof SqlCall) {
                                currentNode = (SqlCall) currentNode.getOperandList().get(0);
                            }
                        }
                        // Each string literal operand becomes a new identifier split on dots, so
                        // 's1.out' gives ['s1','out']; other operands are ignored and the parse
                        // tree itself is not changed.
                        if (currentNode != null && currentNode.getOperator().getName().equalsIgnoreCase("OUTPUT_TABLES")){
                            for (SqlNode identiferNode: currentNode.getOperandList()) {
                                if (identiferNode instanceof SqlLiteral) {
                                    String objectName = ((SqlLiteral) identiferNode).getValueAs(String.class);
                                    outputTables.add(new SqlIdentifier(Arrays.asList(objectName.split("\\.")), SqlParserPos.ZERO));
                                }
                            }
                        }
                        break;
                }
                // Stashing the values in a HashMap for easier processing later on.
                for (SqlNode sqlNode : sqlNodes) {
                    // Three shapes yield a table: a bare identifier, a SqlTableRef whose first
                    // operand is the table, and an AS call whose first operand is one of those
                    // two; any other node is left to recursion.
                    if (sqlNode.getKind().equals(SqlKind.IDENTIFIER)) {
                        tableList.put(sqlNode.toString(), sqlNode);
                        allTableRefs.add(sqlNode);
                    } else if (sqlNode instanceof SqlTableRef) {
                        tableList.put(((SqlTableRef) sqlNode).getOperandList().get(0).toString(), ((SqlTableRef) sqlNode).getOperandList().get(0));
                        allTableRefs.add(((SqlTableRef) sqlNode).getOperandList().get(0));
                    } else if (sqlNode.getKind().equals(SqlKind.AS)) {
                        SqlNode asOperand = ((SqlBasicCall) sqlNode).getOperandList().get(0);
                        if (asOperand.getKind().equals(SqlKind.IDENTIFIER)) {
                            tableList.put(asOperand.toString(), asOperand);
                            allTableRefs.add(asOperand);
                        } else if (asOperand instanceof SqlTableRef) {
                            tableList.put(((SqlTableRef) asOperand).getOperandList().get(0).toString(), ((SqlTableRef) asOperand).getOperandList().get(0));
                            allTableRefs.add(((SqlTableRef) asOperand).getOperandList().get(0));
                        }
                    }
                }
                return super.visit(node);
            }
        };

        sqlQuery.accept(v);

        // Remove the WITH item names from consideration;
        // those do not need schema paths.
        tableList.keySet().removeAll(withList.keySet());

        // Validate temp table references
        checkTempTableNames((List) new ArrayList<SqlNode>(tableList.values()), plannerSettings);

        // The raw List casts let SqlNode values pass where SqlIdentifier lists are declared;
        // layoutSchemas skips non-identifiers in the table list and rewrites the MATCH graph
        // identifiers in place.
        layoutSchemas((List) new ArrayList<SqlNode>(tableList.values()),(List) new ArrayList<SqlNode>(graphNodeList.values()), catalogSchema, rootSchema, connectionOptions);

        // OUTPUT_TABLES names get their own layoutSchemas call with no graphs; they are laid out
        // only, not resolved or added to tableList.
        if (!outputTables.isEmpty())
            layoutSchemas(outputTables, new ArrayList<>(), catalogSchema, rootSchema, connectionOptions);

        // Resolve the table names in the tableList
        boolean isInsert = false;
        boolean isDelete = false;
        boolean isUpdate = false;
        SqlNode dmlTable = null;
        // Only the statement root is examined, so a DML node nested deeper does not set these
        // flags; dmlTable keeps the target node for the identity checks below.
        if(sqlQuery instanceof SqlInsert) {
            isInsert = true;
            dmlTable = ((SqlInsert)sqlQuery).getTargetTable();
        } else if (sqlQuery instanceof SqlDelete) {
            isDelete = true;
            dmlTable = ((SqlDelete)sqlQuery).getTargetTable();
        } else if (sqlQuery instanceof SqlUpdate) {
            isUpdate = true;
            dmlTable = ((SqlUpdate)sqlQuery).getTargetTable();
        }
        String dmlName = (dmlTable == null) ? null : dmlTable.toString();
        List<TalrotixTable> tableObjs = new ArrayList<>();
        Map<String,TalrotixTable> resolvedByName = new HashMap<>();
        // Printed names are captured before the resolution loop because resolveIdentifier rewrites
        // identifiers in place and changes their toString; IdentityHashMap keys each node by
        // reference, so equal-looking references keep separate entries.
        Map<SqlNode,String> refNames = new IdentityHashMap<>();
        if (plannerSettings.isQualifyTableReferences())
            for (SqlNode ref : allTableRefs)
                refNames.put(ref, ref.toString());
        for (Map.Entry<String,SqlNode> entry : tableList.entrySet())
        {
            SqlNode identifier = entry.getValue();
            if (identifier instanceof SqlIdentifier)
            {
                // This will replace the table names in the parse tree
                TalrotixTable tbl = resolveIdentifier(((SqlIdentifier)identifier), rootSchema, throwError,true, false );
                if (tbl != null)
                    resolvedByName.put(entry.getKey(), tbl);
                // tableObjs is filled only when queryObjects is non-null, so the statistics step
                // below sees tables only in that case; names are rewritten either way.
                if (tbl != null && queryObjects != null) {
                    if (tbl.isLogicalExternalTable())
                        plannerSettings.setSSQOptEnabled(false);

                    tableObjs.add(tbl);

                    // Add table names to query objects for ACL validations
                    SqlIdentifier aclIdentifier = ((SqlIdentifier)identifier);
                    // The identifier already holds the stored names after resolution, so the ACL
                    // string uses the corrected spelling.
                    int numComponents =  aclIdentifier.names.size();
                    // ACL entries keep at most the last two components, for example
                    // root.talrotix.s.t is recorded as s.t.
                    if (numComponents > 2) // We keep just schema name and the table name
                        aclIdentifier =  ((SqlIdentifier)identifier).getComponent(numComponents - 2, numComponents);

                    String permissionType = PlannerUtils.TABLE_READ;
                    // The target is compared by node reference. A read of the INSERT or DELETE target
                    // replaces its node in tableList; that read also gets the target's permission below.
                    if(isInsert && identifier == dmlTable)
                        permissionType = PlannerUtils.TABLE_INSERT;
                    else if(isDelete && identifier == dmlTable)
                        permissionType = PlannerUtils.TABLE_DELETE;

                    // The UPDATE target table is not added as a query object
                    if(isUpdate && identifier == dmlTable)
                        continue;

                    // Entries are keyed by the qualified table name and carry the trimmed
                    // identifier string with exactly one permission.
                    EndpointOpUtil.addQueryObject(queryObjects, tbl.getQualifiedTableName(), new base_table_info(object_info_kind.table, aclIdentifier.toString(),  ImmutableList.of(permissionType)));
                    // Example: in INSERT INTO t SELECT * FROM t the visitor queues the target
                    // first and FROM t later, so tableList holds the read node, which gets READ
                    // above and a second INSERT entry here.
                    if((isInsert || isDelete) && identifier != dmlTable && entry.getKey().equals(dmlName))
                        EndpointOpUtil.addQueryObject(queryObjects, tbl.getQualifiedTableName(), new base_table_info(object_info_kind.table, aclIdentifier.toString(),  ImmutableList.of(isInsert ? PlannerUtils.TABLE_INSERT : PlannerUtils.TABLE_DELETE)));

                }
            }
            else
            {
                // tableList values come from identifiers or the first operand of a SqlTableRef or
                // AS call; anything that is not a SqlIdentifier stops resolution with this
                // exception.
                throw new RuntimeException("Unhandled parse node");
            }
        }

        if (plannerSettings.isQualifyTableReferences())
            for (SqlNode ref : allTableRefs)
            {
                // The name captured before resolution finds the table for every occurrence,
                // including nodes that were not stored in tableList and so were never rewritten by
                // resolveIdentifier.
                TalrotixTable tbl = resolvedByName.get(refNames.get(ref));
                if (tbl != null && ref instanceof SqlIdentifier)
                    qualifyTableReference((SqlIdentifier)ref, tbl);
            }

        // Add graph objects for ACL validations
        for(String graphName : graphList)
        {
            // Graph names come from graph table functions and MATCH clauses as printed during
            // traversal, before layoutSchemas rewrote the MATCH identifiers; each gets a read
            // permission.
            EndpointOpUtil.addQueryObject(queryObjects, graphName, new base_table_info(object_info_kind.graph, graphName, ImmutableList.of(PlannerUtils.GRAPH_READ)));
        }


        // Move all of the subschemas from rootSchema to catalogSchema
        TalrotixSchema subSchema = null;
        // Subschemas registered on rootSchema during layout are added to catalogSchema under the
        // same names; null lookups are skipped.
        for (String subSchemaName : rootSchema.getSubSchemaNames())
        {
            subSchema = (TalrotixSchema)rootSchema.getSubSchema(subSchemaName);
            if (subSchema != null)
            {
                catalogSchema.add( subSchemaName, subSchema );
            }
        }

        // Table functions and models are registered only when at least one was found, together
        // with the connection options and a logger named for TalrotixQueryPlanner.
        if(!udTfList.isEmpty() || !modelList.isEmpty())
            rootSchema.getQueryPlanner().udfOperatorTable.addMidaDexFunctions(udTfList, modelList, connectionOptions, LoggerFactory.getLogger(TalrotixQueryPlanner.class));

        if (plannerSettings.isCostOptEnabled() && !plannerSettings.isNoStats())
        {
         // Only materialized base tables are asked for statistics: materialized views, logical
         // views and metadata tables are excluded here, and names listed as fake tables in the
         // planner context are dropped next.
         List<String> tableNames = tableObjs.stream().
                 filter(table -> !table.isMaterializedView() && !table.isLogicalView() && !table.isMetadataTable() && table.isMaterialized()).
                 map(table -> table.getQualifiedTableName()).collect(Collectors.toList());
         tableNames= tableNames.stream().filter(tableName-> !rootSchema.getQueryPlanner().getPlannerContext().getFakeTables().contains(tableName)).collect(Collectors.toList());
         if(tableNames!=null && !tableNames.isEmpty())
         {
             ShowStatisticsResponse showStatisticsResponse = MetadataUtils.showStatistics(tableNames, new HashMap<>(), connectionOptions);
             // Statistics are applied only when the response lists at least one table and has
             // exactly one stats entry per name, because names and entries are paired by position.
             if (showStatisticsResponse.getTableNames() != null && !showStatisticsResponse.getTableNames().isEmpty() && showStatisticsResponse.getTableNames().size() == showStatisticsResponse.getStastisticsMap().size()) {
                 int i = 0;
                 // Example: names [s.a, s.b] with stats [A, B] give s.a the stats A and s.b the
                 // stats B; a name without a matching TalrotixTable still advances i.
                 for (String tableName : showStatisticsResponse.getTableNames()) {
                     TalrotixTable table = tableObjs.stream().filter(table1 -> table1.getQualifiedTableName().equals(tableName)).findFirst().orElse(null);
                     if (table != null) {
                         table.setColumnStats(showStatisticsResponse.getStastisticsMap().get(i));
                     }
                     i++;
                 }
             }
         }
        }
    }

    public static void resolveOption(String key, Map<String,String> options, TalrotixSchema rootSchema, object_info_kind obj_kind)
    {
        // Absent keys and empty values are left untouched; a non-empty value is replaced by the
        // string resolveNameFromString returns for the given kind.
        if (options.get(key) != null) {
            String val = options.get(key);

            // skip empty values as they are treated as -> option not-specified
            if(!val.isEmpty()) {
                val = NameUtils.resolveNameFromString(val, rootSchema,obj_kind);
                options.put(key, val);
            }
        }
    }

    public static void resolveOptions(Map<String,String> options, TalrotixSchema rootSchema)
    {
        // Null or empty maps are left as they are; five fixed keys are resolved, each with its own
        // object kind, and no other key is touched.
        if(options != null) {
            if (!options.isEmpty()) {
                resolveOption("datasource_name", options, rootSchema, object_info_kind.datasource);
                resolveOption("datasink_name", options, rootSchema, object_info_kind.datasink);
                resolveOption("bad_record_table_name", options, rootSchema, object_info_kind.table);
                resolveOption("credential", options, rootSchema, object_info_kind.credential);
                resolveOption("context_name", options, rootSchema, object_info_kind.context);
            }
        }
    }


    public static String resolveNameFromString(String objectName, TalrotixSchema rootSchema,object_info_kind obj_kind)
    {
        // Splitting on dots and rejoining through toString turns the in-place resolution back into
        // a dotted string; throwError is false, so the call returns without an exception for names
        // it cannot resolve.
        SqlIdentifier objName = new SqlIdentifier(Arrays.asList(objectName.split("\\.")), SqlParserPos.ZERO);
        resolveObject(objName,rootSchema,obj_kind, false);
        return objName.toString();
    }

     /**
      * Resolves table references inside ki_hint_delta_query hints.
      * Delta hints reference tables via options, so they are invisible
      * to the regular schemaResolver table traversal.
      */
     public static void resolveDeltaQueryHints(SqlNode sqlQuery, TalrotixSchema rootSchema) {
         // A null statement is a no-op.
         if (sqlQuery == null) {
             return;
         }

         sqlQuery.accept(new SqlBasicVisitor<Void>() {
             @Override
             public Void visit(SqlCall call) {
                 // Only SELECT hints are examined, and super.visit continues into the operands so
                 // nested SELECTs are checked as well.
                 if (call instanceof SqlSelect) {
                     SqlNodeList hints = ((SqlSelect) call).getHints();
                     if (hints != null) {
                         for (SqlNode hintNode : hints) {
                             if (hintNode instanceof SqlHint &&
                                     "ki_hint_delta_query".equalsIgnoreCase(((SqlHint) hintNode).getName())) {
                                 resolveDeltaQueryHintOptions((SqlHint) hintNode, rootSchema);
                             }
                         }
                     }
                 }
                 return super.visit(call);
             }
         });
     }

     private static void resolveDeltaQueryHintOptions(SqlHint hint, TalrotixSchema rootSchema) {
         // Options are expected as a node list in the hint's second operand; a hint without one is
         // ignored.
         if (hint.getOperandList().size() < 2 || !(hint.getOperandList().get(1) instanceof SqlNodeList)) {
             return;
         }

         SqlNodeList options = (SqlNodeList) hint.getOperandList().get(1);
         // Iteration is by position because a resolved literal is replaced in the list through
         // set(i, ...).
         for (int i = 0; i < options.size(); i++) {
             SqlNode opt = options.get(i);
             if (opt instanceof SqlLiteral) {
                 // Null or empty literal values are skipped; others are split on dots and resolved
                 // with throwError true, so an unknown table aborts the statement.
                 Object raw = ((SqlLiteral) opt).toValue();
                 if (raw == null) {
                     continue;
                 }
                 String name = raw.toString();
                 if (name.isEmpty()) {
                     continue;
                 }
                 SqlIdentifier id = new SqlIdentifier(Arrays.asList(name.split("\\.")), opt.getParserPosition());
                 // layoutSchemas is true, so metadata for this single name is fetched and its
                 // subschemas registered before the lookup.
                 TalrotixTable table = resolveIdentifier(id, rootSchema, true, true, true);
                 if (table != null) {
                     // Example: literal 'S.t' is replaced by a new character literal holding the
                     // table's qualified name at the same parser position.
                     options.set(i, SqlLiteral.createCharString(table.getQualifiedTableName(), opt.getParserPosition()));
                 }
             } else if (opt instanceof SqlIdentifier) {
                 // An identifier option is rewritten in place, so no replacement in the list is
                 // needed.
                 resolveIdentifier((SqlIdentifier) opt, rootSchema, true, true, true);
             }
         }
     }

    // Resolve an object name in place according to its kind
    public static void resolveObject(SqlIdentifier objectName, TalrotixSchema rootSchema, object_info_kind object_kind, boolean throwError)
    {
        // The range test depends on the declaration order of object_info_kind: every kind from
        // table through logical_view inclusive is handled as a table-like object.
        if (object_kind.ordinal() >= object_info_kind.table.ordinal() && object_kind.ordinal() <= object_info_kind.logical_view.ordinal() ) {
            if(objectName.names.size() == 1 && (objectName.isStar() || objectName.names.get(0).equals("*"))){
                // Star references are left as they are
                return;
            }
            // An existing table-like object is first resolved with metadata layout, throwing only
            // when throwError is set; resolveNewObject then adds the default schema to a name that
            // is still one part, without throwing.
            resolveIdentifier(objectName, rootSchema, throwError,true,true);
            resolveNewObject(objectName, rootSchema, false);
        }
        else if(object_kind.ordinal() == object_info_kind.schema.ordinal())
        {
            // For a schema object the last component is the schema itself, so 'root.s1' checks
            // 's1'.
            resolveSchema(objectName,objectName.names.size()-1,rootSchema, throwError,true);
        }
        else
        {
            // Every other kind is qualified like a new object: a bare name gets the default schema
            // and a qualified name gets its schema's stored spelling.
            resolveNewObject(objectName, rootSchema, throwError);
        }
    }

    /**
     * For create phase: object names may not even exist yet,
     * assert object is not being created in the ROOT catalog
     */
    public static void resolveNewObject(SqlIdentifier objectName, TalrotixSchema rootSchema, boolean throwError) {
        // In case of just a table name, set the default schema
        if (objectName.names.size() == 1 && !objectName.isStar() && !objectName.names.get(0).equals("*")) {
            // assignNamesFrom replaces the components in place, so the caller's identifier
            // changes; for example 'pos_fact' with default schema 'public' becomes
            // ['public','pos_fact'].
            objectName.assignNamesFrom(new SqlIdentifier(ImmutableList.of(rootSchema.getQueryPlanner().getPlannerSettings().getDefaultSchema(), objectName.names.get(0)), SqlParserPos.ZERO));
        }
        else if (objectName.names.size() > 1)
        {
            // New objects are not allowed in the ROOT schema; throw an error in such cases
            if ( objectName.names.get( objectName.names.size() - 2 ).equalsIgnoreCase("ROOT") && throwError)
            {
                // Only the component just before the object is checked, case-insensitively, and
                // only when throwError is set.
                throw new RuntimeException("Objects cannot be created in ROOT schema.");
            }
            // Only the schema component is resolved and its spelling replaced; the object itself
            // need not exist, and with throwError false a missing schema is left as written.
            NameUtils.resolveSchema( objectName, objectName.names.size() - 2, rootSchema, throwError, true );
        }
    }

    // Expand a single-name table reference like 'pos_fact' into its fully-qualified
    // path like 'public.pos_fact' once the table has been resolved.
    private static void qualifyTableReference(SqlIdentifier identifier, TalrotixTable table)
    {
        // References with more than one component are left as written.
        if (identifier.names.size() != 1)
            return;
        String qualified = table.getQualifiedTableName();
        // lastIndexOf splits off only the final part, so 'a.b.t' becomes ['a.b','t']; a null name,
        // a name without a dot or one with a leading dot is left unchanged.
        int dot = (qualified == null) ? -1 : qualified.lastIndexOf('.');
        if (dot <= 0)
            return;
        SqlParserPos pos = identifier.getParserPosition();
        // Both new components reuse the original parser position, so the node keeps its source
        // location.
        identifier.setNames( ImmutableList.of(qualified.substring(0, dot),
                                               qualified.substring(dot + 1)),
                                             ImmutableList.of(pos, pos) );
    }

    /*
     * Resolve the schema referenced in the SqlNode AST. Returns a reference to the schema
     * if it exists or null otherwise. During SQL parsing, set the actual schema name
     * in SqlNode if different case is used. Using this method, the schema path is resolved
     * and names are replaced with actual schema names.
     *
     * index represents the position to look for the schema, starting with the zeroeth position. For syntax
     * like 'root.talrotix.schema1.table1.column1', index = 2 will look for 'schema1'
     */
    public static TalrotixSchema resolveSchema(SqlIdentifier schemaName, int index, TalrotixSchema rootSchema, boolean throwError, boolean replaceOriginal)
    {
        TalrotixSchema subSchema = null;
        // An index past the last component returns null without throwing, even when throwError is
        // set.
        if (index > schemaName.names.size() - 1) {
            return null;
        }
        // A component naming the root schema itself, in any case, returns rootSchema and leaves
        // that component as written.
        if( rootSchema.getSchemaName().equalsIgnoreCase( schemaName.names.get(index)))
        {
            return rootSchema;
        }
        subSchema = (TalrotixSchema)rootSchema.getSubSchema(schemaName.names.get(index));
        if (subSchema != null)
        {
            // setName returns a copy with one component replaced, and assignNamesFrom copies it
            // back, so the caller's identifier holds the schema's stored spelling.
            if(replaceOriginal)
                schemaName.assignNamesFrom(schemaName.setName(index, subSchema.getSchemaName()));
        }
        else if (throwError) {
            throw new RuntimeException("Object '" + schemaName.names.get(index) + "' not found");
        }
        return subSchema;
    }

    public static TalrotixTable resolveTable(SqlIdentifier tableName, int index, TalrotixSchema schema, boolean throwError, boolean replaceOriginal)
    {
        // index must be a valid component index; the name is looked up in the given schema only,
        // not in its parents.
        TalrotixTable table = (TalrotixTable) schema.getTable(tableName.names.get(index));
        if (table != null)
        {
            if(replaceOriginal)
                tableName.assignNamesFrom(tableName.setName(index, table.getTableName()));
        }
        else if (throwError) {
            throw new RuntimeException("Object '" + tableName.names.get(index) + "' not found");
        }

        return table;
    }

    /*
     * Resolve the table referenced in the SqlNode AST. Returns a reference to the table
     * if it exists or null otherwise. During SQL parsing/ddl, set the actual table name
     * in SqlNode if different case is used. Using this method, the full table path is resolved
     * and names are replaced with actual schema/table names.
     */
    public static TalrotixTable resolveIdentifier(SqlIdentifier identifier, TalrotixSchema rootSchema, boolean throwError
            , boolean replaceOriginal, boolean layoutSchemas)
    {
        String defaultSchema = rootSchema.getQueryPlanner().getPlannerSettings().getDefaultSchema();
        // With layoutSchemas true, metadata for this one identifier is fetched and subschemas
        // registered first, using the planner's catalog schema and endpoint options.
        if( layoutSchemas) {
            List<SqlIdentifier> tablesList = new ArrayList<>();
            tablesList.add(identifier);
            layoutSchemas(tablesList, new ArrayList<>(), rootSchema.getQueryPlanner().getCatalogSchema(), rootSchema, rootSchema.getQueryPlanner().getEndpointOptions());
        }
        // When the default schema is not registered, lookups that start from it use rootSchema
        // instead.
        TalrotixSchema dfltSchema = (TalrotixSchema)rootSchema.getSubSchema(defaultSchema);
        if( dfltSchema == null )
            dfltSchema = rootSchema;
        Integer size = identifier.names.size();
        // A one-part name is tried in rootSchema, then as ITER in SYSTEM; a miss falls through to
        // the loop, which looks it up in the default schema, so 'orders' absent from root resolves
        // as the default schema's 'orders'.
        if( identifier.names.size() == 1 )
        {
            TalrotixTable table = resolveTable(identifier,0,rootSchema, false,replaceOriginal);
            if( table != null )
                return table;
            // Fall back to the ITER table in the SYSTEM schema
            if( identifier.toString().equalsIgnoreCase("iter") ) {
                TalrotixSchema systemSchema = (TalrotixSchema)rootSchema.getSubSchema( "SYSTEM" );
                table = resolveTable(identifier,0, systemSchema, false, replaceOriginal);
                if( table != null ) {
                    return table;
                }
            }
        }
        TalrotixSchema currentSchema = dfltSchema;
        // ROOT, TALROTIX and * reset the walk to the root schema. Intermediate components are
        // always resolved against rootSchema, not against currentSchema.
        for(Integer index = 0; index<size;++index) {
            if(identifier.names.get(index).equalsIgnoreCase("ROOT") || identifier.names.get(index).equalsIgnoreCase("TALROTIX") || identifier.names.get(index).equalsIgnoreCase("*")) {
                // Special case of the fully-qualified names
                currentSchema = rootSchema;
                continue;
            }
            // Example: 'root.talrotix.s1.t1' skips indices 0 and 1, resolves 's1' at index 2 and
            // looks up 't1' in it at index 3; 's1.t1' does the same starting at index 0.
            if(index == size - 1)
            {
                // The last component is the table name
                TalrotixTable table = resolveTable(identifier,index,currentSchema,false, replaceOriginal);
                // Missing tables and missing schemas give different messages; both return null
                // when throwError is false.
                if( table == null && throwError) {
                    throw new RuntimeException("Couldn't find the table '" + identifier.names.get(index) + "'");
                }
                return table;
            }
            TalrotixSchema subSchema = resolveSchema(identifier,index,rootSchema, false, replaceOriginal);
            if( subSchema == null ) {
                if (throwError) {
                    throw new RuntimeException("Couldn't find the object '" + identifier.names.get(index) + "'");
                }
                else
                {
                    return null;
                }
            }
            currentSchema= subSchema;

        }
        // This is reached only when every component was ROOT, TALROTIX or *, or when there are no
        // names.
        return null;
    }

    // Look up the exact case of the given column in the table's row type;
    // an exact match wins, otherwise a single case-insensitive match is used.
    public static String getResolvedColumn(TalrotixTable table, Planner planner, String columnName)
    {
        // A null table returns the given name unchanged.
        if( table != null )
        {
            RelDataType tableRowType = table.getRowType(planner.getTypeFactory());
            List<String> possibleMatches = new ArrayList<String>();
            for (String column : tableRowType.getFieldNames()) {
                if (columnName.equals(column)) {
                    return column;
                } else if (columnName.equalsIgnoreCase(column)) {
                    possibleMatches.add(column);

                }
            }
            // Example: columns Id and ID with input 'id' give two candidates, so 'id' comes back
            // unchanged; input 'ID' matches exactly and returns 'ID' at once.
            if (possibleMatches.size() == 1) {
                return possibleMatches.get(0);
            }
        }

        return columnName;
    }

    /**
     * Prints a dotted name in which empty components, which Calcite uses to stand for a star,
     * appear as '*'.
     */
    public static String getIdentifierNameAsString(SqlIdentifier identifier) {

        List<String> list = identifier.names;
        int max = list.size()-1;

        // Switching on the last index separates no components, which gives an empty string, from
        // one component and from several.
        switch(max) {
            case -1:
                return "";
            case 0:
                // Example: [''] gives '*', while ['t'] gives 't'.
                return list.get(0).isEmpty() ? "*" : list.get(0);
            default:
                StringBuilder buf = new StringBuilder();
                // The loop has no exit condition; it returns right after appending the component
                // at index max, so ['s','t',''] gives 's.t.*'.
                for (int i = 0; ; ++i) {
                    if(list.get(i).isEmpty()) {
                        buf.append("*");
                    } else {
                        buf.append(list.get(i));
                    }
                    if(i == max) {
                        return buf.toString();
                    }
                    buf.append(".");
                }
        }
    }
}
