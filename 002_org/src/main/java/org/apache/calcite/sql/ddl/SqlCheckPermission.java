/*
 * Represents a CHECK PERMISSION statement that asks whether a principal holds a permission on an
 * object. validate canonicalizes the object name for table and schema checks, possibly registering
 * a table read, and getExecutionPlan sends one permission-or-role check built from the principal,
 * object, object type, permission and the if-exists flag. The object name is the only field
 * validate changes, and the plan sends whatever value it then holds.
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

/** Parse tree for {@code CHECK PERMISSION} statement.
 */
public class SqlCheckPermission extends SqlDdl implements DirectSqlNodeExecution {

    /**
     * Not final because validate can replace it with a resolved schema or qualified table name.
     */
    public String m_object;
    public final String m_permission;
    public final String m_object_type;
    public final String m_principal;
    public final boolean m_if_exists;

    /** Creates a SqlCheckPermission. */
    public SqlCheckPermission(SqlParserPos pos,
                         SqlIdentifier principal,
                         String object,
                         String object_type,
                         String permission, boolean if_exist) {
        super(new SqlSpecialOperator("CHECK PERMISSION",
                SqlKind.OTHER_DDL), pos);
        // A missing principal is sent as the empty string.
        m_principal = principal == null ? "" : principal.toString();
        m_object = object;
        m_object_type = object_type;
        m_permission = permission;
        m_if_exists = if_exist;
    }

    @Override public List<SqlNode> getOperandList() {
        return ImmutableList.of();
    }

    @Override public String getStatementKind() {
        return "CHECK PERMISSION";
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        Map<String, String> options = new HashMap<>();
        // The if-exists flag becomes the no_error_if_not_exists option as "true" or "false".
        options.put("no_error_if_not_exists", m_if_exists ? "true" : "false");
        ArrayList<EndpointOperator> relList = new ArrayList<>();
        relList.add(new HasPermissionOrRoleOp(0, m_principal, m_object, m_object_type, m_permission, options));
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        // Only table and schema objects are resolved; other object types keep the name as given.
        if (m_object_type.equals("table") || m_object_type.equals("schema")) {
            SqlIdentifier tableName = new SqlIdentifier(m_object, SqlParserPos.ZERO);
            List<SqlIdentifier> tableNames = new ArrayList<SqlIdentifier>();
            tableNames.add(tableName);
            NameUtils.replaceTempTableNames(tableNames, rootSchema.getQueryPlanner().getPlannerSettings());
            String finalTableName = null;
            String finalSchemaName = null;
            // For a dotted name the last part is the table and the one before it the schema, so
            // a.b.c gives table c and schema b; a single-part name is used whole.
            if (tableName!=null && tableName.names.size() > 1) {
                finalTableName = tableName.names.get(tableName.names.size() - 1);
                finalSchemaName = tableName.names.get(tableName.names.size() - 2);
            } else {
                finalTableName = tableName.toString();
            }

            // A single-part name that matches a sub-schema is replaced by that schema's name; a
            // name resolving to a table when the type is table then overrides it with the
            // qualified table name and registers a table-read query object.
            TalrotixSchema schema = (com.talrotix.planner.TalrotixSchema) rootSchema.getSubSchema(finalTableName);
            if(schema!=null && finalSchemaName == null) {
                m_object = schema.getSchemaName();
            }
            TalrotixTable table = NameUtils.resolveIdentifier(tableName, rootSchema, false, true, true);
            if(table!=null && m_object_type.equals("table")) {
                m_object = table.getQualifiedTableName();
                rootSchema.getQueryPlanner().addQueryObject(m_object, new base_table_info(object_info_kind.table, tableName.toString(), ImmutableList.of(PlannerUtils.TABLE_READ)));
            }

        }
    }
}
