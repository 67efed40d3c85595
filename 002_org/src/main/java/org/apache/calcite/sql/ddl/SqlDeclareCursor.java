/*
 * Models DECLARE CURSOR and turns an already planned query into a single cursor operation.
 * validate only stores the root schema. getPlan then reads the cursor's query text from the raw
 * statement and copies any ordering from the final fetch step. It records the planned query and
 * its output column names and types in a response object, then calls getExecutionPlan.
 * getExecutionPlan uses the schema from validate and the response from getPlan, so validate and
 * getPlan must run before it.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.execute_sql_internal_response;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.PlannerSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.rel2endpointop.CursorOperationsOp;
import org.apache.calcite.rel.rel2endpointop.EndpointOpUtil;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GetRecordsByColumnOp;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlDeclareCursor extends SqlDdl implements DirectSqlNodeExecution {

    private final String cursorOperation;
    private final SqlIdentifier cursorName;
    private final SqlNode query;
    TalrotixSchema rootSchema;
    /**
     * The option map is written to by both getPlan and getExecutionPlan, then passed to the cursor
     * operator.
     */
    Map<String, String> options;
    /**
     * Set by getPlan so that the returned plan still carries the planned query tree.
     */
    RelNode queryPlan = null;
    execute_sql_internal_response response = null;

    public SqlDeclareCursor(SqlParserPos pos, String cursorOperation, SqlIdentifier cursorName, SqlNode query, Map<String, String> options) {
        super((new SqlSpecialOperator("DECLARE CURSOR", SqlKind.OTHER_DDL)), pos);
        this.cursorOperation = cursorOperation;
        this.cursorName = cursorName;
        this.query = query;
        this.options = options;
    }

    public List<SqlNode> getOperandList() {
        return ImmutableList.of(cursorName);
    }

    public SqlNode getQueryNode() {
        return query;
    }

    public String getStatementKind() {
        return getOperator().getName();
    }

    public ExecutionPlan getPlan(ExecutionPlan executionPlan, PlannerSettings plannerSettings) {
        String sqlStmt = plannerSettings.getQuery().trim();
        // The query is the text after the first whole word "for", matched without regard to case.
        Matcher forMatcher = Pattern.compile("(?i)\\bfor\\b").matcher(sqlStmt);
        int index = forMatcher.find() ? forMatcher.start() : -1;
        // Skipping the three letters of "for": "DECLARE c CURSOR FOR SELECT 1" gives " SELECT 1",
        // with the leading space kept.
        sqlStmt = sqlStmt.substring(index + 3);
        options.put("query", sqlStmt);
        options.put("current_schema", plannerSettings.getDefaultSchema());
        // The cursor's query is run without materialized-view rewriting.
        options.put("use_mv", "false");
        EndpointOperator endpointOperator = executionPlan.getRelList().get(executionPlan.getRelList().size() - 1);
        if (endpointOperator instanceof GetRecordsByColumnOp) {
            GetRecordsByColumnOp getRecordsByColumnOp = (GetRecordsByColumnOp) endpointOperator;
            // An "order_by" on the final fetch is preferred; a "sort_by" is used only when there
            // is no "order_by", and both go to the cursor as "order_by".
            if (getRecordsByColumnOp.getOptions().get("order_by") != null)
                options.put("order_by",getRecordsByColumnOp.getOptions().get("order_by"));
            else if (getRecordsByColumnOp.getOptions().get("sort_by") != null)
                options.put("order_by",getRecordsByColumnOp.getOptions().get("sort_by"));
        }
        this.queryPlan = executionPlan.getPlan();
        response = new execute_sql_internal_response();
        // Fills the response with the output column names, types and nullability that
        // getExecutionPlan passes to the cursor operator.
        EndpointOpUtil.setAvroTypes(executionPlan, executionPlan.getParsedSqlNode(), response);
        return getExecutionPlan();
    }

    public ExecutionPlan getExecutionPlan() {
        ArrayList<EndpointOperator> relList = new ArrayList<>();
        String connectionId = rootSchema.getQueryPlanner().getPlannerSettings().getParentConnectionId();
        // A parent connection id is passed on only when the planner settings hold a non-empty one.
        if (!connectionId.isEmpty())
            options.put("parent_connection_id", connectionId);

        // The cursor operator is the only step, with id 0, named by the cursor identifier's text.
        CursorOperationsOp cursorOperationsOp = new CursorOperationsOp(0, cursorName.toString(), cursorOperation,
                response.getOutputColumnNames(), response.getOutputColumnTypes(), response.getOutputColumnNullable(), options);
        relList.add(cursorOperationsOp);
        ExecutionPlan executionPlan = ExecutionPlan.of(relList, ImmutableList.of(), this.getStatementKind());
        if (queryPlan != null)
            executionPlan.setPlan(queryPlan);
        return executionPlan;
    }

    public void validate(TalrotixSchema rootSchema, Planner planner) {
        this.rootSchema = rootSchema;
    }
}
