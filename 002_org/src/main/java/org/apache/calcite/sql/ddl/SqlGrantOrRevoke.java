/*
 * Turns a parsed GRANT or REVOKE statement into a single endpoint operator call. `validate` must
 * run before `getExecutionPlan`. It resolves the target into `m_object_name`. For table or schema
 * targets with a column list or condition, it also builds and plans a probe SELECT over the
 * target, then reads back the column expressions into `m_columns` and the condition into
 * `m_sql_where_expression` and `m_filter_expression`. `getExecutionPlan` then puts those strings
 * into an options map and passes them to a `GrantOrRevokeOp` with the principal, object name,
 * object type and permission.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.ShowSqlProcResponse;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixQueryPlanner;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.TalrotixTable;
import com.talrotix.planner.MetadataUtils;
import com.talrotix.planner.NameUtils;
import com.talrotix.planner.utils.MVUnderConstructionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.prepare.KineticaPlannerImpl;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.rel2endpointop.EndpointOpUtil;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GetRecordsByColumnOp;
import org.apache.calcite.rel.rel2endpointop.GrantOrRevokeOp;
import org.apache.calcite.rel.rel2sql.RelToSqlConverter;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.dialect.BigQuerySqlDialect;
import org.apache.calcite.sql.dialect.CalciteSqlDialect;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.pretty.SqlPrettyWriter;
import org.apache.calcite.tools.Planner;
import org.apache.calcite.tools.RelConversionException;
import org.apache.calcite.tools.ValidationException;

public class SqlGrantOrRevoke extends SqlDdl implements DirectSqlNodeExecution {

	/**
	 * Chooses between REVOKE and GRANT for the operator name and the statement kind, and is passed
	 * to the endpoint operator as its revoke flag.
	 */
	public final boolean m_is_revoke;
	public String m_permission;
	public final SqlIdentifier m_role_name;
	public SqlIdentifier m_object;
	public final SqlIdentifier m_principal;
	
	/**
	 * Raw parse nodes for the optional row condition and column list; only the table/schema branch
	 * of `validate` reads them.
	 */
	private final SqlNode m_condition;
	private final SqlNodeList m_columns_list;
	
	/**
	 * Derived by `validate`. `m_filter_expression` stays null unless the condition's plan has
	 * exactly one operator.
	 */
	private String m_filter_expression;
	private String m_sql_where_expression;
	private String m_columns;
	/**
	 * Resolved target name sent to the endpoint; null until `validate` assigns it, and a CREATE
	 * grant with no object leaves it null.
	 */
	private String m_object_name;
	private final String m_object_type;
	private boolean m_with_grant_option;
	
	
	/** Creates a SqlGrantOrRevoke. */
	public SqlGrantOrRevoke(SqlParserPos pos, boolean is_revoke, String permission, SqlIdentifier role_name, 
			SqlIdentifier object, SqlIdentifier principal, SqlNode condition, SqlNodeList columns_list,
			String object_type, boolean with_grant_option) {
		super(new SqlSpecialOperator(
                is_revoke ? "REVOKE" : "GRANT",
                SqlKind.OTHER_DDL), pos);
		
		this.m_is_revoke = is_revoke;
		this.m_permission = permission;
		this.m_condition = condition;
		this.m_columns_list = columns_list;
		this.m_role_name = role_name;
		this.m_object = object;
		this.m_principal = principal;
		// Starting these at empty rather than null lets `validate` append with `+=` and lets
		// `getExecutionPlan` call `isEmpty` without a null check.
		m_columns = "";
		m_sql_where_expression = "";
		this.m_object_type = object_type;
		this.m_with_grant_option = with_grant_option;
	}

	@Override    
	public List<SqlNode> getOperandList() {
		// Only the principal is exposed as an operand.
		return ImmutableList.of(m_principal);
	}

	@Override
	public String getStatementKind() {
		// For example, a revoke of select on a table gives "REVOKE TABLE SELECT".
		String statement_kind = this.m_is_revoke ? "REVOKE " : "GRANT ";
		return (statement_kind + m_object_type + " " + m_permission).toUpperCase(); 
	}

	@Override
	public ExecutionPlan getExecutionPlan() {
		Map<String,String> options = new HashMap<String, String>();
		// Column and filter options apply only to table and schema targets; other object types can
		// carry at most `with_grant_option`.
		if(m_object_type.equalsIgnoreCase("table") || m_object_type.equalsIgnoreCase("schema") ) {
			// Columns are sent only when a column list was parsed and `validate` produced text for
			// it.
			if(m_columns_list != null && this.m_columns != null && !this.m_columns.isEmpty())
				options.put("columns", this.m_columns);

			if(this.m_filter_expression != null && !this.m_filter_expression.isEmpty()) 
				options.put("filter_expression", this.m_filter_expression);
				
			if(!this.m_sql_where_expression.isEmpty())
				options.put("sql_where", this.m_sql_where_expression);
		}
		
		if(m_with_grant_option)
			options.put("with_grant_option", "true");
		
		// The single operator gets id 0; the principal is passed as its identifier text.
		EndpointOperator op = new GrantOrRevokeOp(0, m_principal.toString(), m_object_name, m_object_type, m_permission, options, m_is_revoke);
		List<EndpointOperator> relList = new ArrayList<EndpointOperator>();
		relList.add(op);

		return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());    
	}

	@Override
	public void validate(final TalrotixSchema root_schema, Planner planner) throws SqlParseException, ValidationException, RelConversionException, MVUnderConstructionException
	{
		// For CREATE, a one-part name that resolves to a schema is replaced by that schema's own
		// name; otherwise the identifier text is used as is.
		if(m_permission.equalsIgnoreCase("create"))
		{
			if(m_object != null) {
				TalrotixSchema talrotix_schema = NameUtils.resolveSchema(m_object, 0, root_schema, false, true);
				if(talrotix_schema != null && m_object.names.size() == 1)
					m_object_name = talrotix_schema.getSchemaName();
				else
					m_object_name = m_object.toString();
			}
		}
		else if((m_object != null) && (m_object_type.equalsIgnoreCase("table") || m_object_type.equalsIgnoreCase("schema"))) { 
			
			String final_schema_name = null;
			boolean is_star_present = false;
			SqlNodeList modified_column_list =  new SqlNodeList(SqlParserPos.ZERO);
			
			if(m_columns_list != null && m_columns_list.size() > 0) {
				String error_string = "";
				// A one-part identifier whose single name part is empty counts as a star.
				// Multi-part identifiers and any other expression stop the loop, and a
				// `RuntimeException` names the first bad item.
				for (SqlNode sqlNode : m_columns_list) {
					if(sqlNode instanceof SqlIdentifier) {
						if(((SqlIdentifier)sqlNode).names.size() <= 1) {
							if(((SqlIdentifier)sqlNode).names.get(0).length() == 0)
								is_star_present = true;
							else
								modified_column_list.add(sqlNode);
						}
						else {
							error_string = "Invalid column name specified: " + sqlNode;
							break;
						}	
					}
					else if((sqlNode instanceof SqlCall) && 
							(((SqlCall)sqlNode).getOperator().getName().equalsIgnoreCase("HASH") ||
							((SqlCall)sqlNode).getOperator().getName().equalsIgnoreCase("MASK") ||
							((SqlCall)sqlNode).getOperator().getName().equalsIgnoreCase("OBFUSCATE")) ) {
						modified_column_list.add(sqlNode);
					}
					else {
						error_string = "Invalid expression specified: " + sqlNode;
						break;
					}
				}
				
				if(error_string.length() > 0)
					throw new RuntimeException(error_string);
			}

			// A one-part name that resolves to a schema makes this a schema-level grant: only
			// `final_schema_name` is set, so the join at the end yields just the schema name.
			TalrotixSchema talrotix_schema = NameUtils.resolveSchema(m_object, 0, root_schema, false, true);
			if(talrotix_schema != null && m_object.names.size() == 1)
				final_schema_name = talrotix_schema.getSchemaName();
			else {
				
				List<SqlIdentifier> table_names = new ArrayList<SqlIdentifier>();
			    table_names.add(m_object);
			    
			    // Replace temporary table IDENTIFIERs with generated names
			    NameUtils.replaceTempTableNames(table_names, ((TalrotixQueryPlanner)root_schema.getQueryPlanner()).getPlannerSettings());
				
				TalrotixTable table = NameUtils.resolveIdentifier(m_object, root_schema, false, true, true);
				m_object_name = EndpointOpUtil.getQualifiedName(m_object.names, root_schema);
			      
				// If no table is found, the last two name parts become schema and object. For
				// example, a.b.c gives schema "b" and object "c", which are joined to "b.c" at the
				// end. A resolved table supplies its own qualified name instead.
				if (table == null) {
					
					if(m_object.names.size() > 1) {
						final_schema_name =  m_object.names.get(m_object.names.size() - 2);
						m_object_name = m_object.names.get(m_object.names.size() - 1);
					}
					else
						m_object_name = m_object.names.get(0);
				}	
				else
					m_object_name = table.getQualifiedTableName();

				// A probe query is planned only when a condition or column list was given, so that
				// both come back in the planner's form.
				if(m_condition != null || (m_columns_list != null && m_columns_list.size() > 0)) {
					final TalrotixQueryPlanner query_planner = (TalrotixQueryPlanner) root_schema.getQueryPlanner();
					final StringBuilder string_builder = new StringBuilder();
					boolean columns_present = true;
	
					// For example, columns a and HASH(b) with condition x > 1 on t build roughly
					// "SELECT a, HASH(b) FROM t WHERE x > 1". With no plain or function columns,
					// the constant 1 is selected and `columns_present` becomes false.
					string_builder.append("SELECT ");
					if(modified_column_list != null && modified_column_list.size() > 0) {
						final SqlPrettyWriter sql_writer = new SqlPrettyWriter(BigQuerySqlDialect.DEFAULT);
						sql_writer.setQuoteAllIdentifiers(false);
						modified_column_list.unparse(sql_writer, 0, 0);
						string_builder.append(sql_writer.toSqlString());
					}
					else {
						columns_present = false;
						string_builder.append(" 1 ");
					}		
	
					string_builder.append(" FROM ");
					string_builder.append(m_object.toString());
	
					if(m_condition != null) {
						final SqlPrettyWriter where_writer = new SqlPrettyWriter(BigQuerySqlDialect.DEFAULT);
						where_writer.setQuoteAllIdentifiers(false);
						m_condition.unparse(where_writer, 0, 0);
						// This unparsed text is a first value only; after planning it is replaced
						// by the text rebuilt from the relational tree.
						m_sql_where_expression = where_writer.toSqlString().getSql();
						string_builder.append(" WHERE ");
						string_builder.append(" " + m_sql_where_expression);
					}
					
					// The caller's planner is closed and temporary tables are switched off before
					// the probe SQL is converted through the query planner's own planner.
					planner.close();
					query_planner.getPlannerSettings().setTemporaryTablesEnabled(false);
					final RelNode rel_node = query_planner.sqlToRel((KineticaPlannerImpl) query_planner.getPlanner(), string_builder.toString());
					// The planned condition is turned back into SQL with double-quoted
					// identifiers, and a fixed quoted two-part qualifier is then removed from it.
					// If the plan has no WHERE, the result is an empty string.
					if(m_condition != null) {
						final SqlDialect dialect = new CalciteSqlDialect(SqlDialect.EMPTY_CONTEXT
								.withDatabaseProduct(SqlDialect.DatabaseProduct.CALCITE)
								.withIdentifierQuoteString("\""));
						final RelToSqlConverter converter = new RelToSqlConverter(dialect);
						final SqlNode where_node = converter.visitRoot(rel_node).asSelect().getWhere();
						String qualifiedQuery = where_node == null ? "" : where_node.toSqlString(dialect).getSql();
						qualifiedQuery = qualifiedQuery.replaceAll("\"KINETICA\".\"ROOT\".", "");
						m_sql_where_expression = qualifiedQuery;
					}
					
					// `dmlHandler` turns the tree into an execution plan. Its last operator is
					// cast to `GetRecordsByColumnOp`, whose column names and filter are read back.
					final ExecutionPlan execution_plan = query_planner.dmlHandler(rel_node);
					final GetRecordsByColumnOp endpoint_operator = (GetRecordsByColumnOp) execution_plan.getRelList().get(execution_plan.getRelList().size() - 1);
					
					if(columns_present)
					{
						// Each expression is cut at its first " AS" to drop the alias, and the
						// pieces are joined with bare commas. For example, "a AS a" and "HASH(b)
						// AS c" give "a,HASH(b)".
						final List<String> expressions_list = endpoint_operator.getColumn_names();
						int size = expressions_list.size();
						int i = 0;
						for(final String expression: expressions_list) {
							final int index = expression.indexOf(" AS");
							if(index >= 0)
								m_columns += expression.substring(0, index);
							else
								m_columns += expression;
	
							if((i+1) < size)
								m_columns += ",";
	
							i++;
						}
					}
					// The star goes first: "*, a,HASH(b)". If only * was listed, `columns_present`
					// is false and the result is just "*".
					if(is_star_present) { 
						if(m_columns.length() > 0) 
							m_columns = "*, " + m_columns;
						else
							m_columns = "*";
					}
	
					// The endpoint filter is taken only from a one-operator plan; otherwise the
					// condition travels only as `sql_where`.
					if(m_condition != null) {
						if(execution_plan.getRelList().size() == 1)	
							m_filter_expression = endpoint_operator.getFilterExpression();
					}
				}
			}
			
			// Joins schema and object, so "s" and "t" give "s.t". With no object name, the schema
			// name alone is used.
			if(final_schema_name != null && !final_schema_name.isEmpty()) {
				if(m_object_name != null && !m_object_name.isEmpty())
					m_object_name = final_schema_name + "." + m_object_name;
				else
					m_object_name = final_schema_name;
			}
		}
		else if((m_object != null) && ((m_object.names != null) && (m_object.names.size() > 0)) && m_object_type.equalsIgnoreCase("sql_proc")) {
			String final_schema_name = null;

			TalrotixSchema talrotix_schema = NameUtils.resolveSchema(m_object, 0, root_schema, false, true);
			// Same name split as for tables: a resolved one-part schema name, the last two parts
			// of a longer name, or the single part as the procedure name.
			if(talrotix_schema != null && m_object.names.size() == 1) {
				final_schema_name = talrotix_schema.getSchemaName();
			}
			else if(m_object.names.size() > 1) {
				final_schema_name =  m_object.names.get(m_object.names.size() - 2);
				m_object_name = m_object.names.get(m_object.names.size() - 1);
			}
			else
				m_object_name = m_object.names.get(0);

			if(final_schema_name != null && !final_schema_name.isEmpty()) {
				if(m_object_name != null && !m_object_name.isEmpty())
					m_object_name = final_schema_name + "." + m_object_name;
				else
					m_object_name = final_schema_name;
			}
			
			// A qualified name without "*" is checked against the server's procedure list. An
			// empty result raises not-found; otherwise the first returned name replaces the typed
			// one. Any exception, including that not-found error, is rethrown as a
			// `RuntimeException` carrying only its message.
			if((m_object.names.size() > 1) && (!m_object_name.contains("*"))) {
				try {
					ShowSqlProcResponse showSqlProcResponse =  MetadataUtils.showSqlProc(m_object_name,null,root_schema.getQueryPlanner().getEndpointOptions());
					if(showSqlProcResponse.getProcedureDefinitions().isEmpty())
						throw new RuntimeException("Couldn't find procedure with name " +  m_object_name);
					else
						m_object_name = (String) showSqlProcResponse.getProcedureNames().get(0);
				}
				catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		}
		else if(m_object_type.equalsIgnoreCase("role") && m_role_name != null) 
			m_object_name = m_role_name.getSimple();
		else if((m_object != null) && (m_object.names != null) && (m_object.names.size() > 0))
			m_object_name = NameUtils.getIdentifierNameAsString(m_object);
		else
			m_object_name = "";
	}
}
