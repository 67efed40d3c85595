package com.talrotix.planner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.calcite.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlannerSettings {

    /**
     * Only used at debug level, to log each hint match that initHints finds in a comment block.
     */
    final static Logger log = LoggerFactory.getLogger(PlannerSettings.class);

    public static final Pattern allBlankPattern = Pattern.compile("\\A(?:;|\\s|--[^\\n\\r]*(?:[\\n\\r]|\\z)|/\\*.*?\\*/)*\\z");
    /**
     * Requires at least one whitespace character after OPTIONS, so "WITH OPTIONS (" matches but
     * "WITH OPTIONS(" does not; matching ignores case.
     */
    public final static Pattern withOptionsRegEx = Pattern.compile("WITH\\s+OPTIONS\\s+", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    private final static Pattern hintBlockPattern = Pattern.compile("/\\*\\s*([\\s\\S]*?)\\s*\\*/", Pattern.CASE_INSENSITIVE);

    /**
     * Quoted into the hint regexes, so the prefix text is defined once in Hints and every pattern
     * built from it follows that value.
     */
    private final static String Hints_KI_HINT_ = Hints.KI_HINT_;

    private final static Pattern hintGenericRegex = Pattern.compile(
            "/\\*\\s*((?:" + Pattern.quote(Hints_KI_HINT_) + "[a-zA-Z_]+\\b\\s*(?:\\(\\s*[^)]+\\s*\\))?\\s*(?:,\\s*|\\s+)?)*)\\*/",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * One identifier in any of four forms: a bare word, "double quoted", `backtick quoted` or
     * [bracketed]. It captures nothing, so it can be repeated without shifting group numbers.
     */
    private final static String UncapturedQuoteId = "(?:\\b\\w+\\b|\"[^\"]*\"|`[^`]*`|\\[[^]]*])";
    /**
     * Same identifier forms as above, but each use adds exactly one capture group.
     */
    private final static String QuoteId = "(" + UncapturedQuoteId + ")";
    /**
     * Up to three dotted identifiers; the first optional part is not captured, so the pattern adds
     * two groups: the second-to-last part (null when absent) and the last part. For a.b.c the
     * groups are b and c; for plain c they are null and c.
     */
    private final static String TableRegex = "(?:(?:" + UncapturedQuoteId + "\\s*\\.\\s*)?" + QuoteId + "\\s*\\.\\s*)?" + QuoteId;
    /**
     * Groups: 1 OR REPLACE, 2 LOGICAL, 3 IF NOT EXISTS, 4 qualifier, 5 view name; \bAS requires AS
     * to start a word. For "CREATE OR REPLACE VIEW s.v AS SELECT 1" group 1 is "OR REPLACE ",
     * group 4 is "s" and group 5 is "v".
     */
    public final static Pattern createViewPattern = Pattern.compile("CREATE\\s+(OR\\s+REPLACE\\s+)?(LOGICAL\\s+)?VIEW\\s+(IF\\s+NOT\\s+EXISTS\\s+)?" + TableRegex + "\\s*\\bAS", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    /**
     * Used with find(), so it can match anywhere in the text, not only at its start; initHints
     * uses a match to decide whether the query goes through PlannerUtils.removeComments.
     */
    private final static Pattern createProcedurePattern = Pattern.compile("\\s*\\bCREATE\\s+(?:OR\\s+REPLACE\\s+)?PROCEDURE\\b", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

    /**
     * A date of three dash-separated digit runs, optionally followed by a time whose minutes,
     * seconds and fractional seconds are each optional in turn, as in N-N-N N:N:N.N.
     */
    private final static String DateTimeRegex = "\\d+-\\d+-\\d+(?:\\s+\\d+(?::\\d+(?::\\d+(?:\\.\\d+)?)?)?)?";
    /**
     * Two groups: the amount and the unit, with an optional plural S. For "1.5 HOURS" they are
     * "1.5" and "HOUR". Both digit runs and the dot are optional, so the amount group can match
     * empty, as in "HOUR".
     */
    private final static String refreshIntervalRegex = "(\\d*\\.?\\d*)\\s*(SECOND|MINUTE|HOUR|DAY)S?";
    /**
     * Accepts REFRESH or UPDATE followed by OFF, ON QUERY or ON CHANGE, or EVERY with an interval,
     * an optional STARTING AT date-time and an optional STOP AFTER interval or date-time; quotes
     * around date-times are optional. It adds eight capture groups, which shifts every group index
     * in patterns that embed it.
     */
    private final static String ViewRefreshRegex =
            "(?:REFRESH|UPDATE)\\s+"
                    + "(?:(OFF)|"
                    + "ON\\s+(QUERY|CHANGE)|"
                    + "EVERY\\s+" + refreshIntervalRegex + "(?:\\s+STARTING\\s+AT\\s+'?(" + DateTimeRegex + ")'?)?"
                    + "(?:\\s+STOP\\s+AFTER\\s+(" + refreshIntervalRegex + "|'?" + DateTimeRegex + ")'?)?"
                    + ")";
    /**
     * Groups: 1 OR REPLACE, 2 any run of TEMP and VRAM modifiers, 3 IF NOT EXISTS, 4 and 5 from
     * TableRegex, 6 OFF, 7 QUERY or CHANGE, 8 and 9 the EVERY amount and unit, 10 the start time,
     * 11 the whole STOP AFTER value, 12 and 13 its amount and unit. For "CREATE TEMP MATERIALIZED
     * VIEW mv REFRESH EVERY 5 MINUTES AS ..." group 2 is "TEMP ", 5 is "mv", 8 is "5" and 9 is
     * "MINUTE".
     */
    public final static Pattern createMatViewRegex = Pattern.compile("CREATE\\s+(OR\\s+REPLACE\\s+)?((?:TEMP\\s+|VRAM\\s+)*)MATERIALIZED\\s+?VIEW\\s*(IF\\s+NOT\\s+EXISTS\\s+)?" + TableRegex + "\\s*(?:" + ViewRefreshRegex + "\\s+)?\\bAS", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

    // Planner instantiated settings
    private boolean isCTAS;
    /**
     * Callers set isCTAS, isCTASReplicated and isCMAS through setters, and initDefaults clears all
     * three on each setQuery; isQueryResultCachable reports false while any of them is true.
     */
    private boolean isCTASReplicated;
    private boolean isCMAS;
    private boolean keepTempTables;
    private boolean cascadeDropDeps = false;
    private boolean materializeAfterJoin;
    private boolean groupbyForceReplicated;
    private boolean constantFoldingEnabled;
    private boolean costOptEnabled;
    private boolean ruleOptEnabled;
    private boolean parallelOptEnabled;
    private boolean viewOptEnabled;
    private boolean queryCachingEnabled;
    private boolean materializedPaging = false;
    private boolean noFieldReorder = false;
    private boolean noHavingPushDown;
    private boolean noQualifyFilterPushDown;
    private boolean noTopNOptimization = false;
    private boolean planCachingEnabled;
    private boolean distributedOpsEnabled;
    /**
     * Turned on only by setContainsAsOf and cleared by initDefaults; it is one of the conditions
     * under which isDistributedOpsEnabled can return true.
     */
    private boolean containsAsOf;
    private boolean partialDistinctEnabled;
    private boolean splitAggregates = false;
    /**
     * Raw flag as stored by the setter; the public getter also masks it out for CTAS and CMAS
     * statements.
     */
    private boolean isQueryResultCachable;
    private boolean isSSQOptEnabled;
    private boolean buildPKAfterAggregate;
    private boolean joinOrderOptimizationEnabled;
    private boolean lateMaterializationEnabled;
    private boolean updateOnExistingPk;
    private boolean ignoreExistingPk;
    private boolean forceBinaryJoins;
    private boolean forceBinarySetOps;
    private boolean validateChangeColumn;
    private boolean preserveDictEncoding;
    private boolean pagingTableNeeded;
    private boolean enableJoinValidation;
    private boolean truncateStrings;
    private boolean chunkSkipping;
    private boolean comparableExplain;
    /**
     * Filled from sql.max_view_nesting_levels by initDefaults, with 16 when the key is absent.
     */
    private int maxViewNestingLevels;
    private boolean projectMaterializedView;

    // Values from Job parameters and user config files
    private boolean isExplain = false;
    private boolean isExplainAnalyze = false;
    private boolean isExplainVerbose = false;
    /**
     * initDefaults does not touch this field, so a value set before setQuery survives it.
     */
    private boolean isPgRequest = false;
    private boolean useApproxCountDistinct = false;
    /**
     * Set by KI_HINT_NO_EQUIJOIN_REPLICATION or by its setter; initDefaults leaves it alone, so
     * once set it stays set across later setQuery calls on the same object.
     */
    private boolean disableReplication = false;
    private boolean replSync = false;
    private boolean replSyncParallel = false;
    private boolean replAsync = false;
    private boolean replAsyncParallel = false;
    private boolean replNone = false;
    private boolean noJoinCount;
    private String schemaName;
    private String graphName;
    private boolean temporaryTablesEnabled;
    private boolean isExecuteFunction;
    private boolean noVirtualUnion;
    private boolean diskCacheEnabled;
    private boolean transitiveSimplificationsEnabled;
    private boolean sqlTransitiveSimplificationsEnabled;
    private boolean pushDownAggregate;
    private boolean pushDownMatchFilter;
    private boolean useDfltMvSchema;
    private boolean saveUDFStats;
    private boolean isMetadataQueryOnly = false;
    private boolean fakeRowCounts = false;
    private boolean allowNativeSemiJoin = true;
    private boolean allowNativeAntiJoin = true;
    private boolean recursiveExplain = false;
    private boolean shadowCube = true;
    private boolean exportOrderByCols = false;
    private boolean virtualChunking = false;
    private boolean forceJoinOrder = false;
    private boolean isInPlanningGraph = false;
    private boolean expandDistinctAggregates = false;
    private boolean isAggResultSoftPk = true;
    private boolean streamingRollup = true;
    private boolean isMatchQuery = false;
    private boolean joinFiltersMerge = false;
    private boolean mergeGraphInputs = false;
    private boolean materializeCte = false;
    private boolean pushDownCteFilter = false;
    private boolean rewriteMv = false;
    // Common Operator Elimination (COE)
    private boolean commonOperatorEliminationEnabled = true;

    // Aggregate-through-semi-join reduction, off by default
    private boolean useAggregateSemiJoinReduction = false;
    // Selectivity threshold for aggregate semi-join reduction, default 0.5
    private double aggregateSemiJoinReductionThreshold = 0.5;

    // Join selectivity damping factor, default 0.5
    private double joinSelDampingFactor = 0.5;

    // Star-schema semi-join reduction, off by default
    private boolean useStarSemiJoinReduction = false;

    // DPHyp join ordering, off by default
    private boolean useDphypJoinOrder = false;

    /**
     * Trimmed text with trailing semicolons removed; after initHints it holds the result of
     * PlannerUtils.removeComments unless the text contains CREATE [OR REPLACE] PROCEDURE.
     */
    private String query;
    private List<String> queryHints;
    /**
     * Replaced by a new map in initDefaults, then filled by initHints from the matching
     * *_ENDPOINT_OPTIONS hint as key/value pairs.
     */
    private Map<String,String> aggregateHintOptions;
    private Map<String,String> joinHintOptions;
    private Map<String,String> projectionHintOptions;
    private Map<String,String> queryGraphHintOptions;
    /**
     * Created once with the object and never replaced; the setter merges with putAll, so entries
     * from earlier calls stay and equal keys are overwritten.
     */
    private Map<String, String> queryEmulationStats = new HashMap<>();

    // Fields for PostgreSQL ON CONFLICT support
    private List<String> pgInsertConflictColumns;
    /**
     * Only written through its setter; initDefaults does not reset it.
     */
    private boolean pgInsertDoNothing;

    // Job parameters and user configuration settings
    private int ttl;
    /**
     * Read from the required default_ttl config key on every initDefaults.
     */
    private int default_ttl;
    /**
     * Set only by the "offset" request option and not reset by initDefaults, so it keeps the last
     * value given.
     */
    private long offset;
    private long limit;
    /**
     * numRanks counts consecutive rankN.host keys and numToms comes from toms_per_rank;
     * getNumShards multiplies them.
     */
    private int numRanks;
    private int numToms;
    private int queryCacheTTL;
    private int requestTimeout;
    /**
     * Kept as text; "20" after initDefaults, or the argument of KI_HINT_MAX_QUERY_DIMENSIONS with
     * its parentheses removed.
     */
    private String maxQueryDimensions;
    private String jobIdPrefix;
    private String indexCols;
    /**
     * Both chunk sizes stay empty unless the matching hint supplies a value, which initHints
     * normalizes to plain digits with K and M expanded.
     */
    private String chunkSize;
    private String joinTableChunkSize;
    private String encoding;
    private String tempSchemaName;
    private String authUserName;
    private String internalSecureToken = "";
    private String walSyncFlushMethod = "";
    private String pkConflictPredicateHigher = "";
    private String pkConflictPredicateLower = "";
    private String parentConnectionId;
    private String vectorSearchAlgorithm = "";

    // Configuration keys
    private static final String config_query_plan_cache_size = "sql.plan_cache_size";
    /**
     * Keys looked up in the server Properties by initDefaults. For the boolean keys, only the text
     * "true" in any case turns a feature on; any other value counts as false. COE, native semi and
     * anti joins and field reordering are the exceptions and stay on unless configured otherwise.
     */
    private static final String config_enable_query_rewrites = "sql.rule_based_optimization";
    private static final String config_enable_cost_optimizer = "sql.cost_based_optimization";
    private static final String config_enable_distributed_joins = "sql.distributed_joins";
    private static final String config_enable_distributed_ops = "sql.distributed_operations";
    private static final String config_enable_semi_joins = "sql.native_semi_joins";
    private static final String config_enable_anti_joins = "sql.native_anti_joins";
    private static final String config_enable_field_reordering = "sql.field_reordering";
    private static final String config_enable_parallel_query_evaluation = "sql.parallel_execution";
    private static final String config_enable_query_results_caching = "sql.results.caching";
    private static final String config_enable_query_cache_ttl = "sql.results.cache_ttl";
    /**
     * initDefaults parses this key without a null check, so a missing or non-numeric value throws
     * NumberFormatException from setQuery.
     */
    private static final String config_toms_per_rank = "toms_per_rank";
    private static final String config_sql_force_binary_joins = "sql.force_binary_joins";
    private static final String config_sql_force_binary_set_ops = "sql.force_binary_set_ops";
    private static final String config_sql_max_view_nesting_levels = "sql.max_view_nesting_levels";
    /**
     * Required just like toms_per_rank: initDefaults parses it directly, so a missing key throws
     * NumberFormatException.
     */
    private static final String config_default_ttl = "default_ttl";
    private static final String config_enable_materialize_cte = "sql.materialize_cte";
    private static final String config_enable_cte_filter_pushdown = "sql.cte_filter_pushdown";
    private static final String config_enable_mv_rewrite = "sql.materialize_view_rewrite";
    private static final String config_enable_coe = "sql.common_operator_elimination";
    private static final String config_enable_aggregate_semi_join_reduction = "sql.aggregate_semi_join_reduction";
    private static final String config_aggregate_semi_join_reduction_threshold = "sql.aggregate_semi_join_reduction_threshold";
    private static final String config_join_sel_damping_factor = "sql.join_sel_damping_factor";
    private static final String config_star_semi_join_reduction = "sql.star_semi_join_reduction";
    private static final String config_use_dphyp_join_order = "sql.use_dphyp_join_order";

    String regex = "CREATE(?:\\s+OR\\s+REPLACE)?(?:\\s+TABLE)?(?:\\s+IF\\s+NOT\\s+EXISTS)?\\s+\\w+\\s+AS\\s+\\w+";

    /**
     * The string values are what a query writes inside a comment; initHints upper-cases each
     * matched name and compares it against these values in its switch. Any name that starts with
     * the prefix and has no case there is still recorded in queryHints but changes no setting.
     */
    public static final class Hints {
        private Hints(){}
        public static final String KI_HINT_KEEP_TEMP_TABLES = "KI_HINT_KEEP_TEMP_TABLES";
        public static final String KI_HINT_CASCADE_DROP_DEPENDENCIES = "KI_HINT_CASCADE_DROP_DEPENDENCIES";
        public static final String KI_HINT_GROUP_BY_FORCE_REPLICATED = "KI_HINT_GROUP_BY_FORCE_REPLICATED";
        public static final String KI_HINT_GROUP_BY_PK = "KI_HINT_GROUP_BY_PK";
        public static final String KI_HINT_NO_GROUP_BY_SOFT_PK = "KI_HINT_NO_GROUP_BY_SOFT_PK";
        public static final String KI_HINT_GROUP_BY_SOFT_PK = "KI_HINT_GROUP_BY_SOFT_PK";
        /**
         * The constant's name and its value differ: a query has to write
         * KI_HINT_NO_STREAMING_ROLLUP to reach this case.
         */
        public static final String KI_HINT_GROUP_BY_NO_STREAMING_ROLLUP = "KI_HINT_NO_STREAMING_ROLLUP";
        public static final String KI_HINT_NO_PARALLEL_EXECUTION = "KI_HINT_NO_PARALLEL_EXECUTION";
        public static final String KI_HINT_NO_PLAN_CACHE = "KI_HINT_NO_PLAN_CACHE";
        public static final String KI_HINT_NO_VIRTUAL_UNION = "KI_HINT_NO_VIRTUAL_UNION";
        public static final String KI_HINT_NO_CONSTANT_FOLDING = "KI_HINT_NO_CONSTANT_FOLDING";
        public static final String KI_HINT_NO_DISTRIBUTED_JOINS = "KI_HINT_NO_DISTRIBUTED_JOINS";
        /**
         * The value ends in OPERATIONS, not OPS; initHints handles it in the same case as
         * KI_HINT_NO_DISTRIBUTED_JOINS.
         */
        public static final String KI_HINT_NO_DISTRIBUTED_OPS = "KI_HINT_NO_DISTRIBUTED_OPERATIONS";
        public static final String KI_HINT_NO_PARTIAL_DISTINCT = "KI_HINT_NO_PARTIAL_DISTINCT";
        public static final String KI_HINT_SPLIT_AGGREGATES = "KI_HINT_SPLIT_AGGREGATES";
        public static final String KI_HINT_NO_COST_BASED_OPTIMIZATION = "KI_HINT_NO_COST_BASED_OPTIMIZATION";
        public static final String KI_HINT_NO_TOPN_OPTIMIZATION = "KI_HINT_NO_TOPN_OPTIMIZATION";
        public static final String KI_HINT_NO_SSQ_OPTIMIZATION = "KI_HINT_NO_SSQ_OPTIMIZATION";
        public static final String KI_HINT_NO_QUERY_RESULT_CACHING = "KI_HINT_NO_QUERY_RESULT_CACHING";
        public static final String KI_HINT_MATERIALIZED_PAGING = "KI_HINT_MATERIALIZED_PAGING";
        public final static String KI_HINT_NO_HAVING_PUSHDOWN = "KI_HINT_NO_HAVING_PUSHDOWN";
        public final static String KI_HINT_NO_QUALIFY_FILTER_PUSHDOWN = "KI_HINT_NO_QUALIFY_FILTER_PUSHDOWN";
        public final static String KI_HINT_UPDATE_ON_EXISTING_PK = "KI_HINT_UPDATE_ON_EXISTING_PK";
        public final static String KI_HINT_IGNORE_EXISTING_PK = "KI_HINT_IGNORE_EXISTING_PK";
        public final static String KI_HINT_NO_VALIDATE_CHANGE = "KI_HINT_NO_VALIDATE_CHANGE";
        public final static String KI_HINT_NO_DICT_PROJECTION = "KI_HINT_NO_DICT_PROJECTION";
        public static final String KI_HINT_TRUNCATE_STRINGS = "KI_HINT_TRUNCATE_STRINGS";
        public static final String KI_HINT_NO_CHUNK_SKIPPING = "KI_HINT_NO_CHUNK_SKIPPING";
        public static final String KI_HINT_PROJECT_MATERIALIZED_VIEW = "KI_HINT_PROJECT_MATERIALIZED_VIEW";
        public static final String KI_HINT_REPL_SYNC = "KI_HINT_REPL_SYNC";
        public static final String KI_HINT_REPL_SYNC_PARALLEL = "KI_HINT_REPL_SYNC_PARALLEL";
        public static final String KI_HINT_REPL_ASYNC = "KI_HINT_REPL_ASYNC";
        public static final String KI_HINT_REPL_ASYNC_PARALLEL = "KI_HINT_REPL_ASYNC_PARALLEL";
        public static final String KI_HINT_REPL_NONE = "KI_HINT_REPL_NONE";
        public static final String KI_HINT_NO_JOIN_COUNT = "KI_HINT_NO_JOIN_COUNT";
        public final static String KI_HINT_NO_TRANSITIVE_SIMPLIFICATIONS = "KI_HINT_NO_TRANSITIVE_SIMPLIFICATIONS";
        public final static String KI_HINT_NO_SQL_TRANSITIVE_SIMPLIFICATIONS = "KI_HINT_NO_SQL_TRANSITIVE_SIMPLIFICATIONS";
        public final static String KI_HINT_NO_SHADOW_CUBE = "KI_HINT_NO_SHADOW_CUBE";
        public static final String KI_HINT_PUSH_DOWN_AGGREGATE = "KI_HINT_PUSH_DOWN_AGGREGATE";
        public static final String KI_HINT_PUSH_DOWN_MATCH_FILTER = "KI_HINT_PUSH_DOWN_MATCH_FILTER";
        public static final String KI_HINT_USE_MV_SCHEMA = "KI_HINT_USE_MV_SCHEMA";
        public final static String KI_HINT_SAVE_UDF_STATS = "KI_HINT_SAVE_UDF_STATS";

        public final static String KI_HINT_NO_NATIVE_SEMI_JOINS = "KI_HINT_NO_NATIVE_SEMI_JOINS";
        public final static String KI_HINT_NO_NATIVE_ANTI_JOINS = "KI_HINT_NO_NATIVE_ANTI_JOINS";
        public final static String KI_HINT_RECURSIVE_EXPLAIN = "KI_HINT_RECURSIVE_EXPLAIN";
        public final static String KI_HINT_AGGREGATE_ENDPOINT_OPTIONS = "KI_HINT_AGGREGATE_ENDPOINT_OPTIONS";
        public final static String KI_HINT_JOIN_ENDPOINT_OPTIONS = "KI_HINT_JOIN_ENDPOINT_OPTIONS";
        public final static String KI_HINT_PROJECTION_ENDPOINT_OPTIONS = "KI_HINT_PROJECTION_ENDPOINT_OPTIONS";
        public final static String KI_HINT_QUERY_GRAPH_ENDPOINT_OPTIONS = "KI_HINT_QUERY_GRAPH_ENDPOINT_OPTIONS";
        public static final String KI_HINT_INDEX = "KI_HINT_INDEX";
        public static final String KI_HINT_CHUNK_SIZE = "KI_HINT_CHUNK_SIZE";
        public static final String KI_HINT_JOIN_TABLE_CHUNK_SIZE = "KI_HINT_JOIN_TABLE_CHUNK_SIZE";
        public static final String KI_HINT_REQUEST_TIMEOUT = "KI_HINT_REQUEST_TIMEOUT";
        public static final String KI_HINT_VECTOR_SEARCH_ALGORITHM = "KI_HINT_VECTOR_SEARCH_ALGORITHM";
        public static final String KI_HINT_WAL_SYNC_METHOD = "KI_HINT_WAL_SYNC_METHOD";
        /**
         * Queries write the values ending in HIGHER and LOWER; each takes a parenthesized
         * predicate whose parentheses initHints removes.
         */
        public static final String KI_HINT_PK_CONFLICT_PREDICATE_HIGH = "KI_HINT_PK_CONFLICT_PREDICATE_HIGHER";
        public static final String KI_HINT_PK_CONFLICT_PREDICATE_LOW = "KI_HINT_PK_CONFLICT_PREDICATE_LOWER";

        /**
         * Common prefix, not a hint itself; the hint regexes require at least one letter or
         * underscore after it, so a bare "KI_HINT_" never matches.
         */
        public static final String KI_HINT_ = "KI_HINT_";
        public static final String KI_HINT_VIRTUAL_UNION = "KI_HINT_VIRTUAL_UNION";
        public static final String KI_HINT_DISTRIBUTED_JOINS = "KI_HINT_DISTRIBUTED_JOINS";
        public static final String KI_HINT_DISTRIBUTED_OPS = "KI_HINT_DISTRIBUTED_OPERATIONS";
        public static final String KI_HINT_COST_BASED_OPTIMIZATION = "KI_HINT_COST_BASED_OPTIMIZATION";
        public static final String KI_HINT_DICT_PROJECTION = "KI_HINT_DICT_PROJECTION";
        public static final String KI_HINT_NATIVE_SEMI_JOINS = "KI_HINT_NATIVE_SEMI_JOINS";
        public static final String KI_HINT_NATIVE_ANTI_JOINS = "KI_HINT_NATIVE_ANTI_JOINS";
        public static final String KI_HINT_NO_JOIN_VALIDATIONS = "KI_HINT_NO_JOIN_VALIDATIONS";
        public static final String KI_HINT_JOIN_VALIDATIONS = "KI_HINT_JOIN_VALIDATIONS";

        /**
         * One hint that sets both forceBinaryJoins and forceBinarySetOps.
         */
        public static final String KI_HINT_DONT_COMBINE = "KI_HINT_DONT_COMBINE";
        public static final String KI_HINT_NO_JOIN_FILTERS_MERGE = "KI_HINT_NO_JOIN_FILTERS_MERGE";
        public static final String KI_HINT_MAX_QUERY_DIMENSIONS = "KI_HINT_MAX_QUERY_DIMENSIONS";
        public static final String KI_HINT_JOBID_PREFIX = "KI_HINT_JOBID_PREFIX";
        public static final String KI_HINT_MATERIALIZE_CTE = "KI_HINT_MATERIALIZE_CTE";
        public static final String KI_HINT_NO_MATERIALIZE_CTE = "KI_HINT_NO_MATERIALIZE_CTE";
        public static final String KI_HINT_MV_REWRITE = "KI_HINT_MV_REWRITE";
        public static final String KI_HINT_FAKE_ROW_COUNTS = "KI_HINT_FAKE_ROW_COUNTS";
        public static final String KI_HINT_FORCE_JOIN_ORDER = "KI_HINT_FORCE_JOIN_ORDER";
        public static final String KI_HINT_USE_DPHYP = "KI_HINT_USE_DPHYP";
        public static final String KI_HINT_NO_RULE_BASED_OPTIMIZATION = "KI_HINT_NO_RULE_BASED_OPTIMIZATION";
        public static final String KI_HINT_NO_LATE_MATERIALIZATION = "KI_HINT_NO_LATE_MATERIALIZATION";
        public static final String KI_HINT_NO_FIELD_REORDER = "KI_HINT_NO_FIELD_REORDER";
        public static final String KI_HINT_COMPARABLE_EXPLAIN = "KI_HINT_COMPARABLE_EXPLAIN";
        public static final String KI_HINT_NO_EQUIJOIN_REPLICATION = "KI_HINT_NO_EQUIJOIN_REPLICATION";
        public static final String KI_HINT_VIRTUAL_CHUNKING = "KI_HINT_VIRTUAL_CHUNKING";
        public static final String KI_HINT_EXPAND_DISTINCT_AGGREGATES = "KI_HINT_EXPAND_DISTINCT_AGGREGATES";
        public static final String KI_HINT_MERGE_GRAPH_INPUTS = "KI_HINT_MERGE_GRAPH_INPUTS";
        public static final String KI_HINT_COE = "KI_HINT_COE";
        public static final String KI_HINT_NO_COE = "KI_HINT_NO_COE";
        public static final String KI_HINT_DELTA_QUERY = "KI_HINT_DELTA_QUERY";
    }

    /**
     * Package-private, and it sets nothing itself: fields keep Java defaults or their initializers
     * until setQuery runs initDefaults.
     */
    PlannerSettings() {
    }

    /**
     * Also turns parallel execution off. initDefaults later reloads parallelOptEnabled from config
     * and keeps isMatchQuery, so this call must come after setQuery for the parallel setting to
     * hold.
     */
    public void setisMatchQuery(boolean isMatchQuery) {
        this.isMatchQuery = isMatchQuery;
        this.parallelOptEnabled = false;
    }
    public boolean isRewriteMv() { return this.rewriteMv; }
    public boolean isCommonOperatorEliminationEnabled() { return this.commonOperatorEliminationEnabled; }
    public boolean isJoinFiltersMerge() { return joinFiltersMerge; }
    public boolean isMergeGraphInputs() { return mergeGraphInputs; }
    public void setMergeGraphInputs(boolean val) {
        mergeGraphInputs = val;
    }
    public boolean isMatchQuery() { return isMatchQuery; }
    public boolean materializeCte() { return this.materializeCte; }
    public boolean isExpandDistinctAggregates() { return expandDistinctAggregates; }
    /**
     * True after initDefaults; KI_HINT_GROUP_BY_SOFT_PK and KI_HINT_NO_GROUP_BY_SOFT_PK set it,
     * with the last one in the query winning.
     */
    public boolean isAggResultSoftPk() { return isAggResultSoftPk; }
    public boolean isInPlanningGraph() { return isInPlanningGraph; }
    public void setIsInPlanningGraph(boolean flag) { isInPlanningGraph = flag; }
    public boolean isMetadataQueryOnly() { return isMetadataQueryOnly; }
    /**
     * Besides recording the flag, this makes isHavingPushDown and isQualifyFilterPushDown return
     * false whatever hints say; initDefaults does not reset it.
     */
    public void setMetadataQueryOnly(boolean metadataQueryOnly) {
        isMetadataQueryOnly = metadataQueryOnly;
    }

    public boolean isPgRequest() { return isPgRequest; }

    public void setPgRequest(boolean pgRequest) {
        isPgRequest = pgRequest;
    }

    public boolean isDisableReplication() {
        return disableReplication;
    }

    public void setDisableReplication(boolean disableReplication) {
        this.disableReplication = disableReplication;
    }

    public boolean isExplainAnalyze() {
        return isExplainAnalyze;
    }

    public void setExplainAnalyze(boolean explainAnalyze) {
        isExplainAnalyze = explainAnalyze;
    }

    public boolean isExplainVerbose() { return isExplainVerbose; }

    public void setExplainVerbose(boolean explainVerbose) { isExplainVerbose = explainVerbose; }

    public int getDefault_ttl() {
        return default_ttl;
    }

    public void setDefault_ttl(int default_ttl) {
        this.default_ttl = default_ttl;
    }

    public String getInternalSecureToken() {
        return internalSecureToken;
    }

    public void setInternalSecureToken(String internalSecureToken) {
        this.internalSecureToken = internalSecureToken;
    }

    /**
     * initDefaults clears it on each setQuery and KI_HINT_SPLIT_AGGREGATES sets it, so a value set
     * through this setter before setQuery is lost.
     */
    public boolean isSplitAggregates() {
        return splitAggregates;
    }

    public void setSplitAggregates(boolean splitAggregates) {
        this.splitAggregates = splitAggregates;
    }

    /**
     * Set by KI_HINT_FAKE_ROW_COUNTS, which in the same step also turns plan caching off.
     */
    public boolean isFakeRowCounts() {
        return this.fakeRowCounts;
    }

    /**
     * Inverted view of noFieldReorder. It returns false when sql.field_reordering is "false", when
     * KI_HINT_NO_FIELD_REORDER is given, or when distinct-aggregate expansion is requested by hint
     * or option.
     */
    public boolean allowFieldOrdering() { return !this.noFieldReorder; }

    /**
     * Both native join flags start true when their config key is absent and then follow the NATIVE
     * and NO_NATIVE hints, with the last hint in the query winning.
     */
    public boolean allowSemiJoins() { return this.allowNativeSemiJoin; }

    public boolean allowAntiJoins() { return this.allowNativeAntiJoin; }

    public boolean isUseAggregateSemiJoinReduction() { return this.useAggregateSemiJoinReduction; }

    /**
     * Returns a value in (0.0, 1.0]: 0.5 from the initializer, or the last in-range config value
     * read by initDefaults.
     */
    public double getAggregateSemiJoinReductionThreshold() { return this.aggregateSemiJoinReductionThreshold; }

    public double getJoinSelDampingFactor() { return this.joinSelDampingFactor; }

    public boolean isUseStarSemiJoinReduction() { return this.useStarSemiJoinReduction; }

    public boolean isUseDphypJoinOrder() { return this.useDphypJoinOrder; }

    /**
     * Set by the mere presence of the export_orderby_cols option, whatever its value, and never
     * cleared by initDefaults.
     */
    public boolean isExportOrderByCols() { return this.exportOrderByCols; }

    public boolean isForceJoinOrder() { return this.forceJoinOrder; }

    // set query, initialize settings back to defaults
    public void setQuery(String query, Map<String,String> optionsMap, Properties configProperties) throws ParseException {
        // A null query throws NullPointerException here. Trimming runs before the semicolons are
        // removed, so "SELECT 1 ;" becomes "SELECT 1 " with its trailing space kept, while "SELECT
        // 1;;" becomes "SELECT 1".
        this.query = query.trim();
        // Strip the trailing ';' (if there is)
        while ( this.query.endsWith(";") )
            this.query = this.query.substring( 0, this.query.length() - 1 );
        // The order sets precedence: config defaults first, then request options, then comment
        // hints. For example, sql.cost_based_optimization true, option
        // cost_based_optimization=false and KI_HINT_COST_BASED_OPTIMIZATION end with cost
        // optimization on. initHints also depends on the lists and maps that initDefaults creates.
        initDefaults( configProperties );
        initEndpointHints(optionsMap);
        initHints();
    }

    /**
     * configProperties must be non-null and hold numeric toms_per_rank and default_ttl;
     * plan_cache_size, results.cache_ttl and max_view_nesting_levels are optional but throw
     * NumberFormatException if present and not integers.
     */
    void initDefaults( Properties configProperties) {
        this.ttl = -1;
        this.encoding = "binary";
        this.limit = 10000;
        this.requestTimeout = -1;
        this.isCTAS = false;
        this.isCTASReplicated = false;
        this.isCMAS = false;
        this.isExecuteFunction = false;
        this.keepTempTables = false;
        this.materializeAfterJoin = false;
        this.groupbyForceReplicated = false;
        this.maxQueryDimensions = "20";
        this.jobIdPrefix = "";
        this.chunkSize = "";
        this.joinTableChunkSize = "";
        this.indexCols = "";
        this.ruleOptEnabled = true;
        this.lateMaterializationEnabled = true;
        this.updateOnExistingPk = false;
        this.ignoreExistingPk = false;
        this.forceBinaryJoins = false;
        this.forceBinarySetOps = false;
        this.validateChangeColumn = true;
        this.preserveDictEncoding = true;
        this.truncateStrings = false;
        this.chunkSkipping = true;
        this.comparableExplain = false;
        this.isExplain = false;
        this.isExplainAnalyze = false;
        this.isExplainVerbose = false;
        this.noHavingPushDown = false;
        this.noQualifyFilterPushDown = false;
        this.noVirtualUnion = false;
        this.virtualChunking = false;
        this.setPagingTableNeeded(false);
        this.projectMaterializedView = false;
        this.noJoinCount = false;
        this.schemaName = "";
        this.temporaryTablesEnabled = true;
        this.transitiveSimplificationsEnabled = true;
        this.sqlTransitiveSimplificationsEnabled  = true;
        this.pushDownAggregate = false;
        this.pushDownMatchFilter = true;
        this.useDfltMvSchema = false;
        this.saveUDFStats = false;
        this.fakeRowCounts = false;
        this.forceJoinOrder = false;
        this.noTopNOptimization = false;
        this.recursiveExplain = false;
        this.expandDistinctAggregates = false;
        this.shadowCube = true;
        this.streamingRollup = true;
        this.isAggResultSoftPk = true;
        this.replSync = false;
        this.replSyncParallel = false;
        this.replAsync = false;
        this.replAsyncParallel = false;
        this.replNone = false;
        constantFoldingEnabled = true;
        String cost_optimizer = configProperties.getProperty( config_enable_cost_optimizer );
        // Only a case-insensitive "true" enables a feature here, so "TRUE" turns cost optimization
        // on while "yes" or "1" leave it off; the next six flags follow the same rule.
        this.costOptEnabled = ( (cost_optimizer != null) && cost_optimizer.equalsIgnoreCase("true") );
        String rule_optimizer = configProperties.getProperty( config_enable_query_rewrites );
        this.ruleOptEnabled = ( (rule_optimizer != null) && rule_optimizer.equalsIgnoreCase("true") );
        String parallel_query = configProperties.getProperty( config_enable_parallel_query_evaluation );
        this.parallelOptEnabled = ( (parallel_query != null) && parallel_query.equalsIgnoreCase("true") );
        String query_caching = configProperties.getProperty( config_enable_query_results_caching );
        this.queryCachingEnabled = ( (query_caching != null) && query_caching.equalsIgnoreCase("true") );
        String materializeCteConfig = configProperties.getProperty( config_enable_materialize_cte );
        this.materializeCte = ( (materializeCteConfig != null) && materializeCteConfig.equalsIgnoreCase("true") );
        String pushDownCteFilterConfig = configProperties.getProperty( config_enable_cte_filter_pushdown );
        this.pushDownCteFilter = ( (pushDownCteFilterConfig != null) && pushDownCteFilterConfig.equalsIgnoreCase("true") );
        String mvRewriteConfig = configProperties.getProperty( config_enable_mv_rewrite );
        this.rewriteMv = ( (mvRewriteConfig != null) && mvRewriteConfig.equalsIgnoreCase("true") );

        // COE is enabled by default - disable only if explicitly set to "false"
        String coeConfig = configProperties.getProperty( config_enable_coe );
        // "FALSE" in any case disables COE, but other values such as "0" or "off" leave it
        // enabled.
        this.commonOperatorEliminationEnabled = (coeConfig == null) || !coeConfig.equalsIgnoreCase("false");

        // Aggregate semi-join reduction - disabled by default
        String aggSemiJoinReductionCfg = configProperties.getProperty( config_enable_aggregate_semi_join_reduction );
        this.useAggregateSemiJoinReduction = (aggSemiJoinReductionCfg != null) && aggSemiJoinReductionCfg.equalsIgnoreCase("true");

        // Aggregate semi-join reduction threshold - accepted only within (0.0, 1.0]
        String aggSemiJoinThresholdCfg = configProperties.getProperty( config_aggregate_semi_join_reduction_threshold );
        // Example: "0.25" replaces the threshold, while "1.5", "0" or "abc" leave it as it was. An
        // ignored value therefore keeps 0.5 from the initializer on the first call, or whatever an
        // earlier setQuery applied.
        if (aggSemiJoinThresholdCfg != null) {
            try {
                double t = Double.parseDouble(aggSemiJoinThresholdCfg);
                if (t > 0.0 && t <= 1.0) {
                    this.aggregateSemiJoinReductionThreshold = t;
                }
            } catch (NumberFormatException ignored) {
                // Keep the current value
            }
        }

        // Join selectivity damping factor - accepted only within (0.0, 1.0]
        String dampingCfg = configProperties.getProperty( config_join_sel_damping_factor );
        // Parsed and range-checked exactly like the threshold above; for example "0.8" is applied
        // and "-1" is ignored.
        if (dampingCfg != null) {
            try {
                double t = Double.parseDouble(dampingCfg);
                if (t > 0.0 && t <= 1.0) {
                    this.joinSelDampingFactor = t;
                }
            } catch (NumberFormatException ignored) {
                // Keep the current value
            }
        }

        // Star-schema semi-join reduction - disabled by default
        String starCfg = configProperties.getProperty( config_star_semi_join_reduction );
        // When the key is absent the field keeps its earlier value instead of being reset to
        // false, since initDefaults does not set it otherwise. The DPHyp flag below is reset to
        // false instead.
        if (starCfg != null) {
            this.useStarSemiJoinReduction = starCfg.equalsIgnoreCase("true");
        }

        // DPHyp join ordering - disabled by default
        String dphypCfg = configProperties.getProperty( config_use_dphyp_join_order );
        this.useDphypJoinOrder = (dphypCfg != null) && dphypCfg.equalsIgnoreCase("true");
        // Plan caching is enabled only for a size from 1 to 1,000,000. An absent key leaves 0, so
        // caching is off, as it is for "0" or "2000000"; a non-numeric value throws
        // NumberFormatException.
        int cacheSize = 0;
        String plan_cache_size = configProperties.getProperty( config_query_plan_cache_size );
        if (plan_cache_size != null) {
            cacheSize = Integer.parseInt( plan_cache_size );
        }
        this.planCachingEnabled = ((cacheSize >= 1) && (cacheSize <= 1000000));
        String distributedOps = configProperties.getProperty( config_enable_distributed_ops );
        String confSemiJoins = configProperties.getProperty( config_enable_semi_joins );
        // distributed_operations must be "true" to enable the feature, while native semi joins are
        // on when the key is absent and off for any value other than "true".
        this.distributedOpsEnabled = ((distributedOps != null) && distributedOps.equalsIgnoreCase("true"));
        this.allowNativeSemiJoin = confSemiJoins == null || confSemiJoins.equalsIgnoreCase("true");
        String confAntiJoins = configProperties.getProperty( config_enable_anti_joins );
        this.allowNativeAntiJoin = confAntiJoins == null || confAntiJoins.equalsIgnoreCase("true");
        String confFielReordering = configProperties.getProperty( config_enable_field_reordering );
        // Only an explicit "false" disables field reordering; an absent key or any other value
        // leaves it allowed.
        this.noFieldReorder = confFielReordering != null && confFielReordering.equalsIgnoreCase("false");
        // Per-query flags are reset here so nothing from the previous query on the same object
        // carries over; the hints and options that follow may turn them back on.
        this.containsAsOf = false;
        this.partialDistinctEnabled = true;
        this.setSplitAggregates(false);
        this.setEnableJoinValidation(false);
        isQueryResultCachable = false;
        isSSQOptEnabled = true;
        buildPKAfterAggregate = false;
        this.setJoinOrderOptimizationEnabled(false);

        // Results cache TTL defaults to 0 when the key is absent; a present key must parse as an
        // int.
        int cacheTTL= 0;
        String query_cache_ttl = configProperties.getProperty( config_enable_query_cache_ttl );
        if (query_cache_ttl != null) {
            cacheTTL = Integer.parseInt( query_cache_ttl );
        }
        this.setQueryCacheTTL(cacheTTL);

        // Fixed default; setTempSchemaName can change it, but only after setQuery, since every
        // initDefaults resets it.
        this.tempSchemaName = "sys_sql_temp";

        String sql_force_binary_joins = configProperties.getProperty( config_sql_force_binary_joins );
        this.forceBinaryJoins = ( (sql_force_binary_joins != null) && sql_force_binary_joins.equalsIgnoreCase("true") );
        String sql_force_binary_set_ops = configProperties.getProperty( config_sql_force_binary_set_ops );
        this.forceBinarySetOps = ( (sql_force_binary_set_ops != null) && sql_force_binary_set_ops.equalsIgnoreCase("true") );
        // Ranks are counted from the keys and not read from a single setting; see
        // getNumRanksFromConfig.
        int numRanks = getNumRanksFromConfig(configProperties);
        this.setNumRanks(numRanks);
        String toms = configProperties.getProperty( config_toms_per_rank );
        this.setNumToms(Integer.parseInt( toms ));

        // 16 levels unless sql.max_view_nesting_levels supplies an integer.
        int view_level = 16;
        String viewNestingLevels = configProperties.getProperty( config_sql_max_view_nesting_levels );
        if (viewNestingLevels != null) {
            view_level = Integer.parseInt(viewNestingLevels);
        }
        this.setMaxViewNestingLevels(view_level);
        this.setDefault_ttl(Integer.parseInt(configProperties.getProperty(config_default_ttl)));
        // A fresh list per query, so hints recorded for the previous query are dropped.
        queryHints = new ArrayList<>();
        this.diskCacheEnabled = false;
        // Disk cache counts as enabled when any property whose key starts with "tier.disk" and
        // ends with "path" has a non-empty value. For example, a key tier.disk0.path with any
        // non-empty value enables it, and an empty value for that key does not.
        List<String> diskTiers =
                configProperties.stringPropertyNames().stream()
                        .filter(p -> p.startsWith("tier.disk") && p.endsWith("path"))
                        .collect(Collectors.toList());
        for (String diskTierPath : diskTiers) {
            if (configProperties.get(diskTierPath).toString().length() > 0) {
                this.diskCacheEnabled = true;
                break;
            }
        }
        // New maps per query so endpoint options from an earlier query cannot leak into the next
        // one.
        this.aggregateHintOptions = new HashMap<>();
        this.joinHintOptions = new HashMap<>();
        this.projectionHintOptions = new HashMap<>();
        this.queryGraphHintOptions = new HashMap<>();
    }

    // Count how many ranks are defined in the configuration properties
    private int getNumRanksFromConfig(Properties configProperties) {
        int numRanks = 0;
        String key = "rank";
        while (configProperties.getProperty(key + (numRanks + 1) + ".host") != null) {
            numRanks++;
        }
        return numRanks;
    }

    /**
     * These getters return the fields themselves, so callers see, and can change, the same list
     * and maps that initHints fills.
     */
    public List<String> getQueryHints() {
        return queryHints;
    }

    public Map<String,String> getAggregateHintOptions() {
        return aggregateHintOptions;
    }

    public Map<String,String> getJoinHintOptions() {
        return joinHintOptions;
    }

    public Map<String,String> getProjectionHintOptions() {
        return projectionHintOptions;
    }

    public Map<String,String> getQueryGraphHintOptions() {
        return queryGraphHintOptions;
    }

    /**
     * Tokens alternate key and value, trimmed; a trailing key with no value is dropped, and a
     * repeated key keeps its last value. For tokens "a","1","b","2","c" the map gains a=1 and b=2.
     */
    private void initializeEndpointHints(String[] tokens, Map<String, String> options) {
        for (int i = 0; i < tokens.length; i += 2) {
            if(i + 1 < tokens.length) {
                options.put(tokens[i].trim(), tokens[i + 1].trim());
            }
        }
    }

    void initHints() throws ParseException {
        Matcher matcher = hintBlockPattern.matcher(this.query);
        while (matcher.find()) {
            String hintsBlock = matcher.group(1).trim();
            // matches a single hint name with optional parenthesized arguments
            Pattern individualHintPattern = Pattern.compile("(" + Pattern.quote(Hints_KI_HINT_) + "[a-zA-Z_]+)\\b\\s*(\\(\\s*[^)]+\\s*\\))?", Pattern.CASE_INSENSITIVE);
            Matcher genericMatcher = individualHintPattern.matcher(hintsBlock);
            if(!hintsBlock.startsWith("+")) {
                while (genericMatcher.find()) {
                    log.debug("Found match:" + genericMatcher.group());
                    // Upper-casing lets lower- or mixed-case hints reach the switch cases, which
                    // compare against the upper-case constants.
                    String hintName = genericMatcher.group(1).toUpperCase();
                    // The raw matched text, argument included, is re-wrapped in its own comment
                    // and recorded for every match except KI_HINT_COMPARABLE_EXPLAIN, including
                    // names with no case below.
                    if (!hintName.isEmpty() && !hintName.equalsIgnoreCase(Hints.KI_HINT_COMPARABLE_EXPLAIN))
                        queryHints.add(" /* " + genericMatcher.group() + " */ ");
                    switch (hintName) {
                        case Hints.KI_HINT_COST_BASED_OPTIMIZATION:
                            this.costOptEnabled = true;
                            break;
                        case Hints.KI_HINT_KEEP_TEMP_TABLES:
                            this.keepTempTables = true;
                            break;
                        case Hints.KI_HINT_CASCADE_DROP_DEPENDENCIES:
                            this.cascadeDropDeps = true;
                            break;
                        case Hints.KI_HINT_SAVE_UDF_STATS:
                            this.saveUDFStats = true;
                            // Fall through: saving UDF stats also disables constant folding
                        case Hints.KI_HINT_NO_CONSTANT_FOLDING:
                            constantFoldingEnabled = false;
                            break;
                        case Hints.KI_HINT_FAKE_ROW_COUNTS:
                            this.fakeRowCounts = true;
                            // Plan caching is switched off together with fake row counts, and no
                            // later option can re-enable it because options were applied before
                            // hints.
                            this.planCachingEnabled = false;
                            break;
                        case Hints.KI_HINT_GROUP_BY_FORCE_REPLICATED:
                            this.groupbyForceReplicated = true;
                            break;
                        case Hints.KI_HINT_GROUP_BY_PK:
                            buildPKAfterAggregate = true;
                            break;
                        case Hints.KI_HINT_NO_PARALLEL_EXECUTION:
                            this.parallelOptEnabled = false;
                            break;
                        // The JOINS and OPERATIONS spellings set the same single flag; the
                        // effective value still depends on isDistributedOpsEnabled's shard and AS
                        // OF checks.
                        case Hints.KI_HINT_DISTRIBUTED_JOINS:
                        case Hints.KI_HINT_DISTRIBUTED_OPS:
                            this.distributedOpsEnabled = true;
                            break;
                        case Hints.KI_HINT_NO_DISTRIBUTED_OPS:
                        case Hints.KI_HINT_NO_DISTRIBUTED_JOINS:
                            this.distributedOpsEnabled = false;
                            break;
                        case Hints.KI_HINT_NO_PARTIAL_DISTINCT:
                            this.partialDistinctEnabled = false;
                            break;
                        case Hints.KI_HINT_SPLIT_AGGREGATES:
                            this.setSplitAggregates(true);
                            break;
                        case Hints.KI_HINT_NO_JOIN_VALIDATIONS:
                            this.setEnableJoinValidation(false);
                            break;
                        case Hints.KI_HINT_JOIN_VALIDATIONS:
                            this.setEnableJoinValidation(true);
                            break;
                        case Hints.KI_HINT_NO_PLAN_CACHE:
                            this.planCachingEnabled = false;
                            break;
                        case Hints.KI_HINT_DONT_COMBINE:
                            this.forceBinarySetOps = true;
                            this.forceBinaryJoins = true;
                            break;
                        case Hints.KI_HINT_FORCE_JOIN_ORDER:
                            this.forceJoinOrder = true;
                            break;
                        case Hints.KI_HINT_USE_DPHYP:
                            this.useDphypJoinOrder = true;
                            break;
                        case Hints.KI_HINT_NO_COST_BASED_OPTIMIZATION:
                            this.costOptEnabled = false;
                            break;
                        case Hints.KI_HINT_NO_RULE_BASED_OPTIMIZATION:
                            this.ruleOptEnabled = false;
                            break;
                        case Hints.KI_HINT_NO_LATE_MATERIALIZATION:
                            this.lateMaterializationEnabled = false;
                            break;
                        case Hints.KI_HINT_NO_SSQ_OPTIMIZATION:
                            this.isSSQOptEnabled = false;
                            break;
                        case Hints.KI_HINT_NO_QUERY_RESULT_CACHING:
                            this.queryCachingEnabled = false;
                            break;
                        case Hints.KI_HINT_MATERIALIZED_PAGING:
                            this.setMaterializedPaging(true);
                            break;
                        case Hints.KI_HINT_NO_FIELD_REORDER:
                            this.noFieldReorder = true;
                            break;
                        case Hints.KI_HINT_NO_HAVING_PUSHDOWN:
                            this.noHavingPushDown = true;
                            break;
                        case Hints.KI_HINT_NO_QUALIFY_FILTER_PUSHDOWN:
                            this.noQualifyFilterPushDown = true;
                            break;
                        case Hints.KI_HINT_NO_TOPN_OPTIMIZATION:
                            this.noTopNOptimization = true;
                            break;
                        case Hints.KI_HINT_UPDATE_ON_EXISTING_PK:
                            this.updateOnExistingPk = true;
                            break;
                        case Hints.KI_HINT_IGNORE_EXISTING_PK:
                            this.ignoreExistingPk = true;
                            break;
                        case Hints.KI_HINT_NO_VALIDATE_CHANGE:
                            this.validateChangeColumn = false;
                            break;
                        case Hints.KI_HINT_NO_DICT_PROJECTION:
                            this.preserveDictEncoding = false;
                            break;
                        case Hints.KI_HINT_DICT_PROJECTION:
                            this.preserveDictEncoding = true;
                            break;
                        case Hints.KI_HINT_TRUNCATE_STRINGS:
                            this.truncateStrings = true;
                            break;
                        case Hints.KI_HINT_NO_CHUNK_SKIPPING:
                            this.chunkSkipping = false;
                            break;
                        case Hints.KI_HINT_COMPARABLE_EXPLAIN:
                            this.comparableExplain = true;
                            break;
                        case Hints.KI_HINT_PROJECT_MATERIALIZED_VIEW:
                            this.projectMaterializedView = true;
                            break;
                        case Hints.KI_HINT_NO_EQUIJOIN_REPLICATION:
                            this.setDisableReplication(true);
                            break;
                        case Hints.KI_HINT_REPL_SYNC:
                            this.replSync = true;
                            break;
                        case Hints.KI_HINT_REPL_SYNC_PARALLEL:
                            this.replSyncParallel = true;
                            break;
                        case Hints.KI_HINT_REPL_ASYNC:
                            this.replAsync = true;
                            break;
                        case Hints.KI_HINT_REPL_ASYNC_PARALLEL:
                            this.replAsyncParallel = true;
                            break;
                        case Hints.KI_HINT_REPL_NONE:
                            this.replNone = true;
                            break;
                        case Hints.KI_HINT_NO_JOIN_COUNT:
                            this.noJoinCount = true;
                            break;
                        case Hints.KI_HINT_NO_SHADOW_CUBE:
                            this.shadowCube = false;
                            break;
                        // Argument-taking hints need their parentheses: without them group 2 is
                        // null and this line throws NullPointerException.
                        // "KI_HINT_MAX_QUERY_DIMENSIONS( 30 )" gives "30".
                        case Hints.KI_HINT_MAX_QUERY_DIMENSIONS:
                            maxQueryDimensions = genericMatcher.group(2).trim().replaceAll("[()]", "");
                            break;
                        case Hints.KI_HINT_JOBID_PREFIX:
                            // The substring drops only the first and last characters, the
                            // parentheses, so inner spaces remain: "(job_)" gives "job_" and "(
                            // job )" gives " job ".
                            jobIdPrefix = genericMatcher.group(2);
                            jobIdPrefix = jobIdPrefix.substring(1, jobIdPrefix.length() - 1);
                            break;
                        case Hints.KI_HINT_INDEX:
                            // Only parentheses are removed and spaces are kept: "(a, b)" gives "a,
                            // b".
                            this.indexCols = genericMatcher.group(2).replaceAll("[()]", "");
                            break;
                        case Hints.KI_HINT_CHUNK_SIZE:
                            // Parentheses and spaces are removed, then K and M expand to zeros
                            // after upper-casing: "(2 K)" gives "2000", "(10k)" gives "10000" and
                            // "(1M)" gives "1000000".
                            this.chunkSize = genericMatcher.group(2);
                            this.chunkSize = this.chunkSize.replaceAll("[()]", "");
                            this.chunkSize = this.chunkSize.replaceAll(" ", "");
                            this.chunkSize = this.chunkSize.toUpperCase().replaceAll("K", "000");
                            this.chunkSize = this.chunkSize.toUpperCase().replaceAll("M", "000000");
                            break;
                        case Hints.KI_HINT_JOIN_TABLE_CHUNK_SIZE:
                            // Normalized exactly like KI_HINT_CHUNK_SIZE, so "(5 k)" becomes
                            // "5000".
                            this.joinTableChunkSize = genericMatcher.group(2);
                            this.joinTableChunkSize = this.joinTableChunkSize.replaceAll("[()]", "");
                            this.joinTableChunkSize = this.joinTableChunkSize.replaceAll(" ", "");
                            this.joinTableChunkSize = this.joinTableChunkSize.toUpperCase().replaceAll("K", "000");
                            this.joinTableChunkSize = this.joinTableChunkSize.toUpperCase().replaceAll("M", "000000");
                            break;
                        case Hints.KI_HINT_REQUEST_TIMEOUT:
                            // "( 30 )" yields 30; a non-integer argument throws
                            // NumberFormatException out of setQuery.
                            this.requestTimeout = Integer.parseInt(genericMatcher.group(2).replaceAll("[()]", "").trim());
                            break;
                        case Hints.KI_HINT_VECTOR_SEARCH_ALGORITHM:
                            vectorSearchAlgorithm = genericMatcher.group(2).trim().replaceAll("[()]", "");
                            break;
                        case Hints.KI_HINT_WAL_SYNC_METHOD:
                            this.walSyncFlushMethod = genericMatcher.group(2).replaceAll("[()]", "");
                            break;
                        case Hints.KI_HINT_PK_CONFLICT_PREDICATE_HIGH:
                            this.pkConflictPredicateHigher = genericMatcher.group(2).replaceAll("[()]", "");
                            break;
                        case Hints.KI_HINT_PK_CONFLICT_PREDICATE_LOW:
                            this.pkConflictPredicateLower = genericMatcher.group(2).replaceAll("[()]", "");
                            break;
                        case Hints.KI_HINT_NO_VIRTUAL_UNION:
                            this.noVirtualUnion = true;
                            break;
                        case Hints.KI_HINT_VIRTUAL_UNION:
                            this.noVirtualUnion = false;
                            break;
                        case Hints.KI_HINT_VIRTUAL_CHUNKING:
                            this.virtualChunking = true;
                            break;
                        case Hints.KI_HINT_NO_TRANSITIVE_SIMPLIFICATIONS:
                            this.transitiveSimplificationsEnabled = false;
                            break;
                        case Hints.KI_HINT_NO_SQL_TRANSITIVE_SIMPLIFICATIONS:
                            this.sqlTransitiveSimplificationsEnabled = false;
                            break;
                        case Hints.KI_HINT_PUSH_DOWN_AGGREGATE:
                            this.pushDownAggregate = true;
                            break;
                        case Hints.KI_HINT_PUSH_DOWN_MATCH_FILTER:
                            this.pushDownMatchFilter = true;
                            break;
                        case Hints.KI_HINT_USE_MV_SCHEMA:
                            this.useDfltMvSchema = true;
                            break;
                        case Hints.KI_HINT_NATIVE_SEMI_JOINS:
                            this.allowNativeSemiJoin = true;
                            break;
                        case Hints.KI_HINT_NO_NATIVE_SEMI_JOINS:
                            this.allowNativeSemiJoin = false;
                            break;
                        case Hints.KI_HINT_NATIVE_ANTI_JOINS:
                            this.allowNativeAntiJoin = true;
                            break;
                        case Hints.KI_HINT_NO_NATIVE_ANTI_JOINS:
                            this.allowNativeAntiJoin = false;
                            break;
                        case Hints.KI_HINT_MATERIALIZE_CTE:
                            this.materializeCte = true;
                            break;
                        case Hints.KI_HINT_NO_MATERIALIZE_CTE:
                            this.materializeCte = false;
                            break;
                        case Hints.KI_HINT_RECURSIVE_EXPLAIN:
                            this.recursiveExplain = true;
                            break;
                        case Hints.KI_HINT_EXPAND_DISTINCT_AGGREGATES:
                            this.expandDistinctAggregates = true;
                            this.noFieldReorder = true;
                            break;
                        case Hints.KI_HINT_GROUP_BY_SOFT_PK:
                            isAggResultSoftPk = true;
                            break;
                        case Hints.KI_HINT_NO_GROUP_BY_SOFT_PK:
                            isAggResultSoftPk = false;
                            break;
                        case Hints.KI_HINT_GROUP_BY_NO_STREAMING_ROLLUP:
                            streamingRollup = false;
                            break;
                        case Hints.KI_HINT_MV_REWRITE:
                            this.rewriteMv = true;
                            break;
                        case Hints.KI_HINT_AGGREGATE_ENDPOINT_OPTIONS:
                            // Parentheses are stripped before the split, so a value cannot contain
                            // commas or parentheses. "(a,1,b,2)" adds a=1 and b=2 to the aggregate
                            // options.
                            String optionsList = genericMatcher.group(2).replaceAll("[()]", "");
                            String[] tokens = optionsList.split(",");
                            initializeEndpointHints(tokens, aggregateHintOptions);
                            break;
                        case Hints.KI_HINT_JOIN_ENDPOINT_OPTIONS:
                            optionsList = genericMatcher.group(2).replaceAll("[()]", "");
                            tokens = optionsList.split(",");
                            initializeEndpointHints(tokens, joinHintOptions);
                            break;
                        case Hints.KI_HINT_PROJECTION_ENDPOINT_OPTIONS:
                            optionsList = genericMatcher.group(2).replaceAll("[()]", "");
                            tokens = optionsList.split(",");
                            initializeEndpointHints(tokens, projectionHintOptions);
                            break;
                        case Hints.KI_HINT_QUERY_GRAPH_ENDPOINT_OPTIONS:
                            optionsList = genericMatcher.group(2).replaceAll("[()]", "");
                            tokens = optionsList.split(",");
                            initializeEndpointHints(tokens, queryGraphHintOptions);
                            break;
                        case Hints.KI_HINT_NO_JOIN_FILTERS_MERGE:
                            this.joinFiltersMerge = false;
                            break;
                        case Hints.KI_HINT_MERGE_GRAPH_INPUTS:
                            this.mergeGraphInputs = true;
                            break;
                        case Hints.KI_HINT_COE:
                            this.commonOperatorEliminationEnabled = true;
                            break;
                        case Hints.KI_HINT_NO_COE:
                            this.commonOperatorEliminationEnabled = false;
                            break;
                    }
                }
            }
        }
        // The hint scan above has already read this.query, so the comment stripping applied here
        // cannot hide hints that were recorded. Queries containing CREATE [OR REPLACE] PROCEDURE
        // keep their text unchanged.
        Matcher matcher2 = createProcedurePattern.matcher(query);
        if(!matcher2.find()) {
            query = PlannerUtils.removeComments( query );
        }
    }

    /**
     * Keys match ignoring case and unknown keys are ignored. Boolean values follow
     * Boolean.parseBoolean, so only "true" in any case counts as true; ttl, limit and offset throw
     * NumberFormatException on non-numeric text. When both distributed keys are present, whichever
     * the map yields last wins.
     */
    void initEndpointHints(Map<String,String> optionsMap) {
        if (optionsMap.size() > 0) {
            // initialize endpoint hints
            for (Map.Entry<String, String> entry : optionsMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                switch (key.toLowerCase()) {
                    case "ttl":
                        this.ttl = Integer.parseInt(value);
                        break;
                    case "encoding":
                        this.encoding = value;
                        break;
                    case "limit":
                        this.limit = Long.parseLong(value);
                        break;
                    case "offset":
                        this.offset = Long.parseLong(value);
                        break;
                    case "cost_based_optimization":
                        this.costOptEnabled = Boolean.parseBoolean(value);
                        break;
                    case "rule_based_optimization":
                        this.ruleOptEnabled = Boolean.parseBoolean(value);
                        break;
                    case "parallel_execution":
                        this.parallelOptEnabled = Boolean.parseBoolean(value);
                        break;
                    case "distributed_joins":
                    case "distributed_operations":
                        this.distributedOpsEnabled = Boolean.parseBoolean(value);
                        break;
                    case "results_caching":
                        this.queryCachingEnabled = Boolean.parseBoolean(value);
                        break;
                    case "plan_cache":
                        // A false plan_cache also turns results caching off, while true leaves
                        // results caching as it was.
                        this.planCachingEnabled = Boolean.parseBoolean(value);
                        if (!this.planCachingEnabled) {
                            this.queryCachingEnabled = false;
                        }
                        break;
                    case "planner_join_validations":
                        this.setEnableJoinValidation(Boolean.parseBoolean(value));
                        break;
                    case "ssq_optimization":
                        this.isSSQOptEnabled = Boolean.parseBoolean(value);
                        break;
                    case "late_materialization":
                        this.lateMaterializationEnabled = Boolean.parseBoolean(value);
                        break;
                    case "validate_change_column":
                        this.validateChangeColumn = Boolean.parseBoolean(value);
                        break;
                    case "preserve_dict_encoding":
                        this.preserveDictEncoding = Boolean.parseBoolean(value);
                        break;
                    // Presence of either key enables the paging table; the value itself is
                    // ignored.
                    case "paging_table_ttl":
                    case "paging_table":
                        this.setPagingTableNeeded(true);
                        break;
                    case "current_schema":
                        this.setDefaultSchema(value);
                        break;
                    case "use_approx_count_distinct":
                        this.useApproxCountDistinct = Boolean.parseBoolean(value);
                        break;
                    case "update_on_existing_pk":
                        this.updateOnExistingPk = Boolean.parseBoolean(value);
                        break;
                    case "ignore_existing_pk":
                        this.ignoreExistingPk = Boolean.parseBoolean(value);
                        break;
                    case "chunk_skipping":
                        this.chunkSkipping = Boolean.parseBoolean(value);
                        break;
                    case "recursive_explain":
                        // recursive_explain and export_orderby_cols take effect on presence alone:
                        // a value of "false" still turns them on.
                        this.recursiveExplain = true;
                        break;
                    case "export_orderby_cols":
                        this.exportOrderByCols = true;
                        break;
                    case "expand_distinct_aggregates":
                        // Expanding distinct aggregates also disables field reordering, the same
                        // pairing the matching hint uses.
                        this.expandDistinctAggregates = true;
                        this.noFieldReorder = true;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * -1 after initDefaults unless the ttl option supplies a value.
     */
    public int getTTL() {
        return ttl;
    }

    public String getEncoding() {
        return encoding;
    }

    /**
     * 10000 after initDefaults unless the limit option overrides it.
     */
    public long getLimit() {
        return limit;
    }

    public boolean isExecuteFunction() { return isExecuteFunction; }
    public void setExecuteFunction( boolean isExecuteFunction ) { this.isExecuteFunction = isExecuteFunction; }

    public boolean isConstantFoldingEnabled() {return constantFoldingEnabled;}

    public boolean isCTAS() {
        return isCTAS;
    }

    public void setCTAS( boolean CTAS ) {
        isCTAS = CTAS;
    }

    public boolean isCMAS() {
        return isCMAS;
    }

    public void setCMAS( boolean CMAS ) {
        isCMAS = CMAS;
    }

    public boolean isCTASReplicated() {
        return isCTASReplicated;
    }

    public void setCTASReplicated(boolean replicated) {
        isCTASReplicated = replicated;
    }

    public boolean isKeepTempTables() {
        return keepTempTables;
    }

    public void setKeepTempTables( boolean keepTempTables ) {
        this.keepTempTables = keepTempTables;
    }

    public boolean isGroupbyForceReplicated() {
        return groupbyForceReplicated;
    }
    public boolean isGroupbyBuildPK() {
        return buildPKAfterAggregate;
    }

    public boolean isStreamingRollupEnabled() {
        return streamingRollup;
    }

    /**
     * True only for a plain EXPLAIN: recursiveExplain, set by hint or option, is ignored without
     * isExplain or under EXPLAIN ANALYZE. initDefaults clears both explain flags, so setIsExplain
     * and setExplainAnalyze must run after setQuery.
     */
    public boolean isRecursiveExplain() {
        return isExplain && !isExplainAnalyze && recursiveExplain;
    }

    public boolean isSaveUDFStats() {
        return saveUDFStats;
    }

    public String getJobIdPrefix() {
        return jobIdPrefix;
    }

    public String getMaxQueryDimensions() {
        return maxQueryDimensions;
    }
    public String getVectorSearchAlgorithm() {
        return vectorSearchAlgorithm;
    }

    public boolean isMaterializeAfterJoin() {
        return materializeAfterJoin;
    }

    public String getQuery() {
        return query;
    }

    public boolean isCostOptEnabled() {
        return costOptEnabled;
    }

    public boolean isParallelOptEnabled() {return parallelOptEnabled;}

    public void setParallelOptEnabled(boolean parallelOptEnabled) {
        this.parallelOptEnabled = parallelOptEnabled;
    }

    public boolean isLateMaterializationEnabled() {return lateMaterializationEnabled;}

    public boolean isTransitiveSimplificationsEnabled() {return transitiveSimplificationsEnabled;}

    public boolean isSqlTransitiveSimplificationsEnabled() {return sqlTransitiveSimplificationsEnabled;}

    public boolean isReplSync() {
        return replSync;
    }

    public boolean isReplSyncParallel() {
        return replSyncParallel;
    }

    public boolean isReplAsync() {
        return replAsync;
    }

    public boolean isReplAsyncParallel() {
        return replAsyncParallel;
    }

    public boolean isReplNone() {
        return replNone;
    }

    public boolean isUpdateOnExistingPk() {return this.updateOnExistingPk;}
    public boolean isIgnoreExistingPk() {return this.ignoreExistingPk;}
    public List<String> getPgInsertConflictColumns() { return pgInsertConflictColumns; }
    public void setPgInsertConflictColumns(List<String> columns) { this.pgInsertConflictColumns = columns; }
    public boolean isPgInsertDoNothing() { return pgInsertDoNothing; }
    public void setPgInsertDoNothing(boolean doNothing) { this.pgInsertDoNothing = doNothing; }
    /**
     * False for a null or empty column list, so setting DO NOTHING alone does not make this true.
     */
    public boolean isPgInsertOnConflict() { return pgInsertConflictColumns != null && !pgInsertConflictColumns.isEmpty(); }

    public boolean isViewOptEnabled() {return viewOptEnabled;} // TODO: add QueryPlanner option for this

    public boolean isMaterializeCte() {
        return this.materializeCte;
    }

    public boolean isPushDownCteFilter() {
        return this.pushDownCteFilter;
    }

    public boolean isQueryCachingEnabled() {
        return queryCachingEnabled;
    }

    public void setQueryCachingEnabled(boolean flag) {
        this.queryCachingEnabled = flag;
    }

    public boolean isPlanCachingEnabled() {return planCachingEnabled;}

    public void setPlanCachingEnabled(boolean planCaching) { this.planCachingEnabled = planCaching; }

    public boolean isForceBinaryJoins() { return forceBinaryJoins; }

    public void setForceBinaryJoins(boolean forceBinaryJoins) { this.forceBinaryJoins = forceBinaryJoins; }

    public boolean isForceBinarySetOps() { return forceBinarySetOps; }

    /**
     * Worked example: with the flag on, 2 ranks and 1 tom give 2 shards, so the result is true; 1
     * rank and 1 tom give 1 shard, so it needs AS OF or comparable explain to be true.
     */
    public boolean isDistributedOpsEnabled() {
        // only effective when the query contains AS OF, for comparable explain, or with more than one shard
        return distributedOpsEnabled && (containsAsOf || isComparableExplain() || this.getNumShards() > 1);
    }
    public void setDistributedOpsEnabled(boolean distributedOpsEnabled) {
        this.distributedOpsEnabled = distributedOpsEnabled;
    }

    /**
     * One-way within a query: there is no way to clear it except the reset in initDefaults.
     */
    public void setContainsAsOf() { containsAsOf = true; }

    public boolean isPartialDistinctEnabled() {
        return partialDistinctEnabled;
    }

    public boolean isPushDownAggregateEnabled() {
        return pushDownAggregate;
    }

    public boolean isPushDownMatchFilterEnabled() {
        return pushDownMatchFilter;
    }

    public boolean isUseDfltMvSchema() {
        return useDfltMvSchema;
    }

    public boolean isVirtualUnionEnabled() {
        return !noVirtualUnion;
    }

    public boolean isVirtualChunkingEnabled() {
        return this.virtualChunking;
    }

    public boolean isProjectMaterializedView() {
        return this.projectMaterializedView;
    }

    /**
     * The stored flag is returned only when the statement is neither CTAS, replicated CTAS nor
     * CMAS.
     */
    public boolean isQueryResultCachable() {
        return isQueryResultCachable && !isCTAS() && !isCTASReplicated() && !isCMAS();
    }
    public void setQueryResultCachable( boolean cachable ) {
        this.isQueryResultCachable = cachable;
    }

    public boolean isSSQOptEnabled() {
        return isSSQOptEnabled;
    }

    public void setSSQOptEnabled(boolean ssqOptEnabled) {
        this.isSSQOptEnabled = ssqOptEnabled;
    }
    public boolean isValidateChangeColumn() {return validateChangeColumn;}

    public boolean isPreserveDictEncoding() {return preserveDictEncoding;}

    public boolean isComparableExplain() {return comparableExplain;}

    public boolean isChunkSkipping() { return chunkSkipping; }

    public boolean isNoJoinCount() {
        return noJoinCount;
    }

    public boolean isShadowCubeEnabled() {
        return shadowCube;
    }
    public boolean isExplain() {
        return isExplain;
    }

    public boolean isTemporaryTablesEnabled() {
        return temporaryTablesEnabled;
    }

    public void setTemporaryTablesEnabled(boolean temporaryTablesEnabled) {
        this.temporaryTablesEnabled = temporaryTablesEnabled;
    }

    public boolean isDiskCacheEnabled() {return diskCacheEnabled;}

    public void setIsExplain(boolean isExplain) { this.isExplain = isExplain; }
    public String getTempSchemaName() {
        return tempSchemaName;
    }

    public void setTempSchemaName(String schemaName) { this.tempSchemaName = schemaName; }

    public String getChunkSize() {
        return chunkSize;
    }

    public String getJoinTableChunkSize() {
        return joinTableChunkSize;
    }

    public String getIndexCols() {
        return indexCols;
    }

    public String getWalSyncFlushMethod(){ return walSyncFlushMethod;}

    public String getParentConnectionId() {
        return parentConnectionId;
    }

    public void setParentConnectionId(String parentConnectionId) {
        this.parentConnectionId = parentConnectionId;
    }

    public boolean isJoinOrderOptimizationEnabled() {
        return joinOrderOptimizationEnabled;
    }

    public void setJoinOrderOptimizationEnabled(boolean joinOrderOptimizationEnabled) {
        this.joinOrderOptimizationEnabled = joinOrderOptimizationEnabled;
    }

    public int getQueryCacheTTL() {
        return queryCacheTTL;
    }

    public void setQueryCacheTTL(int queryCacheTTL) {
        this.queryCacheTTL = queryCacheTTL;
    }

    public int getNumRanks() { return numRanks; }

    public void setNumRanks(int numRanks) {
        this.numRanks = numRanks;
    }

    public int getNumToms() {
        return numToms;
    }

    public void setNumToms(int numToms) {
        this.numToms = numToms;
    }

    /**
     * Ranks times toms per rank: 3 ranks with 4 toms give 12. With no rankN.host keys the result
     * is 0.
     */
    public int getNumShards() { return (numRanks * numToms); }

    public boolean isPagingTableNeeded() {
        return pagingTableNeeded;
    }

    public void setPagingTableNeeded(boolean pagingTableNeeded) {
        this.pagingTableNeeded = pagingTableNeeded;
    }

    public boolean isEnableJoinValidation() {
        return enableJoinValidation;
    }

    public void setEnableJoinValidation(boolean enableJoinValidation) {
        this.enableJoinValidation = enableJoinValidation;
    }

    public boolean isTruncateStrings() {
        return this.truncateStrings;
    }

    public int getMaxViewNestingLevels() {
        return maxViewNestingLevels;
    }

    public void setMaxViewNestingLevels(int maxViewNestingLevels) {
        this.maxViewNestingLevels = maxViewNestingLevels;
    }

    public String getAuthUserName() {
        return authUserName;
    }

    public void setAuthUserName( String authUserName ) {
        this.authUserName = authUserName;
    }

    public String getDefaultSchema() {
        return schemaName;
    }

    public void setDefaultSchema( String schemaName ) {
        this.schemaName = schemaName;
    }

    /**
     * Only null falls back to the fixed name; an empty string set through setDefaultGraph is
     * returned as is.
     */
    public String getDefaultGraph() {
        if (graphName == null) {
            return "test_graph"; // TODO: return "" once the default "test_graph" is removed from the server
        }
        return graphName;
    }

    public void setDefaultGraph(String graphName) {
        this.graphName = graphName;
    }

    /**
     * Both pushdowns are off when their NO_ hint is given or when the request is marked
     * metadata-only.
     */
    public boolean isHavingPushDown() { return !noHavingPushDown && !this.isMetadataQueryOnly; }
    public boolean isQualifyFilterPushDown() {return !noQualifyFilterPushDown && !this.isMetadataQueryOnly;}


    public boolean isNoTopNOptimization() {
        return this.noTopNOptimization;
    }
    public int getRequestTimeout() {
        return requestTimeout;
    }
    public boolean useApproxCountDistinct() {
        return this.useApproxCountDistinct;
    }
    public boolean isCascadeDropDeps() {return cascadeDropDeps;}
    public void setCascadeDropDeps(boolean cascadeDropDeps) {this.cascadeDropDeps = cascadeDropDeps;}
    public Map<String, String> getQueryEmulationStats() { return this.queryEmulationStats; }
    /**
     * Merges into the existing map instead of replacing it, and a null argument throws
     * NullPointerException from putAll.
     */
    public void setQueryEmulationStats(Map<String, String> queryEmulationStats) { this.queryEmulationStats.putAll(queryEmulationStats); }
    public String getPkConflictPredicateLower() { return pkConflictPredicateLower; }
    public void setPkConflictPredicateLower(String pkConflictPredicateLower) { this.pkConflictPredicateLower = pkConflictPredicateLower; }
    public String getPkConflictPredicateHigher() { return pkConflictPredicateHigher; }
    public void setPkConflictPredicateHigher(String pkConflictPredicateHigher) { this.pkConflictPredicateHigher = pkConflictPredicateHigher; }
    /**
     * Only KI_HINT_MATERIALIZED_PAGING or this setter turn it on; initDefaults does not reset it.
     */
    public boolean isMaterializedPaging() { return materializedPaging; }
    public void setMaterializedPaging(boolean materializedPaging) { this.materializedPaging = materializedPaging; }
}
