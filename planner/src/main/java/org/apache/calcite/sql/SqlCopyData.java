/*
 * Builds the one-operator plan for COPY DATA, which loads external files into a table or imports a
 * dashboard. validate() must run first, because it stores the root schema and resolves the target
 * table and the options. getExecutionPlan() then merges settings from the planner into the option
 * maps. It builds either a dashboard import operator or an InsertRecordsFromFilesOrQueryOp and
 * wraps it in a plan.
 */
package org.apache.calcite.sql;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.NameUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.ImportRevealDashboardOp;
import org.apache.calcite.rel.rel2endpointop.InsertRecordsFromFilesOrQueryOp;
import org.apache.calcite.sql.ddl.DirectSqlNodeExecution;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlCopyData extends SqlCall  implements DirectSqlNodeExecution
{
    public static final SqlSpecialOperator OPERATOR = new SqlSpecialOperator("COPY DATA", SqlKind.OTHER);

    // Operands
    private final boolean is_dashboard;

    /**
     * Set only by validate(); getExecutionPlan() reads it without checking for null.
     */
    private TalrotixSchema rootSchema;
    private final SqlIdentifier tableName; //if tableName, load to table
    private final List<String> externalFilePaths;
    private final Map<String, String> copyTableOptions;
    /**
     * getExecutionPlan() may add wal_sync_policy to this map, so it must allow changes.
     */
    private final Map<String, String> createTableOptions;

    public SqlCopyData(
            SqlParserPos pos,
            SqlIdentifier table,
            List<String> externalFilePaths,
            Map<String, String> copyTableOptions,
            Map<String, String> createTableOptions,
            boolean is_dashboard) {
        super(pos);
        this.tableName = table;
        this.copyTableOptions = copyTableOptions;
        this.createTableOptions = createTableOptions;
        this.externalFilePaths = externalFilePaths;
        this.is_dashboard = is_dashboard;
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

    /**
     * @return load table plan
     */
    @Override
    public ExecutionPlan getExecutionPlan() {

        ArrayList<EndpointOperator> relList= new ArrayList<EndpointOperator>();
        String finalTableName= null;
        String schemaName= null;

        String defaultSchema= rootSchema.getQueryPlanner().getPlannerSettings().getDefaultSchema();
        EndpointOperator loadFromFilesOp;
        // The session's WAL sync flush method is copied into the create-table options only when it
        // is neither null nor empty.
        String wal_sync_policy = rootSchema.getQueryPlanner().getPlannerSettings().getWalSyncFlushMethod();
        if(wal_sync_policy != null && !wal_sync_policy.isEmpty()) {
            createTableOptions.put("wal_sync_policy", wal_sync_policy);
        }

        // The last two name parts are taken as schema and table; a one-part name uses the default
        // schema.
        if( tableName != null && tableName.names.size() > 1 )
        {
            finalTableName= tableName.names.get( tableName.names.size() - 1 );
            schemaName= tableName.names.get( tableName.names.size() - 2 );
        }else {
            finalTableName= tableName.toString();
            schemaName= defaultSchema;
        }

        if(is_dashboard){
            // The dashboard import gets only the bare table name, and gets copyTableOptions
            // without the planner settings applied below.
            loadFromFilesOp=  new ImportRevealDashboardOp( 0, null, finalTableName, externalFilePaths, copyTableOptions );
        }
        else{

            // This setting overwrites any truncate_strings value given by the user.
            if(rootSchema.getQueryPlanner().getPlannerSettings().isTruncateStrings()){
                copyTableOptions.put("truncate_strings","true");
            }

            // These two settings are added only when the key is absent, so an explicit option
            // given in the statement wins.
            if(rootSchema.getQueryPlanner().getPlannerSettings().isUpdateOnExistingPk() && !copyTableOptions.containsKey("update_on_existing_pk")){
                copyTableOptions.put("update_on_existing_pk","true");
            }
            if(rootSchema.getQueryPlanner().getPlannerSettings().isIgnoreExistingPk() && !copyTableOptions.containsKey("ignore_existing_pk")){
                copyTableOptions.put("ignore_existing_pk","true");
            }

            // The target is named "schema.table".
            loadFromFilesOp=  new InsertRecordsFromFilesOrQueryOp( 0, null, schemaName+"."+finalTableName,
                    externalFilePaths, createTableOptions, copyTableOptions, false, false );
        }
        relList.add( loadFromFilesOp );
        // The plan holds this single operator.
        return ExecutionPlan.of( relList, ImmutableList.of(), getStatementKind() );
    }

    /**
     * @return SqlSpecialOperator get StatementKind
     */
    @Override
    public String getStatementKind()
    {
        return this.getOperator().getName();
    }

    /**
     * Validate SqlCopyData
     * @param rootSchema RootSchema
     * @param planner Planner
     */
    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        // The target is resolved as an existing table, even for a dashboard import.
        this.rootSchema = rootSchema;
        NameUtils.resolveObject(tableName, rootSchema, object_info_kind.table, false );
        NameUtils.resolveOptions( copyTableOptions, rootSchema );
    }
}

// End SqlCopyData.java
