/*
 * Holds the planner settings for one SQL statement and fills them in three layers. setQuery trims
 * the text, then initDefaults reads server configuration properties, initEndpointHints applies
 * request options, and initHints scans block comments for KI_HINT_ names; each later layer
 * overwrites the earlier ones. The rest of the planner reads the result through getters, and
 * several of them combine flags: distributed operations also need more than one shard, and result
 * caching is refused for CTAS and temp-table statements. Static patterns recognise blank
 * statements, WITH OPTIONS clauses, and CREATE VIEW, MATERIALIZED VIEW and PROCEDURE headers. The
 * nested Hints class names the hint strings the parser compares against.
 */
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

/**
 * Fields without an initializer keep Java defaults (0, false, null) until setQuery runs, so
 * getters called before it do not reflect configuration, options or hints.
 */
public class PlannerSettings
{
    //~ Static fields/initializers ---------------------------------------------

    static final Logger log = LoggerFactory.getLogger(PlannerSettings.class);
    /**
     * Matches text made only of semicolons, whitespace, double-dash line comments and block
     * comments, anchored from start to end, so it detects a statement with no SQL in it. Without
     * DOTALL the dot in the block-comment alternative does not cross line breaks, so only block
     * comments that stay on one line count as blank here. The reluctant quantifier stops at the
     * first closing marker.
     */
    public static final Pattern allBlankPattern = Pattern.compile("\\A(?:;|\\s|--[^\\n\\r]*(?:[\\n\\r]|\\z)|/\\*.*?\\*/)*\\z");
    /**
     * Finds WITH OPTIONS in any case, with any whitespace (including newlines) between the words.
     * The trailing word boundary stops a match inside a longer word such as OPTIONSX.
     */
    public static final Pattern withOptionsRegEx = Pattern.compile("WITH\\s+OPTIONS\\b", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Captures the body of each block comment. The character class lets the body span lines, and
     * the reluctant quantifier stops at the first closing marker, so two comments on one line give
     * two matches. Surrounding whitespace falls outside group 1, and initHints relies on that when
     * it tests whether the body starts with a plus sign.
     */
    private static final Pattern hintBlockPattern = Pattern.compile("/\\*\\s*([\\s\\S]*?)\\s*\\*/", Pattern.CASE_INSENSITIVE);

    /**
     * Prefix that every hint name in the patterns must start with. It is passed through
     * Pattern.quote before going into a regex, so its text is matched literally.
     */
    private static final String Hints_KI_HINT_ = "KI_HINT_";
    /**
     * Matches a block comment whose whole body is a run of prefixed hint names. Each name may
     * carry one parenthesised argument with no closing parenthesis inside it, and names are
     * separated by commas or whitespace. CASE_INSENSITIVE lets the prefix match in lower case too.
     */
    private static final Pattern hintGenericRegex =
            Pattern.compile("/\\*\\s*((?:" + Pattern.quote(Hints_KI_HINT_) + "[a-zA-Z_]+\\b\\s*(?:\\(\\s*[^)]+\\s*\\))?\\s*(?:,\\s*|\\s+)?)*)\\*/",
                            Pattern.CASE_INSENSITIVE);

    /**
     * One identifier in any of four spellings: a plain word, a double-quoted name, a
     * backtick-quoted name or a bracketed name. Quoted forms may contain spaces or dots, since
     * only their closing character ends them. It is non-capturing, so repeating it inside larger
     * patterns does not shift group numbers.
     */
    private static final String UncapturedQuoteId = "(?:\\b\\w+\\b|\"[^\"]*\"|`[^`]*`|\\[[^]]*])";

    /**
     * The same identifier alternatives wrapped in one capturing group, for places where the caller
     * needs the name text back.
     */
    private static final String QuoteId = "(" + UncapturedQuoteId + ")";

    /**
     * A name of one to three dot-separated parts, with optional spaces around the dots; the first
     * part is uncaptured and the last two each form a group. For example, a.b.c yields groups b
     * and c, b.c yields b and c, and c alone leaves the first group null and puts c in the second.
     * Any pattern that embeds this gains exactly two groups.
     */
    private static final String TableRegex = "(?:(?:" + UncapturedQuoteId + "\\s*\\.\\s*)?" + QuoteId +
                                             "\\s*\\.\\s*)?" + QuoteId;

    /**
     * Recognises the head of CREATE [OR REPLACE] [LOGICAL] VIEW [IF NOT EXISTS] name AS. Groups 1
     * to 3 hold the optional phrases, including their trailing whitespace, or null when absent;
     * groups 4 and 5 come from TableRegex. For create or replace view s.v as, group 1 is "or
     * replace ", group 4 is s and group 5 is v.
     */
    public static final Pattern createViewPattern =
        Pattern.compile("CREATE\\s+(OR\\s+REPLACE\\s+)?(LOGICAL\\s+)?VIEW\\s+" +
                        "(IF\\s+NOT\\s+EXISTS\\s+)?" + TableRegex + "\\s*\\bAS", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    /**
     * Uses find rather than matches, so a CREATE [OR REPLACE] PROCEDURE header anywhere in the
     * text counts. initHints uses the result to decide whether comments are removed.
     */
    private static final Pattern createProcedurePattern =
            Pattern.compile("\\s*\\bCREATE\\s+(?:OR\\s+REPLACE\\s+)?PROCEDURE\\b", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    /**
     * Shape of a literal timestamp: three dash-separated digit runs, then optionally an hour, then
     * minutes, then seconds with an optional fraction. Each later part is allowed only when the
     * earlier one is present, and all groups are non-capturing, so the numbered refresh groups
     * around it are not shifted.
     */
    private static final String DateTimeRegex = "\\d+-\\d+-\\d+(?:\\s+\\d+" +
                                                "(?::\\d+" +
                                                "(?::\\d+(?:\\.\\d+)?" +
                                                ")?)?)?";
    /**
     * Captures a count and a unit for EVERY and STOP AFTER clauses, and the unit may carry a
     * trailing S. EVERY 5 MINUTES gives 5 and MINUTE, and EVERY 1.5 HOURS gives 1.5 and HOUR. The
     * count can also match an empty string, so EVERY HOUR gives an empty count.
     */
    private static final String refreshIntervalRegex = "(\\d*\\.?\\d*)\\s*(SECOND|MINUTE|HOUR|DAY)S?";
    /**
     * Optional refresh clause of a materialized view: REFRESH or UPDATE, followed by OFF, ON
     * QUERY, ON CHANGE, or EVERY with an interval. EVERY may add STARTING AT a timestamp and STOP
     * AFTER either an interval or a timestamp; each timestamp may sit in single quotes.
     */
    private static final String ViewRefreshRegex = "(?:REFRESH|UPDATE)\\s+" +
                                       "(?:(OFF)|" + // Group 6: OFF
                                       "ON\\s+(QUERY|CHANGE)|" + // Group 7: QUERY | CHANGE
                                       "EVERY\\s+" + refreshIntervalRegex + // Groups 8, 9: # of iterations, time unit
                                       "(?:\\s+STARTING\\s+AT\\s+'?(" + // group 10: start at datetime
                                       DateTimeRegex +
                                       ")'?)?" +
                                       "(?:\\s+STOP\\s+AFTER\\s+(" + refreshIntervalRegex + // group 11 whole stop spec, groups 12, 13 # of iterations, time unit
                                       "|'?" + DateTimeRegex + // or a stop date time
                                       ")'?)?" +
                                       ")";
    /**
     * Recognises the head of a CREATE ... MATERIALIZED VIEW statement up to AS. Group 2 collects
     * any run of TEMP and VRAM modifiers in any order and count, and holds an empty string rather
     * than null when there are none. Groups 4 and 5 are the schema and view name from TableRegex,
     * followed by the refresh groups. When a refresh clause is present it must be followed by
     * whitespace before AS.
     */
    public static final Pattern createMatViewRegex =
            Pattern.compile("CREATE\\s+(OR\\s+REPLACE\\s+)?((?:TEMP\\s+|VRAM\\s+)*)MATERIALIZED\\s+?VIEW\\s*" + // group 1 and 2
                            "(IF\\s+NOT\\s+EXISTS\\s+)?" + // group 3
                            TableRegex +
                            "\\s*(?:" +
                            ViewRefreshRegex +
                            "\\s+)?" +
                            "\\bAS", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    //~ Static fields/initializers ---------------------------------------------

    private static final String config_query_plan_cache_size = "sql.plan_cache_size";
    // enable rule-based query rewrites from client properties
    private static final String config_enable_query_rewrites = "sql.rule_based_optimization";
    // enable cost optimizations from client properties
    private static final String config_enable_cost_optimizer = "sql.cost_based_optimization";
    private static final String config_enable_distributed_joins = "sql.distributed_joins";

    /**
     * Read in initDefaults, where only the value true, in any case, turns distributed operations
     * on. The distributed hints and the distributed_joins or distributed_operations endpoint
     * options can still change it afterwards.
     */
    private static final String config_enable_distributed_ops = "sql.distributed_operations";

    // Config key for selecting the distribution strategy: "rule" or "cascades".
    private static final String config_distribution_planner = "sql.distribution_planner";

    // Selectivity factor used to estimate broadcast output rows in the Cascades cost model.
    private static final String config_cascades_broadcast_factor = "sql.cascades_broadcast_factor";

    // Row threshold for the Cascades broadcast alternative.
    private static final String config_cascades_broadcast_threshold = "sql.cascades_broadcast_threshold_rows";

    // native semi-join operation is disabled unless unset or "true"
    private static final String config_enable_semi_joins = "sql.native_semi_joins";
    // native anti-join operation is disabled unless unset or "true"
    private static final String config_enable_anti_joins = "sql.native_anti_joins";

    // Whether contents of final select statement in procedure should be returned by default
    private static final String config_procedure_return_final_select = "sql.procedure_return_final_select";

    // disable field reordering when setting false (default true)
    private static final String config_enable_field_reordering = "sql.field_reordering";

    /**
     * Parallel execution stays off unless this property is true. KI_HINT_NO_PARALLEL_EXECUTION and
     * setisMatchQuery switch it off again.
     */
    private static final String config_enable_parallel_query_evaluation = "sql.parallel_execution";

    /**
     * Only true enables result caching. The plan_cache endpoint option set to false disables it
     * again, as does KI_HINT_NO_QUERY_RESULT_CACHING.
     */
    private static final String config_enable_query_results_caching = "sql.results.caching";

    /**
     * Parsed with Integer.parseInt into queryCacheTTL when present, so a non-numeric value throws
     * out of initDefaults. When absent the TTL is 0.
     */
    private static final String config_enable_query_cache_ttl = "sql.results.cache_ttl";

    /**
     * Tom count per rank, which getNumShards multiplies by the rank count.
     */
    private static final String config_toms_per_rank = "toms_per_rank";

    /**
     * Both force-binary keys are true only when set to true. KI_HINT_DONT_COMBINE sets both fields
     * regardless of configuration.
     */
    private static final String config_sql_force_binary_joins = "sql.force_binary_joins";
    private static final String config_sql_force_binary_set_ops = "sql.force_binary_set_ops";

    /**
     * When absent the nesting limit is 16. A present value is parsed as an int with no range
     * check.
     */
    private static final String config_sql_max_view_nesting_levels = "sql.max_view_nesting_levels";

    private static final String config_default_ttl = "default_ttl";

    // if true, a common table expression (CTE) will be always be converted into a temp table
    private static final String config_enable_materialize_cte = "sql.materialize_cte";
    // if true, a filter on top of a CTE will be applied to the CTE without materializing it
    private static final String config_enable_cte_filter_pushdown = "sql.cte_filter_pushdown";

    // if true, a MATERIALIZED VIEW will be considered for rewriting the query into one of their contents
    private static final String config_enable_mv_rewrite = "sql.materialize_view_rewrite";
    private static final String config_unparse_view_definition = "sql.unparse_view_definition";
    // if true, the common operator eliminator will be executed in Calcite during the rule execution
    private static final String config_enable_coe = "sql.common_operator_elimination";
    // if true, aggregate semi-join reduction will push eligible aggregates below
    // a single subquery-introduced join before the join-ordering barrier.
    private static final String config_enable_aggregate_semi_join_reduction = "sql.aggregate_semi_join_reduction";
    /**
     * Accepted only when it parses as a double in (0, 1]; otherwise the threshold keeps its
     * current value, which is 0.5 on a new object.
     */
    private static final String config_aggregate_semi_join_reduction_threshold = "sql.aggregate_semi_join_reduction_threshold";
    /**
     * Only true enables aggregate semi-join reduction without statistics. Any other value, or no
     * property, leaves it false.
     */
    private static final String config_aggregate_semi_join_reduction_without_stats = "sql.aggregate_semi_join_reduction_without_stats";

    // Per-factor damping coefficients for multi-term conjunct selectivity.
    // Defaults are preserved in code when properties are absent/malformed.
    private static final String config_join_sel_damping_factor   = "sql.join_sel_damping_factor";
    /**
     * Uses the same (0, 1] acceptance rule as the join damping key; for anything else the current
     * value stays, 0.75 on a new object.
     */
    private static final String config_filter_sel_damping_factor = "sql.filter_sel_damping_factor";

    // Star-schema semi-join reduction, disabled by default.
    private static final String config_star_semi_join_reduction = "sql.star_semi_join_reduction";

    // Turns on WINDOW-to-GroupBy-and-Join for OVER-window aggregates.
    private static final String config_window_to_groupby_join = "sql.window_to_groupby_join";

    // Master gate for runtime bloom filters on join build sides.
    private static final String config_runtime_filters = "sql.runtime_filters";

    // Merges runtime filters from multiple joins sharing a probe table.
    private static final String config_join_filters_merge = "sql.join_filters_merge";

    // WINDOW-to-GroupBy-and-Join knobs.
    private static final String config_window_to_groupby_join_ndv_ratio    = "sql.window_to_groupby_join_ndv_ratio";
    /**
     * Accepted only as a positive long; zero, negative values and text leave the current cap in
     * place.
     */
    private static final String config_window_to_groupby_join_max_broadcast_rows = "sql.window_to_groupby_join_max_broadcast_rows";
    /**
     * Only true enables reshard planning from configuration. The matching hint can then set it
     * either way.
     */
    private static final String config_window_reshard_planning = "sql.window_reshard_planning";

    // Join-ordering algorithm. "greedy" (default) is the local-search build/probe optimizer; "dphyp"
    // is the exhaustive DPhyp enumerator.
    private static final String config_join_ordering = "sql.join_ordering";
    // Metadata-miss diagnostic.
    private static final String config_diagnose_metadata = "sql.diagnose_metadata";
    // Disable column statistics for the query.
    private static final String config_no_stats = "sql.no_stats";
    // Build/refresh column statistics on tables the query reads.
    private static final String config_automatic_stats = "sql.automatic_stats";
    // Minimum rows for automatic stats refresh (tables smaller skip stats).
    private static final String config_automatic_stats_min_rows = "sql.automatic_stats_min_rows";
    // Percentage staleness threshold before auto-refreshing stats.
    private static final String config_automatic_stats_stale_pct = "sql.automatic_stats_stale_pct";
    // Trace the Calcite plan at every stage.
    private static final String config_trace_plan = "sql.trace_plan";
    // Normalize the join graph (predicates-on-top-of-joins -> join conditions).
    private static final String config_normalize_join_graph = "sql.normalize_join_graph";
    // Transitive join predicates (A.x=B.x, B.x=C.x => derive A.x=C.x). Default false.
    private static final String config_transitive_join_predicates = "sql.transitive_join_predicates";
    //~ Instance fields --------------------------------------------------------

    String regex =
        "CREATE(?:\\s+OR\\s+REPLACE)?(?:\\s+TABLE)?(?:\\s+IF\\s+NOT\\s+EXISTS)?\\s+\\w+\\s+AS\\s+\\w+";
    /**
     * initDefaults starts this at -1 for every statement; the ttl endpoint option replaces it with
     * a parsed int.
     */
    private int ttl;
    private int default_ttl;
    /**
     * Set only by the offset endpoint option. initDefaults does not assign it, so it starts at 0.
     */
    private long offset;
    /**
     * Result row limit: initDefaults stores 10000, and the limit endpoint option replaces it.
     */
    private long limit;
    private int numRanks;
    private int numToms;
    private int queryCacheTTL;
    /**
     * Set to -1 by initDefaults unless KI_HINT_REQUEST_TIMEOUT supplies a number. The number is
     * parsed as an int after its parentheses are stripped.
     */
    private int requestTimeout;
    /**
     * Kept as text: initDefaults stores 20, and KI_HINT_MAX_QUERY_DIMENSIONS replaces it with the
     * argument minus its parentheses. Nothing checks that the argument is numeric.
     */
    private String maxQueryDimensions;
    private String jobIdPrefix;
    /**
     * Statement text after setQuery has trimmed it and dropped trailing semicolons. initHints may
     * afterwards strip its comments.
     */
    private String query;
    private String indexCols;
    /**
     * Holds the KI_HINT_CHUNK_SIZE argument after K and M have been expanded, or an empty string
     * when the hint is absent.
     */
    private String chunkSize;
    private String joinTableChunkSize;
    private String encoding;
    private String tempSchemaName;
    private String authUserName;
    /**
     * Empty until setInternalSecureToken is called. Neither initDefaults nor any hint touches it.
     */
    private String internalSecureToken = "";
    private String walSyncFlushMethod = "";
    private String pkConflictPredicateHigher = "";
    private String pkConflictPredicateLower = "";
    /**
     * Empty until setCursorScope is called; none of the parsing methods change it.
     */
    private String cursorScope = "";
    /**
     * One-way flag: setTempTableUsed can only set it to true, and initDefaults does not reset it.
     * While it is true, isQueryResultCachable returns false.
     */
    private boolean tempTableUsed = false;
    private String vectorSearchAlgorithm = "";
    private boolean isCTAS;
    private boolean isCTASReplicated;
    private boolean isCMAS;
    private boolean keepTempTables;
    private boolean disableTextIndexOptions = false;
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

    /**
     * Also the endpoint option key that initEndpointHints routes to setDefaultCatalog.
     */
    public static final String CURRENT_CATALOG = "current_catalog";
    /**
     * Null stands for the default catalog; setDefaultCatalog maps an empty value and one reserved
     * name to null.
     */
    private String defaultCatalog;
    private boolean noFieldReorder = false;
    private boolean noHavingPushDown;
    private boolean noQualifyFilterPushDown;
    private boolean noTopNOptimization = false;

    // Calcite optimized query plan caching
    private boolean planCachingEnabled;
    /**
     * Raw switch. Callers should read isDistributedOpsEnabled, which also requires AS OF,
     * comparable explain or more than one shard.
     */
    private boolean distributedOpsEnabled;

    // query contains AS OF
    private boolean containsAsOf;
    /**
     * initDefaults sets this to true for every statement, and only KI_HINT_NO_PARTIAL_DISTINCT
     * clears it.
     */
    private boolean partialDistinctEnabled;

    private boolean splitAggregates = false;

    private boolean isQueryResultCachable; // initial query result caching state
    private boolean isSSQOptEnabled;
    private boolean buildPKAfterAggregate;

    // Calcite query optimization switch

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
     * Filled from sql.max_view_nesting_levels, with a default of 16.
     */
    private int maxViewNestingLevels;
    private boolean projectMaterializedView;

    private boolean isExplain = false;
    private boolean isExplainAnalyze = false;
    private boolean isExplainVerbose = false;

    private boolean isPgRequest = false;
    private boolean useApproxCountDistinct = false;

    // replication flags
    private boolean disableReplication = false;

    // replication sync settings
    private boolean replSync = false;
    /**
     * Each replication hint sets its own flag independently, so nothing here stops several of
     * these from being true at once.
     */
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
    /**
     * Independent of the field above: KI_HINT_NO_SQL_TRANSITIVE_SIMPLIFICATIONS clears only this
     * one, and initDefaults sets both to true.
     */
    private boolean sqlTransitiveSimplificationsEnabled;

    private boolean pushDownAggregate;
    private boolean pushDownMatchFilter;
    private boolean useDfltMvSchema;
    private boolean saveUDFStats;

    private boolean isMetadataQueryOnly = false;
    /**
     * Set only by KI_HINT_FAKE_ROW_COUNTS, which also turns plan caching off. initDefaults does
     * not clear it.
     */
    private boolean fakeRowCounts = false;
    /**
     * All three start true, but initDefaults recomputes them from configuration: an absent
     * property means true, and any value other than true means false.
     */
    private boolean allowNativeSemiJoin = true;
    private boolean allowNativeAntiJoin = true;
    private boolean procedureReturnFinalSelect = true;
    private boolean recursiveExplain = false;
    private boolean shadowCube = true;
    private boolean exchangeFieldTrim = true;
    private boolean fileCacheRead = true;
    private boolean fileCacheWrite = true;
    private boolean exportOrderByCols = false;

    private boolean virtualChunking = false;
    private boolean forceJoinOrder = false;
    private boolean isInPlanningGraph = false; // true when in planning statement execution sub-graph

    private boolean expandDistinctAggregates = false;
    /**
     * Starts true and is changed only by the two GROUP_BY_SOFT_PK hints; initDefaults does not
     * assign it.
     */
    private boolean isAggResultSoftPk = true;
    private boolean streamingRollup = true;
    private boolean isMatchQuery = false;
    private boolean joinFiltersMerge  = false;
    private boolean mergeGraphInputs = false;

    // When true (hint MATERIALIZE_CTE), an uncorrelated CTE used by two or more subqueries is lifted
    // out of each subquery into a shared CTE definition so it is computed once (CTE pulling).
    private boolean materializeCte = false;
    // When true (config sql.cte_filter_pushdown), filters referencing a CTE are pushed down into the CTE.
    private boolean pushDownCteFilter = false;


    /**
     * Set by sql.materialize_view_rewrite=true in initDefaults or by KI_HINT_MV_REWRITE; nothing
     * shown here clears it once set.
     */
    private boolean rewriteMv = false;
    /**
     * Initialised to true here, but initDefaults always sets it to false, so it reads false once
     * setQuery has run.
     */
    private boolean unparseViewDefinition = true;
    /**
     * Set only by KI_HINT_REGENERATE_DEFINITION. A bare hint means true, and an argument of false,
     * off, no or 0 means false.
     */
    private boolean regenerateDefinition = false;
    // When true, view/CTE definition SQL is rewritten with schema/catalog-qualified table names and
    // quoted identifiers. Default false: plain unparse, names match what the user wrote.
    private boolean qualifyTableReferences = false;
    /**
     * Starts true. initDefaults keeps it unless configuration says false, and KI_HINT_COE or
     * KI_HINT_NO_COE can then set it either way. Turning it off also turns off GROUP BY column
     * pruning through isGroupByColumnPruningAllowed.
     */
    private boolean commonOperatorEliminationEnabled = true;
    // When true (default), GroupByColumnPruningRule reduces wide GROUP BYs to PK+soft-PK columns.
    // Hint GROUPBY_COLUMN_PRUNING(false) disables it.
    private boolean groupByColumnPruningEnabled = true;
    // Nested-aggregate colocation (hash co-partitioning so nested GROUP BYs avoid network exchange).
    // Default ON; hint NESTED_AGGREGATE_COLOCATION=false disables it.
    private boolean nestedAggregateColocationEnabled = true;
    /**
     * Enabled by sql.window_to_groupby_join=true or by the hint; setisMatchQuery forces it off.
     */
    private boolean useWindowToGroupByJoin = false;
    // NDV ratio below which the GroupBy-and-Join rewrite is preferred over standard window
    // execution. Tunable via sql.window_to_groupby_join_ndv_ratio; default 0.1.
    private double  windowToGroupByJoinNdvRatio           = 0.1;
    // Absolute cap (rows) for the broadcast side of the rewrite.
    // Tunable via sql.window_to_groupby_join_max_broadcast_rows.
    private long    windowToGroupByJoinMaxBroadcastRows   = 1_000_000L;

    /**
     * Off unless configuration or KI_HINT_WINDOW_RESHARD_PLANNING enables it; setisMatchQuery
     * clears it.
     */
    private boolean useWindowReshardPlanning = false;
    private boolean useAggregateSemiJoinReduction = false;
    // Decompose a single-table OR of equality disjuncts into a UNION ALL of point lookups.
    private boolean useJoinOrToUnion = false;
    // Drop GROUP BY keys functionally determined by the PK plus another key's PK.
    // Hint REMOVE_DEPENDENT_GROUP_KEYS=false opts out.
    private boolean removeDependentGroupKeys = true;
    // Cascades pushes an interior aggregation into a leaf node that returns the same rows.
    private boolean cascadesPushDownAggregate = true;
    // Cost-based join implementation method (broadcast/shuffle/collocate-sensitive hash join pick);
    // gated via hint CASCADES_JOIN_COST.
    private boolean cascadesMethodJoinCost = false;
    // Runtime semi-join bloom filters on join build sides. Master gate (default ON).
    private boolean runtimeFilters = true;
    /**
     * Set only by KI_HINT_RUNTIME_FILTER_FORCE; initDefaults resets it to false for each
     * statement.
     */
    private boolean runtimeFilterForce = false;
    // Maximum number of values in a runtime filter.
    private int runtimeFilterMaxValues = RuntimeFilterInjector.DEFAULT_MAX_VALUES;
    // Minimum probe rows for a runtime filter. Hint RUNTIME_FILTER_MIN_PROBE_ROWS tunes it.
    private double runtimeFilterMinProbeRows = RuntimeFilterInjector.DEFAULT_MIN_PROBE_ROWS;
    /**
     * Fraction in (0, 1]; configuration values outside that range are ignored and no hint sets it.
     */
    private double aggregateSemiJoinReductionThreshold = 0.5;
    private boolean aggregateSemiJoinReductionWithoutStats = false;

    // Per-factor selectivity damping coefficients.
    // join selectivity: 0.5 = sqrt damping, between Calcite EXPONENT_1 (1.0)
    //   and EXPONENT_2 (0.25).
    private double joinSelDampingFactor   = 0.5;
    // filter (predsByRel) selectivity: Calcite's default 0.75.
    private double filterSelDampingFactor = 0.75;

    // Star-schema semi-join reduction is disabled by default.
    private boolean useStarSemiJoinReduction = false;
    // Join-ordering algorithm: false (default) = greedy build/probe; true = exhaustive DPhyp.
    // Hint KI_HINT_JOIN_ORDERING(dphyp|greedy) overrides.
    private boolean useDphypJoinOrder = false;
    // Cascades distribution planner, off by default.
    private boolean useCascadesDistribution = false;
    /**
     * Parsed from configuration with no range check, so any double is stored, including zero or a
     * negative value.
     */
    private double cascadesBroadcastFactor = 1.0;
    /**
     * Can also be set through setCascadesBroadcastThresholdRows. The configuration value is parsed
     * as a long with no range check.
     */
    private long cascadesBroadcastThresholdRows = 0;
    // Metadata-miss diagnostic. Tunable via sql.diagnose_metadata / KI_HINT_DIAGNOSE_METADATA.
    private boolean diagnoseMetadata = false;
    // Disable column statistics for the query.
    private boolean noStats = false;
    // Build/refresh column statistics on tables the query reads.
    private boolean automaticStats = false;
    // Minimum rows: tables smaller than this skip stats.
    private long automaticStatsMinRows = 1_000_000L;
    // Percentage staleness before stats are refreshed.
    private double automaticStatsStalePct = 50.0;
    // Trace the Calcite plan at every stage.
    private boolean tracePlan = false;
    /**
     * Null until setTracePlanFile is called; no parsing method fills it.
     */
    private String  tracePlanFile = null;  // Path of the plan trace output
    // Normalize the join graph: rewrite predicates-on-top-of-joins into join conditions.
    // Default true; sql.normalize_join_graph=false disables.
    private boolean normalizeJoinGraph = true;
    // Fold transitive join-equality predicates (A.x=B.x and B.x=C.x imply A.x=C.x). Opt-in (hint/config).
    private boolean transitiveJoinPredicates = false;

    // list of string hints found in queries
    private List<String> queryHints;

    // options dictionaries containing all the options from the endpoint options hints for the various types of queries.
    private Map<String, String> aggregateHintOptions;
    /**
     * initDefaults recreates each endpoint-options map empty. The matching ENDPOINT_OPTIONS hint
     * then fills it with key/value pairs.
     */
    private Map<String, String> joinHintOptions;
    private Map<String, String> projectionHintOptions;
    private Map<String, String> queryGraphHintOptions;
    private Map<String, String> updateHintOptions;

    /**
     * Created once with the object and never cleared; setQueryEmulationStats adds entries instead
     * of replacing the map.
     */
    private Map<String, String> queryEmulationStats = new HashMap<>();

    /**
     * Columns named in an INSERT ... ON CONFLICT(cols) clause, or null when the statement is a
     * plain insert (no conflict clause).
     */
    private List<String> pgInsertConflictColumns;
    /** True for "ON CONFLICT DO NOTHING"; false for DO UPDATE. */
    private boolean pgInsertDoNothing;

    //~ Constructors -----------------------------------------------------------

    PlannerSettings()
    {
    }

    //~ Methods ----------------------------------------------------------------
    public void setisMatchQuery(boolean isMatchQuery) {
        // Apart from storing the flag, this unconditionally resets parallel execution, the window
        // GroupBy-and-Join rewrite, its NDV ratio (0.1), its broadcast cap (1,000,000 rows) and
        // reshard planning, whatever value is passed. Called after setQuery, it discards any
        // values configuration or hints gave these. Passing false still performs every reset.
        this.isMatchQuery = isMatchQuery;
        this.parallelOptEnabled = false;
        // Match queries run without parallel execution and window rewrites
        this.useWindowToGroupByJoin = false;
        this.windowToGroupByJoinNdvRatio = 0.1;
        this.windowToGroupByJoinMaxBroadcastRows = 1000000L;
        this.useWindowReshardPlanning = false;
    }
    /**
     * True only when configuration or KI_HINT_MV_REWRITE asked for it.
     */
    public boolean isRewriteMv() {
        return rewriteMv;
    }

    public boolean isUnparseViewDefinition() {
        return this.unparseViewDefinition;
    }

    public boolean isRegenerateDefinition() {
        return this.regenerateDefinition;
    }

    public boolean isQualifyTableReferences() {
        return qualifyTableReferences;
    }

    public void setQualifyTableReferences(boolean qualifyTableReferences) {
        this.qualifyTableReferences = qualifyTableReferences;
    }

    public boolean isCommonOperatorEliminationEnabled() {
        return this.commonOperatorEliminationEnabled;
    }

    public boolean isGroupByColumnPruningEnabled() {
        return this.groupByColumnPruningEnabled;
    }

    public boolean isNestedAggregateColocationEnabled() {
        return this.nestedAggregateColocationEnabled;
    }

    /**
     * All five conditions must hold. The CMAS and cacheable checks read the combined getters, so a
     * CMAS statement, or one whose result may be cached, never gets pruning. KI_HINT_NO_COE or
     * sql.common_operator_elimination=false also disables pruning, even while
     * GROUPBY_COLUMN_PRUNING is still on.
     */
    public boolean isGroupByColumnPruningAllowed() {
        return isGroupByColumnPruningEnabled()
                && !isCMAS()
                && !isQueryResultCachable()
                && isCommonOperatorEliminationEnabled()
                && !isMaterializedPaging();
    }

    public boolean isJoinFiltersMerge() {
        return joinFiltersMerge;
    }
    public void setJoinFiltersMerge(boolean val)
    {
        this.joinFiltersMerge = val;
    }

    public boolean isMergeGraphInputs() {
        return mergeGraphInputs;
    }
    public void setMergeGraphInputs(boolean val)
    {
        this.mergeGraphInputs = val;
    }

    public boolean isMatchQuery() {
        return isMatchQuery;
    }

    /**
     * Reads the same field as isMaterializeCte, set by configuration and by the MATERIALIZE_CTE
     * and NO_MATERIALIZE_CTE hints.
     */
    public boolean materializeCte() {
        return materializeCte;
    }

    public boolean isExpandDistinctAggregates()
    {
        return this.expandDistinctAggregates;
    }

    /**
     * Starts true on a new object; only the GROUP_BY_SOFT_PK and NO_GROUP_BY_SOFT_PK hints change
     * it.
     */
    public boolean isAggResultSoftPk()
    {
        return this.isAggResultSoftPk;
    }

    public boolean isInPlanningGraph() {
        return isInPlanningGraph;
    }

    public void setIsInPlanningGraph(boolean flag) {
        isInPlanningGraph = flag;
    }

    public boolean isMetadataQueryOnly() {
        return isMetadataQueryOnly;
    }

    public void setMetadataQueryOnly(boolean metadataQueryOnly) {
        isMetadataQueryOnly = metadataQueryOnly;
    }

    public boolean isPgRequest() {
        return isPgRequest;
    }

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

    public boolean isExplainVerbose() {
        return isExplainVerbose;
    }

    public void setExplainVerbose(boolean explainVerbose) {
        isExplainVerbose = explainVerbose;
    }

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

    public boolean isSplitAggregates() {
        return splitAggregates;
    }

    public void setSplitAggregates(boolean splitAggregates) {
        this.splitAggregates = splitAggregates;
    }

    public boolean isFakeRowCounts() {
        return fakeRowCounts;
    }

    /**
     * Inverse of noFieldReorder. Configuration sets that flag only for the value false, and
     * KI_HINT_NO_FIELD_REORDER, KI_HINT_EXPAND_DISTINCT_AGGREGATES and the
     * expand_distinct_aggregates option also set it.
     */
    public boolean allowFieldOrdering() {
        return !noFieldReorder;
    }

    public boolean allowSemiJoins() {
        return allowNativeSemiJoin;
    }

    public boolean allowAntiJoins() {
        return allowNativeAntiJoin;
    }

    public boolean isProcedureReturnFinalSelect() {
        return this.procedureReturnFinalSelect;
    }

    /**
     * Reads the optional argument of a boolean hint. Null, or an argument that is empty once
     * parentheses are removed and it is trimmed, gives defaultWhenBare. False, off or no in any
     * case, or exactly 0, give false, and any other text gives true. For example, (off) gives
     * false, ( yes ) gives true, and (2) gives true because only 0 counts as a false number.
     */
    private static boolean hintBooleanArg(String rawArg, boolean defaultWhenBare) {
        if (rawArg == null) return defaultWhenBare;
        String v = rawArg.replaceAll("[()]", "").trim();
        if (v.isEmpty()) return defaultWhenBare;
        return !(v.equalsIgnoreCase("false") || v.equalsIgnoreCase("off")
                || v.equalsIgnoreCase("no") || v.equals("0"));
    }

    public boolean isWindowToGroupByJoin() {
        return useWindowToGroupByJoin;
    }

    /**
     * The NDV ratio and broadcast cap come only from initDefaults, within their accepted ranges,
     * or from the field defaults; no hint sets them.
     */
    public double getWindowToGroupByJoinNdvRatio()         { return windowToGroupByJoinNdvRatio; }

    public long getWindowToGroupByJoinMaxBroadcastRows()   { return windowToGroupByJoinMaxBroadcastRows; }

    public boolean isUseWindowReshardPlanning() { return useWindowReshardPlanning; }

    /**
     * Runtime filters start on unless configuration says false; KI_HINT_RUNTIME_FILTERS then
     * decides in either direction.
     */
    public boolean isRuntimeFilters()            { return runtimeFilters; }
    public boolean isRuntimeFilterForce()        { return runtimeFilterForce; }
    /**
     * Reset to RuntimeFilterInjector's default for each statement.
     * KI_HINT_RUNTIME_FILTER_MAX_VALUES can replace it with a clamped value.
     */
    public int getRuntimeFilterMaxValues()       { return runtimeFilterMaxValues; }
    public double getRuntimeFilterMinProbeRows() { return runtimeFilterMinProbeRows; }

    public boolean isUseAggregateSemiJoinReduction() {
        return useAggregateSemiJoinReduction;
    }

    public boolean isUseJoinOrToUnion() {
        return useJoinOrToUnion;
    }

    public boolean isRemoveDependentGroupKeys() {
        return removeDependentGroupKeys;
    }

    public boolean isCascadesPushDownAggregate() {
        return cascadesPushDownAggregate;
    }

    public boolean isCascadesMethodJoinCost() {
        return cascadesMethodJoinCost;
    }

    public double getAggregateSemiJoinReductionThreshold() {
        return aggregateSemiJoinReductionThreshold;
    }

    public boolean isAggregateSemiJoinReductionWithoutStats() {
        return aggregateSemiJoinReductionWithoutStats;
    }

    public void setUseAggregateSemiJoinReduction(boolean useAggregateSemiJoinReduction) {
        this.useAggregateSemiJoinReduction = useAggregateSemiJoinReduction;
    }

    public void setAggregateSemiJoinReductionThreshold(double aggregateSemiJoinReductionThreshold) {
        this.aggregateSemiJoinReductionThreshold = aggregateSemiJoinReductionThreshold;
    }

    public void setAggregateSemiJoinReductionWithoutStats(boolean aggregateSemiJoinReductionWithoutStats) {
        this.aggregateSemiJoinReductionWithoutStats = aggregateSemiJoinReductionWithoutStats;
    }

    public double getJoinSelDampingFactor()   { return joinSelDampingFactor;   }
    public double getFilterSelDampingFactor() { return filterSelDampingFactor; }

    public boolean isUseStarSemiJoinReduction() {
        return useStarSemiJoinReduction;
    }

    public boolean isUseDphypJoinOrder()        { return useDphypJoinOrder; }

    /**
     * Requires both the Cascades flag and isDistributedOpsEnabled. On a single shard without AS OF
     * or comparable explain it returns false, even when configuration or the hint asked for
     * cascades.
     */
    public boolean isUseCascadesDistribution() {
        return useCascadesDistribution && isDistributedOpsEnabled();
    }

    public void setUseCascadesDistribution(boolean useCascadesDistribution) {
        this.useCascadesDistribution = useCascadesDistribution;
    }

    /** Raw flag without the distributedOps gate. */
    public boolean rawUseCascadesDistribution() {
        return useCascadesDistribution;
    }

    public double getCascadesBroadcastFactor() {
        return cascadesBroadcastFactor;
    }

    public long getCascadesBroadcastThresholdRows() {
        return cascadesBroadcastThresholdRows;
    }

    public void setCascadesBroadcastThresholdRows(long cascadesBroadcastThresholdRows) {
        this.cascadesBroadcastThresholdRows = cascadesBroadcastThresholdRows;
    }

    public boolean isDiagnoseMetadata() {
        return diagnoseMetadata;
    }
    public boolean isNoStats() {
        return noStats;
    }
    public boolean isAutomaticStats() {
        return automaticStats;
    }
    public long getAutomaticStatsMinRows() {
        return automaticStatsMinRows;
    }
    public double getAutomaticStatsStalePct() {
        return automaticStatsStalePct;
    }

    public boolean isTracePlan() {
        return tracePlan;
    }
    public String getTracePlanFile() {
        return tracePlanFile;
    }
    public void setTracePlanFile(String f) {
        this.tracePlanFile = f;
    }

    public boolean isNormalizeJoinGraph() {
        return normalizeJoinGraph;
    }

    public boolean isTransitiveJoinPredicates() {
        return transitiveJoinPredicates;
    }

    public void setTransitiveJoinPredicates(boolean transitiveJoinPredicates) {
        this.transitiveJoinPredicates = transitiveJoinPredicates;
    }

    public boolean isExportOrderByCols()
    {
        return exportOrderByCols;
    }

    public boolean isForceJoinOrder()
    {
        return forceJoinOrder;
    }

    /**
     * Must run before the settings are read. Configuration comes first, then endpoint options,
     * then hints in the statement's comments, so for a flag that all three touch the hint wins.
     * For example, sql.cost_based_optimization=true, option cost_based_optimization=false and
     * KI_HINT_COST_BASED_OPTIMIZATION together leave cost optimization on.
     */
    public void setQuery(String query, Map<String, String> optionsMap, Properties configProperties)
            throws org.apache.calcite.parser.ParseException {
        // Trimming first means trailing whitespace cannot hide a final semicolon.
        this.query = query.trim();
        // just remove the ending semicolon if it exists
        while (this.query.endsWith(";")) {
            // Removes trailing semicolons one per pass: SELECT 1;; becomes SELECT 1. In SELECT 1;
            // ; only the last semicolon goes, because after that the text ends in a space and the
            // loop stops.
            this.query = this.query.substring(0, this.query.length() - 1);
        }
        initDefaults(configProperties);
        initEndpointHints(optionsMap);
        // initHints runs last, after initDefaults has created the queryHints list and option maps
        // it writes into; it may also strip comments from query.
        initHints();
    }

    /**
     * Initialize defaults from configuration, which in turn can be overwritten by the hints
     * or endpoint settings
     */
    void initDefaults(Properties configProperties) {
        // Resets per-statement state at the start of setQuery. Fields assigned unconditionally
        // here are reset for every statement. Some are assigned only when their property exists,
        // such as star semi-join reduction, join ordering, distribution planner and trace plan.
        // Many hint-only flags are not assigned at all, such as fakeRowCounts, shadowCube and
        // noTopNOptimization. On a reused object both kinds keep earlier values.
        this.ttl = -1;
        // Runtime filters are on by default; explicit "false" in the configuration disables.
        String runtimeFiltersCfg = configProperties.getProperty(config_runtime_filters);
        // Runtime filters stay on unless the trimmed value is false in any case: a value of "FALSE
        // " with a trailing space disables them, while no does not.
        this.runtimeFilters = (runtimeFiltersCfg == null)
                || !runtimeFiltersCfg.trim().equalsIgnoreCase("false");
        // Merging shared-probe runtime filters is off unless explicitly enabled.
        String joinFiltersMergeCfg = configProperties.getProperty(config_join_filters_merge);
        // The mirror rule: merging turns on only for a trimmed true.
        this.joinFiltersMerge = (joinFiltersMergeCfg != null)
                && joinFiltersMergeCfg.trim().equalsIgnoreCase("true");
        // The force flag and the two limits are reset to fixed defaults here, and only their hints
        // can change them.
        this.runtimeFilterForce = false;
        this.runtimeFilterMaxValues = RuntimeFilterInjector.DEFAULT_MAX_VALUES;
        this.runtimeFilterMinProbeRows = RuntimeFilterInjector.DEFAULT_MIN_PROBE_ROWS;
        this.encoding = "binary";
        this.limit = 10000;
        this.requestTimeout = -1;
        this.isCTAS = false;
        this.isCTASReplicated = false;
        this.isCMAS = false;
        this.isExecuteFunction = false;
        this.keepTempTables = false;
        this.disableTextIndexOptions = false;
        this.materializeAfterJoin = false;
        this.groupbyForceReplicated = false;
        this.maxQueryDimensions = "20";
        this.jobIdPrefix = "";
        this.chunkSize = "";
        this.joinTableChunkSize = "";
        this.indexCols = "";

        // Set to true here but replaced a few steps below by the configuration lookup, which
        // leaves it false unless sql.rule_based_optimization is true.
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

        // Virtual chunking is turned off by default.
        this.virtualChunking = false;
        // Only the paging_table or paging_table_ttl endpoint options switch paging on, whatever
        // their value.
        this.setPagingTableNeeded(false);
        this.projectMaterializedView = false;

        this.noJoinCount = false;
        this.schemaName = "";
        this.temporaryTablesEnabled = true;
        this.transitiveSimplificationsEnabled = true;
        this.sqlTransitiveSimplificationsEnabled = true;
        this.pushDownAggregate = false;
        this.pushDownMatchFilter = true; // Turn the filter pushdown optimization on by default.
        this.useDfltMvSchema = false;
        this.saveUDFStats = false;
        this.constantFoldingEnabled = true;

        String cost_optimizer = configProperties.getProperty(config_enable_cost_optimizer);
        // Each of these reads follows the same rule: an absent property, or any value other than
        // true in any case, gives false.
        this.costOptEnabled = cost_optimizer != null && cost_optimizer.equalsIgnoreCase("true");

        String rule_optimizer = configProperties.getProperty(config_enable_query_rewrites);
        this.ruleOptEnabled = rule_optimizer != null && rule_optimizer.equalsIgnoreCase("true");

        String parallel_query = configProperties.getProperty(config_enable_parallel_query_evaluation);
        this.parallelOptEnabled = parallel_query != null && parallel_query.equalsIgnoreCase("true");
        String query_caching = configProperties.getProperty(config_enable_query_results_caching);
        this.queryCachingEnabled = query_caching != null && query_caching.equalsIgnoreCase("true");

        String materializeCte = configProperties.getProperty(config_enable_materialize_cte);
        this.materializeCte = materializeCte != null && materializeCte.equalsIgnoreCase("true");

        String pushDownCteFilter = configProperties.getProperty(config_enable_cte_filter_pushdown);
        this.pushDownCteFilter = pushDownCteFilter != null && pushDownCteFilter.equalsIgnoreCase("true");

        String mvSub = configProperties.getProperty(config_enable_mv_rewrite);
        this.rewriteMv = mvSub != null && mvSub.equalsIgnoreCase("true");

        // The configured value is read, but view definition unparsing is always turned off here.
        configProperties.getProperty(config_unparse_view_definition);
        this.unparseViewDefinition = false;

        String coeConfig = configProperties.getProperty(config_enable_coe);
        // Common operator elimination uses the opposite rule: it is on unless the value is exactly
        // false, in any case.
        this.commonOperatorEliminationEnabled = (coeConfig == null) || !coeConfig.equalsIgnoreCase("false");

        // Config-driven overrides for the WINDOW-to-GroupBy-and-Join rewrite.
        String w2gjCfg = configProperties.getProperty(config_window_to_groupby_join);
        this.useWindowToGroupByJoin = w2gjCfg != null && w2gjCfg.equalsIgnoreCase("true");
        String w2gjRatioCfg = configProperties.getProperty(config_window_to_groupby_join_ndv_ratio);
        if (w2gjRatioCfg != null) {
            try {
                double t = Double.parseDouble(w2gjRatioCfg);
                // A ratio must lie in (0, 1]. For example, 0.25 is stored, while 0, 1.5 or abc
                // keep the current value; parse failures are swallowed.
                if (t > 0.0 && t <= 1.0) this.windowToGroupByJoinNdvRatio = t;
            } catch (NumberFormatException ignore) {}
        }
        String w2gjBcastCfg = configProperties.getProperty(config_window_to_groupby_join_max_broadcast_rows);
        if (w2gjBcastCfg != null) {
            try {
                long t = Long.parseLong(w2gjBcastCfg);
                // Only positive caps are stored; 0 or -10 keep the current cap.
                if (t > 0L) this.windowToGroupByJoinMaxBroadcastRows = t;
            } catch (NumberFormatException ignore) {}
        }

        String wrpCfg = configProperties.getProperty(config_window_reshard_planning);
        this.useWindowReshardPlanning = wrpCfg != null && wrpCfg.equalsIgnoreCase("true");

        String aggSemiJoinReductionCfg = configProperties.getProperty(config_enable_aggregate_semi_join_reduction);
        this.useAggregateSemiJoinReduction = aggSemiJoinReductionCfg != null
            && aggSemiJoinReductionCfg.equalsIgnoreCase("true");

        String aggSemiJoinWithoutStatsCfg = configProperties.getProperty(config_aggregate_semi_join_reduction_without_stats);
        this.aggregateSemiJoinReductionWithoutStats = aggSemiJoinWithoutStatsCfg != null
            && aggSemiJoinWithoutStatsCfg.equalsIgnoreCase("true");

        String aggSemiJoinThresholdCfg = configProperties.getProperty(config_aggregate_semi_join_reduction_threshold);
        if (aggSemiJoinThresholdCfg != null) {
            try {
                double t = Double.parseDouble(aggSemiJoinThresholdCfg);
                if (t > 0.0 && t <= 1.0) this.aggregateSemiJoinReductionThreshold = t;
            } catch (NumberFormatException ignore) {}
        }

        String dampingCfg = configProperties.getProperty(config_join_sel_damping_factor);
        if (dampingCfg != null) {
            try {
                double t = Double.parseDouble(dampingCfg);
                // For example, 0.3 replaces the 0.5 join damping default, while 1.2 falls outside
                // (0, 1] and is ignored.
                if (t > 0.0 && t <= 1.0) this.joinSelDampingFactor = t;
            } catch (NumberFormatException ignore) {}
        }

        String filterDampingCfg = configProperties.getProperty(config_filter_sel_damping_factor);
        if (filterDampingCfg != null) {
            try {
                double t = Double.parseDouble(filterDampingCfg);
                if (t > 0.0 && t <= 1.0) this.filterSelDampingFactor = t;
            } catch (NumberFormatException ignore) {}
        }

        String starCfg = configProperties.getProperty(config_star_semi_join_reduction);
        // Assigned only when the property exists, so without it the flag keeps whatever value the
        // object already holds.
        if (starCfg != null) this.useStarSemiJoinReduction = starCfg.equalsIgnoreCase("true");

        // Accepts greedy or dphyp after trimming, in any case. Any other value is logged and
        // leaves useDphypJoinOrder unchanged.
        String joinOrderingCfg = configProperties.getProperty(config_join_ordering);
        if (joinOrderingCfg != null) {
            String v = joinOrderingCfg.trim();
            if (v.equalsIgnoreCase("dphyp")) this.useDphypJoinOrder = true;
            else if (v.equalsIgnoreCase("greedy")) this.useDphypJoinOrder = false;
            else log.warn("Unrecognized {} value '{}' (expected greedy|dphyp); using greedy", config_join_ordering, v);
        }

        // Both cascades and cascade select the Cascades planner, and rule deselects it; unknown
        // values are logged and leave the flag unchanged. The flag still only takes effect through
        // the distributed-operations gate in isUseCascadesDistribution.
        String distPlannerCfg = configProperties.getProperty(config_distribution_planner);
        if (distPlannerCfg != null) {
            String v = distPlannerCfg.trim();
            if (v.equalsIgnoreCase("cascades") || v.equalsIgnoreCase("cascade")) {
                this.useCascadesDistribution = true;
            } else if (v.equalsIgnoreCase("rule")) {
                this.useCascadesDistribution = false;
            } else {
                log.warn("Unrecognized {} value '{}' (expected rule|cascades); using rule", config_distribution_planner, v);
            }
        }
        String bcastFactorCfg = configProperties.getProperty(config_cascades_broadcast_factor);
        if (bcastFactorCfg != null) {
            try {
                this.cascadesBroadcastFactor = Double.parseDouble(bcastFactorCfg);
            } catch (NumberFormatException ignore) {}
        }
        String bcastThresholdCfg = configProperties.getProperty(config_cascades_broadcast_threshold);
        if (bcastThresholdCfg != null) {
            try {
                this.cascadesBroadcastThresholdRows = Long.parseLong(bcastThresholdCfg);
            } catch (NumberFormatException ignore) {}
        }

        String diagMetaCfg = configProperties.getProperty(config_diagnose_metadata);
        // These three flags are assigned only when present, and an explicit value other than true
        // sets them to false.
        if (diagMetaCfg != null) this.diagnoseMetadata = diagMetaCfg.equalsIgnoreCase("true");
        String noStatsCfg = configProperties.getProperty(config_no_stats);
        if (noStatsCfg != null) this.noStats = noStatsCfg.equalsIgnoreCase("true");
        String autoStatsCfg = configProperties.getProperty(config_automatic_stats);
        // Unlike the flags above, automatic statistics is reset for each statement: an absent
        // property means false.
        this.automaticStats = autoStatsCfg != null && autoStatsCfg.equalsIgnoreCase("true");
        // Minimum rows and stale percentage are reset to 1,000,000 and 50.0 before their
        // properties are read. A negative or unparsable property therefore leaves these defaults,
        // not an earlier statement's value.
        this.automaticStatsMinRows = 1_000_000L;
        String autoStatsMinRowsCfg = configProperties.getProperty(config_automatic_stats_min_rows);
        if (autoStatsMinRowsCfg != null) {
            try {
                long t = Long.parseLong(autoStatsMinRowsCfg);
                if (t >= 0) this.automaticStatsMinRows = t;
            } catch (NumberFormatException ignore) {}
        }
        this.automaticStatsStalePct = 50.0;
        String autoStatsStalePctCfg = configProperties.getProperty(config_automatic_stats_stale_pct);
        if (autoStatsStalePctCfg != null) {
            try {
                double t = Double.parseDouble(autoStatsStalePctCfg);
                if (t >= 0.0) this.automaticStatsStalePct = t;
            } catch (NumberFormatException ignore) {}
        }
        String tracePlanCfg = configProperties.getProperty(config_trace_plan);
        if (tracePlanCfg != null) this.tracePlan = tracePlanCfg.equalsIgnoreCase("true");

        String normJoinGraphCfg = configProperties.getProperty(config_normalize_join_graph);
        // Normalization starts true on the field, and only a present property changes it: any
        // value other than true turns it off.
        if (normJoinGraphCfg != null) this.normalizeJoinGraph = normJoinGraphCfg.equalsIgnoreCase("true");
        String transitiveJoinPredCfg = configProperties.getProperty(config_transitive_join_predicates);
        if (transitiveJoinPredCfg != null) this.transitiveJoinPredicates = transitiveJoinPredCfg.equalsIgnoreCase("true");

        // Plan caching needs a cache size from 1 to 1,000,000. An absent property gives 0 and
        // disables it, 500 enables it, and 2000000 disables it. The value goes through
        // Integer.parseInt, so non-numeric text throws out of setQuery.
        int cacheSize = 0;
        String plan_cache_size = configProperties.getProperty(config_query_plan_cache_size);
        if (plan_cache_size != null) {
            cacheSize = Integer.parseInt(plan_cache_size);
        }
        this.planCachingEnabled = cacheSize >= 1
                && cacheSize <= 1_000_000;

        String distributedOps = configProperties.getProperty(config_enable_distributed_ops);
        String confSemiJoins = configProperties.getProperty(config_enable_semi_joins);

        this.distributedOpsEnabled = distributedOps != null && distributedOps.equalsIgnoreCase("true");
        // Native semi- and anti-joins use the opposite default to distributed operations: allowed
        // when the property is absent or true, disabled for any other value such as no.
        this.allowNativeSemiJoin = confSemiJoins == null || confSemiJoins.equalsIgnoreCase("true");

        String confAntiJoins = configProperties.getProperty(config_enable_anti_joins);
        this.allowNativeAntiJoin = confAntiJoins == null || confAntiJoins.equalsIgnoreCase("true");

        String confPrfs = configProperties.getProperty(config_procedure_return_final_select);
        // Returning the final select of a procedure follows the same absent-or-true rule.
        this.procedureReturnFinalSelect = confPrfs == null || confPrfs.equalsIgnoreCase("true");

        String confFielReordering = configProperties.getProperty(config_enable_field_reordering);
        // Only the exact value false, in any case, disables field reordering; other values leave
        // it allowed.
        this.noFieldReorder = confFielReordering != null && confFielReordering.equalsIgnoreCase("false");

        this.containsAsOf = false;
        this.partialDistinctEnabled = true; // enable partial distinct optimization by default for now
        this.setSplitAggregates(false);
        this.setEnableJoinValidation(false);
        this.isQueryResultCachable = false; // set to true only when the query qualifies for caching
        this.isSSQOptEnabled = true; //by default SSQ opt should be enabled
        this.buildPKAfterAggregate = false;
        this.setJoinOrderOptimizationEnabled(false);
        // An absent cache TTL gives 0; a present value must parse as an int, or initDefaults
        // throws.
        int cacheTTL = 0; // default query cache TTL
        String query_cache_ttl = configProperties.getProperty(config_enable_query_cache_ttl);
        if (query_cache_ttl != null) {
            cacheTTL = Integer.parseInt(query_cache_ttl);
        }
        this.setQueryCacheTTL(cacheTTL);

        this.tempSchemaName = "sys_sql_temp"; // default temp schema
        String sql_force_binary_joins = configProperties.getProperty(config_sql_force_binary_joins);
        forceBinaryJoins = sql_force_binary_joins != null && sql_force_binary_joins.equalsIgnoreCase("true");
        String sql_force_binary_set_ops = configProperties.getProperty(config_sql_force_binary_set_ops);
        forceBinarySetOps = sql_force_binary_set_ops != null && sql_force_binary_set_ops.equalsIgnoreCase("true");

        // The rank count comes from counting rankN.host keys; getNumShards multiplies it by the
        // tom count set next.
        int numRanks = getNumRanksFromConfig(configProperties);
        this.setNumRanks(numRanks);

        String toms = configProperties.getProperty(config_toms_per_rank);
        // No default: a missing toms_per_rank property makes Integer.parseInt throw
        // NumberFormatException, which aborts setQuery.
        this.setNumToms(Integer.parseInt(toms));

        int view_level = 16;
        String viewNestingLevels = configProperties.getProperty(config_sql_max_view_nesting_levels);
        if (viewNestingLevels != null)
            view_level = Integer.parseInt(viewNestingLevels);
        this.setMaxViewNestingLevels(view_level);

        // No default here either: default_ttl must be present and numeric, or Integer.parseInt
        // throws.
        this.setDefault_ttl(Integer.parseInt(configProperties.getProperty(config_default_ttl)));
        // A fresh list for each statement, which initHints appends every recognised hint to.
        this.queryHints = new ArrayList<>();
        this.diskCacheEnabled = false;
        // Disk caching counts as enabled when any property whose name starts with tier.disk and
        // ends with path has a non-empty value. For example, a key tier.disk0.path holding a
        // directory turns it on, while the same key with an empty value does not.
        List<String> diskTiers = configProperties.stringPropertyNames().stream()
                .filter(p -> p.startsWith("tier.disk") && p.endsWith("path"))
                .collect(Collectors.toList());
        for (String diskTierPath : diskTiers) {
            if (configProperties.get(diskTierPath).toString().length() > 0) {
                this.diskCacheEnabled = true;
                break;
            }
        }
        // Recreated for each statement, so options parsed from an earlier statement's hints are
        // dropped.
        this.aggregateHintOptions = new HashMap<>();
        this.joinHintOptions = new HashMap<>();
        this.projectionHintOptions = new HashMap<>();
        this.queryGraphHintOptions = new HashMap<>();
        this.updateHintOptions = new HashMap<>();
    }

    /**
     * Count number of ranks from the config file by counting number of rankX.host, starting at rank1.
     * This assumes that rank numbers are consecutive.
     * @return Number of ranks.
     */
    private int getNumRanksFromConfig(Properties configProperties) {
        int numRanks = 0;
        while (true) {
            // Probes rank1.host, rank2.host and so on, stopping at the first missing key. With
            // rank1, rank2 and rank4 defined the count is 2; with no rank1 it is 0, which makes
            // getNumShards 0.
            String key = "rank" + (numRanks + 1) + ".host";
            if (configProperties.getProperty(key) == null) {
                break;
            }
            numRanks++;
        }

        return numRanks;
    }

    /**
     * Returns the list itself rather than a copy. Each entry is one hint match wrapped in its own
     * block comment with a space on each side.
     */
    public List<String> getQueryHints() {
        return queryHints;
    }

    public Map<String, String> getAggregateHintOptions() {
        return aggregateHintOptions;
    }

    public Map<String, String> getJoinHintOptions() {
        return joinHintOptions;
    }

    public Map<String, String> getProjectionHintOptions() {
        return projectionHintOptions;
    }

    public Map<String, String> getQueryGraphHintOptions() {
        return queryGraphHintOptions;
    }

    public Map<String, String> getUpdateHintOptions() {
        return updateHintOptions;
    }

    // tokens are read as key, value pairs; a trailing key without a value is ignored
    private void initializeEndpointHints(String[] tokens, Map<String, String> options) {
        // Pairs tokens by position and trims both sides: a, 1, b, 2 gives {a=1, b=2}. A repeated
        // key keeps the later value, because put replaces it.
        for (int i = 0; i < tokens.length; i += 2) {
            if (i + 1 < tokens.length) {
                options.put(tokens[i].trim(), tokens[i + 1].trim());
            }
        }
    }

    /**
     * Parses the KI_HINT_ hints found in the block comments of the query.
     */
    void initHints()
            throws org.apache.calcite.parser.ParseException
    {
        // Scans every block comment in query. Bodies starting with a plus sign are skipped. In the
        // others, each prefixed name with its optional argument is recorded and then applied
        // through the switch, so a later hint in the text overrides an earlier one for the same
        // flag.
        Matcher matcher = hintBlockPattern.matcher(query);

        while (matcher.find()) {
            String hintsBlock = matcher.group(1).trim();
                    
            // Group 1 is the hint name, and group 2 is its argument including the parentheses:
            // KI_HINT_CHUNK_SIZE( 2M ) gives KI_HINT_CHUNK_SIZE and ( 2M ). An argument ends at
            // the first closing parenthesis, so it cannot contain one. Empty parentheses do not
            // match as an argument and leave group 2 null.
            Pattern individualHintPattern =
                    Pattern.compile("(" + Pattern.quote(Hints_KI_HINT_) + "[a-zA-Z_]+)\\b\\s*(\\(\\s*[^)]+\\s*\\))?",
                            Pattern.CASE_INSENSITIVE);
            Matcher genericMatcher = individualHintPattern.matcher(hintsBlock);

            // The plus test runs on the trimmed body, so a comment whose body begins with a plus
            // after spaces is skipped as well.
            if (!hintsBlock.startsWith("+")) {

                // Check each hint const corresponds to a valid hint
                while (genericMatcher.find()) {
                    log.debug("Found match:" + genericMatcher.group());

                    // Upper-cased so the switch, whose case labels are upper-case constants, also
                    // matches hints written in lower case.
                    String hintName  = genericMatcher.group(1).toUpperCase();

                    // Every hint except COMPARABLE_EXPLAIN is echoed into queryHints, argument
                    // included, even when the switch below does not know its name.
                    if (!hintName.isEmpty() && !hintName.equalsIgnoreCase(Hints.KI_HINT_COMPARABLE_EXPLAIN))
                        queryHints.add(" /* " + genericMatcher.group() + " */ ");
                    // There is no default case, so names the switch does not list are recorded but
                    // change no setting.
                    switch (hintName) {
                        case Hints.KI_HINT_COST_BASED_OPTIMIZATION:
                            costOptEnabled = true;
                            break;
                        case Hints.KI_HINT_KEEP_TEMP_TABLES:
                            keepTempTables = true;
                            break;
                        case Hints.KI_HINT_DISABLE_TEXT_INDEX_OPTIONS:
                            disableTextIndexOptions = true;
                            break;
                        case Hints.KI_HINT_CASCADE_DROP_DEPENDENCIES:
                            cascadeDropDeps = true;
                            break;
                        case Hints.KI_HINT_GROUP_BY_FORCE_REPLICATED:
                            groupbyForceReplicated = true;
                            break;
                        case Hints.KI_HINT_GROUP_BY_PK:
                            buildPKAfterAggregate = true;
                            break;
                        case Hints.KI_HINT_NO_PARALLEL_EXECUTION:
                            parallelOptEnabled = false;
                            break;
                        // The JOINS and OPERATIONS spellings set the same flag.
                        case Hints.KI_HINT_DISTRIBUTED_JOINS:
                        case Hints.KI_HINT_DISTRIBUTED_OPS:
                            distributedOpsEnabled = true;
                            break;
                        case Hints.KI_HINT_NO_DISTRIBUTED_OPS:
                        case Hints.KI_HINT_NO_DISTRIBUTED_JOINS:
                            distributedOpsEnabled = false;
                            break;
                        case Hints.KI_HINT_NO_PARTIAL_DISTINCT:
                            partialDistinctEnabled = false;
                            break;
                        case Hints.KI_HINT_SPLIT_AGGREGATES:
                            setSplitAggregates(true);
                            break;
                        case Hints.KI_HINT_NO_JOIN_VALIDATIONS:
                            setEnableJoinValidation(false);
                            break;
                        case Hints.KI_HINT_JOIN_VALIDATIONS:
                            setEnableJoinValidation(true);
                            break;
                        // Turns off plan caching only; result caching is left alone, unlike with
                        // the plan_cache endpoint option.
                        case Hints.KI_HINT_NO_PLAN_CACHE: planCachingEnabled = false; break;
                        // DONT_COMBINE sets both force-binary flags at once.
                        case Hints.KI_HINT_DONT_COMBINE:
                            forceBinarySetOps = true;
                            forceBinaryJoins = true;
                            break;
                        case Hints.KI_HINT_FORCE_JOIN_ORDER: forceJoinOrder = true;
                            break;
                        case Hints.KI_HINT_JOIN_ORDERING: {
                            String arg = genericMatcher.group(2);
                            // Parentheses and all whitespace are removed before comparing, so (
                            // DPhyp ) selects DPhyp. An unknown or missing argument leaves the
                            // value that configuration set.
                            String v = (arg == null) ? "" : arg.replaceAll("[()\\s]", "");
                            if (v.equalsIgnoreCase("dphyp"))       useDphypJoinOrder = true;
                            else if (v.equalsIgnoreCase("greedy")) useDphypJoinOrder = false;
                            /* empty arg: accept-only, leave default */
                            break;
                        }
                        case Hints.KI_HINT_DISTRIBUTION_PLANNER: {
                            String arg = genericMatcher.group(2);
                            // Handles its argument the same way as JOIN_ORDERING; cascade and
                            // cascades are synonyms.
                            String v = (arg == null) ? "" : arg.replaceAll("[()\\s]", "");
                            if (v.equalsIgnoreCase("cascades") || v.equalsIgnoreCase("cascade"))
                                useCascadesDistribution = true;
                            else if (v.equalsIgnoreCase("rule"))
                                useCascadesDistribution = false;
                            /* empty arg: accept-only, leave default */
                            break;
                        }
                        case Hints.KI_HINT_DIAGNOSE_METADATA: diagnoseMetadata = true; break;
                        case Hints.KI_HINT_NO_STATS:         noStats        = true; break;
                        case Hints.KI_HINT_REGENERATE_DEFINITION:
                            regenerateDefinition = hintBooleanArg(genericMatcher.group(2), true);
                            break;
                        case Hints.KI_HINT_TRACE_PLAN: tracePlan = true; break;
                        // This hint can only switch normalization on; turning it off needs
                        // sql.normalize_join_graph set to something other than true.
                        case Hints.KI_HINT_NORMALIZE_JOIN_GRAPH: normalizeJoinGraph = true; break;
                        case Hints.KI_HINT_TRANSITIVE_JOIN_PREDICATES:
                            transitiveJoinPredicates = hintBooleanArg(genericMatcher.group(2), true); break;
                        case Hints.KI_HINT_NO_CONSTANT_FOLDING:
                            constantFoldingEnabled = false;
                            break;
                        case Hints.KI_HINT_NO_COST_BASED_OPTIMIZATION:
                            costOptEnabled = false;
                            break;
                        case Hints.KI_HINT_NO_RULE_BASED_OPTIMIZATION:
                            ruleOptEnabled = false;
                            break;
                        case Hints.KI_HINT_NO_LATE_MATERIALIZATION:
                            lateMaterializationEnabled = false;
                            break;
                        case Hints.KI_HINT_NO_SSQ_OPTIMIZATION:
                            isSSQOptEnabled = false;
                            break;
                        case Hints.KI_HINT_NO_QUERY_RESULT_CACHING:
                            queryCachingEnabled = false;
                            break;
                        case Hints.KI_HINT_MATERIALIZED_PAGING:
                            setMaterializedPaging(true);
                            break;
                        case Hints.KI_HINT_NO_FIELD_REORDER:
                            noFieldReorder = true;
                            break;
                        case Hints.KI_HINT_NO_HAVING_PUSHDOWN:
                            noHavingPushDown = true;
                            break;
                        case Hints.KI_HINT_NO_QUALIFY_FILTER_PUSHDOWN:
                            noQualifyFilterPushDown = true;
                            break;
                        case Hints.KI_HINT_NO_TOPN_OPTIMIZATION:
                            noTopNOptimization = true;
                            break;
                        case Hints.KI_HINT_UPDATE_ON_EXISTING_PK:
                            updateOnExistingPk = true;
                            break;
                        case Hints.KI_HINT_IGNORE_EXISTING_PK:
                            ignoreExistingPk = true;
                            break;
                        case Hints.KI_HINT_NO_VALIDATE_CHANGE:
                            validateChangeColumn = false;
                            break;
                        case Hints.KI_HINT_NO_DICT_PROJECTION:
                            preserveDictEncoding = false; // dict_encode columns must be projected.
                            break;
                        case Hints.KI_HINT_DICT_PROJECTION:
                            preserveDictEncoding = true; // dict_encode columns are not project.
                            break;
                        case Hints.KI_HINT_TRUNCATE_STRINGS:
                            truncateStrings = true;
                            break;
                        case Hints.KI_HINT_NO_CHUNK_SKIPPING:
                            chunkSkipping = false;
                            break;
                        case Hints.KI_HINT_COMPARABLE_EXPLAIN:
                            comparableExplain = true;
                            break;
                        case Hints.KI_HINT_PROJECT_MATERIALIZED_VIEW:
                            this.projectMaterializedView = true;
                            break;
                        case Hints.KI_HINT_NO_EQUIJOIN_REPLICATION:
                            setDisableReplication(true);
                            break;
                        case Hints.KI_HINT_REPL_SYNC:
                            replSync = true;
                            break;
                        case Hints.KI_HINT_REPL_SYNC_PARALLEL:
                            replSyncParallel = true;
                            break;
                        case Hints.KI_HINT_REPL_ASYNC:
                            replAsync = true;
                            break;
                        case Hints.KI_HINT_REPL_ASYNC_PARALLEL:
                            replAsyncParallel = true;
                            break;
                        case Hints.KI_HINT_REPL_NONE:
                            replNone = true;
                            break;
                        case Hints.KI_HINT_NO_JOIN_COUNT:
                            noJoinCount = true;
                            break;
                        case Hints.KI_HINT_NO_SHADOW_CUBE:
                            shadowCube = false;
                            break;

                        case Hints.KI_HINT_EXCHANGE_FIELD_TRIM:
                            // A bare hint keeps trimming on, and (false) turns it off.
                            exchangeFieldTrim = hintBooleanArg(genericMatcher.group(2), true);
                            break;

                        case Hints.KI_HINT_NO_FILE_CACHE_READ:
                            fileCacheRead = false;
                            break;
                        case Hints.KI_HINT_NO_FILE_CACHE_WRITE:
                            fileCacheWrite = false;
                            break;
                        case Hints.KI_HINT_MAX_QUERY_DIMENSIONS:
                            // Trimming runs before the parentheses are removed, so ( 30 ) is
                            // stored as " 30 " with its inner spaces kept.
                            this.maxQueryDimensions = genericMatcher.group(2).trim().replaceAll("[()]","");
                            break;
                        case Hints.KI_HINT_JOBID_PREFIX:
                            this.jobIdPrefix = genericMatcher.group(2);
                            // Drops the first and last characters, which are the parentheses, and
                            // keeps inner spaces: (job_) gives job_, while ( job_ ) gives " job_ "
                            // with spaces.
                            this.jobIdPrefix = this.jobIdPrefix.substring(1, this.jobIdPrefix.length() -1 );
                            break;
                        case Hints.KI_HINT_INDEX:
                            // Parentheses are removed, but spaces and commas inside are kept as
                            // written.
                            this.indexCols = genericMatcher.group(2).replaceAll("[()]","");
                            break;
                        case Hints.KI_HINT_CHUNK_SIZE:
                            this.chunkSize = genericMatcher.group(2);
                            this.chunkSize = this.chunkSize.replaceAll("[()]","");
                            this.chunkSize = this.chunkSize.replaceAll(" ","");
                            // Suffix expansion is plain text replacement after spaces are removed.
                            // For example, (100 k) becomes 100k and then 100000, and (2M) becomes
                            // 2000000. Every K or M in the value is replaced, not only a final
                            // one.
                            this.chunkSize = this.chunkSize.toUpperCase().replaceAll("K","000");
                            this.chunkSize = this.chunkSize.toUpperCase().replaceAll("M","000000");
                            break;
                        case Hints.KI_HINT_JOIN_TABLE_CHUNK_SIZE:
                            this.joinTableChunkSize = genericMatcher.group(2);
                            this.joinTableChunkSize = this.joinTableChunkSize.replaceAll("[()]","");
                            this.joinTableChunkSize = this.joinTableChunkSize.replaceAll(" ","");
                            // Applies the same expansion steps as CHUNK_SIZE, stored separately
                            // for join tables.
                            this.joinTableChunkSize = this.joinTableChunkSize.toUpperCase().replaceAll("K","000");
                            this.joinTableChunkSize = this.joinTableChunkSize.toUpperCase().replaceAll("M","000000");
                            break;
                        case Hints.KI_HINT_REQUEST_TIMEOUT:
                            // Parsed immediately, so a non-numeric argument throws
                            // NumberFormatException out of setQuery.
                            this.requestTimeout = Integer.parseInt(genericMatcher.group(2).replaceAll("[()]","").trim());
                            break;
                        case Hints.KI_HINT_VECTOR_SEARCH_ALGORITHM:
                            // As with MAX_QUERY_DIMENSIONS, trimming happens before the
                            // parentheses are removed, so spaces inside them stay.
                            this.vectorSearchAlgorithm = genericMatcher.group(2).trim().replaceAll("[()]","");
                            break;
                        case Hints.KI_HINT_WAL_SYNC_METHOD:
                            // The three value hints here keep the argument text as written, minus
                            // its parentheses.
                            this.walSyncFlushMethod = genericMatcher.group(2).replaceAll("[()]", "");
                            break;
                        case Hints.KI_HINT_PK_CONFLICT_PREDICATE_HIGH:
                            this.pkConflictPredicateHigher = genericMatcher.group(2).replaceAll("[()]", "");
                            break;
                        case Hints.KI_HINT_PK_CONFLICT_PREDICATE_LOW:
                            this.pkConflictPredicateLower = genericMatcher.group(2).replaceAll("[()]", "");
                            break;
                        case Hints.KI_HINT_NO_VIRTUAL_UNION:
                            noVirtualUnion = true;
                            break;
                        case Hints.KI_HINT_VIRTUAL_UNION:
                            noVirtualUnion = false;
                            break;
                        case Hints.KI_HINT_VIRTUAL_CHUNKING:
                            virtualChunking = true;
                            break;
                        case Hints.KI_HINT_NO_TRANSITIVE_SIMPLIFICATIONS:
                            transitiveSimplificationsEnabled = false;
                            break;
                        case Hints.KI_HINT_NO_SQL_TRANSITIVE_SIMPLIFICATIONS:
                            sqlTransitiveSimplificationsEnabled = false;
                            break;
                        case Hints.KI_HINT_PUSH_DOWN_AGGREGATE:
                            pushDownAggregate = true;
                            break;
                        case Hints.KI_HINT_PUSH_DOWN_MATCH_FILTER:
                            pushDownMatchFilter = true;
                            break;
                        case Hints.KI_HINT_USE_MV_SCHEMA:
                            useDfltMvSchema = true;
                            break;
                        case Hints.KI_HINT_SAVE_UDF_STATS:
                            saveUDFStats = true;
                            // saving UDF stats also turns off constant folding
                            constantFoldingEnabled = false;
                            break;
                        case Hints.KI_HINT_FAKE_ROW_COUNTS:
                            fakeRowCounts = true;
                            // Faked row counts also disable plan caching for this statement.
                            planCachingEnabled = false;
                            break;
                        case Hints.KI_HINT_WINDOW_TO_GROUPBY_JOIN:
                            useWindowToGroupByJoin = hintBooleanArg(genericMatcher.group(2), true);
                            break;
                        case Hints.KI_HINT_WINDOW_RESHARD_PLANNING:
                            useWindowReshardPlanning = hintBooleanArg(genericMatcher.group(2), true);
                            break;

                        case Hints.KI_HINT_AGGREGATE_SEMI_JOIN_REDUCTION:
                            useAggregateSemiJoinReduction = hintBooleanArg(genericMatcher.group(2), true);
                            break;
                        case Hints.KI_HINT_JOIN_OR_TO_UNION:
                            useJoinOrToUnion = hintBooleanArg(genericMatcher.group(2), true);
                            break;
                        case Hints.KI_HINT_REMOVE_DEPENDENT_GROUP_KEYS:
                            removeDependentGroupKeys = hintBooleanArg(genericMatcher.group(2), true);
                            break;
                        case Hints.KI_HINT_CASCADES_PUSH_DOWN_AGGREGATE:
                            cascadesPushDownAggregate = hintBooleanArg(genericMatcher.group(2), true);
                            break;
                        case Hints.KI_HINT_CASCADES_JOIN_COST:
                            cascadesMethodJoinCost = hintBooleanArg(genericMatcher.group(2), true);
                            break;
                        case Hints.KI_HINT_NATIVE_SEMI_JOINS:
                            // The NATIVE_SEMI_JOINS and NATIVE_ANTI_JOINS hints and their NO_
                            // forms override the configuration value in either direction.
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
                        case Hints.KI_HINT_MATERIALIZE_CTE: this.materializeCte = true; break;
                        case Hints.KI_HINT_NO_MATERIALIZE_CTE:
                            this.materializeCte = false;
                            break;
                        case Hints.KI_HINT_RECURSIVE_EXPLAIN:
                            this.recursiveExplain = true;
                            break;
                        case Hints.KI_HINT_EXPAND_DISTINCT_AGGREGATES:
                            // Expanding distinct aggregates also disables field reordering, the
                            // same pairing the expand_distinct_aggregates endpoint option applies.
                            this.expandDistinctAggregates = true;
                            this.noFieldReorder = true;
                            break;
                        case Hints.KI_HINT_GROUP_BY_SOFT_PK:
                            this.isAggResultSoftPk = true;
                            break;
                        case Hints.KI_HINT_NO_GROUP_BY_SOFT_PK:
                            this.isAggResultSoftPk = false;
                            break;
                        case Hints.KI_HINT_GROUP_BY_NO_STREAMING_ROLLUP:
                            this.streamingRollup = false;
                            break;
                        case Hints.KI_HINT_MV_REWRITE:
                            this.rewriteMv = true;
                            break;
                        case Hints.KI_HINT_AGGREGATE_ENDPOINT_OPTIONS:
                            // Handle KI_HINT_AGGREGATE_ENDPOINT_OPTIONS
                            String optionsList = genericMatcher.group(2).replaceAll("[()]", "");
                            initializeEndpointHints(optionsList.split(","), aggregateHintOptions);
                            break;
                        case Hints.KI_HINT_JOIN_ENDPOINT_OPTIONS:
                            // Handle KI_HINT_JOIN_ENDPOINT_OPTIONS
                            optionsList = genericMatcher.group(2).replaceAll("[()]", "");
                            initializeEndpointHints(optionsList.split(","), joinHintOptions);
                            break;
                        case Hints.KI_HINT_PROJECTION_ENDPOINT_OPTIONS:
                            // Handle KI_HINT_PROJECTION_ENDPOINT_OPTIONS
                            optionsList = genericMatcher.group(2).replaceAll("[()]", "");
                            initializeEndpointHints(optionsList.split(","), projectionHintOptions);
                            break;
                        case Hints.KI_HINT_QUERY_GRAPH_ENDPOINT_OPTIONS:
                            // Handle KI_HINT_QUERY_GRAPH_ENDPOINT_OPTIONS
                            optionsList = genericMatcher.group(2).replaceAll("[()]", "");
                            initializeEndpointHints(optionsList.split(","), queryGraphHintOptions);
                            break;
                        case Hints.KI_HINT_UPDATE_ENDPOINT_OPTIONS:
                            // Handle KI_HINT_UPDATE_ENDPOINT_OPTIONS
                            optionsList = genericMatcher.group(2).replaceAll("[()]", "");
                            initializeEndpointHints(optionsList.split(","), updateHintOptions);
                            break;
                        case Hints.KI_HINT_JOIN_FILTERS_MERGE:
                            this.joinFiltersMerge = hintBooleanArg(genericMatcher.group(2), true);
                            break;
                        case Hints.KI_HINT_RUNTIME_FILTERS:
                            this.runtimeFilters = hintBooleanArg(genericMatcher.group(2), true);
                            break;
                        case Hints.KI_HINT_RUNTIME_FILTER_FORCE:
                            this.runtimeFilterForce = hintBooleanArg(genericMatcher.group(2), true);
                            break;
                        case Hints.KI_HINT_RUNTIME_FILTER_MAX_VALUES:
                            if (genericMatcher.group(2) != null) {
                                try {
                                    // Out-of-range values are clamped, not rejected: (-5) becomes
                                    // 0, and a value above RuntimeFilterInjector.MAX_MAX_VALUES
                                    // becomes that maximum. Text that is not an int leaves the
                                    // current value.
                                    int v = Integer.parseInt(genericMatcher.group(2).replaceAll("[()]", "").trim());
                                    // keep the value count in [0, 19_999]
                                    this.runtimeFilterMaxValues = Math.max(0, Math.min(v, RuntimeFilterInjector.MAX_MAX_VALUES));
                                } catch (NumberFormatException ignore) {}
                            }
                            break;
                        case Hints.KI_HINT_RUNTIME_FILTER_MIN_PROBE_ROWS:
                            if (genericMatcher.group(2) != null) {
                                try {
                                    // Parsed as a double with no range check; unparsable text
                                    // keeps the default from initDefaults.
                                    this.runtimeFilterMinProbeRows = Double.parseDouble(
                                            genericMatcher.group(2).replaceAll("[()]", "").trim());
                                } catch (NumberFormatException ignore) {}
                            }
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
                        case Hints.KI_HINT_GROUPBY_COLUMN_PRUNING:
                            this.groupByColumnPruningEnabled = hintBooleanArg(genericMatcher.group(2), true);
                            break;
                        case Hints.KI_HINT_NESTED_AGGREGATE_COLOCATION:
                            this.nestedAggregateColocationEnabled = hintBooleanArg(genericMatcher.group(2), true);
                            break;
                    }
                }
            } // end if (!hintsBlock.startsWith("+"))
        }

        // Comments are removed only when no CREATE PROCEDURE header is found, so a procedure body
        // keeps them. This runs after the hint scan, so hints are read from the original text.
        Matcher createProcedureMatcher = createProcedurePattern.matcher(query);
        if (!createProcedureMatcher.find()) { // Remove /* */ style comments, shouldn't affect final select
            query = PlannerUtils.removeComments(query);
        }
    }

    /**
     * Applies request options by lower-cased key and ignores unknown keys. Boolean options go
     * through Boolean.parseBoolean, so any value other than true in any case, including yes or 1,
     * means false. The ttl, limit and offset options throw NumberFormatException for bad text.
     */
    void initEndpointHints(Map<String, String> optionsMap) {
        if (optionsMap.size() > 0) {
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
                    // Disabling the plan cache also disables result caching. If results_caching is
                    // also given, whichever entry the map iterates later writes
                    // queryCachingEnabled last.
                    case "plan_cache":
                        this.planCachingEnabled = Boolean.parseBoolean(value);
                        if (!planCachingEnabled) {
                            this.queryCachingEnabled = false; // Turn off caching if plan caching is disabled.
                        }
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
                    case "paging_table":
                    case "paging_table_ttl":
                        // The value is never read: the presence of either key turns the paging
                        // table on.
                        this.setPagingTableNeeded(true);
                        break;
                    case "current_schema":
                        this.setDefaultSchema(value);
                        break;
                    case "current_catalog":
                        // Goes through setDefaultCatalog, which turns an empty value or the
                        // reserved name into null.
                        this.setDefaultCatalog(value);
                        break;
                    case "planner_join_validations":
                        this.setEnableJoinValidation(Boolean.parseBoolean(value));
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
                        // Like export_orderby_cols and expand_distinct_aggregates below, this
                        // option ignores its value and can only switch its setting on.
                        this.recursiveExplain = true;
                        break;
                    case "export_orderby_cols":
                        this.exportOrderByCols = true;
                        break;
                    case "expand_distinct_aggregates":
                        this.expandDistinctAggregates = true;
                        this.noFieldReorder = true;
                        break;
                }
            }
        }
    }

    public int getTTL() {
        return ttl;
    }

    public String getEncoding() {
        return encoding;
    }

    public long getLimit() {
        return limit;
    }

    public boolean isExecuteFunction() {
        return isExecuteFunction;
    }

    public void setExecuteFunction(boolean isExecuteFunction) {
        this.isExecuteFunction = isExecuteFunction;
    }

    public boolean isConstantFoldingEnabled() {
        return constantFoldingEnabled;
    }

    /**
     * initDefaults resets this to false; the caller sets it through setCTAS, and while it is true
     * result caching is refused.
     */
    public boolean isCTAS() {
        return isCTAS;
    }

    public void setCTAS(boolean CTAS) {
        isCTAS = CTAS;
    }

    /**
     * A CMAS statement vetoes both result caching and GROUP BY column pruning.
     */
    public boolean isCMAS() {
        return isCMAS;
    }

    public void setCMAS(boolean CMAS) {
        this.isCMAS = CMAS;
    }

    public boolean isCTASReplicated() {
        return isCTASReplicated;
    }

    public void setCTASReplicated(boolean replicated) {
        this.isCTASReplicated = replicated;
    }

    public boolean isKeepTempTables() {
        return keepTempTables;
    }

    public boolean isDisableTextIndexOptions() {
        return disableTextIndexOptions;
    }

    public void setKeepTempTables(boolean keepTempTables) {
        this.keepTempTables = keepTempTables;
    }

    public boolean isGroupbyForceReplicated() {
        return groupbyForceReplicated;
    }

    public boolean isGroupbyBuildPK()
    {
        return buildPKAfterAggregate;
    }

    public boolean isStreamingRollupEnabled()
    {
        return streamingRollup;
    }

    public boolean isRecursiveExplain() {
        // Needs EXPLAIN without ANALYZE, plus the hint or the recursive_explain option, so EXPLAIN
        // ANALYZE with the hint gives false.
        return (isExplain && !isExplainAnalyze && recursiveExplain);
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

    public boolean isParallelOptEnabled() {
        return parallelOptEnabled;
    }

    public void setParallelOptEnabled(boolean parallelOptEnabled) {
        this.parallelOptEnabled = parallelOptEnabled;
    }

    public boolean isLateMaterializationEnabled() {
        return lateMaterializationEnabled;
    }

    public boolean isTransitiveSimplificationsEnabled() {
        return transitiveSimplificationsEnabled;
    }

    public boolean isSqlTransitiveSimplificationsEnabled() {
        return sqlTransitiveSimplificationsEnabled;
    }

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

    public boolean isUpdateOnExistingPk() {
        return updateOnExistingPk;
    }

    public boolean isIgnoreExistingPk() {
        return ignoreExistingPk;
    }

    public List<String> getPgInsertConflictColumns() {
        return pgInsertConflictColumns;
    }

    public void setPgInsertConflictColumns(List<String> columns) {
        this.pgInsertConflictColumns = columns;
    }

    public boolean isPgInsertDoNothing() {
        return pgInsertDoNothing;
    }

    public void setPgInsertDoNothing(boolean doNothing) {
        this.pgInsertDoNothing = doNothing;
    }

    /** True when the statement has a non-empty ON CONFLICT column list. */
    public boolean isPgInsertOnConflict() {
        return pgInsertConflictColumns != null && !pgInsertConflictColumns.isEmpty();
    }

    public boolean isViewOptEnabled() {
        return viewOptEnabled;
    }

    public boolean isMaterializeCte() {
        return materializeCte;
    }

    public boolean isPushDownCteFilter() {
        return pushDownCteFilter;
    }

    public boolean isQueryCachingEnabled() {
        return queryCachingEnabled;
    }

    public void setQueryCachingEnabled(boolean flag) {
        queryCachingEnabled = flag;
    }

    public boolean isPlanCachingEnabled() {
        return planCachingEnabled;
    }

    public void setPlanCachingEnabled(boolean planCaching) { planCachingEnabled = planCaching; }

    public boolean isForceBinaryJoins() {
        return forceBinaryJoins;
    }
    public void setForceBinaryJoins(boolean forceBinaryJoins) {
        this.forceBinaryJoins = forceBinaryJoins;
    }

    public boolean isForceBinarySetOps() {
        return forceBinarySetOps;
    }

    public boolean isDistributedOpsEnabled() {
        // Needs the flag plus a reason to distribute: an AS OF query, comparable explain, or more
        // than one shard. With 1 rank and 1 tom (1 shard) it is false unless AS OF or comparable
        // explain applies; with 2 ranks and 4 toms (8 shards) the flag alone decides.
        return distributedOpsEnabled &&
                (containsAsOf || isComparableExplain() || getNumShards() > 1 ); // ensure single tom tests comparable explain cost
    }

    public void setDistributedOpsEnabled(boolean distributedOpsEnabled) {
        this.distributedOpsEnabled = distributedOpsEnabled;
    }

    /**
     * One-way within a statement; initDefaults resets it to false on the next setQuery.
     */
    public void setContainsAsOf() {
        this.containsAsOf = true;
    }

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

        return virtualChunking;
    }

    public boolean isProjectMaterializedView() {
        return this.projectMaterializedView;
    }

    public boolean isQueryResultCachable() {
        // query results caching is disabled for create tables as select(CTAS)(both normal and replicated),
        // CREATE MV AS SELECT and queries using temp tables.
        return (isQueryResultCachable && !isCTAS() && !isCTASReplicated() && !isCMAS() && !isTempTableUsed());
    }

    /**
     * Stores only the candidate state; isQueryResultCachable still returns false for CTAS,
     * replicated CTAS, CMAS and temp-table statements.
     */
    public void setQueryResultCachable(boolean cachable) {
        this.isQueryResultCachable = cachable;
    }

    public boolean isSSQOptEnabled() { return isSSQOptEnabled; }

    public void setSSQOptEnabled(boolean ssqOptEnabled) { this.isSSQOptEnabled = ssqOptEnabled; }

    public boolean isValidateChangeColumn() {
        return validateChangeColumn;
    }

    public boolean isPreserveDictEncoding() { return preserveDictEncoding;  }

    public boolean isComparableExplain()
    {
        return comparableExplain;
    }

    public boolean isChunkSkipping()
    {
        return chunkSkipping;
    }

    public boolean isNoJoinCount() { return noJoinCount; }

    public boolean isShadowCubeEnabled() { return shadowCube; }

    public boolean isExchangeFieldTrimEnabled() { return exchangeFieldTrim; }

    public boolean isFileCacheReadEnabled() { return fileCacheRead; }
    public boolean isFileCacheWriteEnabled() { return fileCacheWrite; }

    public boolean isExplain() {
        return isExplain;
    }

    /**
     * initDefaults does not assign this flag; only setTemporaryTablesEnabled changes it from its
     * current value.
     */
    public boolean isTemporaryTablesEnabled() {
        return temporaryTablesEnabled;
    }

    public void setTemporaryTablesEnabled(boolean temporaryTablesEnabled) {
        this.temporaryTablesEnabled = temporaryTablesEnabled;
    }

    /**
     * Computed in initDefaults from the tier.disk path properties; there is no setter.
     */
    public boolean isDiskCacheEnabled() {
        return diskCacheEnabled;
    }

    public void setIsExplain(boolean isExplain) { this.isExplain = isExplain;}

    public String getTempSchemaName() {
        return tempSchemaName;
    }

    public void setTempSchemaName(String schemaName) {
        this.tempSchemaName = schemaName;
    }

    public String getChunkSize() {
        return chunkSize;
    }

    public String getJoinTableChunkSize() {
        return joinTableChunkSize;
    }

    public String getIndexCols() {
        return indexCols;
    }

    public String getWalSyncFlushMethod() {
        return walSyncFlushMethod;
    }
    
    public String getCursorScope() {
        return cursorScope;
    }

    public void setCursorScope(String cursorScope) {
        this.cursorScope = cursorScope;
    }

    public boolean isTempTableUsed() {
        return tempTableUsed;
    }

    public void setTempTableUsed() {
        this.tempTableUsed = true;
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

    public int getNumRanks() {
        return numRanks;
    }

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
     * Product of the rank and tom counts. It is 0 when no rank1.host key exists, which keeps
     * isDistributedOpsEnabled false unless AS OF or comparable explain applies.
     */
    public int getNumShards() { return numRanks*numToms; }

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
        return truncateStrings;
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
    public void setAuthUserName(String authUserName) {
        this.authUserName = authUserName;
    }


    public String getDefaultSchema() {
        return schemaName;
    }

    public String getDefaultCatalog() {
        return this.defaultCatalog;
    }

    public void setDefaultCatalog(String catalog) {
        // A null value, an empty value, or the reserved catalog name in any case is stored as
        // null, so getDefaultCatalog returns null for the default catalog rather than its name.
        this.defaultCatalog = (catalog == null || catalog.isEmpty() || catalog.equalsIgnoreCase("TALROTIX")) ? null : catalog;
    }

    public void setDefaultSchema(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getDefaultGraph() {
        // Falls back to a fixed graph name while none is set; setDefaultGraph(null) brings the
        // fallback back.
        if (this.graphName == null)
            return "test_graph";
        return graphName;
    }

    public void setDefaultGraph(String graphName) {
        this.graphName = graphName;
    }

    /**
     * initDefaults clears noHavingPushDown for each statement, so only KI_HINT_NO_HAVING_PUSHDOWN
     * or a metadata-only query turns push-down off.
     */
    public boolean isHavingPushDown() {
        // no having or qualify push down if it is a metadata-only query.
        return !noHavingPushDown && !isMetadataQueryOnly();
    }

    public boolean isQualifyFilterPushDown() {
        // no having or qualify push down if it is a metadata-only query.
        return !noQualifyFilterPushDown && !isMetadataQueryOnly();
    }

    public boolean isNoTopNOptimization() {
        return noTopNOptimization;
    }

    public int getRequestTimeout() { return this.requestTimeout; }

    public boolean useApproxCountDistinct() {
        return useApproxCountDistinct;
    }
    
    public boolean isCascadeDropDeps() {
        return cascadeDropDeps;
    }
    public void setCascadeDropDeps(boolean cascadeDropDeps) {
        this.cascadeDropDeps = cascadeDropDeps;
    }

    public Map<String, String> getQueryEmulationStats() { return queryEmulationStats; }
    
    public void setQueryEmulationStats(Map<String, String> queryEmulationStats) {
        // Merges into the existing map: keys already present are overwritten and all others are
        // kept.
        this.queryEmulationStats.putAll(queryEmulationStats);
    }

    public String getPkConflictPredicateLower() {
        return pkConflictPredicateLower;
    }

    public void setPkConflictPredicateLower(String pkConflictPredicateLower) {
        this.pkConflictPredicateLower = pkConflictPredicateLower;
    }

    public String getPkConflictPredicateHigher() {
        return pkConflictPredicateHigher;
    }

    public void setPkConflictPredicateHigher(String pkConflictPredicateHigher) {
        this.pkConflictPredicateHigher = pkConflictPredicateHigher;
    }

    public boolean isMaterializedPaging() {
        return materializedPaging;
    }

    public void setMaterializedPaging(boolean materializedPaging) {
        this.materializedPaging = materializedPaging;
    }

    //~ Inner Classes ----------------------------------------------------------

    public static final class Hints {

        /**
         * Each constant is a compile-time String constant, which is what lets initHints use them
         * as case labels. The value is the upper-cased text users write, and no two may be equal,
         * because duplicate case labels do not compile.
         */
        public static final String KI_HINT_KEEP_TEMP_TABLES = "KI_HINT_KEEP_TEMP_TABLES";

        public static final String KI_HINT_DISABLE_TEXT_INDEX_OPTIONS = "KI_HINT_DISABLE_TEXT_INDEX_OPTIONS";

        /**
         * Hint to drop dependent objects with CASCADE.
         */
        public static final String KI_HINT_CASCADE_DROP_DEPENDENCIES = "KI_HINT_CASCADE_DROP_DEPENDENCIES";

        public static final String KI_HINT_GROUP_BY_FORCE_REPLICATED = "KI_HINT_GROUP_BY_FORCE_REPLICATED";

        public static final String KI_HINT_GROUP_BY_PK = "KI_HINT_GROUP_BY_PK";

        public static final String KI_HINT_NO_GROUP_BY_SOFT_PK = "KI_HINT_NO_GROUP_BY_SOFT_PK";

        public static final String KI_HINT_GROUP_BY_SOFT_PK = "KI_HINT_GROUP_BY_SOFT_PK";

        /**
         * Users write KI_HINT_NO_STREAMING_ROLLUP; the constant's name differs from its value.
         */
        public static final String KI_HINT_GROUP_BY_NO_STREAMING_ROLLUP = "KI_HINT_NO_STREAMING_ROLLUP";

        public static final String KI_HINT_NO_PARALLEL_EXECUTION = "KI_HINT_NO_PARALLEL_EXECUTION";

        public static final String KI_HINT_NO_PLAN_CACHE = "KI_HINT_NO_PLAN_CACHE";

        // Hint to disable virtual union
        public static final String KI_HINT_NO_VIRTUAL_UNION = "KI_HINT_NO_VIRTUAL_UNION";

        public static final String KI_HINT_NO_CONSTANT_FOLDING = "KI_HINT_NO_CONSTANT_FOLDING";

        public static final String KI_HINT_NO_DISTRIBUTED_JOINS = "KI_HINT_NO_DISTRIBUTED_JOINS";

        /**
         * Written with OPERATIONS spelled out, although the constant is named with OPS.
         */
        public static final String KI_HINT_NO_DISTRIBUTED_OPS = "KI_HINT_NO_DISTRIBUTED_OPERATIONS";

        // hint is used to disable partial distinct optimization.
        // by default, the optimization is enabled.
        public static final String KI_HINT_NO_PARTIAL_DISTINCT = "KI_HINT_NO_PARTIAL_DISTINCT";

        // Hint to generate a group by and split out all the aggregates into individual sub-queries joined on the group by columns.
        public static final String KI_HINT_SPLIT_AGGREGATES = "KI_HINT_SPLIT_AGGREGATES";

        public static final String KI_HINT_NO_COST_BASED_OPTIMIZATION = "KI_HINT_NO_COST_BASED_OPTIMIZATION";

        public static final String KI_HINT_NO_TOPN_OPTIMIZATION = "KI_HINT_NO_TOPN_OPTIMIZATION";
        public static final String KI_HINT_NO_SSQ_OPTIMIZATION = "KI_HINT_NO_SSQ_OPTIMIZATION";
        public static final String KI_HINT_NO_QUERY_RESULT_CACHING = "KI_HINT_NO_QUERY_RESULT_CACHING";
        public static final String KI_HINT_MATERIALIZED_PAGING = "KI_HINT_MATERIALIZED_PAGING";
        public static final String KI_HINT_NO_HAVING_PUSHDOWN = "KI_HINT_NO_HAVING_PUSHDOWN";
        public static final String KI_HINT_NO_QUALIFY_FILTER_PUSHDOWN = "KI_HINT_NO_QUALIFY_FILTER_PUSHDOWN";

        // Options for handling existing PKs during INSERT or UPDATE
        public static final String KI_HINT_UPDATE_ON_EXISTING_PK = "KI_HINT_UPDATE_ON_EXISTING_PK";

        public static final String KI_HINT_IGNORE_EXISTING_PK = "KI_HINT_IGNORE_EXISTING_PK";

        // Hint to disable change set column validation
        public static final String KI_HINT_NO_VALIDATE_CHANGE = "KI_HINT_NO_VALIDATE_CHANGE";

        public static final String KI_HINT_NO_DICT_PROJECTION = "KI_HINT_NO_DICT_PROJECTION";

        public static final String KI_HINT_TRUNCATE_STRINGS = "KI_HINT_TRUNCATE_STRINGS";

        // Hint to disable chunk skipping. By default it is enabled.
        public static final String KI_HINT_NO_CHUNK_SKIPPING = "KI_HINT_NO_CHUNK_SKIPPING";

        public static final String KI_HINT_PROJECT_MATERIALIZED_VIEW = "KI_HINT_PROJECT_MATERIALIZED_VIEW";

        public static final String KI_HINT_REPL_SYNC = "KI_HINT_REPL_SYNC";
        public static final String KI_HINT_REPL_SYNC_PARALLEL = "KI_HINT_REPL_SYNC_PARALLEL";
        public static final String KI_HINT_REPL_ASYNC = "KI_HINT_REPL_ASYNC";
        public static final String KI_HINT_REPL_ASYNC_PARALLEL = "KI_HINT_REPL_ASYNC_PARALLEL";
        public static final String KI_HINT_REPL_NONE = "KI_HINT_REPL_NONE";

        // Hint to disable the automated join projection results filtering
        public static final String KI_HINT_NO_JOIN_COUNT = "KI_HINT_NO_JOIN_COUNT";
        // Hints to disable transitive simplification
        public static final String KI_HINT_NO_TRANSITIVE_SIMPLIFICATIONS = "KI_HINT_NO_TRANSITIVE_SIMPLIFICATIONS";
        public static final String KI_HINT_NO_SQL_TRANSITIVE_SIMPLIFICATIONS = "KI_HINT_NO_SQL_TRANSITIVE_SIMPLIFICATIONS";
        // Hint to disable shadow cube
        public static final String KI_HINT_NO_SHADOW_CUBE = "KI_HINT_NO_SHADOW_CUBE";
        // Hint to control exchange field trim (default true). Pass false to disable.
        public static final String KI_HINT_EXCHANGE_FIELD_TRIM = "KI_HINT_EXCHANGE_FIELD_TRIM";
        // Hint to disable file cache reads/writes
        public static final String KI_HINT_NO_FILE_CACHE_READ = "KI_HINT_NO_FILE_CACHE_READ";
        public static final String KI_HINT_NO_FILE_CACHE_WRITE = "KI_HINT_NO_FILE_CACHE_WRITE";
        public static final String KI_HINT_PUSH_DOWN_AGGREGATE = "KI_HINT_PUSH_DOWN_AGGREGATE";
        public static final String KI_HINT_PUSH_DOWN_MATCH_FILTER = "KI_HINT_PUSH_DOWN_MATCH_FILTER";
        public static final String KI_HINT_USE_MV_SCHEMA = "KI_HINT_USE_MV_SCHEMA";
        // Hint to capture per-UDF call stats
        public static final String KI_HINT_SAVE_UDF_STATS = "KI_HINT_SAVE_UDF_STATS";
        // disable native semi-join
        public static final String KI_HINT_NO_NATIVE_SEMI_JOINS = "KI_HINT_NO_NATIVE_SEMI_JOINS";
        // disable native anti-join
        public static final String KI_HINT_NO_NATIVE_ANTI_JOINS = "KI_HINT_NO_NATIVE_ANTI_JOINS";
        // Hint to show physical execution plan
        public static final String KI_HINT_RECURSIVE_EXPLAIN = "KI_HINT_RECURSIVE_EXPLAIN";
        // Hints to pass options to specific endpoints
        public static final String KI_HINT_AGGREGATE_ENDPOINT_OPTIONS = "KI_HINT_AGGREGATE_ENDPOINT_OPTIONS";
        public static final String KI_HINT_JOIN_ENDPOINT_OPTIONS = "KI_HINT_JOIN_ENDPOINT_OPTIONS";
        public static final String KI_HINT_PROJECTION_ENDPOINT_OPTIONS = "KI_HINT_PROJECTION_ENDPOINT_OPTIONS";
        public static final String KI_HINT_QUERY_GRAPH_ENDPOINT_OPTIONS = "KI_HINT_QUERY_GRAPH_ENDPOINT_OPTIONS";
        public static final String KI_HINT_UPDATE_ENDPOINT_OPTIONS = "KI_HINT_UPDATE_ENDPOINT_OPTIONS";

        // Hint to set column indexes.
        public static final String KI_HINT_INDEX = "KI_HINT_INDEX";

        // Hint to set chunk size.
        public static final String KI_HINT_CHUNK_SIZE = "KI_HINT_CHUNK_SIZE";

        // Hint to set chunk size for join tables.
        public static final String KI_HINT_JOIN_TABLE_CHUNK_SIZE = "KI_HINT_JOIN_TABLE_CHUNK_SIZE";

        // Hint to set request timeout.
        public static final String KI_HINT_REQUEST_TIMEOUT = "KI_HINT_REQUEST_TIMEOUT";

        // Hint to set vector search algorithm.
        public static final String KI_HINT_VECTOR_SEARCH_ALGORITHM = "KI_HINT_VECTOR_SEARCH_ALGORITHM";
        // wal sync method for event logger.
        public static final String KI_HINT_WAL_SYNC_METHOD = "KI_HINT_WAL_SYNC_METHOD";
        // upsert predicate to filter values higher/lower than a threshold
        public static final String KI_HINT_PK_CONFLICT_PREDICATE_HIGH = "KI_HINT_PK_CONFLICT_PREDICATE_HIGHER";
        /**
         * Both PK conflict hints are written with HIGHER and LOWER spelled out, unlike their
         * constant names, and each keeps its argument text minus parentheses.
         */
        public static final String KI_HINT_PK_CONFLICT_PREDICATE_LOW = "KI_HINT_PK_CONFLICT_PREDICATE_LOWER";

        /**
         * Bare prefix shared by the hint names; it has the same text as the private prefix the
         * outer class uses in its patterns.
         */
        public static final String KI_HINT_ = "KI_HINT_";

        // put a table into a virtual union during query decomposition
        public static final String KI_HINT_VIRTUAL_UNION = "KI_HINT_VIRTUAL_UNION";

        // hint to override query optimizer for bypassing network scans
        public static final String KI_HINT_DISTRIBUTED_JOINS = "KI_HINT_DISTRIBUTED_JOINS";

        /**
         * Written with OPERATIONS spelled out, and sets the same flag as
         * KI_HINT_DISTRIBUTED_JOINS.
         */
        public static final String KI_HINT_DISTRIBUTED_OPS = "KI_HINT_DISTRIBUTED_OPERATIONS";

        // hint to enable Calcite cost based optimization
        public static final String KI_HINT_COST_BASED_OPTIMIZATION = "KI_HINT_COST_BASED_OPTIMIZATION";

        public static final String KI_HINT_DICT_PROJECTION = "KI_HINT_DICT_PROJECTION";

        // Gate for the WINDOW-to-GroupBy-and-Join rewrite of OVER-window aggregates.
        public static final String KI_HINT_WINDOW_TO_GROUPBY_JOIN = "KI_HINT_WINDOW_TO_GROUPBY_JOIN";

        // Reshard planning for the GROUP BY+JOIN window rewrite.
        public static final String KI_HINT_WINDOW_RESHARD_PLANNING = "KI_HINT_WINDOW_RESHARD_PLANNING";

        // Gate for aggregate semi-join reduction.
        public static final String KI_HINT_AGGREGATE_SEMI_JOIN_REDUCTION = "KI_HINT_AGGREGATE_SEMI_JOIN_REDUCTION";

        // Decompose a single-table OR of equality disjuncts into a UNION ALL of point lookups. Default OFF.
        public static final String KI_HINT_JOIN_OR_TO_UNION = "KI_HINT_JOIN_OR_TO_UNION";

        // Drop a GROUP BY key functionally determined by the PK plus another surviving key.
        // On by default; pass =false to opt out.
        public static final String KI_HINT_REMOVE_DEPENDENT_GROUP_KEYS = "KI_HINT_REMOVE_DEPENDENT_GROUP_KEYS";
        public static final String KI_HINT_CASCADES_PUSH_DOWN_AGGREGATE = "KI_HINT_CASCADES_PUSH_DOWN_AGGREGATE";
        public static final String KI_HINT_CASCADES_JOIN_COST = "KI_HINT_CASCADES_JOIN_COST";
        public static final String KI_HINT_NATIVE_SEMI_JOINS = "KI_HINT_NATIVE_SEMI_JOINS";
        public static final String KI_HINT_NATIVE_ANTI_JOINS = "KI_HINT_NATIVE_ANTI_JOINS";
        public static final String KI_HINT_NO_JOIN_VALIDATIONS = "KI_HINT_NO_JOIN_VALIDATIONS";
        public static final String KI_HINT_JOIN_VALIDATIONS = "KI_HINT_JOIN_VALIDATIONS";
        /**
         * DONT_COMBINE has no NO_ form; it switches both force-binary flags on.
         */
        public static final String KI_HINT_DONT_COMBINE = "KI_HINT_DONT_COMBINE";
        public static final String KI_HINT_JOIN_FILTERS_MERGE = "KI_HINT_JOIN_FILTERS_MERGE";
        public static final String KI_HINT_RUNTIME_FILTERS = "KI_HINT_RUNTIME_FILTERS";
        /**
         * MAX_VALUES and MIN_PROBE_ROWS take a numeric argument, while the other runtime-filter
         * hints take an optional boolean one.
         */
        public static final String KI_HINT_RUNTIME_FILTER_MAX_VALUES = "KI_HINT_RUNTIME_FILTER_MAX_VALUES";
        public static final String KI_HINT_RUNTIME_FILTER_FORCE = "KI_HINT_RUNTIME_FILTER_FORCE";
        public static final String KI_HINT_RUNTIME_FILTER_MIN_PROBE_ROWS = "KI_HINT_RUNTIME_FILTER_MIN_PROBE_ROWS";
        /**
         * MAX_QUERY_DIMENSIONS and JOBID_PREFIX store their argument text rather than setting a
         * flag.
         */
        public static final String KI_HINT_MAX_QUERY_DIMENSIONS = "KI_HINT_MAX_QUERY_DIMENSIONS";
        public static final String KI_HINT_JOBID_PREFIX = "KI_HINT_JOBID_PREFIX";
        // Pull an uncorrelated CTE shared by two or more subqueries so it is computed once.
        public static final String KI_HINT_MATERIALIZE_CTE = "KI_HINT_MATERIALIZE_CTE";
        public static final String KI_HINT_NO_MATERIALIZE_CTE = "KI_HINT_NO_MATERIALIZE_CTE";
        public static final String KI_HINT_MV_REWRITE = "KI_HINT_MV_REWRITE";
        // Testing only: force executed row counts to equal the estimate (divergence 1.0)
        public static final String KI_HINT_FAKE_ROW_COUNTS = "KI_HINT_FAKE_ROW_COUNTS";
        /**
         * FORCE_JOIN_ORDER takes no argument; JOIN_ORDERING takes greedy or dphyp.
         */
        public static final String KI_HINT_FORCE_JOIN_ORDER = "KI_HINT_FORCE_JOIN_ORDER";
        public static final String KI_HINT_JOIN_ORDERING = "KI_HINT_JOIN_ORDERING";
        // KI_HINT_DISTRIBUTION_PLANNER(rule|cascades)
        public static final String KI_HINT_DISTRIBUTION_PLANNER = "KI_HINT_DISTRIBUTION_PLANNER";
        /**
         * DIAGNOSE_METADATA, NO_STATS and TRACE_PLAN only switch their flags on; configuration is
         * the only way to turn them off.
         */
        public static final String KI_HINT_DIAGNOSE_METADATA = "KI_HINT_DIAGNOSE_METADATA";
        public static final String KI_HINT_NO_STATS = "KI_HINT_NO_STATS";
        // Regenerate the CREATE VIEW/CTE definition from the (rewritten) plan instead
        // of storing the original SQL. Optional boolean arg: REGENERATE_DEFINITION (default true).
        public static final String KI_HINT_REGENERATE_DEFINITION = "KI_HINT_REGENERATE_DEFINITION";
        public static final String KI_HINT_TRACE_PLAN = "KI_HINT_TRACE_PLAN";
        public static final String KI_HINT_NORMALIZE_JOIN_GRAPH = "KI_HINT_NORMALIZE_JOIN_GRAPH";
        public static final String KI_HINT_TRANSITIVE_JOIN_PREDICATES = "KI_HINT_TRANSITIVE_JOIN_PREDICATES";

        // Boolean options follow the convention that if the optimization is turned on by default,
        // the hint disabling it is "NO_" followed by the optimization name.

        public static final String KI_HINT_NO_RULE_BASED_OPTIMIZATION = "KI_HINT_NO_RULE_BASED_OPTIMIZATION";
        public static final String KI_HINT_NO_LATE_MATERIALIZATION = "KI_HINT_NO_LATE_MATERIALIZATION";
        public static final String KI_HINT_NO_FIELD_REORDER = "KI_HINT_NO_FIELD_REORDER";

        // Hint to generate deterministic explain plan results
        public static final String KI_HINT_COMPARABLE_EXPLAIN = "KI_HINT_COMPARABLE_EXPLAIN";

        // Disable equijoin replication
        public static final String KI_HINT_NO_EQUIJOIN_REPLICATION = "KI_HINT_NO_EQUIJOIN_REPLICATION";

        // Exclude expression evaluation. Use this hint when chunking
        // should be used for results that will partially be excluded upon
        // expression evaluation
        public static final String KI_HINT_VIRTUAL_CHUNKING = "KI_HINT_VIRTUAL_CHUNKING";

        public static final String KI_HINT_EXPAND_DISTINCT_AGGREGATES = "KI_HINT_EXPAND_DISTINCT_AGGREGATES";

        // Merge graph inputs into one initial node during graph planning.
        public static final String KI_HINT_MERGE_GRAPH_INPUTS = "KI_HINT_MERGE_GRAPH_INPUTS";

        /**
         * COE and NO_COE set the flag in either direction, and because pruning is gated on it they
         * also decide whether GROUPBY_COLUMN_PRUNING can take effect.
         */
        public static final String KI_HINT_COE = "KI_HINT_COE";
        public static final String KI_HINT_NO_COE = "KI_HINT_NO_COE";
        // GROUP BY soft-PK column pruning. Default true; pass =false to opt out.
        public static final String KI_HINT_GROUPBY_COLUMN_PRUNING = "KI_HINT_GROUPBY_COLUMN_PRUNING";

        /** Nested-aggregate colocation (default true); pass =false to skip the nested GROUP BY+JOIN rewrite. */
        public static final String KI_HINT_NESTED_AGGREGATE_COLOCATION = "KI_HINT_NESTED_AGGREGATE_COLOCATION";

        /**
         * Delta-query mode; an internal hint set by the client.
         */
        public static final String KI_HINT_DELTA_QUERY = "KI_HINT_DELTA_QUERY";

        /**
         * Private constructor: the class only groups constants.
         */
        private Hints() {  }
    }
}
