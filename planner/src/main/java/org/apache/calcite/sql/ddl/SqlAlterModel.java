/*
 * Compiles an ALTER MODEL statement into a chain of AlterModelOp operators, one for each action
 * entry. Each operator links to the one before it, and ids rise from 0. All of them share the
 * model name and the same options map. An empty action map yields a plan with no operators, and
 * validate does nothing.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;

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
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

/*****************************************************************************
 * Class SqlAlterModel
 *
 *      Compile to an alter model plan.
 *      
 *****************************************************************************/

public class SqlAlterModel extends SqlDdl implements DirectSqlNodeExecution {

    SqlIdentifier   model_name;
    /**
     * Action name to action value; each entry becomes one operator.
     */
    Map<String, String> actionValues;
    Map<String, String> options;
    
    
    public SqlAlterModel(SqlParserPos pos, SqlIdentifier modelName, Map<String, String> actionValues, Map<String, String> options) {
        super(new SqlSpecialOperator("ALTER MODEL", SqlKind.OTHER_DDL), pos);
        this.model_name = modelName;
        this.actionValues = actionValues;
		this.options = options;
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(model_name);
    }

    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }
    


	@Override
    public ExecutionPlan getExecutionPlan() {
		List<EndpointOperator> relList = new ArrayList<EndpointOperator>();
		EndpointOperator prevOp = null;
		int i = 0;

		// Order follows the map's iteration order; two actions give op 0 with no predecessor and
		// op 1 whose predecessor is op 0.
		for (Map.Entry<String, String>  entry: this.actionValues.entrySet()) {
			AlterModelOp alterOp = new AlterModelOp(i++, prevOp, this.model_name.toString(), entry.getKey(), entry.getValue(), this.options);
			prevOp = alterOp;
			relList.add(alterOp);
		}
		

		// Only the primary operator list is filled.
		return ExecutionPlan.of(relList, ImmutableList.of(), this.getStatementKind());
	}


	@Override
	public void validate(TalrotixSchema rootSchema, Planner planner) {
	}
}
