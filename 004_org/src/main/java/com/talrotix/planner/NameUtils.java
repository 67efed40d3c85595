/*
 * Resolves the table, graph, schema and option names found in parsed Calcite SQL trees against a
 * TalrotixSchema tree, loading metadata on demand and rewriting SqlIdentifier parts in place
 * through assignNamesFrom. schemaResolver is the main entry: a visitor gathers referenced tables,
 * CTE names, graphs, table functions, models and OUTPUT_TABLES targets, then '#' temporary names
 * are rewritten and layoutSchemas is called. layoutSchemas requests table and graph metadata
 * through MetadataUtils and registers the response and sub-schemas on the root schema. Each table
 * is then resolved through resolveIdentifier and recorded with a permission in queryObjects,
 * sub-schemas are copied into the Calcite catalog schema, and statistics are fetched when cost
 * optimisation is on. resolveIdentifier can call layoutSchemas itself, so lookups rely on the root
 * schema holding a show-table response first.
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
 * Holds only static helpers and no fields; all shared state lives in the TalrotixSchema,
 * PlannerSettings and maps passed to each method.
 */
public class NameUtils
{
    public static boolean replaceTempTableNames(List<SqlIdentifier> tableList,
        PlannerSettings plannerSettings)
    {
        boolean hasTempTableNames = false;

        // The loop variable is typed SqlNode because callers pass raw lists built from SqlNode
        // values; any entry that is not an identifier is skipped.
        for (SqlNode identifier : tableList)
        {
            if (identifier instanceof SqlIdentifier)
            {
                SqlIdentifier tableName = (SqlIdentifier)identifier;
                // Only the final part is checked, so a '#' in a schema part is left as it is.
                int index = tableName.names.size() - 1;
                String name = tableName.names.get(index);

                if (name.startsWith("#"))
                {
                    if (!plannerSettings.isTemporaryTablesEnabled())
                    {
                        throw new RuntimeException("Temporary tables cannot be referenced in view/procedure/security constraint definition.");
                    }

                    // The user name is read again for each '#' table; it only shapes the prefix
                    // and is not checked further.
                    String authUserId = plannerSettings.getAuthUserName();

                    if (authUserId == null || authUserId.length() == 0)
                    {
                        authUserId = "default";
                    }
                    else if (authUserId.startsWith("@"))
                    {
                        // Strip the leading '@'
                        authUserId = authUserId.substring(1);
                    }

                    // turn #foo in to xyz_foo where 'xyz' is the auth user.
                    tableName.assignNamesFrom(tableName.setName(index, authUserId + "_" + name.substring(1)));
                    hasTempTableNames = true;
                }
            }
        }

       return hasTempTableNames;
    }

    /**
     * Only foreign key constraints are inspected; their referenced table identifiers are rewritten
     * in place with the settings of the root schema's planner, and every other constraint kind is
     * ignored.
     */
    public static boolean replaceTempTableNamesInConstraints(SqlNodeList tableConstraintList,
            TalrotixSchema rootSchema)
    {
        // Collect the tables referenced by foreign key constraints
        List<SqlIdentifier> tableNames = new ArrayList<SqlIdentifier>();

        for (SqlNode tableConstraint : tableConstraintList)
        {
            if (tableConstraint instanceof SqlForeignKeyConstraint)
            {
                tableNames.add(((SqlForeignKeyConstraint)tableConstraint).getTableName());
            }
        }

        return replaceTempTableNames(tableNames, rootSchema.getQueryPlanner().getPlannerSettings());
    }


    /**
     * Builds a comma-separated list of schema and table names, turns graph identifiers into their
     * qualified names through MetadataUtils.showGraph, and asks MetadataUtils.showTable for
     * metadata on that list. The responses are handed to the root schema and each schema named in
     * them is added as a sub-schema, so resolveIdentifier can then find these tables. Every
     * identifier in graphTblList is rewritten in place.
     */
    public static void layoutSchemas(List<SqlIdentifier> tableList,
        List<SqlIdentifier> graphTblList, SchemaPlus catalogSchema,
       TalrotixSchema rootSchema, Map<String, String> connectionOptions)
    {
        String showTableList = "";
        // Sets remove duplicates, so a table referenced several times is requested once.
        Set<String> tableNames = new HashSet<>();
        Set<String> schemaNames = new HashSet<>();
        Set<String> graphNames = new HashSet<>();
        ShowGraphResponse showGraphResponse = null;
        ShowTableResponse showTableResponse =  null;
        for (SqlNode identifier : tableList)
        {
            if (identifier instanceof SqlIdentifier)
            {
                // We need to form schema.table and skip the TALROTIX part
                String currentTable = "";
                String currentSchema = "";
                // Walks the name parts, dropping TALROTIX and ROOT, and joins the rest with dots;
                // for TALROTIX.s.t this gives table "s.t" and schema "s". With three or more kept
                // parts the schema is the joined prefix, e.g. a.b.c gives schema "a.b".
                for (String name : ((SqlIdentifier)identifier).names)
                {
                    // The comparison ignores case, so "talrotix" and "Root" are dropped as well.
                    if(!name.equalsIgnoreCase("TALROTIX")
                        &&  !name.equalsIgnoreCase("ROOT"))
                    {
                        // The text joined so far becomes the schema candidate before the current
                        // part is appended, which leaves the schema as every kept part except the
                        // last.
                        if(currentTable.length() > 0)
                        {
                            currentSchema = currentTable;
                            currentTable = currentTable + ".";
                        }
                        currentTable = currentTable + name;
                    }
                }
                // A one-part name such as "t" adds table "t" and no schema.
                if(!currentTable.isEmpty())
                {
                    tableNames.add(currentTable);
                }
                if(!currentSchema.isEmpty())
                {
                    schemaNames.add(currentSchema);
                }
            }
        }
        // Any exception inside this block, whether from the cast, the metadata call or an empty
        // graph name list, is reported as "Graph ... not found".
        for (SqlNode identifier : graphTblList)
        {
            try
            {
                SqlIdentifier graphIdentifier = (SqlIdentifier)identifier;
                // For a qualified name only the last two parts count: a.s.g is looked up as "s.g".
                // A bare name g is looked up as "<default schema>.g".
                if(graphIdentifier.names.size() > 1)
                {
                    String schemaName = graphIdentifier.names.get(graphIdentifier.names.size() - 2);
                    String graphName = graphIdentifier.names.get(graphIdentifier.names.size() - 1);
                    showGraphResponse = MetadataUtils.showGraph(schemaName + "." + graphName,
                                            new HashMap<>(), connectionOptions);
                    // The first name in the response is split on dots and replaces the
                    // identifier's parts. Its first part joins schemaNames so that schema is also
                    // loaded by the table request below.
                    String graphName2 = showGraphResponse.getGraphNames().get(0);
                    ((SqlIdentifier)identifier).assignNamesFrom(new SqlIdentifier(Arrays.asList(
                                        graphName2.split("\\.")), SqlParserPos.ZERO));
                    schemaNames.add(((SqlIdentifier)identifier).names.get(0));
                    graphNames.add(graphName2);
                }
                else
                {
                    String schemaName = rootSchema.getQueryPlanner().
                                            getPlannerSettings().getDefaultSchema();
                    String graphName = graphIdentifier.names.get(graphIdentifier.names.size() - 1);
                    showGraphResponse = MetadataUtils.showGraph(schemaName + "." + graphName,
                                            new HashMap<>(), connectionOptions);

                    String graphName2 = showGraphResponse.getGraphNames().get(0);
                    ((SqlIdentifier)identifier).assignNamesFrom(new SqlIdentifier(Arrays.asList(
                                        graphName2.split("\\.")), SqlParserPos.ZERO));
                    schemaNames.add(((SqlIdentifier)identifier).names.get(0));
                    graphNames.add(graphName2);

                }
            }
            catch(Exception e)
            {
                throw new RuntimeException("Graph " +  identifier.toString() +" not found");
            }

        }
        // Schemas come first, then tables, joined with ", "; HashSet iteration order is not fixed,
        // so the order inside each group varies. Example: TALROTIX.s.t gives "s, s.t".
        showTableList  = Stream.concat(schemaNames.stream(), tableNames.stream())
                    .collect(Collectors.joining(", "));

        if(showTableList.length() > 0 )
        {
            // SYSTEM and its ITER table are always requested with the user's objects. The example
            // above becomes "s, s.t,SYSTEM,SYSTEM.ITER".
            showTableList = showTableList + ",SYSTEM,SYSTEM.ITER";

            // call showTable
            showTableResponse = MetadataUtils.showTable(
                    showTableList,
                   false,
                   rootSchema.getQueryPlanner().getPlannerSettings().isCostOptEnabled(),
                   rootSchema.getQueryPlanner().getPlannerSettings().isRewriteMv(),
                   rootSchema.getQueryPlanner().getPlannerSettings().isRecursiveExplain(),
                   connectionOptions);
        }
        else
        {
            showTableResponse = new ShowTableResponse();
            showTableResponse.setTableNames(new ArrayList<String>(Arrays.asList("ITER")));
            showTableResponse.setTableDescriptions(new ArrayList<List<String>>(Collections.singletonList(
                            Arrays.asList("RESULT_TABLE", "REPLICATED"))));
            showTableResponse.setTypeIds(new ArrayList<String>(Arrays.asList("UNSET_TYPE_ID")));
            showTableResponse.setTypeSchemas(new ArrayList<String>(Arrays.asList(" {\n" +
            "            \"type\": \"record\",\n" +
            "            \"name\": \"type_name\",\n" +
            "            \"fields\": [\n" +
            "                {\n" +
            "                    \"name\": \"i\",\n" +
            "                    \"type\": \"int\"\n" +
            "                }\n" +
            "            ]\n" +
            "        }")));
            showTableResponse.setTypeLabels(new ArrayList<String>(Arrays.asList("")));
            List<String> properties = new ArrayList<String>();
            properties.add("data");
            properties.add("iterator");
            HashMap<String, List<String>> propertiesMap = new HashMap();
            propertiesMap.put("i", properties);
            List<Map<String, List<String>>> propertiesList = new ArrayList<Map<String, List<String>>>();
            propertiesList.add(propertiesMap);
            showTableResponse.setProperties(propertiesList);
            HashMap<String, String> additionalInfoMap = new HashMap();
            additionalInfoMap.put("schema_name", "SYSTEM");
            additionalInfoMap.put("collection_names", "SYSTEM");
            List<Map<String, String>> additionalInfo = new ArrayList<Map<String, String>>();
            additionalInfo.add(additionalInfoMap);
            showTableResponse.setAdditionalInfo(additionalInfo);
            showTableResponse.setSizes(new ArrayList<Long>(Arrays.asList(Long.valueOf(1))));
            showTableResponse.setFullSizes(new ArrayList<Long>(Arrays.asList(Long.valueOf(1))));
        }
        if(showTableList.length() > 0 || graphNames.size() > 0)
        {
            // The responses are stored before the sub-schemas are added.
            rootSchema.setShowObjectsResponse(showTableResponse, showGraphResponse);
            // The system schemas are added on every call that gets here, not only the first.
            for (String schemaName : TalrotixSchema.SYSTEM_SCHEMAS)
            {
                rootSchema.addSubSchema(-1, schemaName);
            }
            int i = 0;
            // Each additional-info entry carrying "schema_name" registers that schema; entries
            // without it are skipped.
            for (Map<String, String> tableAdditionalInfo: showTableResponse.getAdditionalInfo())
            {
                String schemaName = tableAdditionalInfo.get("schema_name");
                if(schemaName != null)
                {
                    rootSchema.addSubSchema(-1, schemaName);
                }
                i++;
            }
        }
        // When no graph was resolved, ITER is looked up in the SYSTEM sub-schema, and the returned
        // table is not kept.
        if(graphNames.isEmpty())
        {
            // Fetch the ITER table from the SYSTEM schema
            ((TalrotixSchema)(rootSchema.getSubSchema("SYSTEM"))).getTable("ITER");
        }
    }

    /**
     * Walks the parsed statement once to collect every object it names, then lays out their
     * metadata, rewrites their identifiers to resolved names, records each object with a
     * permission in queryObjects, exposes the sub-schemas to Calcite, registers table functions
     * and models, and attaches column statistics when cost optimisation is on. throwError decides
     * whether an unknown table throws or is silently skipped.
     */
    public static void schemaResolver(SqlNode sqlQuery, PlannerSettings plannerSettings,
            Map<String, base_table_info> queryObjects, SchemaPlus catalogSchema,
            TalrotixSchema rootSchema, Boolean throwError, Map<String, String> connectionOptions)
    {
        // Initialize a HashMap to store table List
        HashMap<String, SqlNode> tableList = new HashMap<String, SqlNode>();
        HashMap<String, SqlNode> withList = new HashMap<String, SqlNode>();
        // Graph identifiers kept as nodes so layoutSchemas can rewrite them; graphList holds the
        // names as written, for permissions.
        HashMap<String, SqlNode> graphNodeList = new HashMap<String, SqlNode>();
        List<String> graphList = new ArrayList<String>();
        List<String> udTfList = new ArrayList<String>();
        List<String> modelList = new ArrayList<String>();
        List<SqlIdentifier> outputTables = new ArrayList<SqlIdentifier>();
        // Create a SqlVisitor to visit the SqlNode
        SqlVisitor<Void>  visitor = new SqlBasicVisitor<Void>()
        {
            // Each call kind adds the operands that can name a table to sqlNodes, which are sorted
            // into tableList after the switch. super.visit then walks all operands, so subqueries,
            // nested joins and INSERT sources are reached by recursion.
            @Override public Void visit(SqlCall node)
            {
                List<SqlNode> sqlNodes = new ArrayList<SqlNode>();
                switch(node.getOperator().getKind())
                {
                    case JOIN:
                        SqlNode left = ((SqlJoin)node).getLeft();
                        SqlNode right = ((SqlJoin)node).getRight();
                        sqlNodes.add(left);
                        sqlNodes.add(right);
                        break;

                    // The CTE name is recorded so it can be dropped from tableList later. This
                    // case returns early after visiting only the CTE's query, so super.visit is
                    // not run for the item itself.
                    case WITH_ITEM:
                        SqlNode withName = ((SqlWithItem)node).name;
                        withList.put(withName.toString(), withName);
                        return ((SqlWithItem)node).query.accept(this);
                    case SELECT:
                        // Only FROM is taken here; subqueries in other clauses are reached by
                        // recursion.
                        if(((SqlSelect)node).getFrom() != null)
                        {
                            SqlNode fromNode = ((SqlSelect)node).getFrom();
                            sqlNodes.add(fromNode);
                        }
                        break;
                    case UNPIVOT:
                    case PIVOT:
                    case EXPLICIT_TABLE:
                        // There is a chance that table alias is used
                        if ((node.getOperandList() != null && node.getOperandList().get(0) != null) &&
                            (node.getOperandList().get(0) instanceof SqlIdentifier))
                        {
                            sqlNodes.add(node.getOperandList().get(0));
                        }
                        // Hard coding `iter` table for pivot, unpivot, explicit_table
                        // hints.
                        sqlNodes.add(new SqlIdentifier("ITER", SqlParserPos.ZERO));
                        break;
                    // Only the target is taken; the source query is reached by recursion and, if
                    // it reads the same table, replaces this node in tableList.
                    case INSERT:
                        sqlNodes.add(((SqlInsert)node).getTargetTable());
                        break;
                    case UPDATE:
                        sqlNodes.add(((SqlUpdate)node).getTargetTable());
                        if (((SqlUpdate) node).getFromClause() != null)
                        {
                             sqlNodes.add(((SqlUpdate) node).getFromClause());
                        }
                        break;
                    case DELETE:
                        sqlNodes.add(((SqlDelete)node).getTargetTable());
                        if (((SqlDelete) node).getFromClause() != null)
                        {
                           sqlNodes.add(((SqlDelete) node).getFromClause());
                        }
                        break;
                    case MERGE:
                        sqlNodes.add(((SqlMerge)node).getTargetTable());
                        if (((SqlMerge) node).getSourceTableRef() != null)
                        {
                            sqlNodes.add(((SqlMerge) node).getSourceTableRef());
                        }
                        break;
                    // The first operand is cast to SqlCall, so a COLLECTION_TABLE whose first
                    // operand is not a call throws here. EVALUATE_MODEL adds a model name and
                    // stops. The graph functions add a graph name and also fall through to
                    // udTfList. Example: QUERY_GRAPH with graph 'g' adds "g" to graphList and
                    // "QUERY_GRAPH" to udTfList.
                    case COLLECTION_TABLE:
                        SqlCall functionNode = (SqlCall)node.getOperandList().get(0);
                        String functionName =  functionNode.getOperator().getName();
                        if (functionName.equalsIgnoreCase("EVALUATE_MODEL"))
                        {
                            // The name is whatever PlannerUtils.getParameterValueLiteral returns
                            // for "MODEL" among the function's operands.
                            String modelName = PlannerUtils.getParameterValueLiteral(
                                "MODEL", functionNode.getOperandList(), 0);
                            modelList.add(modelName);
                            break;
                        }
                        else if(functionName.equalsIgnoreCase("QUERY_GRAPH")
                                || functionName.equalsIgnoreCase("SOLVE_GRAPH")
                                || functionName.equalsIgnoreCase("MATCH_GRAPH")
                                || functionName.equalsIgnoreCase("GENERATE_ISOCHRONE"))
                        {
                            String graphName = PlannerUtils.getParameterValueLiteral(
                                "graph", functionNode.getOperandList(), 0);
                            // graph functions reference a graph object
                            graphList.add(graphName);
                        }
                        udTfList.add(functionNode.getOperator().getName());
                        break;
                    default:
                        SqlCall currentNode = (SqlCall)node;
                        // A match pattern whose FROM is a plain identifier flags the query as a
                        // match query. Its graph is stored both as a node for layoutSchemas and as
                        // a name for the GRAPH_READ permission.
                        if(node.getKind().equals(SqlKind.GQL_MATCH_PATTERN)
                            && ((SqlMatchPattern)node).getFrom() instanceof SqlIdentifier)
                        {
                            plannerSettings.setisMatchQuery(true);
                            graphNodeList.put(((SqlMatchPattern)node).getFrom().toString(),
                                                        ((SqlMatchPattern)node).getFrom());
                            graphList.add(((SqlMatchPattern)node).getFrom().toString());
                        }
                        else if(currentNode.getKind().equals(SqlKind.ARGUMENT_ASSIGNMENT)
                                && currentNode.getOperandList().get(0) instanceof SqlCall)
                        {
                            currentNode = (SqlCall)currentNode.getOperandList().get(0);
                        }
                        if(currentNode != null &&
                            currentNode.getOperator().getName().equalsIgnoreCase(
                                                    "OUTPUT_TABLES"))
                        {
                            for(SqlNode identiferNode : currentNode.getOperandList())
                            {
                                if(identiferNode instanceof SqlLiteral)
                                {
                                    // Each string literal is split on dots into an identifier,
                                    // e.g. 's.out' gives [s, out]; operands that are not literals
                                    // are ignored.
                                    String objectName = ((SqlLiteral)identiferNode).getValueAs(String.class);
                                    outputTables.add(new SqlIdentifier(Arrays.asList(objectName.split(
                                                        "\\.")), SqlParserPos.ZERO));
                                }
                            }
                        }
                        break;
                }
                // Three shapes are kept: a bare identifier, a table reference with hints (its
                // first operand), and an alias (the AS call's first operand). An aliased subquery
                // matches none of these and is reached by recursion. A table reference whose first
                // operand is not an identifier still lands in tableList and makes the resolution
                // loop below throw "Unhandled parse node".
                for(SqlNode sqlNode : sqlNodes)
                {
                    if(sqlNode.getKind().equals(SqlKind.IDENTIFIER))
                    {
                        tableList.put(sqlNode.toString(), sqlNode);
                    }
                    else if(sqlNode instanceof SqlTableRef)
                    {
                        tableList.put(((SqlNode) ((SqlTableRef)sqlNode).getOperandList().get(0)).toString(),
                                ((SqlNode) ((SqlTableRef)sqlNode).getOperandList().get(0)));
                    }
                    else if(sqlNode.getKind().equals(SqlKind.AS))
                    {
                        SqlNode asOperand = ((SqlNode) ((SqlBasicCall)sqlNode).getOperandList().get(0));
                        if(asOperand.getKind().equals(SqlKind.IDENTIFIER))
                        {
                            tableList.put(asOperand.toString(), asOperand);
                        }
                        else if(asOperand instanceof SqlTableRef)
                        {
                            tableList.put(((SqlNode) ((SqlTableRef)asOperand).getOperandList().get(0)).toString(),
                                ((SqlNode) ((SqlTableRef)asOperand).getOperandList().get(0)));
                        }
                    }
                }
                return super.visit(node); }
        };

        // Accept the SqlVisitor on the sqlNode
        sqlQuery.accept(visitor);

        // Remove CTE tables from table list
        tableList.keySet().removeAll(withList.keySet());

        // check if table name starts with #, then replace after sqlparser completes
        replaceTempTableNames((List) new ArrayList<SqlNode>(tableList.values()), plannerSettings);

        // Fetches table metadata through show table
        layoutSchemas((List) new ArrayList<SqlNode>(tableList.values()),
                        (List) new ArrayList<SqlNode>(graphNodeList.values()),
                        catalogSchema, rootSchema, connectionOptions);

        // Output tables get a second layout pass with no graphs; they are not rewritten for '#'
        // names and are not added to queryObjects.
        if (!outputTables.isEmpty())
        {
            // ensuring output tables are added in schema layout
            layoutSchemas(outputTables, new ArrayList<>(),
                            catalogSchema, rootSchema, connectionOptions);
        }

        boolean isInsert = false;
        boolean isDelete = false;
        boolean isUpdate = false;
        SqlNode dmlTable = null;

        // Only the top-level statement decides the DML kind; DML nested deeper is treated as
        // reads.
        if (sqlQuery instanceof SqlInsert)
        {
            isInsert = true;
            dmlTable = ((SqlInsert) sqlQuery).getTargetTable();
        }
        else if (sqlQuery instanceof SqlDelete)
        {
            isDelete = true;
            dmlTable = ((SqlDelete) sqlQuery).getTargetTable();
        }
        else if (sqlQuery instanceof SqlUpdate)
        {
            isUpdate = true;
            dmlTable = ((SqlUpdate) sqlQuery).getTargetTable();
        }

        // Collects resolved tables for the statistics step; it stays empty when queryObjects is
        // null.
        List<TalrotixTable> tableObjs = new ArrayList<TalrotixTable>();

        for (SqlNode identifier : tableList.values())
        {
            if (identifier instanceof SqlIdentifier)
            {
                // Layout has already run, so layoutSchemas is false. replaceOriginal is true, so
                // the identifier inside the query tree is rewritten to the resolved schema and
                // table names.
                TalrotixTable tbl =  resolveIdentifier((SqlIdentifier)identifier,
                    rootSchema, throwError, true, false);
                // With a null queryObjects, tables are still resolved and rewritten but nothing is
                // recorded.
                if(tbl != null
                    && queryObjects != null)
                {
                    if(tbl.isLogicalExternalTable())
                    {
                        // A single logical external table turns this setting off for the whole
                        // query.
                        plannerSettings.setSSQOptEnabled(false);
                    }
                    tableObjs.add(tbl);
                    SqlIdentifier tmpIdentifier = (SqlIdentifier)identifier;
                    int numComponents = tmpIdentifier.names.size();
                    // Keeps the last two parts for the recorded name: a.s.t is stored as s.t.
                    // getComponent returns a new identifier, so the query node keeps all its
                    // parts.
                    if (numComponents > 2)
                    {
                        tmpIdentifier = ((SqlIdentifier)identifier).getComponent(
                                numComponents - 2, numComponents);
                    }
                    String permissionType = PlannerUtils.TABLE_READ;;
                    if (isInsert)
                    {
                        // The target is compared by node reference. A read of the INSERT or DELETE
                        // target replaces its node in tableList; that read also gets the target's
                        // permission below.
                        if (identifier == dmlTable)
                        {
                            permissionType = PlannerUtils.TABLE_INSERT;
                        }
                    }
                    else if (isDelete)
                    {
                        if (identifier == dmlTable)
                        {
                            permissionType = PlannerUtils.TABLE_DELETE;
                        }
                    }
                    // The update target table is not added to queryObjects
                    if (isUpdate)
                    {
                        if (identifier == dmlTable)
                        {
                            // The UPDATE target stays in tableObjs for statistics but gets no
                            // queryObjects entry.
                            continue;
                        }
                    }
                    // Entries are keyed by the table's qualified name, and the same key can
                    // receive more than one entry.
                    EndpointOpUtil.addQueryObject(queryObjects,
                            tbl.getQualifiedTableName(),
                            new base_table_info(object_info_kind.table,
                                tmpIdentifier.toString(),
                                ImmutableList.of(permissionType)));
                    // Example: INSERT INTO t SELECT * FROM t. Both nodes print as T, and the
                    // source is visited later, so it replaces the target in tableList. That node
                    // gets TABLE_READ at the line above and TABLE_INSERT here. dmlTable is never
                    // null when isInsert or isDelete is set.
                    if ((isInsert || isDelete) && identifier != dmlTable
                            && identifier == tableList.get(dmlTable.toString()))
                    {
                        EndpointOpUtil.addQueryObject(queryObjects,
                                tbl.getQualifiedTableName(),
                                new base_table_info(object_info_kind.table,
                                    tmpIdentifier.toString(),
                                    ImmutableList.of(isInsert ? PlannerUtils.TABLE_INSERT : PlannerUtils.TABLE_DELETE)));
                    }
                }
            }
            else
            {
                throw new RuntimeException("Unhandled parse node");
            }
        }

        // Graph names are recorded as the query wrote them, captured before layoutSchemas rewrote
        // the identifiers, and each gets GRAPH_READ.
        for(String graphName : graphList)
        {
            EndpointOpUtil.addQueryObject(queryObjects,
                            graphName,
                            new base_table_info(object_info_kind.graph,
                                graphName,
                                ImmutableList.of(PlannerUtils.GRAPH_READ)));
        }


        TalrotixSchema subSchema = null;
        // Every sub-schema registered on the root is copied into the Calcite catalog schema, so
        // the validator can see the schemas loaded above.
        for (String subSchemaName : rootSchema.getSubSchemaNames())
        {
            subSchema = (TalrotixSchema)rootSchema.getSubSchema(subSchemaName);
            if (subSchema != null)
            {
                catalogSchema.add(subSchemaName, subSchema);
            }
        }

        // Only called when the query used a table function or a model, so plain queries skip this
        // metadata request.
        if (!udTfList.isEmpty() || !modelList.isEmpty())
        {
            // Populates rowtype for tableFunctionCall
            rootSchema.getQueryPlanner().udfOperatorTable.addMidaDexFunctions(udTfList,
                modelList, connectionOptions, LoggerFactory.getLogger(TalrotixQueryPlanner.class));
        }

        // Fetch table statistics
        if(plannerSettings.isCostOptEnabled())
        {
            // Only materialized tables that are not materialized views, logical views or metadata
            // tables are sent, identified by qualified name; planner-context fake tables are then
            // removed.
            List<String> tableNames = tableObjs
                                            .stream()
                                            .filter(table -> !table.isMaterializedView() &&
                                            !table.isLogicalView() &&
                                            !table.isMetadataTable() &&
                                            table.isMaterialized())
                                            .map(table -> table.getQualifiedTableName())
                                            .collect(Collectors.toList());
            // remove fake tables
            tableNames = tableNames
                            .stream()
                            .filter(tableName -> !rootSchema.getQueryPlanner().getPlannerContext().getFakeTables().contains(tableName))
                            .collect(Collectors.toList());

            if (tableNames != null && !tableNames.isEmpty())
            {
                // Make a call to show statistics with list of table names -> tableObjs
                ShowStatisticsResponse showStatisticsResponse = MetadataUtils.showStatistics(
                                tableNames, new HashMap<String, String>(), connectionOptions);
                // We have a response -> populate stats
                if(showStatisticsResponse.getTableNames() != null
                    && !showStatisticsResponse.getTableNames().isEmpty()
                    && (showStatisticsResponse.getTableNames().size() ==
                        showStatisticsResponse.getStastisticsMap().size()))
                {
                    int i = 0;
                    for (String tableName : showStatisticsResponse.getTableNames())
                    {
                        TalrotixTable table = tableObjs.stream().filter(x ->
                                            x.getQualifiedTableName().equals(tableName)).findFirst().orElse(null);
                        if(table != null)
                        {
                            table.setColumnStats(showStatisticsResponse.getStastisticsMap().get(i));
                        }
                        i++;
                    }
                }
            }
        }
    }

    /**
     * A missing, null or empty value is left as it is. Otherwise the value is replaced in the map
     * with its resolved dotted name, so the caller's map is changed.
     */
    public static void resolveOption(String key, Map<String, String> options,
            TalrotixSchema rootSchema, object_info_kind obj_kind)
    {
        if (options.get(key) != null)
        {
            String val = options.get(key);
            if (!val.isEmpty())
            {
                val = resolveNameFromString(val, rootSchema, obj_kind);
                options.put(key, val);
            }
        }
    }

    /**
     * Resolves five fixed option keys, each as its own object kind; every other key is left
     * untouched.
     */
    public static void resolveOptions(Map<String, String> options, TalrotixSchema rootSchema)
    {
        if (options == null || options.isEmpty())
        {
            return;
        }

        resolveOption("datasource_name", options, rootSchema, object_info_kind.datasource);
        resolveOption("datasink_name", options, rootSchema, object_info_kind.datasink);
        resolveOption("bad_record_table_name", options, rootSchema, object_info_kind.table);
        resolveOption("credential", options, rootSchema, object_info_kind.credential);
        resolveOption("context_name", options, rootSchema, object_info_kind.context);
    }

    /**
     * Splits the name on dots, resolves it without throwing, and returns the rewritten parts
     * joined with dots. Example: for a table, "tbl" with default schema ds gives "ds.tbl", because
     * resolveNewObject prepends the default schema to a one-part name.
     */
    public static String resolveNameFromString(String objectName, TalrotixSchema rootSchema,
        object_info_kind obj_kind)
    {
        SqlIdentifier objName = new SqlIdentifier(Arrays.asList(objectName.split("\\.")),
                SqlParserPos.ZERO);
        NameUtils.resolveObject(objName, rootSchema, obj_kind, false);
        return objName.toString();
    }

    /**
     * Resolves table names in delta query hints (ki_hint_delta_query('table' [, options])).
     * Mutates the SqlNode options in place so validation and conversion emit the qualified names.
     */
    public static void resolveDeltaQueryHints(SqlNode sqlQuery, TalrotixSchema rootSchema)
    {
        // A null statement means there are no hints to resolve.
        if (sqlQuery == null) {
            return;
        }

        sqlQuery.accept(new SqlBasicVisitor<Void>() {
            @Override
            public Void visit(SqlCall call) {
                // Only SELECT hints are examined; super.visit walks nested selects, so their hints
                // are handled too.
                if (call instanceof SqlSelect) {
                    SqlNodeList hints = ((SqlSelect) call).getHints();
                    if (hints != null) {
                        for (SqlNode hintNode : hints) {
                            if (hintNode instanceof SqlHint
                                    && "ki_hint_delta_query".equalsIgnoreCase(((SqlHint) hintNode).getName())) {
                                resolveDeltaQueryHintOptions((SqlHint) hintNode, rootSchema);
                            }
                        }
                    }
                }
                return super.visit(call);
            }
        });
    }

    /**
     * Needs the options list as operand 1; a hint without it is left unchanged. Each non-empty
     * string literal is split on dots, resolved with layout and throwError true, and replaced by a
     * literal holding the table's qualified name. Identifier options are rewritten in place
     * instead. Every option is treated as a table name.
     */
    private static void resolveDeltaQueryHintOptions(SqlHint hint, TalrotixSchema rootSchema)
    {
        if (hint.getOperandList().size() < 2 || !(hint.getOperandList().get(1) instanceof SqlNodeList)) {
            return;
        }

        SqlNodeList options = (SqlNodeList) hint.getOperandList().get(1);
        for (int i = 0; i < options.size(); i++) {
            SqlNode opt = options.get(i);
            if (opt instanceof SqlLiteral) {
                Object raw = ((SqlLiteral) opt).toValue();
                if (raw != null) {
                    String name = raw.toString();
                    if (!name.isEmpty()) {
                        SqlIdentifier id = new SqlIdentifier(Arrays.asList(name.split("\\.")),
                                opt.getParserPosition());
                        TalrotixTable table = resolveIdentifier(id, rootSchema, true, true, true);
                        if (table != null) {
                            options.set(i, SqlLiteral.createCharString(table.getQualifiedTableName(), opt.getParserPosition()));
                        }
                    }
                }
            } else if (opt instanceof SqlIdentifier) {
                resolveIdentifier((SqlIdentifier) opt, rootSchema, true, true, true);
            }
        }
    }

    /**
     * The ordinal range covers the object kinds declared from table through logical_view in
     * object_info_kind. A lone "*" is returned unchanged. Other names are resolved as tables when
     * they exist, then completed by resolveNewObject so a one-part name still gets the default
     * schema. A schema name resolves its last part as a schema, and any other kind goes straight
     * to resolveNewObject.
     */
    public static void resolveObject(SqlIdentifier objectName, TalrotixSchema rootSchema,
                                    object_info_kind object_kind, boolean throwError)
    {
        if (object_kind.ordinal() >= object_info_kind.table.ordinal()
                && object_kind.ordinal() <= object_info_kind.logical_view.ordinal())
        {
            if (objectName.names.size() == 1
                && (objectName.isStar() || objectName.names.get(0).equals("*")))
            {
                return;
            }
            resolveIdentifier(objectName, rootSchema,
                               throwError, true, true);
            resolveNewObject(objectName, rootSchema, false);
        }
        else if (object_kind.ordinal() == object_info_kind.schema.ordinal())
        {
            resolveSchema(objectName, objectName.names.size() - 1,
                           rootSchema, throwError, true);
        }
        else
        {
            resolveNewObject(objectName, rootSchema, throwError);
        }
    }

    // resolve new objects like tables, sub-schemas, etc which are to be created
    // prepend default schema in identifiers if missing
    public static void resolveNewObject(SqlIdentifier objectName,
            TalrotixSchema rootSchema, boolean throwError)
    {
        // Example: "t" becomes [default schema, t]. For two or more parts, the second-to-last part
        // is taken as the schema. It is checked against ROOT only when throwError is true, and it
        // is rewritten to the found schema's own name.
        if (objectName.names.size() == 1
            && !objectName.isStar() && !objectName.names.get(0).equals("*"))
        {
            objectName.assignNamesFrom(new SqlIdentifier(
                ImmutableList.of(rootSchema.getQueryPlanner().getPlannerSettings().getDefaultSchema(), objectName.names.get(0)),
                SqlParserPos.ZERO));
        }
        else if (objectName.names.size() > 1)
        {
            if (objectName.names.get(objectName.names.size() - 2).equalsIgnoreCase("ROOT") && throwError)
            {
                throw new RuntimeException("Objects cannot be created in ROOT schema.");
            }
            resolveSchema(objectName, objectName.names.size() - 2,
                           rootSchema, throwError, true);
        }
    }

    /**
     * Looks up only among the root schema's direct sub-schemas by the part at index. A part equal
     * to the root's own name returns the root without rewriting. When found and replaceOriginal is
     * true, the part takes the schema's own name, e.g. a differently cased "s" becomes the stored
     * form. Returns null for an index past the end, or for a missing schema when not throwing.
     */
    public static TalrotixSchema resolveSchema(SqlIdentifier schemaName, int index,
            TalrotixSchema rootSchema, boolean throwError, boolean replaceOriginal)
    {
        if (index > schemaName.names.size() - 1)
        {
            return null;
        }
        if (rootSchema.getSchemaName().equalsIgnoreCase(schemaName.names.get(index)))
        {
            return rootSchema;
        }
        TalrotixSchema subSchema = (TalrotixSchema)rootSchema.getSubSchema(schemaName.names.get(index));
        if (subSchema != null)
        {
            if (replaceOriginal)
            {
                schemaName.assignNamesFrom(schemaName.setName(
                        index, subSchema.getSchemaName()));
            }
        }
        else
        {
            if (throwError)
            {
                throw new RuntimeException("Object '" +
                    schemaName.names.get(index) + "' not found");
            }
        }
        return subSchema;
    }

    /**
     * Looks up the part at index in the given schema; the index must be within names because it is
     * read without a bounds check. A found table's own name replaces that part when
     * replaceOriginal is true.
     */
    public static TalrotixTable resolveTable(SqlIdentifier tableName, int index,
            TalrotixSchema schema, boolean throwError, boolean replaceOriginal)
    {
        TalrotixTable table = (TalrotixTable) schema.getTable(tableName.names.get(index));
        if (table != null)
        {
            if (replaceOriginal)
            {
                tableName.assignNamesFrom(tableName.setName(
                        index, table.getTableName()));
            }
        }
        else
        {
            if (throwError)
            {
                throw new RuntimeException("Object '" +
                    tableName.names.get(index) + "' not found");
            }
        }
        return table;
    }

    /**
     * Turns a dotted identifier into a TalrotixTable, loading its metadata first when
     * layoutSchemas is true. ROOT and TALROTIX parts reset the search to the root, every other
     * non-last part is looked up as a root sub-schema, and the last part as a table there.
     * Example: TALROTIX.s.t resets to root, moves to s, and finds t in s.
     */
    public static TalrotixTable resolveIdentifier(SqlIdentifier identifier,
            TalrotixSchema rootSchema, boolean throwError,
            boolean replaceOriginal, boolean layoutSchemas)
    {
        TalrotixTable table;
        String defaultSchema = rootSchema.getQueryPlanner().getPlannerSettings().getDefaultSchema();

        // Call layout schema here
        if(layoutSchemas)
        {
            List<SqlIdentifier> tablesList = new ArrayList<SqlIdentifier>();
            tablesList.add(identifier);
            layoutSchemas(tablesList, new ArrayList<SqlIdentifier>(),
                rootSchema.getQueryPlanner().getCatalogSchema(), rootSchema, rootSchema.getQueryPlanner().getEndpointOptions());
        }

        // use the default schema, falling back to the root schema
        TalrotixSchema dfltSchema = (TalrotixSchema)rootSchema.getSubSchema(defaultSchema);
        // When the default schema is not registered, the root schema is used in its place.
        if (null == dfltSchema)
        {
            dfltSchema = rootSchema;
        }

        Integer size = identifier.names.size();
        // A bare name is tried in the root schema, then ITER in SYSTEM, then the default schema.
        // Only the default-schema lookup throws when throwError is true.
        if (identifier.names.size() == 1)
        {
            table = resolveTable(identifier, 0, rootSchema, false, replaceOriginal);
            if (null != table)
            {
                return table;
            }
            // iterator table hint
            if (identifier.toString().equalsIgnoreCase("iter"))
            {
                TalrotixSchema systemSchema = (TalrotixSchema)rootSchema.getSubSchema("SYSTEM");
                table = resolveTable(identifier, 0, systemSchema, false, replaceOriginal);
                if (null != table)
                {
                    return table;
                }
            }
        }
        TalrotixSchema currentSchema = dfltSchema;
        // Non-last parts are always looked up among the root's direct sub-schemas, so a.b.t looks
        // for both a and b directly under the root.
        for (Integer index = 0; index < size; index++)
        {
            // ROOT, TALROTIX and "*" reset the search to the root schema and are otherwise
            // skipped.
            if (identifier.names.get(index).equalsIgnoreCase("ROOT")
                || identifier.names.get(index).equalsIgnoreCase("TALROTIX")
                || identifier.names.get(index).equalsIgnoreCase("*"))
            {
                currentSchema = rootSchema;
                continue;
            }

            // this is the last term. try to find a table/object with this name
            // in the current schema
            if (index == size - 1)
            {
                table = resolveTable(identifier, index, currentSchema, false, replaceOriginal);
                if (table == null && throwError)
                {
                    throw new RuntimeException("Couldn't find the table '" + identifier.names.get(index) + "'");
                }
                return table;
            }

            // this is not the last term. try to find a schema with this name
            // in the root schema
            TalrotixSchema subSchema = resolveSchema(identifier, index, rootSchema, false, replaceOriginal);
            if (null != subSchema)
            {
                currentSchema = subSchema;
            }
            else
            {
                // A missing schema part ends resolution: with s.t and no s, this either throws
                // "Couldn't find the object 's'" or returns null.
                if (throwError)
                {
                    throw new RuntimeException("Couldn't find the object '" + identifier.names.get(index) + "'");
                }
                return null;
            }
        }
        // Reached only when every part is ROOT, TALROTIX or "*", or the name has no parts.
        return null;
    }

    /**
     * An exact match wins. Otherwise the lookup succeeds only when exactly one column matches
     * ignoring case. Example: columns "Id" and "ID" with request "id" give two matches, so "id" is
     * returned unchanged. A null table also returns the request unchanged.
     */
    public static String getResolvedColumn(TalrotixTable table,
        Planner planner, String columnName)
    {
        if (table != null)
        {
            RelDataType tableRowType = table.getRowType(planner.getTypeFactory());
            List<String> possibleMatches = new ArrayList<>();
            // First pass: find a case sensitive match, collecting case insensitive ones
            for (String column : tableRowType.getFieldNames())
            {
                if (columnName.equals(column))
                {
                    return column;
                }
                if (columnName.equalsIgnoreCase(column))
                {
                    possibleMatches.add(column);
                }
            }
            // Second pass: if there's only one possible match, return it.
            if (possibleMatches.size() == 1)
            {
                return possibleMatches.get(0);
            }
        }
        return columnName;
    }

    /**
     * Joins the parts with dots and prints each empty part as "*", the form Calcite uses for a
     * star. Example: ["s", ""] gives "s.*", and zero parts give "".
     */
    public static String getIdentifierNameAsString(SqlIdentifier identifier)
    {
        List<String> list = identifier.names;
        int max = list.size() - 1;
        switch (max) {
        case -1:
            return "";
        case 0:
            return list.get(0).isEmpty() ? "*" : list.get(0);
        default:
            StringBuilder buf = new StringBuilder();
            // The loop has no exit condition of its own; it ends through the return when i reaches
            // the last part.
            for (int i = 0; ; i++) {
                if (list.get(i).isEmpty()) {
                    buf.append("*");
                } else {
                    buf.append(list.get(i));
                }
                if (i == max) {
                    return buf.toString();
                }
                buf.append(".");
            }
        }
    }
}
