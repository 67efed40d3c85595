/*
 * Represents a CHECK PERMISSION statement, which asks whether a principal holds a permission on an
 * object. For table and schema objects, validate checks temp-table naming and may rewrite m_object
 * before getExecutionPlan reads it. A one-part name that matches a sub-schema becomes that
 * schema's name, and a resolved table becomes its qualified name and is recorded as a read object
 * of the query. getExecutionPlan emits one HasPermissionOrRoleOp with principal, object, type and
 * permission, plus an option saying whether a missing object is an error.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.HasPermissionOrRoleOp;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlCheckPermission extends SqlDdl implements DirectSqlNodeExecution {

    public final String m_principal; // empty when no principal is given
    /**
     * Not final because validate may replace it with a schema name or a qualified table name.
     */
    public String m_object; // e.g., table or schema name
    public final String m_object_type;
    public final String m_permission;
    /**
     * Drives the no_error_if_not_exists option in the plan.
     */
    public final boolean m_if_exists;

    public SqlCheckPermission(SqlParserPos pos,
							  SqlIdentifier principal,
							  String object,
							  String object_type,
							  String permission,
							  boolean if_exist) {
        super(new SqlSpecialOperator("CHECK PERMISSION", SqlKind.OTHER_DDL), pos);

		if(principal == null)
		{
			m_principal = "";
		}
		else
		{
			// The identifier's string form is stored, so a two-part principal a.b is kept as
			// "a.b".
			m_principal = principal.toString();
		}


		m_object = object;
		m_object_type = object_type;

		m_permission = permission;

		m_if_exists = if_exist;
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of();
    }

    @Override
    public String getStatementKind(){
        return "CHECK PERMISSION";
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        Map<String,String> options = new HashMap<>();
		// The option is always sent: "true" with IF EXISTS and "false" without it.
		options.put("no_error_if_not_exists", m_if_exists ? "true" : "false");

		ArrayList<EndpointOperator> relList = new ArrayList<EndpointOperator>();
		relList.add( new HasPermissionOrRoleOp(0,
											   m_principal,
											   m_object,
											   m_object_type,
											   m_permission,
											   options ) );

		// The plan declares no output columns.
		return ExecutionPlan.of( relList, ImmutableList.of(), getStatementKind() );
	}

    @Override
    public void validate(final TalrotixSchema rootSchema, final org.apache.calcite.tools.Planner planner) {
		// Only table and schema objects are checked and resolved, with a case-sensitive type
		// comparison; for any other type m_object is passed through unchanged.
		if( m_object_type.equals("table") || m_object_type.equals("schema") )
		{
            // The object string is split on each dot, so "s.t" becomes the identifier parts [s,
            // t].
            SqlIdentifier tableName = new SqlIdentifier(ImmutableList.copyOf(m_object.split("\\.")), SqlParserPos.ZERO);
			List<SqlIdentifier> tableNames = new ArrayList<>( );
			tableNames.add(tableName) ;
			NameUtils.checkTempTableNames( tableNames, rootSchema.getQueryPlanner().getPlannerSettings() );

            // Get table name and potentially schema name
            String finalTableName = null;
            String finalSchemaName = null;

            // With two or more parts, the last is the table and the one before it the schema; for
            // example "db.s.t" gives table t and schema s.
            if (tableName != null && tableName.names.size() > 1) {
                finalTableName = tableName.names.get(tableName.names.size() - 1);
                finalSchemaName = tableName.names.get(tableName.names.size() - 2);
            } else {
                finalTableName = tableName.toString();
            }
            // The table part is looked up as a sub-schema of the root. Only for a one-part name,
            // when such a schema exists, m_object becomes that schema's own name.
            final TalrotixSchema schema = (TalrotixSchema) rootSchema.getSubSchema(finalTableName);

            if (schema != null && finalSchemaName == null) {
                m_object = schema.getSchemaName();
            }
            // Resolution runs for both object types; a null result leaves m_object as set above.
            final TalrotixTable table = NameUtils.resolveIdentifier(
                tableName,
                rootSchema,
                false,
                true,
                true
            );

            // Only a table check takes the resolved table's qualified name.
            if (table != null && m_object_type.equals("table")) {
                m_object = table.getQualifiedTableName();

                // The table is registered with the query planner under its qualified name as a
                // table read, labelled with the identifier text as written.
                rootSchema.getQueryPlanner().addQueryObject(
                m_object,
                new com.midadex.protocol.base_table_info(
                    com.midadex.protocol.object_info_kind.table,
                    tableName.toString(),
                    ImmutableList.of(
                        PlannerUtils.TABLE_READ
                    )
                ));
            }
		}
    }
}
