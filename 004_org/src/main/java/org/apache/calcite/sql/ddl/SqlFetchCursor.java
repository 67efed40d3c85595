/*
 * Represents a FETCH from a named cursor and plans it as a single cursor operation. validate only
 * stores the schema, and getExecutionPlan needs it: it reads the parent connection id from the
 * planner settings, refuses to plan when that id is empty, and packs the fetch type, count and
 * cursor name into the operator's options. The INTO variables are used only by unparse and by the
 * accessors.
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
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlFetchCursor extends SqlDdl
    implements DirectSqlNodeExecution {
    private final SqlIdentifier cursorName;
    /**
     * Its text comes from toValue, for example "5"; an empty text is treated the same as having no
     * count.
     */
    private final SqlLiteral fetchCnt;
    /**
     * Written verbatim by unparse but lower-cased in the plan options; null or empty means no
     * direction is given.
     */
    private final String fetchType;
    // Variables after INTO clause (e.g. FETCH NEXT 1 FROM cur INTO v1, v2)
    private final List<SqlIdentifier> intoVars;
    /**
     * Package-private and set only by validate, so getExecutionPlan must run after it.
     */
    TalrotixSchema rootSchema;

    public SqlFetchCursor(SqlParserPos pos, SqlIdentifier cursorName,
                          SqlLiteral fetchCnt, String fetchType) {
        this(pos, cursorName, fetchCnt, fetchType, ImmutableList.of());
    }

    public SqlFetchCursor(SqlParserPos pos, SqlIdentifier cursorName,
                          SqlLiteral fetchCnt, String fetchType,
                          List<SqlIdentifier> intoVars) {
        super(new SqlSpecialOperator("FETCH CURSOR", SqlKind.OTHER_DDL), pos);
        this.cursorName = cursorName;
        this.fetchCnt = fetchCnt;
        this.fetchType = fetchType;
        // Copied into an immutable list so later changes to the caller's list don't reach this
        // node; null becomes an empty list.
        this.intoVars = intoVars != null ? ImmutableList.copyOf(intoVars) : ImmutableList.of();
    }

    public SqlIdentifier getCursorName() {
        return cursorName;
    }

    public SqlLiteral getFetchCnt() {
        return fetchCnt;
    }

    public String getFetchType() {
        return fetchType;
    }

    public List<SqlIdentifier> getIntoVars() {
        return intoVars;
    }

    public boolean hasInto() {
        return !intoVars.isEmpty();
    }

    @Override public List<SqlNode> getOperandList() {
        return ImmutableList.of(cursorName);
    }

    @Override public String getStatementKind() {
        return this.getOperator().getName();
    }

    /**
     * Produces, for example, FETCH NEXT 5 FROM cur INTO a, b; the type and the count are written
     * only when present, and the comma goes only between variables.
     */
    @Override public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {
        writer.keyword("FETCH");
        if (fetchType!=null && !fetchType.isEmpty()) writer.keyword(fetchType);
        if (fetchCnt!=null && !fetchCnt.toValue().isEmpty()) writer.keyword(fetchCnt.toValue());
        writer.keyword("FROM");
        cursorName.unparse(writer, 0, 0);
        if (!intoVars.isEmpty()) {
            writer.keyword("INTO");
            boolean first = true;
            for (SqlIdentifier v : intoVars) {
                if (!first) writer.sep(",");
                v.unparse(writer, 0, 0);
                first = false;
            }
        }
    }

    @Override public ExecutionPlan getExecutionPlan() {
        ArrayList<EndpointOperator> relList = new ArrayList<EndpointOperator>();
        Map<String, String> options = new HashMap<String, String>();
        String connectionId = rootSchema.getQueryPlanner().getPlannerSettings().getParentConnectionId();
        // Cursor operations need a parent connection id; when it is empty, planning stops with an
        // error instead of building the operator.
        if (!connectionId.isEmpty()) {
            options.put("parent_connection_id", connectionId);
        } else {
            throw new RuntimeException("Cursors are supported only with Postgres wireline connections");
        }
        if (fetchType!=null && !fetchType.isEmpty()) options.put("fetch_type", fetchType.toLowerCase());
        if (fetchCnt != null && !fetchCnt.toValue().isEmpty()) options.put("fetch_count", fetchCnt.toValue());
        options.put("cursor_name", cursorName.toString());
        // The operator gets id 0, two empty lists and a zero-length buffer; every fetch detail
        // travels in the options map.
        CursorOperationsOp cursorOperationsOp = new CursorOperationsOp(0, cursorName.toString(), "fetch",
                ImmutableList.of(), ImmutableList.of(), ByteBuffer.allocate(0), options);
        relList.add(cursorOperationsOp);
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override public void validate(TalrotixSchema rootSchema, Planner planner) {
        this.rootSchema = rootSchema;
    }
}
