/*
 * Represents a CREATE VIEW or CREATE MATERIALIZED VIEW statement, checks its target name, and
 * turns an already planned query into the endpoint operators that create the view. validate must
 * run before getPlan, because it stores rootSchema and splits the resolved identifier into
 * schemaName and finalViewName, which the plan builders and the materialized-view registry read.
 * getPlan cuts the view's SQL text out of the raw statement, optionally replaces it with the
 * unparsed query node, and rejects parametrized, recursive-materialized and temp-based persisted
 * views. It then hands off to getLogicalViewPlan, which emits a type operator and a logical-view
 * operator, or to getMaterializedViewPlan, which rewrites the existing query plan so its root
 * creates the view table. unparse rebuilds the statement text from the stored flags and clauses.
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
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Planning goes through getPlan with an existing plan; the argument-less getExecutionPlan always
 * throws.
 */
public class SqlCreateView extends SqlDdl implements DirectSqlNodeExecution {
  private static final Logger log = LoggerFactory.getLogger( SqlCreateView.class );

  SqlNode query;
  private String finalViewName;
  String schemaName;
  boolean tempTable;
  boolean replaceable;
  boolean replicated;
  boolean vRAM;
  boolean materialized;
  boolean noErrorIfExists;
  /**
   * Null means getMaterializedViewPlan falls back to a default refresh_method option.
   */
  RefreshOptions refreshOptions;
  /**
   * When non-empty, unparse refuses the statement and getMaterializedViewPlan serializes the
   * strategies into a strategy_definition option.
   */
  List< List< SqlTieredStrategy > > tieredStrategies;
  /**
   * Must be non-null, since the constructor calls size() on it; getMaterializedViewPlan also adds
   * strategy and partition entries to this map.
   */
  Map<String, String> createTableOptions;
  Map<String, String> genericOptions;
  SqlPartitionInfo partitionInfo;
  /**
   * Null until validate runs; getPlan and both plan builders dereference it.
   */
  TalrotixSchema rootSchema;
  SqlIdentifier viewName;

  /**
   * tableOptions must have at least four entries: index 0 is REPLICATED, 1 TEMP, 2 the vRAM flag
   * and 3 MATERIALIZED.
   */
  public SqlCreateView(
      SqlParserPos pos,
      boolean replaceable,
      boolean[] tableOptions,
      boolean noErrorIfExists,
      SqlIdentifier viewName,
      SqlNode query,
      RefreshOptions refreshOptions,
      List< List< SqlTieredStrategy > > tieredStrategies,
      Map<String, String> createTableOptions,
      Map<String, String> genericOptions,
      SqlPartitionInfo partitionInfo) {
    // The operator name chosen here is what getStatementKind returns, so it also becomes the
    // plan's statement kind.
    super(
        new SqlSpecialOperator( tableOptions[ 3 ] ? "CREATE MATERIALIZED VIEW" : "CREATE VIEW", SqlKind.CREATE_VIEW ),
        pos);
    this.query = query;
    this.materialized = tableOptions[ 3 ];
    this.replicated = tableOptions[ 0 ];
    this.tempTable = tableOptions[ 1 ];
    this.vRAM = tableOptions[ 2 ];
    this.noErrorIfExists = noErrorIfExists;
    this.viewName = viewName;
    this.replaceable = replaceable;
    this.refreshOptions = refreshOptions;
    this.tieredStrategies = tieredStrategies;
    this.createTableOptions = createTableOptions;
    this.genericOptions = genericOptions;
    this.partitionInfo = partitionInfo;
    // table properties are only allowed with materialized views
    if( !isMaterialized() && this.createTableOptions.size() > 0 ) {
        throw new RuntimeException( "Table properties cannot be specified for logical views" );
    }
    // OR REPLACE overwrites an existing view while IF NOT EXISTS skips it, so the two flags are
    // rejected together.
    if( replaceable && noErrorIfExists ) {
      throw new RuntimeException( "OR REPLACE and IF NOT EXISTS options cannot be used together" );
    }
  }

  @Override public List<SqlNode> getOperandList() {
    return null;
  }

  @Override public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {
    // These two clauses have no unparse support, so the statement fails fast instead of producing
    // text without them.
    if( tieredStrategies != null && !tieredStrategies.isEmpty() ) {
      throw new UnsupportedOperationException( "unparse not yet supported for CREATE VIEW with TIER STRATEGY clause" );
    }
    if( genericOptions != null && !genericOptions.isEmpty() ) {
      throw new UnsupportedOperationException( "unparse not yet supported for CREATE VIEW with WITH OPTIONS clause" );
    }
    // Keywords are emitted in a fixed order: CREATE, OR REPLACE, REPLICATED, TEMP, VRAM,
    // MATERIALIZED, VIEW, then IF NOT EXISTS, name, refresh clause, AS and the query.
    writer.keyword( "CREATE" );
    if( replaceable ) {
      writer.keyword( "OR" );
      writer.keyword( "REPLACE" );
    }
    if( replicated ) {
      writer.keyword( "REPLICATED" );
    }
    if( tempTable ) {
      writer.keyword( "TEMP" );
    }
    if( vRAM ) {
      writer.keyword( "VRAM" );
    }
    if( materialized ) {
      writer.keyword( "MATERIALIZED" );
    }
    writer.keyword( "VIEW" );
    TalrotixUnparseUtils.unparseIfNotExists( writer, noErrorIfExists );
    viewName.unparse( writer, 0, 0);
    TalrotixUnparseUtils.unparseRefresh( writer, refreshOptions );
    writer.keyword( "AS" );
    query.unparse( writer, 0, 0 );
    // Partition and table-property clauses are written after the query, matching where the parser
    // takes them.
    if( partitionInfo != null ) {
      partitionInfo.unparse( writer );
    }
    TalrotixUnparseUtils.unparseTableProperties( writer, createTableOptions );
  }

  @Override
  public String getStatementKind() {
    return getOperator().getName();
  }

  /** Returns the value of the execute_as option */
  public String getExecuteAsUser() {
    // Yields null when execute_as was not given; genericOptions itself must be non-null here.
    return genericOptions.get( "execute_as");
  }

  /**
   * Expects validate to have run and the incoming plan to already hold the planned query, its base
   * tables and its logical plan.
   */
  public ExecutionPlan getPlan(ExecutionPlan executionPlan, PlannerSettings plannerSettings) {
    String sql_stament = plannerSettings.getQuery().trim();
    // The pattern is matched against the raw statement text, and everything after the match is
    // taken as the view's SQL definition.
    Matcher matcher = materialized
                      ? PlannerSettings.createMatViewRegex.matcher( sql_stament )
                      : PlannerSettings.createViewPattern.matcher( sql_stament );
    String sql_definition = null;
    if( matcher.find() ) {
        sql_definition = sql_stament.substring( matcher.end() );
        // For materialized views the definition is cut at the start of a WITH OPTIONS match, so
        // those options are not stored as part of the view text.
        if( materialized ) {
          Matcher matcher1 = PlannerSettings.withOptionsRegEx.matcher( sql_definition );
          if( matcher1.find() ) {
            int index = matcher1.start();
            sql_definition = sql_definition.substring( 0, index );
          }
        }
    }
    else {
      // Without a match there is no definition to store, so planning stops here.
      throw new AssertionError("Sql statement extraction failed from the statement");
    }
    if ( executionPlan.isParametrized() ) {
      throw new AssertionError("Parametrized variables are not supported in views");
    }
    // Operator names of the planned query are collected only to detect a recursive union.
    List<String> result = executionPlan.getRelList().stream().map(operator -> {
      return operator.getEndpointOperatorName();
    }).collect(Collectors.toList());
    if (materialized && result.contains("/repeat/union")) {
      throw new AssertionError("Recursive queries are not supported in materialized views");
    }
    if (!plannerSettings.getQueryHints().isEmpty()) {
      // Hints are joined with single spaces and put directly before the definition, with no
      // separator added before the definition's own text.
      sql_definition = String.join(" ", plannerSettings.getQueryHints()) + sql_definition;
    }

    // Unparse the query node into a view definition. When plannerSettings
    // .isUnparseViewDefinition() is true, the unparsed text becomes the stored
    // view_definition; otherwise the regex-extracted text is kept and the unparsed
    // form only shows up in the DEBUG log when the two differ.
    if( query != null ) {
      try {
        String unparsedDefinition = TalrotixUnparseUtils.toDefinitionSql( query );
        // Reached only after a successful unparse; the comparison is skipped unless DEBUG logging
        // is on.
        if( log.isDebugEnabled() && !unparsedDefinition.equals( sql_definition ) ) {
          log.debug( "view definition differs: regex=[{}] unparse=[{}]", sql_definition, unparsedDefinition );
        }
        if( plannerSettings.isUnparseViewDefinition() ) {
          sql_definition = unparsedDefinition;
        }
      } catch( RuntimeException e ) {
        // Re-throw when the unparsed definition is required; otherwise keep the regex-extracted text
        if( plannerSettings.isUnparseViewDefinition() ) {
          throw e;
        }
        log.debug( "view definition unparse failed; keeping regex-extracted text", e );
      }
    }
    // Temporary views may read temp tables; persisted ones are checked against each base table.
    if( !tempTable ) {
      // check if a temp table is present in base tables
      for (String baseTableName : executionPlan.getBaseTableList()) {
         // Base table names are dotted paths, e.g. "s.t" becomes ["s", "t"] for lookup under
         // rootSchema.
         String[] names = baseTableName.split("\\.");
         TalrotixTable table = EndpointOpUtil.getQualifiedTable( Arrays.asList(names), rootSchema);
         // SYSTEM.ITER is exempt even when it reports itself as a temp object.
         if( !table.getQualifiedTableName().equals("SYSTEM.ITER") && table.isTempObject() ) {
           String msg = "Cannot create persisted " + (materialized ? "materialized" : "") + " view from temporary tables";
           throw new RuntimeException( msg);
         }
      }
    }
    // Set before branching so both the logical and materialized plans carry the CREATE VIEW or
    // CREATE MATERIALIZED VIEW kind.
    executionPlan.setStmtKind( getStatementKind() );
    if (materialized) {
      // only register materialized views for query rewrite when it is enabled
      if (plannerSettings.isRewriteMv() && executionPlan.getLogicalPlan() != null) {
        // The registry key is schemaName.finalViewName, both set by validate; registration happens
        // before the materialized plan is built.
        TalrotixMvRegistry.getInstance(rootSchema.getQueryPlanner().getEndpointOptions(), TalrotixQueryPlanner.getConfigProps(),
                null).register(schemaName + "." + finalViewName, executionPlan.getLogicalPlan());
      }
      return this.getMaterializedViewPlan(executionPlan, plannerSettings, sql_definition );
    } else {
      return this.getLogicalViewPlan(executionPlan, plannerSettings, sql_definition );
    }
  }

  /**
   * Discards the incoming operator list and replaces it with two operators: a type creation at
   * index 0 and the logical view creation at index 1, fed by the type.
   */
  private ExecutionPlan getLogicalViewPlan(ExecutionPlan executionPlan, PlannerSettings plannerSettings, String sql_def) {
    List<EndpointOperator> relList = new ArrayList<>();
    List<List<String>> clearTableList = new ArrayList<>();
    Map<String, String> options = new HashMap<>();
    // current_schema is put first so a generic option with the same key replaces it.
    options.put("current_schema", plannerSettings.getDefaultSchema());
    if ( genericOptions != null && !genericOptions.isEmpty() ) {
      options.putAll( genericOptions );
    }

    List<RelDataTypeField> fieldList = null;
    // The planner context's final row type takes precedence over the row type of the planned query
    // when present.
    if( rootSchema.getQueryPlanner().getPlannerContext().getFinalRowType() != null ) {
      fieldList = rootSchema.getQueryPlanner().getPlannerContext().getFinalRowType().getFieldList();
    } else {
      fieldList = executionPlan.getPlan().getRowType().getFieldList();
    }

    Type finalType = EndpointOpUtil.getType( plannerSettings, executionPlan.getLogicalPlan(), fieldList, true, null, null );
    Map<String, List<String>> properties = new HashMap<>();

    // Column properties are keyed by column name, so a repeated name keeps only the last column's
    // properties.
    for( Type.Column column : finalType.getColumns() ) {
      properties.put( column.getName(), column.getProperties() );
    }

    EndpointOperator typeOp = new CreateTypeOp( 0, null, EndpointOpUtil.getTypeSchema( finalType ), properties, null );
    relList.add( typeOp );

    // leave out the temp tables of remote query operators
    final List<String> baseTables = executionPlan.getBaseTableList().stream()
            .filter( s -> !s.startsWith( "sys_sql_temp.ExtRemoteQueryOp_" ) ).collect( Collectors.toList() );
    CreateLogicalViewOp createViewOp = new CreateLogicalViewOp(1, typeOp, getFinalViewName(), schemaName, sql_def, "", baseTables, options, replaceable);
    relList.add( createViewOp );

    // Operator ids are renumbered by list position; a ScanOp keeps its id but still advances the
    // counter, so here the two operators get ids 0 and 1.
    int i = 0;

    for( EndpointOperator operator : relList ) {
      if( !(operator instanceof ScanOp ) ) {
        operator.setOperatorId( i );
      }
      i++;
    }

    // Only during planning inside a procedure is the view also registered through fakeObject with
    // its type, descriptions and definition.
    if (rootSchema != null && rootSchema.getQueryPlanner().getPlannerContext().isInPlanningProcedure()) {
      EndpointOpUtil.fakeObject( getFinalViewName(), schemaName, rootSchema, finalType, createViewOp.getTableDescriptions(), createViewOp.getAdditionalInfo(), sql_def, object_info_kind.logical_view );
    }

    executionPlan.setRelList( relList );
    // The logical view plan has nothing to clear, so an empty list is set.
    executionPlan.setClearTableList( clearTableList );
    // record the view as a new object of this plan
    List<String> newObjectsList = new ArrayList<>();
    // The new object is recorded schema qualified, e.g. schema "s" and view "v" give "s.v".
    newObjectsList.add( getFinalObjectName() );
    executionPlan.setNewObjectsList( newObjectsList );

    return executionPlan;
  }

  /**
   * Reached only from getPlan with materialized set; unlike the logical path it keeps the query's
   * operators and replaces the plan root with the view creation operator.
   */
  private ExecutionPlan getMaterializedViewPlan(ExecutionPlan executionPlan, PlannerSettings plannerSettings, String statement) {
    HashMap<String, String> options = new HashMap<>();
    if( tieredStrategies != null && tieredStrategies.size() > 0 ) {
      // createTableOptions will be used when creating the mat view table
      createTableOptions.put( "strategy_definition", PlannerUtils.getTierStrategiesStr( tieredStrategies ) );
    }

    if( partitionInfo != null ) {
        // The last operator in the list is treated as the final select whose output fills the view
        // table.
        List<EndpointOperator> selectRelList = executionPlan.getRelList();

        // only certain operators support partition info
        EndpointOperator finalSelectOp = selectRelList.get( selectRelList.size() - 1 );
        // Projection and set operators are forced to materialize when partitioned; aggregates are
        // partitionable without this flag.
        if ( finalSelectOp instanceof CreateProjectionOp ) {
          ( ( CreateProjectionOp )finalSelectOp ).setForceMaterialization( true );
        } else if ( finalSelectOp instanceof SetOp ) {
          ( ( SetOp )finalSelectOp ).setForceMaterialization( true );
        }
        boolean partitionable = finalSelectOp instanceof CreateProjectionOp || finalSelectOp instanceof AggregateOp || finalSelectOp instanceof SetOp;

        if( partitionable ) {
          EndpointOpUtil.getPartitionOptions( partitionInfo, createTableOptions );
        } else {
          // Any other final operator drops the partition clause and the plan's warnings are set to
          // this single message.
          executionPlan.setWarnings(Collections.singletonList( "PARTITION clause is not supported for this materialized view; partitioning expression ignored" ) );
        }
    }

    // Must follow the strategy and partition steps, since it receives createTableOptions after
    // those entries are added.
    EndpointOpUtil.fixDDLPlan(executionPlan, getFinalViewName(), schemaName, replaceable, true, vRAM, replicated, plannerSettings, createTableOptions, true);
    if( refreshOptions != null ) {
      // Refresh options replace the whole map rather than being merged into it.
      options = refreshOptions.getOptions( false );
    } else {
      // Since this method runs only for materialized views, the default here is always manual.
      options.put( "refresh_method", materialized ? "manual" : "on_change" );
    }
    
    // Generic options are applied after the refresh options, so matching keys from WITH OPTIONS
    // win.
    if ( genericOptions != null && !genericOptions.isEmpty() ) {
      options.putAll( genericOptions );
    }

    // non-temporary materialized views are persisted
    if( !tempTable ) {
      options.put( "persist", "true");
    }

    // qualify the view name with its schema when one is given
    String qualifiedName;
    // schemaName must be non-null; an empty schema leaves the name unqualified, e.g. "" and "v"
    // give "v", while "s" and "v" give "s.v".
    if (schemaName.isEmpty()) {
      qualifiedName = finalViewName;
    } else {
      qualifiedName = schemaName + "." + finalViewName;
    }

    // For materialized views, if temp has been used and no explicit TTL has been set, then use default TTL.
    if( tempTable && ( options.get( "ttl" ) == null ) ) {
      // The default TTL from the settings is stored as a decimal string, and only when no ttl
      // option came from the refresh or generic options.
      options.put( "ttl", Integer.toString( plannerSettings.getTTL() ) );
    }
    CreateViewOp createViewOp = new CreateViewOp(0, null, qualifiedName, true, options, replaceable);

    if (rootSchema != null && rootSchema.getQueryPlanner().getPlannerContext().isInPlanningProcedure()) {
      List<Integer> keys = null;
      List<String> tableDescriptions = null;

      // REPLICATED is added to this description list when the query's distribution is derived as
      // replicated; otherwise shard keys are taken from the plan.
      tableDescriptions = createViewOp.getTableDescriptions();
      TalrotixRelDistributionContext distributionContext = TalrotixJoinUtils.getDerivedDistributionContextType(executionPlan.getPlan(), false);
      if ( distributionContext.isDerived() && distributionContext.isReplicated() )
      {
         tableDescriptions.add( "REPLICATED" );
      }
      else
      {
        keys = EndpointOpUtil.getShardKeys( executionPlan.getPlan() );
      }

      // prioritize planner context's final rowtype if it is available and matches in field count
      RelDataType finalRowType = rootSchema.getQueryPlanner().getPlannerContext().getFinalRowType();
      List<RelDataTypeField> fieldList = executionPlan.getPlan().getRowType().getFieldList();
      // The final row type is used only if its field count matches, e.g. a plan with 3 fields and
      // a final row type with 2 keeps the plan's fields.
      if( finalRowType != null && finalRowType.getFieldCount() == fieldList.size() ) {
          fieldList = finalRowType.getFieldList();
      }
      Type finalType = EndpointOpUtil.getType( plannerSettings, executionPlan.getLogicalPlan(), fieldList, true, keys, null );
      EndpointOpUtil.fakeObject( getFinalViewName(), schemaName, rootSchema, finalType, tableDescriptions, createViewOp.getAdditionalInfo(), statement, object_info_kind.materialized_view );
    }

    // After this call the last operator in the plan's list is treated as the root and receives the
    // view options below.
    EndpointOpUtil.replaceRootInPlan(executionPlan, createViewOp);
    // An empty definition leaves the root without view_definition and current_schema options.
    if (!statement.isEmpty()) {
      List<EndpointOperator> relList = executionPlan.getRelList();
      // setting options on the root relnode of EP
      Map<String, String> root_options = relList.get(relList.size() - 1).getOptions();
      root_options.put( "view_definition", statement );
      // current_schema is set only when a default schema exists.
      if( !plannerSettings.getDefaultSchema().isEmpty() ) {
        root_options.put( "current_schema", plannerSettings.getDefaultSchema() );
      }
      if( tieredStrategies != null && tieredStrategies.size() > 0 ) {
        // Besides the table options, each creating or aggregating operator whose name matches
        // case-insensitively receives the same strategy_definition string.
        for( EndpointOperator operator : relList ) {
          String operatorName = operator.getEndpointOperatorName();
          if( operatorName.equalsIgnoreCase( "/create/jointable" ) ||  operatorName.equalsIgnoreCase( "/create/projection" ) ||
              operatorName.equalsIgnoreCase( "/create/union" ) || operatorName.equalsIgnoreCase( "/aggregate/groupby" ) || operatorName.equalsIgnoreCase( "/create/table" ) ) {

            operator.getOptions().put(
                "strategy_definition",
                PlannerUtils.getTierStrategiesStr(tieredStrategies));
          }
        }
      }
    }

    return executionPlan;
  }

  @Override
  public ExecutionPlan getExecutionPlan() {
    // This node is planned only through getPlan, which takes the already built plan.
    throw new RuntimeException("Unexpected error");
  }
  public SqlNode getQueryNode() {
    return query;
  }

  public void setQueryNode(SqlNode query) {
   this.query = query;
  }

  @Override
  public void validate(TalrotixSchema rootSchema, Planner planner) {
      this.rootSchema = rootSchema;

      // A last name part starting with "#" is rejected before name resolution.
      if (viewName.names.get(viewName.names.size() - 1).startsWith("#")) {
        throw new RuntimeException("Temporary views are not allowed: " + viewName.names.get(viewName.names.size() - 1) + ".");
      }

      // After resolution viewName has at least a schema and a name part, which the two lookups
      // below rely on.
      NameUtils.resolveNewObject(viewName, rootSchema, false);

      // the resolved name is schema qualified
      schemaName = viewName.names.get(viewName.names.size() - 2);
      finalViewName = viewName.names.get(viewName.names.size() - 1);

      PlannerSettings plannerSettings = rootSchema.getQueryPlanner().getPlannerSettings();
      // create view does not use temp tables
      plannerSettings.setTemporaryTablesEnabled( false );
      // Depending on the setting, intermediate objects go to the view's own schema or to the fixed
      // sys_sql_mv_members schema.
      if (plannerSettings.isUseDfltMvSchema()) {
         plannerSettings.setTempSchemaName(schemaName);
      } else {
        plannerSettings.setTempSchemaName( "sys_sql_mv_members" );
      }
  }

  public String getFinalViewName() {
    return finalViewName;
  }

  /**
   * Only meaningful after validate; it matches the key the materialized-view registry uses.
   */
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
