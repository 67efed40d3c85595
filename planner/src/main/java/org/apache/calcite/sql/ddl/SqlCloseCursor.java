/*
 * Represents CLOSE of a named cursor, or CLOSE ALL when the identifier is a star. validate only
 * stores the root schema, which getExecutionPlan needs in order to read the cursor scope setting,
 * so validate must run first. The plan is a single CursorOperationsOp with the action "close", the
 * cursor name as text and the optional cursor_scope.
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
	 * Package-private; assigned only by validate.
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
    public String getStatementKind(){
        return getOperator().getName();
    }

    @Override
    public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {
        writer.keyword("CLOSE");
        // A star identifier is written as ALL; a null name writes only CLOSE.
        if (cursorName != null && cursorName.isStar()) {
            writer.keyword("ALL");
        } else if (cursorName != null) {
            cursorName.unparse(writer, 0, 0);
        }
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        ArrayList<EndpointOperator> relList = new ArrayList<EndpointOperator>();
        Map<String,String> options = new HashMap<>();

        // Include cursor_scope if set
        String cursorScope = rootSchema.getQueryPlanner().getPlannerSettings().getCursorScope();
        // The setting is used without a null check, and cursor_scope is sent only when it is
        // non-empty.
        if (!cursorScope.isEmpty()) {
            options.put("cursor_scope", cursorScope);
        }

        // Apart from the name and the "close" action, the operator gets two empty lists and a
        // zero-length buffer.
        CursorOperationsOp cursorOperationsOp = new CursorOperationsOp(0, cursorName.toString(), "close", ImmutableList.of(), ImmutableList.of(), ByteBuffer.allocate(0), options);
        relList.add(cursorOperationsOp);
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override
    public void validate(final TalrotixSchema rootSchema, final org.apache.calcite.tools.Planner planner) {
		this.rootSchema = rootSchema;
	}
}
