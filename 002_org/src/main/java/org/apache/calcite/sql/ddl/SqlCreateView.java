/*
 * Models CREATE VIEW and CREATE MATERIALIZED VIEW and rewrites an already planned SELECT into the
 * plan that creates the view. The caller runs validate first, which splits the view name into
 * schema and name and changes the shared planner settings. getPlan then takes the view definition
 * text from the raw statement and checks that the plan can be stored. It sends logical views to
 * getLogicalViewPlan, which adds a type step and a logical-view step. It sends materialized views
 * to getMaterializedViewPlan, which puts a create-view operator at the root of the existing query
 * plan. Inside a planning procedure, both paths also register a placeholder object so that later
 * statements can resolve the new view.
 */
package org.apache.calcite.sql.ddl;

import com.midadex.Type;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixMvRegistry;
import com.talrotix.planner.TalrotixQueryPlanner;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.TalrotixTable;
import com.talrotix.planner.NameUtils;
import com.talrotix.planner.PlannerSettings;
import com.talrotix.planner.PlannerUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.calcite.rel.rel2endpointop.CreateLogicalViewOp;
import org.apache.calcite.rel.rel2endpointop.CreateTypeOp;
import org.apache.calcite.rel.rel2endpointop.CreateViewOp;
import org.apache.calcite.rel.rel2endpointop.EndpointOpUtil;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.ScanOp;
import org.apache.calcite.rel.rules.TalrotixJoinUtils;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlCreateView extends SqlDdl implements DirectSqlNodeExecution {

    SqlNode query;
    private String finalViewName;
    String schemaName;
    boolean tempTable;
    boolean replaceable;
    boolean replicated;
    boolean vRAM;
    boolean materialized;
    boolean noErrorIfExists;
    RefreshOptions refreshOptions;
    /**
     * Tier strategies apply only to materialized views; they are rendered into
     * "strategy_definition" options.
     */
    List<List<SqlTieredStrategy>> tieredStrategies;
    /**
     * Table properties, which the constructor accepts only for materialized views.
     */
    Map<String, String> createTableOptions;
    Map<String, String> genericOptions;
    TalrotixSchema rootSchema;
    SqlIdentifier viewName;

    public SqlCreateView(SqlParserPos pos, boolean replaceable, boolean[] tableOptions, boolean noErrorIfExists,
                         SqlIdentifier viewName, SqlNode query, RefreshOptions refreshOptions,
                         List<List<SqlTieredStrategy>> tieredStrategies, Map<String, String> createTableOptions,
                         Map<String, String> genericOptions) {
        // Slots of tableOptions: 0 replicated, 1 temporary, 2 vRAM, 3 materialized; slot 3 also
        // chooses the operator name that getStatementKind reports.
        super((new SqlSpecialOperator(tableOptions[3] ? "CREATE MATERIALIZED VIEW" : "CREATE VIEW", SqlKind.CREATE_VIEW)), pos);
        this.query = query;
        this.materialized = tableOptions[3];
        this.replicated = tableOptions[0];
        this.tempTable = tableOptions[1];
        this.vRAM = tableOptions[2];
        this.noErrorIfExists = noErrorIfExists;
        this.viewName = viewName;
        this.replaceable = replaceable;
        this.refreshOptions = refreshOptions;
        this.tieredStrategies = tieredStrategies;
        this.createTableOptions = createTableOptions;
        this.genericOptions = genericOptions;
        // Table properties on a logical view are rejected here, at parse time, before any planning
        // runs.
        if (!isMaterialized() && this.createTableOptions.size() > 0)
            throw new RuntimeException("Table properties cannot be specified for logical views");
        if (replaceable && noErrorIfExists)
            throw new RuntimeException("OR REPLACE and IF NOT EXISTS options cannot be used together");

    }

    public List<SqlNode> getOperandList() {
        return null;
    }

    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }

    public String getExecuteAsUser()
    {
        // The execute-as user is read only from the generic options.
        return genericOptions.get("execute_as");
    }

    public ExecutionPlan getPlan(ExecutionPlan executionPlan, PlannerSettings plannerSettings) {
        String sql_stament = plannerSettings.getQuery().trim();
        // The regex for the view kind matches the statement prefix up to the query; the definition
        // is everything after the match.
        Matcher matcher = materialized ? PlannerSettings.createMatViewRegex.matcher(sql_stament) : PlannerSettings.createViewPattern.matcher(sql_stament);
        String sql_definition = null;
        if (matcher.find()) { // Then get the statement
            sql_definition = sql_stament.substring(matcher.end());
            if (materialized) { // Remove options
                // Materialized views may end in a WITH OPTIONS clause, which must not be stored as
                // part of the definition.
                Matcher matcher1 = PlannerSettings.withOptionsRegEx.matcher(sql_definition);
                if (matcher1.find()) {
                    int index = matcher1.start();
                    // Cutting at index-1 also drops the one character in front of the options
                    // keyword, normally the separating space.
                    sql_definition = sql_definition.substring(0, index-1);
                }
            }

            if (executionPlan.isParametrized())
                throw new AssertionError("Parametrized variables are not supported in views");

            // The plan is checked by its endpoint names; "/repeat/union" is the step a recursive
            // query plans into.
            List<String> result = executionPlan.getRelList().stream().map(
                    endpointOperator -> endpointOperator.getEndpointOperatorName()).collect(Collectors.toList());
            if (materialized && result.contains("/repeat/union"))
                throw new AssertionError("Recursive queries are not supported in materialized views");

            if (!plannerSettings.getQueryHints().isEmpty()) {
                // Query hints go at the front of the stored definition, joined by single spaces,
                // so the hints apply again when the view is later expanded.
                sql_definition = String.join(" ", plannerSettings.getQueryHints()) + sql_definition;
            }

            // A persisted view may not read temporary tables, because they could be gone before
            // the view; SYSTEM.ITER is exempt.
            if (!tempTable)
                for (String baseTableName : executionPlan.getBaseTableList())
                {
                    // Base table names are split on dots into parts, e.g. "s.t" becomes ["s","t"],
                    // to look them up in the root schema.
                    String names[] =  baseTableName.split("\\.");
                    TalrotixTable table = EndpointOpUtil.getQualifiedTable(Arrays.<String>asList(names),rootSchema);

                    if (!table.getQualifiedTableName().equals("SYSTEM.ITER") && table.isTempObject())
                    {
                        String msg = "Cannot create persisted " + (materialized ? "materialized" : "") + " view from temporary tables";
                        throw new RuntimeException(msg);
                    }
                }

            executionPlan.setStmtKind(this.getStatementKind());
            if (this.materialized) {
                // With MV rewrite on, the logical plan is registered under "schema.view" so that
                // later queries can be matched to this view.
                if (plannerSettings.isRewriteMv() && executionPlan.getLogicalPlan() != null) {
                    TalrotixMvRegistry.getInstance(rootSchema.getQueryPlanner().getEndpointOptions(), TalrotixQueryPlanner.getConfigProps(), null).register(schemaName + "." + finalViewName, executionPlan.getLogicalPlan());
                }
                return getMaterializedViewPlan(executionPlan, plannerSettings, sql_definition);
            }
                return getLogicalViewPlan(executionPlan, plannerSettings, sql_definition);
        } else
            throw new AssertionError("Sql statement extraction failed from the statement");
    }

    /**
     * The result has exactly two operators: a type step built from the output columns, then the
     * logical-view step that takes it as input.
     */
    private ExecutionPlan getLogicalViewPlan(ExecutionPlan executionPlan, PlannerSettings plannerSettings, String sql_def) {
        List<EndpointOperator> relList = new ArrayList<>();
        List<List<String>> clearTableList = new ArrayList<>();
        Map<String, String> options = new HashMap<>();
        options.put("current_schema", plannerSettings.getDefaultSchema());
        if (genericOptions != null && !genericOptions.isEmpty())
            options.putAll(genericOptions);

        List<RelDataTypeField> fieldList = null;
        // A final row type from the planner context takes priority over the plan's own row type
        // when it is set.
        if (rootSchema.getQueryPlanner().getPlannerContext().getFinalRowType() != null)
            fieldList = rootSchema.getQueryPlanner().getPlannerContext().getFinalRowType().getFieldList();
        else
            fieldList = executionPlan.getPlan().getRowType().getFieldList();

        Type finalType = EndpointOpUtil.getType(plannerSettings, executionPlan.getLogicalPlan(), fieldList, true, null);
        Map<String, List<String>> properties = new HashMap<>();
        // Column properties are keyed by column name, so two columns with the same name would keep
        // only the last one's properties.
        for (Type.Column column : finalType.getColumns()
        ) {
            properties.put(column.getName(), column.getProperties());
        }

        EndpointOperator typeOp = new CreateTypeOp(0, null, EndpointOpUtil.getTypeSchema(finalType), properties, null);
        relList.add(typeOp);
        CreateLogicalViewOp createViewOp = new CreateLogicalViewOp(1, typeOp, getFinalViewName(), schemaName, sql_def, "", executionPlan.getBaseTableList(), options, this.replaceable);
        relList.add(createViewOp);
        // Operator ids are set to list positions; scan operators keep their ids, though neither
        // operator built here is a scan.
        int i = 0;
        for (EndpointOperator operator : relList
        ) {
            if (!(operator instanceof ScanOp))
                operator.setOperatorId(i);
            i++;
        }
        // Inside a planning procedure the view does not exist yet, so a placeholder object is
        // registered for later statements in the same procedure.
        if (rootSchema != null && rootSchema.getQueryPlanner().getPlannerContext().isInPlanningProcedure())
            EndpointOpUtil.fakeObject(getFinalViewName(), schemaName, rootSchema, finalType, createViewOp.getTableDescriptions(), createViewOp.getAdditionalInfo(), sql_def, object_info_kind.logical_view);
        executionPlan.setRelList(relList);
        // Nothing needs cleaning up afterwards, so the clear-table list is empty.
        executionPlan.setClearTableList(clearTableList);
        List<String> newObjectsList = new ArrayList<>();
        // The new-object entry is "schema.view", built from the names set in validate.
        newObjectsList.add(this.getFinalObjectName());
        executionPlan.setNewObjectsList(newObjectsList);
        return executionPlan;
    }

    /**
     * Reuses the query plan and puts a create-view operator at its root, so the query's own steps
     * fill the view.
     */
    private ExecutionPlan getMaterializedViewPlan(ExecutionPlan executionPlan, PlannerSettings plannerSettings, String statement) {
        HashMap<String, String> options = new HashMap<>();
        if (tieredStrategies != null && tieredStrategies.size() > 0)
            createTableOptions.put("strategy_definition", PlannerUtils.getTierStrategiesStr(tieredStrategies));
        EndpointOpUtil.fixDDLPlan(executionPlan, this.getFinalViewName(), schemaName, this.replaceable, true, vRAM, replicated, plannerSettings, createTableOptions, true);
        // Refresh options, when given, replace the whole map; otherwise the refresh method
        // defaults to manual, since this path is only taken for materialized views.
        if (refreshOptions != null)
            options = refreshOptions.getOptions(false);
        else
            options.put("refresh_method", this.materialized ? "manual" : "on_change");

        // Generic options are merged last and win over refresh settings with the same key.
        if (genericOptions != null && !genericOptions.isEmpty())
            options.putAll(genericOptions);
        if (!this.tempTable)
            options.put("persist", "true");
        // An empty schema name gives the bare view name; otherwise the name is "schema.view".
        String qualifiedName = null;
        if (schemaName.isEmpty())
            qualifiedName = this.finalViewName;
        else
            qualifiedName = schemaName + "." + this.finalViewName;
        // A temporary view gets the planner's TTL unless the options already set one.
        if (this.tempTable && options.get("ttl") == null)
            options.put("ttl", Integer.toString(plannerSettings.getTTL()));
        CreateViewOp createViewOp = new CreateViewOp(0, null, qualifiedName, true, options, this.replaceable);
        if (rootSchema != null && rootSchema.getQueryPlanner().getPlannerContext().isInPlanningProcedure()) {
            // A replicated result becomes a replicated placeholder object; otherwise the shard
            // keys of the plan give its key columns.
            TalrotixRelDistributionContext distributionContext = TalrotixJoinUtils.getDerivedDistributionContextType(executionPlan.getPlan(), false);
            List<Integer> keys = null;
            List<String> tableDescriptions = createViewOp.getTableDescriptions();
            if (distributionContext.isDerived() && distributionContext.isReplicated())
                tableDescriptions.add("REPLICATED");
            else {
                keys = EndpointOpUtil.getShardKeys(executionPlan.getPlan());
            }
            Type finalType = EndpointOpUtil.getType(plannerSettings, executionPlan.getLogicalPlan(), executionPlan.getPlan().getRowType().getFieldList(), true, keys);
            EndpointOpUtil.fakeObject(getFinalViewName(), schemaName, rootSchema, finalType, tableDescriptions, createViewOp.getAdditionalInfo(), statement, object_info_kind.materialized_view);
        }
        EndpointOpUtil.replaceRootInPlan(executionPlan, createViewOp);
        // The definition and current schema go on the last operator, which is the root after
        // replaceRootInPlan.
        if (!statement.isEmpty()) {
            List<EndpointOperator> relList = executionPlan.getRelList();
            Map<String, String> root_options = relList.get(relList.size() - 1).getOptions();
            root_options.put("view_definition", statement);
            if (!plannerSettings.getDefaultSchema().isEmpty())
                root_options.put("current_schema", plannerSettings.getDefaultSchema());
            if (tieredStrategies != null && tieredStrategies.size() > 0) {
                // Tier strategies are also copied to each step that creates a table, join,
                // projection, union or group-by.
                for (EndpointOperator operator : relList) {
                    String operatorName = operator.getEndpointOperatorName();
                    if (operatorName.equalsIgnoreCase("/create/jointable") || operatorName.equalsIgnoreCase("/create/projection") ||
                            operatorName.equalsIgnoreCase("/create/union") || operatorName.equalsIgnoreCase("/aggregate/groupby") ||
                            operatorName.equalsIgnoreCase("/create/table"))
                        operator.getOptions().put("strategy_definition", PlannerUtils.getTierStrategiesStr(tieredStrategies));
                }
            }
        }
        return executionPlan;
    }


    public ExecutionPlan getExecutionPlan() {
        // Views are planned through getPlan, which needs the planned query; this entry point
        // always throws.
        throw new RuntimeException("Unexpected error");
    }

    public SqlNode getQueryNode() {
        return query;
    }

    public void validate(TalrotixSchema rootSchema, Planner planner) {
        this.rootSchema = rootSchema;
        // The last name part is the view name; a leading "#" marks a temporary object, which is
        // refused for views.
        if (this.viewName.names.get(this.viewName.names.size() - 1).startsWith("#"))
            throw new RuntimeException("Temporary views are not allowed: " + this.viewName.names.get(this.viewName.names.size() - 1) + ".");
        NameUtils.resolveNewObject(this.viewName, rootSchema, false);

        // After resolution, the second-to-last name part is taken as the schema and the last as
        // the view name.
        this.schemaName = this.viewName.names.get(this.viewName.names.size() - 2);
        this.finalViewName = this.viewName.names.get(this.viewName.names.size() - 1);
        PlannerSettings plannerSettings = rootSchema.getQueryPlanner().getPlannerSettings();
        // These settings are shared planner state: temporary tables are turned off, and helper
        // tables for the view go either to its schema or to "sys_sql_mv_members".
        plannerSettings.setTemporaryTablesEnabled(false);
        if (plannerSettings.isUseDfltMvSchema())
            plannerSettings.setTempSchemaName(this.schemaName);
        else
            plannerSettings.setTempSchemaName("sys_sql_mv_members");
    }

    public String getFinalViewName() {
        return finalViewName;
    }

    public String getFinalObjectName() {
        return schemaName + "." + finalViewName;
    }

    public void setFinalViewName(String finalViewName) {
        this.finalViewName = finalViewName;
    }

    public boolean isMaterialized() {
        return materialized;
    }

    public boolean isNoErrorIfExists() {
        return noErrorIfExists;
    }
}
