/*
 * Represents a parsed SHOW FUNCTION ENVIRONMENT statement for one named environment. It carries a
 * describe flag and an options map, and both are passed straight through to a single
 * ShowFunctionEnvOp. validate records the root schema, which getExecutionPlan then needs to build
 * the declared row type, so the two calls must happen in that order.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.NameUtils;
import com.talrotix.planner.PlannerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.ShowFunctionEnvOp;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlShowFunctionEnv extends SqlDdl implements DirectSqlNodeExecution{
    final SqlIdentifier env_name;
    boolean is_describe;
    TalrotixSchema rootSchema;
    /**
     * The constructor neither checks nor copies this map; the same reference reaches the operator
     * in getExecutionPlan.
     */
    Map<String,String> options;
    public SqlShowFunctionEnv(SqlParserPos pos, SqlIdentifier env_name,boolean is_describe,Map<String,String> options) {
        super(new SqlSpecialOperator("SHOW FUNCTION ENVIRONMENT", SqlKind.OTHER_DDL), pos);
        this.env_name = env_name;
        this.is_describe=is_describe;
        this.options=options;
    }
    
    @Override
    public List<SqlNode> getOperandList() {
        // The environment name is the sole operand.
        return ImmutableList.of(env_name);
    }
    
    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }
    
    @Override
    public ExecutionPlan getExecutionPlan() {
        final List<EndpointOperator> relList = new ArrayList<>();
        
        // The operator is created with id 0 and a null second argument, plus the flattened
        // environment name, the describe flag and the options as given.
        final ShowFunctionEnvOp showSqlFunctionOp = new
                ShowFunctionEnvOp(0, null, NameUtils.getIdentifierNameAsString(env_name),is_describe,options);
        
        relList.add(showSqlFunctionOp);
        
        RelDataType finalRowtype = null;
// The row type helper gets ENVIRONMENT_NAME and PACKAGES as detail columns and DDL as the single
// column, and chooses using is_describe and the schema saved by validate.
finalRowtype = PlannerUtils.getDescribeRowType(rootSchema,is_describe,ImmutableList.of("ENVIRONMENT_NAME","PACKAGES"),"DDL");
return ExecutionPlan.of(relList, ImmutableList.of(), this.getStatementKind(), finalRowtype);
    }

    @Override
    public void validate(final TalrotixSchema rootSchema, final Planner planner) {
        // Nothing is resolved; the schema is stored only for the row type built later.
        this.rootSchema = rootSchema;
    }
    
}
