/*
 * Represents a parsed SHOW PROC STATUS statement for one run id given as a plain string.
 * getExecutionPlan emits one showProcStatus operator. The verbose flag chooses between three
 * summary columns and a single FUNCTION_STATUSES column. validate only stores the root schema for
 * that row type.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.PlannerUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlShowProcStatus extends SqlDdl implements DirectSqlNodeExecution {
    public final String run_id;
    private final boolean is_verbose; 
    private TalrotixSchema rootSchema;
    public SqlShowProcStatus(SqlParserPos pos, String run_id,boolean is_verbose) {
        super(new SqlSpecialOperator("SHOW PROC STATUS", SqlKind.OTHER_DDL), pos);
        this.run_id = run_id;
        this.is_verbose=is_verbose;
    }
    
    @Override
    public List<SqlNode> getOperandList() {
        // The run id is not a SqlNode, so each call wraps it in a new character literal with no
        // source position.
        return ImmutableList.of(SqlLiteral.createCharString(this.run_id,SqlParserPos.ZERO));
    }
    
    @Override
    public String getStatementKind() {
        // The kind is a fixed string, which matches the operator name given in the constructor.
        return "SHOW PROC STATUS";
    }
    
    @Override
    public ExecutionPlan getExecutionPlan() {
        final List relList = new ArrayList();
        // Id 0 and a null third argument are passed along with the run id and the verbose flag.
        final EndpointOperator showProcStatusOp = GenericEndpointOps.showProcStatus(0, run_id, null, is_verbose);
        relList.add(showProcStatusOp);
        RelDataType finalRowtype = null;
        final List<String> columNames;
        // With is_verbose false, the columns are FUNCTION_NAME, RUN_ID and OVERALL_STATUS; with it
        // true, the only column is FUNCTION_STATUSES.
        if (!is_verbose) {
            columNames = ImmutableList.of("FUNCTION_NAME","RUN_ID","OVERALL_STATUS");
        } else {
            columNames = ImmutableList.of("FUNCTION_STATUSES");
        }
        // The describe flag is fixed at false here, so the column choice above rests on is_verbose
        // alone.
        finalRowtype = PlannerUtils.getDescribeRowType(rootSchema,false,
            columNames,
            "DDL");
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind(), finalRowtype);
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        // Must run before getExecutionPlan, which hands this schema to the row type helper.
        this.rootSchema = rootSchema;
    }
}
