/*
 * Represents a CREATE STREAM statement that creates a table monitor, and lowers it to a single
 * create-table-monitor endpoint operator. validate must run first: it stores the root schema,
 * resolves the new monitor name and the monitored table, and turns an optional filter condition
 * into an 'expression' option. getExecutionPlan then adds the monitor id and any refresh options.
 * When a query is given, it plans that query, accepts only a join followed by a record fetch,
 * copies the join's tables, columns and expressions into the options, and takes the monitored
 * table from the first join table.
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

import org.apache.calcite.prepare.TalrotixPlannerImpl;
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
     * Built from the parser's option list by PlannerUtils.getMapOptions. Both validate and
     * getExecutionPlan add entries to this same map.
     */
    public final Map<String, String> optionsMap;
    public final boolean replace;
    public final SqlNode query;
    public final SqlNode condition;
    public final RefreshOptions refreshOptions;
    /**
     * Null until validate runs.
     */
    public TalrotixSchema rootSchema;


    /**
     * Creates a SqlCreateTableMonitor.
     */
    public SqlCreateTableMonitor(SqlParserPos pos, SqlIdentifier monitorName, SqlIdentifier tableName, SqlNode query, boolean replace,
                                 RefreshOptions refreshOptions, SqlNode condition, SqlNodeList optionsMap) {
        super(
                new SqlSpecialOperator("CREATE STREAM", SqlKind.OTHER_DDL),
                pos);
        this.monitorName = monitorName;
        this.tableName = tableName;
        this.query = query;
        this.replace = replace;
        this.refreshOptions = refreshOptions;
        this.condition = condition;
        this.optionsMap = PlannerUtils.getMapOptions(optionsMap, true);
    }

    @Override
    public List<SqlNode> getOperandList() {
        return com.google.common.collect.ImmutableList.of(monitorName);
    }

    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        List<EndpointOperator> relList = new ArrayList<EndpointOperator>();

        // The monitor id is the SQL text of the monitor identifier.
        optionsMap.put("monitor_id", monitorName.toString());
        if (refreshOptions != null)
            optionsMap.putAll(refreshOptions.getOptions(false));

        // With neither a table name nor a query, the empty string is passed as the table.
        String tblName = tableName != null ? tableName.toString() : "";
        if (query != null) {
            try {
                // Join-filter merging is switched on in the planner settings before the query is
                // converted to a relational plan.
                rootSchema.getQueryPlanner().getPlannerSettings().setJoinFiltersMerge(true);
                RelNode relNode = rootSchema.getQueryPlanner().sqlTreeToRel((TalrotixPlannerImpl) rootSchema.getQueryPlanner().getPlanner(), query);
                ExecutionPlan executionPlan = rootSchema.getQueryPlanner().dmlHandler(relNode);
                List<EndpointOperator> relNodes = executionPlan.getRelList();
                // Only a plan of a JoinOp followed by a GetRecordsByColumnOp is accepted. A longer
                // plan, or any other operator types, is rejected.
                if (relNodes.size() > 2 || (!(relNodes.get(0) instanceof JoinOp) || !(relNodes.get(1) instanceof GetRecordsByColumnOp)))
                    throw new RuntimeException("Complex queries are not supported with CREATE STREAM");

                JoinOp joinOp = (JoinOp)relNodes.get(0);
                CreateJoinTableRequest joinTableRequest = joinOp.getJoinRequest();
                // The first join table entry is expected as 'name AS alias', and the trimmed text
                // before ' AS ' becomes the monitored table. For example, 'sales.orders AS a'
                // gives 'sales.orders'.
                int idx = joinTableRequest.getTableNames().get(0).indexOf(" AS ");
                if (idx == -1)
                    throw new RuntimeException("Couldn't extract table name from join request");
                tblName = joinTableRequest.getTableNames().get(0).substring(0, idx).trim();
                // Each join list is stored comma-joined, so tables [x AS a, y AS b] become 'x AS
                // a,y AS b'.
                optionsMap.put("join_table_names", String.join(",",joinTableRequest.getTableNames()));
                optionsMap.put("join_column_names", String.join(",",joinTableRequest.getColumnNames()));
                optionsMap.put("join_expressions", String.join(",",joinTableRequest.getExpressions()));
            } catch (ValidationException | MVUnderConstructionException | RelConversionException e) {
                // Planning failures are rethrown wrapped in an unchecked RuntimeException.
                throw new RuntimeException(e);
            }
        }

        EndpointOperator createTableMonitorOp =  GenericEndpointOps.createTableMonitor(0, null, tblName, replace, optionsMap);
        relList.add(createTableMonitorOp);
        return ExecutionPlan.of(relList,
                com.google.common.collect.ImmutableList.of(), getStatementKind());
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) throws SqlParseException, ValidationException, RelConversionException, MVUnderConstructionException {
        this.rootSchema = rootSchema;
        // The monitor name is resolved as a new object before the table and condition are checked.
        NameUtils.resolveNewObject(monitorName, rootSchema, false);
        if (tableName != null) {
            NameUtils.resolveIdentifier(tableName, rootSchema, true, true, true);

            if (condition != null) {
                final StringBuilder qualifiedSqlWhereExpression = new StringBuilder();
                // The condition is rendered in Calcite's default dialect and planned as a dummy
                // query over the table, so that the filter text the planner produces can be read
                // back from that plan.
                ExecutionPlan executionPlan = PlannerUtils.getDummyPlan( tableName, SqlNodeList.EMPTY,  condition.toSqlString(CalciteSqlDialect.DEFAULT).toString(), rootSchema, planner, qualifiedSqlWhereExpression );
                // The last operator of the dummy plan is taken as the record fetch that carries
                // the filter. A null or empty filter adds no option.
                GetRecordsByColumnOp endpointOperator = (GetRecordsByColumnOp) executionPlan.getRelList().get(executionPlan.getRelList().size() - 1);
                String filterExpression = endpointOperator.getFilterExpression();
                if (filterExpression != null && !filterExpression.isEmpty())
                    optionsMap.put("expression", filterExpression);
            }
        }
    }
}
