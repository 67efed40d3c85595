/*
 * Plans COMMENT statements on schemas, tables and table-like objects, columns, stored procedures,
 * roles and users. validate must run first. It checks that the target exists, and for a column it
 * splits the column name off the object name and resolves it. getExecutionPlan then picks one
 * alter operation by object kind and passes it the comment text. Schemas and tables use an
 * "add_comment" action and roles and users a "set_comment" action. Stored procedures receive the
 * text through an options entry. validate rejects any other object kind.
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
     * Not final: for a column comment, validate trims it to the name of the owning table.
     */
    private SqlIdentifier objectName;
    private final object_info_kind objectType;
    private final SqlNode commentLiteral;
    /**
     * Set only for column comments, in validate; it stays null for every other kind.
     */
    private String columnName;

    public SqlComment( SqlParserPos pos, SqlIdentifier objectName, object_info_kind objectType, SqlNode commentLiteral) {
        super( new SqlSpecialOperator("COMMENT", SqlKind.OTHER_DDL), pos );
        this.objectName = objectName;
        this.objectType = objectType;
        this.commentLiteral = commentLiteral;
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(objectName);
    }

    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }


    @Override
    public ExecutionPlan getExecutionPlan() {

        List<EndpointOperator> relList = new ArrayList<>();

        Map<String, String> options = new HashMap<>();

        EndpointOperator endpointOperator = null;
        switch(this.objectType) {
            case schema:
                // This branch and every other one casts commentLiteral to a character string
                // literal, so the parser must supply a quoted string.
                endpointOperator = new AlterSchemaOp(0, null, NameUtils.getIdentifierNameAsString(objectName), "add_comment", ((SqlCharStringLiteral) commentLiteral).toValue(), options);
                break;
            case column:
            case table:
            case logical_external_table:
            case materialized_external_table:
            case materialized_view:
            case logical_view:
                // Column comments share the table path, and the column_name option is what directs
                // the operation at the column instead of the table.
                if(columnName != null && !columnName.isEmpty())
                    options.put("column_name", columnName);
                endpointOperator = new AlterTableOp(0, null, NameUtils.getIdentifierNameAsString(objectName), "add_comment", ((SqlCharStringLiteral) commentLiteral).toValue(), options);
                break;
            case stored_procedure:
                options.put("comment", ((SqlCharStringLiteral) commentLiteral).toValue());
                // The last name part is taken as the procedure and the part before it as its
                // schema. For example, sales.refresh gives refresh and sales, so the name needs at
                // least two parts.
                endpointOperator = new AlterSqlProcedureOp(0, null, objectName.names.get(objectName.names.size() - 1), objectName.names.get(objectName.names.size() - 2), options);
                break;
            case role:
                endpointOperator = GenericEndpointOps.alterRole(0, NameUtils.getIdentifierNameAsString(objectName), "set_comment", ((SqlCharStringLiteral) commentLiteral).toValue(), options);
                break;
            case user:
                endpointOperator = GenericEndpointOps.alterUser(0, NameUtils.getIdentifierNameAsString(objectName), "set_comment", ((SqlCharStringLiteral) commentLiteral).toValue(), options);
                break;
        }

        relList.add(endpointOperator);

        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        PlannerSettings plannerSettings = rootSchema.getQueryPlanner().getPlannerSettings();
        switch(this.objectType) {
            case column:
                // Three parts, such as db.orders.id, give column id and table db.orders. Two
                // parts, such as orders.id, give id and orders. A single part names no table and
                // is rejected.
                if(this.objectName.names.size() == 3) {
                    // we are commenting on a table's column
                    this.columnName = objectName.names.get(2);
                    objectName = objectName.skipLast(1);
                } else if(this.objectName.names.size() == 2) {
                    this.columnName = objectName.names.get(1);
                    objectName = objectName.skipLast(1);
                } else {
                    throw new RuntimeException("Invalid object name specified: '" + NameUtils.getIdentifierNameAsString(objectName) + "'");
                }
                TalrotixTable commentTable = NameUtils.resolveIdentifier(objectName, rootSchema, true, true, true);
                // The raw column text is replaced with the name resolved against the table.
                columnName = NameUtils.getResolvedColumn(commentTable, planner, this.columnName);

                // The trimmed name is checked as a table, whatever kind of table-like object it
                // really is.
                NameUtils.resolveObject(this.objectName, rootSchema, object_info_kind.table, true);
                break;
            case table:
            case logical_external_table:
            case materialized_external_table:
            case materialized_view:
            case logical_view:
                List<SqlIdentifier> tableNames = new ArrayList<>();
                tableNames.add(objectName);
                // Temp table names are swapped in before the object is resolved under the
                // statement's own object kind.
                NameUtils.replaceTempTableNames(tableNames, plannerSettings);
                NameUtils.resolveObject(objectName, rootSchema, this.objectType, true);
                break;
            case schema:
                NameUtils.resolveSchema(objectName, 0, rootSchema, true, true);
                break;
            case stored_procedure:
                NameUtils.resolveObject(objectName, rootSchema, object_info_kind.stored_procedure, true);
                break;
            case role:
            case user:
                // Roles and users need no lookup at this stage.
                break;
            default:
                throw new RuntimeException("COMMENT statement is not supported on object: '" + NameUtils.getIdentifierNameAsString(objectName) + "'");
        }
    }
}
