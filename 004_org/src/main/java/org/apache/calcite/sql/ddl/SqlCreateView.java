/*
 * Represents a parsed CREATE VIEW or CREATE MATERIALIZED VIEW statement and turns it into an
 * execution plan of endpoint operators. validate must run before getPlan, because it stores the
 * root schema and resolves the schema and view names that the plan builders read. getPlan cuts the
 * view's SQL text out of the original query string and rejects parametrized plans, recursive
 * materialized views and persisted views over temporary tables. It then hands off to one of two
 * builders. The logical builder replaces the query's operators with a type operator followed by a
 * logical-view operator. The materialized builder keeps the query's operators, adjusts them for
 * DDL, and swaps in a view-creation root that carries refresh, persistence and definition options.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.calcite.rel.rel2endpointop.AggregateOp;
import org.apache.calcite.rel.rel2endpointop.CreateLogicalViewOp;
import org.apache.calcite.rel.rel2endpointop.CreateProjectionOp;
import org.apache.calcite.rel.rel2endpointop.CreateTypeOp;
import org.apache.calcite.rel.rel2endpointop.CreateViewOp;
import org.apache.calcite.rel.rel2endpointop.EndpointOpUtil;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.ScanOp;
import org.apache.calcite.rel.rel2endpointop.SetOp;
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

/**
 * Parse node that builds its own plan. getExecutionPlan is not used here; getPlan is the entry
 * point once validate has run.
 */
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
     * Tier strategies. When non-empty they are rendered into a "strategy_definition" option, both
     * on the table options and on each table-producing operator of a materialized view.
     */
    List<List<SqlTieredStrategy>> tieredStrategies;
    
    // Table properties
    Map<String, String> createTableOptions;
    
    /**
     * Extra options merged into the view operator's options on both paths, overriding entries set
     * earlier. Its "execute_as" entry is read by getExecuteAsUser.
     */
    Map<String, String> genericOptions;

    // Partition info (materialized views)
    SqlPartitionInfo partitionInfo;
    
    /**
     * Set by validate. Stays null until validate runs, and getPlan dereferences it.
     */
    TalrotixSchema rootSchema;
    
    SqlIdentifier viewName;

    /**
     * tableOptions is positional and needs at least four entries: 0 is replicated, 1 is temporary,
     * 2 is vRAM and 3 is materialized. createTableOptions must be non-null because its size is
     * checked here.
     */
    public SqlCreateView(SqlParserPos pos, boolean replaceable, boolean[] tableOptions,
            boolean noErrorIfExists, SqlIdentifier viewName, SqlNode query, RefreshOptions refreshOptions,
            List<List<SqlTieredStrategy>> tieredStrategies,
            Map<String, String> createTableOptions,
            Map<String, String> genericOptions, SqlPartitionInfo partitionInfo) {
        // The operator name chosen from the materialized flag is also what getStatementKind
        // reports and what gets stamped on the plan.
        super(new SqlSpecialOperator(tableOptions[3] ? "CREATE MATERIALIZED VIEW" : "CREATE VIEW", SqlKind.CREATE_VIEW),pos);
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
        this.partitionInfo = partitionInfo;
 
        // Table properties are only meaningful for materialized views, so a logical view with any
        // entry is rejected at parse time.
        if (!isMaterialized() && this.createTableOptions.size() > 0)
          throw new RuntimeException("Table properties cannot be specified for logical views");

        // OR REPLACE and IF NOT EXISTS contradict each other, so the combination fails before
        // planning.
        if(replaceable && noErrorIfExists)
        {
           throw new RuntimeException("OR REPLACE and IF NOT EXISTS options cannot be used together");
        }   
    }

    @Override
    public List<SqlNode> getOperandList() {
        return null;
    }

    @Override
    public String getStatementKind() {
        return  getOperator().getName();
    }

    public String getExecuteAsUser() {
        return genericOptions.get("execute_as");
    }

    /**
     * Precondition: validate has been called, since rootSchema, schemaName and finalViewName are
     * all read below. The executionPlan passed in is the already-planned view query, and it is
     * either rebuilt or modified in place and then returned.
     */
    public ExecutionPlan getPlan(ExecutionPlan executionPlan, PlannerSettings plannerSettings) {
        String sql_stament = plannerSettings.getQuery().trim();
        
        // get the SQL defining the view from the input query string so that its capitalization is preserved
        Matcher matcher;
        // The two statement forms have different headers, so each uses its own pattern. Everything
        // after the end of the first match is taken as the view definition.
        if (materialized) {
           matcher = PlannerSettings.createMatViewRegex.matcher(sql_stament);
        } else {
          matcher = PlannerSettings.createViewPattern.matcher(sql_stament);
           
        }
        String sql_definition = null;
        if (matcher.find()) {
            sql_definition = sql_stament.substring(matcher.end());
            // For a materialized view, the definition stops before the WITH OPTIONS clause. The
            // cut is at the match start minus one, so one extra character before the match is also
            // dropped. A match at position 0 would give an end index of -1 and throw.
            if (materialized) {
              Matcher matcher1 = PlannerSettings.withOptionsRegEx.matcher(sql_definition);
              if (matcher1.find()) {
                int index = matcher1.start();
                sql_definition = sql_definition.substring(0, index - 1);
              }
            }
          
            // The definition is stored as text and replayed later, so bind parameters in it could
            // not be resolved.
            if (executionPlan.isParametrized()) {
                throw new AssertionError("Parametrized variables are not supported in views");
            }

            // Collects operator names only to detect the recursive-union operator below.
            List<String> result = executionPlan.getRelList()
                    .stream()
                    .map(endpointOperator -> endpointOperator.getEndpointOperatorName())
                    .collect(Collectors.toList());
            
            if (materialized && result.contains("/repeat/union")) {
               throw new AssertionError("Recursive queries are not supported in materialized views");
            }
  
            if (!plannerSettings.getQueryHints().isEmpty()) {
                sql_definition = String.join(" ", plannerSettings.getQueryHints()) + sql_definition;
            }
            // Only persisted views check their base tables. Each dotted name is split into parts
            // and resolved against rootSchema. SYSTEM.ITER is exempt even if it is flagged
            // temporary.
            if (!tempTable) {
                for (String baseTableName : executionPlan.getBaseTableList()) {
                    String[] names = baseTableName.split("\\.");
      
                    TalrotixTable table = EndpointOpUtil.getQualifiedTable(Arrays.asList(names), rootSchema);

                    if(!table.getQualifiedTableName().equals("SYSTEM.ITER") && table.isTempObject()) {
                    	String msg = "Cannot create persisted " + (materialized ? "materialized" : "") + " view from temporary tables";
                        throw new RuntimeException(msg);
                    }
                }
            }
            executionPlan.setStmtKind(getStatementKind());
            
            // Registration with the MV registry happens before the materialized plan is built. It
            // only happens when rewrite is enabled and a logical plan exists, and it is keyed by
            // "schema.view".
            if (materialized) {
               if (plannerSettings.isRewriteMv() && executionPlan.getLogicalPlan() != null) {
                  TalrotixMvRegistry.getInstance(rootSchema.getQueryPlanner().getEndpointOptions(), TalrotixQueryPlanner.getConfigProps(), null).register(schemaName + "." + finalViewName, executionPlan.getLogicalPlan());
               }
              
               return getMaterializedViewPlan(executionPlan, plannerSettings, sql_definition);
            } else {
               return getLogicalViewPlan(executionPlan, plannerSettings, sql_definition);
            }
        } else {
            // Reached when the header pattern does not match the trimmed query text at all.
            throw new AssertionError("Sql statement extraction failed from the statement");
        }
    }

    /**
     * Discards the query's operators and builds a fresh two-operator plan: a type operator, then a
     * view operator that stores the definition text. The base tables and options are attached to
     * the view operator.
     */
    private ExecutionPlan getLogicalViewPlan(ExecutionPlan executionPlan, PlannerSettings plannerSettings, String sql_def) {
        List<EndpointOperator> relList = new ArrayList<>();
        List<List<String>> clearTableList = new ArrayList<>();

        Map<String, String> options = new HashMap<>();
        // current_schema is put first so that a generic option with the same key overrides it.
        options.put("current_schema", plannerSettings.getDefaultSchema());
        
        // Add the generic options
        if(genericOptions != null && !genericOptions.isEmpty())
        	options.putAll(genericOptions);

        List<RelDataTypeField> fieldList = null;

        // Prefers the final row type recorded in the planner context and falls back to the row
        // type of the planned query.
        if (this.rootSchema.getQueryPlanner().getPlannerContext().getFinalRowType() != null) {
            fieldList = this.rootSchema.getQueryPlanner().getPlannerContext().getFinalRowType().getFieldList();
        } else {
            fieldList = executionPlan.getPlan().getRowType().getFieldList();
        }

        Type finalType = EndpointOpUtil.getType(plannerSettings, executionPlan.getLogicalPlan(), fieldList, true, null);

        // Copy the column properties
        Map<String, List<String>> properties = new HashMap<>();
        // Column properties are keyed by column name, so for a duplicated name only the last
        // column's properties are kept.
        for(Type.Column column : finalType.getColumns())
        	properties.put(column.getName(), column.getProperties());

        EndpointOperator PHTypeOp =
                new CreateTypeOp(
                        0,
                        null,
                        EndpointOpUtil.getTypeSchema(finalType),
                        properties,
                        null);
        relList.add(PHTypeOp);

        // Operator id 1 with the type operator as its input, so the view is created from the type
        // declared at id 0.
        CreateLogicalViewOp createViewOp =
                new CreateLogicalViewOp(1, PHTypeOp, this.getFinalViewName(), this.schemaName, sql_def, "",
                        executionPlan.getBaseTableList(), options, replaceable);
        relList.add(createViewOp);

        // Reassigns ids by list position. ScanOps keep their own id but still advance the counter.
        // Neither operator here is a ScanOp, so the ids end up as 0 and 1.
        int i = 0;
        for (EndpointOperator operator : relList) {
            if (!(operator instanceof ScanOp)) {
                operator.setOperatorId(i);
            }

            i++;
        }

        // Inside a planning procedure, the new view's type and descriptions are handed to
        // fakeObject in rootSchema so later statements can resolve it.
        if (this.rootSchema != null && this.rootSchema.getQueryPlanner().getPlannerContext().isInPlanningProcedure()) {
            EndpointOpUtil.fakeObject(getFinalViewName(), schemaName, this.rootSchema, finalType, 
                    createViewOp.getTableDescriptions(), createViewOp.getAdditionalInfo(), sql_def, object_info_kind.logical_view);
        }

        executionPlan.setRelList(relList);
        executionPlan.setClearTableList(clearTableList);
        List<String> newObjectsList = new ArrayList<>();
        // Reports the created object as "schema.view", the same form getFinalObjectName returns.
        newObjectsList.add(getFinalObjectName());
        executionPlan.setNewObjectsList(newObjectsList);

        return executionPlan;
    }

    /**
     * Modifies the planned query in place. It adjusts the plan for DDL and then makes a
     * view-creation operator the root. The statement argument is the view definition that getPlan
     * extracted.
     */
    private ExecutionPlan getMaterializedViewPlan(ExecutionPlan executionPlan, PlannerSettings plannerSettings, String statement) {
        HashMap<String, String> options = new HashMap<>();
        
        // The shared createTableOptions map is mutated here so that fixDDLPlan, called below, sees
        // the strategy string.
        if(tieredStrategies != null && tieredStrategies.size() > 0)
		      createTableOptions.put("strategy_definition", PlannerUtils.getTierStrategiesStr(tieredStrategies));
        
        // A PARTITION clause is honoured only when the root select is a materialized projection,
        // an aggregate or a set operation. Otherwise the clause is dropped and a single warning
        // replaces any existing warnings.
        if (partitionInfo != null) {
      	  List<EndpointOperator> selectRelList = executionPlan.getRelList();
      	  EndpointOperator finalSelectOp = selectRelList.get(selectRelList.size() - 1);

          boolean partitionable = 
        	      (finalSelectOp instanceof CreateProjectionOp && ((CreateProjectionOp) finalSelectOp).isMaterialized())
      		        || finalSelectOp instanceof AggregateOp
      		        || finalSelectOp instanceof SetOp;

          if (partitionable) {
        	    EndpointOpUtil.getPartitionOptions(partitionInfo, createTableOptions);
          } else {
        	    executionPlan.setWarnings(Collections.singletonList("PARTITION clause is not supported for this materialized view; partitioning expression ignored"));
          }
        }

        EndpointOpUtil.fixDDLPlan(executionPlan, getFinalViewName(), schemaName, replaceable, true, vRAM, replicated, 
                plannerSettings, createTableOptions, true);
        
        // Use the given refresh options, otherwise a default refresh method
        if(refreshOptions != null)
           options = refreshOptions.getOptions(false);
        else
           options.put("refresh_method", materialized? "manual" : "on_change");
        
        // Generic options go in after the refresh options, so a duplicate key from the generic
        // options wins.
        if(genericOptions != null && !genericOptions.isEmpty())
           options.putAll(genericOptions);
        if(!tempTable)
           options.put("persist", "true");
        String qualifiedName;
        // An empty schema yields the bare view name. Otherwise the name is "schema.view".
        // schemaName must be non-null by this point.
        if(this.schemaName.isEmpty())
           qualifiedName = this.finalViewName;
        else 
           qualifiedName = this.schemaName + "." + this.finalViewName;
        
        // Temporary views get the planner's TTL unless a "ttl" option was supplied.
        if (tempTable && options.get("ttl") == null) {
            options.put("ttl", Integer.toString(plannerSettings.getTTL()));
          }

        CreateViewOp createViewOp = new CreateViewOp(0, null, qualifiedName, true, options, replaceable);

        if (this.rootSchema != null && this.rootSchema.getQueryPlanner().getPlannerContext().isInPlanningProcedure()) {
            TalrotixRelDistributionContext distributionContext = TalrotixJoinUtils.getDerivedDistributionContextType(
                    executionPlan.getPlan(), false);
            List<Integer> keys = null;
            List<String> tableDescriptions = createViewOp.getTableDescriptions();

            // A derived replicated distribution marks the view REPLICATED and supplies no shard
            // keys. Otherwise shard keys are derived from the plan and passed into the view's
            // type.
            if (distributionContext.isDerived() && distributionContext.isReplicated()) {
                tableDescriptions.add("REPLICATED");
            } else {
                keys = EndpointOpUtil.getShardKeys(executionPlan.getPlan());
            }

            Type finalType = EndpointOpUtil.getType(plannerSettings,
                    executionPlan.getLogicalPlan(),
                    executionPlan.getPlan().getRowType().getFieldList(), true, keys);

            EndpointOpUtil.fakeObject(getFinalViewName(), schemaName, this.rootSchema, finalType, 
                    tableDescriptions, createViewOp.getAdditionalInfo(), statement, object_info_kind.materialized_view);
        }

       // The descriptions above are attached to createViewOp before it becomes the plan root.
       EndpointOpUtil.replaceRootInPlan(executionPlan,createViewOp);

        // add view definition to the root operator options
        if(!statement.isEmpty()) {
            List<EndpointOperator> relList = executionPlan.getRelList();

            Map<String, String> root_options = relList.get(relList.size() - 1).getOptions();
            root_options.put("view_definition", statement);
            if(!plannerSettings.getDefaultSchema().isEmpty()) {
                root_options.put("current_schema",plannerSettings.getDefaultSchema());
            }

            // Every table-producing operator whose name matches, ignoring case, gets the same
            // strategy string that was placed on the table options.
            if(tieredStrategies != null && tieredStrategies.size() > 0) {
               for(EndpointOperator operator: relList) {
                 String operatorName = operator.getEndpointOperatorName();
                 
                 if(operatorName.equalsIgnoreCase("/create/jointable") ||
                    operatorName.equalsIgnoreCase("/create/projection") ||
                    operatorName.equalsIgnoreCase("/create/union") ||
                    operatorName.equalsIgnoreCase("/aggregate/groupby") ||
                    operatorName.equalsIgnoreCase("/create/table"))
                 {
                    operator.getOptions().put("strategy_definition", PlannerUtils.getTierStrategiesStr(tieredStrategies));
                  }
              }
            }
        }

        return executionPlan;
    }
    
    /**
     * Always throws. Plans for this statement come only from getPlan.
     */
    @Override
    public ExecutionPlan getExecutionPlan() {
      throw new RuntimeException("Unexpected error");
    }
    
    public SqlNode getQueryNode() {
      return query;
    }

    /**
     * Must run before getPlan. After NameUtils.resolveNewObject, the last identifier part is taken
     * as the view name and the part before it as the schema, so at least two parts are required.
     * Names starting with "#" are rejected.
     */
    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        this.rootSchema = rootSchema;
        if(viewName.names.get(viewName.names.size() - 1).startsWith("#"))
           throw new RuntimeException("Temporary views are not allowed: " + viewName.names.get(viewName.names.size() - 1) + ".");
        
        NameUtils.resolveNewObject(viewName, rootSchema, false);
        schemaName = viewName.names.get(viewName.names.size() - 2);
        finalViewName = viewName.names.get(viewName.names.size()-1);

        PlannerSettings plannerSettings = rootSchema.getQueryPlanner().getPlannerSettings();
        // Temporary tables are disabled for the view's planning. Helper tables go to the view's
        // own schema when the default MV schema setting is on, and to "sys_sql_mv_members"
        // otherwise.
        plannerSettings.setTemporaryTablesEnabled(false);
        if(plannerSettings.isUseDfltMvSchema()) {
           plannerSettings.setTempSchemaName(schemaName);
        }
        else {
           plannerSettings.setTempSchemaName("sys_sql_mv_members");
        }
        
    }

    public String getFinalViewName() {
        return finalViewName;
    }

    public String getFinalObjectName() {
        return this.schemaName + "." + finalViewName;
    }

    /**
     * Replaces the name that validate resolved. Both plan builders and getFinalObjectName read it
     * afterwards.
     */
    public void setFinalViewName(String finalViewName) {
        this.finalViewName = finalViewName;
    }    

    public boolean isMaterialized() {
      return this.materialized;
    }
    
    public boolean isNoErrorIfExists() {
      return this.noErrorIfExists;
    }
}
