/*
 * Represents GRANT or REVOKE of a permission on a table, schema, stored SQL procedure, role or
 * other object, with optional column list, row condition and grant option. validate must run
 * before getExecutionPlan: it fills the object name and, for tables with columns or a condition,
 * plans a probe SELECT to derive the column, WHERE and filter texts. getExecutionPlan then packs
 * those derived strings into an options map for one endpoint operator. The derived fields are
 * mutable state shared between the two calls.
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
import com.talrotix.planner.PlannerUtils;
import com.talrotix.planner.utils.MVUnderConstructionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.prepare.TalrotixPlannerImpl;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.rel2endpointop.EndpointOpUtil;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.rel.rel2endpointop.GetRecordsByColumnOp;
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
    public final boolean m_is_revoke;
    public String m_permission;
    public final SqlIdentifier m_role_name;
    public SqlIdentifier m_object;
    public final SqlIdentifier m_principal;
    private final SqlNode m_condition;
    private final SqlNodeList m_columns_list;
    /**
     * Stays null unless validate plans a probe query with a condition that yields a
     * single-operator plan.
     */
    private String m_filter_expression;
    /**
     * Starts empty and is filled from the WHERE part of the query text, then replaced by the
     * re-rendered, name-resolved form.
     */
    private String m_sql_where_expression;
    /**
     * Starts empty and accumulates the comma-separated column expressions read back from the
     * planned probe query.
     */
    private String m_columns;
    /**
     * Set only by validate; it stays null if getExecutionPlan runs first.
     */
    private String m_object_name;
    private final String m_object_type;
    private boolean m_with_grant_option;

    public SqlGrantOrRevoke(SqlParserPos pos, boolean is_revoke,
                                String permission,
                                SqlIdentifier role_name,
                                SqlIdentifier object,
                                SqlIdentifier principal,
                                SqlNode condition,
                                SqlNodeList columns_list,
                                String object_type,
                                boolean with_grant_option) {
        super(new SqlSpecialOperator(is_revoke ? "REVOKE" : "GRANT", SqlKind.OTHER_DDL), pos);
        m_is_revoke         = is_revoke;
        m_permission    = permission;
        m_condition     = condition;
        m_columns_list  = columns_list;
        m_role_name     = role_name;
        m_object        = object;
        m_principal     = principal;
        m_columns       = "";
        m_sql_where_expression = "";
        m_object_type   = object_type;
        m_with_grant_option = with_grant_option;
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(m_principal);
    }

    @Override
    public String getStatementKind() {
        String statement_kind = (m_is_revoke ? "REVOKE " : "GRANT ");

        // For example, a grant of select on a table gives "GRANT TABLE SELECT", since the whole
        // string is upper-cased.
        return (statement_kind + m_object_type + " " + m_permission).toUpperCase();
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        Map<String, String> options = new HashMap<>();

        // Column, filter and WHERE options apply only to table and schema objects; the grant
        // option is added for every type.
        if(m_object_type.equalsIgnoreCase("table") ||
                m_object_type.equalsIgnoreCase("schema"))
        {
            // The columns option is sent only when a column list was parsed and validate derived a
            // non-empty text from it.
            if(m_columns_list != null) {
                if (m_columns != null && !m_columns.isEmpty()) {
                    options.put("columns", m_columns);
                }
            }

            if(m_filter_expression != null && !m_filter_expression.isEmpty()) {
                options.put("filter_expression", m_filter_expression);
            }

            // No null check is needed because the constructor sets this field to an empty string.
            if(!m_sql_where_expression.isEmpty()) {
                options.put("sql_where", m_sql_where_expression);
            }
        }

        if(m_with_grant_option) {
            options.put("with_grant_option", "true");
        }

        EndpointOperator op = GenericEndpointOps.grantOrRevoke(0, m_principal.toString(), m_object_name,
                m_object_type, m_permission, options, m_is_revoke);

        List<EndpointOperator> relList = new ArrayList<>();

        relList.add(op);
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind ());
    }

    @Override
    public void validate(TalrotixSchema root_schema, Planner planner) throws SqlParseException, ValidationException, RelConversionException, MVUnderConstructionException {
        // For the create permission the object is named by the schema when a one-part name
        // resolves to a schema, else by the identifier's text; the object type is not consulted
        // here.
        if(m_permission.equalsIgnoreCase("create"))
        {
            if(m_object != null) {
                TalrotixSchema talrotix_schema = NameUtils.resolveSchema(m_object, 0, root_schema, false, true);

                if(talrotix_schema != null && m_object.names.size() == 1) {
                    m_object_name = talrotix_schema.getSchemaName();
                }
                else {
                    m_object_name = m_object.toString();
                }
            }
        }
        else if(m_object != null && (m_object_type.equalsIgnoreCase("table") ||
            m_object_type.equalsIgnoreCase("schema")))
        {
            String final_schema_name = null;
            TalrotixTable talrotix_table;
            boolean is_star_present = false;
            // Collects the entries that go into the probe SELECT; star entries are left out and
            // added back later as "*".
            SqlNodeList modified_column_list = new SqlNodeList(SqlParserPos.ZERO);

            if(m_columns_list != null && m_columns_list.size() > 0) {
                String error_string = "";

                for (SqlNode sqlNode : m_columns_list) {
                    if (sqlNode instanceof SqlIdentifier) {
                        // The first invalid entry ends the loop, and its message is thrown as a
                        // RuntimeException after the loop.
                        if(((SqlIdentifier) sqlNode).names.size() > 1) {
                            error_string = "Invalid column name specified: " + sqlNode;
                            break;
                        }

                        // check to see if the '*' char is present
                        if(((SqlIdentifier) sqlNode).names.get(0).length() == 0) {
                            // The star is kept out of the SELECT list and only remembered, so it
                            // is re-added to m_columns at the end.
                            is_star_present = true;
                        }
                        else {
                            modified_column_list.add(sqlNode);
                        }
                    }
                    else if(sqlNode instanceof SqlCall &&
                            ((((SqlCall) sqlNode).getOperator().getName().equalsIgnoreCase("HASH")) ||
                                    (((SqlCall) sqlNode).getOperator().getName().equalsIgnoreCase("MASK")) ||
                                    (((SqlCall) sqlNode).getOperator().getName().equalsIgnoreCase("OBFUSCATE"))
                            )
                    ) {
                        modified_column_list.add(sqlNode);
                    }
                    else {
                        error_string = "Invalid expression specified: " + sqlNode;
                        break;
                    }
                }

                if(error_string.length() > 0) {
                    throw new RuntimeException(error_string);
                }
            }

            // A one-part name that resolves to a schema is treated as a schema-level grant, and
            // the column and condition handling below is skipped for it.
            TalrotixSchema talrotix_schema = NameUtils.resolveSchema(m_object, 0, root_schema, false, true);

            if(talrotix_schema != null && m_object.names.size() == 1) {
                final_schema_name = talrotix_schema.getSchemaName();
            }
            else {
                List<SqlIdentifier> table_names = new ArrayList<>();
                table_names.add(m_object);
                NameUtils.checkTempTableNames(table_names, root_schema.getQueryPlanner().getPlannerSettings());
                talrotix_table = NameUtils.resolveIdentifier(m_object, root_schema, false, true, true);
                m_object_name = EndpointOpUtil.getQualifiedName(m_object.names, root_schema);

                // When no table is found, the last two name parts become schema and object; for
                // a.s.t that gives schema s and name t, later joined as s.t.
                if(talrotix_table == null) {
                    if(m_object.names.size() > 1) {
                        final_schema_name = m_object.names.get(m_object.names.size() - 2);
                        m_object_name = m_object.names.get(m_object.names.size() - 1);
                    }
                    else {
                        m_object_name = m_object.names.get(0);
                    }
                }
                else {
                    m_object_name = talrotix_table.getQualifiedTableName();
                }

                // A probe query is built only when a condition or a non-empty column list exists,
                // so the planner can check and normalize them.
                if (m_condition != null || ((m_columns_list != null) && (m_columns_list.size() > 0))) {
                    TalrotixQueryPlanner query_planner = root_schema.getQueryPlanner();
                    StringBuilder string_builder = new StringBuilder();
                    String sql_statement;
                    boolean columns_present = true;

                    string_builder.append("SELECT ");

                    if((modified_column_list != null) && (modified_column_list.size() > 0)) {
                        SqlPrettyWriter sql_writer = new SqlPrettyWriter(BigQuerySqlDialect.DEFAULT);
                        sql_writer.setQuoteAllIdentifiers(false);

                        modified_column_list.unparse(sql_writer, 0, 0);
                        string_builder.append(sql_writer.toSqlString());
                    }
                    else {
                        columns_present = false;
                        // With only a star or no usable columns the probe becomes SELECT 1 FROM
                        // the object, and no columns are read back.
                        string_builder.append(" 1 ");
                    }

                    string_builder.append(" FROM ");
                    string_builder.append(m_object.toString());

                    if (m_condition != null) {
                        // The first WHERE text is cut from the planner's query string; it is
                        // re-rendered after planning when a condition is present.
                        m_sql_where_expression = whereClauseOf(query_planner.getQuery());
                        string_builder.append(" WHERE ");
                        string_builder.append(" " + m_sql_where_expression);
                    }

                    sql_statement = string_builder.toString();

                    // The planner passed in is closed before the query planner's own planner
                    // parses the probe statement.
                    planner.close();

                    // Temporary tables are switched off in the shared planner settings before
                    // planning, and this method does not switch them back on.
                    query_planner.getPlannerSettings().setTemporaryTablesEnabled(false);

                    RelNode rel_node = query_planner.sqlToRel(
                            (TalrotixPlannerImpl)query_planner.getPlanner(),
                            sql_statement);

                    if (m_condition != null) {
                        // Re-render the planned query so the WHERE clause uses resolved names
                        final SqlDialect dialect = new CalciteSqlDialect(SqlDialect.EMPTY_CONTEXT
                                .withDatabaseProduct(SqlDialect.DatabaseProduct.CALCITE)
                                .withIdentifierQuoteString("\"")
                        );
                        // Converting the planned tree back to SQL yields a query whose column
                        // references carry resolved, quoted names.
                        final RelToSqlConverter converter = new RelToSqlConverter(dialect);
                        String qualifiedQuery = converter.visitRoot(rel_node).asStatement()
                                .toSqlString(dialect).getSql();
                        // The quoted two-part root prefix is stripped from the rendered names so
                        // the stored WHERE text uses schema-relative names.
                        qualifiedQuery = qualifiedQuery.replaceAll("\"TALROTIX\".\"ROOT\".", "");
                        m_sql_where_expression = whereClauseOf(qualifiedQuery);
                    }

                    ExecutionPlan execution_plan = query_planner.dmlHandler(rel_node);

                    // The last operator of the plan is assumed to be a column fetch; any other
                    // operator type makes this cast throw.
                    GetRecordsByColumnOp endpoint_operator = (GetRecordsByColumnOp) execution_plan.getRelList().get(execution_plan.getRelList().size() - 1);

                    if(columns_present) {
                        List<String> expressions_list = endpoint_operator.getColumn_names();
                        int i = 0, size = expressions_list.size();

                        for (String expression : expressions_list) {
                            // A trailing alias is dropped at the first " AS", so "HASH(b) AS x" is
                            // stored as "HASH(b)".
                            int index = expression.indexOf(" AS");

                            if (index >= 0) {
                                m_columns += expression.substring(0, index);
                            } else {
                                m_columns += expression;
                            }

                            // A comma goes between entries only, so ["a", "HASH(b) AS x"] becomes
                            // "a,HASH(b)".
                            if ((i + 1) < size) {
                                m_columns += ",";
                            }

                            i++;
                        }
                    }

                    // A star from the column list is put in front: "a,HASH(b)" becomes "*,
                    // a,HASH(b)", and an empty list becomes "*".
                    if(is_star_present) {
                        if(m_columns.length() > 0) {
                            m_columns = "*, " + m_columns;
                        }
                        else {
                            m_columns = "*";
                        }
                    }

                    // The filter expression is taken only when the plan has a single operator.
                    if (m_condition != null && execution_plan.getRelList().size() == 1) {
                        m_filter_expression = endpoint_operator.getFilterExpression();
                    }
                }
            }

            // The schema prefix is joined on, e.g. s and t give s.t; with no object name the
            // schema name alone is used.
            if(final_schema_name != null && !final_schema_name.isEmpty()) {
                if(m_object_name != null && !m_object_name.isEmpty()) {
                    m_object_name = final_schema_name + "." + m_object_name;
                }
                else {
                    m_object_name = final_schema_name;
                }
            }
        }
        else if(m_object != null && m_object.names != null && m_object.names.size() > 0 &&
            m_object_type.equalsIgnoreCase("sql_proc"))
        {
            String final_schema_name = null;
            TalrotixSchema talrotix_schema = NameUtils.resolveSchema(m_object, 0, root_schema, false, true);

            if(talrotix_schema != null && m_object.names.size() == 1) {
                final_schema_name = talrotix_schema.getSchemaName();
            }
            else {
                // Multi-part procedure names split the same way as tables: the last part is the
                // name and the one before it is the schema.
                if(m_object.names.size() > 1) {
                    final_schema_name = m_object.names.get(m_object.names.size() - 2);
                    m_object_name = m_object.names.get(m_object.names.size() - 1);
                }
                else {
                    m_object_name = m_object.names.get(0);

                    // A single-part name other than "*" gets the default schema, so p under
                    // default schema d becomes d.p; a lone "*" stays unqualified.
                    if(!"*".equals(m_object_name)) {
                        final_schema_name = root_schema.getQueryPlanner().getPlannerSettings().getDefaultSchema();
                    }
                }
            }

            if(final_schema_name != null && !final_schema_name.isEmpty()) {
                if(m_object_name != null && !m_object_name.isEmpty()) {
                    m_object_name = final_schema_name + "." + m_object_name;
                }
                else {
                    m_object_name = final_schema_name;
                }
            }

            // Only names the user wrote with several parts and no wildcard are looked up, and the
            // first returned procedure name replaces the built one.
            if(m_object.names.size() > 1) {
                if(!m_object_name.contains("*")) {
                    try {
                        ShowSqlProcResponse showSqlProcResponse =
                                MetadataUtils.showSqlProc(m_object_name, null, root_schema.getQueryPlanner().getEndpointOptions());

                        if (showSqlProcResponse.getProcedureDefinitions().isEmpty()) {
                            throw new RuntimeException("Couldn't find procedure with name " + m_object_name);
                        }

                        m_object_name = showSqlProcResponse.getProcedureNames().get(0);
                    } catch (Exception e) {
                        // Any failure, including the not-found case above, is re-thrown as a
                        // RuntimeException carrying only the message.
                        throw new RuntimeException(e.getMessage());
                    }
                }
            }
        }
        else if(m_object_type.equalsIgnoreCase("role") && m_role_name != null) {
            // Roles are named by the simple role identifier, not by the object identifier.
            m_object_name = m_role_name.getSimple();
        }
        else if(m_object != null && m_object.names != null && m_object.names.size() > 0) {
            m_object_name = NameUtils.getIdentifierNameAsString(m_object);
        } else {
            // With no usable object the name is empty rather than null.
            m_object_name = "";
        }
    }

    private static String whereClauseOf(String statement) {
        // Returns the text after the first WHERE keyword, skipping its five letters; "SELECT a
        // FROM t WHERE b = 1" gives " b = 1", and a query without WHERE gives "".
        int at = PlannerUtils.indexOfKeyword(statement, "WHERE", false);
        return at < 0 ? "" : statement.substring(at + 5);
    }
}
