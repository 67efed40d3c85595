/*
 * Represents DECLARE ... CURSOR FOR and OPEN ... FOR statements as a plan with a single cursor
 * operator. validate stores the root schema. getPlan then trims the query text to what follows
 * "for" and fills the options map. It also keeps the planned query and collects its output column
 * names, types and nullability into a response object. getExecutionPlan builds the operator from
 * that response, so it depends on getPlan having run first; otherwise response is still null.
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
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlDeclareCursor extends SqlDdl implements DirectSqlNodeExecution {

    private final String cursorOperation;
    private final SqlIdentifier cursorName;
    private final SqlNode query;
    TalrotixSchema rootSchema;
    /**
     * The caller's map, mutated in place by getPlan and getExecutionPlan.
     */
    Map<String, String> options;
    /**
     * Filled by getPlan and attached to the plan that getExecutionPlan returns, when set.
     */
    RelNode queryPlan = null;
    execute_sql_internal_response response = null;

    public SqlDeclareCursor(SqlParserPos pos, String cursorOperation, SqlIdentifier cursorName,
                            SqlNode query, Map<String, String> options) {
        super(new SqlSpecialOperator("DECLARE CURSOR", SqlKind.OTHER_DDL), pos);
        this.cursorOperation = cursorOperation;
        this.cursorName = cursorName;
        this.query = query;
        this.options = options;
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(cursorName);
    }

    public SqlNode getQueryNode() {
        return query;
    }

    public String getCursorOperation() {
        return cursorOperation;
    }

    public SqlIdentifier getCursorName() {
        return cursorName;
    }

    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }

    /**
     * An operation of "open", in any case, prints OPEN name FOR. Any other operation prints
     * DECLARE name CURSOR FOR. The query follows when present.
     */
    @Override
    public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {
         if ("open".equalsIgnoreCase(cursorOperation)) {
		  writer.keyword("OPEN");
		  cursorName.unparse(writer, 0, 0);
		  writer.keyword("FOR");
		} else {
		  writer.keyword("DECLARE");
		  cursorName.unparse(writer, 0, 0);
		  writer.keyword("CURSOR");
		  writer.keyword("FOR");
		}
		if (query != null) {
		  query.unparse(writer, 0, 0);
		}
    }
    
    public ExecutionPlan getPlan(ExecutionPlan executionPlan, PlannerSettings plannerSettings) {
        String sqlStmt = plannerSettings.getQuery().trim();
        //Remove the parts till we encounter for keyword
        Matcher forMatcher = Pattern.compile("\\bfor\\b", Pattern.CASE_INSENSITIVE).matcher(sqlStmt);
        int index = forMatcher.find() ? forMatcher.start() : -1;
        sqlStmt = sqlStmt.substring(index + 3);

        options.put("query", sqlStmt); //Update the query to only include the sql part after for keyword
        /*
         Set the current_schema property in the options. This will be useful for cases where
         there are queries that use default schema in their definition
         */
        options.put("current_schema", plannerSettings.getDefaultSchema());
        // Forces use_mv to "false" for the cursor's query.
        options.put("use_mv", "false");

        // Only a GetRecordsByColumnOp at the end of the plan contributes ordering. order_by takes
        // priority, and sort_by is copied under the order_by key.
        EndpointOperator endpointOperator = executionPlan.getRelList().get(executionPlan.getRelList().size() - 1);
        if (endpointOperator instanceof GetRecordsByColumnOp) {
            GetRecordsByColumnOp getRecordsByColumnOp = ((GetRecordsByColumnOp) endpointOperator);
            if (getRecordsByColumnOp.getOptions().get("order_by") != null) {
                options.put("order_by", getRecordsByColumnOp.getOptions().get("order_by"));
            } else if (getRecordsByColumnOp.getOptions().get("sort_by") != null) {
                // map sort_by to order_by
                options.put("order_by", getRecordsByColumnOp.getOptions().get("sort_by"));
            }
        }

        queryPlan = executionPlan.getPlan();
        response = new execute_sql_internal_response();
        // Fills response with the output column metadata that getExecutionPlan passes to the
        // cursor operator.
        EndpointOpUtil.setAvroTypes(executionPlan, executionPlan.getParsedSqlNode(), response);

        return getExecutionPlan();
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        // getParentConnectionId must be non-null, and only a non-empty id is forwarded.
        ArrayList<EndpointOperator> relList = new ArrayList<>();
        String connectionId = this.rootSchema.getQueryPlanner()
                .getPlannerSettings()
                .getParentConnectionId();
        if (!connectionId.isEmpty()) {
            options.put("parent_connection_id", connectionId);
        }

        CursorOperationsOp cursorOperationsOp = new CursorOperationsOp(
                0,
                cursorName.toString(),
                cursorOperation,
                response.getOutputColumnNames(),
                response.getOutputColumnTypes(),
                response.getOutputColumnNullable(),
                options);
        relList.add(cursorOperationsOp);
        // One operator and an empty clear-table list. The statement kind is "DECLARE CURSOR".
        ExecutionPlan executionPlan=ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
        if(queryPlan!=null){
            executionPlan.setPlan(queryPlan);
        }
        return executionPlan;
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        this.rootSchema = rootSchema;
    }
}
