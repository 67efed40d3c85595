/*
 * Represents SHOW or DESCRIBE of a table, view or schema as a directly executed DDL node. validate
 * resolves the identifier against the root schema and decides whether it names a table, view or
 * schema. It raises an error on a mismatch with the requested kind, fixes the qualified name to
 * show, and registers a table-read query object unless the target is a schema or a wildcard name.
 * getExecutionPlan then wraps that name and the kind flags in one ShowTableOp and picks result
 * columns from the describe and schema flags. validate must run first, because it sets
 * finalQualifiedName and rootSchema and may set isTable or isSchema.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.base_table_info;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.TalrotixTable;
import com.talrotix.planner.NameUtils;
import com.talrotix.planner.PlannerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.ShowTableOp;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlShowTable extends SqlDdl implements DirectSqlNodeExecution {
    public final SqlIdentifier tableName;
    /**
     * The kind flags come from the parser and may all be false; validate can later set isTable or
     * isSchema once the name is resolved.
     */
    boolean isTable; 
    boolean isView; 
    boolean isSchema; 
    boolean isDescribe;
    private final Map<String, String> optionsMap;
    /**
     * Null until validate runs. It then holds the resolved qualified name or a wildcard form such
     * as s.*.
     */
    String finalQualifiedName;

    // set in validate()
    TalrotixSchema rootSchema;

    public SqlShowTable(SqlParserPos pos, SqlIdentifier tableName, 
            boolean isTable, boolean isView, boolean isSchema, boolean isDescribe, SqlNodeList optionsNode) {
        // The operator name, and so getStatementKind, is SHOW CREATE TABLE only when isTable is
        // set at construction. Otherwise it is SHOW CREATE VIEW, including for schema and DESCRIBE
        // requests.
        super(new SqlSpecialOperator((isTable ? "SHOW CREATE TABLE" : "SHOW CREATE VIEW"), SqlKind.DESCRIBE_TABLE), pos);
        this.tableName = tableName;
        this.isTable = isTable;
        this.isView = isView;
        this.isSchema = isSchema;
        this.isDescribe = isDescribe;

        optionsMap = PlannerUtils.getMapOptions(optionsNode, true);
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(tableName);
    }

	@Override
	public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {
        writer.keyword((isDescribe ? "DESCRIBE" : "SHOW"));
        if(isTable)
            writer.keyword("TABLE");
        else if(isView)
            writer.keyword("VIEW");
        else if(isSchema)
            writer.keyword("SCHEMA");
        
        tableName.unparse(writer, 0,  0);

        // Options are written only when no TABLE, VIEW or SCHEMA keyword was emitted.
        if(!(isTable || isView || isSchema) )
            TalrotixUnparseUtils.unparseWithOptions(writer, optionsMap);
    
	}

	@Override
	public String getStatementKind() {
		return getOperator().getName();
	}

    public boolean isTableRequest()
    {
        return isTable;
    }

    public boolean isSchemaRequest()
    {
        return isSchema;
    }
    
    public boolean isViewRequest()
    {
        return isView;
    }

    public boolean isDescribeRequest()
    {
        return isDescribe;
    }


    
    public String getCatalogName() {
        // Null when no catalog_name option was given.
        return optionsMap.get("catalog_name");
    }
    
	@Override
	public ExecutionPlan getExecutionPlan() {
		List<EndpointOperator> relList = new ArrayList<>();
		// Uses the name fixed by validate, not tableName as written.
		EndpointOperator showTableOp = new ShowTableOp(0, null, finalQualifiedName, "", isTable, isView, isSchema, isDescribe, optionsMap);
		relList.add(showTableOp);

		List<String> columnNames = new ArrayList<String>();
		RelDataType finalRowtype = null;

        // empty when isDescribe is false
        if(isDescribe ) {
            // A schema describe returns one Set_name column; any other describe returns column
            // number, name, nullability and type.
            if(isSchema)
                columnNames = ImmutableList.of("Set_name");
            else
                columnNames = ImmutableList.of("Col_num", "Name", "Null?", "Type");
        }

        finalRowtype = PlannerUtils.getDescribeRowType(rootSchema, isDescribe, columnNames, "DDL");
		return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind(), finalRowtype);
	}
    
    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {

        this.rootSchema = rootSchema;


        List<SqlIdentifier> tableNames = new ArrayList<>();
        String errorMsg = "";

        tableNames.add(tableName);
        // Checks the raw identifier against the planner settings before any resolution takes
        // place.
        NameUtils.checkTempTableNames( tableNames, rootSchema.getQueryPlanner().getPlannerSettings());
        

        String finalTableName = null;
        String finalSchemaName = null;

        finalQualifiedName = NameUtils.getIdentifierNameAsString(tableName);

        TalrotixSchema schema = null;
        TalrotixTable table  = null;

        // Only the last two parts are used: for db.s.t the table is t and the schema is s. A
        // single-part name has no schema part, so finalSchemaName stays null.
        if((tableName != null) && (tableName.names.size() > 1)) {
            finalTableName = tableName.names.get(tableName.names.size() - 1);
            finalSchemaName  = tableName.names.get(tableName.names.size() - 2);
        }
        else
            finalTableName = tableName.toString();
        
        // To handle show table or view statements with *
        if((finalTableName.equals("*")) || ((finalSchemaName != null) && (finalSchemaName.equals("*")))) {
                // A wildcard skips resolution. For example s.* gives s.* and * gives *, and the
                // contains("*") check at the end keeps these names out of the query objects.
                if((finalSchemaName != null) && (!finalSchemaName.isEmpty())) {
                    finalQualifiedName = finalSchemaName+"."+finalTableName;
                }
                else {
                    finalQualifiedName = finalTableName;
                }
                
        }
        else {
            // The last flag is true only for single-part names. A null result reaches the schema
            // lookup below only when the name has one part; a multi-part name that does not
            // resolve sets no error here.
            table = NameUtils.resolveIdentifier(tableName, rootSchema, false, true, finalSchemaName == null);
            if(table != null) {
    
                // The checks run in this order, so a SCHEMA request against a table reports only
                // the SCHEMA error. Both materialized and logical views count as views.
                if(isSchema)
                    errorMsg = (finalTableName + " is not a SCHEMA");
                else if(isView && !(table.isMaterializedView()) && !(table.isLogicalView()) )
                    errorMsg = finalTableName + " is not a VIEW";
                else if(isTable && (table.isMaterializedView() || table.isLogicalView()) )
                    errorMsg = finalTableName + " is not a TABLE";

                // Any resolved object, views included, is marked as a table for the plan. Its
                // qualified name replaces the one taken from the identifier; if an error message
                // was set, it is thrown below before this matters.
                isTable = true;
                finalQualifiedName = table.getQualifiedTableName();
            }
            else if(tableName.names.size() == 1) {
                // Only a single-part name is looked up as a schema. When no such subschema exists
                // nothing changes, so the name is shown as written and is still registered as a
                // table read.
                schema = (TalrotixSchema) rootSchema.getSubSchema(finalTableName);
                if((schema == null) || (finalSchemaName != null)) {
                    // not schema or table
                }
                else {
                    if((schema != null) && (isView || isTable))
                        errorMsg = finalTableName +  " is not a" + (isView ?  " VIEW" : " TABLE");
                    else {
                        // A bare schema name given without the TABLE or VIEW keyword becomes a
                        // schema request, even when the SCHEMA keyword was not used.
                        isSchema = true;
                        finalQualifiedName = schema.getSchemaName();
                    }
                }
            }
        }

        // Every mismatch is raised here, after all the branches, so no query object is added for
        // it.
        if (errorMsg.length() > 0)
            throw new RuntimeException(errorMsg);
        
        
        // If * is not used then add query object 
        if(! isSchema && !finalQualifiedName.contains("*") ) {
            // Registers a read of the target with the query planner; schemas and wildcard names
            // are left out.
            rootSchema.getQueryPlanner().addQueryObject(finalQualifiedName, 
                                                    new base_table_info(object_info_kind.table, finalQualifiedName, 
                                                                    ImmutableList.of(PlannerUtils.TABLE_READ)));
        }
    }


}
