/*
 * Represents a parsed SHOW FUNCTION statement and plans itself directly as a single endpoint
 * operator. The statement can be in plain or describe form. validate only keeps the root schema.
 * getExecutionPlan then wraps one ShowFunctionOp for the flattened function name in a plan with a
 * result row type built from that schema. validate must therefore run before getExecutionPlan, or
 * the row type helper receives a null schema.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.NameUtils;
import com.talrotix.planner.PlannerUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.ShowFunctionOp;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlShowFunction extends SqlDdl implements DirectSqlNodeExecution {
    public final SqlIdentifier functionName;
    /**
     * Null until validate assigns it; only getExecutionPlan reads it.
     */
    TalrotixSchema rootSchema = null;
    /**
     * The same flag goes to the operator and to the row type helper, so what the endpoint returns
     * and the columns the plan declares stay in step.
     */
    boolean isDescribe;

    public SqlShowFunction(final SqlParserPos pos, final SqlIdentifier function_name, final boolean isDescribe) {
        super(new SqlSpecialOperator("SHOW FUNCTION", SqlKind.OTHER_DDL), pos);
        functionName = function_name;
        this.isDescribe = isDescribe;
    }
    
    @Override
    public List<SqlNode> getOperandList() {
        // The function name is the only operand.
        return ImmutableList.of(functionName);
    }
    
    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }
    
    @Override
    public ExecutionPlan getExecutionPlan() {
        final List<EndpointOperator> relList = new ArrayList<>();
        // The operator is created with id 0 and a null second argument; the identifier is
        // flattened to one string before it is passed.
        final ShowFunctionOp showSqlFunctionOp = new
                ShowFunctionOp(0, null, NameUtils.getIdentifierNameAsString(functionName), isDescribe);
        
        relList.add(showSqlFunctionOp);
        
        RelDataType finalRowtype = null;
// The flag, the six detail column names and the single FUNCTION_DEFINITION name are all handed to
// getDescribeRowType, and the plan declares whatever row type it returns.
finalRowtype = PlannerUtils.getDescribeRowType(rootSchema,isDescribe,ImmutableList.of("FUNCTION_NAME","MODE","RUN_COMMAND","RUN_COMMAND_ARGS","FILE_PATHS","WITH_OPTIONS"),"FUNCTION_DEFINITION");
return ExecutionPlan.of(relList, ImmutableList.of(), this.getStatementKind(), finalRowtype);
    }
    
    @Override
    public void validate(final TalrotixSchema rootSchema, final Planner planner) {
        // Only the schema is kept; the function name is not resolved against it here.
        this.rootSchema = rootSchema;
    }
}
