/*
 * Turns one SQL statement into an encoded plan response for the backend, using Calcite to parse,
 * validate and convert it to relational algebra. A caller first passes the query text and options
 * to setQueryWithOptions, which builds the schemas, framework config and planner. getExecutionPlan
 * then resets per-query settings through parseAndPlan, parses the text and sends direct-execution
 * nodes to ddlHandler and all others through sqlTreeToRel and dmlHandler. getPlanAvroResponse then
 * encodes the resulting steps, options and dependencies. Referenced objects, view nesting
 * counters, views under construction and statistics candidates live in instance fields and are
 * cleared at the start of each plan.
 */
package com.talrotix.planner;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.base_table_info;
import com.midadex.protocol.execute_sql_internal_response;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.utils.MVUnderConstructionException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.jdbc.CalciteSchema;
import org.apache.calcite.parser.TalrotixParserImpl;
import org.apache.calcite.parser.ParseException;
import org.apache.calcite.plan.ConventionTraitDef;
import org.apache.calcite.plan.RelOptMaterialization;
import org.apache.calcite.plan.RelOptSchema;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.RelTraitDef;
import org.apache.calcite.plan.hep.HepPlanner;
import org.apache.calcite.plan.hep.HepProgramBuilder;
import org.apache.calcite.prepare.TalrotixPlannerImpl;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableModify;
import org.apache.calcite.rel.logical.LogicalTableScan;
import org.apache.calcite.rel.rel2endpointop.CreateViewOp;
import org.apache.calcite.rel.rel2endpointop.EndpointOpUtil;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.ExecuteProcOp;
import org.apache.calcite.rel.rel2endpointop.GetRecordsByColumnOp;
import org.apache.calcite.rel.rel2endpointop.InsertRecordsFromFilesOrQueryOp;
import org.apache.calcite.rel.rel2endpointop.QueryGraphOp;
import org.apache.calcite.rel.rel2endpointop.RelToEndpointConverter;
import org.apache.calcite.rel.rel2endpointop.SetLoggerOp;
import org.apache.calcite.rel.rules.materialize.MaterializedViewRules;
import org.apache.calcite.rel.type.TalrotixTypeSystemImpl;
import org.apache.calcite.schema.Schema;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlDelete;
import org.apache.calcite.sql.SqlDynamicParam;
import org.apache.calcite.sql.SqlExplain;
import org.apache.calcite.sql.SqlExplainFormat;
import org.apache.calcite.sql.SqlExplainLevel;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlInsert;
import org.apache.calcite.sql.SqlJoin;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlMerge;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlPrepareStmt;
import org.apache.calcite.sql.SqlTalrotixDelete;
import org.apache.calcite.sql.SqlUpdate;
import org.apache.calcite.sql.ddl.CatalogQueryShow;
import org.apache.calcite.sql.ddl.DirectSqlNodeExecution;
import org.apache.calcite.sql.ddl.SqlAlterSchema;
import org.apache.calcite.sql.ddl.SqlAlterSetOptions;
import org.apache.calcite.sql.ddl.SqlAlterTable;
import org.apache.calcite.sql.ddl.SqlCreateTable;
import org.apache.calcite.sql.ddl.SqlCreateView;
import org.apache.calcite.sql.ddl.SqlDeclareCursor;
import org.apache.calcite.sql.ddl.SqlExecuteProcedure;
import org.apache.calcite.sql.fun.TalrotixSqlOperatorTable;
import org.apache.calcite.sql.fun.TalrotixUDFOperatorTable;
import org.apache.calcite.sql.fun.SqlLibrary;
import org.apache.calcite.sql.fun.SqlLibraryOperatorTableFactory;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.type.TalrotixTypeCoercionRules;
import org.apache.calcite.sql.util.SqlOperatorTables;
import org.apache.calcite.sql.util.SqlShuttle;
import org.apache.calcite.sql.validate.SqlConformanceEnum;
import org.apache.calcite.sql2rel.TalrotixConvertletTable;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.Frameworks;
import org.apache.calcite.tools.Planner;
import org.apache.calcite.tools.RelConversionException;
import org.apache.calcite.tools.ValidationException;
import org.apache.calcite.util.JsonBuilder;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Holds mutable state for the statement being planned, so one instance plans one statement at a
 * time. The config properties are static and so are shared by every instance.
 */
public class TalrotixQueryPlanner {
	
	/**
	 * Keys for looking up values in the endpoint options map that comes with each request.
	 */
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String AUTH_USERNAME = "auth_username";
	public static final String SESSION_ID_OPTION = "X-Talrotix-Session";
	public static final String SESSION_USER_OPTION = "session_user";
	public static final String INTERNAL_SECURITY_TOKEN = "internal_security_token";
	public static final String TALROTIX_IMPERSONATE = "TALROTIX_IMPERSONATE";
	/**
	 * ROOT_SCHEMA_NAME names the TalrotixSchema that initSchemas builds and that
	 * initFrameworkConfig registers as the default schema under the catalog root, which
	 * CATALOG_NAME names.
	 */
	public static final String ROOT_SCHEMA_NAME = "ROOT";
	public static final String CATALOG_NAME = "TALROTIX";

	/**
	 * Shared logger; setLoggerOptions can change levels of named loggers while the process runs.
	 */
	public static final Logger log = LogManager.getLogger(TalrotixQueryPlanner.class.getName());

	/**
	 * Static, and each constructor call overwrites it, so every instance sees the properties
	 * passed to the most recently built planner.
	 */
	private static Properties configProps;
	/**
	 * Recreated by initFrameworkConfig as the first table in the operator chain. If it holds any
	 * operator, getPlanAvroResponse forces the cache mode to NO_CACHE.
	 */
	public TalrotixUDFOperatorTable udfOperatorTable = null;

	/**
	 * Statement text. initPlannerSettings replaces it with the text PlannerSettings.setQuery
	 * produces, and parseAndPlan may rewrite it again for pg requests before parsing.
	 */
	private String query;
	/**
	 * Built by initPlanner from calciteFrameworkConfig; reset and sqlStatementToSqlNode close it.
	 */
	private Planner planner;
    /**
     * Always a TalrotixSchema built by initSchemas. Most methods cast it to that type, so
     * assigning another Schema kind breaks them.
     */
    private Schema rootSchema;
    public Schema getRootSchema() {
        return rootSchema;
    }
    
	/**
	 * Calcite root that holds rootSchema under ROOT_SCHEMA_NAME; NameUtils.schemaResolver receives
	 * it for name resolution.
	 */
	private SchemaPlus catalogSchema;
	/**
	 * Options of the current request. setQueryWithOptions must set it before initFrameworkConfig
	 * and initPlannerSettings run, because both read it.
	 */
	private Map<String, String> endpointOptions;
	private FrameworkConfig calciteFrameworkConfig;
	/**
	 * Settings of the current statement, recreated by initPlannerSettings. setMaxViewNestedLevels,
	 * setPgRequest and getPlanAvroResponse dereference it, so one of the two setters must have run
	 * first.
	 */
	private PlannerSettings plannerSettings;
	/**
	 * Created by initFrameworkConfig and handed to the framework as its context.
	 * initPlannerSettings resets it and installs the new settings, so the framework config must
	 * exist before planning starts.
	 */
	private TalrotixPlannerContext plannerContext;
	/**
	 * Objects the outer statement references, keyed by name. They drive the cache check, the
	 * cache-mode object list, view dependency lists, the under-construction check and the
	 * end-of-plan clear list.
	 */
	private Map<String, base_table_info> queryObjects;	
	/**
	 * Receives the objects found by schema resolution once queryObjects already has entries, which
	 * keeps nested resolutions apart from the outer statement's objects.
	 */
	private final Map<String, base_table_info> nestedQueryObjects;
	private int currentViewNestedLevels;
	// current max number of nested view definitions encountered in the query being parsed
	private int  maxViewNestedLevels;
	/**
	 * Target of the last DELETE, UPDATE or MERGE passed to sqlTreeToRel; null after any other
	 * statement kind.
	 */
	private SqlNode targetTableName = null;

    public enum TableType_et {
    	BASE_TABLE,
    	LOGICAL_VIEW,
    	PERIODIC_MATERIALIZED_VIEW,
    	OTHER	
    }

	/**
	 * Names added through addViewUnderConstruction. sqlTreeToRel checks them against the schema
	 * before validation, and clearQueryObjects empties the set.
	 */
	private Set<String> viewsUnderConstruction;
	/**
	 * Parsed from the remote_catalog_results option by initPlannerSettings, once for each
	 * statement.
	 */
	private RemoteCatalogCalls remoteCatalogCalls;

	/**
	 * Final, so it is reused across statements: initPlannerSettings clears it, and
	 * getPlanAvroResponse reads it when automatic stats are on.
	 */
	private final StatsCandidateRecorder statsCandidateRecorder = new StatsCandidateRecorder();

	// Table option controlling whether access rights are synchronized to temporary tables
	// (e.g. worktables outputted by operations)
	private static final String SYNC_SECURITY = "sync_security";

	/**
	 * Only stores the properties and creates empty collections. setQueryWithOptions must run
	 * before planning, because the schemas, config and planner are built there.
	 */
	public TalrotixQueryPlanner(Properties configProps) throws MidaDexException 
	{
		// Writes the static field, so the new properties take effect for every existing instance
		// too.
		TalrotixQueryPlanner.configProps = configProps;
		queryObjects = new HashMap<>();
		nestedQueryObjects = new HashMap<>();
		viewsUnderConstruction = new HashSet<>();
	}
	
	public static Properties getConfigProps() {
		return configProps;
	}
	
	/**
	 * Starts planning a new statement: it builds fresh settings from endpointOptions, resets the
	 * shared context and clears all per-query state. It reads endpointOptions and plannerContext,
	 * so setQueryWithOptions must have run first.
	 */
	public void initPlannerSettings() throws ParseException 
	{
		plannerSettings = new PlannerSettings();
		plannerSettings.setAuthUserName(endpointOptions.get(AUTH_USERNAME));
		// Runs after the new settings exist, so the internal token is copied into them rather than
		// into the settings of the previous statement.
		refreshDataConnection(endpointOptions);
		
		remoteCatalogCalls = RemoteCatalogCalls.of(endpointOptions.get("remote_catalog_results"));
		
		// Set the planning session to the new planning entity
		// But first reset the planning session object
		plannerContext.reset();
		plannerContext.setPlannerSettings(plannerSettings);

		// setQuery may transform the text, and the transformed text becomes the query that
		// parseAndPlan parses.
		plannerSettings.setQuery(query, endpointOptions, configProps);
		query = plannerSettings.getQuery();
		// Inside a procedure, a non-empty procedure default schema overrides whatever default
		// schema the options produced.
		if (plannerContext.isInPlanningProcedure()
				&& !plannerContext.getProcedureDefaultSchema().isEmpty()) {
			plannerSettings.setDefaultSchema(plannerContext.getProcedureDefaultSchema());
		}
		// Clearing here keeps objects of the previous statement out of the cache check, dependency
		// lists and clear lists.
		clearQueryObjects();
		statsCandidateRecorder.clear();
		// The max is reset before the current level, so setCurrentViewNestedLevels(0) leaves the
		// max at 0, because 0 is not above it.
		setMaxViewNestedLevels(0);
		setCurrentViewNestedLevels(0);
		setPgRequest(endpointOptions);
		// The planner was built with the earlier settings object, so the new one has to be pushed
		// into it.
		if (planner != null && planner instanceof TalrotixPlannerImpl) {
			((TalrotixPlannerImpl)planner).setPlannerSettings(plannerSettings);
		}
	}


	/**
	 * Copies the internal security token into the settings only when settings exist, the token is
	 * non-empty and an auth user name is present; otherwise the settings are unchanged.
	 */
	private void refreshDataConnection(Map<String, String> optionsMap)
	{
		String internalToken = optionsMap.get(INTERNAL_SECURITY_TOKEN);
		String authUser = optionsMap.get(AUTH_USERNAME);
		if (plannerSettings != null && internalToken != null && !internalToken.isEmpty()
				&& authUser != null)
			plannerSettings.setInternalSecureToken(internalToken);
	}

	/**
	 * Order matters: initFrameworkConfig reads endpointOptions and the schemas made by
	 * initSchemas, and initPlanner needs the config that initFrameworkConfig builds. The query is
	 * stored last and is not parsed here.
	 */
	public void setQueryWithOptions(String query, Map<String, String> optionsMap) throws MidaDexException {

		// first set the endpoint options and then refresh the data connection
		endpointOptions = optionsMap;
		// At this point plannerSettings is still the previous statement's object, or null on first
		// use.
		refreshDataConnection(optionsMap);
		initSchemas();
		initFrameworkConfig();
		// Receives the previous settings or null; initPlannerSettings later swaps in the new
		// settings object.
		initPlanner();
		this.query = query;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	
	/**
	 * Returns the live map, so changes made by callers affect caching, dependency lists and clear
	 * lists.
	 */
	public Map<String, base_table_info> getQueryObjects() {		
		return queryObjects;
	}

	/**
	 * Replaces the reference itself, so a later clearQueryObjects empties the caller's map as
	 * well.
	 */
	public void setQueryObjects(Map<String, base_table_info> queryObjects) {		
		this.queryObjects = queryObjects;		
	}	

	/**
	 * Clears all three collections together, so outer objects, nested objects and pending views
	 * start empty.
	 */
	public void clearQueryObjects() {	
		queryObjects.clear();
		nestedQueryObjects.clear();
		viewsUnderConstruction.clear();
	}

	public void addViewUnderConstruction(String view_name) {
		viewsUnderConstruction.add(view_name);
	}

	/**
	 * Returns the live set that sqlTreeToRel checks before validation.
	 */
	public Set<String> getViewsUnderConstruction() {
		return viewsUnderConstruction;
	}

	public RemoteCatalogCalls getRemoteCatalogCalls() {
		return remoteCatalogCalls;
	}

	public Map<String, String> getEndpointOptions() {
		return this.endpointOptions;
	}


	/**
	 * Handling of a name that is already present is left to EndpointOpUtil.addQueryObject.
	 */
	public void addQueryObject(String queryObject, base_table_info tableInfo) 
	{
		EndpointOpUtil.addQueryObject(queryObjects, queryObject, tableInfo);		
	}

	/**
	 * Closes the planner if one exists; the field keeps the closed instance.
	 */
	public void reset()
	{
		if (planner != null) {
			planner.close();
		}
	}
	
	/**
	 * Builds a fresh schema tree on each call: a TalrotixSchema root that refers back to this
	 * planner, and a Calcite root named CATALOG_NAME that has the metadata schema and no caching.
	 * initFrameworkConfig attaches the first to the second.
	 */
	public void initSchemas() {		
		rootSchema = new TalrotixSchema(this, ROOT_SCHEMA_NAME);
		catalogSchema = CalciteSchema.createRootSchema(true,
				false, CATALOG_NAME).plus();
	}

	/**
	 * Builds the Calcite configuration: the convention trait only, the convertlet table, a chained
	 * operator table, parser settings, the default schema, the type system and a new context.
	 * Operators are looked up through the chain of UDF, Talrotix, standard and PostgreSQL library
	 * tables.
	 */
	public void initFrameworkConfig() {
		List<RelTraitDef> traitDefs = new ArrayList<RelTraitDef>();
		traitDefs.add(ConventionTraitDef.INSTANCE);
		TalrotixTypeCoercionRules.initTalrotixDefaultCasts();
		
		// A new context with nothing wrapped. It replaces the context that initPlannerSettings
		// later resets, so this method must run before that one.
		plannerContext = new TalrotixPlannerContext(null);
		
		TalrotixSqlOperatorTable operatorTable = TalrotixSqlOperatorTable.instance(endpointOptions, configProps, log);
		udfOperatorTable = new TalrotixUDFOperatorTable();
		try {
			// Identifiers keep their case whether quoted or not and are matched
			// case-insensitively. LENIENT conformance accepts the widest set of dialect features,
			// and identifiers longer than 200 characters are rejected by the parser.
			calciteFrameworkConfig = Frameworks.newConfigBuilder()
					.convertletTable(TalrotixConvertletTable.INSTANCE)
					.operatorTable(SqlOperatorTables.chain(
							udfOperatorTable,
							operatorTable,
							SqlStdOperatorTable.instance(),
							SqlLibraryOperatorTableFactory.INSTANCE
							.getOperatorTable(SqlLibrary.POSTGRESQL)
							))
					.parserConfig(SqlParser.configBuilder()
							.setConformance(SqlConformanceEnum.LENIENT)
							.setParserFactory(TalrotixParserImpl.FACTORY)
							.setQuotedCasing(Casing.UNCHANGED)
							.setUnquotedCasing(Casing.UNCHANGED)
							.setCaseSensitive(false)
							.setIdentifierMaxLength(200)
							.build())
					.defaultSchema(catalogSchema.add(ROOT_SCHEMA_NAME, rootSchema))
					.traitDefs(traitDefs).costFactory(null)
					.typeSystem(new TalrotixTypeSystemImpl())
					.context(plannerContext)
					.build();
		}

		catch (Exception e)
		{
			// Errors are only logged, and calciteFrameworkConfig keeps its previous value.
			log.error("framework error: " + e.getMessage() + e.getStackTrace());
		}
	}
	
	public void initPlanner() {
		planner = new TalrotixPlannerImpl(calciteFrameworkConfig, plannerSettings);
	}
	
	public Planner getPlanner() {
		return planner;
	}

	public FrameworkConfig getCalciteFrameworkConfig() {
		return calciteFrameworkConfig;
	}
	
	public SchemaPlus getCatalogSchema() {
		return this.catalogSchema;
	}
	
	public int getMaxViewNestedLevels() {
		return maxViewNestedLevels;
	}
	
	/**
	 * Rejects a value only in CTAS mode and only when it exceeds the allowed nesting. With a limit
	 * of 3, setting 4 throws AssertionError; outside CTAS any value is stored.
	 */
	public void setMaxViewNestedLevels(int maxViewNestedLevels) {
		if (plannerSettings.isCTAS() && maxViewNestedLevels > plannerSettings.getMaxViewNestingLevels()) 
			// Only a transient view is created for CTAS and the maximum number of nested view in CTAS query 
			// can be no more than the view nested levels allowed to a transient view
		{
			throw new AssertionError("Cannot create view with too many nesting levels:" + maxViewNestedLevels + " (Max:" + plannerSettings.getMaxViewNestingLevels() + ")");
		}

		this.maxViewNestedLevels = maxViewNestedLevels;
	}

	public TalrotixPlannerContext getPlannerContext() {
		return plannerContext;
	}


	/**
	 * Removes by key and ignores names that are not present; nestedQueryObjects is left untouched.
	 */
	public void removeQueryObjectsAll(List<String> tableNames) {
		queryObjects.keySet().removeAll(tableNames);
	}

	public int getCurrentViewNestedLevels() {
		return currentViewNestedLevels;
	}

	/**
	 * Set the number of nested view levels
	 * @param viewLevels current nesting level
	 */
	public void setCurrentViewNestedLevels(int viewLevels) {
		// The maximum only grows. Going from 3 down to 2 keeps it at 3, while rising to 4 raises
		// it first and may throw in CTAS before the current level changes.
		if (getMaxViewNestedLevels() < viewLevels) {
			setMaxViewNestedLevels(viewLevels);
		}

		currentViewNestedLevels = viewLevels;
	}
	
	public PlannerSettings getPlannerSettings() {
		return plannerSettings;
	}

	public StatsCandidateRecorder getStatsCandidateRecorder() {
		return statsCandidateRecorder;
	}
	
	public void setPlannerSettings(PlannerSettings plannerSettings)
	{
		this.plannerSettings = plannerSettings;
	}
	
	public SqlNode getTargetTableName() {
		return targetTableName;
	}

	public void setTargetTableName(SqlNode targetTableName) {
		this.targetTableName = targetTableName;
	}
	
	/**
	 * Searches a FROM tree for a table whose alias or last name part equals aliasName, ignoring
	 * case, and returns the table expression behind it. Joins are searched left side first.
	 * Example: in FROM s.t AS x JOIN u, the alias x yields s.t and the name u yields u. Returns
	 * null when nothing matches; any other node kind, such as an unaliased subquery, never
	 * matches.
	 */
	private static SqlNode resolveAliasFromFromClause(SqlNode fromClause, String aliasName) 
	{
		if (fromClause instanceof SqlJoin) 
		{
			SqlJoin join = (SqlJoin) fromClause;
			SqlNode found = resolveAliasFromFromClause(join.getLeft(), aliasName);
			if (found != null) {
				return found;
			}
			return resolveAliasFromFromClause(join.getRight(), aliasName);

		} else if (fromClause.getKind() == SqlKind.AS) {
			SqlCall asCall = (SqlCall) fromClause;
			// Operand 1 of an AS call is the alias and operand 0 is the aliased expression.
			String nodeAlias = asCall.operand(1).toString();
			if (aliasName.equalsIgnoreCase(nodeAlias)) 
			{
				return asCall.operand(0);
			}
		} else if (fromClause instanceof SqlIdentifier){
			String nodeName = ((SqlIdentifier) fromClause).names.get(((SqlIdentifier)fromClause).names.size()-1);
			if (aliasName.equalsIgnoreCase(nodeName)) 
			{
				return fromClause;
			}
		}
		
		return null;
	}

	/**
	 * A postgres_proxy_request key marks a pg request whatever its value; a missing cursor_scope
	 * becomes the empty string.
	 */
	public void setPgRequest(Map<String, String> optionsMap)
	{
		plannerSettings.setPgRequest(optionsMap.containsKey("postgres_proxy_request"));
		plannerSettings.setCursorScope(optionsMap.getOrDefault("cursor_scope", ""));
	}
	
	/**
	 * Both increment and decrement go through setCurrentViewNestedLevels, so the maximum and the
	 * CTAS limit stay enforced on each step.
	 */
	public void incrementCurrentViewNestedLevels() {

		int currentLevels = getCurrentViewNestedLevels();
		++currentLevels;
		setCurrentViewNestedLevels(currentLevels);

	}

	public void decrementCurrentViewNestedLevels() {

		int currentLevels = getCurrentViewNestedLevels();
		--currentLevels;
		setCurrentViewNestedLevels(currentLevels);

	}

	/**
	 * Applies the level changes of an ALTER SET OPTIONS statement for the SQL component to the
	 * running logging configuration. It expects a SetLoggerOp as the first step of that
	 * statement's plan. Each entry maps a logger name to a level name, and Level.toLevel falls
	 * back to DEBUG for a name it does not recognize.
	 */
	private void setLoggerOptions(SqlAlterSetOptions alterOp) {
		if (alterOp.getComponent() == SqlAlterSetOptions.Component.SQL) {
			List<EndpointOperator>planList = alterOp.getExecutionPlan().getRelList();
			SetLoggerOp loggerOp = (SetLoggerOp)planList.get(0);
			Map<String, String> levelInfo = loggerOp.getLevelInfo();
			for (Map.Entry<String, String> entry : levelInfo.entrySet()) {
				String loggerName = entry.getKey();
				String logLevel = entry.getValue();
				log.debug("Start setting " + loggerName + " loglevel to " + logLevel);
				Configurator.setLevel(loggerName, Level.toLevel(logLevel));
				log.debug("Setting " + loggerName + " loglevel to " + logLevel + " completed");
			}
		}
	}

	/**
	 * Reports each view as a materialized view object with the TABLE_READ entry, in a response
	 * that has no requests; repeated names collapse into one map entry.
	 */
	public byte[] getMVUnderConstructionPlanResponse(List<String> viewsUnderConstruction) throws MidaDexException {
		Map<String, base_table_info> mvsMap = new HashMap<>();
		for (String s : viewsUnderConstruction)
			mvsMap.put(s, new base_table_info(object_info_kind.materialized_view, s, ImmutableList.of(PlannerUtils.TABLE_READ)));

		return getPlanlessResponse(mvsMap, new HashMap<>());
	}

	/**
	 * The call list travels only in the remote_catalog_calls plan option of an otherwise empty
	 * response.
	 */
	public byte[] getRemoteCatalogCallsPlanResponse(String calls) throws MidaDexException {
		Map<String, String> planOptions = new HashMap<>();
		planOptions.put("remote_catalog_calls", calls);
		return getPlanlessResponse(new HashMap<>(), planOptions);
	}

	/** returns an encoded response without any requests, carrying only the
	 * used objects and the plan options */
	private byte[] getPlanlessResponse(
			Map<String, base_table_info> objectsUsed,
			Map<String, String> planOptions
	) throws MidaDexException {
		// Every field gets an empty value, so the response carries no requests, output columns or
		// dependencies, only the objects and options passed in.
		ArrayList<ByteBuffer> requestList = new ArrayList<>();
		ArrayList<String> requestTypes = new ArrayList<>();
		ArrayList<Map<String, String>> requestOptions = new ArrayList<>();

		execute_sql_internal_response sqlResponse = new execute_sql_internal_response();
		sqlResponse.setIsExplain("false");
		sqlResponse.setMessage("");
		sqlResponse.setWarnings(new ArrayList<>());
		sqlResponse.setStatus("success");
		sqlResponse.setRequests(requestList);
		sqlResponse.setRequestTypes(requestTypes);
		sqlResponse.setRequestOptions(requestOptions);
		sqlResponse.setCacheMode("NO_CACHE");
		sqlResponse.setObjectsUsed(objectsUsed);
		sqlResponse.setNewBaseTables(new ArrayList<>());
		sqlResponse.setLastUseWorktbls(new ArrayList<>());
		sqlResponse.setRequestDependency(new ArrayList<>());
		sqlResponse.setOptions(planOptions);
		sqlResponse.setOutputColumnNames(new ArrayList<>());
		sqlResponse.setOutputColumnTypes(new ArrayList<>());
		sqlResponse.setDynamicParamTypes(new ArrayList<>());
		sqlResponse.setOutputColumnNullable(ByteBuffer.allocate(0));
		return Avro.encode(sqlResponse).array();
	}

	/**
	 * Disables synchronization of table access rights for the temporary output
	 * tables of the plan steps before the first view creation, except for
	 * load targets, load and procedure steps.
	 */
	private void disableTempTableSecuritySync(List<?> steps)
	{
		// When temp tables are kept, every step keeps its sync_security option unchanged.
		if (plannerSettings.isKeepTempTables())
			return;
		// The prefix test ignores case, so with a temp schema tmp, an output table TMP.a
		// qualifies.
		String tempSchemaPrefix = plannerSettings.getTempSchemaName() + ".";

		// The first pass collects load targets in lower case, so a non-load step that writes the
		// same temp table still keeps its security sync.
		Set<String> loadTargets = new HashSet<>();
		for (Object step : steps) {
			EndpointOperator op = (EndpointOperator)step;
			if (op instanceof InsertRecordsFromFilesOrQueryOp
					&& op.getOutputTableName() != null) {
				loadTargets.add(op.getOutputTableName().toLowerCase(Locale.ROOT));
			}
		}
		for (Object step : steps) {
			EndpointOperator op = (EndpointOperator)step;
			// Steps from the first CreateViewOp onward are left unchanged.
			if (op instanceof CreateViewOp)
				break;
			if (op instanceof InsertRecordsFromFilesOrQueryOp
					|| op instanceof ExecuteProcOp)
				continue;
			String outputTable = op.getOutputTableName();
			Map<String, String> options = op.getOptions();
			// Steps without an output table or an options map are skipped; the step's own options
			// map is changed in place.
			if (outputTable != null && options != null
					&& outputTable.regionMatches(true, 0, tempSchemaPrefix, 0, tempSchemaPrefix.length())
					&& !loadTargets.contains(outputTable.toLowerCase(Locale.ROOT)))
				options.put(SYNC_SECURITY, "false");
		}
	}

	// Tag of a runtime filter referenced in an encoded request
	private static final Pattern RUNTIME_FILTER_TAG = Pattern.compile("\\$RF_\\d+");
	/* Adds dependencies on the earlier steps producing the runtime filters read by
	 * this request, and marks the request with replace_rf_by_tag=true if it reads any. */
	private static List<Integer> addRuntimeFilterDependencies(byte[] encodedRequest, List<Integer> dependencies,
			                                                  int stepId, Map<String, Integer> producers, Map<String, String> operatorOptions) {
		// ISO-8859-1 maps each byte to exactly one char, so the pattern can scan the raw encoded
		// bytes without decoding errors; bytes containing $RF_12 yield the tag $RF_12.
		CharSequence dataAsText = new String(encodedRequest, StandardCharsets.ISO_8859_1);
		Matcher tags = RUNTIME_FILTER_TAG.matcher(dataAsText);

		// Works on a copy, so the step's own input list is never changed.
		List<Integer> result = new ArrayList<>(dependencies);
		boolean reads = false;
		while (tags.find()) {
			reads = true;
			Integer producer = producers.get(tags.group());
			// A producer counts only if its step id is lower than this step's and it is not
			// already listed. Adding one removes any -1 entry: with inputs [-1], a tag saved by
			// step 2 and stepId 5, the result is [2].
			if (producer != null && producer < stepId && !result.contains(producer)) {
				result.remove(Integer.valueOf(-1));
				result.add(producer);
			}
		}
		// With no tag, the original list is returned and the options are not marked. A tag with no
		// earlier producer still marks the options and returns the copy.
		if (!reads)
			return dependencies;
		operatorOptions.put("replace_rf_by_tag", "true");
		return result;
	}

	/**
	 * Builds the response for a finished plan in three stages: plan-wide options from the parsed
	 * statement and settings, one request entry per step with its options and dependencies, and
	 * closing options such as timeout and stats candidates. It relies on query, queryObjects and
	 * udfOperatorTable from the same planning run.
	 */
	public byte[] getPlanAvroResponse(ExecutionPlan executionPlan) throws MidaDexException 
	{
		String currentStepName = null;
		EndpointOperator currentStep = null;
		byte encodedRequest[] = null;
		ByteBuffer buf = null;
		execute_sql_internal_response sqlResponse = new execute_sql_internal_response();
		ArrayList<ByteBuffer> requestList = new ArrayList<ByteBuffer>();   
		ArrayList<String> requestTypes = new ArrayList<>();
		ArrayList<java.util.Map<String,String>> requestOptions = new ArrayList<>();
		Map<String, String> optionsMap = null;
		ArrayList<List<Integer>> dependencyList = new ArrayList<>(); 
		boolean canRunParallel = false;
		boolean isDDL = false;
		Map<String,String> planOptions = new HashMap<>();
	    SqlNode parseSqlNode = executionPlan.getParsedSqlNode();
	    // For EXPLAIN, redaction and the view option are judged on the explained statement, while
	    // DDL detection and explain handling use the outer node.
	    SqlNode actualParseNode = (parseSqlNode instanceof SqlExplain)
	    		? ((SqlExplain)parseSqlNode).getExplicandum() : parseSqlNode;
		List<String> warnings = executionPlan.getWarnings();
		ImmutableList<String> nonCancellableStmts = ImmutableList.of(
				"ALTER RESOURCE GROUP",
				"CREATE RESOURCE GROUP",
				"ALTER ROLE",
				"CREATE ROLE",
				"ALTER USER",
				"CREATE USER",
				"DROP ROLE",
				"DROP USER",
				"DROP RESOURCE GROUP",
				"DROP TABLE",
				"DROP MATERIALIZED VIEW"
				);

		String stmtKind = executionPlan.getStmtKind();

		// construct anonymized SQL if query contains sensitive info
		String anonymizedSql = "";
		
		// isDDL is true for every SqlDdl except those whose operator name starts with SHOW, CHECK
		// or FETCH.
		if (parseSqlNode instanceof SqlDdl && !((SqlDdl) parseSqlNode).getOperator().getName().startsWith("SHOW")
				&& !((SqlDdl) parseSqlNode).getOperator().getName().startsWith("CHECK")
				&& !((SqlDdl) parseSqlNode).getOperator().getName().startsWith("FETCH"))
			isDDL = true;

		// Statements that may carry secrets get a redacted text. The listed CREATE kinds always
		// do; CREATE USER and ALTER USER only do when the raw query contains password or
		// identified, ignoring case. The text keeps the kind and operand 0, as in CREATE
		// CREDENTIAL c [redacted].
		if (actualParseNode instanceof SqlCall &&
				(stmtKind.compareTo("CREATE EXTERNAL DATA SOURCE") == 0 ||
					stmtKind.compareTo("CREATE CREDENTIAL") == 0 ||
					((stmtKind.compareTo("CREATE USER") == 0 || stmtKind.compareTo("ALTER USER") == 0)
							&& (StringUtils.containsIgnoreCase(query, "password") ||
								StringUtils.containsIgnoreCase(query, "identified"))))) {
			anonymizedSql = stmtKind + " " + ((SqlCall) actualParseNode).getOperandList().get(0) + " [redacted]";
		}
		else if (actualParseNode.getKind() == SqlKind.INSERT && actualParseNode instanceof SqlInsert
				&& ((SqlInsert) actualParseNode).getSource().getKind() == SqlKind.VALUES)
		{
			// Hides the VALUES rows but keeps the fully qualified target; the cast expects the
			// target to be a plain identifier.
			SqlIdentifier targetTable = (SqlIdentifier) ((SqlInsert) actualParseNode).getTargetTable();
			anonymizedSql = "INSERT INTO " + EndpointOpUtil.getQualifiedName(targetTable.names, (TalrotixSchema) rootSchema)
					+ " VALUES [redacted]";
		}

		if (!anonymizedSql.isEmpty()) {
			// An EXPLAIN keeps its prefix, giving for example EXPLAIN INSERT INTO s.t VALUES
			// [redacted].
			if (parseSqlNode instanceof SqlExplain)
				anonymizedSql = "EXPLAIN " + anonymizedSql;

			planOptions.put("anonymized_statement", anonymizedSql);
		}
		
		// Beyond the listed statement kinds, renames of tables and schemas are also marked
		// non-cancellable.
		if (nonCancellableStmts.contains(stmtKind) ||
				(parseSqlNode instanceof SqlAlterTable && ((SqlAlterTable)parseSqlNode).isRename()) ||
				(parseSqlNode instanceof SqlAlterSchema && ((SqlAlterSchema)parseSqlNode).isRename()))
		{
			planOptions.put("non-cancellable", "true");
		}

		String queryType = PlannerUtils.getQueryType(executionPlan, parseSqlNode, plannerSettings);
		planOptions.put("X-Talrotix-Group", queryType);

		// If execute procedure statement returns a result set, propagate this to midadex
		if (! "QUERY".equals(queryType)
				&& parseSqlNode instanceof SqlExecuteProcedure && executionPlan.getFinalRowType() != null)
		{
			planOptions.put("returns_result_set", "true");
		}
		if (plannerSettings.isPgRequest() && parseSqlNode instanceof SqlPrepareStmt) {
			planOptions.put("prepared_statement_name", ((SqlPrepareStmt)parseSqlNode).getStmtName().getSimple());
			// The prepared query is the user text after the first "as" surrounded by whitespace,
			// found case-insensitively. Example: "PREPARE p AS SELECT 1" gives "SELECT 1".
			String userQuery = executionPlan.getUserQuery().replaceFirst("(?is)^.*?\\sas\\s", "");
			planOptions.put("prepared_statement_query", userQuery);
		}

		if (actualParseNode instanceof SqlCreateView && ((SqlCreateView)actualParseNode).isNoErrorIfExists())
			planOptions.put("no_error_if_exists", "true");

		sqlResponse.setIsExplain("false");
		sqlResponse.setMessage("");
		sqlResponse.setWarnings(warnings);

		// Initialize dynamicParamTypes
		sqlResponse.setDynamicParamTypes(new ArrayList<>());

		EndpointOpUtil.setAvroTypes(executionPlan, parseSqlNode, sqlResponse, plannerSettings);

		// The explain mode is analyze when the statement has the type option, logical when it has
		// no implementation option, and physical otherwise. Only logical mode puts plan text in
		// the message, as a JSON array with one entry per line of the relational plan.
		if (parseSqlNode.getKind() == SqlKind.EXPLAIN)
		{
			if (((SqlExplain) parseSqlNode).getDetailLevel() != SqlExplainLevel.NO_ATTRIBUTES)
				planOptions.put("explain_verbose", "true");

			String explainMode = "physical";
			if (((SqlExplain)parseSqlNode).withType()) {
				explainMode = "analyze";
			} else {
				if (!((SqlExplain)parseSqlNode).withImplementation()) {
					explainMode = "logical";
					// Set explain response to logical plan
					JsonBuilder jsonBuilder = new JsonBuilder();
					String[] list = RelOptUtil.toString(executionPlan.getPlan()).split("\n"); 
					String jsonString = jsonBuilder.toJsonString(Arrays.asList(list));
					sqlResponse.setMessage(jsonString);
				}
			}
			planOptions.put("explain_mode", explainMode);

			String explainFormat = "table";
			if (((SqlExplain) parseSqlNode).getFormat() == SqlExplainFormat.JSON) {
				explainFormat = "json";
			}
			planOptions.put("explain_format", explainFormat);

			sqlResponse.setIsExplain("true");
		}
		else if (parseSqlNode instanceof SqlAlterSetOptions) {
			SqlAlterSetOptions alterOp = (SqlAlterSetOptions) parseSqlNode;
			if (alterOp.getComponent() == SqlAlterSetOptions.Component.SQL) {
				setLoggerOptions(alterOp);
				planOptions.put("non_midadex_executable_plan", "true");
			}
		}
		
		// Tell the backend that the plan is parametrized
		if ((executionPlan.isParametrized() || executionPlan.getnDynamicParams() > 0)
				&& (!isDDL || executionPlan.isParametrized()))
		{
			planOptions.put("parametrized", "true");
			planOptions.put("num_dynamic_params", Integer.toString(executionPlan.getnDynamicParams()));
			EndpointOpUtil.setDynamicParamTypes(executionPlan, sqlResponse, getPlannerContext().isInPlanningProcedure());
			if (executionPlan.getParametersJson() != null && !executionPlan.getParametersJson().isEmpty())
				planOptions.put("query_parameters", executionPlan.getParametersJson());
		}

		planOptions.put("statement_kind", stmtKind);
		if (executionPlan.getParamNameMapping() != null && !executionPlan.getParamNameMapping().isEmpty()) {
			planOptions.put("param_name_mapping", executionPlan.getParamNameMapping());
		}
		if (plannerSettings.getJobIdPrefix().length() > 0) {
			planOptions.put("prefix", plannerSettings.getJobIdPrefix());
		}

		sqlResponse.setStatus("success");
		sqlResponse.setRequests(requestList);   
		sqlResponse.setRequestTypes(requestTypes);
		sqlResponse.setRequestOptions(requestOptions);
	
		// The cache mode is chosen in order. DDL applies to any DDL statement, and RESULTS applies
		// when the settings mark the result cachable. SELECT, EXECUTE PROCEDURE, FETCH CURSOR and
		// parametrized INSERT, UPDATE or DELETE get PLAN if plan caching is on. Everything else
		// gets NO_CACHE.
		String cacheMode = "NO_CACHE";
		Map<String,base_table_info> baseTableMap = new HashMap<>();

		if (isDDL)
			cacheMode = "DDL"; 
		else
		// midadex cache mode options:
		// NO_CACHE: no caching performed
		// RESULTS:  results cache
		// PLAN:     plan cache
		// DDL:      ddl statements
		if (plannerSettings.isQueryResultCachable())
			cacheMode = "RESULTS";
		else if (stmtKind.compareTo("SELECT") == 0 ||
				stmtKind.compareTo("EXECUTE PROCEDURE") == 0 ||
				stmtKind.compareTo("FETCH CURSOR") == 0||
				(stmtKind.compareTo("INSERT") == 0 ||
				stmtKind.compareTo("UPDATE") == 0 ||
				stmtKind.compareTo("DELETE") == 0) && executionPlan.isParametrized()) {
			if (plannerSettings.isPlanCachingEnabled())
				cacheMode = "PLAN";
			else
				cacheMode = "NO_CACHE";
		}

		// Any registered UDF overrides the mode back to NO_CACHE, including DDL and RESULTS.
		if (udfOperatorTable.getOperatorList().size() > 0)
			cacheMode = "NO_CACHE";

		// cacheMode is never empty here, so the objects used are reported whenever queryObjects
		// has entries; the map itself is passed, not a copy.
		if (!cacheMode.isEmpty() && !queryObjects.isEmpty())
			baseTableMap = queryObjects;

		sqlResponse.setCacheMode(cacheMode);
		sqlResponse.setObjectsUsed(baseTableMap);
		sqlResponse.setLastUseWorktbls(executionPlan.getClearTableList());

		boolean perpetualOp = false;

		// Step options are adjusted before any step below is encoded.
		disableTempTableSecuritySync(executionPlan.getRelList());
		// The first pass maps each save_rf_by_tag value to the id of the step that saves it; a
		// later step with the same tag replaces an earlier one.
		Map<String, Integer> runtimeFilterProducers = new HashMap<>();
		for (Object step : executionPlan.getRelList()) {
			Map<String, String> stepOptions = ((EndpointOperator)step).getOperatorOptions();
			String tag = stepOptions == null ? null : stepOptions.get("save_rf_by_tag");
			if (tag != null)
				runtimeFilterProducers.put(tag, ((EndpointOperator)step).getEndpointOperatorId());
		}
		for (Object step : executionPlan.getRelList())
		{
			currentStep = (EndpointOperator)step;

			// An empty flush method leaves the step options alone; steps without an options map
			// are skipped.
			if (!plannerSettings.getWalSyncFlushMethod().isEmpty()) {
				Map<String,String> endpointOptions = currentStep.getOptions();
				if (endpointOptions != null)
					endpointOptions.put("wal_sync_policy", plannerSettings.getWalSyncFlushMethod());
			}

			encodedRequest = currentStep.getAvroEncodedRequest();
			currentStepName = currentStep.getEndpointOperatorName();
			optionsMap = currentStep.getOperatorOptions();
			// Steps without operator options get a new map, which is sent with the request but not
			// stored back on the step.
			if (optionsMap == null) {
				optionsMap = new HashMap<>();
			}
			// Mark the operations that were parametrized
			if (currentStep.isParametrized())
				optionsMap.put("parametrized", "true");

			// Fill dependency list
			List<Integer> stepDependencies = currentStep.getInputsList();
			// The runtime-filter scan runs only when some step saves a filter.
			if (!runtimeFilterProducers.isEmpty())
				stepDependencies = addRuntimeFilterDependencies(encodedRequest, stepDependencies,
																currentStep.getEndpointOperatorId(), runtimeFilterProducers, optionsMap);
			// Dependencies, types, options and requests are appended together, so index i in each
			// list describes the same step.
			dependencyList.add(stepDependencies);
			if (stepDependencies.size() > 1) {
				canRunParallel = true; // Multiple dependencies enables parallel execution
			}
			if (currentStep.isPerpetualOp())
				perpetualOp = true;

			requestTypes.add(currentStepName);
			requestOptions.add(optionsMap);

			buf = ByteBuffer.wrap(encodedRequest);
			requestList.add(buf);
		}

		// Dependencies are sent for EXPLAIN or for parallel runs. Otherwise an empty list is sent
		// even when steps have inputs.
		if ("true".equals(sqlResponse.getIsExplain())
				|| (canRunParallel && plannerSettings.isParallelOptEnabled())) {
			if (canRunParallel && plannerSettings.isParallelOptEnabled()) {
				planOptions.put("parallel_execution", "true");
			} // else dependency list is used by EXPLAIN only
			sqlResponse.setRequestDependency(dependencyList);
		} else {
			// No dependency, no parallel execution
			sqlResponse.setRequestDependency(new ArrayList<>());
		}

		if (plannerSettings.isKeepTempTables())
			planOptions.put("keep_temp_tables", "true");
		
		if (isDDL && plannerSettings.isCascadeDropDeps())
			planOptions.put("cascade_drop_dependencies", "true");

		// The setting is multiplied by 60 before it is sent, so 5 becomes 300; -1 sends no
		// timeout.
		if (plannerSettings.getRequestTimeout() != -1) {
			planOptions.put("timeout", Integer.toString(plannerSettings.getRequestTimeout() * 60));
		}

		if (perpetualOp)
			planOptions.put("perpetual_job", "true");

		// Failures while serializing candidates only log a warning, so stats reporting cannot fail
		// the plan.
		if (plannerSettings.isAutomaticStats() && !statsCandidateRecorder.isEmpty()) {
			try {
				String statsCandidates = statsCandidateRecorder.toJson();
				if (statsCandidates != null && !statsCandidates.isEmpty()) {
					planOptions.put("stats_candidate_columns", statsCandidates);
					log.info("STATS-FEEDBACK stats candidate columns: " + statsCandidates);
					if (plannerSettings.isDiagnoseMetadata()) {
						log.info("STATS-FEEDBACK reasons: " + statsCandidateRecorder.describe());
					}
				}
			} catch (Throwable t) {
				log.warn("STATS-FEEDBACK failed to report stats candidates: " + t.getMessage());
			}
		}

		sqlResponse.setOptions(planOptions);

		// A null list of new objects is sent as an empty list.
		if (executionPlan.getNewObjectsList() != null)
			sqlResponse.setNewBaseTables(executionPlan.getNewObjectsList());
		else
			sqlResponse.setNewBaseTables(new ArrayList<String>());

		return Avro.encode(sqlResponse).array();
	}

	/**
	 * Asks the schema which of the given names are materialized views still being built, and stops
	 * planning with their names. getExecutionPlan turns the exception into a plan-less response.
	 */
	private void checkViewsUnderConstruction(Set<String> queryObjects) throws MVUnderConstructionException {
		List<String> viewsUnderConstr = ((TalrotixSchema) rootSchema).getViewsUnderConstruction(queryObjects);

		if (!viewsUnderConstr.isEmpty())
			throw new MVUnderConstructionException("materialized views under construction", viewsUnderConstr);
	}

	/**
	 * Handles statements that run directly. After validation, CREATE VIEW, CREATE TABLE AS and
	 * DECLARE CURSOR have their inner query planned by dmlHandler and wrapped by the statement's
	 * getPlan. Any other statement returns its own execution plan.
	 */
	public ExecutionPlan ddlHandler(SqlNode sqlNode) 
			throws ParseException, 
			SqlParseException, 
			ValidationException, 
			RelConversionException, 
			MidaDexException, MVUnderConstructionException 
	{
		ExecutionPlan selectPlan = null;
		boolean isCreateView = false;
		boolean isCtAs = false;
		SqlNode queryNode = null;
		// First validate the ddl operation, especially for the create materialized view
		((DirectSqlNodeExecution) sqlNode).validate((TalrotixSchema) rootSchema, planner);
		// The under-construction check uses whatever objects are known after the statement's own
		// validation.
		checkViewsUnderConstruction(queryObjects.keySet());

		if (sqlNode.getKind() == SqlKind.CREATE_VIEW) {
			isCreateView = true;
			SqlCreateView vewNode = (SqlCreateView) sqlNode;
			queryNode = vewNode.getQueryNode();
			String executeAsUser = vewNode.getExecuteAsUser();
			if (executeAsUser != null && !executeAsUser.isEmpty() // Use the default schema of the execute as user 
					&& plannerSettings.getDefaultSchema().isEmpty()) // unless the default schema of the query is set explicitly
			{
				// An empty default schema for the user leaves the setting unchanged.
				String defaultSchema = PlannerUtils.getDfltSchemaOfUsr(executeAsUser,
						((TalrotixSchema) rootSchema).getQueryPlanner().getEndpointOptions());

				if (!defaultSchema.isEmpty()) {
					plannerSettings.setDefaultSchema(defaultSchema);
				}
			}
			((TalrotixPlannerContext) calciteFrameworkConfig.getContext()).setDdlObjectName(vewNode.getFinalObjectName());
			// A materialized view also sets CMAS, which makes sqlTreeToRel resolve delta query
			// hints and keeps dmlHandler from rewriting against other materialized views.
			if (vewNode.isMaterialized()) {

				plannerSettings.setCMAS(true);
				// CMAS: disable single sql optimization
				plannerSettings.setSSQOptEnabled(false);
			}

		} else if (sqlNode instanceof SqlCreateTable && 
				((SqlCreateTable) sqlNode).getOperator().getName().equals("CREATE TABLE AS")) {
			isCtAs = true;
			SqlCreateTable ctNode = (SqlCreateTable) sqlNode;
			queryNode = ctNode.getQueryNode();
			if (ctNode.isReplicated()) {
				plannerSettings.setCTASReplicated(true);
			}
		} else if (sqlNode instanceof SqlDeclareCursor) {
			SqlDeclareCursor declareCursor = (SqlDeclareCursor) sqlNode;
			queryNode = declareCursor.getQueryNode();
			plannerSettings.setSSQOptEnabled(false);
			plannerSettings.setForceBinaryJoins(true);
		}

		// Views are planned in CTAS mode too, which also makes setMaxViewNestedLevels enforce the
		// nesting limit; parallel execution is turned off for both.
		if (isCtAs || isCreateView)
		{
			plannerSettings.setCTAS(true);
			plannerSettings.setParallelOptEnabled(false);
		}

		if (queryNode != null) {
			// The inner query takes the same path as a plain query, and the resulting plan is then
			// tagged with the DDL node.
			selectPlan = dmlHandler(sqlTreeToRel((TalrotixPlannerImpl) planner, queryNode));
			if (selectPlan != null)
				selectPlan.setParsedSqlNode(sqlNode);
		}

		// Wrap the plan of the query into the plan of the DDL statement
		if (queryNode != null) {
			if (sqlNode instanceof SqlCreateTable) {
				selectPlan = ((SqlCreateTable) sqlNode).getPlan(selectPlan, plannerSettings);
			} else if (sqlNode instanceof SqlCreateView) {
				List<String> viewRefObjects = new ArrayList<>();
				// A view's dependency list holds the object names whose kind ordinal lies between
				// table and materialized_view. The names are then de-duplicated and sorted, so
				// b.t2, a.t1 becomes a.t1, b.t2.
				for (Map.Entry queryObject : queryObjects.entrySet()) {
					object_info_kind kind = ((base_table_info) queryObject.getValue()).getObjectKind();
					if (kind.ordinal() >= object_info_kind.table.ordinal() && kind.ordinal() <= object_info_kind.materialized_view.ordinal()) {
						viewRefObjects.add((String) queryObject.getKey());
					}
				}
				viewRefObjects = viewRefObjects.stream().distinct().collect(Collectors.toList());
				Collections.sort(viewRefObjects);
				selectPlan.setBaseTableList(viewRefObjects);
				selectPlan = ((SqlCreateView) sqlNode).getPlan(selectPlan, plannerSettings);
			} else if (sqlNode instanceof SqlDeclareCursor) {
				selectPlan = ((SqlDeclareCursor) sqlNode).getPlan(selectPlan, plannerSettings);
			}
			return selectPlan;
		}

		// With no inner query, the statement supplies its own plan.
		return ((DirectSqlNodeExecution) sqlNode).getExecutionPlan();
	}

	/**
	 * Turns a relational tree into an execution plan. It records the row type and cachability for
	 * queries, pre-processes, optionally rewrites against registered materialized views,
	 * optimizes, post-processes and converts the result to endpoint steps. The unprocessed input
	 * is kept as the plan's logical plan.
	 */
	public ExecutionPlan dmlHandler(RelNode convertedRel) 
	{		
		log.debug("SQL in relational algebraic form: {}", convertedRel);		

		// Only trees that do not modify a table set the final row type and run the cache check,
		// over outer and nested objects together.
		if (!(convertedRel instanceof TableModify))
		{
			TalrotixPlannerContext context = (TalrotixPlannerContext) convertedRel.getCluster().getPlanner()
					.getContext();
			context.setFinalRowType(convertedRel.getRowType());
			// Check if this query can be cached or not
			List<String> objects = new ArrayList<>(queryObjects.keySet());
			objects.addAll(nestedQueryObjects.keySet());
			PlannerUtils.checkQueryCachability((TalrotixSchema) rootSchema, plannerSettings, objects);
		}
		RelNode rel = QueryRewriteUtils.preProcessRel(convertedRel, (TalrotixSchema) rootSchema, getPlannerSettings());

		// The materialized-view rewrite runs only when enabled, when the registry has entries, and
		// outside both CMAS and CTAS.
		if (plannerSettings.isRewriteMv()
				&& !TalrotixMvRegistry.getInstance(endpointOptions, configProps, log)
				.REGISTRY
				.isEmpty()
				&& !plannerSettings.isCMAS()
				&& !plannerSettings.isCTAS()) {
			TalrotixSchema rSchema = (TalrotixSchema) rootSchema;
			List<String> mvNames = new ArrayList<>();
			// Candidate names come from the schema's table listing: an entry whose descriptions
			// include MATERIALIZED_VIEW contributes its view_table_name. Only names also in the
			// registry become materializations.
			if (!rSchema.getShowTableResponse().getTableNames().isEmpty()) {
				for (int i = 0; i < rSchema.getShowTableResponse().getTableNames().size(); i++) {
					List<String> descList = rSchema.getShowTableResponse().getTableDescriptions().get(i);
					if (descList != null && descList.contains("MATERIALIZED_VIEW")) {
						mvNames.add(rSchema.getShowTableResponse().getAdditionalInfo().get(i).get("view_table_name"));
					}
				}
			}
			List<RelOptMaterialization> materializations = new ArrayList<>();
			for (String mvName : mvNames) {
				if (TalrotixMvRegistry.getInstance(endpointOptions, configProps, log)
						.REGISTRY
						.containsKey(mvName)) {
					// Dotted names are split into path parts, so s.mv gives [s, mv]; names the
					// schema cannot resolve are skipped.
					List<String> names = List.of(mvName.split("\\."));
					RelOptSchema relOptSchema = ((TalrotixPlannerContext)rel.getCluster().getPlanner().getContext())
							.getRelOptSchema();
					RelOptTable relOptTable = relOptSchema.getTableForMember(names);
					if (relOptTable != null) {
						RelNode mvScan = LogicalTableScan.create(
								rel.getCluster(),
								relOptTable,
								ImmutableList.of());
						// Pairs a scan of the view's table with the query tree stored in the
						// registry, without a star table.
						materializations.add(new RelOptMaterialization(
								mvScan,
								TalrotixMvRegistry.getInstance(endpointOptions, configProps, log)
										.REGISTRY
										.get(mvName),
								null,
								names));
					}
				}
			}

			if (!materializations.isEmpty()) {
				// The program applies Calcite's materialized-view rules for aggregates, filters,
				// joins and their project forms, plus filter over scan.
				HepProgramBuilder builder = new HepProgramBuilder();
				builder.addRuleInstance(MaterializedViewRules.AGGREGATE);
				builder.addRuleInstance(MaterializedViewRules.FILTER);
				builder.addRuleInstance(MaterializedViewRules.JOIN);
				builder.addRuleInstance(MaterializedViewRules.PROJECT_AGGREGATE);
				builder.addRuleInstance(MaterializedViewRules.PROJECT_FILTER);
				builder.addRuleInstance(MaterializedViewRules.PROJECT_JOIN);
				builder.addRuleInstance(MaterializedViewRules.FILTER_SCAN);
				HepPlanner hepPlanner = new HepPlanner(builder.build());
				for (RelOptMaterialization materialization : materializations) {
					hepPlanner.addMaterialization(materialization);
				}
				hepPlanner.setRoot(rel);
				try {

				rel = hepPlanner.findBestExp();
				} catch (Exception e) {
					// keep the rel node unchanged if the materialized view substitution fails
				}
			}
		}
		log.debug("Pre-processed rel node: {}", rel);

		// The three stages run in a fixed order: optimization works on the pre-processed tree, and
		// post-processing works on the optimized one.
		rel = QueryRewriteUtils.getOptimizedRel(log, rel, (TalrotixSchema) rootSchema, getPlannerSettings());
		log.debug("optimized rel node: {}", rel);
		rel = QueryRewriteUtils.postProcessRel(log, rel, (TalrotixSchema) rootSchema, getPlannerSettings());
		log.debug("Post-processed rel node: {}", rel);
		QueryRewriteUtils.validateReplicatedDmlPlacement(rel);
		// Convert rel nodes to executable endpoints
		RelToEndpointConverter converter = new RelToEndpointConverter(plannerSettings, (TalrotixSchema) rootSchema, 
				rel.getCluster());
		ExecutionPlan executionPlan = converter.getExecutionPlan(rel);
		executionPlan.setLogicalPlan(convertedRel);
		return executionPlan;
	}
	
	/**
	 * Prepares a parsed statement and converts it to a relational tree. It rewrites the wrapper,
	 * resolves schema names, records the DML target, checks for views under construction,
	 * validates, flags catalog-only queries and converts.
	 */
	public RelNode sqlTreeToRel(TalrotixPlannerImpl planner, SqlNode sqlNode) 
	throws ValidationException, 
			RelConversionException,
			MVUnderConstructionException 
	{
		sqlNode = QueryRewriteUtils.fixUpQueryWrapper(sqlNode, plannerSettings, endpointOptions);
		// Objects found go into queryObjects for the outer statement, or into nestedQueryObjects
		// once queryObjects already has entries.
		NameUtils.schemaResolver(sqlNode, plannerSettings,
				!queryObjects.isEmpty() ? nestedQueryObjects : queryObjects, catalogSchema, 
				 (TalrotixSchema)rootSchema, false, endpointOptions);
		
		if (plannerSettings.isCMAS()) {
			NameUtils.resolveDeltaQueryHints(sqlNode, (TalrotixSchema) rootSchema);
		}
		
		// For a delete with a FROM clause, a target given as an alias is replaced by the table it
		// names, both in targetTableName and as the delete's operand 0. The target x with FROM t
		// AS x JOIN u becomes t.
		if (sqlNode.getKind() == SqlKind.DELETE) {
			SqlDelete deleteNode = (SqlDelete) sqlNode;
			targetTableName = deleteNode.getTargetTable();
			if (deleteNode instanceof SqlTalrotixDelete && ((SqlTalrotixDelete) deleteNode).getFromClause() != null &&
					(targetTableName instanceof SqlIdentifier)) {
				String name = ((SqlIdentifier)targetTableName).names.get(((SqlIdentifier) targetTableName).names
						.size()-1);
				SqlNode resolved = resolveAliasFromFromClause(((SqlTalrotixDelete) deleteNode).getFromClause(), name);
				if (resolved != null) {
					targetTableName = resolved;
					// A clone is stored, so the target and the FROM clause do not share one node.
					deleteNode.setOperand(0, resolved.clone(resolved.getParserPosition()));
				}
			}
		}
		else if (sqlNode.getKind() == SqlKind.UPDATE)
			targetTableName = ((SqlUpdate) sqlNode).getTargetTable();
		else if (sqlNode.getKind() == SqlKind.MERGE)
			targetTableName = ((SqlMerge) sqlNode).getTargetTable();
		else
			targetTableName = null;

		// Checked after name resolution and before validation, so a pending view stops planning
		// early.
		checkViewsUnderConstruction(getViewsUnderConstruction());

		SqlNode validatedSqlNode = planner.validate(sqlNode);
		log.debug("Validator phase output: {}", validatedSqlNode);

		// check if query only works on pg_catalog/ki_catalog tables:
		boolean isMetdataQuery = !queryObjects.isEmpty() && queryObjects.keySet().stream().allMatch(x -> x.toLowerCase().startsWith("pg_catalog") ||
																 x.toLowerCase().startsWith("ki_catalog") ||
																 x.toLowerCase().startsWith("information_schema"));
		// True only when at least one object is used and every name starts, ignoring case, with
		// pg_catalog, ki_catalog or information_schema. {pg_catalog.pg_class} gives true; an empty
		// map, or one extra user table, gives false.
		plannerSettings.setMetadataQueryOnly(isMetdataQuery);

		// project() turns the conversion root into a plain node, adding a projection when the
		// root's fields need trimming or reordering.
		RelNode convertedRel = planner.rel(validatedSqlNode).project();
		// Modify statements on logical views are rejected only after conversion, once the target
		// table is known.
		if (convertedRel instanceof TableModify &&
				convertedRel.getTable().unwrap(TalrotixTable.class).isLogicalView())
			throw new ValidationException("Logical views are not supported in modify operations");

		log.debug("SQL in relational algebraic form: {}", convertedRel);
		return convertedRel;
	}

	/**
	 * Closing first lets the same planner parse a new statement after an earlier one.
	 */
	public SqlNode sqlStatementToSqlNode(TalrotixPlannerImpl planner, String sqlStatement) 
	throws SqlParseException
	{
		planner.close();
		return planner.parse(sqlStatement);
	}

	/**
	 * Resolves names the same way as sqlTreeToRel but stops after validation, without the target,
	 * under-construction and catalog checks.
	 */
	public SqlNode sqlStatementToValidatedSqlNode(TalrotixPlannerImpl planner, String sqlStatement)
	throws SqlParseException,
			ValidationException
	{
		SqlNode sqlNode = sqlStatementToSqlNode(planner, sqlStatement);
		sqlNode = QueryRewriteUtils.fixUpQueryWrapper(sqlNode, plannerSettings, endpointOptions);
		NameUtils.schemaResolver(sqlNode, plannerSettings,
				                 !queryObjects.isEmpty() ? nestedQueryObjects : queryObjects, catalogSchema,
				                 (TalrotixSchema)rootSchema, false, endpointOptions);

		return planner.validate(sqlNode);
	}

			
	public RelNode sqlToRel(TalrotixPlannerImpl planner, String sqlStatement) 
	throws SqlParseException,
	ValidationException, 
	RelConversionException,
	MVUnderConstructionException 
	{
	    SqlNode parseSqlNode = sqlStatementToSqlNode(planner, sqlStatement);
	    return sqlTreeToRel(planner, parseSqlNode);
	    
	}

	/**
	 * The main planning path. It resets per-query state, applies pg request rewrites, parses,
	 * substitutes procedure parameters and unwraps EXPLAIN and PREPARE. It then applies optional
	 * rewrites, routes the statement to ddlHandler or dmlHandler, and fills in plan metadata and
	 * clear lists.
	 */
	public ExecutionPlan parseAndPlan(final Map<Integer, SqlNode> dynamicParameters) throws ParseException, 
	SqlParseException, 
	ValidationException, 
	RelConversionException, 
	MidaDexException, MVUnderConstructionException 
	{
		SqlNode parseSqlNode = null, sqlNode = null;		
		ExecutionPlan executionPlan = null;		

		initPlannerSettings();

		// Qualified array_agg and translate lose their pg_catalog prefix, two known queries get
		// fixed answers, and in all other cases every pg_catalog. prefix is removed from the text.
		if (plannerSettings.isPgRequest()) 
		{
			this.query = this.query
					.replaceAll("pg_catalog.array_agg", "array_agg")
					.replaceAll("pg_catalog.translate", "translate");

			// Fixed answers for PostGIS version and server version queries
			if (this.query.contains("PostGIS_Lib_Version")
					&& this.query.contains("regexp_matches")
					&& this.query.contains("as version")) 
			{
				// The fixed answers are literal queries that are parsed and planned like any
				// other.
				this.query = "SELECT '3.0.0' as version";
			}
			else if(this.query.trim().equalsIgnoreCase("show server_version_num"))
			{
				this.query = "select 90426";
			}
			else {
				this.query = this.query.replaceAll("pg_catalog\\.", "");
			}
		}

		// Parses without closing the planner first, unlike sqlStatementToSqlNode.
		parseSqlNode = planner.parse(this.query);

		// Replace dynamic params (parameterized queries) in SQL procedures by an actual value
	    if (plannerContext.isInPlanningProcedure() && !dynamicParameters.isEmpty()) {
	      parseSqlNode = parseSqlNode.accept(new SqlShuttle() {
	        @Override
			public SqlNode visit(SqlDynamicParam param) {
	          Integer paramIndex = param.getIndex();
	          if (dynamicParameters.containsKey(paramIndex)) 
	            return dynamicParameters.get(paramIndex);
	          else
	            return param;
	        }
	      });
	    }
	    
		// Explain flags are set before planning, so the later rewrites and the conversion can see
		// them.
		if (parseSqlNode.getKind().equals(SqlKind.EXPLAIN)) {
			plannerSettings.setIsExplain(true);
			if (((SqlExplain)parseSqlNode).withType()) {
				plannerSettings.setExplainAnalyze(true);
			}
			if (((SqlExplain) parseSqlNode).getDetailLevel() != SqlExplainLevel.NO_ATTRIBUTES) {
				plannerSettings.setExplainVerbose(true);
			}

			sqlNode = ((SqlExplain)parseSqlNode).getExplicandum();
		}
		else if (parseSqlNode instanceof SqlPrepareStmt) {
			// PREPARE plans its inner statement, while parseSqlNode keeps the PREPARE node for
			// building the response.
			sqlNode = ((SqlPrepareStmt) parseSqlNode).getStmt();
		}
		else {
			sqlNode = parseSqlNode;
		}

		log.debug("Parse phase completed: sqlNode kind: {}", sqlNode.getKind());

		if (plannerSettings.isRegenerateDefinition()) {
			sqlNode = DefinitionRegenerator.maybeRewrite(sqlNode, this);
		}
		// SHOW statements become queries. When the SHOW was the whole statement, parseSqlNode is
		// replaced too; under EXPLAIN or PREPARE the outer node stays.
		if (sqlNode instanceof CatalogQueryShow) {
			SqlNode query = ((CatalogQueryShow) sqlNode).toQuery((TalrotixSchema) rootSchema);
			// special handling for `explain [physical] plan for show statement`
			if (parseSqlNode == sqlNode) {
				parseSqlNode = query;
			}
			sqlNode = query;
		}
		sqlNode = FederatedCatalogCommands.maybeRewrite(sqlNode, this);
		if (sqlNode instanceof DirectSqlNodeExecution) {
			executionPlan = ddlHandler(sqlNode);
		} else {
			executionPlan = dmlHandler(sqlTreeToRel((TalrotixPlannerImpl) planner, sqlNode));
		}

		if(executionPlan.getPlan() != null) {
		    QueryRewriteUtils.logDebugRel(log, "Query execution plan: ", executionPlan.getPlan());
		}

		// The outer parsed node replaces any node that ddlHandler set, so building the response
		// sees the EXPLAIN and PREPARE wrappers.
		executionPlan.setParsedSqlNode(parseSqlNode);
		executionPlan.setnDynamicParams(((TalrotixPlannerImpl)planner).getDynamicParamCount());

		// Stores the query as it stands after the pg rewrites, which the prepared-statement option
		// later cuts at its first as.
		executionPlan.setUserQuery(this.query);
		
		// Temp objects of AI and remote query steps are added to the last clear list, the one that
		// belongs to the final step.
		if (!queryObjects.isEmpty() && !executionPlan.getClearTableList().isEmpty()) {
			List<String> clearTables = executionPlan.getClearTableList().get(executionPlan.getClearTableList().size()-1);
			for (String queryObject : queryObjects.keySet()) {
				// Clear the AI and remote query temp tables at the end of the plan
				if (queryObject.startsWith("sys_sql_temp.AiQueryOp_") || queryObject.startsWith("sys_sql_temp.ExtRemoteQueryOp_"))
					clearTables.add(queryObject);
			}
		}
		if (plannerSettings.isMatchQuery() && !plannerSettings.isKeepTempTables() && !executionPlan.getClearTableList().isEmpty()) {
			// A pattern match should not clear immediately the query graph result,
			// but defer its clearing to the very ending:
			int queryGraphCnt = 0;
			int index = 0;
			int queryGraphIndex = -1;
			for (EndpointOperator endpointOperator : executionPlan.getRelList()) {
				if (endpointOperator instanceof QueryGraphOp) {
					queryGraphIndex = index;
					++queryGraphCnt;
				}
				++index;
			}
			// Applies only with exactly one QueryGraphOp and a GetRecordsByColumnOp as the last
			// step. Steps [QueryGraphOp, filter, GetRecordsByColumnOp] qualify; two graph ops do
			// not.
			if (queryGraphCnt == 1 && executionPlan.getRelList().get(executionPlan.getRelList().size() - 1) instanceof GetRecordsByColumnOp) {
				EndpointOperator queryGraphOperator = executionPlan.getRelList().get(queryGraphIndex);
				String rsltTbl = queryGraphOperator.getOutputTableName();
				// The search starts at the clear list after the graph op and removes only the
				// first occurrence it finds; the table then goes to the last list. With index 0
				// and lists [[],[r],[]], the result is [[],[],[r]].
				if (rsltTbl != null && !rsltTbl.isEmpty()) {
				// Move the query graph result table to the final clear table list
					for (int i = queryGraphIndex + 1; i < executionPlan.getClearTableList().size(); ++i) {
						List<String> clearTableList = executionPlan.getClearTableList().get(i);
						if (clearTableList.contains(rsltTbl)) {
							clearTableList.remove(rsltTbl);
							break;
						}
					}
					List<String> finalTblList = executionPlan.getClearTableList().get(executionPlan.getClearTableList().size() - 1);
					finalTblList.add(rsltTbl);
					// Pass the query graph result table to the final get records operation:
					EndpointOperator grbcOperator = executionPlan.getRelList().get(executionPlan.getRelList().size() - 1);
					// The last step learns which table holds the graph result through the
					// gql_result option.
					grbcOperator.getOperatorOptions().put("gql_result", rsltTbl);
					return executionPlan;
				}
			}
		}

		return executionPlan;
	}

	/**
	 * Plans query with no procedure parameters and returns the encoded response. The two
	 * exceptions for views under construction and for needed remote catalog calls become plan-less
	 * responses, while every other failure propagates to the caller.
	 */
	public byte[] getExecutionPlan() throws ParseException, 
	SqlParseException, 
	ValidationException, 
	RelConversionException, 
	MidaDexException, MVUnderConstructionException
	{
	
		ExecutionPlan executionPlan;
		byte [] logicalPlanByte = null;
		try {	
			executionPlan = parseAndPlan(ImmutableMap.of());
			logicalPlanByte = getPlanAvroResponse(executionPlan);
		} catch (MVUnderConstructionException e) {
			logicalPlanByte = getMVUnderConstructionPlanResponse(e.getMvsUnderConstruction());
		} catch (RemoteCatalogCalls.NeededException e) {
			logicalPlanByte = getRemoteCatalogCallsPlanResponse(e.getCalls());
		}
		
		return logicalPlanByte;
	}

}
