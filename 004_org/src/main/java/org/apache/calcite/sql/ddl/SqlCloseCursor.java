/*
 * Represents a parsed CLOSE cursor statement and turns it into a one-step execution plan. The
 * parser supplies the cursor identifier, unparse writes the statement back as SQL, and validate
 * stores the root schema. getExecutionPlan then reads that schema to get the parent connection id,
 * and builds a single cursor operator with the action "close". validate must therefore run before
 * getExecutionPlan.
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
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlCloseCursor extends SqlDdl implements DirectSqlNodeExecution {
    private final SqlIdentifier cursorName;
    /**
     * Set only by validate; getExecutionPlan dereferences it, so planning before validation fails.
     */
    TalrotixSchema rootSchema;

    public SqlCloseCursor(SqlParserPos pos, SqlIdentifier cursorName) {
        super(new SqlSpecialOperator("CLOSE CURSOR", SqlKind.OTHER_DDL), pos);
        this.cursorName = cursorName;
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(cursorName);
    }

    public SqlIdentifier getCursorName() {
        return cursorName;
    }

    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }

    @Override
    public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {
        writer.keyword("CLOSE");
        // A star identifier is written as CLOSE ALL and any other name follows CLOSE, while a null
        // name leaves just CLOSE.
        if (cursorName != null && cursorName.isStar())
            writer.keyword("ALL");
        else if(cursorName != null)
            cursorName.unparse(writer,0,0);
    }
    @Override
    public ExecutionPlan getExecutionPlan() {
        ArrayList<EndpointOperator> relList = new ArrayList<EndpointOperator>();
        Map<String, String> options = new HashMap<String, String>();
        String connectionId = rootSchema.getQueryPlanner().getPlannerSettings().getParentConnectionId();;
        // An empty id adds no parent_connection_id entry, so the operator gets an empty options
        // map.
        if( !connectionId.isEmpty() ) {
            options.put( "parent_connection_id", connectionId );
        }
        // Create a cursor close operator
        CursorOperationsOp cursorOperationsOp = new CursorOperationsOp(0,cursorName.toString(),"close",
                ImmutableList.of(),
                ImmutableList.of(),
                ByteBuffer.allocate(0),
                options);
        // The plan holds exactly this one operator, labelled with the operator name "CLOSE CURSOR"
        // from getStatementKind.
        relList.add( cursorOperationsOp );
        // Create and return an execution plan
        return ExecutionPlan.of(
                relList,
                ImmutableList.of(),
                getStatementKind());
    }
    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        // The planner argument is ignored; only the schema is kept for later planning.
        this.rootSchema = rootSchema;
    }
}
