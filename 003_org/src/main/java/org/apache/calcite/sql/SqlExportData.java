/*
 * Builds the plan for EXPORT DATA, which either writes a table's records or query results to
 * external files, or exports query metrics. The constructor reads the remote query text and
 * renames some option keys in place. validate() must run first, because it stores the root schema
 * that getExecutionPlan() uses. When a local subquery is given, getExecutionPlan() first plans a
 * CREATE TABLE of its results into a temporary table. It then adds either an ExportRecordsOp or a
 * metrics export operator, fed by the last operator before it. Finally it adjusts the clear list
 * so the temporary table and its inputs are dropped after the export runs.
 */
package org.apache.calcite.sql;

import com.google.common.collect.ImmutableList;
import com.midadex.MidaDexException;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixQueryPlanner;
import com.talrotix.planner.catalog.TalrotixSchema;
import com.talrotix.planner.catalog.NameUtils;
import com.talrotix.planner.utils.MVUnderConstructionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.calcite.parser.ParseException;
import org.apache.calcite.rel.rel2endpointop.CreateProjectionOp;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.ExportRecordsOp;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.rel.rel2endpointop.SetOp;
import org.apache.calcite.sql.ddl.DirectSqlNodeExecution;
import org.apache.calcite.sql.ddl.create.SqlCreateTable;
import org.apache.calcite.sql.dialect.CalciteSqlDialect;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.pretty.SqlPrettyWriter;
import org.apache.calcite.tools.Planner;
import org.apache.calcite.tools.RelConversionException;
import org.apache.calcite.tools.ValidationException;

public class SqlExportData extends SqlCall implements DirectSqlNodeExecution {

    public static final SqlSpecialOperator OPERATOR = new SqlSpecialOperator("EXPORT DATA", SqlKind.OTHER);

    // Operands
    private final SqlIdentifier tableName;
    /**
     * Changed in place by the constructor, getExecutionPlan() and validate(), so the caller's map
     * must allow changes.
     */
    private final Map<String, String> copyTableOptions;
    private final List<String> externalFilePaths;
    /**
     * Set only by validate(); getExecutionPlan() reads it without checking for null.
     */
    private TalrotixSchema rootSchema;
    private final SqlNode localQuery;
    /**
     * Stays null unless queryOrWhere is given; it is passed unchanged to ExportRecordsOp.
     */
    private String remoteQuery;
    private final SqlNode condition;
    private final boolean isMetricsExport;


    public SqlExportData(
            SqlParserPos pos,
            boolean isMetricsExport,
            SqlIdentifier table,
            SqlNode unprocessedSubquery,
            SqlNode queryOrWhere,
            SqlNode condition,
            List<String> externalFilePaths,
            Map<String, String> copyTableOptions
            ) {
        super(pos);
        this.isMetricsExport = isMetricsExport;
        tableName = table;
        localQuery = unprocessedSubquery;
        this.condition = condition;
        this.externalFilePaths = externalFilePaths;
        this.copyTableOptions = copyTableOptions;

        // queryOrWhere must be a SqlLiteral, or the cast fails.
        if(queryOrWhere != null) remoteQuery = ((SqlLiteral)queryOrWhere).getValueAs( String.class ); // query text to run remotely


        // Maps user-facing keys to the names the export operators read; for example,
        // columns_to_load=a,b becomes columns_to_export=a,b. The file_type key is renamed to
        // format only for metrics export.
        Map<String, String> keyMap = new HashMap<>();
        keyMap.put("text_header_property_delimiter", "talrotix_header_delimiter");
        keyMap.put("columns_to_load", "columns_to_export");
        if(isMetricsExport) keyMap.put("file_type","format");
        for(Map.Entry<String, String> entry: keyMap.entrySet()){
            if(copyTableOptions.containsKey(entry.getKey())) {
                // If both the old and new keys are present, the old key's value overwrites the new
                // one.
                copyTableOptions.put(entry.getValue().toString(), copyTableOptions.get(entry.getKey()));
                copyTableOptions.remove(entry.getKey()); //remove original key
            }
        }
    }

    @SuppressWarnings("nullness")
    @Override
    public SqlOperator getOperator()
    {
        return OPERATOR;
    }

    @Override
    public List<SqlNode> getOperandList()
    {
        return null;
    }


    @Override
    public void unparse( SqlWriter writer, int leftPrec, int rightPrec ) {
    }

    /**
     *
     * @return plan exporting the table or the query results, or the query metrics
     */
    @Override
    public ExecutionPlan getExecutionPlan() throws ParseException, SqlParseException, ValidationException,
            RelConversionException, MidaDexException, MVUnderConstructionException {

        ArrayList<EndpointOperator> relList = new ArrayList<EndpointOperator>();
        String finalTableName = null;
        String schemaName = null;
        // Read before the branch, though only a one-part table name uses it.
        String defaultSchema = rootSchema.getQueryPlanner().getPlannerSettings().getDefaultSchema();
        ExecutionPlan currentExecutionPlan = null;
        if( tableName != null ) {
            // The last two parts are taken as schema and table, so db.s.t gives schema s and table
            // t.
            if (tableName.names.size() > 1) {
                finalTableName = tableName.names.get(tableName.names.size() - 1);
                schemaName = tableName.names.get(tableName.names.size() - 2);
            } else {
                finalTableName = tableName.toString();
                schemaName = defaultSchema;
            }
        }else if (localQuery != null){ //if not exporting table, probably exporting from query, so first job is rel2endops
            TalrotixQueryPlanner queryPlanner =  rootSchema.getQueryPlanner();
            // The random suffix comes from nextInt(1, Integer.MAX_VALUE - 1), so it lies between 1
            // and Integer.MAX_VALUE - 2.
            schemaName = "sys_sql_temp"; //no pre-defined table, so need to make up one, temporarily
            finalTableName = "ExportOp_" + ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE - 1);

            SqlIdentifier newTableName = new SqlIdentifier(ImmutableList.of(schemaName, finalTableName), SqlParserPos.ZERO);
            SqlNode sqlNodeListQueryResult= new SqlCreateTable(SqlParserPos.ZERO,
                    newTableName, null, false, false, new boolean[] {false,true, false, false, false},
                    SqlNodeList.EMPTY, SqlNodeList.EMPTY, new ArrayList<>(), new HashMap<>(), new HashMap<>(), null, null, SqlNodeList.EMPTY, localQuery);

            // The DDL handler plans CREATE TABLE ... AS localQuery, and its operators run ahead of
            // the export.
            currentExecutionPlan = queryPlanner.ddlHandler(sqlNodeListQueryResult);
            // The export reads the last operator of the DDL plan, so only that operator's forced
            // materialization is turned off.
            EndpointOperator op = currentExecutionPlan.getRelList().get(currentExecutionPlan.getRelList().size() - 1);
            // The temporary result does not need to be force-materialized
            if (op instanceof CreateProjectionOp) {
                ((CreateProjectionOp) op).setForceMaterialization(false);
            } else if (op instanceof SetOp) {
                ((SetOp) op).setForceMaterialization(false);
            }
            relList.addAll(currentExecutionPlan.getRelList());
        }

        EndpointOperator exportOp = null;
        if(isMetricsExport){ // query metrics export
            // All file paths are joined with commas into the single "filepath" option.
            if(!externalFilePaths.isEmpty()) copyTableOptions.put("filepath", String.join( ",", externalFilePaths ));
            if(condition!=null) {
                SqlPrettyWriter sqlWriter= new SqlPrettyWriter(SqlWriterConfig.of()
                        .withDialect(CalciteSqlDialect.DEFAULT)
                        .withQuoteAllIdentifiers(false));

                condition.unparse(sqlWriter, 0, 0);
                // The condition's SQL text is passed to the metrics operator as the "expression"
                // option.
                String whereString = condition.toSqlString(CalciteSqlDialect.DEFAULT).toString();
                copyTableOptions.put("expression", whereString);
            }
            // The input is the last operator so far, or null when there is no subquery plan.
            exportOp = GenericEndpointOps.exportQueryMetrics( 0,
                    relList.size()>0?relList.get(relList.size()-1):null,
                    copyTableOptions, false );
            relList.add(exportOp);
        }else { //regular export
            // The target is named as "schema.table", which is either the resolved table or the
            // temporary one.
            exportOp = new ExportRecordsOp( 0,
                    relList.size()>0?relList.get(relList.size()-1):null,
                    schemaName + "." + finalTableName,
                    remoteQuery,
                    externalFilePaths,
                    copyTableOptions,
                    false
            );
            relList.add(exportOp);
        }

        // Only a subquery export has a plan to merge and a temporary table to clear.
        if(currentExecutionPlan!=null) {
            currentExecutionPlan.getClearTableList().add(ImmutableList.of(schemaName + "." + finalTableName));
            // If the export's input is not materialized, it still needs the tables queued for
            // clearing one step earlier. Those tables are therefore moved to the last step.
            if(exportOp!=null && exportOp.getInput()!=null && !exportOp.getInput().isMaterialized()){
                List<List<String>> newClearTableList= new ArrayList<>();
                for(List<String> oldList: currentExecutionPlan.getClearTableList()){
                    newClearTableList.add(new LinkedList<>(oldList));
                }
                // Example: [[x],[y]] plus the temporary table T gives [[x],[y],[T]], which becomes
                // [[x],[],[T,y]]. This needs at least two lists, and copying each list into a
                // LinkedList makes them changeable.
                int size= newClearTableList.size();
                // move the items of second last to last list
                List<String> lastButOne= newClearTableList.get(size - 2);
                List<String> last= newClearTableList.get(size - 1);
                List<String> secondLastOrder= new ArrayList<>(lastButOne);
                last.addAll(secondLastOrder);
                lastButOne.clear();
                currentExecutionPlan.setClearTableList(newClearTableList);
            }

            // Keeps the DDL plan's clear, base-table and base-view lists and its logical plan, but
            // uses the full relList that ends with the export.
            return new ExecutionPlan(rootSchema.getQueryPlanner().getQuery(), relList, currentExecutionPlan.getClearTableList(), currentExecutionPlan.getBaseTableList(),
                    currentExecutionPlan.getBaseViewList(), new ArrayList<>(),
                    getStatementKind(), currentExecutionPlan.getLogicalPlan(), currentExecutionPlan.getLogicalPlan(),null, currentExecutionPlan.isParametrized());
        }
        // Reached for table exports, which need no clearing.
        return  ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    /**
     * @return SqlSpecialOperator get StatementKind
     */
    @Override
    public String getStatementKind()
    {
        return OPERATOR.getName();
    }

    /**
     * Validate SqlExportData
     * @param rootSchema RootSchema
     * @param planner Planner
     */
    @Override
    public void validate( TalrotixSchema rootSchema, Planner planner ) {
        // Kept for getExecutionPlan(), which needs the query planner and settings.
        this.rootSchema= rootSchema;
        if (tableName !=null) { //resolve the table name provided
            // resolveNewObject is used here instead of resolveObject; a subquery export skips this
            // step.
            NameUtils.resolveNewObject(tableName, rootSchema, false);
        }

        NameUtils.resolveOptions( copyTableOptions, rootSchema );
    }



}
