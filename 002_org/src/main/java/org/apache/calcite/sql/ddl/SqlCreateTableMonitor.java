/*
 * Models a CREATE STREAM statement that watches a table and turns it into a one-step execution
 * plan that creates a table monitor. The caller must run validate first. Validate stores the
 * schema, resolves the monitor and table names, and turns an optional condition into a filter
 * expression kept in optionsMap. getExecutionPlan then adds the monitor id and any refresh
 * options. When a query is given, it plans that query and takes the watched table name and the
 * join settings from the resulting join request. Both methods write into the same optionsMap,
 * which becomes the options of the monitor operator.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.CreateJoinTableRequest;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.NameUtils;
import com.talrotix.planner.PlannerUtils;
import com.talrotix.planner.utils.MVUnderConstructionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.calcite.prepare.KineticaPlannerImpl;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.rel.rel2endpointop.GetRecordsByColumnOp;
import org.apache.calcite.rel.rel2endpointop.JoinOp;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.dialect.CalciteSqlDialect;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;
import org.apache.calcite.tools.RelConversionException;
import org.apache.calcite.tools.ValidationException;

public class SqlCreateTableMonitor extends SqlDdl implements DirectSqlNodeExecution {

    public SqlIdentifier monitorName;
    public SqlIdentifier tableName;
    /**
     * Starts as the parsed WITH options. validate adds "expression" to it and getExecutionPlan
     * adds the monitor and join keys, so calling getExecutionPlan again writes the same keys over
     * again.
     */
    public final Map<String, String> optionsMap;
    public final boolean replace;
    public final SqlNode query;
    public final SqlNode condition;
    public final RefreshOptions refreshOptions;
    /**
     * Set only by validate; getExecutionPlan reaches the query planner through it when a query is
     * present.
     */
    public TalrotixSchema rootSchema;

    public SqlCreateTableMonitor(SqlParserPos pos, SqlIdentifier monitorName, SqlIdentifier tableName, SqlNode query, boolean replace, RefreshOptions refreshOptions, SqlNode expression, SqlNodeList options) {
        super(new SqlSpecialOperator("CREATE STREAM", SqlKind.OTHER_DDL), pos);
        this.monitorName = monitorName;
        this.tableName = tableName;
        this.query = query;
        this.replace = replace;
        this.refreshOptions = refreshOptions;
        this.condition = expression;
        this.optionsMap = PlannerUtils.getMapOptions(options, true);
    }

    @Override
    public List<SqlNode> getOperandList() {
        // Only the monitor name is reported as an operand; the table, query and condition are kept
        // in fields instead.
        return ImmutableList.of(monitorName);
    }

    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        List<EndpointOperator> relList = new ArrayList<>();
        optionsMap.put("monitor_id",monitorName.toString());
        if (refreshOptions != null)
            optionsMap.putAll(refreshOptions.getOptions(false));
        // An empty name is sent when there is neither a table nor a query; a query below replaces
        // it with the table taken from the join.
        String tblName = tableName != null ? tableName.toString() : "";
        if (query != null)
        {
            try {
                RelNode relNode = rootSchema.getQueryPlanner().sqlTreeToRel((KineticaPlannerImpl) rootSchema.getQueryPlanner().getPlanner(), query);
                ExecutionPlan executionPlan = rootSchema.getQueryPlanner().dmlHandler(relNode);
                List<EndpointOperator> relNodes = executionPlan.getRelList();
                // Only a two-step plan is accepted: a join first, then a records fetch from the
                // join result.
                if ( relNodes.size() > 2 || !(relNodes.get(0) instanceof JoinOp) || !(relNodes.get(1) instanceof GetRecordsByColumnOp))
                    throw new RuntimeException("Complex queries are not supported with CREATE STREAM");
                JoinOp joinOp = (JoinOp)relNodes.get(0);
                CreateJoinTableRequest joinTableRequest = joinOp.getJoinRequest();
                // The first join table entry has the form "<table> AS <alias>", e.g. "s.orders AS
                // t0" gives idx 9 and the name "s.orders".
                int idx = joinTableRequest.getTableNames().get(0).indexOf(" AS ");
                if (idx == -1)
                    throw new RuntimeException("Couldn't extract table name from join request");
                tblName = joinTableRequest.getTableNames().get(0).substring(0,idx).trim();
                // Each join list is passed as one comma-separated option value, in the order the
                // join request holds them.
                optionsMap.put("join_table_names", String.join(",", joinTableRequest.getTableNames()));
                optionsMap.put("join_column_names", String.join(",", joinTableRequest.getColumnNames()));
                optionsMap.put("join_expressions", String.join(",", joinTableRequest.getExpressions()));
            } catch (ValidationException  | MVUnderConstructionException | RelConversionException  e) {
                throw new RuntimeException(e);}
        }
        // The monitor operator has id 0 and no input operator, since it is the only step in the
        // plan.
        EndpointOperator createTableMonitorOp = GenericEndpointOps.createTableMonitor(0,null, tblName, replace,optionsMap);
        relList.add(createTableMonitorOp);
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) throws SqlParseException, ValidationException, RelConversionException, MVUnderConstructionException {
        this.rootSchema = rootSchema;
        NameUtils.resolveNewObject(monitorName, rootSchema, false);
        if (tableName != null) {
            NameUtils.resolveIdentifier(tableName, rootSchema, true, true, true);
            // The condition is turned into SQL text and planned as a dummy query against the
            // table, so the filter comes back with its column names qualified.
            if (condition != null ) {
                StringBuilder qualifiedSqlWhereExpression =  new StringBuilder();
                ExecutionPlan executionPlan = PlannerUtils.getDummyPlan(tableName, SqlNodeList.EMPTY, this.condition.toSqlString(CalciteSqlDialect.DEFAULT).toString(), rootSchema, planner, qualifiedSqlWhereExpression);
                // The last operator of the dummy plan is taken as the records fetch that holds the
                // filter; an empty filter adds no option.
                GetRecordsByColumnOp endpointOperator = (GetRecordsByColumnOp) executionPlan.getRelList().get(executionPlan.getRelList().size() - 1);
                String filterExpression = endpointOperator.getFilterExpression();
                if (filterExpression != null && !filterExpression.isEmpty())
                    optionsMap.put("expression", filterExpression);
            }
        }
    }
}
