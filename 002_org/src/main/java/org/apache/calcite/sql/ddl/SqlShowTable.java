/*
 * Represents SHOW CREATE TABLE/VIEW statements and their DESCRIBE forms, covering tables, views
 * and schemas. validate resolves the identifier against the root schema and decides whether it
 * names a table or a schema. It rejects a mismatch with the requested kind, fixes the qualified
 * name and registers a table-read access for it. getExecutionPlan then builds a single ShowTableOp
 * from the resolved name and flags and chooses the result columns. validate must run first,
 * because finalQualifiedName and rootSchema are only set there.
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
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlShowTable extends SqlDdl implements DirectSqlNodeExecution {
	public final SqlIdentifier tableName;
	/**
	 * The kind flags are not final because validate rewrites isTable and isSchema once it knows
	 * what the name resolves to.
	 */
	boolean isTable;
	boolean isView;
	boolean isSchema;
	boolean isDescribe;

	private final Map<String, String> optionsMap;
	/**
	 * Starts as the identifier text, and validate replaces it with the resolved table or schema
	 * name, or with a rebuilt wildcard name.
	 */
	String finalQualifiedName;
	TalrotixSchema rootSchema;

	public SqlShowTable(SqlParserPos pos, SqlIdentifier tableName, boolean isTable, boolean isView, boolean isSchema,
			boolean isDescribe, SqlNodeList optionsNode) {
		// The operator name is SHOW CREATE VIEW whenever isTable is false, including schema
		// requests. getStatementKind reports this name.
		super(new SqlSpecialOperator((isTable) ? "SHOW CREATE TABLE" : "SHOW CREATE VIEW", SqlKind.DESCRIBE_TABLE), pos);
		this.tableName   = tableName;
		this.isTable     = isTable;
		this.isView      = isView;
		this.isSchema    = isSchema;
		this.isDescribe  = isDescribe;
		this.optionsMap  = PlannerUtils.getMapOptions(optionsNode, true);
	}

	@Override
	public List<SqlNode> getOperandList() {
		return ImmutableList.of(tableName);
	}

	@Override
	public String getStatementKind() {
		return getOperator().getName();
	}

	@Override
	public ExecutionPlan getExecutionPlan() {
		List<EndpointOperator> relList = new ArrayList<EndpointOperator>();
		// Operator id 0 with no input. The name and kind flags are the values left by validate.
		EndpointOperator showTableOp = new ShowTableOp(0, null, finalQualifiedName, "",
				isTable, isView, isSchema,
				isDescribe, optionsMap);
		relList.add(showTableOp);

		RelDataType finalRowtype = null;

		// Create the result row metadata
		List<String> columnNames = new ArrayList<String>();

		// obtain the result metadata
		if (isDescribe) {
			// DESCRIBE CREATE TABLE or DESCRIBE CREATE SCHEMA
			if (isSchema)
				columnNames = ImmutableList.of("Set_name");
			else
				columnNames = ImmutableList.of("Col_num", "Name", "Null?", "Type");
		}

		// Without DESCRIBE the column list stays empty and isDescribe is false. DESCRIBE of a
		// schema gives one column, and DESCRIBE of anything else gives four.
		finalRowtype = PlannerUtils.getDescribeRowType(rootSchema, isDescribe, columnNames, "DDL");

		return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind(),finalRowtype);
	}

	// Resolves the table, view or schema name, used for Direct Execution
	@Override
	public void validate(TalrotixSchema rootSchema, Planner planner) {
		this.rootSchema=rootSchema;
		List<SqlIdentifier> tableNames = new ArrayList<SqlIdentifier>();
		String errorMsg = "";
		tableNames.add(tableName);
		// Temporary table names are substituted in the identifier before its parts are read below.
		NameUtils.replaceTempTableNames(tableNames, rootSchema.getQueryPlanner().getPlannerSettings());
		String finalTableName = null, finalSchemaName = null;
		// This is the fallback name, kept when neither a table nor a schema is found.
		finalQualifiedName = NameUtils.getIdentifierNameAsString(tableName);
		TalrotixSchema schema = null;
		TalrotixTable table = null;

		// For a multi-part name the last part is the table and the one before it is the schema, so
		// a.b.c gives table c and schema b.
		if(tableName != null && tableName.names.size() > 1)
		{
			finalTableName = tableName.names.get(tableName.names.size()-1);
			finalSchemaName = tableName.names.get(tableName.names.size()-2);
		}
		else
		{
			finalTableName = tableName.toString();
		}
		// A wildcard in the table or schema part skips resolution. The name is rebuilt instead, so
		// s.* becomes "s.*" and a bare * stays "*".
		if (!finalTableName.equals("*")
		&& (finalSchemaName == null || !finalSchemaName.equals("*")))
		{
			// The last argument is true only when no schema part was given, which lets an
			// unqualified name match a temporary table.
			table = NameUtils.resolveIdentifier(
					tableName,
					rootSchema,
					false,
					true,
					finalSchemaName == null); // if no schema given, allow temporary tables
			if (table != null) 
			{
				// The name resolved to a table, so a schema request is an error.
				if (isSchema)
				{
					errorMsg = finalTableName+" is not a SCHEMA";
				}
				else if ((isView && (!table.isMaterializedView() && !table.isLogicalView())))
				{
					errorMsg = finalTableName+" is not a VIEW";
				}
				else if ((isTable && (table.isMaterializedView() || table.isLogicalView())))
				{
					errorMsg = finalTableName+" is not a TABLE";
				}
				// Any resolved object, view included, is handled as a table from here on, under
				// the table's own qualified name.
				isTable = true;
				finalQualifiedName = table.getQualifiedTableName();
			}
			else if(tableName.names.size() == 1) {
				schema = (TalrotixSchema) rootSchema.getSubSchema(finalTableName);
				if(schema != null && finalSchemaName == null) {

					// A schema was found but a view or table was asked for, which gives a message
					// such as "x is not a TABLE".
					if(schema != null && (isView || isTable)) {
						errorMsg = finalTableName+" is not a"+((isView) ? " VIEW" : " TABLE");
					}
					else {
						// The request becomes a schema request under the schema's own name.
						isSchema = true;
						finalQualifiedName = schema.getSchemaName();
					}
				}
			}
		}
		else {
			if (finalSchemaName != null && !finalSchemaName.isEmpty()) {
				finalQualifiedName = finalSchemaName + "." + finalTableName;
			} else {
				finalQualifiedName = finalTableName;
			}
		}
		// Errors are collected during the checks and thrown only once all of them have run, so the
		// access below is never registered for a rejected name.
		if(errorMsg.length() > 0)
			throw new RuntimeException(errorMsg);
		// Schemas and names containing a wildcard are not registered as a table read.
		if(!isSchema && !finalQualifiedName.contains("*"))
			rootSchema.getQueryPlanner().addQueryObject(
					finalQualifiedName,
					new base_table_info(object_info_kind.table, finalQualifiedName,ImmutableList.of(PlannerUtils.TABLE_READ)));
	}

}
