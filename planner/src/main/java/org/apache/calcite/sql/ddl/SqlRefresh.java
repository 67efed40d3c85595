/*
 * Represents a REFRESH statement on one named object, or on "*", with an optional list of refresh
 * options. validate resolves the name as a table object against the root schema. getExecutionPlan
 * expresses the refresh as one alter-table operator with id 0, action "refresh" and the parsed
 * options.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.NameUtils;
import com.talrotix.planner.PlannerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.AlterTableOp;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlRefresh extends SqlDdl implements DirectSqlNodeExecution {
    SqlIdentifier objectName;
    SqlNodeList refreshOptions;

    public SqlRefresh(SqlParserPos pos,
                      SqlIdentifier objectName,
                      SqlNodeList refreshOptions) {
        super(new SqlSpecialOperator("REFRESH", SqlKind.OTHER_DDL), pos);
        this.objectName = objectName;
        this.refreshOptions = refreshOptions;
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(objectName);
    }

    @Override
    public String getStatementKind() {
        return this.getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        ArrayList<EndpointOperator> relList = new ArrayList<>();
        String action = "refresh";
        // Only the literal name "*" gets the value "always"; any other name gets an empty value.
        String value = objectName.toString().equals("*") ? "always" : "";
        Map<String, String> options = PlannerUtils.getMapOptions(refreshOptions, true);
        // The schema argument is null, and the object is passed by its identifier text, e.g. s.t,
        // rather than by a resolved name.
        AlterTableOp alterTableOp = new AlterTableOp(0, null, objectName.toString(), action, value, options);

        relList.add(alterTableOp);
        return ExecutionPlan.of(relList, ImmutableList.of(), this.getStatementKind());
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {

        // Resolution uses the table kind, so the name must resolve as a table for validation to
        // pass.
        NameUtils.resolveObject(objectName, rootSchema, object_info_kind.table, false);

    }
}
