/*
 * Represents COMMENT ON a schema, a table-like object or one of its columns, a stored procedure, a
 * role or a user. validate resolves or checks the name by object type and rejects types outside
 * the handled list. For a column it splits the identifier into a table name and a resolved
 * columnName. getExecutionPlan then picks one operator by the same type: AlterSchemaOp,
 * AlterTableOp with a column_name option for columns, AlterSqlProcedureOp, or the alter-role or
 * alter-user operator. Each gets the comment text, cast to a character string literal.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.TalrotixTable;
import com.talrotix.planner.NameUtils;
import com.talrotix.planner.PlannerSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.AlterSchemaOp;
import org.apache.calcite.rel.rel2endpointop.AlterSqlProcedureOp;
import org.apache.calcite.rel.rel2endpointop.AlterTableOp;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.sql.SqlCharStringLiteral;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlComment extends SqlDdl implements DirectSqlNodeExecution {
    /**
     * Not final: for a column comment, validate drops the last part so that it names the table.
     */
    private SqlIdentifier objectName;
    private final object_info_kind objectType;
    private final SqlNode commentLiteral;
    /**
     * Set only by validate for column comments and sent as the column_name option.
     */
    private String columnName;

    public SqlComment(SqlParserPos pos, SqlIdentifier objectName, object_info_kind objectType, SqlNode commentLiteral) {
        super(new SqlSpecialOperator("COMMENT", SqlKind.OTHER_DDL), pos);
        this.objectName = objectName;
        this.objectType = objectType;
        this.commentLiteral = commentLiteral;
    }

    @Override
    public List<SqlNode> getOperandList() {
        // The comment literal is not exposed as an operand.
        return ImmutableList.of(objectName); // a single operand which corresponds to the object name
    }

    @Override
    public String getStatementKind(){
        return getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        List<EndpointOperator> relList = new ArrayList<>();
        Map<String,String> options = new HashMap<>();
        EndpointOperator endpointOperator = null;
        switch(objectType) {
            case schema:
                // Schemas get the "add_comment" action with the literal's string value and the
                // shared options map.
                endpointOperator = new AlterSchemaOp(0, null, NameUtils.getIdentifierNameAsString(objectName),
                "add_comment", ((SqlCharStringLiteral) commentLiteral).toValue(), options);

                break;
            // Columns share the table branch and are told apart only by the column_name option,
            // since objectName already names the table after validation.
            case column:
            case table:
            case logical_external_table:
            case materialized_external_table:
            case materialized_view:
            case logical_view:
                // For table-like types columnName stays null, so no column_name key is sent.
                if (columnName != null && !columnName.isEmpty()) {
                    options.put("column_name", columnName);
                }

                endpointOperator = new AlterTableOp(0, null, NameUtils.getIdentifierNameAsString(objectName),
                "add_comment", ((SqlCharStringLiteral) commentLiteral).toValue(), options);

                break;
            case stored_procedure:
                // Procedures take the comment as a "comment" option instead of a positional
                // argument. The last name part is the procedure and the one before it the schema,
                // so s.p gives p and s.
                options.put("comment", ((SqlCharStringLiteral) commentLiteral).toValue());
                // PROCEDURE MODIFY TYPE - COMMENT
                endpointOperator = new AlterSqlProcedureOp(0, null, objectName.names.get(objectName.names.size() - 1), objectName.names.get(objectName.names.size() - 2), options);
                break;
            case role:
                // Roles and users use the "set_comment" action, while schemas and tables use
                // "add_comment".
                endpointOperator = GenericEndpointOps.alterRole(0, NameUtils.getIdentifierNameAsString(objectName),
                    "set_comment", ((SqlCharStringLiteral) commentLiteral).toValue(), options);
                break;

            case user:
                endpointOperator = GenericEndpointOps.alterUser(0, NameUtils.getIdentifierNameAsString(objectName),
                    "set_comment", ((SqlCharStringLiteral) commentLiteral).toValue(), options);
                break;
            default:
                break;
        }
        relList.add(endpointOperator);
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override
    public void validate(final TalrotixSchema rootSchema, final org.apache.calcite.tools.Planner planner) {
        PlannerSettings plannerSettings = rootSchema.getQueryPlanner().getPlannerSettings();

        switch (objectType) {
            case schema:
                // The schema name is only resolved here; the result is not stored.
                NameUtils.resolveSchema(objectName, 0, rootSchema, true, true);
                break;

            case column:
                // Three parts mean schema.table.column and two mean table.column. For example,
                // s.t.c leaves objectName s.t and columnName c; any other part count is rejected.
                if (objectName.names.size() == 3) { // schema name, table name and column name
                    columnName = objectName.names.get(2);
                    objectName = objectName.skipLast(1);
                } else if (objectName.names.size() == 2) { // table name and column name
                    columnName = objectName.names.get(1);
                    objectName = objectName.skipLast(1);
                } else {
                    throw new RuntimeException( "Invalid object name specified: '" + NameUtils.getIdentifierNameAsString(objectName) + "'" );
                }
                // The table is resolved first so the given column can be mapped to its resolved
                // name; the name is then also resolved as a table object.
                TalrotixTable commentTable = NameUtils.resolveIdentifier(objectName, rootSchema, true, true, true);
                columnName = NameUtils.getResolvedColumn(commentTable, planner, columnName);
                NameUtils.resolveObject(objectName, rootSchema, object_info_kind.table, true);
                break;
            case table:
            case logical_external_table:
            case materialized_external_table:
            case materialized_view:
            case logical_view:

                List<SqlIdentifier> tableNames = new ArrayList<>();
                tableNames.add(objectName);
                // Temp-table naming is checked before the object is resolved under its own type.
                NameUtils.checkTempTableNames(tableNames, plannerSettings);
                NameUtils.resolveObject(objectName, rootSchema, objectType, true);
                break;
            case stored_procedure:
                NameUtils.resolveObject(objectName, rootSchema, object_info_kind.stored_procedure, true);
                break;
            // Role and user names are not resolved during validation.
            case role:
                break;
            case user:
                break;

            default:
                // Any other object type is rejected here, before a plan is built.
                throw new RuntimeException( "COMMENT statement is not supported on object: '" + NameUtils.getIdentifierNameAsString(objectName) + "'" );
        }
    }
}
