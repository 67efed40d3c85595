/*
 * Builds the plan for a CLOSE CURSOR statement: one cursor operation with the action "close" on
 * the named cursor. validate only stores the root schema, and getExecutionPlan reads the planner
 * settings through it, so validate has to run first. The plan carries no extra nodes and takes the
 * operator name as its statement kind.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.CursorOperationsOp;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlCloseCursor extends SqlDdl implements DirectSqlNodeExecution {

    private final SqlIdentifier cursorName;
    /**
     * Set only by validate and null until then; getExecutionPlan depends on it.
     */
    TalrotixSchema rootSchema;

    public SqlCloseCursor(SqlParserPos pos, SqlIdentifier cursorName)
    {
        super( new SqlSpecialOperator("CLOSE CURSOR", SqlKind.OTHER_DDL), pos );
        this.cursorName = cursorName;
    }

    @Override
    public List<SqlNode> getOperandList()
    {
        return ImmutableList.of( cursorName );
    }


    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }


    @Override
    public ExecutionPlan getExecutionPlan() {

        List<EndpointOperator> relList = new ArrayList<>();

        // Create some options
        Map<String, String> options = new HashMap<>();


        // The parent connection id is added only when it is non-empty, so an empty id leaves the
        // options map empty instead of sending a blank value.
        String connectionId = rootSchema.getQueryPlanner().getPlannerSettings().getParentConnectionId();
        if(!connectionId.isEmpty())
            options.put("parent_connection_id", connectionId);


        // Id 0, two empty lists and a zero-capacity buffer are fixed; only the cursor name, the
        // action and the options change from call to call.
        CursorOperationsOp cursorOperationsOp = new CursorOperationsOp(
                0,
                cursorName.toString(),
                "close",
                ImmutableList.of(),
                ImmutableList.of(),
                ByteBuffer.allocate(0),
                options
        );

        relList.add(cursorOperationsOp);
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        this.rootSchema = rootSchema;
    }
}
