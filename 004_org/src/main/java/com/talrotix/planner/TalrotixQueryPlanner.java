/*
 * Turns one SQL statement plus its endpoint options into an Avro-encoded execution-plan response.
 * setQueryWithOptions must run first: it stores the options and builds the schemas, the Calcite
 * framework config and the planner. getExecutionPlan then calls parseAndPlan, which rebuilds the
 * planner settings, rewrites some proxy-request query texts and parses the statement.
 * DirectSqlNodeExecution nodes go to ddlHandler; all other statements go through sqlTreeToRel and
 * then dmlHandler, and getPlanAvroResponse serializes the resulting steps and plan options. The
 * per-plan collections, the settings and the view-nesting counters are reset on each plan, while
 * configProps and isPgRequest are static and shared by every instance. A reference to a
 * materialized view under construction raises MVUnderConstructionException, which getExecutionPlan
 * answers with a response that has no requests and lists those views.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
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
import org.apache.calcite.prepare.KineticaPlannerImpl;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableModify;
import org.apache.calcite.rel.logical.LogicalTableScan;
import org.apache.calcite.rel.rel2endpointop.EndpointOpUtil;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GetRecordsByColumnOp;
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
import org.apache.calcite.sql.SqlUpdate;
import org.apache.calcite.sql.ddl.DirectSqlNodeExecution;
import org.apache.calcite.sql.ddl.SqlAlterSchema;
import org.apache.calcite.sql.ddl.SqlAlterSetOptions;
import org.apache.calcite.sql.ddl.SqlAlterTable;
import org.apache.calcite.sql.ddl.SqlCreateTable;
import org.apache.calcite.sql.ddl.SqlCreateView;
import org.apache.calcite.sql.ddl.SqlDeclareCursor;
import org.apache.calcite.sql.fun.TalrotixSqlOperatorTable;
import org.apache.calcite.sql.fun.TalrotixUDFOperatorTable;
import org.apache.calcite.sql.fun.SqlLibrary;
import org.apache.calcite.sql.fun.SqlLibraryOperatorTableFactory;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.type.SqlTypeUtil;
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

/** @class TalrotixQueryPlanner
 * This class implements the main TalrotixQueryPlanner.
 */
public class TalrotixQueryPlanner {

    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    /**
     * Option key for the authenticated user. Its value becomes the settings' auth user name, and
     * refreshDataConnection requires it to be present before it copies the internal token.
     */
    public static final String AUTH_USERNAME = "auth_username";
    public static final String INTERNAL_SECURITY_TOKEN = "internal_security_token";
    public static final String TALROTIX_IMPERSONATE = "TALROTIX_IMPERSONATE";
    /**
     * Used twice: as the name of the TalrotixSchema instance, and as the name under which that
     * schema is added below the catalog root. The added schema becomes the framework's default
     * schema.
     */
    public static final String ROOT_SCHEMA_NAME = "ROOT";
    public static final String CATALOG_NAME = "TALROTIX";

    /**
     * A single static logger for all instances. It is also handed to the operator-table and
     * materialized-view-registry factories.
     */
    public static final Logger log = LogManager.getLogger(TalrotixQueryPlanner.class.getName());

    /**
     * Rebuilt in every initFrameworkConfig call and chained first into the operator table. If its
     * operator list is non-empty, getPlanAvroResponse forces the cache mode to NO_CACHE.
     */
    public TalrotixUDFOperatorTable udfOperatorTable = null;

    /**
     * Holds the current SQL text. initPlannerSettings replaces it with the settings' version, and
     * parseAndPlan may rewrite it again for proxy requests before parsing.
     */
    private String query;
    /**
     * Created as a KineticaPlannerImpl in initPlanner, and several methods cast it to that class.
     */
    private Planner planner;
    /**
     * Declared as Schema, but initSchemas always creates a TalrotixSchema. The methods below cast
     * it to that class wherever they use it.
     */
    private Schema rootSchema;
    private SchemaPlus catalogSchema;
    /**
     * The options map from the latest setQueryWithOptions call. The reference itself is stored, so
     * later changes the caller makes to that map are visible here.
     */
    private Map<String, String> endpointOptions;
    private FrameworkConfig calciteFrameworkConfig;
    /**
     * A fresh instance is created on every initPlannerSettings call. The handlers mutate its flags
     * (CTAS, CMAS, explain, parallelism) while one statement is being planned.
     */
    private PlannerSettings plannerSettings;
    private TalrotixPlannerContext plannerContext;
    /**
     * Objects referenced by the current statement, keyed by name. They drive cacheability, the
     * view dependency list and the objects-used map in the response.
     */
    private Map<String, base_table_info> queryObjects;
    /**
     * Receives schema resolutions from sqlTreeToRel on any call made while queryObjects already
     * has entries. dmlHandler adds these names to the cacheability check.
     */
    private final Map<String, base_table_info> nestedQueryObjects;

    /**
     * Current view-nesting depth. The next field is the highest depth reached since the last
     * reset, which is the value the CTAS limit is checked against.
     */
    private int currentViewNestedLevels;
    private int maxViewNestedLevels;
    
    /**
     * Static, so every constructor call replaces the properties that all existing instances read.
     */
    private static Properties configProps;

    /**
     * Static flag rewritten on every initPlannerSettings call through setPgRequest. Every instance
     * therefore sees the value from the most recent plan.
     */
    public static boolean isPgRequest = false;
    
    /**
     * Target of the last DELETE, UPDATE or MERGE passed through sqlTreeToRel. It is null after any
     * other kind of statement.
     */
    private SqlNode targetTableName = null;
    /**
     * Names added through addViewUnderConstruction. sqlTreeToRel asks the schema which of them are
     * under construction, and throws before validation if any are.
     */
    private Set<String> viewsUnderConstruction;

    /**
     * Only stores the properties and allocates the per-plan collections. Schemas, the framework
     * config and the planner exist only after setQueryWithOptions.
     */
    public TalrotixQueryPlanner(Properties props) throws MidaDexException {
        configProps = props;        
        queryObjects = new HashMap<>();
        nestedQueryObjects = new HashMap<>();
        viewsUnderConstruction = new HashSet<>();
    }

    public static Properties getConfigProps(){
        return configProps;
    }

    /**
     * Prepares per-statement state and is called at the start of parseAndPlan. It needs
     * endpointOptions and plannerContext, which setQueryWithOptions and initFrameworkConfig set
     * up.
     */
    public void initPlannerSettings() throws ParseException {
        plannerSettings = new PlannerSettings();
        plannerSettings.setAuthUserName(endpointOptions.get(AUTH_USERNAME));
        refreshDataConnection(endpointOptions);
        plannerContext.reset();
        plannerContext.setPlannerSettings(plannerSettings);
        // The settings may transform the query text, so the field is read back from the settings
        // right after.
        plannerSettings.setQuery(query, endpointOptions, configProps);
        query = plannerSettings.getQuery();
        // Inside a procedure, a non-empty procedure default schema overrides whatever default
        // schema the settings derived from the options.
        if(plannerContext.isInPlanningProcedure() && !plannerContext.getProcedureDefaultSchema().isEmpty()) {
            plannerSettings.setDefaultSchema(plannerContext.getProcedureDefaultSchema());
        }
        // Drops the objects, nested objects and pending views left over from the previous
        // statement planned on this instance.
        clearQueryObjects();
        // The maximum is zeroed before the current level. Otherwise setCurrentViewNestedLevels(0)
        // would keep the old high-water mark, because it only ever raises the maximum.
        setMaxViewNestedLevels(0);
        setCurrentViewNestedLevels(0);
        setPgRequest(endpointOptions);
        // initPlanner may have built the planner with older or null settings, so the new settings
        // object is pushed into it here.
        if(planner != null && planner instanceof KineticaPlannerImpl) {
            ((KineticaPlannerImpl)planner).setPlannerSettings(plannerSettings);
        }
    }

    private void refreshDataConnection(Map<String,String> optionsMap) {
        String internalToken = optionsMap.get(INTERNAL_SECURITY_TOKEN);
        String authUser = optionsMap.get(AUTH_USERNAME);
        // A non-empty token is copied into the current planner settings, if any exist yet;
        // initPlannerSettings copies it again into the settings it creates.
        if(internalToken != null && !internalToken.isEmpty() && authUser != null && plannerSettings != null) {
            plannerSettings.setInternalSecureToken(internalToken);
        }
    } 

    /**
     * The steps run in a required order. The options are stored first because initFrameworkConfig
     * reads them. The schemas are built before the framework config, which registers them as the
     * default schema, and the config is built before the planner that consumes it.
     */
    public void setQueryWithOptions(String query, Map<String, String> optionsMap) throws MidaDexException {
        this.endpointOptions = optionsMap;
        refreshDataConnection(optionsMap);
        initSchemas();
        initFrameworkConfig();
        initPlanner(); //Planner settings will be set here as well
        this.query = query;
    }
    public  String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public Map<String, base_table_info> getQueryObjects() {
        return queryObjects;
    }

    public void setQueryObjects(Map<String, base_table_info> queryObjects) {
        this.queryObjects = queryObjects;
    }

    /**
     * Clears all three per-plan collections together. setQueryObjects replaces the map, so after
     * that call it is the new map that gets cleared.
     */
    public void clearQueryObjects() {
        this.queryObjects.clear();
        this.nestedQueryObjects.clear();
        this.viewsUnderConstruction.clear();
    }

    public void addViewUnderConstruction(String view_name) {
        this.viewsUnderConstruction.add(view_name);
    }
    public Set<String> getViewsUnderConstruction() {
        return this.viewsUnderConstruction;
    }
    public Map<String, String> getEndpointOptions() {
        return endpointOptions;
    }
    public void addQueryObject(String queryObject, base_table_info tableInfo) {
        EndpointOpUtil.addQueryObject(queryObjects, queryObject, tableInfo);
    }

    /**
     * Only closes the planner. It does not clear the query objects, the settings or the nesting
     * counters.
     */
    public void reset() {
        if (planner != null){
            planner.close();
        }
    }
    /**
     * The root schema gets a reference back to this planner. The catalog root is created with a
     * metadata schema and without caching, under the catalog name.
     */
    public void initSchemas() {
        rootSchema = new TalrotixSchema(this, ROOT_SCHEMA_NAME);
        catalogSchema = CalciteSchema.createRootSchema(true, false, CATALOG_NAME ).plus();
    }
    /**
     * Builds the Calcite configuration from scratch, including a new planner context. Any context
     * state set earlier is lost, and initPlannerSettings later resets and fills the new context.
     */
    public void initFrameworkConfig() {
        List<RelTraitDef> traitDefs = new ArrayList<RelTraitDef>();
        traitDefs.add(ConventionTraitDef.INSTANCE);
        SqlTypeUtil.initTalrotixDefaultCasts();
        plannerContext = new TalrotixPlannerContext(null);
        TalrotixSqlOperatorTable operatorTable = TalrotixSqlOperatorTable.instance(endpointOptions, configProps, log);
        udfOperatorTable = new TalrotixUDFOperatorTable();
        try {
            // The parser is lenient, keeps identifier casing unchanged, matches names
            // case-insensitively and accepts identifiers up to 200 characters. The only trait is
            // the calling convention.
            calciteFrameworkConfig = Frameworks
                    .newConfigBuilder()
                    .convertletTable(TalrotixConvertletTable.INSTANCE)
                    .operatorTable( SqlOperatorTables.chain (
                            udfOperatorTable,
                            // provides custom operators
                            // from talrotix as TalrotixSqlOperatorTable
                            operatorTable,
                            // provides standard SQL operators
                            SqlStdOperatorTable.instance(),
                            //provides PostgreSQL functions and operators
                            SqlLibraryOperatorTableFactory.INSTANCE.getOperatorTable(SqlLibrary.POSTGRESQL)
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
                    .traitDefs(traitDefs)
                    .costFactory(null)
                    .typeSystem(new TalrotixTypeSystemImpl())
                    .context(plannerContext)
                    .build();
        } catch (Exception e) {
            // On failure the error is only logged. calciteFrameworkConfig keeps its previous
            // value, which is null on the first call, and initPlanner then passes that value on.
            log.error("framework error: " + e.getMessage() + e.getStackTrace());
        }
    }
    /**
     * Uses whatever plannerSettings holds at this point. During setQueryWithOptions that may be
     * null or stale until initPlannerSettings pushes in fresh settings.
     */
    public void initPlanner() {
        planner = new KineticaPlannerImpl(calciteFrameworkConfig, plannerSettings);
    }

    public Planner getPlanner() {
        return planner;
    }
    public FrameworkConfig getCalciteFrameworkConfig() {
        return calciteFrameworkConfig;
    }
    public SchemaPlus getCatalogSchema() {
        return catalogSchema;
    }

    public int getMaxViewNestedLevels() {
        return maxViewNestedLevels;
    }

    /**
     * The bound applies only while the CTAS flag is set. For example, with a limit of 3 a CTAS
     * reaching level 4 throws AssertionError, while the same depth in a plain SELECT is accepted.
     */
    public void setMaxViewNestedLevels(int maxViewNestedLevels) {
        if(plannerSettings.isCTAS() && (maxViewNestedLevels > plannerSettings.getMaxViewNestingLevels())){
                throw new AssertionError("Cannot create view with too many nesting levels:" + maxViewNestedLevels + " (Max:" + plannerSettings.getMaxViewNestingLevels() + ")");
        }
        this.maxViewNestedLevels = maxViewNestedLevels;
    }

    public TalrotixPlannerContext getPlannerContext() {
        return plannerContext;
    }

    /**
     * Removes the named keys from queryObjects. Names that are not present are ignored.
     */
    public void removeQueryObjectsAll(List<String> tableNames) {
        queryObjects.keySet().removeAll(tableNames);
    }

    public int getCurrentViewNestedLevels() {
        return currentViewNestedLevels;
    }

    /**
     * Raises the high-water mark before storing the level and never lowers it. The sequence 1, 2,
     * 1 leaves current at 1 and max at 2. If the CTAS limit check throws, the current level is
     * left unchanged.
     */
    public void setCurrentViewNestedLevels(int viewLevels) {
        if(getMaxViewNestedLevels() < viewLevels){
            setMaxViewNestedLevels(viewLevels);
        }
        currentViewNestedLevels = viewLevels;
    }

    public PlannerSettings getPlannerSettings() {
        return plannerSettings;
    }

    public void setPlannerSettings(PlannerSettings plannerSettings) {
        this.plannerSettings = plannerSettings;
    }


    public SqlNode getTargetTableName() {
        return targetTableName;
    }

    public void setTargetTableName(SqlNode targetTableName) {
        this.targetTableName = targetTableName;
    }    

    /**
     * Searches a FROM tree depth-first, left side before right side of each join. An AS node
     * matches when its alias text equals the name, ignoring case, and then the aliased source is
     * returned. A bare identifier matches on its last name part. Anything else returns null.
     */
    private static SqlNode resolveAliasFromFromClause(SqlNode fromClause, String aliasName) {
        if (fromClause instanceof SqlJoin) {
            SqlJoin join = (SqlJoin) fromClause;
            SqlNode found = resolveAliasFromFromClause(join.getLeft(), aliasName);
            if (found != null) return found;
            return resolveAliasFromFromClause(join.getRight(), aliasName);
        }
        if (fromClause.getKind() == SqlKind.AS) {
            SqlCall asCall = (SqlCall) fromClause;
            String nodeAlias = asCall.operand(1).toString();
            if (aliasName.equalsIgnoreCase(nodeAlias))
                return asCall.operand(0);
        } else if (fromClause instanceof SqlIdentifier) {
            // Only the last part of the identifier is compared, so s.orders matches the name
            // orders.
            String nodeName = ((SqlIdentifier) fromClause).names.get(((SqlIdentifier) fromClause).names.size() - 1);
            if (aliasName.equalsIgnoreCase(nodeName))
                return fromClause;
        }
        return null;
    }    

    /**
     * Only the presence of the key counts; its value is ignored. The settings flag is only ever
     * set to true, which is enough because initPlannerSettings creates a fresh settings object
     * first, while the static flag is written in both cases.
     */
    public void setPgRequest(Map<String, String> optionsMap) {
        if( optionsMap.containsKey("postgres_proxy_request")) {
            plannerSettings.setPgRequest(true);
            isPgRequest = true;
        } else {
            isPgRequest = false;
        }

        if (optionsMap.containsKey("parent_connection_id")) {
            plannerSettings.setParentConnectionId(optionsMap.get("parent_connection_id"));
        }
    }
    /**
     * Goes through setCurrentViewNestedLevels so the high-water mark and the CTAS depth limit are
     * applied. The decrement below uses the same path and does not check for dropping below zero.
     */
    public void incrementCurrentViewNestedLevels() {
        int currentLevels = getCurrentViewNestedLevels();
        currentLevels++;
        setCurrentViewNestedLevels(currentLevels);
    }

    public void decrementCurrentViewNestedLevels() {
        int currentLevels = getCurrentViewNestedLevels();
        currentLevels--;
        setCurrentViewNestedLevels(currentLevels);
    }

    /**
     * Changes log4j levels immediately, at planning time. It reads the first operator of the
     * statement's own plan as a SetLoggerOp. A level string log4j cannot parse becomes DEBUG.
     */
    private void setLoggerOptions(SqlAlterSetOptions alterOp)
    {
        if(alterOp.getComponent() == SqlAlterSetOptions.Component.SQL) {
            List<EndpointOperator> planList = alterOp.getExecutionPlan().getRelList();
            SetLoggerOp loggerOp = (SetLoggerOp)planList.get(0);
            for (Map.Entry<String, String> entry : loggerOp.getLevelInfo().entrySet()) {
                String loggerName = entry.getKey();
                String logLevel = entry.getValue();
                log.debug("Start setting " + loggerName + " loglevel to " + logLevel);
                Configurator.setLevel(loggerName, Level.toLevel(logLevel));
                log.debug("Setting " + loggerName + " loglevel to " + logLevel + " completed");
            }
        }
    }
    //creates a plan with void outputs and posts the morphing Materialized views' name 
    public byte [] getMVUnderConstructionPlanResponse(List<String> viewsUnderConstruction) throws MidaDexException {
        // The response reports success with empty request, type, option and dependency lists, so
        // nothing is executed. Only the objects-used map carries information.
        ArrayList<ByteBuffer> requestList = new ArrayList<ByteBuffer>();
        ArrayList<String> requestTypes = new ArrayList<String>();
        ArrayList<Map<String, String>> requestOptions = new ArrayList<Map<String, String>>();
        Map<String, String> planOptions = new HashMap<>();
        execute_sql_internal_response sqlResponse = new execute_sql_internal_response();
        sqlResponse.setIsExplain("false");
        sqlResponse.setMessage("");
        sqlResponse.setWarnings(new ArrayList<>());
        sqlResponse.setStatus("success");
        sqlResponse.setRequests(requestList);
        sqlResponse.setRequestTypes(requestTypes);
        sqlResponse.setRequestOptions(requestOptions);
        sqlResponse.setCacheMode("NO_CACHE");
        Map<String, base_table_info> mvsMap = new HashMap<>();
        // Each view becomes a materialized_view entry with read access. Duplicate names collapse
        // into one map entry.
        for(String s: viewsUnderConstruction){
            mvsMap.put(s,new base_table_info(object_info_kind.materialized_view, s, ImmutableList.of(PlannerUtils.TABLE_READ)));
        }
        sqlResponse.setObjectsUsed(mvsMap);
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
     * Builds the response for a finished plan. It derives plan-level options from the parsed
     * statement, chooses a cache mode, then adds one request, type, option map and input list per
     * endpoint step, all at the same index.
     */
    public byte [] getPlanAvroResponse(ExecutionPlan executionPlan) throws MidaDexException {

        String currentStepName = null;
        EndpointOperator currentStep = null;
        byte [] encodedRequest = null;
        ByteBuffer buf = null;

        execute_sql_internal_response sqlResponse = new execute_sql_internal_response();
        
        ArrayList<ByteBuffer> requestList = new ArrayList<ByteBuffer>();
        ArrayList<String> requestTypes = new ArrayList<String>();
        ArrayList<Map<String, String>> requestOptions = new ArrayList<Map<String, String>>();
        Map<String, String> optionsMap = null;
        ArrayList<List<Integer>> dependencyList = new ArrayList<>();
        boolean canRunParallel = false;
        boolean isDDL = false;
        
        Map<String, String> planOptions = new HashMap<>();

        // EXPLAIN is unwrapped so that redaction and the no-error-if-exists check look at the
        // statement being explained.
        SqlNode parseSqlNode = executionPlan.getParsedSqlNode();
        SqlNode actualParseNode = (parseSqlNode instanceof SqlExplain) ? ((SqlExplain)parseSqlNode).getExplicandum() : parseSqlNode;
        List<String> warnings = executionPlan.getWarnings();

        // Matched by exact statement-kind text. Table and schema renames are added separately
        // below, because they are recognized from the node rather than the kind.
        ImmutableList<String> nonCancellableStmts =  ImmutableList.of("ALTER RESOURCE GROUP",
                "CREATE RESOURCE GROUP", "ALTER ROLE", "CREATE ROLE", "ALTER USER", "CREATE USER", 
                "DROP ROLE", "DROP USER", "DROP RESOURCE GROUP", "DROP TABLE","DROP MATERIALIZED VIEW");
        String stmtKind = executionPlan.getStmtKind();
        String anonymizedSql = "";
        // Counts as DDL when the node is a SqlDdl whose operator name does not start with SHOW,
        // CHECK or FETCH. The flag selects the DDL cache mode, suppresses the parameter options
        // and allows cascade_drop_dependencies.
        if(parseSqlNode instanceof SqlDdl && !((SqlDdl)parseSqlNode).getOperator().getName().startsWith("SHOW")
            && !((SqlDdl)parseSqlNode).getOperator().getName().startsWith("CHECK") &&
            !((SqlDdl)parseSqlNode).getOperator().getName().startsWith("FETCH")){
                isDDL = true;
        }

        // Statements carrying secrets keep only their kind and first operand. For example, CREATE
        // CREDENTIAL c1 becomes "CREATE CREDENTIAL c1 [redacted]". CREATE USER and ALTER USER are
        // redacted only when the query text contains "password" or "identified", ignoring case.
        if(actualParseNode instanceof SqlCall && (stmtKind.compareTo("CREATE EXTERNAL DATA SOURCE") == 0
                    || stmtKind.compareTo("CREATE CREDENTIAL") == 0
                    || ((stmtKind.compareTo("CREATE USER") == 0 || stmtKind.compareTo("ALTER USER") == 0)
                    && (StringUtils.containsIgnoreCase(query, "password") || StringUtils.containsIgnoreCase(query, "identified"))))) {
            anonymizedSql = stmtKind + " " +((SqlCall)actualParseNode).getOperandList().get(0) +" [redacted]";
        } else if(actualParseNode.getKind() == SqlKind.INSERT &&
            (actualParseNode instanceof SqlInsert) && ((SqlInsert)actualParseNode).getSource().getKind() == SqlKind.VALUES) {
            SqlIdentifier targetTable = (SqlIdentifier)((SqlInsert)actualParseNode).getTargetTable();
            anonymizedSql = "INSERT INTO " + EndpointOpUtil.getQualifiedName(targetTable.names, (TalrotixSchema)rootSchema) + " VALUES [redacted]";
        }

        // An empty string means no redaction was needed, and then the option is not sent.
        if(!anonymizedSql.isEmpty()) {
            if(parseSqlNode instanceof SqlExplain) {
                anonymizedSql = "EXPLAIN " + anonymizedSql;
            }
            planOptions.put("anonymized_statement", anonymizedSql);
        }

        if(nonCancellableStmts.contains(stmtKind) || (parseSqlNode instanceof SqlAlterTable && ((SqlAlterTable)parseSqlNode).isRename())
           || (parseSqlNode instanceof SqlAlterSchema && ((SqlAlterSchema)parseSqlNode).isRename())) {
            planOptions.put("non-cancellable", "true");
        }

        // The query type that PlannerUtils computes from the plan, the node and the settings is
        // sent under the X-Talrotix-Group key.
        String queryType = PlannerUtils.getQueryType(executionPlan, parseSqlNode, plannerSettings);
        planOptions.put("X-Talrotix-Group", queryType);

        if(plannerSettings.isPgRequest() && parseSqlNode instanceof SqlPrepareStmt) {
            planOptions.put("prepared_statement_name", ((SqlPrepareStmt)parseSqlNode).getStmtName().getSimple());
            // The prepared statement's text is taken from after the first "as" surrounded by
            // whitespace, matched without regard to case. If none is present, the whole query is
            // used.
            String userQuery = executionPlan.getUserQuery().replaceFirst("(?is)^.*?\\sas\\s", "");
            // Example: "PREPARE p1 AS SELECT a AS b FROM t" yields "SELECT a AS b FROM t", because
            // the lazy match stops at the first AS.
            planOptions.put("prepared_statement_query", userQuery);
        }

        if(actualParseNode instanceof SqlCreateView && ((SqlCreateView)actualParseNode).isNoErrorIfExists()) {
            planOptions.put("no_error_if_exists", "true");
        }

        sqlResponse.setIsExplain("false");
        sqlResponse.setMessage("");
        sqlResponse.setWarnings(warnings);
        sqlResponse.setDynamicParamTypes(new ArrayList<>());
        
        // Sets the Avro output types. This happens before the EXPLAIN branch, which may then
        // replace the message with the plan text.
        EndpointOpUtil.setAvroTypes(executionPlan, parseSqlNode, sqlResponse);

        // Verbose unless the detail level is NO_ATTRIBUTES. The mode is analyze when withType() is
        // true, logical when there is no implementation, and physical otherwise. Only the logical
        // mode puts the plan text into the message, as a JSON array with one string per line.
        if (parseSqlNode.getKind() == SqlKind.EXPLAIN) {
            if (((SqlExplain)parseSqlNode).getDetailLevel() != SqlExplainLevel.NO_ATTRIBUTES)
            {
                planOptions.put("explain_verbose", "true");
            }

            String explainMode = "physical";

            if(((SqlExplain)parseSqlNode).withType()) {
                explainMode = "analyze";
            }
            else if(!((SqlExplain)parseSqlNode).withImplementation()) {
                explainMode = "logical";
                JsonBuilder jsonBuilder = new JsonBuilder();
                String [] list = RelOptUtil.toString(executionPlan.getPlan()).split("\n");
                String jsonString = jsonBuilder.toJsonString(Arrays.asList(list));
                sqlResponse.setMessage(jsonString);
            }
            planOptions.put("explain_mode", explainMode);

            String explainFormat = "table";

            if(((SqlExplain)parseSqlNode).getFormat() == SqlExplainFormat.JSON) {
                explainFormat = "json";
            }
            planOptions.put("explain_format", explainFormat);

            sqlResponse.setIsExplain("true");
        }
        else if(parseSqlNode instanceof SqlAlterSetOptions) {
            SqlAlterSetOptions alterOp  = ((SqlAlterSetOptions)parseSqlNode);
            if(alterOp.getComponent() == SqlAlterSetOptions.Component.SQL) {
                setLoggerOptions(alterOp);
                planOptions.put("non_midadex_executable_plan", "true");
            }
        }

        // Parameter options apply only to non-DDL statements, and only when the plan is
        // parametrized or has at least one dynamic parameter. query_parameters is added only when
        // its JSON text is non-empty.
        if(!isDDL && (executionPlan.isParametrized() || executionPlan.getnDynamicParams() > 0)) {
            planOptions.put("parametrized","true");
            planOptions.put("num_dynamic_params", Integer.toString( executionPlan.getnDynamicParams() ));
            EndpointOpUtil.setDynamicParamTypes(executionPlan, sqlResponse);
            if(executionPlan.getParametersJson() != null && !executionPlan.getParametersJson().isEmpty()){
                planOptions.put("query_parameters", executionPlan.getParametersJson());
            }                
        }
        
        planOptions.put("statement_kind", stmtKind);
        if (executionPlan.getParamNameMapping() != null && !executionPlan.getParamNameMapping().isEmpty()) {
            planOptions.put("param_name_mapping", executionPlan.getParamNameMapping());
        }

        if(plannerSettings.getJobIdPrefix().length() > 0) {
            planOptions.put("prefix", plannerSettings.getJobIdPrefix());
        }

        sqlResponse.setStatus("success");
        sqlResponse.setRequests(requestList);
        sqlResponse.setRequestTypes(requestTypes);
        sqlResponse.setRequestOptions(requestOptions);

        // Priority order is DDL, then RESULTS when the result is cachable, then PLAN. PLAN applies
        // when plan caching is on and the statement is SELECT, EXECUTE PROCEDURE, FETCH CURSOR, or
        // a parametrized INSERT, UPDATE or DELETE; anything else stays NO_CACHE.
        String cacheMode = "NO_CACHE";
        Map baseTableMap = new HashMap<String, base_table_info>();

        if (isDDL) {
            cacheMode = "DDL";
        } else if(plannerSettings.isQueryResultCachable()){
            cacheMode = "RESULTS";
        }else if((stmtKind.compareTo("SELECT") == 0) || 
                (stmtKind.compareTo("EXECUTE PROCEDURE") == 0) ||
                (stmtKind.compareTo("FETCH CURSOR") == 0) ||
                ((stmtKind.compareTo("INSERT") == 0 ||
                stmtKind.compareTo("UPDATE") == 0 ||
                stmtKind.compareTo("DELETE") == 0) && executionPlan.isParametrized())){
                    if(plannerSettings.isPlanCachingEnabled()) cacheMode = "PLAN";
        }
        
        // Any registered UDF overrides the choice above. For example, a parametrized UPDATE that
        // would get PLAN becomes NO_CACHE.
        if(udfOperatorTable.getOperatorList().size() > 0) {
            cacheMode = "NO_CACHE";
        }
        // cacheMode always holds one of four non-empty values here. The objects-used map is
        // therefore queryObjects whenever that map has entries, and an empty map otherwise.
        if(!cacheMode.isEmpty() && !queryObjects.isEmpty()) {
            baseTableMap = queryObjects;
        }
        sqlResponse.setCacheMode(cacheMode);
        sqlResponse.setObjectsUsed(baseTableMap);
        sqlResponse.setLastUseWorktbls(executionPlan.getClearTableList());

        boolean perpetualOp = false;
        // Each step contributes its encoded request, operator name, operator options and input
        // index list at matching positions. A single step with more than one input makes the plan
        // parallel-capable, and any perpetual step marks the whole job perpetual.
        for (Object step: executionPlan.getRelList()) {
            currentStep = (EndpointOperator)step;
            // The WAL policy goes into the step's getOptions map, which is separate from the
            // operator options sent below. It is set before the request is encoded, and steps
            // whose options map is null are skipped.
            if (!plannerSettings.getWalSyncFlushMethod().isEmpty()) {
                Map<String, String> endpointOptions = currentStep.getOptions();
                if (endpointOptions != null) {
                    endpointOptions.put("wal_sync_policy", plannerSettings.getWalSyncFlushMethod());
                }
            }
            encodedRequest = currentStep.getAvroEncodedRequest();
            currentStepName = currentStep.getEndpointOperatorName();
            optionsMap = currentStep.getOperatorOptions();
            // A null options map is replaced by a new map so the parametrized flag can still be
            // attached.
            if (optionsMap == null) {
                optionsMap = new HashMap<String, String>();
            }
            if(currentStep.isParametrized()) {
                optionsMap.put("parametrized", "true" );
            }
            dependencyList.add(currentStep.getInputsList());
            if(currentStep.getInputsList().size() > 1) {
                canRunParallel = true;
            }
            if(currentStep.isPerpetualOp()) {
                perpetualOp = true;
            }
            requestTypes.add(currentStepName);
            requestOptions.add(optionsMap);
            buf = ByteBuffer.wrap(encodedRequest);
            requestList.add(buf);
        } // for

        // Dependencies are sent only for EXPLAIN responses, or when the plan is parallel-capable
        // and parallel optimization is enabled. parallel_execution is set only in the second case.
        if( sqlResponse.getIsExplain() == "true" || (canRunParallel && plannerSettings.isParallelOptEnabled()) ) {
            if(canRunParallel && plannerSettings.isParallelOptEnabled()) {
                planOptions.put("parallel_execution", "true");
            }
            sqlResponse.setRequestDependency(dependencyList);
        } else {
            sqlResponse.setRequestDependency(new ArrayList<>());
        }
        
        if(plannerSettings.isKeepTempTables()) {
            planOptions.put("keep_temp_tables", "true");
        }
        if(isDDL && plannerSettings.isCascadeDropDeps()) {
            planOptions.put("cascade_drop_dependencies", "true");
        }        
        // -1 means no timeout option is sent. Otherwise the setting is multiplied by 60, so 5 is
        // sent as "300".
        if(plannerSettings.getRequestTimeout() != -1) {
            planOptions.put("timeout", Integer.toString(plannerSettings.getRequestTimeout() * 60));
        }
        
        if(perpetualOp) {
            planOptions.put("perpetual_job", "true");
        }
        sqlResponse.setOptions(planOptions);
        
        // A null list of new objects is sent as an empty list.
        if(executionPlan.getNewObjectsList() != null) {
            sqlResponse.setNewBaseTables(executionPlan.getNewObjectsList());
        } else {
            sqlResponse.setNewBaseTables(new ArrayList<>());
        }  

        return Avro.encode(sqlResponse).array();
    }
    
    /**
     * Asks the schema which of the given names are materialized views under construction, and
     * throws with that list if there are any. getExecutionPlan turns the exception into the
     * no-request response.
     */
    private void checkViewsUnderConstruction(Set<String> queryObjects) throws MVUnderConstructionException{
        List<String> viewsUnderConstr = ((TalrotixSchema)rootSchema).getViewsUnderConstruction(queryObjects);
        if(!viewsUnderConstr.isEmpty()){
            throw new MVUnderConstructionException("materialized views under construction", viewsUnderConstr);
        }
    }

    /**
     * Validates the DDL node against the schema before anything else. It then configures the
     * settings according to the statement type. For a statement with a query body it plans that
     * body as DML and wraps the result with the node's own getPlan. A statement without a body
     * returns the node's own execution plan.
     */
    public ExecutionPlan ddlHandler(SqlNode sqlNode) throws ParseException, SqlParseException, ValidationException, RelConversionException, MidaDexException, MVUnderConstructionException {
        ExecutionPlan selectPlan = null;
        boolean isCreateView = false;
        boolean isCtAs = false;
        SqlNode queryNode = null;
        ((DirectSqlNodeExecution)sqlNode).validate((TalrotixSchema)rootSchema, planner);
        
        checkViewsUnderConstruction(queryObjects.keySet());

        if(sqlNode.getKind() == SqlKind.CREATE_VIEW) {
            isCreateView = true;
            SqlCreateView viewNode = (SqlCreateView)sqlNode;
            queryNode = viewNode.getQueryNode();
            String executeAsUser = viewNode.getExecuteAsUser();
            // A view with an execute-as user takes that user's default schema, but only when no
            // default schema is set yet and the lookup returns a non-empty name.
            if(executeAsUser != null && !executeAsUser.isEmpty() && plannerSettings.getDefaultSchema().isEmpty()) {
                String defaultSchema  = PlannerUtils.getDfltSchemaOfUsr(executeAsUser, 
                    ((TalrotixSchema)rootSchema).getQueryPlanner().getEndpointOptions());
                if(!defaultSchema.isEmpty()) {
                    plannerSettings.setDefaultSchema(defaultSchema);
                }
            }
            ((TalrotixPlannerContext)calciteFrameworkConfig.getContext()).setDdlObjectName(viewNode.getFinalObjectName());
            if(viewNode.isMaterialized()) {
                plannerSettings.setCMAS(true);
                plannerSettings.setSSQOptEnabled(false);
            }

        }else if(sqlNode instanceof SqlCreateTable && ((SqlCreateTable)sqlNode).getOperator().getName().equals("CREATE TABLE AS")){
            isCtAs = true;
            SqlCreateTable ctNode = (SqlCreateTable)sqlNode;
            queryNode = ctNode.getQueryNode();
            if (ctNode.isReplicated()) {
                plannerSettings.setCTASReplicated(true);
            }
        } else if (sqlNode instanceof SqlDeclareCursor) {
            SqlDeclareCursor declareCursor = (SqlDeclareCursor)sqlNode;
            queryNode = declareCursor.getQueryNode();
            // Besides turning off the subquery rewrite, cursor bodies are planned with binary
            // joins forced.
            plannerSettings.setSSQOptEnabled(false); // Disable SSQ subquery rewrite
            plannerSettings.setForceBinaryJoins(true);
        }


        if(isCtAs || isCreateView) {
            // The CTAS flag also turns on the view-nesting limit in setMaxViewNestedLevels for the
            // body planned next. Parallel optimization is turned off for both CTAS and view
            // creation.
            plannerSettings.setCTAS(true);
            plannerSettings.setParallelOptEnabled(false);
        }
        if(queryNode != null) {
            selectPlan = dmlHandler(sqlTreeToRel((KineticaPlannerImpl)planner, queryNode));
            if(selectPlan != null) {
                // The plan keeps the DDL node rather than its body, so the response code sees a
                // DDL statement.
                selectPlan.setParsedSqlNode(sqlNode);
            }
        }        
        if(queryNode != null) {
            if(sqlNode instanceof SqlCreateTable) {
                selectPlan = ((SqlCreateTable)sqlNode).getPlan(selectPlan, plannerSettings);
            } else if(sqlNode instanceof SqlCreateView) {
                List<String> viewRefObjects = new ArrayList<>();
                // Collects only objects whose kind ordinal lies between table and
                // materialized_view, inclusive, in the object_info_kind enum.
                for(Map.Entry entry: queryObjects.entrySet()) {
                    object_info_kind kind = ((base_table_info)entry.getValue()).getObjectKind();
                    if(kind.ordinal() >= object_info_kind.table.ordinal() && kind.ordinal() <= object_info_kind.materialized_view.ordinal()) {
                        viewRefObjects.add((String)entry.getKey());
                    }
                }
                viewRefObjects = viewRefObjects.stream().distinct().collect(Collectors.toList());
                //sorting to ensure consistent ordering of entity dependencies always
                Collections.sort(viewRefObjects);
                selectPlan.setBaseTableList(viewRefObjects);
                selectPlan = ((SqlCreateView)sqlNode).getPlan(selectPlan, plannerSettings);
            } else if(sqlNode instanceof SqlDeclareCursor) {
                selectPlan = ((SqlDeclareCursor)sqlNode).getPlan(selectPlan, plannerSettings);
            }
            return selectPlan;
        }
        return ((DirectSqlNodeExecution)sqlNode).getExecutionPlan();
    }

    /**
     * Runs the optimization pipeline: pre-processing, an optional materialized-view rewrite,
     * optimization, post-processing, and conversion into endpoint operators. The returned plan
     * keeps the unoptimized input as its logical plan.
     */
    public ExecutionPlan dmlHandler(RelNode convertedRel) {
        log.debug("SQL in relational algebraic form: {}", convertedRel);
        if(!(convertedRel instanceof TableModify)){
            // Non-modify statements record their final row type in the planner context.
            // Cacheability is checked over both top-level and nested object names.
            TalrotixPlannerContext context = (TalrotixPlannerContext)convertedRel.getCluster().getPlanner().getContext();
            context.setFinalRowType(convertedRel.getRowType());

            // extract table and nested queries (if any) to determine query cacheability
            List<String> objects = new ArrayList<String>(queryObjects.keySet());
            objects.addAll(nestedQueryObjects.keySet());
            PlannerUtils.checkQueryCachability((TalrotixSchema)rootSchema, plannerSettings, objects);
        }
        RelNode rel = QueryRewriteUtils.preProcessRel(convertedRel, (TalrotixSchema)rootSchema, getPlannerSettings());
        // Materialized View Rewrite Call
        if (plannerSettings.isRewriteMv()
            && !TalrotixMvRegistry.getInstance(endpointOptions, configProps, log).REGISTRY.isEmpty()
            && !plannerSettings.isCMAS() && !plannerSettings.isCTAS()) {

            // Materialized-view names come from the schema's show-table response. An entry
            // qualifies when its descriptions include MATERIALIZED_VIEW, and its name is read from
            // the view_table_name entry of its additional info.
            TalrotixSchema rSchema = (TalrotixSchema) rootSchema;
            List<String> mvNames = new ArrayList<>();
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
                if (TalrotixMvRegistry.getInstance(endpointOptions, configProps, log).REGISTRY.containsKey(mvName)) {
                    // A dotted name is split into schema path parts: "s.mv1" becomes ["s", "mv1"].
                    // Views the schema cannot resolve are skipped.
                    List<String> names = List.of(mvName.split("\\."));
                    RelOptSchema relOptSchema = ((TalrotixPlannerContext) rel.getCluster().getPlanner().getContext()).getRelOptSchema();
                    RelOptTable relOptTable = relOptSchema.getTableForMember(names);
                    if (relOptTable != null) {
                        RelNode mvScan = LogicalTableScan.create(rel.getCluster(), relOptTable, ImmutableList.of());
                        // Create RelOptMaterialization for this MV
                        materializations.add(new RelOptMaterialization(
                            mvScan, // target - scan of the MV table
                            TalrotixMvRegistry.getInstance(endpointOptions, configProps, log).REGISTRY.get(mvName), // query - the LogicalNode plan (SELECT)
                            null, // starTable (not needed now)
                            names // qualified name
                        ));
                    }
                }
            }

            if (!materializations.isEmpty()) {
                HepProgramBuilder program = new HepProgramBuilder();
                program.addRuleInstance(MaterializedViewRules.AGGREGATE);
                program.addRuleInstance(MaterializedViewRules.FILTER);
                program.addRuleInstance(MaterializedViewRules.JOIN);
                program.addRuleInstance(MaterializedViewRules.PROJECT_AGGREGATE);
                program.addRuleInstance(MaterializedViewRules.PROJECT_FILTER);
                program.addRuleInstance(MaterializedViewRules.PROJECT_JOIN);
                program.addRuleInstance(MaterializedViewRules.FILTER_SCAN);

                // This local HepPlanner is separate from the planner field. It only applies the
                // materialized-view rules listed above, with the registered view plans as
                // candidates.
                HepPlanner planner = new HepPlanner(program.build());

                for (RelOptMaterialization materialization : materializations) {
                    planner.addMaterialization(materialization);
                }

                planner.setRoot(rel);
                try{
                    rel = planner.findBestExp();
                } catch (Exception e){}
            }
        }


        // Materialized View Rewrite Call Done
        log.debug("Pre-processed rel node: {}", rel);
        rel = QueryRewriteUtils.getOptimizedRel(log, rel, (TalrotixSchema)rootSchema, getPlannerSettings());
        log.debug("optimized rel node: {}", rel);
        rel = QueryRewriteUtils.postProcessRel(log, rel, (TalrotixSchema)rootSchema, getPlannerSettings());
        log.debug("Post-processed rel node: {}", rel);
        // The converter works on the final rel, but the logical plan set afterwards is the
        // original converted input, not the optimized tree.
        RelToEndpointConverter converter = new RelToEndpointConverter(plannerSettings, (TalrotixSchema)rootSchema, rel.getCluster());
        ExecutionPlan executionPlan = converter.getExecutionPlan(rel);
        executionPlan.setLogicalPlan(convertedRel);
        return executionPlan;
    }

    /**
     * Rewrites and resolves names in the tree, records the DML target, rejects materialized views
     * under construction, validates, and converts the tree to a relational expression. Names
     * resolve into queryObjects on the first call of a plan, and into nestedQueryObjects once
     * queryObjects has entries.
     */
    public RelNode sqlTreeToRel(KineticaPlannerImpl planner, SqlNode sqlNode) throws ValidationException, RelConversionException, MVUnderConstructionException {
        sqlNode = QueryRewriteUtils.fixUpQueryWrapper(sqlNode, plannerSettings, endpointOptions);
        NameUtils.schemaResolver(sqlNode, plannerSettings, (queryObjects.isEmpty() ? queryObjects : nestedQueryObjects), 
            catalogSchema, (TalrotixSchema)rootSchema, false, endpointOptions);
        if(plannerSettings.isCMAS()) {
            NameUtils.resolveDeltaQueryHints(sqlNode, (TalrotixSchema)rootSchema);
        }

        // For DELETE with a FROM clause, a target that is an alias is replaced by the source it
        // names. For example, target t with FROM orders AS t yields orders, and an unmatched name
        // keeps the original target.
        if(sqlNode.getKind() == SqlKind.DELETE) {
            SqlDelete deleteNode = (SqlDelete) sqlNode;
            targetTableName = deleteNode.getTargetTable();
            if (deleteNode.getFromClause() != null && targetTableName instanceof SqlIdentifier) {
                String name = ((SqlIdentifier) targetTableName).names.get(((SqlIdentifier) targetTableName).names.size()-1);
                SqlNode resolved = resolveAliasFromFromClause(deleteNode.getFromClause(), name);
                if (resolved != null) {
                    targetTableName = resolved;
                }
            }
        } else if (sqlNode.getKind() == SqlKind.UPDATE) {
            targetTableName = ((SqlUpdate) sqlNode).getTargetTable();
        } else if (sqlNode.getKind() == SqlKind.MERGE) {
            targetTableName = ((SqlMerge) sqlNode).getTargetTable();
        } else {
            targetTableName = null;
        }
        checkViewsUnderConstruction(getViewsUnderConstruction());
        
        SqlNode validatedSqlNode = planner.validate(sqlNode);
        log.debug("Validator phase output: {}", validatedSqlNode);
                    
        // True only when at least one object is referenced and every name starts with pg_catalog,
        // ki_catalog or information_schema, ignoring case.
        boolean isMetdataQuery = !queryObjects.isEmpty() && queryObjects.keySet().stream().allMatch(x ->
                                    x.toLowerCase().startsWith("pg_catalog") || x.toLowerCase().startsWith("ki_catalog") ||
                                    x.toLowerCase().startsWith("information_schema"));
        plannerSettings.setMetadataQueryOnly(isMetdataQuery);

        RelNode convertedRel = planner.rel(validatedSqlNode).project();
        // Data modification aimed at a table whose TalrotixTable reports a logical view is
        // rejected after conversion.
        if (convertedRel instanceof TableModify
                && convertedRel.getTable().unwrap(TalrotixTable.class).isLogicalView()){
            throw new ValidationException("Logical views are not supported in modify operations");
        }
        log.debug("SQL in relational algebraic form: {}", convertedRel);
        return convertedRel;
    }
    /**
     * Used by sqlToRel. The given planner is closed and then asked to parse the statement text.
     */
    public SqlNode sqlStatementToSqlNode(KineticaPlannerImpl planner, String sqlStatement) throws SqlParseException {
        planner.close();
        return planner.parse(sqlStatement);
    }
    public RelNode sqlToRel(KineticaPlannerImpl planner, String sqlStatement) throws SqlParseException, ValidationException, RelConversionException, MVUnderConstructionException {
        SqlNode parseSqlNode = sqlStatementToSqlNode(planner, sqlStatement);
        return sqlTreeToRel(planner, parseSqlNode);
    }
    /**
     * Plans the stored query end to end. It resets per-statement state, applies the proxy-request
     * text rewrites, parses, substitutes procedure parameters, unwraps EXPLAIN and PREPARE, and
     * routes to the DDL or DML handler. It then adjusts the temp-table clear lists of the finished
     * plan.
     */
    public ExecutionPlan parseAndPlan(Map<Integer, SqlNode> dynamicParameters) throws ParseException, SqlParseException, ValidationException, RelConversionException, MidaDexException,MVUnderConstructionException {

        SqlNode parseSqlNode = null;
        SqlNode sqlNode = null;
        ExecutionPlan executionPlan = null;

        initPlannerSettings();
        if(plannerSettings.isPgRequest()) {
                // Applied to every proxy request before the other checks. The two function names
                // lose their pg_catalog prefix even when one of the fixed replacements below
                // follows.
                query = query.replaceAll("pg_catalog.array_agg", "array_agg").
                                replaceAll("pg_catalog.translate", "translate");
                //Replace the PostGIS version query with a fixed version
                if(query.contains("PostGIS_Lib_Version") && query.contains("regexp_matches") && query.contains("as version")) {
                    // A query containing all three markers is replaced as a whole by this fixed
                    // one-row SELECT.
                    query =  "SELECT '3.0.0' as version";
                } else if(query.trim().equalsIgnoreCase("show server_version_num")) {
                    query = "select 90426";
                } else {
                    // The remaining rewrites are exact, case-sensitive text matches. A query that
                    // differs in spacing or casing from these patterns is passed on unchanged.
                    query = query.replaceAll("pg_catalog\\.", "");		
                    query = query.replaceAll("Generate_series\\(Array_lower\\(conkey, 1\\), Array_upper\\(conkey, 1\\)\\) AS i", "0 as i");
                    query = query.replaceAll("GENERATE_SERIES\\(ARRAY_LOWER\\(conkey, 1\\), ARRAY_UPPER\\(conkey, 1\\)\\) AS i", "0 as i");

                    query = query.replaceAll("array_lower\\(string_to_array\\(current_setting\\('search_path'\\),','\\),1\\)", "0");
                    query = query.replaceAll("array_upper\\(string_to_array\\(current_setting\\('search_path'\\),','\\),1\\)", "1");
                    query = query.replaceAll("string_to_array\\(current_setting\\('search_path'\\),','\\) s", "(SELECT string_to_array(current_setting('search_path'),',') as s from ITER) ");                }
        }
        
        parseSqlNode = planner.parse(query);
        
        // Substitution only happens while planning a procedure with a non-empty map. For example,
        // with the map {0 → 5}, parameter 0 becomes 5, while parameter 1 stays a dynamic
        // parameter.
        if(plannerContext.isInPlanningProcedure() && !dynamicParameters.isEmpty()) {
            parseSqlNode = parseSqlNode.accept(new SqlShuttle() {
                
                @Override
                public SqlNode visit(SqlDynamicParam param) {
                    Integer paramIndex = param.getIndex() ;           
                    if(dynamicParameters.containsKey(paramIndex)) {
                            return dynamicParameters.get(paramIndex);
                    }
                    return param;
                }
            });
        }

        if(parseSqlNode.getKind().equals(SqlKind.EXPLAIN)) {
            // The explain flags are set on the settings before planning, so the handlers and
            // converter see them for the unwrapped statement.
            plannerSettings.setIsExplain(true);
            if(((SqlExplain)parseSqlNode).withType()) {
                plannerSettings.setExplainAnalyze(true);
            }
            if(((SqlExplain)parseSqlNode).getDetailLevel() != SqlExplainLevel.NO_ATTRIBUTES) {
                plannerSettings.setExplainVerbose(true);
            }
            sqlNode = ((SqlExplain)parseSqlNode).getExplicandum();
        }else if(parseSqlNode instanceof SqlPrepareStmt) {
            // For PREPARE, only the inner statement is planned. The PREPARE node itself is kept as
            // the parsed node for the response.
            sqlNode = ((SqlPrepareStmt)parseSqlNode).getStmt();
        }else{
            sqlNode = parseSqlNode;
        }

        log.debug("Parse phase completed: sqlNode kind: {}", sqlNode.getKind());

        if(sqlNode instanceof DirectSqlNodeExecution) { 
            executionPlan = ddlHandler(sqlNode);
        }
        else { 
            executionPlan = dmlHandler(sqlTreeToRel((KineticaPlannerImpl)planner, sqlNode));
        }
        if(executionPlan.getPlan() != null) {
            QueryRewriteUtils.logDebugRel(log, "Query execution plan: ", executionPlan.getPlan());            
        }
        // The outer node, which may still be EXPLAIN or PREPARE, is stored so getPlanAvroResponse
        // can recognize those forms. The user query stored is the text after any rewrites.
        executionPlan.setParsedSqlNode(parseSqlNode);
        executionPlan.setnDynamicParams(((KineticaPlannerImpl)planner).getDynamicParamCount());
        executionPlan.setUserQuery(query);
        //clear AI query and external remote query temp tables in the last step
        if(!queryObjects.isEmpty() && !executionPlan.getClearTableList().isEmpty()){
            List<String> clearTables = executionPlan.getClearTableList().get(executionPlan.getClearTableList().size()-1);
            for (String _qIter: queryObjects.keySet()) {
                if (_qIter.startsWith("sys_sql_temp.AiQueryOp_") || _qIter.startsWith("sys_sql_temp.ExtRemoteQueryOp_")) {
                    clearTables.add(_qIter);
                }
            }
        }

        //GQL: delete temp tables in a pattern recognition (gqe) query except for the last one (output) 
        if ( plannerSettings.isMatchQuery() && !plannerSettings.isKeepTempTables()
                && !executionPlan.getClearTableList().isEmpty() ) {
            int queryGraphCnt = 0;
            int index = 0;
            int queryGraphIndex = -1;
            for (EndpointOperator endpointOperator : executionPlan.getRelList()) {
                if (endpointOperator instanceof QueryGraphOp) {
                    queryGraphIndex = index;
                    queryGraphCnt++;
                }
                index++;
            }

            if ( queryGraphCnt != 1 || 
                    !(executionPlan.getRelList().get(executionPlan.getRelList().size() - 1) instanceof GetRecordsByColumnOp) ) {
                    return executionPlan;
            }

            EndpointOperator queryGraphOperator = executionPlan.getRelList().get(queryGraphIndex);
            String rsltTbl = queryGraphOperator.getOutputTableName();
            if (rsltTbl == null || rsltTbl.isEmpty()) return executionPlan;

            // Only the first clear list after the query-graph position that names the table loses
            // it. The table is then appended to the last clear list, so it is dropped after the
            // final read.
            for (int i = queryGraphIndex + 1; i < executionPlan.getClearTableList().size(); i++) {
                List<String> clearTableList = executionPlan.getClearTableList().get(i);
                if (clearTableList.contains(rsltTbl)) {
                    clearTableList.remove(rsltTbl);
                    break;
                }
            }


            List<String> finalTblList = executionPlan.getClearTableList().get(executionPlan.getClearTableList().size() - 1);
            finalTblList.add(rsltTbl);


            //process match(gqe) option
            EndpointOperator grbcOperator = executionPlan.getRelList().get(executionPlan.getRelList().size() - 1);
            // The final read step is told which table holds the match result.
            grbcOperator.getOperatorOptions().put("gql_result", rsltTbl);
        }
	return executionPlan;
    }
    /**
     * Public entry point. It plans without dynamic parameters. A materialized view under
     * construction yields the no-request response, and every other exception propagates to the
     * caller.
     */
    public byte [] getExecutionPlan() throws ParseException, SqlParseException, ValidationException, RelConversionException, MidaDexException,MVUnderConstructionException {

        byte [] logicalPlanByte = null;
        ExecutionPlan executionPlan;
        try{
            executionPlan = parseAndPlan(ImmutableMap.of());
            logicalPlanByte = getPlanAvroResponse(executionPlan);
        }catch(MVUnderConstructionException e){
            logicalPlanByte = getMVUnderConstructionPlanResponse(e.getMvsUnderConstruction());
        }
        
        return logicalPlanByte;
    }

    public enum TableType_et {
        BASE_TABLE,
        LOGICAL_VIEW,
        PERIODIC_MATERIALIZED_VIEW,
        OTHER
    }
}
