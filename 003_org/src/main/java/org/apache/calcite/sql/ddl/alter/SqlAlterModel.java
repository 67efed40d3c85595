/*
 * Represents an ALTER MODEL statement with one or more requested changes. getExecutionPlan turns
 * each entry of the action map into an AlterModelOp, numbering them from 0 and linking each to the
 * one before it, so the plan is a chain in the map's iteration order. validate does nothing, so
 * the model name and actions are not checked before planning.
 */
package org.apache.calcite.sql.ddl.alter;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.catalog.TalrotixSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.AlterModelOp;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.ddl.DirectSqlNodeExecution;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlAlterModel extends SqlDdl implements DirectSqlNodeExecution{

    SqlIdentifier model_name;
    Map<String, String> actionValues;
    Map<String, String> options;

    public SqlAlterModel(SqlParserPos pos, SqlIdentifier modelName, Map<String, String> actionValues,
                         Map<String, String> options) {
        super((new SqlSpecialOperator("ALTER MODEL", SqlKind.OTHER_DDL)), pos);
        this.model_name = modelName;
        this.actionValues = actionValues;
        this.options = options;
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(this.model_name);
    }

    @Override
    public String getStatementKind() {
        return this.getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        List<EndpointOperator> relList = new ArrayList<>();
        // prevOp is null for the first operator, which therefore has no predecessor.
        EndpointOperator prevOp = null, alterOp = null;
        int i = 0;
        // one chained operator per requested alteration
        for (Map.Entry<String,String> entry : this.actionValues.entrySet()) {

            // Two entries give op 0 with no predecessor, then op 1 linked to op 0; every op gets
            // the same options.
            alterOp = new AlterModelOp(i++, prevOp, this.model_name.toString(), entry.getKey(), entry.getValue(),
                    options);
            prevOp = alterOp;
            relList.add(alterOp);
        }
        // An empty action map yields a plan with no operators.
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    /**
     * Empty: the model name is not resolved against the schema.
     */
    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {

    }
}
