/*
 * Rewrites SQL statements and relational plans for a distributed planner built on Apache Calcite,
 * in two layers that share static helpers. On the parse tree, fixUpQueryWrapper and fixUpQuery run
 * one SqlShuttle that replaces PostgreSQL catalog functions, casts, set-returning calls
 * (generate_series, unnest, _pg_expandarray, JSON each/elements) and long AND/OR chains with forms
 * the engine can plan, such as comma joins with SYSTEM.iter and scalar subqueries over catalog
 * tables; INSERT ... ON CONFLICT becomes MERGE. On the plan, preProcessRel removes subqueries and
 * decorrelates, getOptimizedRel runs a fixed sequence of Hep programs ending in optimizeJoins,
 * which fixes join order and then distribution, and postProcessRel re-optimizes subtrees stored in
 * the planner context. State is shared through that context, through PlannerSettings flags that
 * several steps read and briefly change, and through two static fields.
 */
package com.talrotix.planner;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import org.apache.calcite.parser.TalrotixParserImpl;
import org.apache.calcite.sql.JoinConditionType;
import org.apache.calcite.sql.JoinType;
import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlCharStringLiteral;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlJoin;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlUnresolvedFunction;
import org.apache.calcite.sql.fun.TalrotixSqlOperatorTable;
import org.apache.calcite.sql.fun.SqlCase;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlAbstractParserImpl;
import org.apache.calcite.sql.parser.SqlParserPos;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.IdentityHashMap;
import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.plan.hep.HepMatchOrder;
import org.apache.calcite.plan.hep.HepPlanner;
import org.apache.calcite.plan.hep.HepProgram;
import org.apache.calcite.plan.hep.HepProgramBuilder;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.plan.visualizer.RuleMatchVisualizer;
import org.apache.calcite.plan.volcano.VolcanoPlanner;
import org.apache.calcite.rel.AbstractRelNode;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.RelDistributions;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelVisitor;
import org.apache.calcite.rel.core.TableModify;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.logical.TalrotixExchange;
import org.apache.calcite.rel.logical.LogicalTableScan;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.physical.AligningExchangeLowering;
import org.apache.calcite.rel.physical.DistinctSetOpKeyLowering;
import org.apache.calcite.rel.physical.JoinCollocationLowering;
import org.apache.calcite.rel.physical.PhysicalPlacement;
import org.apache.calcite.rel.physical.ShardingTrait;
import org.apache.calcite.rel.physical.UnionAllReplicationLowering;
import org.apache.calcite.rel.rules.CoreRules;
import org.apache.calcite.rel.rules.NestedAggregateColocation;
import org.apache.calcite.rex.RexExecutor;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.rex.RexSubQuery;
import org.apache.calcite.sql.SqlBasicTypeNameSpec;
import org.apache.calcite.sql.SqlDataTypeSpec;
import org.apache.calcite.sql.SqlNumericLiteral;
import org.apache.calcite.sql.fun.SqlTrimFunction;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.Program;
import org.apache.calcite.tools.Programs;
import org.apache.calcite.tools.RuleSets;
import org.apache.calcite.util.Util;
import java.util.Map;
import org.apache.calcite.DataContexts;
import org.apache.calcite.rel.TalrotixRelValditiyChecker;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollations;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.core.CorrelationId;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.core.UncollectJson;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.logical.LogicalCorrelate;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalRepeatUnion;
import org.apache.calcite.rel.rel2sql.RelToSqlConverter;
import org.apache.calcite.rel.rules.TalrotixSemiJoinRule;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.TalrotixRexExecutorImpl;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexCorrelVariable;
import org.apache.calcite.rex.RexFieldAccess;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.dialect.CalciteSqlDialect;
import org.apache.calcite.sql2rel.RelDecorrelator;
import org.apache.calcite.sql2rel.RemoveCorrelationForUnnesttRule;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.tools.TalrotixRelBuilder;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Pair;
import java.util.LinkedHashMap;
import org.apache.calcite.rel.core.Values;
import org.apache.calcite.rel.logical.TalrotixTableFunctionScan;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rel.logical.LogicalTableModify;
import org.apache.calcite.rel.rules.FilterToMatchRule;
import org.apache.calcite.rel.rules.FixAggregateProjectFieldOrder;
import org.apache.calcite.rel.rules.TalrotixFilterAggregateTransposeRule;
import org.apache.calcite.rel.rules.TalrotixJoinGraphNormalizer;
import org.apache.calcite.rel.rules.TalrotixOrPredicateInferenceRule;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.sql.fun.SqlLibraryOperators;
import org.apache.calcite.sql2rel.RelFieldTrimmer;
import org.apache.calcite.util.GraphNodeReplacer;
import org.apache.logging.log4j.Logger;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.UUID;
import org.apache.calcite.plan.RelOptSchema;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.rules.HyperGraph;
import org.apache.calcite.rel.rules.JoinToTalrotixMultiJoinRule;
import org.apache.calcite.rel.rules.TalrotixMaterializeRemoteQueryVisitor;
import org.apache.calcite.rel.rules.TalrotixPostTrimmer;
import org.apache.calcite.rel.rules.TalrotixRules;
import org.apache.calcite.rel.rules.TalrotixStarSemiJoinReductionRule;
import org.apache.calcite.rel.rules.TalrotixTransitiveJoinPredicates;
import org.apache.calcite.rel.rules.OrListRewriteRule;
import org.apache.calcite.rex.RexOver;
import org.apache.calcite.sql.SqlExplainLevel;
import org.apache.calcite.util.JsonBuilder;
import org.apache.calcite.util.Static;
import org.apache.calcite.rel.hint.HintPredicates;
import org.apache.calcite.rel.hint.HintStrategyTable;
import org.apache.calcite.rel.hint.RelHint;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.sql.SqlAsOperator;
import org.apache.calcite.sql.SqlDelete;
import org.apache.calcite.sql.SqlInsert;
import org.apache.calcite.sql.SqlMerge;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlPgInsert;
import org.apache.calcite.sql.SqlTalrotixUpdate;
import org.apache.calcite.sql.SqlUpdate;
import org.apache.calcite.sql.SqlUtil;
import org.apache.calcite.sql.type.ArraySqlType;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.util.SqlBasicVisitor;
import org.apache.calcite.sql.util.SqlVisitor;
import org.apache.calcite.util.Litmus;
import com.midadex.protocol.ShowModelResponse;
import java.util.HashMap;
import java.util.LinkedHashSet;
import org.apache.calcite.sql.util.SqlShuttle;
import com.midadex.protocol.CreateTableExternalResponse;
import com.midadex.protocol.generate_sql_internal_response;
import java.time.Instant;
import java.util.HashSet;
import org.apache.calcite.sql.SqlDynamicParam;
import org.apache.calcite.sql.SqlInputTablesOperator;
import org.apache.calcite.sql.SqlJdbcDataTypeName;
import org.apache.calcite.sql.SqlJdbcFunctionCall;
import org.apache.calcite.sql.SqlLambda;
import org.apache.calcite.sql.SqlUnnestOperator;
import org.apache.calcite.sql.SqlUserDefinedTypeNameSpec;
import org.apache.calcite.sql.fun.SqlArrayValueConstructor;
import org.apache.calcite.sql.fun.SqlCursorConstructor;
import org.apache.calcite.sql.fun.SqlQuantifyOperator;
import org.apache.calcite.util.TimestampString;
import java.util.stream.Collectors;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.Exchange;

/**
 * All members are static; the only class-level state is the lazily built keyword cache and the
 * public enableViz switch, both shared by every caller in the JVM.
 */
public class QueryRewriteUtils {

    /**
     * When set, hepPlan and executePlan attach a RuleMatchVisualizer to each Hep planner they
     * create and write its output to a fixed log directory after findBestExp. The field is static
     * and mutable, so setting it affects concurrent planning in every thread.
     */
    public static boolean enableViz = false;

    /**
     * PostgreSQL array columns declared 1-based: conkey, confkey.
     */
    private static final Set<String> PG_ONE_BASED_ARRAY_COLUMNS =
            ImmutableSet.of("conkey", "confkey");

    // ======== pg_get_keywords ========

    /** Cached keyword rows, derived from the parser's metadata. */
    private static volatile List<Object[]> pgKeywordRowsCache = null;

    /**
     * Build (and cache) keyword rows from the parser's metadata.
     */
    private static List<Object[]> getPgKeywordRows() {
        // Fast path: the volatile field is read once into a local, so an already published list is
        // returned without taking the lock and without a second volatile read.
        List<Object[]> cached = pgKeywordRowsCache;
        if (cached != null) {
            return cached;
        }
        // Second check under the class lock: another thread may have filled the cache between the
        // unlocked read and this point, so only one thread ends up building the rows.
        synchronized (QueryRewriteUtils.class) {
            if (pgKeywordRowsCache != null) {
                return pgKeywordRowsCache;
            }
            // Rows are gathered into a new list and published only when complete, so readers of
            // the volatile field never see a partly filled list.
            List<Object[]> rows = new ArrayList<>();
            // A parser over an empty reader is enough here, because only its keyword metadata is
            // consulted and no SQL text is parsed.
            SqlAbstractParserImpl.Metadata md =
                    TalrotixParserImpl.FACTORY.getParser(new StringReader(""))
                            .getMetadata();
            // Tokens come from the parser's own token table, so the keyword list follows the
            // grammar rather than a hand-kept list.
            for (String token : md.getTokens()) {
                // Operator and punctuation tokens are skipped; only tokens that start with a
                // letter and continue with letters, digits or underscores can become keyword rows.
                if (!token.matches("[A-Za-z][A-Za-z0-9_]*")) {
                    continue;
                }
                // Identifier-shaped tokens that the parser does not treat as keywords are dropped.
                if (!md.isKeyword(token)) {
                    continue;
                }
                String catcode;
                String catdesc;
                boolean barelabel;
                // The checks run in order, so a token that is non-reserved is reported as U even
                // if it is also a reserved function name; only reserved tokens reach the T test.
                if (md.isNonReservedKeyword(token)) {
                    catcode = "U"; catdesc = "unreserved"; barelabel = true;
                } else if (md.isReservedFunctionName(token)) {
                    catcode = "T";
                    catdesc = "reserved (can be function or type name)";
                    barelabel = true;
                } else {
                    // Everything else is fully reserved; with barelabel false it is reported as
                    // requiring AS when used as a column label.
                    catcode = "R"; catdesc = "reserved"; barelabel = false;
                }
                // The bare-label text is derived from the flag, so U and T rows say "can be bare
                // label" and R rows say "requires AS".
                String baredesc = barelabel ? "can be bare label" : "requires AS";
                // Row layout is word (lower-cased), catcode, barelabel, catdesc, baredesc,
                // matching the five column names that buildPgGetKeywordsValues puts on its VALUES
                // alias.
                rows.add(new Object[]{token.toLowerCase(), catcode,
                        barelabel, catdesc, baredesc});
            }
            // Assigning the volatile field after the loop publishes the finished list; callers
            // only read it, since the same list instance is handed to every later caller.
            pgKeywordRowsCache = rows;
            return rows;
        }
    }

    // ======== to_regclass → scalar subquery over system tables ========

    /**
     * Builds a scalar subquery returning the oid of the {@code pg_class} row
     * named by {@code operand}: a literal {@code 'name'} or
     * {@code 'schema.name'}, or an expression whose value is split at run
     * time. Rows in {@code currentSchema} are preferred and at most one row
     * is returned.
     */
    private static SqlNode buildRegClassLookup(SqlNode operand, SqlParserPos pos,
                                               String currentSchema) {
        // Both aliases qualify every column reference in the generated subquery, so the names
        // pg_class and ki_schemas are never resolved against the outer query's tables.
        final String cAlias = "ki_regclass_c";
        final String nAlias = "ki_regclass_n";
        SqlNode schemaExpr = null;
        SqlNode tableExpr = null;
        // Literal operand: double quotes are removed and the name is split at the first dot during
        // planning, e.g. '"public"."orders"' gives schema 'public' and table 'orders', and 'a.b.c'
        // gives schema 'a' and table 'b.c'. Without a dot only tableExpr is set and schemaExpr
        // stays null.
        if (operand instanceof SqlCharStringLiteral) {
            String name = ((SqlCharStringLiteral) operand)
                    .getValueAs(String.class).replace("\"", "").trim();
            // indexOf finds the first dot only, so everything after it, further dots included, is
            // treated as the table name.
            int dot = name.indexOf('.');
            if (dot >= 0) {
                schemaExpr = SqlLiteral.createCharString(
                        name.substring(0, dot).trim(), pos);
                tableExpr = SqlLiteral.createCharString(
                        name.substring(dot + 1).trim(), pos);
            } else {
                tableExpr = SqlLiteral.createCharString(name, pos);
            }
        }

        // Non-literal operand: strip quotes and split the value at the dot
        // at run time.
        SqlNode hasSchema = null;
        // tableExpr is still null only for a non-literal operand (a column, parameter or
        // expression), so the split below is built as SQL and evaluated per row at run time.
        if (tableExpr == null) {
            SqlNode dotLiteral = SqlLiteral.createCharString(".", pos);
            // unquoted is TRIM(BOTH ' ' FROM REPLACE(CAST(operand AS VARCHAR), '"', '')): the same
            // quote stripping and trimming as the literal path, expressed in SQL.
            SqlNode unquoted =
                    trimBoth(SqlStdOperatorTable.REPLACE.createCall(pos,
                            castToVarchar(operand, pos),
                            SqlLiteral.createCharString("\"", pos),
                            SqlLiteral.createCharString("", pos)), pos);
            // hasSchema = POSITION('.' IN unquoted) > 0
            SqlNode dotPos = SqlStdOperatorTable.POSITION.createCall(pos, dotLiteral, unquoted);
            // POSITION returns 0 when the dot is absent, so hasSchema is true only for qualified
            // values such as 'sales.orders'.
            hasSchema = SqlStdOperatorTable.GREATER_THAN.createCall(pos, dotPos,
                    SqlLiteral.createExactNumeric("0", pos));
            // SPLIT with index 1 and 2 picks the parts before and after the dot; the same operator
            // replaces split_part elsewhere in this class. Each part is trimmed again so spaces
            // around the dot are ignored.
            schemaExpr = trimBoth(TalrotixSqlOperatorTable.SPLIT.createCall(pos, unquoted,
                    dotLiteral, SqlLiteral.createExactNumeric("1", pos)), pos);
            SqlNode afterDot = trimBoth(TalrotixSqlOperatorTable.SPLIT.createCall(pos, unquoted,
                    dotLiteral, SqlLiteral.createExactNumeric("2", pos)), pos);
            // CASE WHEN hasSchema THEN afterDot ELSE unquoted END: an unqualified value is used
            // whole as the table name, a qualified one only by its part after the dot.
            tableExpr = new SqlCase(pos, null,
                    new SqlNodeList(ImmutableList.of(hasSchema), pos),
                    new SqlNodeList(ImmutableList.of(afterDot), pos),
                    unquoted);
        }

        // Schema predicate: on the expression path it applies only when the
        // value contains a dot; for a literal only when a schema was given.
        SqlNode schemaCond;
        // The schema comparison is built once and reused by the expression and literal branches
        // below.
        SqlNode schemaMatches = SqlStdOperatorTable.EQUALS.createCall(pos,
                new SqlIdentifier(ImmutableList.of(nAlias, "schema_name"), pos),
                schemaExpr);
        // Expression path: NOT hasSchema OR schema matches, so an unqualified value matches the
        // table in any schema and the ORDER BY below decides which one wins.
        if (hasSchema != null) {
            schemaCond = SqlStdOperatorTable.OR.createCall(pos,
                    SqlStdOperatorTable.NOT.createCall(pos, hasSchema),
                    schemaMatches);
        } else if (schemaExpr instanceof SqlCharStringLiteral) {
            // Literal with a schema part: the schema must match exactly.
            schemaCond = schemaMatches;
        } else {
            // Literal without a dot: schemaExpr is null, so no schema predicate is added and the
            // table name alone selects the rows.
            schemaCond = null;
        }

        // n.oid = c.relnamespace joins each pg_class row to its schema row; the relname test is
        // ANDed on next.
        SqlNode where = SqlStdOperatorTable.EQUALS.createCall(pos,
                new SqlIdentifier(ImmutableList.of(nAlias, "oid"), pos),
                new SqlIdentifier(ImmutableList.of(cAlias, "relnamespace"), pos));
        where = SqlStdOperatorTable.AND.createCall(pos, where,
                SqlStdOperatorTable.EQUALS.createCall(pos,
                        new SqlIdentifier(ImmutableList.of(cAlias, "relname"), pos),
                        tableExpr));
        // Only added when one of the two branches above produced a schema condition.
        if (schemaCond != null) {
            where = SqlStdOperatorTable.AND.createCall(pos, where, schemaCond);
        }

        // pg_class AS ki_regclass_c, ki_catalog.ki_schemas AS ki_regclass_n
        SqlNode from = new SqlJoin(pos,
                SqlStdOperatorTable.AS.createCall(pos,
                        new SqlIdentifier("pg_class", pos),
                        new SqlIdentifier(cAlias, pos)),
                SqlLiteral.createBoolean(false, pos),
                JoinType.COMMA.symbol(pos),
                SqlStdOperatorTable.AS.createCall(pos,
                        new SqlIdentifier(
                                ImmutableList.of("ki_catalog", "ki_schemas"), pos),
                        new SqlIdentifier(nAlias, pos)),
                JoinConditionType.NONE.symbol(pos), null);

        // ORDER BY CASE WHEN n.schema_name = <current> THEN 0 ELSE 1 END:
        // prefer the current schema.
        SqlNode preferCurrent = new SqlCase(pos, null,
                new SqlNodeList(ImmutableList.of(
                        SqlStdOperatorTable.EQUALS.createCall(pos,
                                new SqlIdentifier(ImmutableList.of(nAlias, "schema_name"), pos),
                                SqlLiteral.createCharString(
                                        currentSchema == null ? "" : currentSchema, pos))), pos),
                new SqlNodeList(ImmutableList.of(
                        SqlLiteral.createExactNumeric("0", pos)), pos),
                SqlLiteral.createExactNumeric("1", pos));

        // The select list holds c.oid alone, so the subquery yields one column and can stand where
        // a scalar regclass value was written.
        SqlNodeList selectList = new SqlNodeList(pos);
        selectList.add(new SqlIdentifier(ImmutableList.of(cAlias, "oid"), pos));
        // ORDER BY the CASE ranks rows of the current schema as 0 and others as 1, and FETCH 1
        // keeps one row; e.g. 'orders' present in schemas public and sales, with sales current,
        // returns the oid of sales.orders. Among rank-1 rows the pick is not ordered further.
        return new SqlSelect(pos,
                null,
                selectList,
                from,
                where,
                null,
                null,
                null,
                null,
                new SqlNodeList(ImmutableList.of(preferCurrent), pos),
                null,
                SqlLiteral.createExactNumeric("1", pos),
                SqlNodeList.EMPTY);
    }

    // ======== _pg_expandarray rewrite ========

    /**
     * Function-name set for _pg_expandarray rewriting: bare,
     * information_schema.* and pg_catalog.* qualified forms.
     */
    private static final Set<String> PG_EXPANDARRAY_NAMES = ImmutableSet.of(
            "_pg_expandarray",
            "information_schema._pg_expandarray",
            "pg_catalog._pg_expandarray");

    /** Upper bound for the expandarray iteration ordinal. */
    private static final String EXPANDARRAY_MAX_KEYS = "32";

    /** PostgreSQL type oid of varchar. */
    private static final String VARCHAR_TYPE_OID = "1043";

    /** PostgreSQL type oid of numeric. */
    private static final String NUMERIC_TYPE_OID = "1700";

    /** Upper bound for the generate_series iteration ordinal. */
    private static final String GENERATE_SERIES_MAX_ROWS = "1024";

    /** True for {@code _pg_expandarray(x)} regardless of qualification. */
    private static boolean isExpandArrayCall(SqlNode node) {
        // Operator names are lower-cased with Locale.ROOT before the set lookup, so
        // _PG_EXPANDARRAY and Pg_Catalog._pg_expandarray both match; non-call nodes and other
        // names return false.
        return node instanceof SqlCall && PG_EXPANDARRAY_NAMES.contains(
                ((SqlCall) node).getOperator().getName().toLowerCase(Locale.ROOT));
    }

    /**
     * AST walker: returns the arg of the first _pg_expandarray call found, or
     * null.
     */
    private static SqlNode findExpandArrayArg(SqlNode node) {
        // Preorder depth-first search: a call is tested before its operands and the first match in
        // operand order wins; the result is the call's first operand, not the call itself.
        if (isExpandArrayCall(node)) {
            return ((SqlCall) node).getOperandList().get(0);
        }
        if (node instanceof SqlCall) {
            for (SqlNode operand : ((SqlCall) node).getOperandList()) {
                // Null operands, which Calcite uses for optional clauses, are skipped instead of
                // recursed into.
                SqlNode found = operand == null ? null : findExpandArrayArg(operand);
                if (found != null) {
                    return found;
                }
            }
        }
        // Identifiers, literals and node lists are treated as leaves, so a call nested inside a
        // SqlNodeList operand is not found by this search.
        return null;
    }

    /**
     * Scalar subquery yielding the name of the attribute at key position
     * {@code column} of the index {@code indexOid}.
     */
    private static SqlNode buildIndexColumnName(SqlNode indexOid, SqlNode column,
                                                SqlParserPos pos) {
        // Builds SELECT a.attname FROM pg_catalog.pg_index ix, pg_catalog.pg_attribute a WHERE
        // ix.indexrelid = indexOid AND a.attrelid = ix.indrelid AND a.attnum =
        // ARRAY_ITEM(ix.indkey, column).
        SqlNodeList selectList = new SqlNodeList(pos);
        selectList.add(new SqlIdentifier(ImmutableList.of("a", "attname"), pos));
        SqlNode from = new SqlJoin(pos,
                SqlStdOperatorTable.AS.createCall(pos,
                        new SqlIdentifier(ImmutableList.of("pg_catalog", "pg_index"), pos),
                        new SqlIdentifier("ix", pos)),
                SqlLiteral.createBoolean(false, pos),
                JoinType.COMMA.symbol(pos),
                SqlStdOperatorTable.AS.createCall(pos,
                        new SqlIdentifier(ImmutableList.of("pg_catalog", "pg_attribute"), pos),
                        new SqlIdentifier("a", pos)),
                JoinConditionType.NONE.symbol(pos),
                null);
        // ARRAY_ITEM is created as an unresolved user-defined function so it is looked up by name
        // during validation; fixUpQuery uses the same form for conkey and confkey subscripts.
        SqlNode keyAttnum = new SqlBasicCall(
                new SqlUnresolvedFunction(
                        new SqlIdentifier("ARRAY_ITEM", pos),
                        null, null, null, null,
                        SqlFunctionCategory.USER_DEFINED_FUNCTION),
                ImmutableList.of(
                        new SqlIdentifier(ImmutableList.of("ix", "indkey"), pos),
                        column),
                pos);
        // The first two conditions pin the index and the table it belongs to; the third maps key
        // position column to an attribute number through indkey.
        SqlNode where = SqlStdOperatorTable.AND.createCall(pos,
                SqlStdOperatorTable.AND.createCall(pos,
                        SqlStdOperatorTable.EQUALS.createCall(pos,
                                new SqlIdentifier(ImmutableList.of("ix", "indexrelid"), pos),
                                indexOid),
                        SqlStdOperatorTable.EQUALS.createCall(pos,
                                new SqlIdentifier(ImmutableList.of("a", "attrelid"), pos),
                                new SqlIdentifier(ImmutableList.of("ix", "indrelid"), pos))),
                SqlStdOperatorTable.EQUALS.createCall(pos,
                        new SqlIdentifier(ImmutableList.of("a", "attnum"), pos),
                        keyAttnum));
        // A plain SELECT with no grouping, ordering or limit; it is returned in place of
        // pg_get_indexdef(index, column) as a scalar subquery.
        return new SqlSelect(pos,
                null,
                selectList,
                from,
                where,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                SqlNodeList.EMPTY);
    }

    /**
     * format_type(oid, typmod): the sql_typename from ki_datatypes; with a
     * typmod above 4, varchar gets its length and numeric its precision and
     * scale appended.
     */
    private static SqlNode buildFormatType(SqlNode typeOid, SqlNode typeMod,
                                           SqlParserPos pos) {
        // Base name: SELECT sql_typename FROM ki_datatypes WHERE oid = typeOid, with unqualified
        // names resolved against ki_datatypes.
        SqlNodeList selectList = new SqlNodeList(pos);
        selectList.add(new SqlIdentifier("sql_typename", pos));
        SqlNode baseName = new SqlSelect(pos,
                null,
                selectList,
                new SqlIdentifier("ki_datatypes", pos),
                SqlStdOperatorTable.EQUALS.createCall(pos,
                        new SqlIdentifier("oid", pos), typeOid),
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                SqlNodeList.EMPTY);
        // A one-argument format_type call reaches here with typeMod null and yields only the base
        // name.
        if (typeMod == null) {
            return baseName;
        }
        // PostgreSQL typmods carry a 4-byte header offset, so typmod minus 4 is the declared
        // modifier and only typmods above 4 carry one; e.g. varchar typmod 259 gives length 255.
        SqlNode four = SqlLiteral.createExactNumeric("4", pos);
        // declared is computed once and shared by the varchar and numeric branches.
        SqlNode declared = SqlStdOperatorTable.MINUS.createCall(pos, typeMod, four);
        // A typmod of 4 or less, including the -1 used for no modifier, makes both WHEN branches
        // false and the CASE falls back to the base name.
        SqlNode hasLength = SqlStdOperatorTable.GREATER_THAN.createCall(pos, typeMod, four);
        // The oid constants are compared directly against the typeOid argument, not against the
        // looked-up name.
        SqlNode isVarchar = SqlStdOperatorTable.EQUALS.createCall(pos, typeOid,
                SqlLiteral.createExactNumeric(VARCHAR_TYPE_OID, pos));
        SqlNode isNumeric = SqlStdOperatorTable.EQUALS.createCall(pos, typeOid,
                SqlLiteral.createExactNumeric(NUMERIC_TYPE_OID, pos));
        SqlNode varcharText = concat(pos,
                SqlLiteral.createCharString("character varying(", pos),
                castToVarchar(declared, pos),
                SqlLiteral.createCharString(")", pos));
        // numeric typmod packs precision and scale as (precision << 16) | scale
        SqlNode packed = SqlLiteral.createExactNumeric("65536", pos);
        // Worked example: numeric(10,2) has typmod ((10 << 16) | 2) + 4 = 655366; declared is
        // 655362, 655362 / 65536 = 10 and 655362 mod 65536 = 2, giving "numeric(10,2)".
        SqlNode precision = SqlStdOperatorTable.DIVIDE_INTEGER.createCall(pos, declared, packed);
        // Integer division and MOD split the packed value; both are cast to VARCHAR before
        // concatenation.
        SqlNode scale = SqlStdOperatorTable.MOD.createCall(pos, declared, packed);
        SqlNode numericText = concat(pos,
                SqlLiteral.createCharString("numeric(", pos),
                castToVarchar(precision, pos),
                SqlLiteral.createCharString(",", pos),
                castToVarchar(scale, pos),
                SqlLiteral.createCharString(")", pos));
        // WHEN order is varchar then numeric; the two type tests exclude each other, so the order
        // does not change results. Any other type falls back to the base name even with a typmod.
        SqlNodeList whenList = new SqlNodeList(pos);
        SqlNodeList thenList = new SqlNodeList(pos);
        whenList.add(SqlStdOperatorTable.AND.createCall(pos, hasLength, isVarchar));
        thenList.add(varcharText);
        whenList.add(SqlStdOperatorTable.AND.createCall(pos, hasLength, isNumeric));
        thenList.add(numericText);
        // The base-name subquery is the ELSE value, so the lookup is still evaluated for types
        // that get no modifier text.
        return new SqlCase(pos, null, whenList, thenList, baseName);
    }

    /**
     * Rewrite a _pg_expandarray in the SELECT list as a join with SYSTEM.iter:
     * <pre>
     *   SELECT <items with _pg_expandarray(a) → a[ord], (_pg_expandarray(a)).n → ord>
     *   FROM src, SYSTEM.iter AS ki_expandarray (ki_xa_ord)
     *   WHERE ord >= 1 AND ord <= 32 AND ord <= ARRAY_UPPER(a, 1)
     * </pre>
     * Aliases of replaced calls are added to {@code expandedAliases}. Returns
     * null when there is no call or no FROM.
     */
    private static SqlNode expandArrayInSelect(SqlSelect select, Set<String> expandedAliases) {
        // The first call found drives the rewrite.
        SqlNode arrayArg = null;
        // The scan stops at the first select item holding a call; every _pg_expandarray call in
        // the list is later replaced with the element built from this first argument.
        for (SqlNode item : select.getSelectList()) {
            arrayArg = findExpandArrayArg(item);
            if (arrayArg != null) {
                break;
            }
        }
        // No call, or a SELECT without FROM such as SELECT _pg_expandarray(ARRAY[1]), returns null
        // so fixUpQuery goes on to the generate_series and unnest rewrites.
        if (arrayArg == null || select.getFrom() == null) {
            return null;
        }
        // Generated nodes take the SELECT's position, so errors in them point at the enclosing
        // query.
        SqlParserPos pos = select.getParserPosition();
        final String iterAlias = "ki_expandarray";
        final String iterCol = "ki_xa_ord";

        // ki_expandarray.ki_xa_ord is the iteration ordinal; the alias and column are fixed, so
        // fixUpQuery's alias handling can rely on them.
        SqlNode iterRef = new SqlIdentifier(ImmutableList.of(iterAlias, iterCol), pos);

        // from = select.getFrom(), SYSTEM.iter AS ki_expandarray (ki_xa_ord)
        SqlNode innerFrom = new SqlJoin(pos,
                select.getFrom(),
                SqlLiteral.createBoolean(false, pos),
                JoinType.COMMA.symbol(pos),
                SqlStdOperatorTable.AS.createCall(pos,
                        new SqlIdentifier(ImmutableList.of("SYSTEM", "iter"), pos),
                        new SqlIdentifier(iterAlias, pos),
                        new SqlIdentifier(iterCol, pos)),
                JoinConditionType.NONE.symbol(pos),
                null);

        // (ord >= 1 AND ord <= 32 AND ord <= ARRAY_UPPER(a, 1))
        SqlNode baseBound = SqlStdOperatorTable.AND.createCall(pos,
                SqlStdOperatorTable.GREATER_THAN_OR_EQUAL.createCall(pos,
                        iterRef, SqlLiteral.createExactNumeric("1", pos)),
                SqlStdOperatorTable.LESS_THAN_OR_EQUAL.createCall(pos,
                        iterRef, SqlLiteral.createExactNumeric(EXPANDARRAY_MAX_KEYS, pos)));
        // Ordinals from 1 through the smaller of 32 and ARRAY_UPPER(a, 1) survive; e.g. a
        // three-element array gives ordinals 1, 2 and 3, and a 40-element array is cut at 32.
        SqlNode arrayBound = SqlStdOperatorTable.AND.createCall(pos,
                baseBound,
                SqlStdOperatorTable.LESS_THAN_OR_EQUAL.createCall(pos,
                        iterRef,
                        new SqlBasicCall(
                                new SqlUnresolvedFunction(
                                        new SqlIdentifier("ARRAY_UPPER", pos),
                                        null, null, null, null,
                                        SqlFunctionCategory.USER_DEFINED_FUNCTION),
                                ImmutableList.of(arrayArg,
                                        SqlLiteral.createExactNumeric("1", pos)),
                                pos)));
        // The original WHERE is kept and ANDed with the bound, so source filters still apply to
        // each expanded row.
        SqlNode innerWhere = select.getWhere() == null
                ? arrayBound
                : SqlStdOperatorTable.AND.createCall(pos, select.getWhere(), arrayBound);

        // ITEM(a, ord) is the a[ord] subscript; since ordinals start at 1 after the bound, element
        // 1 is the first array element.
        SqlNode aElemRef = SqlStdOperatorTable.ITEM.createCall(pos, arrayArg, iterRef);
        SqlNodeList newSelectList = new SqlNodeList(pos);
        // Each item is rewritten separately; aliases of replaced calls land in expandedAliases,
        // which fixUpQuery reads when it meets alias.x or alias.n references.
        for (SqlNode item : select.getSelectList()) {
            newSelectList.add(replaceExpandArray(item, aElemRef, iterRef, expandedAliases));
        }

        // The rewritten SELECT gets the joined FROM and bounded WHERE; grouping, having, windows,
        // ordering, offset and fetch are passed through unchanged.
        return new SqlSelect(pos,
                null,
                newSelectList,
                innerFrom,
                innerWhere,
                select.getGroup(),
                select.getHaving(),
                select.getWindowList(),
                select.getOrderList(),
                select.getOffset(),
                select.getFetch(),
                SqlNodeList.EMPTY);
    }

    /**
     * Replace {@code _pg_expandarray(x)} with {@code element}, and
     * {@code (_pg_expandarray(x)).n} with {@code ordinal}; aliases of
     * replaced calls are added to {@code expandedAliases}.
     */
    private static SqlNode replaceExpandArray(SqlNode node, SqlNode element, SqlNode ordinal,
                                              Set<String> expandedAliases) {
        // A null operand stays null so optional operand slots keep their position.
        if (node == null) {
            return null;
        }
        // _pg_expandarray(x) AS alias: record the alias, keep it on the element.
        if (node.getKind() == SqlKind.AS && node instanceof SqlCall) {
            // _pg_expandarray(x) AS k becomes element AS k, and k is recorded lower-cased so later
            // k.x and k.n references can be resolved by fixUpQuery.
            SqlCall as = (SqlCall) node;
            SqlNode target = as.getOperandList().get(0);
            // Only a simple identifier alias is recorded; other AS forms fall through to the
            // general call rebuild.
            if (isExpandArrayCall(target) && as.getOperandList().get(1) instanceof SqlIdentifier) {
                expandedAliases.add(((SqlIdentifier) as.getOperandList().get(1))
                        .getSimple().toLowerCase(Locale.ROOT));
                return SqlStdOperatorTable.AS.createCall(as.getParserPosition(), element,
                        as.getOperandList().get(1));
            }
        }
        // A bare call becomes the element reference.
        if (isExpandArrayCall(node)) {
            return element;
        }
        // (_pg_expandarray(x)).n yields the ordinal and any other field, such as .x, yields the
        // element.
        if (node instanceof SqlCall && node.getKind() == SqlKind.DOT) {
            SqlCall dot = (SqlCall) node;
            if (isExpandArrayCall(dot.getOperandList().get(0))) {
                // (_pg_expandarray(v)).n → ordinal; any other field → element.
                return fieldIsOrdinal(dot.getOperandList().get(1))
                        ? ordinal
                        : element;
            }
        }
        // Other calls are rebuilt through their operator with replaced operands even when nothing
        // inside changed, so the result is a new tree that shares only leaf nodes with the input.
        if (node instanceof SqlCall) {
            SqlCall call = (SqlCall) node;
            List<SqlNode> newOps = new ArrayList<>();
            for (SqlNode operand : call.getOperandList()) {
                newOps.add(replaceExpandArray(operand, element, ordinal, expandedAliases));
            }
            // createCall re-creates the call with the original position; any function quantifier
            // on the original call is not passed.
            return call.getOperator().createCall(call.getParserPosition(), newOps);
        }
        // Identifiers, literals and node lists are returned as they are.
        return node;
    }

    // ======== generate_series rewrite ========

    private static boolean isGenerateSeriesCall(SqlNode node) {
        // Matches the unqualified name case-insensitively and needs at least start and stop; a
        // third step operand is accepted but not read by either rewrite.
        return node instanceof SqlCall
                && ((SqlCall) node).getOperator().getName().equalsIgnoreCase("GENERATE_SERIES")
                && ((SqlCall) node).getOperandList().size() >= 2;
    }

    /**
     * Same preorder search as findExpandArrayArg, but the matching call itself is returned so both
     * start and stop can be read.
     */
    private static SqlCall findGenerateSeriesCall(SqlNode node) {
        if (isGenerateSeriesCall(node)) {
            return (SqlCall) node;
        }
        if (node instanceof SqlCall) {
            for (SqlNode operand : ((SqlCall) node).getOperandList()) {
                SqlCall found = operand == null ? null : findGenerateSeriesCall(operand);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Rewrite a generate_series(a, b) in the SELECT list as a join with
     * SYSTEM.iter:
     * <pre>
     *   SELECT <items with generate_series(a, b) → a + ord>
     *   FROM src, SYSTEM.iter AS ki_genseries (ki_gs_ord)
     *   WHERE ord < 1024 AND a + ord <= b
     * </pre>
     * Operands after the second are ignored. Returns null when there is no
     * call or no FROM.
     */
    private static SqlNode generateSeriesInSelect(SqlSelect select) {
        // Only the first generate_series found in the select list drives the rewrite.
        SqlCall gs = null;
        for (SqlNode item : select.getSelectList()) {
            gs = findGenerateSeriesCall(item);
            if (gs != null) {
                break;
            }
        }
        // No call, or a SELECT without FROM, returns null; fixUpQuery then tries the unnest
        // rewrite.
        if (gs == null || select.getFrom() == null) {
            return null;
        }
        SqlParserPos pos = select.getParserPosition();
        final String iterAlias = "ki_genseries";
        final String iterCol = "ki_gs_ord";

        // The iteration ordinal acts as the offset from start.
        SqlNode iterRef = new SqlIdentifier(ImmutableList.of(iterAlias, iterCol), pos);
        // Operands are reused as they are in both the value and the bound, so they are evaluated
        // per row of the join.
        SqlNode aOp = gs.getOperandList().get(0);
        SqlNode bOp = gs.getOperandList().get(1);
        // Series value at this ordinal: a + ordinal.
        SqlNode rowVal = SqlStdOperatorTable.PLUS.createCall(pos,
                aOp, iterRef);

        // Comma join of the original FROM with SYSTEM.iter: every source row is paired with every
        // ordinal before the bound filters them.
        SqlNode innerFrom = new SqlJoin(pos,
                select.getFrom(),
                SqlLiteral.createBoolean(false, pos),
                JoinType.COMMA.symbol(pos),
                SqlStdOperatorTable.AS.createCall(pos,
                        new SqlIdentifier(ImmutableList.of("SYSTEM", "iter"), pos),
                        new SqlIdentifier(iterAlias, pos),
                        new SqlIdentifier(iterCol, pos)),
                JoinConditionType.NONE.symbol(pos),
                null);

        // (ORDINAL < 1024 AND value <= b)
        SqlNode bound = SqlStdOperatorTable.AND.createCall(pos,
                SqlStdOperatorTable.LESS_THAN.createCall(pos,
                        iterRef, SqlLiteral.createExactNumeric(GENERATE_SERIES_MAX_ROWS, pos)),
                SqlStdOperatorTable.LESS_THAN_OR_EQUAL.createCall(pos,
                        rowVal, bOp));
        // Worked example: generate_series(3, 5) keeps a + ord while ord < 1024 and a + ord <= 5,
        // so an ordinal of 0 gives 3 and ordinal 3 gives 6, which is filtered out.
        SqlNode innerWhere = select.getWhere() == null
                ? bound
                : SqlStdOperatorTable.AND.createCall(pos, select.getWhere(), bound);

        // Every generate_series call in the list is replaced by the same value expression built
        // from the first call.
        SqlNodeList newSelectList = new SqlNodeList(pos);
        for (SqlNode item : select.getSelectList()) {
            newSelectList.add(replaceGenerateSeries(item, rowVal));
        }

        // Only FROM and WHERE change; the remaining clauses are passed through.
        return new SqlSelect(pos,
                null,
                newSelectList,
                innerFrom,
                innerWhere,
                select.getGroup(),
                select.getHaving(),
                select.getWindowList(),
                select.getOrderList(),
                select.getOffset(),
                select.getFetch(),
                SqlNodeList.EMPTY);
    }

    // ======== unnest ========

    /**
     * True for a plain 1-arg OTHER_FUNCTION call named {@code unnest} or
     * {@code pg_catalog.unnest}.
     */
    private static boolean isPlainUnnestCall(SqlNode node) {
        // Only OTHER_FUNCTION calls qualify, so the standard UNNEST operator, which fixUpQuery
        // maps separately, is not matched; the name is compared whole, so only unqualified and
        // pg_catalog-qualified forms count.
        return node instanceof SqlCall
                && node.getKind() == SqlKind.OTHER_FUNCTION
                && ((SqlCall) node).getOperandList().size() == 1
                && (((SqlCall) node).getOperator().getName().equalsIgnoreCase("unnest")
                || ((SqlCall) node).getOperator().getName().equalsIgnoreCase("pg_catalog.unnest"));
    }

    /**
     * Preorder search returning the first plain unnest call in operand order.
     */
    private static SqlCall findUnnestCall(SqlNode node) {
        if (isPlainUnnestCall(node)) {
            return (SqlCall) node;
        }
        if (node instanceof SqlCall) {
            for (SqlNode operand : ((SqlCall) node).getOperandList()) {
                SqlCall found = operand == null ? null : findUnnestCall(operand);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }


  /** Unnests JSON array if UNNEST present in SELECT */
  private static SqlNode unnestInSelect(SqlSelect sqlNode) {
    // The first select item containing an unnest call decides the rewrite.
    SqlCall unnestColumn = null;
    for(SqlNode item : sqlNode.getSelectList()) {
      unnestColumn = findUnnestCall(item);
      if (unnestColumn != null) break;
    }

    // Requires a FROM clause; without one the method returns null and the SELECT is left to the
    // standard handling.
    if (unnestColumn != null && sqlNode.getFrom() != null) {
      SqlParserPos pos = sqlNode.getParserPosition();
      // The UNNEST_JSON_ARRAY call is aliased ki_unnest_src with one column ki_unnest_val, and
      // each plain unnest call in the list becomes a reference to that column.
      final String ALIAS = "ki_unnest_src";
      final String COL_NAME = "ki_unnest_val";
      SqlNode unnestElement = new SqlIdentifier(ImmutableList.of(ALIAS, COL_NAME), pos);

      // Only the first operand of the first call is unnested; other unnest calls in the list are
      // replaced by the same column.
      SqlNode asExpr1 = SqlStdOperatorTable.AS.createCall(
          pos,
          TalrotixSqlOperatorTable.UNNEST_JSON_ARRAY.createCall(pos, unnestColumn.getOperandList().get(0)),
          new SqlIdentifier(ALIAS, pos),
          new SqlIdentifier(COL_NAME, pos));
      // Comma join of the original FROM with the unnest source, so each source row is paired with
      // the elements produced for it.
      SqlNode from = new SqlJoin(
          pos,
          sqlNode.getFrom(),
          SqlLiteral.createBoolean(false, pos),
          JoinType.COMMA.symbol(pos),
          asExpr1,
          JoinConditionType.NONE.symbol(pos),
          null);
      // Each select item is rewritten independently by replaceUnnest.
      SqlNodeList newSelectList = new SqlNodeList(pos);
      for(SqlNode item : sqlNode.getSelectList()) {
        newSelectList.add(replaceUnnest(item, unnestElement));
      }
      // WHERE and the later clauses are passed through unchanged.
      return new SqlSelect(
          pos,
          null,
          newSelectList,
          from,
          sqlNode.getWhere(),
          sqlNode.getGroup(),
          sqlNode.getHaving(),
          sqlNode.getWindowList(),
          sqlNode.getOrderList(),
          sqlNode.getOffset(),
          sqlNode.getFetch(),
          SqlNodeList.EMPTY);
    }
    // Returning null tells fixUpQuery that nothing was rewritten.
    return null;
  }

  /**
   * A null operand stays null.
   */
  private static SqlNode replaceUnnest(SqlNode node, SqlNode replacement) {
    if (node == null) return null;
    // A matching call is replaced whole; its operands are not visited.
    if (isPlainUnnestCall(node)) return replacement;
    // Other calls are rebuilt with rewritten operands even when nothing changed.
    if (node instanceof SqlCall) {
      SqlCall call = (SqlCall) node;
      List<SqlNode> newOps = new ArrayList<>();
      for (SqlNode op : call.getOperandList()) {
        newOps.add(replaceUnnest(op, replacement));
      }
      return call.getOperator().createCall(call.getParserPosition(), newOps);
    }
    return node;
  }

  /**
   * Only a SqlNumericLiteral counts as numeric here.
   */
  private static boolean isNumericLiteral(SqlNode node) {
    return node instanceof SqlNumericLiteral;
  }

  // ── generate_series -----------------------------------------

  /**
   * Rewrites a {@code generate_series(start, stop)} table-function call (the
   * operand of a {@code COLLECTION_TABLE} in {@code FROM}) into a plain subquery:
   *
   * <pre>
   *   (SELECT start + ki_gs_ord AS &lt;col&gt;
   *      FROM SYSTEM.iter AS ki_genseries_src(ki_gs_ord)
   *     WHERE ki_gs_ord &lt; 1024
   *       AND start + ki_gs_ord &lt;= stop) AS &lt;alias&gt;(&lt;col&gt;)
   * </pre>
   *
   * <p>Returns {@code null} (leaving the call untouched) when both operands are
   * numeric literals; only the non-literal (e.g. column-bound) form is rewritten.
   */
  private static SqlNode generateSeriesFromClause(
      SqlNode call,
      SqlIdentifier alias,
      List<SqlNode> args) {
    // Only COLLECTION_TABLE wrappers, the form a table function takes in FROM, are candidates;
    // anything else returns null.
    if (!(call instanceof SqlCall)
        || call.getKind() != SqlKind.COLLECTION_TABLE) {
      return null;
    }
    // The first operand of the wrapper is the function call itself.
    SqlCall collectionTable = (SqlCall) call;
    SqlNode tableCall = collectionTable.getOperandList().get(0);
    // Other table functions return null so the caller's remaining handling applies.
    if (!isGenerateSeriesCall(tableCall)) {
      return null;
    }
    SqlCall genSeries = (SqlCall) tableCall;
    SqlNode start = genSeries.getOperandList().get(0);
    SqlNode stop = genSeries.getOperandList().get(1);
    // Two numeric literal bounds return null, leaving the original table function call in place.
    if (isNumericLiteral(start) && isNumericLiteral(stop)) {
      return null;
    }
    // The generated nodes take the position of the COLLECTION_TABLE call.
    SqlParserPos pos = call.getParserPosition();

    final String GS_ALIAS = "ki_genseries_src";
    final String ORD_COL = "ki_gs_ord";
    // More than one column alias is rejected because the series has one column; zero aliases fall
    // back to the table alias as the column name.
    if (args.size() > 1) {
      throw new RuntimeException("generate_series returns 1 column but "
          + args.size() + " column aliases were specified");
    }
    // Name defaults: no alias gives a table and column both named generate_series; AS s gives
    // s(s); AS s(v) gives s(v). Only the last part of a compound alias name is kept.
    String aliasName = alias == null
        ? "generate_series"
        : Util.last(alias.names);
    // The column alias is cast to SqlIdentifier, so a non-identifier column alias would fail here.
    String colName = args.isEmpty()
        ? aliasName
        : Util.last(((SqlIdentifier) args.get(0)).names);

    // The ordinal column is qualified with the inner alias so it cannot be confused with outer
    // names.
    SqlNode ord = new SqlIdentifier(ImmutableList.of(GS_ALIAS, ORD_COL), pos);
    // value = start + ord is used both in the select list and in the stop bound.
    SqlNode value = SqlStdOperatorTable.PLUS.createCall(
        pos,
        start,
        ord);
    // The value is exposed under colName, which also appears in the outer column alias list.
    SqlNodeList selectList = new SqlNodeList(pos);
    selectList.add(SqlStdOperatorTable.AS.createCall(
        pos,
        value,
        new SqlIdentifier(colName, pos)));
    // Bound the iterator ordinal and keep only values up to stop.
    SqlNode whereBound = SqlStdOperatorTable.LESS_THAN.createCall(
        pos, ord, SqlLiteral.createExactNumeric(GENERATE_SERIES_MAX_ROWS, pos));
    // Rows are kept while start + ord <= stop.
    SqlNode whereValueBound = SqlStdOperatorTable.LESS_THAN_OR_EQUAL.createCall(
        pos, value, stop);
    // Both bounds are ANDed; the 1024 cap applies even when stop lies further away.
    SqlNode bounds = SqlStdOperatorTable.AND.createCall(
        pos, whereBound, whereValueBound);
    // Subquery with SYSTEM.iter as its only source, the two bounds as WHERE and no other clauses;
    // it replaces the table function call in FROM.
    SqlNode unnestSubquery = new SqlSelect(
        pos,
        null,
        selectList,
        SqlStdOperatorTable.AS.createCall(
            pos,
            new SqlIdentifier(ImmutableList.of("SYSTEM", "iter"), pos),
            new SqlIdentifier(GS_ALIAS, pos),
            new SqlIdentifier(ORD_COL, pos)),
        bounds,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        SqlNodeList.EMPTY);
    // Alias the subquery as <aliasName>(<colName>).
    return SqlStdOperatorTable.AS.createCall(
        pos,
        unnestSubquery,
        new SqlIdentifier(aliasName, pos),
        new SqlIdentifier(colName, pos));
  }

  /** Recursively replaces every {@code generate_series(start, stop)} call in
   *  {@code node} with {@code replacement}. Mirrors {@link #replaceUnnest}. */
  private static SqlNode replaceGenerateSeries(SqlNode node, SqlNode replacement) {
    // A null operand stays null.
    if (node == null) return null;
    if (isGenerateSeriesCall(node)) return replacement;
    if (node instanceof SqlCall) {
      SqlCall call = (SqlCall) node;
      List<SqlNode> newOps = new ArrayList<>();
      for (SqlNode op : call.getOperandList()) {
        newOps.add(replaceGenerateSeries(op, replacement));
      }
      return call.getOperator().createCall(call.getParserPosition(), newOps);
    }
    return node;
  }

  /** Collects, lower-cased, the aliases given with AS to expand-array calls anywhere in {@code node}. */
  private static void collectExpandArrayAliases(SqlNode node, Set<String> aliases) {
    // Runs over the whole statement before fixUpQuery's shuttle, so aliases defined in a SELECT
    // list are known wherever the identifiers that use them are visited.
    if (node == null) return;
    // Only AS calls whose first operand is an expand-array call and whose alias is a simple
    // identifier are recorded.
    if (node.getKind() == SqlKind.AS && node instanceof SqlCall) {
      SqlCall as = (SqlCall) node;
      if (isExpandArrayCall(as.getOperandList().get(0))
          && as.getOperandList().get(1) instanceof SqlIdentifier) {
        aliases.add(((SqlIdentifier) as.getOperandList().get(1)).getSimple().toLowerCase(Locale.ROOT));
      }
    }
    // Unlike the find helpers, node lists are walked as well as calls, so select lists inside a
    // SqlSelect are reached.
    if (node instanceof SqlNodeList) {
      for (SqlNode child : (SqlNodeList) node) {
        collectExpandArrayAliases(child, aliases);
      }
    } else if (node instanceof SqlCall) {
      for (SqlNode child : ((SqlCall) node).getOperandList()) {
        collectExpandArrayAliases(child, aliases);
      }
    }
  }

  /** Returns true when {@code field} names the ordinal column {@code n} (case-insensitive). */
  private static boolean fieldIsOrdinal(SqlNode field) {
    // Non-identifier fields fall back to their string form.
    String name = field instanceof SqlIdentifier
        ? ((SqlIdentifier) field).getSimple()
        : String.valueOf(field);
    // Compared case-insensitively, so n and N both name the ordinal.
    return "n".equalsIgnoreCase(name);
  }

  /** Returns {@code expr1 || expr2 || ...} built from CONCAT. */
  private static SqlNode concat(SqlParserPos pos, SqlNode... exprs) {
    // Left-deep chain: concat(pos, a, b, c) builds (a || b) || c; at least one expression is
    // required since exprs[0] is read unconditionally.
    SqlNode result = exprs[0];
    for (int i = 1; i < exprs.length; i++) {
      result = SqlStdOperatorTable.CONCAT.createCall(pos, result, exprs[i]);
    }
    return result;
  }

  /** Casts {@code expr} to {@link SqlTypeName#VARCHAR}. */
  private static SqlNode castToVarchar(SqlNode expr, SqlParserPos pos) {
    // VARCHAR with no precision, so the cast adds no length limit of its own.
    return SqlStdOperatorTable.CAST.createCall(pos, expr,
        new SqlDataTypeSpec(new SqlBasicTypeNameSpec(SqlTypeName.VARCHAR, pos), pos));
  }

  /** Wraps {@code expr} in TRIM(BOTH ' ' FROM expr). */
  private static SqlNode trimBoth(SqlNode expr, SqlParserPos pos) {
    // Removes spaces only, on both ends.
    return SqlStdOperatorTable.TRIM.createCall(pos,
        SqlTrimFunction.Flag.BOTH.symbol(pos),
        SqlLiteral.createCharString(" ", pos),
        expr);
  }

  // ── PG_GET_KEYWORDS ---────────────────────────────────

  /** Builds AS(VALUES(...), pg_get_keywords(word, catcode, barelabel, catdesc, baredesc)). */
  private static SqlNode buildPgGetKeywordsValues(SqlParserPos pos) {
    // One ROW of five literals per cached keyword, in the order getPgKeywordRows produced them.
    List<SqlNode> valueRows = new ArrayList<>();
    for (Object[] r : getPgKeywordRows()) {
      valueRows.add(SqlStdOperatorTable.ROW.createCall(pos,
          SqlLiteral.createCharString((String) r[0], pos),
          SqlLiteral.createCharString((String) r[1], pos),
          SqlLiteral.createBoolean((Boolean) r[2], pos),
          SqlLiteral.createCharString((String) r[3], pos),
          SqlLiteral.createCharString((String) r[4], pos)));
    }
    // VALUES takes the rows as operands.
    SqlNode valuesCall = SqlStdOperatorTable.VALUES.createCall(pos,
        valueRows.toArray(new SqlNode[0]));

    // AS with extra operands names both the derived table pg_get_keywords and its five columns, so
    // the result can replace the table function call in FROM directly.
    List<SqlNode> asArgs = new ArrayList<>();
    asArgs.add(valuesCall);
    asArgs.add(new SqlIdentifier("pg_get_keywords", pos));
    asArgs.add(new SqlIdentifier("word", pos));
    asArgs.add(new SqlIdentifier("catcode", pos));
    asArgs.add(new SqlIdentifier("barelabel", pos));
    asArgs.add(new SqlIdentifier("catdesc", pos));
    asArgs.add(new SqlIdentifier("baredesc", pos));
    return SqlStdOperatorTable.AS.createCall(pos, asArgs);
  }


  /**
   * Optimize based on manually ordered program to avoid exhaustive optimization,
   * matching top-down.
   */
  public static RelNode hepPlan(
      RelNode relNode,
      boolean followPlanChanges,
      RelMetadataProvider mdProvider,
      RexExecutor executorProvider,
      RelTraitSet targetTraits,
      RelOptRule... rules) {
    // Shorthand overload that fixes the match order to TOP_DOWN.
    return hepPlan(
        relNode,
        followPlanChanges,
        mdProvider,
        executorProvider,
        HepMatchOrder.TOP_DOWN,
        targetTraits,
        rules);
  }

  /**
   * Builds a one-shot Hep program from the rules, runs it on relNode and returns the best
   * expression; an executor passed in is also installed on the rel's own cluster planner and stays
   * there after the call.
   */
  public static RelNode hepPlan(
      RelNode relNode,
      boolean followPlanChanges,
      RelMetadataProvider mdProvider,
      RexExecutor executorProvider,
      HepMatchOrder matchOrder,
      RelTraitSet targetTraits,
      RelOptRule... rules) {
    // A fresh builder per call, so no program state is shared between invocations.
    HepProgramBuilder programBuilder = new HepProgramBuilder();
    // A program made only of JOIN_PUSH_TRANSITIVE_PREDICATES gets a limit of 500 rule firings; any
    // other rule list runs without a match limit.
    if (rules.length == 1 &&
        rules[0].equals(CoreRules.JOIN_PUSH_TRANSITIVE_PREDICATES)) {
      programBuilder.addMatchLimit(500);
    }
    // With followPlanChanges, the rules form one collection tried together in the given match
    // order until none fires; otherwise each rule is its own instruction applied to exhaustion
    // before the next starts, and matchOrder is not used.
    if (followPlanChanges) {
      programBuilder.addMatchOrder(matchOrder);
      programBuilder = programBuilder.addRuleCollection(
          ImmutableList.copyOf(rules));
    } else {
      for (RelOptRule r: rules) {
        programBuilder.addRuleInstance(r);
      }
    }

    // The Hep planner shares the context of the rel's own planner, so context-based settings reach
    // the rules.
    HepPlanner planner = new HepPlanner(
        programBuilder.build(),
        relNode.getCluster().getPlanner().getContext());
    // Setting the executor on both planners replaces the cluster's executor as a side effect that
    // outlives this call.
    if (executorProvider != null) {
      relNode.getCluster().getPlanner().setExecutor(executorProvider);
      planner.setExecutor(executorProvider);
    }

    // Start with the root
    planner.setRoot(relNode);

    // Trait sets are compared by reference; when they differ, the simplified target set is
    // requested from the Hep planner.
    if (relNode.getTraitSet() != targetTraits) {
      planner.changeTraits(relNode, targetTraits.simplify());
    }
    // Optimize
    // If enabled, record rule matches for visualization
    RuleMatchVisualizer viz = null;
    // The visualizer is attached before findBestExp so it records every rule match of this run.
    if(enableViz) {
      viz = new RuleMatchVisualizer("/opt/midadex/sql/logs/", "calcite_viz");
      viz.attachTo(planner);

    }

    // findBestExp runs the program to completion and returns the rewritten root.
    RelNode rel = planner.findBestExp();

    // Output is written only when planning returns normally; an exception from findBestExp skips
    // it.
    if(viz != null) {
      viz.writeToFile();
    }

    return rel;
  }


  /** Builds a Hep sub-program with given match order. */
  private static HepProgram subprogram(
      HepMatchOrder order,
      RelOptRule... rules) {
    // Applies the rules as one collection, repeatedly, in the given order; used as a nested
    // subprogram inside a larger HepProgramBuilder.
    return HepProgram.builder()
        .addMatchOrder(order)
        .addRuleCollection(ImmutableList.copyOf(rules))
        .build();
  }

  /** Builds a Hep sub-program from a list of rules. */
  private static HepProgram subprogram(
      HepMatchOrder order,
      List<RelOptRule> rules) {
    // List overload of the same builder; the list is copied, so later changes to it do not affect
    // the program.
    return HepProgram.builder()
        .addMatchOrder(order)
        .addRuleCollection(ImmutableList.copyOf(rules))
        .build();
  }

  /** Builds a Hep sub-program with given match limit and order. */
  private static HepProgram subprogramWithLimit(
      int matchLimit,
      HepMatchOrder order,
      RelOptRule... rules) {
    // The match limit caps the total rule firings within this subprogram, bounding its run time
    // when rules keep matching.
    return HepProgram.builder()
        .addMatchLimit(matchLimit)
        .addMatchOrder(order)
        .addRuleCollection(ImmutableList.copyOf(rules))
        .build();
  }

  /** Builds a Hep sub-program with given match limit, order, and rule list. */
  private static HepProgram subprogramWithLimit(
      int matchLimit,
      HepMatchOrder order,
      List<RelOptRule> rules) {
    // List overload of the limited builder.
    return HepProgram.builder()
        .addMatchLimit(matchLimit)
        .addMatchOrder(order)
        .addRuleCollection(ImmutableList.copyOf(rules))
        .build();
  }

  /**
   * Runs a Hep program on {@code relNode} and returns the rewritten plan.
   */
  private static RelNode executePlan(HepProgramBuilder programBuilder,
      RelNode relNode, RexExecutor executorProvider) {
    // A new HepPlanner per call, sharing the context of the rel's cluster planner.
    HepPlanner planner = new HepPlanner(
        programBuilder.build(),
        relNode.getCluster().getPlanner().getContext());
    // All callers in this class pass null, so the executor branch is skipped for them and the
    // cluster keeps its executor.
    if (executorProvider != null) {
      relNode.getCluster().getPlanner().setExecutor(executorProvider);
      planner.setExecutor(executorProvider);
    }
    // The root must be set before findBestExp.
    planner.setRoot(relNode);
    // With visualization on, the plan is taken and the visualizer output written before returning.
    if(enableViz) {
      RuleMatchVisualizer viz = new RuleMatchVisualizer("/opt/midadex/sql/logs/", "calcite_viz");
      viz.attachTo(planner);
      RelNode rel = planner.findBestExp();
      viz.writeToFile();
      return rel;
    }
    // Normal path: run the program and return the rewritten tree.
    return planner.findBestExp();
  }

  /**
   * Chooses the physical distribution operators with a cost-based Volcano search
   * over {@link TalrotixRuleSets#CASCADES_DISTRIBUTION_RULES}, then applies the
   * structural lowering passes to the chosen plan.
   *
   * <p>Returns {@code logicalRel} unchanged when its planner is not a
   * {@link VolcanoPlanner}. Throws {@link RelOptPlanner.CannotPlanException} when
   * the tree already holds converted subtrees or rels that cannot be re-homed.
   */
  private static RelNode runCascadesDistribution(RelNode logicalRel) {
    // The search runs in the rel's own cluster planner; nothing here creates a new planner.
    RelOptPlanner p = logicalRel.getCluster().getPlanner();
    // Any other planner type returns the input unchanged and no lowering passes run.
    if (!(p instanceof VolcanoPlanner)) {
      // Only the Volcano cost-based planner performs the Cascades distribution search.
      return logicalRel;
    }
    // The modify node itself is not searched: its input is planned recursively and the modify
    // copied on top with its original traits.
    if (logicalRel instanceof TableModify) {
      // Plan the input only. For DELETE/UPDATE of a replicated table, a non-scan
      // input that is not already broadcast gets a broadcast exchange on top.
      TableModify modify = (TableModify) logicalRel;
      // Recursion applies the full path, including the foreign-planner check and lowering passes,
      // to the input alone.
      RelNode plannedInput = runCascadesDistribution(modify.getInput());
      // Only DELETE and UPDATE get the broadcast adjustment; INSERT and MERGE inputs are kept as
      // planned.
      if ((modify.isDelete() || modify.isUpdate()) && modify.getTable() != null) {
        // unwrap returns null for tables of another kind, which then get no adjustment.
        TalrotixTable kt = modify.getTable().unwrap(TalrotixTable.class);
        // The adjustment applies to replicated target tables only.
        if (kt != null && kt.isReplicated()) {
          // A null placement is treated like a non-broadcast one in the test below.
          ShardingTrait pl = PhysicalPlacement.resolve(plannedInput);
          // A bare TableScan input is left as it is.
          final boolean sourceIsScanOnly = plannedInput instanceof TableScan;
          // The exchange is added only when the input is not a plain scan and is not already
          // broadcast.
          if (!sourceIsScanOnly
              && (pl == null || pl.getType() != ShardingTrait.Type.BROADCAST)) {
            // Broadcast exchange with no sort keys.
            plannedInput = TalrotixExchange.create(
                plannedInput,
                RelDistributions.BROADCAST_DISTRIBUTED,
                Collections.emptyList());
          }
        }
      }
      // The modify is copied with its traits and the planned input; its own operation and columns
      // stay the same.
      return logicalRel.copy(logicalRel.getTraitSet(), ImmutableList.of(plannedInput));
    }
    // Fail on HepRelVertex or already-converted subtrees, and detect rels owned by
    // another planner; those are re-homed into this cluster before the search.
    RelOptPlanner rootPlanner = p;
    // Single-element arrays let the anonymous visitor record results, since captured locals must
    // be effectively final.
    String[] unplannable = { null };
    boolean[] foreignPlanner = { false };
    // Depth-first walk over the whole logical tree before the search starts.
    new RelVisitor() {
      @Override public void visit(RelNode n, int ordinal, RelNode parent) {
        // A Hep vertex or a node already in the target convention marks a subtree planned earlier;
        // its children are not visited and planning fails below.
        if (n instanceof HepRelVertex
            || n.getConvention() == TalrotixConvention.INSTANCE) {
          unplannable[0] =
              "already-converted subtree (shared scalar-subquery tree)";
          return;
        }
        // A node owned by another planner is noted; the walk continues so nested nodes are checked
        // too.
        if (n.getCluster().getPlanner() != rootPlanner) {
          foreignPlanner[0] = true;
        }
        super.visit(n, ordinal, parent);
      }
    }.go(logicalRel);
    // Thrown as CannotPlanException so optimizeJoins can fall back to the legacy path.
    if (unplannable[0] != null) {
      throw new RelOptPlanner.CannotPlanException("cascades: " + unplannable[0]);
    }
    // The identity memo starts empty so shared subtrees are rehomed once and stay shared.
    if (foreignPlanner[0]) {
      logicalRel = rehomeToCluster(logicalRel, logicalRel.getCluster(),
          new IdentityHashMap<>());
    }
    // Reader keys are marked before the search so the distribution rules can see them.
    logicalRel = NestedAggregateColocation.markReaderKeys(logicalRel);
    // Target traits ask for the engine convention with ANY sharding, leaving the choice of
    // exchanges to the cost search.
    RelTraitSet target = logicalRel.getTraitSet()
      .replace(TalrotixConvention.INSTANCE)            // -> TALROTIX convention
      .replace(ShardingTrait.ANY);                     // -> ANY (let search propose the exchange)

    // Cascades distribution rules, plus aggregate push-down rules when enabled.
    List<RelOptRule> cascadesRules =
        new ArrayList<>(TalrotixRuleSets.CASCADES_DISTRIBUTION_RULES);
    // This assumes the planner context is a TalrotixPlannerContext; any other context fails with a
    // ClassCastException.
    if (((TalrotixPlannerContext) p.getContext())
        .getPlannerSettings().isCascadesPushDownAggregate()) {
      // Aggregate pushdown rules join the search only when the setting is on; the list is a fresh
      // copy, so the shared rule set is not changed.
      cascadesRules.addAll(TalrotixRuleSets.CASCADES_AGGREGATE_PUSHDOWN_RULES);
    }
    // Programs.of wraps the rule set in a program that runs the Volcano planner with these rules.
    Program program = Programs.of(RuleSets.ofList(cascadesRules));
    // No materializations or lattices are offered to the search.
    RelNode planned = program.run(
        p, logicalRel, target, ImmutableList.of(), ImmutableList.of());

    // Diagnose-only: write the chosen plan and the planner's memo dump.
    // Gated on diagnoseMetadata so the OFF case stays silent.
    if (((TalrotixPlannerContext) p.getContext()).getPlannerSettings().isDiagnoseMetadata()) {
      // The dump file is opened with append false, so each statement overwrites the previous dump.
      try (PrintWriter pw = new PrintWriter(
          new FileWriter("/tmp/cascade_memo_dump.txt", false))) {
        pw.println("===== CHOSEN PLAN =====");
        pw.println(RelOptUtil.toString(planned));
        pw.println("===== MEMO DUMP =====");
        ((VolcanoPlanner) p).dump(pw);
      } catch (IOException e) {
        // /tmp write failure is non-fatal; the chosen plan is still returned.
      }
    }

    // Structural passes applied to the chosen plan (not cost-driven).
    RelNode collocFixed = JoinCollocationLowering.lower(planned);
    // Aligning exchanges are lowered after join collocation, on that pass's output.
    RelNode lowered = AligningExchangeLowering.lower(collocFixed);
    // UNION ALL replication runs on the aligned plan.
    RelNode unionFixed = UnionAllReplicationLowering.lower(lowered);
    // Distinct set-operation keys are lowered last; its result is the method's result.
    return DistinctSetOpKeyLowering.lower(unionFixed);
  }

  /**
   * Re-homes {@code rel} and its subtree into the cluster {@code target}. Rels already
   * owned by the target's planner are reused (copied only when an input changed); a
   * foreign {@link TableScan} is re-created as a {@link LogicalTableScan} in the target
   * cluster; other foreign nodes are copied with {@code Convention.NONE} traits and have
   * their {@code cluster} field reflectively rebound. {@code memo} keeps shared subtrees
   * shared.
   */
  private static RelNode rehomeToCluster(
      RelNode rel, RelOptCluster target, IdentityHashMap<RelNode, RelNode> memo) {
    // The memo is keyed by identity, so a subtree reached through two parents is rehomed once and
    // both parents get the same copy.
    RelNode done = memo.get(rel);
    if (done != null) {
      return done;
    }
    // A scalar subquery lives in a RexSubQuery, not in getInputs(), so the loop below
    // never reaches it; one under a foreign planner cannot be re-homed here.
    final boolean[] hasSubQueryRel = { false };
    // The RexShuttle sees only this node's own expressions; inputs are handled by the loop below.
    rel.accept(new RexShuttle() {
      @Override public RexNode visitSubQuery(RexSubQuery subQuery) {
        hasSubQueryRel[0] = true;
        return subQuery;
      }
    });
    // Subqueries are tolerated when the node already belongs to the target planner.
    if (hasSubQueryRel[0]
        && rel.getCluster().getPlanner() != target.getPlanner()) {
      throw new RelOptPlanner.CannotPlanException(
          "cascades: foreign rel embedded in a RexSubQuery cannot be rehomed");
    }
    // Inputs are rehomed first, bottom-up, so a rebuilt parent gets rebuilt children.
    List<RelNode> newInputs = new ArrayList<>();
    boolean inputsChanged = false;
    for (RelNode in : rel.getInputs()) {
      RelNode ni = rehomeToCluster(in, target, memo);
      // Reference comparison tracks whether any child was replaced.
      inputsChanged |= ni != in;
      newInputs.add(ni);
    }
    RelNode out;
    // Nodes of the target planner are kept, and copied only when an input was replaced.
    if (rel.getCluster().getPlanner() == target.getPlanner()) {
      // Already in the target cluster.
      out = inputsChanged ? rel.copy(rel.getTraitSet(), newInputs) : rel;
    } else if (rel instanceof TableScan) {
      // A foreign scan is re-created from its table and hints rather than copied.
      out = LogicalTableScan.create(
          target, rel.getTable(), ((TableScan) rel).getHints());
    } else {
      // Other foreign nodes are copied with Convention.NONE traits of the target cluster and the
      // rehomed inputs.
      RelNode fresh = rel.copy(target.traitSetOf(Convention.NONE), newInputs);
      // A copy that returns the same instance cannot be rehomed, so planning fails and the caller
      // falls back.
      if (fresh == rel) {
        throw new RelOptPlanner.CannotPlanException(
            "cascades: cannot rehome " + rel.getClass().getSimpleName());
      }
      // copy takes no cluster argument, so the private cluster field declared in AbstractRelNode
      // is set by reflection.
      try {
        // getDeclaredField on AbstractRelNode finds the field whatever subclass the node is.
        Field f = AbstractRelNode.class.getDeclaredField("cluster");
        f.setAccessible(true);
        f.set(fresh, target);
      } catch (ReflectiveOperationException e) {
        // Surface as a planning failure rather than leave the foreign cluster in place.
        throw new RelOptPlanner.CannotPlanException(
            "cascades: cannot rehome " + rel.getClass().getSimpleName() + ": " + e);
      }
      out = fresh;
    }
    // Recorded after construction so later visits of the same node reuse this result.
    memo.put(rel, out);
    return out;
  }

  /** Runs the legacy Hep conversion pipeline (calcite-to-talrotix conversion, then
   * distributed-ops when enabled) on a logical rel, with cascades distribution
   * switched off for the duration. */
  private static RelNode runLegacyConventionConversion(RelNode rel, PlannerSettings plannerSettings) {
    // Snapshot, clear and restore the cascades flag around the legacy path.
    boolean savedCascades = plannerSettings.rawUseCascadesDistribution();
    // The flag is cleared so code that reads it during the legacy conversion takes the
    // non-cascades branches.
    plannerSettings.setUseCascadesDistribution(false);
    // The finally block restores the saved value even when conversion throws.
    try {
      return runLegacyConventionConversionImpl(rel, plannerSettings);
    } finally {
      // Restores exactly the value read before the call.
      plannerSettings.setUseCascadesDistribution(savedCascades);
    }
  }

  /**
   * Two stages: convention conversion always, distributed operations only when enabled.
   */
  private static RelNode runLegacyConventionConversionImpl(RelNode rel, PlannerSettings plannerSettings) {
    // Calcite->Talrotix conversion.
    HepProgramBuilder convention = new HepProgramBuilder();
    // Conversion rules run bottom-up as one collection.
    convention.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP,
            TalrotixRuleSets.CALCITE_TO_TALROTIX_CONVERSION_RULES));
    // A null executor leaves the cluster's executor as it is.
    rel = executePlan(convention, rel, null);

    // Distributed-operations stage, run when distributed ops or join validation is enabled.
    if (plannerSettings.isDistributedOpsEnabled() || plannerSettings.isEnableJoinValidation()) {
      // Reader-key preference is applied to the converted tree before distribution rules see it.
      if (plannerSettings.isNestedAggregateColocationEnabled()) {
        // Called for its effect on rel; the tree reference is not replaced.
        NestedAggregateColocation.preferReaderKeys(rel);
      }
      // Distributed-ops rules are a separate program run after conversion has finished.
      HepProgramBuilder distributed = new HepProgramBuilder();
      distributed.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP,
              TalrotixRuleSets.DISTRIBUTED_OPS_RULES));
      // The distributed tree is the method's result.
      rel = executePlan(distributed, rel, null);
    }

    return rel;
  }


    /**
     * Pre-process the plan: remove sub-queries, check validity, decorrelate (including
     * correlated UNCOLLECT_JSON nodes), expand remaining UNCOLLECT_JSON nodes and record
     * the SQL of recursive views in the planner context.
     */
    public static RelNode preProcessRel(RelNode rel, TalrotixSchema rootSchema, PlannerSettings plannerSettings) {
        // The planner's context must be a TalrotixPlannerContext, otherwise this cast throws
        // ClassCastException.
        TalrotixPlannerContext plannerContext = (TalrotixPlannerContext) rel.getCluster().getPlanner().getContext();
        // The executor uses an empty data context, so constant reduction during pre-processing can
        // fold only expressions that need no runtime values.
        rel.getCluster().getPlanner().setExecutor(new TalrotixRexExecutorImpl(DataContexts.EMPTY));
        // Subquery removal is the first program, so later steps see correlates and joins instead
        // of RexSubQuery expressions.
        HepProgramBuilder preProcess = new HepProgramBuilder();

        // TOP_DOWN order lets outer subqueries be removed before those nested in them.
        preProcess.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN, TalrotixRuleSets.SUBQUERY_REMOVAL_RULES));
        // executePlan installs no executor here, so the one set above is used.
        rel = executePlan(preProcess, rel, null);


        // Plain logical builder for decorrelation; no schema is attached.
        RelBuilder relBuilder = RelFactories.LOGICAL_BUILDER.create(rel.getCluster(), null);

        // The validity check runs after subquery removal and before decorrelation.
        TalrotixRelValditiyChecker visitor = new TalrotixRelValditiyChecker();
        visitor.go(rel);
        // Any invalid node aborts planning with the checker's message.
        if (visitor.getInvalidCount() > 0) {
            throw new RuntimeException(visitor.getErrorMessage());
        }

        // Decorrelate correlates whose right side contains an UNCOLLECT_JSON before the
        // general decorrelation pass.
        rel = decorrelateUncollectJson(rel, relBuilder);

        // General decorrelation with the engine's extra rule set for unnest patterns.
        final RelNode decorrelated = RelDecorrelator.decorrelateQuery(rel, relBuilder,
                RemoveCorrelationForUnnesttRule.TALROTIX_DECORRELATE_RULES);
        rel = decorrelated;
        // When correlates remain, two targeted rewrites run before a second decorrelation: INNER
        // correlates of the EXISTS/IN shape become semi-joins, and correlates whose inner side no
        // longer uses the id become plain joins.
        if (hasRemainingCorrelates(rel)) {
            // Semi-join flattening first, since it needs the correlate still in place.
            rel = flattenInnerExistsCorrelate(rel);
            // Then correlates that no longer use their id become joins on TRUE.
            rel = removeUncorrelatedCorrelates(rel);
            // The second decorrelation sees the simplified tree.
            rel = RelDecorrelator.decorrelateQuery(rel, relBuilder,
                    RemoveCorrelationForUnnesttRule.TALROTIX_DECORRELATE_RULES);
        }

        // Expand any UNCOLLECT_JSON nodes that survived decorrelation.
        rel = expandRemainingUncollectJson(rel, relBuilder);

        // Any correlate still present after every step rejects the query.
        if (hasRemainingCorrelates(rel)) {
            throw new RuntimeException("Complex correlated sub-queries are not supported");
        }

        // The map belongs to the planner context; the shuttle below fills it as a side effect.
        final Map<Pair<String, RelDataType>, String> recursiveViews = plannerContext.getRecursiveViews();
        // Records the SQL of each recursive CTE body, keyed by name and row type.
        RelShuttleImpl recursiveViewsVisitor = new RelShuttleImpl() {
            @Override
            public RelNode visit(LogicalRepeatUnion relNode) {
                // super.visit runs first so repeat unions nested in the input are recorded too;
                // its result is not used.
                super.visit(relNode);

                // The transient table's qualified name identifies the WITH item.
                String withItemName = relNode.getTransientTable().getQualifiedName().toString();
                RelDataType relDataType = relNode.getTransientTable().getRowType();

                // Calcite dialect with double-quote identifiers, so the prefix removal below can
                // match quoted names.
                SqlDialect dialect = new CalciteSqlDialect(SqlDialect.EMPTY_CONTEXT
                        .withDatabaseProduct(SqlDialect.DatabaseProduct.CALCITE).withIdentifierQuoteString("\""));
                RelToSqlConverter converter = new RelToSqlConverter(dialect);
                // The converted node is the child of the second (iterative) input's root, not the
                // whole repeat union.
                String qualifiedQuery = converter
                        .visitRoot(relNode.getInput(1).getInput(0))
                        .asStatement()
                        .toSqlString(dialect)
                        .getSql();

                // Strip the fully qualified schema prefix from the generated query string.
                qualifiedQuery = qualifiedQuery.replaceAll("\"TALROTIX\".\"ROOT\".", "");
                // A later repeat union with the same name and row type replaces the earlier entry.
                recursiveViews.put(new Pair<>(withItemName, relDataType), qualifiedQuery);
                return relNode;
            }
        };

        // The shuttle is run only to fill the map; the tree it returns is not kept.
        rel.accept(recursiveViewsVisitor);
        return rel;
    }

    /**
     * Single-element array so the anonymous shuttle can report a match.
     */
    private static boolean hasRemainingCorrelates(RelNode rel) {
        final boolean[] found = {false};
        // The overridden visit does not descend, so the walk stops going deeper below the first
        // correlate on each branch.
        rel.accept(new RelShuttleImpl() {
            @Override
            public RelNode visit(LogicalCorrelate correlate) {
                found[0] = true;
                return correlate;
            }
        });
        return found[0];
    }

    /**
     * Replace LogicalCorrelate nodes whose correlation ID is not referenced by the
     * right (inner) side with a LogicalJoin on true, keeping the correlate's
     * join type.
     */
    private static RelNode removeUncorrelatedCorrelates(RelNode rel) {
        // Children are rewritten first, so nested correlates are simplified before their parent is
        // tested.
        return rel.accept(new RelShuttleImpl() {
            @Override
            public RelNode visit(LogicalCorrelate correlate) {
                // Both sides are visited before the usage test, so the test sees the simplified
                // right side.
                RelNode newLeft = correlate.getLeft().accept(this);
                RelNode newRight = correlate.getRight().accept(this);
                CorrelationId corId = correlate.getCorrelationId();
                // getVariablesUsed lists the correlation ids referenced anywhere in the right
                // subtree.
                Set<CorrelationId> usedCorrels = RelOptUtil.getVariablesUsed(newRight);
                // Only correlates whose id is unused are replaced; used ones are kept or rebuilt.
                if (!usedCorrels.contains(corId)) {
                    RexBuilder rexBuilder = correlate.getCluster().getRexBuilder();
                    JoinRelType joinType;
                    // The correlate's join type is kept, so LEFT, SEMI and ANTI keep their semantics.
                    switch (correlate.getJoinType()) {
                        case LEFT:
                            joinType = JoinRelType.LEFT;
                            break;
                        case INNER:
                            joinType = JoinRelType.INNER;
                            break;
                        default:
                            joinType = correlate.getJoinType();
                            break;
                    }
                    // A join with TRUE condition and no variables, i.e. a cross product of the
                    // rewritten sides.
                    return LogicalJoin.create(newLeft, newRight,
                            ImmutableList.of(),
                            rexBuilder.makeLiteral(true),
                            ImmutableSet.of(),
                            joinType);
                }
                // Unchanged inputs return the original node, keeping identity for callers that
                // compare references.
                if (newLeft == correlate.getLeft() && newRight == correlate.getRight()) {
                    return correlate;
                }
                // Rebuilt with the new inputs, the same id, required columns and join type.
                return LogicalCorrelate.create(newLeft, newRight,
                        ImmutableList.of(),
                        correlate.getCorrelationId(),
                        correlate.getRequiredColumns(),
                        correlate.getJoinType());
            }
        });
    }

    /**
     * When a correlated EXISTS/IN subquery retains an inner LogicalCorrelate after
     * decorrelation, try to convert it to a LogicalJoin(SEMI). Only handles the
     * case: Aggregate(groupBy=1, aggs=0) → Project(1 col) → Filter(equi-join).
     */
    private static RelNode flattenInnerExistsCorrelate(RelNode rel) {
        // Children first: nested correlates are handled before the one above them.
        return rel.accept(new RelShuttleImpl() {
            @Override
            public RelNode visit(LogicalCorrelate correlate) {
                RelNode newLeft = correlate.getLeft().accept(this);
                RelNode newRight = correlate.getRight().accept(this);

                // Only INNER correlates are flattened; others are copied only when an input
                // changed.
                if (correlate.getJoinType() != JoinRelType.INNER) {
                    if (newLeft != correlate.getLeft() || newRight != correlate.getRight()) {
                        return correlate.copy(correlate.getTraitSet(), ImmutableList.of(newLeft, newRight));
                    }
                    return correlate;
                }

                // Expected shape: Aggregate(one group key, no calls) over Project(one expression)
                // over Filter; any mismatch keeps the correlate.
                if (!(newRight instanceof LogicalAggregate)) {
                    return rebuildCorrelate(correlate, newLeft, newRight);
                }
                LogicalAggregate agg = (LogicalAggregate) newRight;
                // One group key and no aggregate calls make the Aggregate a DISTINCT over the one
                // projected column.
                if (agg.getGroupCount() != 1 || agg.getAggCallList().size() != 0) {
                    return rebuildCorrelate(correlate, newLeft, newRight);
                }
                RelNode aggInput = agg.getInput();
                // The Project must sit directly under the Aggregate.
                if (!(aggInput instanceof LogicalProject)) {
                    return rebuildCorrelate(correlate, newLeft, newRight);
                }
                LogicalProject proj = (LogicalProject) aggInput;
                // Exactly one projected expression, the one the Aggregate groups on.
                if (proj.getProjects().size() != 1) {
                    return rebuildCorrelate(correlate, newLeft, newRight);
                }
                RelNode projInput = proj.getInput();
                // The correlated equalities are read from this Filter's condition.
                if (!(projInput instanceof LogicalFilter)) {
                    return rebuildCorrelate(correlate, newLeft, newRight);
                }
                LogicalFilter filter = (LogicalFilter) projInput;
                // Conjuncts of this condition are sorted into join conditions and leftovers.
                RexNode condition = filter.getCondition();

                CorrelationId corId = correlate.getCorrelationId();
                RelNode filterInput = filter.getInput();

                List<RexNode> joinConditions = new ArrayList<>();
                List<RexNode> remainingConditions = new ArrayList<>();
                // Right-side refs in the new join condition are offset by the left field count.
                int leftFieldCount = newLeft.getRowType().getFieldCount();
                RexBuilder rexBuilder = correlate.getCluster().getRexBuilder();

                // Split on AND so each conjunct is classified on its own.
                List<RexNode> conjunctions = RelOptUtil.conjunctions(condition);
                for (RexNode conj : conjunctions) {
                    // extracted holds [outer field index, inner field index], or null for anything
                    // but a simple correlated equality.
                    int[] extracted = extractCorrelatedEquiCondition(conj, corId, leftFieldCount);
                    if (extracted != null) {
                        // Builds $left = $(leftFieldCount + inner); e.g. with 4 left fields, $2 =
                        // $cor0.1 becomes $1 = $6.
                        joinConditions.add(rexBuilder.makeCall(
                                SqlStdOperatorTable.EQUALS,
                                rexBuilder.makeInputRef(
                                        newLeft.getRowType().getFieldList().get(extracted[0])
                                                .getType(),
                                        extracted[0]),
                                rexBuilder.makeInputRef(
                                        filterInput.getRowType().getFieldList().get(extracted[1])
                                                .getType(),
                                        leftFieldCount + extracted[1])));
                    } else {
                        remainingConditions.add(conj);
                    }
                }

                // No correlated equality means the correlate cannot be turned into a join
                // condition.
                if (joinConditions.isEmpty()) {
                    return rebuildCorrelate(correlate, newLeft, newRight);
                }

                // The semi-join right side is the Filter's input; the Aggregate and Project are
                // dropped.
                RexNode joinCond = RexUtil.composeConjunction(rexBuilder, joinConditions);
                RelNode semiJoinRight = filterInput;
                // Non-correlated conjuncts stay as a Filter on the right side.
                if (!remainingConditions.isEmpty()) {
                    semiJoinRight = LogicalFilter.create(filterInput,
                            RexUtil.composeConjunction(rexBuilder, remainingConditions));
                }

                // The rewrite is abandoned, and the correlate kept, when
                // TalrotixSemiJoinRule.containsNonEquiJoin reports true for the new right side.
                if (TalrotixSemiJoinRule.containsNonEquiJoin(semiJoinRight)) {
                    // Here the rewrite is abandoned and the correlate kept.
                    return rebuildCorrelate(correlate, newLeft, newRight);
                }

                // A SEMI join emits only left fields and keeps each left row at most once.
                return LogicalJoin.create(newLeft, semiJoinRight,
                        ImmutableList.of(),
                        joinCond,
                        ImmutableSet.of(),
                        JoinRelType.SEMI);
            }

            // Shared fallback: returns the original when inputs are unchanged, otherwise a new
            // correlate with the same id, columns and join type.
            private RelNode rebuildCorrelate(LogicalCorrelate original,
                                             RelNode newLeft, RelNode newRight) {
                if (newLeft == original.getLeft() && newRight == original.getRight()) {
                    return original;
                }
                return LogicalCorrelate.create(newLeft, newRight,
                        ImmutableList.of(),
                        original.getCorrelationId(),
                        original.getRequiredColumns(),
                        original.getJoinType());
            }

            /**
             * Extracts a correlated equi-condition like $ref = $cor0.field or
             * $cor0.field = $ref as [leftIdx, rightIdx] where leftIdx is the
             * outer (correlated) field index and rightIdx is the inner field index.
             * Returns null if the condition doesn't match a simple correlated equi-join.
             */
            private int[] extractCorrelatedEquiCondition(RexNode node, CorrelationId corId,
                                                          int leftFieldCount) {
                // Only calls can be equalities.
                if (!(node instanceof RexCall)) {
                    return null;
                }
                RexCall call = (RexCall) node;
                // Operator identity against the standard EQUALS; other comparisons return null.
                if (call.getOperator() != SqlStdOperatorTable.EQUALS) {
                    return null;
                }
                RexNode op0 = call.getOperands().get(0);
                RexNode op1 = call.getOperands().get(1);

                // Try: $ref = $cor0.field
                int[] result = tryExtract(op0, op1, corId);
                // The first orientation that matches wins; the reverse is tried next.
                if (result != null) {
                    return result;
                }
                // Try: $cor0.field = $ref
                return tryExtract(op1, op0, corId);
            }

            // colSide must be a plain input ref and corSide a field access on a correlation
            // variable.
            private int[] tryExtract(RexNode colSide, RexNode corSide, CorrelationId corId) {
                if (!(colSide instanceof RexInputRef)) {
                    return null;
                }
                if (!(corSide instanceof RexFieldAccess)) {
                    return null;
                }
                RexFieldAccess fieldAccess = (RexFieldAccess) corSide;
                // Field accesses on anything but a correlation variable do not qualify.
                if (!(fieldAccess.getReferenceExpr() instanceof RexCorrelVariable)) {
                    return null;
                }
                RexCorrelVariable corVar = (RexCorrelVariable) fieldAccess.getReferenceExpr();
                // Only the correlate being flattened counts; references to outer ids are left for
                // other handling.
                if (!corVar.id.equals(corId)) {
                    return null;
                }
                // rightCol indexes the filter input's row, leftCol the outer row through the
                // correlation field.
                int rightCol = ((RexInputRef) colSide).getIndex();
                int leftCol = fieldAccess.getField().getIndex();
                return new int[]{leftCol, rightCol};
            }
        });
    }

    /**
     * Decorrelate LogicalCorrelate nodes whose inner (right) side contains an
     * UncollectJson node, rewriting the unnest against the outer (left) side.
     * Correlates that cannot be transformed are left as they are.
     */
    private static RelNode decorrelateUncollectJson(RelNode rel, RelBuilder relBuilder) {
        // Children first, so inner correlates are handled before outer ones.
        return rel.accept(new RelShuttleImpl() {
            @Override
            public RelNode visit(LogicalCorrelate correlate) {
                RelNode newLeft = correlate.getLeft().accept(this);
                RelNode newRight = correlate.getRight().accept(this);

                // The first UncollectJson found in the rewritten right side decides whether this
                // correlate is transformed.
                UncollectJson uncollect = findUncollectJsonInTree(newRight);
                if (uncollect == null) {
                    if (newLeft != correlate.getLeft() || newRight != correlate.getRight()) {
                        return correlate.copy(correlate.getTraitSet(), ImmutableList.of(newLeft, newRight));
                    }
                    return correlate;
                }

                // A null result means the shape was not supported and the correlate is kept.
                RelNode result = transformCorrelateWithUncollect(correlate, newLeft, newRight, uncollect, relBuilder);
                if (result != null) {
                    return result;
                }
                // Copy only when an input changed, keeping identity otherwise.
                if (newLeft != correlate.getLeft() || newRight != correlate.getRight()) {
                    return correlate.copy(correlate.getTraitSet(), ImmutableList.of(newLeft, newRight));
                }
                return correlate;
            }
        });
    }

    /**
     * Find an UncollectJson node in the tree rooted at the given node.
     * Returns null if not found.
     */
    private static UncollectJson findUncollectJsonInTree(RelNode rel) {
        // Preorder search in input order returning the first UncollectJson; expressions such as
        // subqueries are not searched.
        if (rel instanceof UncollectJson) {
            return (UncollectJson) rel;
        }
        // Inputs are searched left to right.
        for (RelNode input : rel.getInputs()) {
            UncollectJson found = findUncollectJsonInTree(input);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Transform a LogicalCorrelate containing UncollectJson into a flat plan: the unnest
     * is rewritten against the left side, and the nodes above it on the right side are
     * rebuilt with the left fields prepended. Returns null if the transformation is not
     * possible.
     */
    private static RelNode transformCorrelateWithUncollect(
            LogicalCorrelate correlate, RelNode left, RelNode right,
            UncollectJson uncollect, RelBuilder relBuilder) {

        // Correlation references to this id are stripped or shifted below.
        CorrelationId corId = correlate.getCorrelationId();
        int leftFieldCount = left.getRowType().getFieldCount();
        RexBuilder rexBuilder = relBuilder.getRexBuilder();

        // Only an UncollectJson over a Project is supported; its projected expressions are the
        // unnest sources.
        if (!(uncollect.getInput() instanceof Project)) {
            return null;
        }
        Project uncollectProject = (Project) uncollect.getInput();

        // Replace correlated variable references in the UNCOLLECT source expressions
        // with plain InputRefs before calling rewriteUnnest.
        RexShuttle corStripper = createCorStripper(corId, left);
        // After stripping, the source expressions refer to left columns by index, which stays
        // valid because rewriteUnnest puts the left input first.
        List<RexNode> strippedExprs = new ArrayList<>();
        for (RexNode expr : uncollectProject.getProjects()) {
            strippedExprs.add(expr.accept(corStripper));
        }

        // isJoin true keeps all left columns in the output; null field names give default names.
        RelNode iterResult = rewriteUnnest(relBuilder, left, strippedExprs, null,
                true, uncollect.isJsonObject, uncollect.withOrdinality);
        // A LEFT unnest keeps an outer row without elements: the element bound becomes the
        // condition of a LEFT join, which pads that row with nulls, instead of a filter.
        if (correlate.getJoinType() == JoinRelType.LEFT) {
            // The casts rely on rewriteUnnest's Project over Filter over Join shape.
            Project elements = (Project) iterResult;
            // The filter holds the element bound that becomes the LEFT join condition.
            Filter bound = (Filter) elements.getInput();
            // Rebuilds left LEFT JOIN iter ON bound, then reapplies the element projection; fixUp
            // adjusts nullability to the join's row type so padded rows can carry nulls.
            iterResult = relBuilder.push(bound.getInput().getInput(0)).push(bound.getInput().getInput(1))
                    .join(JoinRelType.LEFT, bound.getCondition())
                    .project(RexUtil.fixUp(rexBuilder, elements.getProjects(),
                            RelOptUtil.getFieldTypeList(relBuilder.peek().getRowType())),
                            elements.getRowType().getFieldNames())
                    .build();
        }

        // Field-index adjustment shuttle: shift right-side InputRefs and cor-var refs
        // to account for the left-side fields that precede the iterResult fields.
        RexShuttle adjuster = new RexShuttle() {
            // Every input ref shifts by leftFieldCount, because each rebuilt right-side node sees
            // the left columns first; e.g. with 3 left fields, $0 becomes $3.
            @Override
            public RexNode visitInputRef(RexInputRef ref) {
                // The type is kept; only the index moves.
                return new RexInputRef(ref.getIndex() + leftFieldCount, ref.getType());
            }

            // Correlation references become direct references to the left columns at the same
            // index.
            @Override
            public RexNode visitFieldAccess(RexFieldAccess fieldAccess) {
                // Other field accesses go through the default handling, which still shifts refs
                // inside them.
                if (fieldAccess.getReferenceExpr() instanceof RexCorrelVariable) {
                    RexCorrelVariable corVar = (RexCorrelVariable) fieldAccess.getReferenceExpr();
                    if (corVar.id.equals(corId)) {
                        return new RexInputRef(
                                fieldAccess.getField().getIndex(),
                                left.getRowType().getFieldList()
                                        .get(fieldAccess.getField().getIndex()).getType());
                    }
                }
                return super.visitFieldAccess(fieldAccess);
            }
        };

        // Rebuild nodes that contain the UNCOLLECT: replace UncollectJson with
        // iterResult and adjust field indices throughout.
        RelNode rebuilt = rebuildWithLeftFields(right, uncollect, iterResult,
                adjuster, leftFieldCount, left, rexBuilder, relBuilder);
        // Null means the UncollectJson sits under a node type that cannot be rebuilt; the
        // correlate is then kept.
        if (rebuilt == null) {
            return null;
        }

        // Ensure the output row type matches the original correlate's row type.
        // The rebuilt plan may produce extra columns from intermediate operations
        // on the left side (e.g., Aggregate group-by brings in all left columns).
        // When that happens, insert a Project to select the correct columns.
        int expectedFieldCount = correlate.getRowType().getFieldCount();
        // The rebuilt tree can have more fields than the correlate, e.g. an Aggregate that groups
        // by all left columns.
        int rebuiltFieldCount = rebuilt.getRowType().getFieldCount();
        // Example: a correlate of 3 left and 2 right fields expects 5; a rebuilt output of 7 puts
        // the right fields at 5 and 6, which are projected after left fields 0 to 2.
        if (rebuiltFieldCount != expectedFieldCount) {
            // The right field count is derived from the correlate's expected row type.
            int rightFieldCount = expectedFieldCount - leftFieldCount;
            List<RexNode> finalProjects = new ArrayList<>();
            // Left fields (0..leftFieldCount-1)
            for (int i = 0; i < leftFieldCount; i++) {
                finalProjects.add(rexBuilder.makeInputRef(rebuilt, i));
            }
            // Right fields are located at the END of the rebuilt plan's output
            // (rebuildWithLeftFields puts right-side fields last)
            int aggStartIdx = rebuiltFieldCount - rightFieldCount;
            // The right-side fields are the last ones of the rebuilt output.
            for (int i = 0; i < rightFieldCount; i++) {
                finalProjects.add(rexBuilder.makeInputRef(rebuilt, aggStartIdx + i));
            }
            // The final Project also restores the correlate's field names.
            return relBuilder.push(rebuilt)
                    .project(finalProjects, correlate.getRowType().getFieldNames())
                    .build();
        }

        return rebuilt;
    }

    /**
     * Create a RexShuttle that replaces RexFieldAccess(RexCorrelVariable $corId) references
     * with plain RexInputRef(local_field_index, type) so that rewriteUnnest sees only regular
     * column references.
     */
    private static RexShuttle createCorStripper(CorrelationId corId,
                                                 RelNode left) {
        // Field accesses on this correlation id become plain refs into left's row, with types
        // taken from left.
        return new RexShuttle() {
            @Override
            public RexNode visitFieldAccess(RexFieldAccess fieldAccess) {
                if (fieldAccess.getReferenceExpr() instanceof RexCorrelVariable) {
                    RexCorrelVariable corVar = (RexCorrelVariable) fieldAccess.getReferenceExpr();
                    if (corVar.id.equals(corId)) {
                        int localIdx = fieldAccess.getField().getIndex();
                        return new RexInputRef(localIdx,
                                left.getRowType().getFieldList().get(localIdx).getType());
                    }
                }
                return super.visitFieldAccess(fieldAccess);
            }
        };
    }

    /**
     * Recursively rebuild a subtree, replacing the UncollectJson node with
     * iterResult and adjusting all references to account for prepended left fields.
     * Returns null if the target is not found or sits below an unsupported node.
     */
    private static RelNode rebuildWithLeftFields(
            RelNode node, UncollectJson target, RelNode iterResult,
            RexShuttle adjuster, int leftFieldCount,
            RelNode left, RexBuilder rexBuilder, RelBuilder relBuilder) {

        // Found the target: replace it with the rewritten unnest.
        if (node == target) {
            return iterResult;
        }

        // For a Join only the left input may hold the target; the right input is kept when its
        // rebuild returns null.
        if (node instanceof Join) {
            Join join = (Join) node;
            RelNode newLeft = rebuildWithLeftFields(
                    join.getLeft(), target, iterResult, adjuster,
                    leftFieldCount, left, rexBuilder, relBuilder);
            RelNode newRight = rebuildWithLeftFields(
                    join.getRight(), target, iterResult, adjuster,
                    leftFieldCount, left, rexBuilder, relBuilder);
            // Only a target in the join's left input is supported; the right side then comes back
            // null and its original input is kept.
            if (newLeft == null && newRight == null) {
                // Target in neither input.
                return null;
            }
            // Target only in the right input is not supported.
            if (newLeft == null) return null;
            // The right input has no target, so it is reused.
            if (newRight == null) newRight = join.getRight();
            // All condition refs shift by leftFieldCount, since the new left input has the outer
            // fields prepended.
            RexNode newCondition = join.getCondition().accept(adjuster);
            // The join type is kept.
            return relBuilder.push(newLeft).push(newRight)
                    .join(join.getJoinType(), newCondition)
                    .build();
        }

        // Aggregate: grouping is widened so each outer row keeps its own groups.
        if (node instanceof Aggregate) {
            Aggregate agg = (Aggregate) node;
            RelNode newInput = rebuildWithLeftFields(
                    agg.getInput(), target, iterResult, adjuster,
                    leftFieldCount, left, rexBuilder, relBuilder);
            if (newInput == null) {
                return null;
            }
            // Group by all left fields plus the original group keys shifted by leftFieldCount
            ImmutableBitSet.Builder groupBuilder = ImmutableBitSet.builder();
            // Example: 2 left fields, group {0} and SUM($1) become group {0, 1, 2} and SUM($3).
            for (int i = 0; i < leftFieldCount; i++) {
                groupBuilder.set(i);
            }
            // Original keys are shifted past the prepended left fields.
            for (int groupIdx : agg.getGroupSet()) {
                groupBuilder.set(groupIdx + leftFieldCount);
            }
            // Shift AggregateCall argument indices
            List<AggregateCall> newAggCalls = new ArrayList<>();
            // Argument indices move by the same offset.
            for (AggregateCall ac : agg.getAggCallList()) {
                List<Integer> newArgs = new ArrayList<>();
                for (int arg : ac.getArgList()) {
                    newArgs.add(arg + leftFieldCount);
                }
                // A negative filterArg means no filter and is kept as -1.
                int newFilterArg = ac.filterArg < 0 ? -1 : ac.filterArg + leftFieldCount;
                // Shift collation field indices
                List<RelFieldCollation> newCollations = new ArrayList<>();
                // Collation field indices are shifted as well.
                for (RelFieldCollation coll : ac.collation.getFieldCollations()) {
                    newCollations.add(new RelFieldCollation(
                            coll.getFieldIndex() + leftFieldCount,
                            coll.direction, coll.nullDirection));
                }
                // An empty collation list keeps the original collation object.
                RelCollation newCollation =
                        newCollations.isEmpty() ? ac.collation : RelCollations.of(newCollations);
                // The call keeps its function, flags, type and name; only indices change.
                newAggCalls.add(AggregateCall.create(
                        ac.getAggregation(), ac.isDistinct(),
                        ac.isApproximate(), ac.ignoreNulls(),
                        ac.rexList, newArgs, newFilterArg, ac.distinctKeys, newCollation,
                        ac.getType(), ac.getName()));
            }
            // Output is the left fields, then the shifted keys, then the calls; extra columns are
            // trimmed by the caller.
            return relBuilder.push(newInput)
                    .aggregate(relBuilder.groupKey(groupBuilder.build()), newAggCalls)
                    .build();
        }

        // Project: left refs first, then the adjusted expressions.
        if (node instanceof Project) {
            Project proj = (Project) node;
            RelNode newInput = rebuildWithLeftFields(
                    proj.getInput(), target, iterResult, adjuster,
                    leftFieldCount, left, rexBuilder, relBuilder);
            if (newInput == null) {
                return null;
            }
            // Left fields come through as identity refs on the new input.
            List<RexNode> newProjects = new ArrayList<>();
            for (int i = 0; i < leftFieldCount; i++) {
                newProjects.add(rexBuilder.makeInputRef(newInput, i));
            }
            for (RexNode expr : proj.getProjects()) {
                newProjects.add(expr.accept(adjuster));
            }
            // Names are the left names followed by the original project names.
            List<String> names = new ArrayList<>(left.getRowType().getFieldNames());
            names.addAll(proj.getRowType().getFieldNames());
            return relBuilder.push(newInput).project(newProjects, names).build();
        }

        // Filter: the condition is shifted and the filter placed on the rebuilt input.
        if (node instanceof Filter) {
            Filter filter = (Filter) node;
            RelNode newInput = rebuildWithLeftFields(
                    filter.getInput(), target, iterResult, adjuster,
                    leftFieldCount, left, rexBuilder, relBuilder);
            if (newInput == null) {
                return null;
            }
            // The adjuster also turns correlation refs into left refs.
            RexNode newCondition = filter.getCondition().accept(adjuster);
            return relBuilder.push(newInput).filter(newCondition).build();
        }

        // For other nodes (TableScan, etc.), check if they contain
        // the target UncollectJson in their inputs
        for (RelNode input : node.getInputs()) {
            // Any other node type cannot be rebuilt; null is returned whether or not it holds the
            // target.
            UncollectJson found = findUncollectJsonInTree(input);
            if (found != null) {
                // Found UNCOLLECT in a child we don't know how to rebuild
                return null;
            }
        }
        // Null makes the caller keep the correlate.
        return null;
    }

    /**
     * Walk the plan tree and replace any remaining UncollectJson nodes
     * with concrete rewritten operators.
     */
    private static RelNode expandRemainingUncollectJson(RelNode rel, RelBuilder relBuilder) {
        // Handles UncollectJson nodes left after decorrelation, in any position in the tree.
        return rel.accept(new RelShuttleImpl() {
            @Override
            public RelNode visit(RelNode other) {
                // Children are visited first so nested UncollectJson nodes are expanded before
                // their parents.
                RelNode visited = super.visit(other);
                if (visited instanceof UncollectJson) {
                    UncollectJson uncollect = (UncollectJson) visited;
                    RelNode input = uncollect.getInput();
                    RelNode source;
                    List<RexNode> exprs;
                    // A Project input is unwrapped: its expressions are the unnest sources over
                    // its input.
                    if (input instanceof Project) {
                        source = ((Project) input).getInput();
                        exprs = ((Project) input).getProjects();
                    } else {
                        source = input;
                        // Without a Project, every input column is an unnest source.
                        exprs = relBuilder.getRexBuilder().identityProjects(input.getRowType());
                    }
                    // isJoin false outputs only the unnested columns, named as the UncollectJson's
                    // fields.
                    return rewriteUnnest(relBuilder, source, exprs,
                            uncollect.getRowType().getFieldNames(), false, uncollect.isJsonObject, uncollect.withOrdinality);
                }
                return visited;
            }
        });
    }


    /**
     * Rewrites ARRAY_AGG over a MAKE_ARRAY / ARRAY_APPEND chain with string or binary elements into:
     * ARRAY_CONCAT(string_agg(arr_elem_0), string_agg(arr_elem_1), ...)
     *
     * Each array element is projected as its own column (VARBINARY elements are cast to VARCHAR)
     * and aggregated with a separate string_agg; the results are then concatenated back.
     */
    private static RelNode rewriteArrayAggOfMakeArray(RelNode rel, RelBuilder relBuilder) {

        return rel.accept(new RelShuttleImpl() {

            @Override
            public RelNode visit(LogicalAggregate aggregate) {

                RelNode newInput = aggregate.getInput().accept(this);
                if (newInput != aggregate.getInput()) {
                    aggregate = aggregate.copy(aggregate.getTraitSet(), newInput,
                            aggregate.getGroupSet(), aggregate.getGroupSets(),
                            aggregate.getAggCallList());
                }
                return rewriteIfNeeded(aggregate);
            }

            private RelNode rewriteIfNeeded(LogicalAggregate aggregate) {

                RelNode input = aggregate.getInput();

                if (!(input instanceof Project)) {
                    return aggregate;
                }

                Project inputProject = (Project) input;

                int aggCallIdx = -1;
                List<RexNode> arrayElements = null;
                AggregateCall targetCall = null;

                for (int i = 0; i < aggregate.getAggCallList().size(); i++) {
                    AggregateCall call = aggregate.getAggCallList().get(i);
                    if (call.getAggregation().getKind() == SqlKind.ARRAY_AGG && call.getArgList().size() == 1) {
                        int argIdx = call.getArgList().get(0);
                        RexNode argExpr = inputProject.getProjects().get(argIdx);

                        List<RexNode> elements = extractMakeArrayElements(argExpr);
                        if (elements != null && !elements.isEmpty() && hasStringOrBytesElements(elements)) {
                            aggCallIdx = i;
                            arrayElements = elements;
                            targetCall = call;
                            break;
                        }
                    }
                }

                if (aggCallIdx == -1) {
                    return aggregate;
                }

                RexBuilder rexBuilder = relBuilder.getRexBuilder();

                RelNode projectInput = inputProject.getInput();

                List<RexNode> newProjectExprs = new ArrayList<>(inputProject.getProjects());
                List<String> newProjectNames = new ArrayList<>(inputProject.getRowType().getFieldNames());

                List<Integer> elementFieldIndices = new ArrayList<>();
                for (int i = 0; i < arrayElements.size(); i++) {
                    RexNode elem = arrayElements.get(i);
                    if (elem.getType().getSqlTypeName() == SqlTypeName.VARBINARY) {
                        RelDataType varcharType = rexBuilder.getTypeFactory().createSqlType(SqlTypeName.VARCHAR);
                        if (elem.getType().isNullable()) {
                            varcharType = rexBuilder.getTypeFactory().createTypeWithNullability(varcharType, true);
                        }
                        elem = rexBuilder.makeCast(varcharType, elem);
                    }
                    elementFieldIndices.add(newProjectExprs.size());
                    newProjectExprs.add(elem);
                    newProjectNames.add("arr_elem_" + i);
                }

                RelNode newInputProject = relBuilder
                    .push(projectInput)
                    .project(newProjectExprs, newProjectNames)
                    .build();

                List<AggregateCall> newAggCalls = new ArrayList<>();
                int stringAggStartIdx = -1;

                // Explicit VARCHAR ensures string_agg output is VARCHAR (not inferred from VARBINARY inputs)
                RelDataType varcharType = rexBuilder.getTypeFactory().createSqlType(SqlTypeName.VARCHAR);
                varcharType = rexBuilder.getTypeFactory().createTypeWithNullability(varcharType, true);

                for (int i = 0; i < aggregate.getAggCallList().size(); i++) {
                    if (i == aggCallIdx) {
                        stringAggStartIdx = newAggCalls.size();

                        for (int j = 0; j < arrayElements.size(); j++) {
                            AggregateCall stringAggCall = AggregateCall.create(
                                SqlLibraryOperators.STRING_AGG,
                                 targetCall.isDistinct(),
                                 targetCall.isApproximate(),
                                 false,
                                 ImmutableList.of(),
                                 ImmutableList.of(elementFieldIndices.get(j)),
                                 targetCall.filterArg,
                                 targetCall.distinctKeys,
                                 targetCall.collation,
                                 varcharType,
                                 "string_agg_" + j
                            );
                            newAggCalls.add(stringAggCall);
                        }
                    } else {
                        newAggCalls.add(aggregate.getAggCallList().get(i));
                    }
                }

                LogicalAggregate newAggregate = LogicalAggregate.create(
                    newInputProject,
                    aggregate.getHints(),
                    aggregate.getGroupSet(),
                    aggregate.getGroupSets(),
                    newAggCalls
                );

                int groupCount = aggregate.getGroupCount();
                List<RexNode> finalProjectExprs = new ArrayList<>();
                List<String> finalProjectNames = new ArrayList<>(aggregate.getRowType().getFieldNames());

                int newAggIdx = 0;
                int origAggIdx = 0;
                for (int i = 0; i < groupCount; i++) {
                    finalProjectExprs.add(rexBuilder.makeInputRef(newAggregate, i));
                }

                for (int i = 0; i < aggregate.getAggCallList().size(); i++) {
                    if (i == aggCallIdx) {
                        RelDataType arrayType = aggregate.getRowType().getFieldList().get(groupCount + origAggIdx).getType();

                        RexNode concatResult = rexBuilder.makeInputRef(newAggregate, groupCount + stringAggStartIdx);

                        for (int j = 1; j < arrayElements.size(); j++) {
                            RexNode next = rexBuilder.makeInputRef(newAggregate, groupCount + stringAggStartIdx + j);
                            concatResult = rexBuilder.makeCall(
                                arrayType,
                                SqlLibraryOperators.ARRAY_CONCAT,
                                ImmutableList.of(concatResult, next)
                            );
                        }

                        finalProjectExprs.add(concatResult);
                        newAggIdx += arrayElements.size();
                    } else {
                        finalProjectExprs.add(rexBuilder.makeInputRef(newAggregate, groupCount + newAggIdx));
                        newAggIdx++;
                    }
                    origAggIdx++;
                }

                return relBuilder
                    .push(newAggregate)
                    .project(finalProjectExprs, finalProjectNames)
                    .build();
            }

        });
    }

    private static List<RexNode> extractMakeArrayElements(RexNode expr) {

        if (!(expr instanceof RexCall)) {
            return null;
        }

        RexCall call = (RexCall) expr;
        String opName = call.getOperator().getName().toUpperCase();

        if (opName.equals("MAKE_ARRAY")) {
            List<RexNode> elements = new ArrayList<>();
            elements.addAll(call.getOperands());
            return elements;
        }

        if (opName.equals("ARRAY_APPEND")) {
            if (call.getOperands().size() != 2) {
                return null;
            }

            List<RexNode> elements = extractMakeArrayElements(call.getOperands().get(0));

            if (elements == null) {
                return null;
            }

            elements.add(call.getOperands().get(1));
            return elements;
        }

        return null;
    }

    private static boolean hasStringOrBytesElements(List<RexNode> elements) {

        for (RexNode elem : elements) {
            SqlTypeName typeName = elem.getType().getSqlTypeName();
            if (typeName == SqlTypeName.VARBINARY
                || typeName == SqlTypeName.BINARY
                || typeName == SqlTypeName.VARCHAR
                || typeName == SqlTypeName.CHAR) {
                return true;
            }
        }

        return false;
    }

    public static RelNode postProcessRel(
        final Logger        log,
        final RelNode       rel,
        final TalrotixSchema rootSchema,
        final PlannerSettings plannerSettings
    ) {

        // The planner context is assumed to be a TalrotixPlannerContext; any other context type
        // fails this cast.
        TalrotixPlannerContext plannerContext = (TalrotixPlannerContext)(rel.getCluster().getPlanner().getContext());
        // Each scalar subquery in the context's map is optimized with the full getOptimizedRel
        // pipeline and stored back under its key.
        if(plannerContext.getSsqMap().size() > 0) {
            // The map is iterated in insertion order.
            LinkedHashMap<String, RelNode> ssqMap = plannerContext.getSsqMap();

            // Suspend runtime filter injection while optimizing SSQ subqueries.
            boolean rfInjection = plannerContext.isRuntimeFilterInjectionEnabled();
            // Runtime filter injection is switched off while these subtrees are optimized and
            // restored afterwards.
            plannerContext.setRuntimeFilterInjectionEnabled(false);

            // Replacing the value of an existing key is not a structural change, so this loop does
            // not throw ConcurrentModificationException.
            for (Map.Entry<String, RelNode> entry : ssqMap.entrySet()) {
                ssqMap.put(entry.getKey(), getOptimizedRel(log, entry.getValue(), rootSchema, plannerSettings));
            }

            // The saved flag is restored once all entries are done.
            plannerContext.setRuntimeFilterInjectionEnabled(rfInjection);
        }

        // Optimize producer subtrees referenced by runtime filters
        if (!plannerContext.getRuntimeFilters().isEmpty()) {
            // Same treatment for runtime filter producers, with injection switched off.
            boolean rfInjection = plannerContext.isRuntimeFilterInjectionEnabled();
            plannerContext.setRuntimeFilterInjectionEnabled(false);
            for (RuntimeFilterInjector.RuntimeFilter filter : plannerContext.getRuntimeFilters().values()) {
                // Filters without a producer are skipped.
                if (filter.producer != null) {
                    filter.producer = getOptimizedRel(log, filter.producer, rootSchema, plannerSettings);
                }
            }
            plannerContext.setRuntimeFilterInjectionEnabled(rfInjection);
        }

        // For materialized-view creation the plan is checked for table function scans.
        if(plannerSettings.isCMAS()) {
            List<RelNode> tableFuncRels = new ArrayList<>();
            // UDF not supported for Query in mat view
            RelShuttleImpl visitor = new RelShuttleImpl() {
                @Override
                public RelNode visit(RelNode relNode) {
                    // A matching node is recorded and not descended into.
                    if(relNode instanceof TalrotixTableFunctionScan) {
                        tableFuncRels.add(relNode);
                        return relNode;
                    }
                    return super.visit(relNode);
                }
            };
            // visit on the root walks its children through RelShuttleImpl's default handling.
            visitor.visit(rel);
            // One or more table function scans reject the statement.
            if(tableFuncRels.size() > 0) {
                throw new RuntimeException("User defined functions cannot be used in materialized view");
            }
        }

        // The input plan is returned unchanged; the work here acts on the planner context.
        return rel;
    }


    /**
     * This method is intended for query optimization, so the returned RelNode
     * is just fit for execution plan generation
     *
     * @param rel RelNode tree to be optimized
     * @return the optimized RelNode tree
     */
    public static RelNode getOptimizedRel(
        final Logger                        log,
        RelNode                             rel,
        final TalrotixSchema                rootSchema,
        PlannerSettings                     plannerSettings
    )
    {
        // Same empty-context executor as preProcessRel, for constant reduction without runtime
        // values.
        rel.getCluster().getPlanner().setExecutor(new TalrotixRexExecutorImpl(DataContexts.EMPTY));
        // Trace phases are numbered so the trace file reads in pipeline order.
        tracePhase(log, "00_after_sql2rel", rel, plannerSettings);
        // Pass counter of the predicate-pushdown loop; some rule groups are added only on given
        // passes.
        Integer i = 0;
        // One builder reused across the trims and rewrites of this call.
        final RelBuilder relBuilder = TalrotixRelBuilder.LOGICAL_BUILDER.create(rel.getCluster(), null);  // create new RelBuilder

        // Only a root Project directly over a Sort, in a CTAS or CMAS with export of ORDER BY
        // columns, is adjusted.
        if(plannerSettings.isExportOrderByCols() && (plannerSettings.isCTAS() || plannerSettings.isCMAS()) &&
                rel instanceof LogicalProject && rel.getInput(0) instanceof LogicalSort){

            /*
            Plan has a LogicalProject() -> LogicalSort() structure. Sort fields that the
            outer project does not output are appended to the project.
            */

            LogicalProject outerProject = (LogicalProject)rel;
            // The sort's collation names the keys to check.
            LogicalSort innerSort = (LogicalSort)rel.getInput(0);
            // Field indices here refer to the sort's output row.
            List<RelFieldCollation> fieldCollations = innerSort.getCollation().getFieldCollations();
            List<String> projectOutputColumnNames = outerProject.getRowType().getFieldNames();
            List<String> sortOutputColumnNames = innerSort.getRowType().getFieldNames();

            // Indices of sort keys that the project does not output.
            List<Integer>missingIndices = new ArrayList<>();

            // Matching is by field name: e.g. SELECT a ... ORDER BY b makes the project output a,
            // b.
            for (RelFieldCollation fieldCollation : fieldCollations) {
                // A key already output under the same name is not added again.
                if(!projectOutputColumnNames.contains(sortOutputColumnNames.get(fieldCollation.getFieldIndex()))) {
                    missingIndices.add(fieldCollation.getFieldIndex());
                }
            }

            // Nothing to add leaves the plan as it is.
            if (!missingIndices.isEmpty()) {
                List<RexNode> projects = new ArrayList<>(outerProject.getProjects());
                List<String> fieldNames = new ArrayList<>(outerProject.getRowType().getFieldNames());
                RexBuilder rexBuilder = relBuilder.getRexBuilder();

                // Missing keys are appended in collation order as refs to the sort's output.
                for (Integer indice : missingIndices) {
                    projects.add(rexBuilder.makeInputRef(innerSort, indice));
                    fieldNames.add(sortOutputColumnNames.get(indice));
                }

                // New project over the same sort, keeping hints and variables.
                rel = LogicalProject.create(
                        innerSort,
                        outerProject.getHints(),
                        projects,
                        fieldNames,
                        outerProject.getVariablesSet()
                );
                // The root row type changed, so the final row type stored in the context is
                // updated.
                TalrotixPlannerContext  context = (TalrotixPlannerContext)(rel.getCluster().getPlanner().getContext());
                context.setFinalRowType(rel.getRowType());
            }
        }

        // DELETE on tables that are not all replicated may switch its input to a record-id scan.
        if (rel instanceof LogicalTableModify) {
            LogicalTableModify tableModify = (LogicalTableModify)rel;
            if (tableModify.isDelete() && !PlannerUtils.areAllTablesReplicated(rel)) {
                rel = rewriteTableModify(tableModify);
            }
        }

        if(plannerSettings.isCMAS()) {
            // Materialized-view creation rewrites the plan into its delta form before
            // optimization.
            rel = DeltaQueryRewriter.rewrite(rel, plannerSettings);
        }

        /*
            Pre-loop sub-program: function extraction, dependent group key removal,
            distinct aggregate expansion, constant folding, join expression pushdown and UNION merge.
        */
        HepProgramBuilder pp = new HepProgramBuilder();
        // Function extraction runs first in the pre-loop program.
        pp.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN, TalrotixRuleSets.FUNCTION_EXTRACTION_RULES));
        // Dependent group keys are removed bottom-up when enabled.
        if(plannerSettings.isRemoveDependentGroupKeys()) {
            pp.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP, TalrotixRuleSets.AGGREGATE_REMOVE_DEPENDENT_KEYS_RULES));
        }
        if(plannerSettings.isExpandDistinctAggregates()) {
            // Distinct aggregates are expanded without grouping sets.
            pp.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN, CoreRules.AGGREGATE_EXPAND_DISTINCT_AGGREGATES.config.withUsingGroupingSets(false).toRule()));
        }

        // Constant folding merges literal projections into Values and reduces filters; dynamic
        // calls are not folded.
        if(plannerSettings.isConstantFoldingEnabled()) {
            // merge literal projections into values nodes and reduce filter expressions
            pp.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN, CoreRules.PROJECT_VALUES_MERGE, CoreRules.FILTER_REDUCE_EXPRESSIONS.config.withTreatDynamicCallsAsConstant(false).toRule()));
            // Single values optimizations
            pp.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN, TalrotixRuleSets.SINGLE_VALUES_OPTIMIZATION_RULES));
        }

        // Push expressions in join conditions down to the join inputs
        pp.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN, CoreRules.JOIN_PUSH_EXPRESSIONS));

        // Two pushdown passes run.
        Integer maxIterations = 2;
        boolean isMetadataQuery = false;

        if (isMetadataQuery) {
            // Bound the iteration count by the depth of the plan tree
            Integer treeDepth = PlannerUtils.getTreeDepth(rel);
            maxIterations = Math.min(treeDepth, 8);
        }

        // Adjacent unions are merged into one n-ary union unless binary set operations are forced.
        if (!plannerSettings.isForceBinarySetOps()) {
            pp.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP, CoreRules.UNION_MERGE));
        }

        // All pre-loop subprograms run in one Hep planner, in the order added.
        rel = executePlan(pp, rel, null);
        tracePhase(log, "01_after_preloop", rel, plannerSettings);

        /*
            Normalize join graphs using a custom Talrotix rule.
        */
        if (plannerSettings.isNormalizeJoinGraph()) {
            // The third argument is the negation of the transitive-predicate setting.
            rel = TalrotixJoinGraphNormalizer.normalize(rel, relBuilder, !plannerSettings.isTransitiveJoinPredicates());
            tracePhase(log, "01b_after_join_graph_normalize", rel, plannerSettings);
        }

        /*
            Predicate pushdown loop: iteratively pushes predicates down through
            filters/joins, with progressive SSQ rewrites and field trimming.
        */
        while(i < maxIterations){

            // A new program each pass, since the rule groups depend on the pass number.
            HepProgramBuilder ppdBuilder = new HepProgramBuilder();

            // Copied so the optional folding rule is not added to the shared list.
            List<RelOptRule> ppdRules = new ArrayList<>(TalrotixRuleSets.PREDICATE_PUSHDOWN_RULES);

            // Filter reduction joins the pushdown rules when folding is on.
            if(plannerSettings.isConstantFoldingEnabled()) {
                ppdRules.add(CoreRules.FILTER_REDUCE_EXPRESSIONS.config.withTreatDynamicCallsAsConstant(false).toRule());
            }

            // Pushdown rules run together top-down until none fires.
            ppdBuilder.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN, ppdRules.toArray(new RelOptRule[0])));

            // Empty-over-Agg rewrite, first iteration only
            if(i == 0 && plannerSettings.isSSQOptEnabled()) {
                ppdBuilder.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP, TalrotixRuleSets.EMPTY_OVER_AGG_REWRITE_RULES));
            }

            // Single Values Extraction
            if(i < 2 && plannerSettings.isSSQOptEnabled()) {
                // With two passes this runs on both.
                ppdBuilder.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP, TalrotixRuleSets.SINGLE_VALUES_EXTRACT_RULES));
            }

            // Transitive predicates are pushed on the first pass when more than one query object
            // exists, capped at 500 firings.
            if(plannerSettings.isSqlTransitiveSimplificationsEnabled() && i == 0) {
                // The count comes from the query planner attached to the root schema.
                if(rootSchema.getQueryPlanner().getQueryObjects().size() > 1) {
                    ppdBuilder.addSubprogram(subprogramWithLimit(500, HepMatchOrder.BOTTOM_UP, CoreRules.JOIN_PUSH_TRANSITIVE_PREDICATES));
                }
            }

            // Infer complementary OR-branch predicates into the other join operand
            if(i == 0) {
                // OR-branch inference runs once, on the first pass.
                ppdBuilder.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN, TalrotixOrPredicateInferenceRule.INSTANCE));
            }

            // The whole pass runs in one Hep planner.
            rel = executePlan(ppdBuilder, rel, null);
            tracePhase(log, "02_after_ppd_iter_" + i, rel, plannerSettings);
            // Extra steps run on passes 0 and 1.
            if(i < 2) {
                // Field trimming drops columns the pushed predicates no longer need.
                rel = new RelFieldTrimmer(null, relBuilder).trim(rel);

                // Field order is normalized after trimming when allowed.
                if (plannerSettings.allowFieldOrdering()) {
                    rel = CanonicalFieldOrderNormalizer.normalize(rel);
                }

                // With CTE materialization and filter pushdown on, filters on spool reads are
                // collected and pushed to the spool writes.
                if(plannerSettings.isMaterializeCte() && plannerSettings.isPushDownCteFilter()) {
                    // collect filters on CTE spool reads and push them to the spool writes
                    CteSpoolFilterCollector collector = new CteSpoolFilterCollector();
                    // The collector walks the whole tree before the pusher runs.
                    collector.go(rel);
                    // The pusher gets the collected filters and the cluster.
                    CteSpoolFilterPusher pusher = new CteSpoolFilterPusher(collector.cteFilters, rel.getCluster());
                    rel = rel.accept(pusher);
                }

                // Match queries turn filters into match nodes and then replace graph nodes.
                if(plannerSettings.isMatchQuery()) {
                    HepProgramBuilder graphBuilder = new HepProgramBuilder();
                    // FilterToMatchRule runs top-down on its own.
                    graphBuilder.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN, FilterToMatchRule.INSTANCE));
                    rel = executePlan(graphBuilder, rel, null);
                    // The replacer gets the builder, the current tree and the settings.
                    GraphNodeReplacer graphNodeReplacer = new GraphNodeReplacer(relBuilder, rel, plannerSettings);
                    RelNode replacedNode = rel.accept(graphNodeReplacer);
                    // Reference comparison; a changed root also updates the final row type in the
                    // context.
                    if(rel != replacedNode) {
                        rel = replacedNode;
                        TalrotixPlannerContext context = (TalrotixPlannerContext) (rel.getCluster().getPlanner().getContext());
                        context.setFinalRowType(rel.getRowType());
                    }
                }
            }
            // Next pass.
            i++;
        }

        /*
        Remove unions, transpose filters past aggregates and prune empty relations.
        */
        HepProgramBuilder postLoop = new HepProgramBuilder();
        // Union removal and filter-aggregate transposition run bottom-up together.
        postLoop.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP, CoreRules.UNION_REMOVE, TalrotixFilterAggregateTransposeRule.INSTANCE));

        // project expressions for insert from values
        if(rel instanceof TableModify && ((TableModify)rel).isInsert() && ((TableModify)rel).getInput() instanceof Project
                && ((TableModify)rel).getInput().getInput(0) instanceof Values) {
            // INSERT from VALUES: the Project over Values is merged only when every expression is
            // a literal or an input ref.
            Project project = (Project)((TableModify)rel).getInput();
            // Starts true and turns false at the first other expression kind.
            boolean removeProject = true;

            // remove project if it only projects literals and input references
            for(RexNode expr : project.getProjects()) {
                // Any computed expression keeps the Project.
                if(!(expr instanceof RexLiteral) && !(expr instanceof RexInputRef)) {
                    removeProject = false;
                    break;
                }
            }

            // PROJECT_VALUES_MERGE is added only when the check passed.
            if(removeProject) {
                postLoop.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP, CoreRules.PROJECT_VALUES_MERGE));
            }
        }

        // Empty-relation pruning runs after the other post-loop rules.
        postLoop.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP, TalrotixRuleSets.PRUNE_EMPTY_RULES));
        rel = executePlan(postLoop, rel, null);

        // semi-join reduction for aggregates
        if(plannerSettings.isUseAggregateSemiJoinReduction()) {
            // Aggregate semi-join reduction is its own top-down program.
            HepProgramBuilder aggSemiReduction = new HepProgramBuilder();
            aggSemiReduction.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN, TalrotixRuleSets.AGGREGATE_SEMI_JOIN_REDUCTION_RULES));
            rel = executePlan(aggSemiReduction, rel, null);
        }

        /*
            Aggregate pushdown and optional field reordering.
        */
        if(plannerSettings.isPushDownAggregateEnabled() || plannerSettings.allowFieldOrdering()){
            // Aggregate pushdown and field reordering share one program when either is enabled.
            HepProgramBuilder aggFieldOrder = new HepProgramBuilder();

            if(plannerSettings.isPushDownAggregateEnabled())
                aggFieldOrder.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN, TalrotixRuleSets.AGGREGATE_PUSHDOWN_RULES));

            if(plannerSettings.allowFieldOrdering()) {
                logDebugRel(log, "Before field reordering : ", rel);

                // Added as its own instruction after the pushdown subprogram.
                aggFieldOrder.addRuleInstance(FixAggregateProjectFieldOrder.INSTANCE);
            }

            // Both parts run in one Hep planner.
            rel = executePlan(aggFieldOrder, rel, null);
        }

        // Plans are logged before and after join optimization at debug level.
        logDebugRel(log, "Before Optimize Joins: ", rel);
        tracePhase(log, "03_before_optimize_joins", rel, plannerSettings);

        // -------------------------------------
        rel = optimizeJoins(log, rel, plannerSettings, rootSchema);
        // -------------------------------------

        logDebugRel(log, "After Optimize Joins: ", rel);
        tracePhase(log, "10_after_optimize_joins", rel, plannerSettings);

        /*
            Final optimization pass: sort-aggregate merge and calc conversion.
        */
        HepProgramBuilder post = new HepProgramBuilder();
        // Sort-aggregate merge runs before calc conversion, as separate subprograms.
        post.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP, TalrotixRuleSets.SORT_AGGREGATE_MERGE_RULES));

        // Calc conversion is the last rewrite of the pipeline.
        post.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP, TalrotixRuleSets.CALC_CONVERSION_RULES));

        // The result of the final program is returned.
        rel = executePlan(post, rel, null);

        return rel;
    }

	private static boolean containsOver(
			RelNode rel )
	{
		// Hep vertices are unwrapped to the rel they currently hold.
		if( rel instanceof HepRelVertex )
			return containsOver( ((HepRelVertex)rel).getCurrentRel() );

		boolean[] found = new boolean[] { false };
		// The RexShuttle sees this node's own expressions only; inputs are checked by the loop
		// below.
		rel.accept( new RexShuttle()
		{
			@Override
			public RexNode visitOver(
					RexOver over )
			{
				found[0] = true;
				return over;
			}
		} );
		if( found[0] )
			return true;

		// Depth-first over inputs, stopping at the first hit.
		for( RelNode input : rel.getInputs() )
		{
			if( containsOver( input ) )
				return true;
		}
		return false;
	}

	private static boolean containsHyperGraph(
			RelNode rel )
	{
		// A HyperGraph left after DPhyp phase 2 means it was not converted.
		if( rel instanceof HyperGraph )
			return true;
		for( RelNode child : rel.getInputs() )
		{
			if( containsHyperGraph( child ) )
				return true;
		}
		return false;
	}

	/**
	 * Returns {@code true} if any two-way Join in the tree is a real cross-product —
	 * i.e. the condition is null/TRUE, OR it doesn't reference both sides of the Join.
	 *
	 * This does NOT flag theta joins like {@code a.x > b.y} — those reference both
	 * inputs of a normal 2-input Join and are legitimate non-equi joins.
	 */
	private static boolean containsCrossProductJoin(
			RelNode rel )
	{
		if( rel instanceof Join )
		{
			Join j = (Join)rel;
			RexNode cond = j.getCondition();
			// A missing or always-true condition is a cross product.
			if( cond == null || cond.isAlwaysTrue() )
				return true;
			// A "real" (non-cross) join references at least one field from the left
			// side and at least one field from the right side. Fields with index <
			// leftFieldCount are in the left input.
			int leftFieldCount = j.getLeft().getRowType().getFieldCount();
			// InputFinder collects the field indices the condition references.
			ImmutableBitSet refs = RelOptUtil.InputFinder.bits( cond );
			boolean refsLeft = false;
			boolean refsRight = false;
			// Example: with 3 left fields, $0 = $1 touches only the left side and counts as a
			// cross product, while $0 = $4 touches both.
			for( int ref : refs )
			{
				if( ref < leftFieldCount )
					refsLeft = true;
				else
					refsRight = true;
				if( refsLeft && refsRight )
					break;
			}
			// A condition touching only one side also counts as a cross product.
			if( !refsLeft || !refsRight )
				return true;
		}
		// Other node types are not tested themselves; their inputs are searched.
		for( RelNode child : rel.getInputs() )
		{
			if( containsCrossProductJoin( child ) )
				return true;
		}
		return false;
	}

	/**
	 * Join-order, runtime filter, materialization, window and distribution stages; only the
	 * join-order stage depends on the cost-optimization setting.
	 */
	public static RelNode
	optimizeJoins(
			Logger               log,
			RelNode              rel,
			PlannerSettings      plannerSettings,
			TalrotixSchema       rootSchema )
	{
        // With cost optimization off, join reordering is skipped and the later stages run on the
        // plan as given.
        if (plannerSettings.isCostOptEnabled()) {

            HepProgramBuilder joinOrder = new HepProgramBuilder();
            // Tracks whether implied equalities were added, so they are added once and removed
            // once.
            boolean impliedAdded = false;
			//  this boolean controls whether to use DPhyp or the traditional  join reorder rules.
            boolean useDphyp = plannerSettings.isUseDphypJoinOrder();

            // DPhyp path: semi/anti detection, optional transitive equalities, hypergraph build
            // and DPhyp.
            if ( useDphyp )
            {
                // SEMI_JOIN + ANTI_JOIN detection before DPhyp.
                HepProgramBuilder semiPre = new HepProgramBuilder();
                // Semi and anti rules are separate subprograms, each gated on its setting.
                if ( plannerSettings.allowSemiJoins() )
                    semiPre.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP, TalrotixRuleSets.SEMI_JOIN_RULES));
                if ( plannerSettings.allowAntiJoins() )
                    semiPre.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP, TalrotixRuleSets.ANTI_JOIN_RULES));

                // Semi/anti detection runs before the hypergraphs are built.
                rel = executePlan(semiPre, rel, null);
                logDebugRel(log, "After SEMI/ANTI detection (pre-DPhyp): ", rel);
                tracePhase( log, "04_after_semi_anti_pre_dphyp", rel, plannerSettings );

                // Semi-join project transposition runs top-down as a separate program.
                if ( plannerSettings.allowSemiJoins() )
                {
                    HepProgramBuilder semiTrans = new HepProgramBuilder();
                    semiTrans.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN, TalrotixRuleSets.SEMI_JOIN_PROJECT_TRANSPOSE_RULES));
                    rel = executePlan(semiTrans, rel, null);
                    tracePhase( log, "04b_after_semi_transpose_pre_dphyp", rel, plannerSettings );
                }

                if ( plannerSettings.isTransitiveJoinPredicates() )
                {
                    // Implied equalities are added before hypergraph construction so DPhyp can use
                    // them.
                    rel = TalrotixTransitiveJoinPredicates.addImpliedEqualities( rel );
                    impliedAdded = true;
                    tracePhase( log, "04c_after_transitive_join_predicates", rel, plannerSettings );
                }

                // Phase 1: collect the joins into HyperGraphs via JOIN_TO_HYPER_GRAPH_RULES.
                //
                // Keep a pointer to the pre-DPhyp tree so we can roll back if DPhyp fails.
                RelNode preDphypRel = rel;
                // Phase 1 gathers joins into hypergraphs bottom-up.
                HepProgramBuilder phase1 = new HepProgramBuilder();
                phase1.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP, TalrotixRuleSets.JOIN_TO_HYPER_GRAPH_RULES));
                rel = executePlan(phase1, rel, null);
                tracePhase( log, "05_after_dphyp_phase1_to_hypergraph", rel, plannerSettings );

                // Phase 2: convert each HyperGraph into a binary join tree via DPhyp,
                // then merge the resulting projects.
                HepProgramBuilder phase2 = new HepProgramBuilder();
                // Phase 2 turns each hypergraph into a binary join tree.
                phase2.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN, TalrotixRuleSets.HYPER_GRAPH_OPTIMIZE_RULES));
                // Projects left by DPhyp are merged as a separate subprogram.
                phase2.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN, TalrotixRules.PROJECT_MERGE));
                rel = executePlan(phase2, rel, null);

                logDebugRel(log, "After DPhyp Join Reorder: ", rel);
                tracePhase( log, "06_after_dphyp_join_reorder", rel, plannerSettings );

                // Roll back to the pre-DPhyp tree and use the Lopt join reorder instead when
                // a HyperGraph is left unconverted, or when the DPhyp output has a
                // cross-product Join (condition references fields from only one input).
                if ( containsHyperGraph(rel) )
                {
                    // The rolled-back tree still holds any implied equalities, and impliedAdded
                    // stays true, so the Lopt path does not add them again.
                    log.warn( "DPhyp aborted (bloat limit exceeded). Falling back to Lopt join reorder." );
                    rel = preDphypRel;
                    useDphyp = false;
                }
                else if ( containsCrossProductJoin(rel) )
                {
                    // Same rollback for a cross-product join in the DPhyp output.
                    log.warn( "DPhyp produced a cross-product join (disconnected join graph). "
                            + "Falling back to Lopt join reorder." );
                    rel = preDphypRel;
                    useDphyp = false;
                }
            }

             // Lopt path, used when DPhyp is off or fell back.
             if ( !useDphyp )
             {

                 // Adds implied equalities only if the DPhyp path did not.
                 if (plannerSettings.isTransitiveJoinPredicates() && !impliedAdded) {


                     rel = TalrotixTransitiveJoinPredicates.addImpliedEqualities(rel);
                     impliedAdded = true;
                     tracePhase( log, "06b_after_transitive_join_predicates", rel, plannerSettings );

                 }

                 // The multi-join rule set depends on whether cascades distribution is enabled.
                 joinOrder.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP,
                         plannerSettings.isUseCascadesDistribution()
                                 ? TalrotixRuleSets.JOIN_TO_MULTI_JOIN_RULES_CASCADES
                                 : TalrotixRuleSets.JOIN_TO_MULTI_JOIN_RULES));

                 // Star semi-join reduction needs both its setting and semi-joins allowed.
                 if ( plannerSettings.isUseStarSemiJoinReduction() && plannerSettings.allowSemiJoins() )
                 {
                     joinOrder.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP, TalrotixStarSemiJoinReductionRule.INSTANCE));
                 }

                 // Multi-join optimization picks the order, then projects are merged.
                 joinOrder.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP, TalrotixRuleSets.MULTI_JOIN_OPTIMIZE_RULES));
                 joinOrder.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN, TalrotixRules.PROJECT_MERGE));

                 rel = executePlan(joinOrder, rel, null);
                 tracePhase( log, "07_after_lopt_join_order", rel, plannerSettings );
             }

                // The implied equalities are only needed for join reordering; remove the
                // redundant ones once join order is done.
                // Gated on impliedAdded so this is a no-op when none were added.
                if ( impliedAdded )
                {
                    // Redundant equalities are removed once join order is fixed.
                    rel = TalrotixTransitiveJoinPredicates.removeRedundantEqualities( rel );
                    tracePhase( log, "07b_after_redundant_equalities_removed", rel, plannerSettings );
                }
        }

            // Everything from here runs whether or not cost optimization was on.
            logDebugRel(log, "After JoinOrder Optimization Rules: ", rel);
            tracePhase( log, "08_after_pipeline_A_join_order", rel, plannerSettings );

            // ---- OR-join to UNION expansion ----
            // Runs after join order is established.
            if ( plannerSettings.isUseJoinOrToUnion() )
            {
                // OR join conditions are expanded into unions after join order is set.
                HepProgramBuilder joinOrToUnion = new HepProgramBuilder();
                // When anti-joins aren't allowed, use the inner-join-only rule set.
                joinOrToUnion.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP,
                        plannerSettings.allowAntiJoins()
                                ? TalrotixRuleSets.JOIN_OR_TO_UNION_RULES
                                : TalrotixRuleSets.JOIN_OR_TO_UNION_INNER_RULES));
                // Push the predicates into the joins and merge the leftover projects.
                joinOrToUnion.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN,
                        TalrotixRules.FILTER_INTO_JOIN,
                        TalrotixRules.JOIN_CONDITION_PUSH,
                        TalrotixRules.PROJECT_MERGE));

                // Expansion, pushdown and project merge run in one Hep planner.
                rel = executePlan(joinOrToUnion, rel, null);
                logDebugRel(log, "After OR-join to UNION expansion: ", rel);
                tracePhase( log, "08a_after_join_or_to_union", rel, plannerSettings );
            }

            // ---- Runtime filter injection ----
            // Skipped for CMAS.
            TalrotixPlannerContext rfContext =
                    (TalrotixPlannerContext) rel.getCluster().getPlanner().getContext();
            // Injection needs the setting, a non-CMAS statement and the context flag, which
            // postProcessRel turns off while optimizing stored subtrees.
            if ( plannerSettings.isRuntimeFilters() && !plannerSettings.isCMAS() && rfContext.isRuntimeFilterInjectionEnabled() )
            {
                // inject returns the same instance when nothing was injected, and then pushdown
                // and cleanup are skipped.
                RelNode injected = RuntimeFilterInjector.inject(rel, plannerSettings, rfContext);
                if ( injected != rel )
                {
                    // Push the injected filters down together with the standard
                    // predicate pushdown rules.
                    HepProgramBuilder rfPushdown = new HepProgramBuilder();
                    // The two transpose rules run with the standard pushdown rules.
                    List<RelOptRule> rfRules = new ArrayList<>();
                    rfRules.add(RuntimeFilterInjector.JOIN_TRANSPOSE);
                    rfRules.add(RuntimeFilterInjector.SOURCE_TRANSPOSE);
                    rfRules.addAll(TalrotixRuleSets.PREDICATE_PUSHDOWN_RULES);
                    rfPushdown.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN, rfRules));
                    // Runs on the injected tree.
                    rel = executePlan( rfPushdown, injected, null );

                    // Cleanup runs after pushdown and may use the context.
                    rel = RuntimeFilterInjector.cleanup( rel, rfContext );

                    logDebugRel( log, "After runtime filter injection: ", rel );
                    tracePhase( log, "08b_after_runtime_filters", rel, plannerSettings );
                }
            }

            // Metadata diagnostic dump.
            if ( plannerSettings.isDiagnoseMetadata() )
            {
                try
                {
                    // Diagnostic dump; any failure is logged and planning continues.
                    RelMetadataQuery diagMq = rel.getCluster().getMetadataQuery();
                    MetadataDumper.dumpUniqueness(rel, diagMq, log);
                }
                catch( Throwable t )
                {
                    log.warn( "MetadataDumper failed: {}", t.getMessage(), t );
                }
            }

            // ---- SemiJoin/AntiJoin and materialization rules ----
            HepProgramBuilder semiMat = new HepProgramBuilder();
            // Semi and anti rules run again here, each gated on its setting.
            if ( plannerSettings.allowSemiJoins() )
                semiMat.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP, TalrotixRuleSets.SEMI_JOIN_RULES));
            if ( plannerSettings.allowAntiJoins() )
                semiMat.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP, TalrotixRuleSets.ANTI_JOIN_RULES));

            logDebugRel(log, "After SemiJoin/AntiJoin Optimization Rules: ", rel);

            // Materialization rules run top-down in the same program.
            semiMat.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN, TalrotixRuleSets.MATERIALIZATION_RULES));
            rel = executePlan(semiMat, rel, null);

            // Materialize remote queries; runs after the materialization rules.
            RelOptCluster cluster = rel.getCluster();


            // Remote query materialization runs after the materialization rules, with the root
            // schema.
            rel = TalrotixMaterializeRemoteQueryVisitor.transform( rel, cluster, rootSchema );

            logDebugRel( log, "After Materialization Optimization Rules: ", rel );

            tracePhase( log, "09_after_materialization", rel, plannerSettings );

            // Window -> GroupBy join rewrite, only when the plan contains an OVER.
            if ( plannerSettings.isWindowToGroupByJoin() && containsOver( rel ) )

            {
                // Window-to-group-by rewriting runs only when the setting is on and the plan has
                // an OVER.
                HepProgramBuilder windowRewrite = new HepProgramBuilder();
                windowRewrite.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP, TalrotixRuleSets.WINDOW_TO_GROUPBY_JOIN_RULES));
                // Push the filters into the new joins and merge the leftover projects.
                windowRewrite.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN, TalrotixRules.FILTER_INTO_JOIN,
                                                       TalrotixRules.JOIN_CONDITION_PUSH, TalrotixRules.PROJECT_MERGE));
                // Filters are pushed into the new joins and projects merged in the same program.
                rel = executePlan(windowRewrite, rel, null);
                logDebugRel(log, "After Window->GroupBy rewrite: ", rel);
                tracePhase( log, "09b_after_window_to_groupby_join", rel, plannerSettings );
            }



            logDebugRel(log, "Before distributed joins: ", rel);

            tracePhase( log, "10a_after_calcite_to_talrotix", rel, plannerSettings );

            // Cascades path, with fallback to the legacy path when Cascades cannot plan
            // this statement: on CannotPlanException, and on AssertionErrors about a node
            // belonging to a different planner or not implementing the required interface.
            // Other AssertionErrors are rethrown.
            boolean cascadesDistribution =
                    plannerSettings.isUseCascadesDistribution()
                            && plannerSettings.isDistributedOpsEnabled();
            // Cascades needs both its setting and distributed ops; otherwise the legacy conversion
            // runs.
            if ( cascadesDistribution )
            {
                try
                {
                    // Failures of the Volcano search are caught by type below.
                    rel = runCascadesDistribution( rel );
                }
                catch( RelOptPlanner.CannotPlanException e )
                {
                    // CannotPlanException from the search or from the checks above leads to the
                    // legacy path.
                    log.warn( "Cascades distribution cannot plan this statement; using legacy path: {}",
                             e.getMessage() );
                    rel = runLegacyConventionConversion( rel, plannerSettings );
                }
                catch( AssertionError e )
                {
                    // Assertion errors are matched by message text; any other message, or none, is
                    // rethrown.
                    if( e.getMessage() == null
                            || (!e.getMessage().contains( "belongs to a different planner" )
                                && !e.getMessage().contains( "does not implement the required interface" )) )
                        throw e;
                    log.warn( "Cascades distribution cannot plan this statement; using legacy path: {}",
                             e.getMessage() );
                    rel = runLegacyConventionConversion( rel, plannerSettings );
                }
            }
            else
            {
                // Legacy path when cascades is not selected.
                rel = runLegacyConventionConversion( rel, plannerSettings );
            }

            logDebugRel(log, "After distributed joins: ", rel);
            tracePhase( log, "11_after_distributed_joins", rel, plannerSettings );

            // Post-conversion field trim of exchange and aggregate projections,
            // each gated by its own setting.
            EnumSet<TalrotixPostTrimmer.Feature> postTrimFeatures =
                EnumSet.noneOf( TalrotixPostTrimmer.Feature.class );
            // Exchange projection trimming needs distributed ops as well as its own setting.
            if ( plannerSettings.isExchangeFieldTrimEnabled()
                    && plannerSettings.isDistributedOpsEnabled() )
                postTrimFeatures.add( TalrotixPostTrimmer.Feature.EXCHANGE_PROJECTS );
            // Group-by column pruning adds the aggregate feature.
            if ( plannerSettings.isGroupByColumnPruningAllowed() )
                postTrimFeatures.add( TalrotixPostTrimmer.Feature.AGGREGATE_PROJECTS );
            // The trimmer runs only when a feature was selected.
            if ( !postTrimFeatures.isEmpty() )
            {
                rel = TalrotixPostTrimmer.trim( rel, postTrimFeatures );
                tracePhase( log, "11b_after_post_trim", rel, plannerSettings );
            }

            // OR-list rewrites for filter and join conditions run as single rule instances.
            HepProgramBuilder orMultiJoin = new HepProgramBuilder();
            orMultiJoin.addRuleInstance(new OrListRewriteRule.FilterCondition(2));
            orMultiJoin.addRuleInstance(new OrListRewriteRule.JoinCondition(2));

            // Joins are combined into multi-joins unless binary joins are forced.
            if ( !plannerSettings.isForceBinaryJoins() )
            {
                orMultiJoin.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP, JoinToTalrotixMultiJoinRule.Config.DEFAULT.toRule()));
            }

            // The last program's result is the method's result.
            rel = executePlan(orMultiJoin, rel, null);
            return rel;
        }

    public static void logDebugRel(
            Logger log,
            String prefix,
            RelNode rel )
    {
        // The plan string is built only when debug logging is on, since toString walks the whole
        // tree.
        if(log.isDebugEnabled())
        {
            // The plan's lines become a JSON array in one log entry.
            log.debug("{}{}", prefix, new JsonBuilder().toJsonString(Arrays.asList(RelOptUtil.toString(rel).split("\n"))));
        }
    }

    /**
     * Plan-trace harness. When plan tracing is enabled, appends the full plan tree
     * (with all attributes) for the given phase to the trace file.
     *
     * <p>The trace file path is taken from {@link PlannerSettings#getTracePlanFile()};
     * if none is set, a name with a timestamp and a random suffix is generated and
     * stored in the settings. Append-mode; phases interleave chronologically.
     */
    public static void tracePhase(
            Logger           log,
            String           phaseName,
            RelNode          rel,
            PlannerSettings  plannerSettings )
    {
        // No settings or tracing off: nothing is written.
        if ( plannerSettings == null || !plannerSettings.isTracePlan() )
            return;

        // A path already stored in the settings is reused.
        String filePath = plannerSettings.getTracePlanFile();
        if ( filePath == null )
        {
            // The generated name joins a second-resolution timestamp and the first 8 characters of
            // a random UUID.
            String stamp = new SimpleDateFormat( "yyyyMMdd_HHmmss" ).format( new Date() );
            String suffix = UUID.randomUUID().toString().substring(0, 8);
            filePath = "/opt/midadex/sql/logs/trace_plan_" + stamp + "_" + suffix + ".log";
            // Storing the path makes later phases with the same settings append to the same file.
            plannerSettings.setTracePlanFile( filePath );
            log.warn( "[TRACE-PHASE] writing plan trace to {}", filePath );
        }

        // Opened in append mode, so phases accumulate in call order.
        try (PrintWriter pw = new PrintWriter( new FileWriter( filePath, true ) ))
        {
            pw.println( "===== PHASE: " + phaseName + " =====" );
            if ( rel == null )
            {
                pw.println( "(rel is null)" );
            }
            else
            {
                // Full attributes, with a fallback when estimates cannot be computed.
                pw.println( traceString( rel ) );
            }
            pw.println();
        }
        catch ( IOException e )
        {
            // Write failures are logged and planning continues.
            log.warn( "[TRACE-PHASE] failed to write trace file {}: {}",
                     filePath, e.getMessage() );
        }
    }

    private static String traceString( RelNode rel )
    {
        // ALL_ATTRIBUTES can ask metadata for estimates, which may throw.
        try
        {
            // The detailed form is tried first.
            return RelOptUtil.toString( rel, SqlExplainLevel.ALL_ATTRIBUTES );
        }
        catch ( Throwable t )
        {
            // The fallback prints the plan without attributes and prefixes the error text.
            return "(estimates unavailable: " + t + ")\n" + RelOptUtil.toString( rel );
        }
        finally
        {
            // Invalidate the metadata query after every trace so the trace leaves
            // no cached metadata behind.
            rel.getCluster().invalidateMetadataQuery();
        }
    }

    public static RelNode
    rewriteUnnest(
            RelBuilder              relBuilder,
            RelNode                 source,
            List<RexNode>           exprs,
            List<String>            fieldNames,
            boolean                 isJoin,
            boolean                 isJsonObject,
            boolean                 withOrdinality )
    {
        // The iteration table is looked up as SYSTEM.ITER through the context's schema.
        List<String> names = ImmutableList.of( "SYSTEM", "ITER" );
        // The planner context must supply a RelOptSchema.
        RelOptSchema relOptSchema = ((TalrotixPlannerContext)source.getCluster().getPlanner().getContext()).getRelOptSchema();

        // A missing table raises the standard table-not-found error.
        RelOptTable relOptTable = relOptSchema.getTableForMember( names );
        if ( relOptTable == null )
            throw Static.RESOURCE.tableNotFound( String.join( ".", names ) ).ex();

        // Scan of the iteration table in the source's cluster, with no hints.
        RelNode iterScan = LogicalTableScan.create( source.getCluster(),
                                                    relOptTable,
                                                    ImmutableList.of() );

        // iterIndex is the join position of the first iteration column, just after the source
        // columns.
        int iterIndex = source.getRowType().getFieldCount();

        // calculate rewrites for unnest calls
        List<RexNode> modifiedExprs = new ArrayList<>();
        List<RexNode> filterExprs = new ArrayList<>();
        // Fills the element expressions and the one bound predicate.
        getUnnestRewrites( relBuilder,
                           iterIndex,
                           isJsonObject,
                           withOrdinality,
                           exprs,
                           modifiedExprs,
                           filterExprs );

        // Cross join the source with the ITER table
        Join join = (Join)relBuilder.push( source )
                                    .push( iterScan )
                                    .join( JoinRelType.INNER,
                                           relBuilder.literal( true ) )
                                    .build();


        // Output columns: source columns when isJoin, then the element expressions.
        List<RexNode> requiredNodes = new ArrayList<>();
        // isJoin true keeps every source column ahead of the unnest results.
        if ( isJoin )
        {
            // Keep all the source columns
            for ( int i = 0; i < source.getRowType().getFieldNames().size(); ++i )
            {
                // Refs into the join row; source columns keep their positions.
                RexNode inputRef = relBuilder.getRexBuilder()
                                             .makeInputRef( join, i );
                requiredNodes.add( inputRef );
            }
        }

        // Wrap the join in a filter and project:
        // FILTER: unnest condition
        // PROJECT: unnest results
        requiredNodes.addAll( modifiedExprs );
        RelNode modifiedTree;

        // Null or empty names let the builder assign default names.
        if ( fieldNames == null
             || fieldNames.isEmpty() ) // Default names
        {
            // getUnnestRewrites adds one filter expression, read here as index 0.
            modifiedTree = relBuilder.push( join )
                                     .filter( filterExprs.get( 0 ) )
                                     .project( requiredNodes )
                                     .build();
        }
        else // User-defined names
        {
            // User-defined names must match the projected column count.
            modifiedTree = relBuilder.push( join )
                                     .filter( filterExprs.get( 0 ) )
                                     .project( requiredNodes,
                                               fieldNames )
                                     .build();
        }

        return modifiedTree;
    }

    
    /**
     * Builds the per-element expressions for an UNNEST and adds the filter
     * condition that limits the iteration index to the element count
     */
    public static void getUnnestRewrites(RelBuilder relBuilder, int iterIndex, boolean isJsonObject, 
                                         boolean withOrdinality, List<RexNode> exprs, 
                                         List<RexNode> modifiedExprs, List<RexNode> filterExprs)
    {
        // Length predicates are gathered here and combined into one bound at the end.
        RexBuilder rexBuilder = relBuilder.getRexBuilder();
        List<RexNode> predicateExprs = new ArrayList<>();

        // Each source expression adds element expressions and a length predicate.
        for (RexNode originalExpr : exprs)
        {
            RexNode expr = originalExpr;
            RexNode modifiedExpr = null;
            // Check if aliased unnest, if so, then unwrap
            // An aliased input is unwrapped so the type checks below see the underlying operand.
            // The rewritten expressions are built from that operand.
            if ((originalExpr instanceof RexCall) && (((RexCall)originalExpr).getOperator() instanceof SqlAsOperator)) {
                // An AS-wrapped source is unwrapped; the rewritten expressions are built from the
                // inner operand.
                expr = ((RexCall)originalExpr).getOperands().get(0);
            }
            // Array sources use 1-based ITEM access bounded by ARRAY_LENGTH.
            if (expr.getType().getFamily() instanceof ArraySqlType) {
                TalrotixPlannerContext plannerContext = (TalrotixPlannerContext) relBuilder.getCluster().getPlanner().
                                                            getContext();

                // Add rewritten expressions for array elements and lengths
                RexNode indexOp = rexBuilder.makeCall(SqlStdOperatorTable.PLUS, 
                                                      rexBuilder.makeLiteral(Integer.valueOf(1),
                                                                             rexBuilder.getTypeFactory().
                                                                                 createSqlType(SqlTypeName.INTEGER)),
                                                      rexBuilder.makeInputRef(
                                                              rexBuilder.getTypeFactory().
                                                              createSqlType(SqlTypeName.INTEGER),
                                                              iterIndex));
                // Metadata-only queries use the raw index without adding 1.
                if (plannerContext.getPlannerSettings().isMetadataQueryOnly())
                    indexOp = rexBuilder.makeInputRef(rexBuilder.getTypeFactory().
                                                          createSqlType(SqlTypeName.INTEGER),
                                                      iterIndex);
                // Construct get array length function
                predicateExprs.add(rexBuilder.makeCall(SqlLibraryOperators.ARRAY_LENGTH,
                                                       expr,
                                                       rexBuilder.makeLiteral(Integer.valueOf(1),
                                                                              rexBuilder.getTypeFactory().
                                                                                  createSqlType(SqlTypeName.INTEGER))));


                // ITEM(expr, 1 + iter): with array length 3, indexes 0, 1 and 2 pass the bound and
                // read elements 1, 2 and 3.
                modifiedExpr = rexBuilder.makeCall(SqlStdOperatorTable.ITEM, expr, indexOp);
                modifiedExprs.add(modifiedExpr);
            }
            else if (expr.getType().getFamily().equals(SqlTypeFamily.CHARACTER) ||
                     expr.getType().getFamily().equals(SqlTypeFamily.ANY) ||
                     expr.getType().getFamily().equals(SqlTypeFamily.VARIANT))
            {
                // Character, ANY and VARIANT sources are treated as JSON and bounded by
                // JSON_LENGTH.
                predicateExprs.add(rexBuilder.makeCall(SqlLibraryOperators.JSON_LENGTH, expr));
                RelDataTypeFactory tf = rexBuilder.getTypeFactory();
                RelDataType stringType = tf.createSqlType(SqlTypeName.VARCHAR);
                RelDataType nullableStrType = tf.createTypeWithNullability(stringType, true);
                RelDataType intType = tf.createSqlType(SqlTypeName.INTEGER);

                // Objects give two columns per row: the key at the iteration index, then the value
                // found at that key.
                if (isJsonObject) {
                    // Two rewritten expressions added for each element of a json object:
                    // $A - key name
                    // $B - value
                    // {$A} expression, typed as UncollectJson's key column
                    modifiedExpr = rexBuilder.makeCall(tf.createTypeWithNullability(tf.createSqlType(SqlTypeName.VARCHAR, 2000), true),
                                                       TalrotixSqlOperatorTable.getRegisteredOperator("JSON_VALUE"),
                                                       ImmutableList.of(expr,
                                                       rexBuilder.makeCall(SqlStdOperatorTable.CONCAT,
                                                                           rexBuilder.makeLiteral("keys($)."),
                                                                           rexBuilder.makeCast(nullableStrType, rexBuilder.makeInputRef(intType, iterIndex))),
                                                       rexBuilder.makeCall(TalrotixSqlOperatorTable.STRING, rexBuilder.makeNullLiteral(stringType)),
                                                       rexBuilder.makeLiteral(Integer.valueOf(0), intType)));
                    // The key expression feeds the value path below.
                    modifiedExprs.add(modifiedExpr);

                    // {$B} expression
                    modifiedExpr = rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("JSON_QUERY"),
                                                       expr,
                                                       rexBuilder.makeCall(SqlStdOperatorTable.CONCAT,
                                                                           rexBuilder.makeCall(SqlStdOperatorTable.CONCAT,
                                                                                               rexBuilder.makeLiteral("$.\""),
                                                                                               modifiedExpr),
                                                                           rexBuilder.makeLiteral("\"")),
                                                       rexBuilder.makeLiteral(Integer.valueOf(65536), intType));
                    // Value path is '$."' || key || '"', e.g. key b gives $."b".
                    modifiedExprs.add(modifiedExpr);
                }
                else {
                    // One rewritten expression added for each element of a json array
                    modifiedExpr = rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("JSON_QUERY"),
                                                       expr,
                                                       rexBuilder.makeCall(SqlStdOperatorTable.CONCAT,
                                                                           rexBuilder.makeLiteral("$."),
                                                                           rexBuilder.makeCast(nullableStrType, rexBuilder.makeInputRef(intType, iterIndex))),
                                                       rexBuilder.makeLiteral(Integer.valueOf(65536), intType));
                    // Arrays give one column per row, read at path '$.' followed by the index,
                    // e.g. '$.2' for index 2.
                    modifiedExprs.add(modifiedExpr);
                }
            }
        }

        // Add expressions for filter condition: index < GREATEST(array length, json length, ...)
        RexNode filterExpr = predicateExprs.get(0);
        // Several sources are bounded by the GREATEST of their lengths, so the longest source sets
        // the row count.
        if (predicateExprs.size() > 1) {
            for (int i = 1; i < predicateExprs.size(); i++) {
                filterExpr = rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("GREATEST"),
                                                 filterExpr, predicateExprs.get(i));
            }
        }

        // With ordinality, the raw iteration index is appended as a non-null integer column after
        // the element columns.
        if (withOrdinality) {
            // The ordinal is the non-nullable iteration index
            RelDataType intNotNull = rexBuilder.getTypeFactory()
                                         .createTypeWithNullability(rexBuilder.getTypeFactory().
                                             createSqlType(SqlTypeName.INTEGER), false);
            // The ordinal column comes after the element columns.
            modifiedExprs.add(rexBuilder.makeInputRef(intNotNull, iterIndex));
        }

        // One filter, iter < bound; at least one array or JSON-typed source is needed, since the
        // first predicate is read unconditionally.
        filterExprs.add(rexBuilder.makeCall(SqlStdOperatorTable.LESS_THAN,
                                            rexBuilder.makeInputRef(rexBuilder.getTypeFactory().
                                                                        createSqlType(SqlTypeName.INTEGER),
                                                                    iterIndex),
                                                                    filterExpr));

    }


    private static void gatherQueryEmulationStats(SqlNode sqlQuery, PlannerSettings plannerSettings) {
        // One hint strategy, for ki_hint_fake_row_counts, set as a variable hint.
        HintStrategyTable stats_hint = HintStrategyTable.builder().
                hintStrategy("ki_hint_fake_row_counts", HintPredicates.SET_VAR).build();

        // Visits every call in the statement, subqueries included.
        SqlVisitor<Void> visitor = new SqlBasicVisitor<Void>() {
                public Void visit(SqlCall node) {
                    // Only SELECT nodes carry the hints read here.
                    if (node.getOperator().getKind() == SqlKind.SELECT)
                    {
                        // getRelHint keeps hints that the strategy table defines.
                        List<RelHint> hints = SqlUtil.getRelHint(stats_hint, ((SqlSelect)node).getHints());
                        // Each non-empty option map replaces the previous one, so the last SELECT
                        // visited wins.
                        for (RelHint hint: hints)
                            if (!hint.kvOptions.isEmpty())
                                plannerSettings.setQueryEmulationStats(hint.kvOptions);
                    }
                    return super.visit(node);
                }
        };

        // The visitor's result is unused; it runs for the settings side effect.
        sqlQuery.accept(visitor);
    }

    /** 
     * Applies the query fix-ups to a query, or to the conditions, expressions and
     * sources of a DML statement. INSERT ... ON CONFLICT is rewritten to a MERGE.
     */
    public static SqlNode fixUpQueryWrapper(SqlNode sqlQuery, PlannerSettings plannerSettings,
                                       Map<String, String> connectionOptions)
    {
        // ON CONFLICT is handled first and returns early, before emulation stats are gathered.
        if (sqlQuery instanceof SqlPgInsert) {
            // Convert INSERT ... ON CONFLICT to SqlMerge for execution
            SqlPgInsert pgInsert = (SqlPgInsert)sqlQuery;
            // Stash the conflict column list so the merge evaluator can use them
            if (pgInsert.getConflictColumns() != null) {
                // Conflict columns are stored by simple name.
                List<String> conflictColNames = new ArrayList<>();
                for (SqlNode col : pgInsert.getConflictColumns()) {
                    conflictColNames.add(((SqlIdentifier)col).getSimple());
                }
                // Stored in settings for the merge evaluator.
                plannerSettings.setPgInsertConflictColumns(conflictColNames);
            }
            // Stash the do nothing action
            plannerSettings.setPgInsertDoNothing(pgInsert.isDoNothing());
            // The rewritten merge is returned as is.
            sqlQuery = rewritePgInsertToMerge(pgInsert);
            return sqlQuery;
        } else if (sqlQuery instanceof SqlInsert || sqlQuery instanceof SqlUpdate ||
                   sqlQuery instanceof SqlDelete || sqlQuery instanceof SqlMerge ) {
            // Fix up the conditions, expressions and sources of each statement type
            if (sqlQuery instanceof SqlDelete) {
                // DELETE: the condition is operand 1.
                SqlDelete sqlDelete = (SqlDelete) sqlQuery;
                SqlNode condition = sqlDelete.getCondition();
                SqlNode newCondition = fixUpQuery(condition, plannerSettings, connectionOptions);
                if (newCondition != null)
                    sqlDelete.setOperand( 1, newCondition);
            }
            else if (sqlQuery instanceof SqlUpdate) {
                SqlUpdate sqlUpdate = (SqlUpdate) sqlQuery;
                // UPDATE ... FROM: the target must appear in the FROM clause and may not carry its
                // own alias.
                if (sqlUpdate instanceof SqlTalrotixUpdate && ((SqlTalrotixUpdate) sqlUpdate).getFromClause() != null) {
                    SqlNode fromClause = ((SqlTalrotixUpdate) sqlUpdate).getFromClause();
                    // An alias on the target is rejected together with a FROM clause.
                    if (sqlUpdate.getAlias() != null) {
                        throw new RuntimeException("Alias name is not allowed for target table " + 
                                "if FROM clause is specified");
                    }
                    // Searches the FROM clause for the target and rewrites the target and alias on
                    // success.
                    boolean nameMatched = QueryRewriteUtils.rewriteUpdateFromClause(fromClause, sqlUpdate);
                    if (!nameMatched) {
                        throw new RuntimeException("Target table specified must be in the FROM clause");
                    }
                }
                else {
                    // Without FROM, the target is matched against itself, so a missing alias is
                    // set to the table's last name part, e.g. UPDATE s.t gets alias t.
                    QueryRewriteUtils.rewriteUpdateTarget((SqlIdentifier)sqlUpdate.getTargetTable(),
                            sqlUpdate.getAlias(), sqlUpdate);
                }
                // The update condition is operand 3.
                SqlNode condition = sqlUpdate.getCondition();
                SqlNode newCondition = fixUpQuery(condition, plannerSettings, connectionOptions);
                if (newCondition != null)
                    sqlUpdate.setOperand( 3, newCondition);
                // Source expressions are operand 2.
                SqlNode expression = sqlUpdate.getSourceExpressionList();
                SqlNode newExpression = fixUpQuery(expression, plannerSettings, connectionOptions);
                if (newExpression != null) {
                    sqlUpdate.setOperand( 2, newExpression);
                }
            } else if (sqlQuery instanceof SqlInsert) {
                // INSERT: the source query is operand 2.
                SqlInsert sqlInsert = (SqlInsert) sqlQuery;
                SqlNode sqlSelect = sqlInsert.getSource();
                SqlNode newSelect = fixUpQuery( sqlSelect, plannerSettings, connectionOptions);
                if (newSelect != null) 
                    sqlInsert.setOperand( 2, newSelect);
            } else if (sqlQuery instanceof SqlMerge) {
                // MERGE: condition, source, update expressions and insert source are fixed up one
                // by one.
                SqlMerge sqlMerge = (SqlMerge) sqlQuery;
                SqlNode condition = sqlMerge.getCondition();
                SqlNode newCondition = fixUpQuery(condition, plannerSettings, connectionOptions);
                if (newCondition != null)
                    sqlMerge.setOperand( 1, newCondition);
                // The merge source table ref is operand 2.
                SqlNode source = sqlMerge.getSourceTableRef();
                SqlNode newSource = fixUpQuery(source, plannerSettings, connectionOptions);
                if (newSource != null)
                    sqlMerge.setOperand( 2, newSource);
                // Absent WHEN MATCHED or WHEN NOT MATCHED parts are skipped.
                SqlUpdate updateCall = sqlMerge.getUpdateCall();
                if (updateCall != null) {
                    SqlNode expression = updateCall.getSourceExpressionList();
                    SqlNode newExpression = fixUpQuery(expression, plannerSettings, connectionOptions);
                    if (newExpression != null) {
                        updateCall.setOperand( 2, newExpression);
                    }
                }
                // The insert source is rewritten the same way.
                SqlInsert insertCall = sqlMerge.getInsertCall();
                if (insertCall != null) {
                    SqlNode insertSource = insertCall.getSource();
                    SqlNode newInsertSource = fixUpQuery(insertSource, plannerSettings, connectionOptions);
                    if (newInsertSource != null) {
                        insertCall.setOperand( 2, newInsertSource);
                    }
                }
            }
        } else {
            // Queries that are not DML go straight through fixUpQuery.
            sqlQuery = fixUpQuery(sqlQuery, plannerSettings, connectionOptions);
        }
        // Gather query emulation stats from the hints
        gatherQueryEmulationStats( sqlQuery, plannerSettings);
        // DML statements are changed in place through setOperand and returned as the same object.
        return sqlQuery;
    }


    /**
     * Rewrite INSERT ... ON CONFLICT to SqlMerge.
     *
     * The mapping is as follows:
     * - {@code INSERT INTO table (columns) source} maps to
     *   {@code MERGE INTO table USING (source) AS excluded (columns)
     *   ON table.conflictCols = excluded.conflictCols
     *   WHEN NOT MATCHED THEN INSERT (columns) VALUES (excluded.columns)}.
     * - {@code ON CONFLICT (conflictCols) DO NOTHING} produces a merge without an update clause.
     * - {@code ON CONFLICT (conflictCols) DO UPDATE SET updates} maps to
     *   {@code MERGE ... WHEN MATCHED THEN UPDATE SET updates}.
     * - For multi-column conflict targets, generates compound AND conditions in the merge
     *   ON clause (e.g. {@code table.col1 = excluded.col1 AND table.col2 = excluded.col2}).
     * - If the INSERT omits the column list ({@code INSERT INTO table SELECT ...}), or there
     *   is no conflict column list, or a WHERE clause is given, an exception is thrown.
     *
     * @param pgInsert the SqlPgInsert node to rewrite
     * @return a SqlMerge node equivalent to the input {@code INSERT ... ON CONFLICT} statement
     */
    private static SqlNode rewritePgInsertToMerge(SqlPgInsert pgInsert)
    {
        // All generated nodes take the original statement's position.
        SqlParserPos pos = pgInsert.getParserPosition();
        SqlInsert insert = pgInsert.getSqlInsert();
        SqlNode targetTable = insert.getTargetTable();
        SqlNodeList insertColumns = insert.getTargetColumnList();
        SqlNode source = insert.getSource();
        SqlNodeList conflictCols = pgInsert.getConflictColumns();

        // Validate preconditions
        if (insertColumns == null || insertColumns.size() == 0) {
            // An explicit column list is needed because the excluded alias and VALUES row are
            // built from it.
            throw new RuntimeException("INSERT ... ON CONFLICT requires an explicit column list");
        }
        // A conflict column list is needed to build the ON clause, whichever action is given.
        if (conflictCols == null || conflictCols.size() == 0) {
            if (pgInsert.isDoNothing()) {
                throw new RuntimeException("ON CONFLICT DO NOTHING requires a conflict column list");
            } else {
                throw new RuntimeException("ON CONFLICT DO UPDATE requires a conflict column list");
            }
        }
        // WHERE on the conflict action is rejected.
        if (pgInsert.getWhereClause() != null) {
            throw new RuntimeException("WHERE clause on ON CONFLICT DO UPDATE is not yet supported");
        }

        // Create the merge 'USING' subquery: (source) AS excluded (insert_col1, insert_col2, ...)
        // The insert columns are appended as extra operands of the AS call.
        SqlIdentifier excludedId = new SqlIdentifier("excluded", pos);
        // The AS operands are source, alias, then one column alias per insert column.
        List<SqlNode> asOperands = new ArrayList<>();
        asOperands.add(source);       // subquery
        asOperands.add(excludedId);   // alias name
        // Add each insert target column as a column alias e.g. subquery AS excluded(a_col,...)
        for (SqlNode col : insertColumns) {
            // Column names are taken as simple names.
            SqlIdentifier colId = (SqlIdentifier)col;
            asOperands.add(new SqlIdentifier(colId.getSimple(), pos));
        }
        // The source becomes (source) AS excluded(col1, col2, ...).
        SqlNode mergeSource = SqlStdOperatorTable.AS.createCall(pos, asOperands);

        // Build the ON clause: table.col1 = excluded.col1 AND table.col2 = excluded.col2 ...
        List<SqlNode> conditions = new ArrayList<>();
        String tableQualifier;
        // The target is referenced by its last name part, e.g. s.t gives t.col = excluded.col.
        if (targetTable instanceof SqlIdentifier) {
            SqlIdentifier tableId = (SqlIdentifier)targetTable;
            // Use the last part of a possibly qualified name (e.g. schema.tablename)
            tableQualifier = tableId.names.get(tableId.names.size() - 1);
        } else {
            tableQualifier = targetTable.toString();
        }
        // One equality per conflict column.
        for (SqlNode conflictCol : conflictCols) {
            SqlIdentifier colId = (SqlIdentifier)conflictCol;
            String colName = colId.getSimple();
            // Left side qualified with the target name, right side with excluded.
            SqlIdentifier leftSide  = new SqlIdentifier(
                Arrays.asList(tableQualifier, colName), pos);
            SqlIdentifier rightSide = new SqlIdentifier(
                Arrays.asList("excluded", colName), pos);
            SqlNode eq = SqlStdOperatorTable.EQUALS.createCall(pos, leftSide, rightSide);
            conditions.add(eq);
        }
        // Combine the conditions with AND when there's multiple
        SqlNode onCondition;
        // One condition is used directly; more go through createBalancedCall, e.g. a, b, c give
        // AND(a, AND(b, c)).
        if (conditions.size() == 1) {
            onCondition = conditions.get(0);
        } else {
            // The balanced call spans all conditions.
            onCondition = createBalancedCall(SqlStdOperatorTable.AND, conditions, 0, conditions.size());
        }
        
        // Create a SqlUpdate node for the WHEN MATCHED THEN UPDATE clause
        // Note that if this is DO NOTHING, update should be null
        SqlUpdate updateCall = null;
        // WHEN MATCHED UPDATE exists only for DO UPDATE; it has no condition, so every matched row
        // gets the SET list.
        if (!pgInsert.isDoNothing()) {
            updateCall = new SqlUpdate(pos, targetTable,
                               pgInsert.getUpdateColumnList(),
                               pgInsert.getUpdateExprList(),
                               null, null, null);
        }

        /* Create an insert call with the insert values */
        // Values come from the excluded alias: excluded.c0, excluded.c1, ...
        // wrapped in a ROW call inside a VALUES call.
        SqlNodeList insertValuesNodes = new SqlNodeList(pos);
        // The VALUES row reads excluded.col for each insert column, in insert column order.
        for (SqlNode col : insertColumns) {
            SqlIdentifier colId = (SqlIdentifier)col;
            insertValuesNodes.add(new SqlIdentifier(Arrays.asList("excluded", colId.getSimple()), pos));
        }
        // One ROW wrapped in VALUES, as the insert source.
        SqlBasicCall valuesRow = (SqlBasicCall) SqlStdOperatorTable.ROW.createCall(pos, insertValuesNodes.toArray(new SqlNode[0]));
        SqlBasicCall valuesCall = (SqlBasicCall) SqlStdOperatorTable.VALUES.createCall(pos, valuesRow);

        // Empty keyword list for the insert
        SqlNodeList emptyKeywordList = new SqlNodeList(pos);
        // The insert has no keywords and the original columns.
        SqlInsert insertCall = new SqlInsert(pos, emptyKeywordList, targetTable, valuesCall, insertColumns);

        // No alias on the target and no source select, so the ON clause refers to the target by
        // name.
        return new SqlMerge(pos, targetTable, onCondition, mergeSource, 
                            updateCall, insertCall, null, null);
    }


    /**
     * Recursively splits [start, end) at the midpoint and joins the halves, so nesting depth grows
     * with the log of the count; e.g. four operands give AND(AND(a, b), AND(c, d)).
     */
    public static SqlNode createBalancedCall(SqlOperator op, List<SqlNode> nodeList, int start, int end)
    {
        // Builds a balanced tree of binary calls, so the nesting depth is
        // log(n) rather than n for a long list of operands.
        assert start < end && end <= nodeList.size();
        // A range of one operand returns that operand unwrapped.
        if ((start + 1) == end) {
            return nodeList.get(start);
        }
        // mid rounds down, so an odd count puts the extra operand on the right.
        int mid = ((end - start) / 2) + start;
        SqlNode leftNode = createBalancedCall(op, nodeList, start, mid);
        SqlNode rightNode = createBalancedCall(op, nodeList, mid, end);
        // The call takes the operand list at position zero.
        return op.createCall(new SqlNodeList(ImmutableList.of(leftNode, rightNode), SqlParserPos.ZERO));
    }

    
    /**
     * Checks whether the given table (and alias) names the update's target table
     * and, if so, sets the target table and its alias on the update call.
     *
     * @param identifierNode table name to match against the target table
     * @param aliasNode alias of the table, or null if none was given
     * @param updateCall Update call from which to extract the targetTable node
     * @return True if the name matches the targetTable, else false
     */
    public static boolean rewriteUpdateTarget(SqlIdentifier identifierNode,
            SqlIdentifier aliasNode, SqlUpdate updateCall) {
        // Missing input returns false with no change.
        if (identifierNode == null || updateCall == null) {
            return false;
        }
        // The cast assumes the update target is a plain identifier.
        SqlIdentifier targetTable = (SqlIdentifier)updateCall.getTargetTable();
        SqlIdentifier targetTableAlias = null;
        if (updateCall.getAlias() != null) {
            targetTableAlias = updateCall.getAlias();
        }
        boolean nameMatched = false;
        // With an alias, two cases match: the same alias on the same table, or an alias equal to
        // the target's single-part name.
        if (aliasNode != null) {
            // If alias and targetTableAlias is equal and
            // identifier node and targetTable exactly matches,
            // then that's a valid match, and output should have 
            // targetTable AS aliasNode
            // Alternatively, if the target table name equals the
            // alias, this is still valid
            if (targetTableAlias != null &&
                    targetTableAlias.equals(aliasNode) &&
                    targetTable.equals(identifierNode))
            {
                // Exact match of both alias and table name.
                nameMatched = true;
            }
            // Example: UPDATE t ... FROM orders AS t matches, and the target becomes orders
            // aliased t.
            if (targetTable.names.size() == 1 && 
                    targetTable.names.get(0).equalsIgnoreCase(aliasNode.getSimple()))
            {
                nameMatched = true;
            }
        } else {
            // No alias, so stick with table name
            if (identifierNode.equalsDeep(targetTable, Litmus.IGNORE)) {
                // Without an alias, a matching name is used only when the update has no alias of
                // its own; the alias becomes the table's last name part.
                if (targetTableAlias == null) {
                    int size = identifierNode.names.size();
                    // Last name part, e.g. s.orders gives alias orders.
                    aliasNode =
                            new SqlIdentifier(size == 1 ?
                            identifierNode.names.get(0) :
                         identifierNode.names.get(identifierNode.names.size() - 1),
                         SqlParserPos.ZERO
                         );
                    nameMatched = true;
                }
            }
        }
        // On a match, the target is replaced by a clone of the FROM identifier and the alias set.
        if (nameMatched) {
            if (aliasNode != null) {
                // Clones at position zero, so the update does not share nodes with the FROM
                // clause.
                updateCall.setOperand(0,
                        identifierNode.clone(SqlParserPos.ZERO));
                updateCall.setAlias(
                        (SqlIdentifier)aliasNode.clone(SqlParserPos.ZERO));
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true once a FROM entry matches the update target and the target is rewritten.
     */
    public static boolean rewriteUpdateFromClause(SqlNode fromClause, SqlUpdate updateCall) {
        // JOIN, identifier and AS are the FROM forms searched.
        List<SqlKind> kinds = ImmutableList.of(SqlKind.JOIN, SqlKind.IDENTIFIER, SqlKind.AS);
        boolean nameMatched = false;
        SqlNode currentNode = fromClause;
        SqlNode identifierNode = null;
        SqlNode aliasNode = null;

        // Dispatch on the kind of the FROM node.
        switch (fromClause.getKind()) {
            case JOIN: {
                SqlJoin joinNode = (SqlJoin)fromClause;
                SqlNode leftNode = joinNode.getLeft();
                SqlNode rightNode = joinNode.getRight();
                // A join where neither side has a supported kind cannot hold the target.
                if (!leftNode.getKind().belongsTo(kinds) && !rightNode.getKind().belongsTo(kinds)) {
                    return false;
                }
                List<SqlNode> joinInputs = new ArrayList<>();
                joinInputs.add(leftNode);
                joinInputs.add(rightNode);
                // Left before right, and nested joins depth-first; the first match wins.
                for (int i = 0; i < joinInputs.size(); ++i) {
                    currentNode = joinInputs.get(i);
                    switch (currentNode.getKind()) {
                        case AS: 
                        case IDENTIFIER: 
                        case JOIN: {
                            // Recursion handles a nested join or a single table entry.
                            nameMatched = rewriteUpdateFromClause(currentNode, updateCall);
                            break;
                        }
                        default:
                            break;
                    }
                    if (nameMatched) return true;
                }
                break;
            }
            case AS: 
            case IDENTIFIER: {
                // currentNode is fromClause itself in this branch.
                if (currentNode.getKind() == SqlKind.AS) {
                    SqlCall asNode = (SqlCall)currentNode;
                    // The alias operand is cast to SqlIdentifier when passed on.
                    aliasNode = asNode.getOperandList().get(1);
                    // An AS over a subquery leaves identifierNode null, so no match.
                    if (asNode.getOperandList().get(0).getKind() == SqlKind.IDENTIFIER) {
                        identifierNode = asNode.getOperandList().get(0);
                    }
                } else if (currentNode.getKind() == SqlKind.IDENTIFIER) {
                    identifierNode = currentNode;
                }

                // Only plain table names are compared.
                if (identifierNode != null) {
                    nameMatched = rewriteUpdateTarget((SqlIdentifier)identifierNode,
                    (SqlIdentifier)aliasNode, updateCall);
                    if (nameMatched) return true;
                }
                break;
            }
            // Other FROM forms cannot hold the target.
            default: {
                return false;
            }
        }
        return false;
    }

    public static SqlNode rewriteBiToolCustomLiteral(SqlNode literal, String prefix)
    {
        // Only string literals that start with the prefix are changed; others are returned as they
        // are.
        if (literal instanceof SqlCharStringLiteral &&
                ((SqlCharStringLiteral)literal).getValueAs(String.class).startsWith(prefix)) {
            String constant = ((SqlCharStringLiteral)literal).getValueAs(String.class);
            // Drops the prefix, the character after it and the last character; e.g. prefix
            // KI_ST_INTERSECT and KI_ST_INTERSECT(POINT(1 2)) give POINT(1 2).
            constant = constant.substring((prefix.length() + 1), (constant.length() - 1));
            return SqlLiteral.createCharString(constant, SqlParserPos.ZERO);
        }
        return literal;
    }


	// Collects the literal MODEL_NAME of every GENERATE_EMBEDDINGS call that has no DIMENSIONS argument.
	private static void collectEmbeddingModelsWithoutDimensions(SqlNode node, Set<String> modelNames) {
		// Walks calls and node lists recursively.
		if (node instanceof SqlCall) {
			SqlCall call = (SqlCall) node;

			// Name compared case-insensitively.
			if (call.getOperator().getName().equalsIgnoreCase("GENERATE_EMBEDDINGS")) {
				boolean hasDimensions = false;
				String modelName = null;

				for (SqlNode operand : call.getOperandList()) {
					// Named arguments are ARGUMENT_ASSIGNMENT calls with operands (value, name).
					if (operand instanceof SqlCall &&
							((SqlCall) operand).getOperator().getKind() == SqlKind.ARGUMENT_ASSIGNMENT) {
						SqlCall assignment = (SqlCall) operand;
						// The parameter name is read from the second operand's text.
						String paramName = assignment.getOperandList().get(1).toString();
						if (paramName.equalsIgnoreCase("DIMENSIONS")) {
							hasDimensions = true;
						} else if (paramName.equalsIgnoreCase("MODEL_NAME")) {
							SqlNode value = assignment.getOperandList().get(0);
							// Only a literal model name is collected.
							if (value instanceof SqlLiteral) {
								modelName = ((SqlLiteral) value).getValueAs(String.class);
							}
						}
					}
				}

				// A call with DIMENSIONS, or without a literal model name, adds nothing.
				if (!hasDimensions && modelName != null) {
					modelNames.add(modelName);
				}
			}

			// Operands are searched too, so nested calls are found.
			for (SqlNode operand : call.getOperandList()) {
				if (operand != null) {
					collectEmbeddingModelsWithoutDimensions(operand, modelNames);
				}
			}
		} else if (node instanceof SqlNodeList) {
			// Node lists such as select lists are searched as well.
			for (SqlNode child : (SqlNodeList) node) {
				if (child != null) {
					collectEmbeddingModelsWithoutDimensions(child, modelNames);
				}
			}
		}
	}

	// Adds a DIMENSIONS argument, taken from the model's remote_model_dimensions option,
	// to GENERATE_EMBEDDINGS calls that lack one; on any lookup failure the query is returned unchanged.
	private static SqlNode rewriteGenerateEmbeddingsDimensions(SqlNode sqlQuery, Map<String, String> connectionOptions) {
		// Insertion-ordered and free of duplicates, so each model is requested once.
		Set<String> modelsNeeded = new LinkedHashSet<>();
		// Collected before any lookup, so statements without such calls make no remote request.
		collectEmbeddingModelsWithoutDimensions(sqlQuery, modelsNeeded);

		// Nothing to add: the query is returned unchanged.
		if (modelsNeeded.isEmpty()) {
			return sqlQuery;
		}

		Map<String, Integer> modelDimensions = new HashMap<>();
		try {
			// One request for all needed models.
			ShowModelResponse response = MetadataUtils.showModels(new ArrayList<>(modelsNeeded), new HashMap<>(), connectionOptions);
			if (response != null && response.getModelNames() != null) {
				// Names and options are read as parallel lists by index.
				for (int i = 0; i < response.getModelNames().size(); i++) {
					String name = response.getModelNames().get(i);
					Map<String, String> opts = response.getOptions().get(i);
					if (opts != null && opts.containsKey("remote_model_dimensions")) {
						// A non-numeric dimension value is skipped and that model gets no
						// DIMENSIONS argument.
						try {
							modelDimensions.put(name, Integer.parseInt(opts.get("remote_model_dimensions")));
						} catch (NumberFormatException ignored) {
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure of the lookup returns the query unchanged.
			return sqlQuery;
		}

		// No usable dimensions: the query is returned unchanged.
		if (modelDimensions.isEmpty()) {
			return sqlQuery;
		}

		// The shuttle rebuilds calls bottom-up.
		return sqlQuery.accept(new SqlShuttle() {
			@Override
			public SqlNode visit(SqlCall call) {
				// Children first, so nested calls are rewritten before their parent is checked.
				SqlCall visited = (SqlCall) super.visit(call);

				// Other calls are passed through.
				if (!visited.getOperator().getName().equalsIgnoreCase("GENERATE_EMBEDDINGS")) {
					return visited;
				}

				boolean hasDimensions = false;
				String modelName = null;
				for (SqlNode operand : visited.getOperandList()) {
					if (operand instanceof SqlCall &&
							((SqlCall) operand).getOperator().getKind() == SqlKind.ARGUMENT_ASSIGNMENT) {
						String paramName = ((SqlCall) operand).getOperandList().get(1).toString();
						if (paramName.equalsIgnoreCase("DIMENSIONS")) {
							hasDimensions = true;
						} else if (paramName.equalsIgnoreCase("MODEL_NAME")) {
							SqlNode value = ((SqlCall) operand).getOperandList().get(0);
							if (value instanceof SqlLiteral) {
								modelName = ((SqlLiteral) value).getValueAs(String.class);
							}
						}
					}
				}

				// Only calls whose literal model was found in the lookup get the argument.
				if (!hasDimensions && modelName != null && modelDimensions.containsKey(modelName)) {
					int dims = modelDimensions.get(modelName);
					SqlNode dimValue = SqlLiteral.createExactNumeric(String.valueOf(dims), SqlParserPos.ZERO);
					SqlNode dimName = new SqlIdentifier("DIMENSIONS", SqlParserPos.ZERO);
					// Operands (value, name), the same order the parser uses for named arguments.
					SqlNode dimAssignment = SqlStdOperatorTable.ARGUMENT_ASSIGNMENT.createCall(SqlParserPos.ZERO, dimValue, dimName);

					// The new argument is appended after the existing ones.
					List<SqlNode> newOperands = new ArrayList<>(visited.getOperandList());
					newOperands.add(dimAssignment);

					// The call is recreated with the same operator and position.
					return visited.getOperator().createCall(visited.getParserPosition(), newOperands);
				}

				return visited;
			}
		});
	}

    public static SqlNode fixUpQuery(SqlNode sqlQuery, PlannerSettings plannerSettings,
            Map<String, String> connectionOptions) {
        // Null input returns null, which callers read as nothing to replace.
        if (sqlQuery == null) return null;
        // Calls named in this set are replaced by 0 = 0, a predicate that is true for every row.
        Set<String> pg_true_functions =
                ImmutableSet.of("pg_table_is_visible",
                        "pg_catalog.pg_table_is_visible",
                        "pg_function_is_visible",
                        "pg_catalog.pg_function_is_visible",
                        "pg_collation_is_visible",
                        "pg_catalog.pg_collation_is_visible",
                        "pg_conversion_is_visible",
                        "pg_catalog.pg_conversion_is_visible",
                        "pg_opclass_is_visible",
                        "pg_catalog.pg_opclass_is_visible",
                        "pg_operator_is_visible",
                        "pg_catalog.pg_operator_is_visible",
                        "pg_opfamily_is_visible",
                        "pg_catalog.pg_opfamily_is_visible",
                        "pg_ts_config_is_visible",
                        "pg_catalog.pg_ts_config_is_visible",
                        "pg_ts_parser_is_visible",
                        "pg_catalog.pg_ts_parser_is_visible",
                        "pg_ts_template_is_visible",
                        "pg_catalog.pg_ts_template_is_visible",
                        "pg_type_is_visible",
                        "pg_catalog.pg_type_is_visible",
                        "has_database_privilege",
                        "pg_catalog.has_database_privilege",
                        "has_table_privilege",
                        "pg_catalog.has_table_privilege",
                        "pg_catalog.has_schema_privilege",
                        "has_schema_privilege",
                        "pg_catalog.has_function_privilege",
                        "has_function_privilege",
                        "pg_catalog.has_any_column_privilege",
                        "has_any_column_privilege",
                        "pg_catalog.has_column_privilege",
                        "has_column_privilege",
                        "pg_catalog.pg_has_role",
                        "pg_has_role"
                );

        // Calls named in this set become the literal FALSE.
        Set<String > pg_false_functions =
                ImmutableSet.of("pg_is_in_recovery",
                        "pg_catalog.pg_is_in_recovery",
                        "has_sequence_privilege",
                        "pg_catalog.has_sequence_privilege",
                        "pg_is_other_temp_schema",
                        "pg_catalog.pg_is_other_temp_schema"
                );
        // Calls named in this set become a NULL literal.
        Set<String> pg_null_returning_functions =
                ImmutableSet.of("age",
                        "pg_catalog.age",
                        "array_agg",
                        "pg_catalog.array_agg",
                        "pg_get_expr",
                        "pg_catalog.pg_get_expr",
                        "pg_get_constraintdef",
                        "pg_catalog.pg_get_constraintdef",
                        "pg_get_partkeydef",
                        "pg_catalog.pg_get_partkeydef",
                        "pg_get_ruledef",
                        "pg_catalog.pg_get_ruledef",
                        "pg_get_indexdef",
                        "pg_catalog.pg_get_indexdef",
                        "pg_catalog.pg_get_viewdef",
                        "pg_get_viewdef",
                        "pg_catalog.pg_relationi_size",
                        "pg_stat_get_numscans",
                        "pg_catalog.pg_stat_get_numscans",
                        "generate_subscripts",
                        "pg_catalog.generate_subscripts",
                        "pg_catalog.pg_sequence_parameters",
                        "pg_sequence_parameters",
                        "pg_get_serial_sequence",
                        "pg_catalog.pg_get_serial_sequence",
                        "pg_column_size",
                        "pg_catalog.pg_column_size",
                        "pg_database_size",
                        "pg_catalog.pg_database_size",
                        "pg_indexes_size",
                        "pg_catalog.pg_indexes_size",
                        "pg_relation_size",
                        "pg_catalog.pg_relation_size",
                        "pg_table_size",
                        "pg_catalog.pg_table_size",
                        "pg_tablespace_size",
                        "pg_catalog.pg_tablespace_size",
                        "pg_total_relation_size",
                        "pg_catalog.pg_total_relation_size",
                        "pg_tablespace_location",
                        "pg_catalog.pg_tablespace_location",
                        "pg_catalog.translate",
                        "translate",
                        "pg_catalog.pg_get_function_arguments",
                        "pg_get_function_arguments",
                        "pg_get_function_result",
                        "pg_catalog.pg_get_function_result"
                );
        // JSON object functions become UNNEST_JSON_OBJECT with key and value columns; the array
        // set, unnest included, becomes UNNEST_JSON_ARRAY with a value column.
        Set<String> pgJsonObjectFunctions = ImmutableSet.of("jsonb_each", "jsonb_each_text", "json_each", "json_each_text");
        Set<String> pgJsonArrayFunctions = ImmutableSet.of("jsonb_array_elements", "jsonb_array_elements_text",
                "json_array_elements", "json_array_elements_text", "unnest", "pg_catalog.unnest");
        // Spatial IN expressions set aside during the walk, paired later in an enclosing AND.
        List<SqlNode> kiExprs = new ArrayList<>();
        // EXECUTE_* table function calls keyed by the identifiers that replace them; tables are
        // created after the walk.
        Map<SqlIdentifier, SqlNode> plannerTableFunctions = new HashMap<>();
        // Aliases of expanded-array calls, filled before the walk.
        Set<String> expandedArrayAliases = new HashSet<>();
        // Collected across the whole statement first, so references anywhere in the tree see every
        // alias.
        collectExpandArrayAliases(sqlQuery, expandedArrayAliases);
        // One shuttle handles every rewrite; branches that return nothing fall through to the
        // default visit at the end.
        sqlQuery = sqlQuery.accept(new SqlShuttle() {

            // Identifiers are rewritten for positional parameters and expanded-array aliases.
            @Override public SqlNode visit(SqlIdentifier identifier) {
                // $n names become dynamic parameters with index n - 1, e.g. $1 becomes index 0.
                if (identifier.isSimple() && identifier.names.get(0).startsWith("$")) {
                    try {
                        // A non-numeric suffix throws and the identifier falls through unchanged.
                        Integer index = Integer.parseInt(identifier.names.get(0).substring(1));
                        return new SqlDynamicParam(index - 1, SqlParserPos.ZERO);
                    } catch (Exception e) {
                    }
                }
                // n is the number of name parts.
                int n = identifier.names.size();
                // k.x, where k is an expanded-array alias, becomes k, which already names the
                // element.
                if (n >= 2 && "x".equalsIgnoreCase(identifier.names.get(n - 1)) && expandedArrayAliases.contains(identifier.names.get(n - 2).toLowerCase(Locale.ROOT))) {
                    return new SqlIdentifier(identifier.names.subList(0, n - 1), identifier.getParserPosition());
                }
                return super.visit(identifier);
            }

            // Calls are rewritten by kind, with SELECT-level rewrites first.
            @Override public SqlNode visit(SqlCall param) {
                // Only the first SELECT rewrite that applies runs; super.visit then walks the
                // rewritten select's children.
                if (param instanceof SqlSelect) {
                    // Expand-array rewrite, then generate_series, then unnest.
                    SqlNode expanded = expandArrayInSelect((SqlSelect) param, expandedArrayAliases);
                    if (expanded != null) {
                        return super.visit((SqlCall) expanded);
                    }
                    // Tried only when the expand-array rewrite returned null.
                    SqlNode series = generateSeriesInSelect((SqlSelect) param);
                    if (series != null) {
                        return super.visit((SqlCall) series);
                    }
                    // Tried only when the first two returned null.
                    SqlNode unnested = unnestInSelect((SqlSelect) param);
                    if (unnested != null) {
                        return super.visit((SqlCall) unnested);
                    }
                }
                // Standard UNNEST maps to the JSON array unnest; the ordinality form keeps
                // ordinality.
                if (param.getOperator() == SqlStdOperatorTable.UNNEST
                        || param.getOperator() == SqlStdOperatorTable.UNNEST_WITH_ORDINALITY) {
                    // Only these two operators are mapped.
                    SqlUnnestOperator jsonUnnest = param.getOperator() == SqlStdOperatorTable.UNNEST
                            ? TalrotixSqlOperatorTable.UNNEST_JSON_ARRAY
                            : TalrotixSqlOperatorTable.UNNEST_JSON_ARRAY_WITH_ORDINALITY;
                    List<SqlNode> unnestArgs = new ArrayList<>();
                    for (SqlNode operand : param.getOperandList()) {
                        unnestArgs.add(operand == null ? null : operand.accept(this));
                    }
                    // Operands are visited before the new call is built.
                    return jsonUnnest.createCall(param.getParserPosition(), unnestArgs);
                }

                // Aliased FROM-clause table expression that may be a series generator
                if (param.getKind() == SqlKind.AS
                        && param.getOperandList().size() >= 2
                        && param.getOperandList().get(1) instanceof SqlIdentifier) {
                    // Aliased FROM entry, e.g. generate_series(1, t.n) AS g(v); the column aliases
                    // follow the alias.
                    SqlNode ranged = generateSeriesFromClause(param.getOperandList().get(0),
                            (SqlIdentifier) param.getOperandList().get(1),
                            param.getOperandList().subList(2, param.getOperandList().size()));
                    // A null result leaves the AS for the later branches.
                    if (ranged != null) {
                        return super.visit((SqlCall) ranged);
                    }
                }
                // Unaliased COLLECTION_TABLE that may be a series generator
                if (param.getKind() == SqlKind.COLLECTION_TABLE) {
                    // Unaliased form: default names are used.
                    SqlNode ranged = generateSeriesFromClause(param, null, ImmutableList.of());
                    if (ranged != null) {
                        return super.visit((SqlCall) ranged);
                    }
                }
                // alias.field on an expanded-array alias resolves to the alias itself
                if (param.getKind() == SqlKind.DOT
                        && param.getOperandList().size() == 2
                        && param.getOperandList().get(0) instanceof SqlIdentifier
                        && !fieldIsOrdinal(param.getOperandList().get(1))) {
                    // alias.field on an expanded-array alias, with a field other than n, becomes
                    // the alias itself.
                    SqlIdentifier target = (SqlIdentifier) param.getOperandList().get(0);
                    // Compared on the alias's last name part, lower-cased.
                    if (expandedArrayAliases.contains(Util.last(target.names).toLowerCase(Locale.ROOT))) {
                        return target;
                    }
                }

                // First two operands, or null when missing.
                SqlNode op0 = null;
                SqlNode op1 = null;
                if (param.getOperandList() != null) {
                    int numOperands = param.getOperandList().size();
                    if (numOperands >= 1 && param.getOperandList().get(0) != null) {
                        op0 = param.getOperandList().get(0);
                    }
                    if (numOperands >= 2 && param.getOperandList().get(1) != null) {
                        op1 = param.getOperandList().get(1);
                    }
                }

                // The full name of a parsed function, e.g. PG_CATALOG.CURRENT_DATABASE: the
                // operator's own name is the last part of it only.
                SqlIdentifier functionId = param.getOperator() instanceof SqlUnresolvedFunction
                        ? ((SqlUnresolvedFunction) param.getOperator()).getSqlIdentifier() : null;
                // Upper-cased full name, e.g. PG_CATALOG.FORMAT_TYPE, used by the name tests
                // below.
                String operatorName = (functionId != null ? functionId.toString() : param.getOperator().getName()).toUpperCase();

                // x op ANY(ARRAY[...]) becomes x op ANY over the plain element list; e.g. x =
                // ANY(ARRAY[1, 2]) becomes x = ANY (1, 2).
                if (param.getOperator() instanceof SqlQuantifyOperator
                        && op1 instanceof SqlNodeList
                        && ((SqlNodeList)(op1)).size() == 1
                        && ((SqlNodeList) op1).get(0) instanceof SqlCall
                        && ((SqlCall)(((SqlNodeList)(op1)).get(0))).getOperator() instanceof SqlArrayValueConstructor) {
                    // The elements are visited so their own rewrites apply.
                    SqlNodeList nodeList =
                            (SqlNodeList) visit(new SqlNodeList(((SqlCall) (((SqlNodeList) op1).get(0))).getOperandList(), SqlParserPos.ZERO));

                    // The left operand is cloned at position zero.
                    SqlNode newNode =  new SqlBasicCall(param.getOperator(),
                            ImmutableList.of(op0.clone(SqlParserPos.ZERO), nodeList),
                            SqlParserPos.ZERO);
                    return newNode;
                }

                // Rewrite geometry intersect form into the correct KI_ST function
                if (param.getOperator().getKind() == SqlKind.IN
                        && op1 instanceof SqlNodeList
                        && ((SqlNodeList)(op1)).size() == 1
                        && ((SqlNodeList) op1).get(0) instanceof SqlCharStringLiteral
                        && (((SqlCharStringLiteral)(((SqlNodeList)(op1)).get(0))).getValueAs(String.class).startsWith("KI_ST_INTERSECT_X")
                        || ((SqlCharStringLiteral)(((SqlNodeList)(op1)).get(0))).getValueAs(String.class).startsWith("KI_ST_INTERSECT_Y")))
                {
                    // Keep such expressions so that they can be matched with similar
                    //  expressions having Y & combined to a single expression.
                    kiExprs.add(param);
                    // To avoid runtime issue - inserting always true expression to make the filter true for all records
                    return SqlLiteral.createBoolean(true, SqlParserPos.ZERO);
                }
                else if (param.getOperator().getKind() == SqlKind.IN
                        && op1 instanceof SqlNodeList
                        && ((SqlNodeList)(op1)).size() == 1
                        && ((SqlNodeList) op1).get(0) instanceof SqlCharStringLiteral
                        && (((SqlCharStringLiteral)(((SqlNodeList)(op1)).get(0))).getValueAs(String.class).startsWith("KI_ST_INTERSECT")))
                {
                    // x IN ('KI_ST_INTERSECT_X...') and the Y form become TRUE and are saved in
                    // kiExprs for pairing in the enclosing AND; other KI_ST_INTERSECT literals
                    // become ST_INTERSECTS(x, unwrapped literal). The X/Y test comes first because
                    // those prefixes also begin with KI_ST_INTERSECT.
                    SqlNode second_parameter = QueryRewriteUtils.rewriteBiToolCustomLiteral(((SqlNodeList)(op1)).get(0), "KI_ST_INTERSECT");
                    List<SqlNode> parameters = new ArrayList<>();
                    parameters.add(op0);
                    parameters.add(second_parameter);
                    SqlNode newNode = new SqlBasicCall(TalrotixSqlOperatorTable.getRegisteredOperator("ST_INTERSECTS"), parameters, SqlParserPos.ZERO);
                    return newNode;
                }
                else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION && PlannerUtils.isKIFunction(operatorName)) {
                    // The shard-key function accepts plain column names only.
                    if (operatorName.equalsIgnoreCase("KI_SHARD_KEY")) {
                        // Any non-identifier operand is rejected.
                        if (!param.getOperandList().stream().allMatch(a -> (a instanceof SqlIdentifier))) {
                            throw new RuntimeException("Expression cannot be passed as input parameter to function: "+operatorName);
                        }
                    }

                    // Calls recognized by PlannerUtils.isKIFunction are wrapped in AS __KI_FUNC.
                    return SqlStdOperatorTable.AS.createCall(SqlParserPos.ZERO, param, new SqlIdentifier("__KI_FUNC", SqlParserPos.ZERO));

                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase( "LIKE")) {

                    // A LIKE written as a function becomes the LIKE operator over the visited
                    // operands.
                    SqlNodeList nodeList =
                            (SqlNodeList) visit(new SqlNodeList(param.getOperandList(), SqlParserPos.ZERO));

                    return new SqlBasicCall(SqlStdOperatorTable.LIKE, nodeList, param.getParserPosition());

                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && pg_true_functions.contains(operatorName.toLowerCase())) {
                    // True predicates keep the original position.
                    return SqlStdOperatorTable.EQUALS.createCall(param.getParserPosition(),
                            SqlLiteral.createExactNumeric("0", SqlParserPos.ZERO),
                            SqlLiteral.createExactNumeric("0", SqlParserPos.ZERO));
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && pg_false_functions.contains(operatorName.toLowerCase())) {
                    // False predicates use position zero.
                    return SqlLiteral.createBoolean(false, SqlParserPos.ZERO);
                } else if (param.getOperator().getKind() == SqlKind.CAST
                        && (operatorName.equalsIgnoreCase("::")
                        && (((SqlDataTypeSpec) op1).getTypeNameSpec() instanceof SqlUserDefinedTypeNameSpec)
                        && (((((SqlDataTypeSpec) op1).getTypeNameSpec().getTypeName().toString()).equalsIgnoreCase("char"))
                            || (((SqlDataTypeSpec) op1).getTypeNameSpec().getTypeName().toString()).equalsIgnoreCase("varchar")))) {
                    // A :: cast to char or varchar given as a user-defined type name becomes
                    // CAST(x AS CHAR(1)).
                    SqlBasicTypeNameSpec typeNameSpec = new SqlBasicTypeNameSpec(SqlTypeName.CHAR, 1, SqlParserPos.ZERO);
                    List<SqlNode> parameters  = new ArrayList<>();
                    parameters.add(op0);
                    parameters.add(new SqlDataTypeSpec(typeNameSpec, SqlParserPos.ZERO));
                    SqlNode newNode = new SqlBasicCall(SqlStdOperatorTable.CAST, parameters, SqlParserPos.ZERO);
                    return newNode;
                } else if (param.getOperator().getKind() == SqlKind.CAST
                        && operatorName.equalsIgnoreCase("::")
                        && ((SqlDataTypeSpec) op1).getTypeNameSpec() instanceof SqlBasicTypeNameSpec
                        && ((SqlDataTypeSpec) op1).getTypeNameSpec().getTypeName().toString().equalsIgnoreCase("binary")) {
                    // A :: cast to binary becomes CAST(x AS BINARY(1)).
                    SqlBasicTypeNameSpec typeNameSpec =
                            new SqlBasicTypeNameSpec(SqlTypeName.BINARY, 1, SqlParserPos.ZERO);
                    List<SqlNode> parameters = new ArrayList<>();
                    parameters.add(op0);
                    parameters.add(new SqlDataTypeSpec(typeNameSpec, SqlParserPos.ZERO));
                    SqlNode newNode = new SqlBasicCall(SqlStdOperatorTable.CAST, parameters, SqlParserPos.ZERO);
                    return newNode;
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                            && operatorName.equalsIgnoreCase(  "pg_catalog.col_description")
                            || operatorName.equalsIgnoreCase(  "col_description")
                            || operatorName.equalsIgnoreCase( "pg_catalog.obj_description")
                            || operatorName.equalsIgnoreCase("obj_description")) {
                    // Comment lookups return a constant character literal.
                    return SqlLiteral.createCharString("", SqlParserPos.ZERO);
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                            && operatorName.equalsIgnoreCase( "pg_catalog.lower")
                            || operatorName.equalsIgnoreCase("lower")) {

                    SqlNodeList nodeList =
                            (SqlNodeList) visit(new SqlNodeList(param.getOperandList(), SqlParserPos.ZERO));
                    // A lower call becomes the standard LOWER over the visited operands.
                    return new SqlBasicCall(SqlStdOperatorTable.LOWER, nodeList, SqlParserPos.ZERO);
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && (operatorName.equalsIgnoreCase( "pg_catalog.split_part")
                        || operatorName.equalsIgnoreCase("split_part"))) {

                    SqlNodeList nodeList =
                            (SqlNodeList) visit(new SqlNodeList(param.getOperandList(), SqlParserPos.ZERO));
                    // split_part becomes SPLIT with the same operands.
                    return new SqlBasicCall(TalrotixSqlOperatorTable.SPLIT, nodeList, SqlParserPos.ZERO);
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase( "txid_current")
                        || operatorName.equalsIgnoreCase( "pg_catalog.txid_current")
                        || operatorName.equalsIgnoreCase( "st_srid")
                        || operatorName.equalsIgnoreCase( "pg_my_temp_schema")
                        || operatorName.equalsIgnoreCase( "srid")) {
                    // These calls become the numeric literal 0.
                    return SqlLiteral.createExactNumeric("0", SqlParserPos.ZERO);
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase( "version")
                        || operatorName.equalsIgnoreCase( "pg_catalog.version")) {
                    // version() returns a fixed version string literal.
                    return SqlLiteral.createCharString("PostgreSQL 9.5 (Debian 9.0-1.pgdg90+1) on x86_64-pc-linux-gnu, compiled by gcc (Debian 6.3.0-18+deb9u1) 6.3.0 20170516, 64-bit", SqlParserPos.ZERO);
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase( "pg_postmaster_start_time")
                        || operatorName.equalsIgnoreCase( "pg_catalog.pg_postmaster_start_time")) {
                    // Start time is the current time at planning, as a timestamp literal with
                    // precision 3.
                    return SqlLiteral.createTimestamp(TimestampString.fromMillisSinceEpoch(Instant.now().toEpochMilli()), 3, SqlParserPos.ZERO);
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase( "pg_encoding_to_char")
                        || operatorName.equalsIgnoreCase( "pg_catalog.pg_encoding_to_char")) {
                    // Encoding name as a constant literal.
                    return SqlLiteral.createCharString("UTF8", SqlParserPos.ZERO);
                }else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase( "pg_catalog.cardinality")) {
                    // cardinality becomes the literal 0.
                    return SqlLiteral.createExactNumeric("0", SqlParserPos.ZERO);
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase( "pg_catalog.current_database")) {
                    // Replaced by the engine's own current_database call.
                    return TalrotixSqlOperatorTable.CURRENT_DATABASE.createCall(SqlParserPos.ZERO);
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase( "current_schemas")
                        || operatorName.equalsIgnoreCase( "pg_catalog.current_schemas")) {
                    // current_schemas becomes the default schema name as one string.
                    return SqlLiteral.createCharString(
                            plannerSettings.getDefaultSchema(),
                            SqlParserPos.ZERO);
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase( "pg_catalog.current_setting")
                        || operatorName.equalsIgnoreCase( "current_setting")) {
                    // current_setting('server_version_num') returns a fixed numeric literal.
                    if (op0 instanceof SqlLiteral
                            && ((SqlLiteral)(op0)).getValueAs(String.class).equals("server_version_num")) {
                        return SqlLiteral.createExactNumeric("170000", SqlParserPos.ZERO);
                    }
                    // Any other setting name returns the default schema followed by ", ki_home".
                    String defaultSchema = plannerSettings.getDefaultSchema() + ", ki_home";
                    return SqlLiteral.createCharString(defaultSchema, SqlParserPos.ZERO);
                } else if (param.getOperator().getKind() == SqlKind.ITEM
                        && operatorName.equalsIgnoreCase( "ITEM")) {
                    // current_schemas(...)[i] becomes the default schema name.
                    if (op0.getKind() == SqlKind.OTHER_FUNCTION
                    && op0 instanceof SqlCall
                    && (((SqlCall)(op0)).getOperator().getName().equalsIgnoreCase("current_schemas")
                    || ((SqlCall)(op0)).getOperator().getName().equalsIgnoreCase("pg_catalog.current_schemas"))) {
                        return SqlLiteral.createCharString(
                                plannerSettings.getDefaultSchema(),
                                SqlParserPos.ZERO);
                    }
                    // conkey[i] / confkey[i] are rewritten to ARRAY_ITEM
                    if (op0 instanceof SqlIdentifier
                            && PG_ONE_BASED_ARRAY_COLUMNS.contains(Util.last(((SqlIdentifier) op0).names)
                            .toLowerCase(Locale.ROOT))) {
                        // conkey[i] and confkey[i] become ARRAY_ITEM(column, i), both operands
                        // visited; other subscripts fall through to the default visit.
                        return new SqlBasicCall(
                                new SqlUnresolvedFunction(new SqlIdentifier("ARRAY_ITEM", SqlParserPos.ZERO),
                                        null, null, null, null, SqlFunctionCategory.USER_DEFINED_FUNCTION),
                                ImmutableList.of(op0.accept(this), op1.accept(this)),
                                param.getParserPosition());
                    }
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase( "array_upper")) {
                    // array_upper(current_schemas(...), 1) becomes 1, matching the single schema
                    // current_schemas returns here.
                    if (op0.getKind() == SqlKind.OTHER_FUNCTION
                            && op0 instanceof SqlCall
                            && (((SqlCall)(op0)).getOperator().getName().equalsIgnoreCase("current_schemas")
                            || ((SqlCall)(op0)).getOperator().getName().equalsIgnoreCase("pg_catalog.current_schemas"))) {
                        return SqlLiteral.createExactNumeric("1", SqlParserPos.ZERO);
                    }
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase( "SYSTEM.postgis_lib_version")
                        || operatorName.equalsIgnoreCase( "postgis_lib_version")) {
                    // Spatial library version calls return fixed version string literals.
                    return SqlLiteral.createCharString("3.0.0", SqlParserPos.ZERO);
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase( "SYSTEM.postgis_version")
                        || operatorName.equalsIgnoreCase( "postgis_version")) {
                    return SqlLiteral.createCharString("3.0 USE_GEOS=1 USE_PROJ=1 USE_STATS=1", SqlParserPos.ZERO);
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase( "SYSTEM.postgis_geos_version")
                        || operatorName.equalsIgnoreCase( "postgis_geos_version")) {
                    return SqlLiteral.createCharString("3.8.0-CAPI-1.13.1", SqlParserPos.ZERO);
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase( "SYSTEM.postgis_proj_version")
                        || operatorName.equalsIgnoreCase( "postgis_proj_version")) {
                    return SqlLiteral.createCharString("6.3.1", SqlParserPos.ZERO);
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase( "pg_get_userbyid")
                        || operatorName.equalsIgnoreCase("pg_catalog.pg_get_userbyid")) {
                    // pg_get_userbyid(id) becomes SELECT rolname FROM pg_roles WHERE oid = id.
                    SqlNodeList selectList = new SqlNodeList(SqlParserPos.ZERO);
                    SqlNodeList conditionOperands = new SqlNodeList(SqlParserPos.ZERO);
                    selectList.add(new SqlIdentifier("rolname", SqlParserPos.ZERO));
                    conditionOperands.add(new SqlIdentifier("oid", SqlParserPos.ZERO));
                    conditionOperands.add(op0);
                    return new SqlSelect(param.getParserPosition(), null, selectList,
                            new SqlIdentifier("pg_roles", SqlParserPos.ZERO),
                            SqlStdOperatorTable.EQUALS.createCall(conditionOperands),
                            null, null, null, null, null, null,
                            SqlNodeList.EMPTY);

                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                    && operatorName.equalsIgnoreCase( "format_type")
                    || operatorName.equalsIgnoreCase("pg_catalog.format_type")) {
                    // format_type becomes the CASE over a type-name lookup built by
                    // buildFormatType.
                    return buildFormatType(op0, op1, param.getParserPosition());
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && (operatorName.equalsIgnoreCase( "pg_get_indexdef")
                        || operatorName.equalsIgnoreCase("pg_catalog.pg_get_indexdef"))
                        && op1 != null
                        && !(op1 instanceof SqlNumericLiteral && ((SqlNumericLiteral)op1).intValue(false) == 0)) {
                    // pg_get_indexdef(index, column) with a column other than 0 becomes that
                    // column's name; with no column or column 0 it reaches the null set below.
                    return buildIndexColumnName(op0, op1, param.getParserPosition());
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && pg_null_returning_functions.contains(operatorName.toLowerCase(Locale.ROOT))) {
                    // Names are lower-cased with Locale.ROOT for this lookup.
                    return SqlLiteral.createNull(SqlParserPos.ZERO);
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase( "ST_EstimatedExtent")
                        || operatorName.equalsIgnoreCase("pg_catalog.ST_EstimatedExtent")) {
                    // ST_EstimatedExtent becomes SELECT ST_EXTENT(column) FROM [schema.]table.
                    SqlNodeList selectList = new SqlNodeList(SqlParserPos.ZERO);
                    List<SqlNode> parameters = param.getOperandList();
                    String schemaName = "";
                    String tableName = "";
                    String geoColumnName = "";
                    // Three arguments give schema, table and column; two give table and column;
                    // each must be a literal.
                    if (parameters.size() >= 3) {
                        schemaName = ((SqlLiteral)(parameters.get(0))).getValueAs(String.class);
                        tableName = ((SqlLiteral)(parameters.get(1))).getValueAs(String.class);
                        geoColumnName = ((SqlLiteral)(parameters.get(2))).getValueAs(String.class);
                    } else if (parameters.size() == 2) {
                        tableName = ((SqlLiteral)(parameters.get(0))).getValueAs(String.class);
                        geoColumnName = ((SqlLiteral)(parameters.get(1))).getValueAs(String.class);
                    }
                    // The schema part is added only when given.
                    List<String> names  = new ArrayList<>();
                    if (!schemaName.isEmpty()) {
                        names.add(schemaName);
                    }
                    names.add(tableName);
                    SqlIdentifier tableIdentifier = new SqlIdentifier( names, SqlParserPos.ZERO);
                    List<String> names2  = new ArrayList<>();
                    names2.add(geoColumnName);
                    // ST_EXTENT aggregates the named geometry column.
                    selectList.add(TalrotixSqlOperatorTable.ST_EXTENT.createCall(SqlParserPos.ZERO,
                            new SqlIdentifier(names2, SqlParserPos.ZERO)));
                    // No WHERE, so the extent covers the whole table.
                    return new SqlSelect(param.getParserPosition(), null, selectList,
                            tableIdentifier,
                            null, null, null, null, null, null, null,
                             SqlNodeList.EMPTY);
                } else if (param.getOperator().getKind() == SqlKind.ARRAY_QUERY_CONSTRUCTOR) {
                    // An ARRAY(subquery) constructor becomes NULL.
                    return SqlLiteral.createNull(SqlParserPos.ZERO);
                } else if (param.getOperator().getKind() == SqlKind.AS
                    && param.getOperandList().get(0).getKind() == SqlKind.COLLECTION_TABLE
                    && ((SqlCall)(((SqlCall)(param.getOperandList().get(0))).getOperandList().get(0))).getOperator().getName().equalsIgnoreCase("string_to_array")) {
                    // AS over a string_to_array table call becomes a SELECT of that call under the
                    // alias, from ITER.
                    SqlNodeList selectList = new SqlNodeList(SqlParserPos.ZERO);
                    List<SqlNode> parameters  = new ArrayList<>();
                    // The first operand of the COLLECTION_TABLE is the string_to_array call
                    // itself.
                    parameters.add(((SqlCall)(op0)).getOperandList().get(0));
                    parameters.add(op1);
                    selectList.add(new SqlBasicCall(SqlStdOperatorTable.AS, parameters, SqlParserPos.ZERO));
                    // Unqualified ITER as the source.
                    SqlNode selectNode = new SqlSelect(param.getParserPosition(), null, selectList,
                            new SqlIdentifier("ITER", SqlParserPos.ZERO),
                            null, null, null, null, null, null, null,
                            SqlNodeList.EMPTY);
                    // The new SELECT is visited again, so SELECT-level rewrites apply to it.
                    return visitNode(selectNode);
                } else if (param.getOperator().getKind() == SqlKind.AS &&
                            op0 != null &&
                            op0.getKind() == SqlKind.COLLECTION_TABLE &&
                            ((SqlCall)op0).getOperandList().size() > 0 &&
                            ((SqlCall)op0).getOperandList().get(0) instanceof SqlCall &&
                            (
                                pgJsonObjectFunctions.contains(((SqlCall)((SqlCall)op0).getOperandList().get(0)).getOperator().getName().toLowerCase())
                                || pgJsonArrayFunctions.contains(((SqlCall)((SqlCall)op0).getOperandList().get(0)).getOperator().getName().toLowerCase())
                            )) {

                    // Aliased JSON set-returning calls keep the user's alias and columns around
                    // the new unnest call.
                    SqlCall collectionTable = (SqlCall) op0;
                    SqlCall innerFunc = (SqlCall) collectionTable.getOperandList().get(0);
                    String innerFuncName = innerFunc.getOperator().getName().toLowerCase();
                    List<SqlNode> rewrittenArgs = new ArrayList<>();
                    // Arguments are visited before any lambda handling.
                    for (SqlNode arg : innerFunc.getOperandList()) {
                        SqlNode visited = arg.accept(this);
                        if (visited instanceof SqlLambda) {
                            SqlLambda lambda = (SqlLambda) visited;
                            SqlNodeList lparams = lambda.getParameters();
                            // single parameter with a string-literal key becomes JSON_QUERY(source, '$.key')
                            if (lparams.size() == 1 && lambda.getExpression() instanceof SqlCharStringLiteral) {
                                SqlNode source = lparams.get(0);
                                String key = ((SqlCharStringLiteral) lambda.getExpression()).getValueAs(String.class);
                                SqlNode pathLiteral = SqlLiteral.createCharString("$." + key, SqlParserPos.ZERO);
                                SqlOperator jsonQueryOp = new SqlUnresolvedFunction(
                                        new SqlIdentifier("JSON_QUERY", SqlParserPos.ZERO), null, null, null,
                                        null, SqlFunctionCategory.USER_DEFINED_FUNCTION);
                                // A one-parameter lambda with a string body becomes
                                // JSON_QUERY(param, '$.key'), e.g. doc -> 'attrs' gives
                                // JSON_QUERY(doc, '$.attrs').
                                visited = jsonQueryOp.createCall(SqlParserPos.ZERO, source, pathLiteral);
                            }
                        }
                        rewrittenArgs.add(visited);
                    }
                    // Object functions map to UNNEST_JSON_OBJECT, the rest to UNNEST_JSON_ARRAY.
                    SqlUnnestOperator unnestOp = pgJsonObjectFunctions.contains(innerFuncName)
                        ? TalrotixSqlOperatorTable.UNNEST_JSON_OBJECT
                        : TalrotixSqlOperatorTable.UNNEST_JSON_ARRAY;
                    // The unnest call takes the original AS position.
                    SqlNode unnestCall = unnestOp.createCall(param.getParserPosition(), rewrittenArgs);
                    List<SqlNode> asArgs = new ArrayList<>();
                    asArgs.add(unnestCall);
                    // Alias and column aliases are copied unchanged.
                    for (int i = 1; i < param.getOperandList().size(); i++) {
                        asArgs.add(param.getOperandList().get(i));
                    }
                    // The user's alias wraps the new unnest.
                    return SqlStdOperatorTable.AS.createCall(param.getParserPosition(), asArgs);

                } else if (param.getOperator().getKind() == SqlKind.COLLECTION_TABLE) {
                    // Table function in FROM: the first operand is the function call.
                    SqlCall functionNode = (SqlCall) op0;
                    SqlNode modifiedFunctionNode = null;
                    String functionName = functionNode.getOperator().getName();
                    // pg_get_keywords becomes the cached VALUES table.
                    if (functionName.equalsIgnoreCase("pg_get_keywords")) {
                        return buildPgGetKeywordsValues(param.getParserPosition());
                    }
                    // Handle execute_ai_query and execute_remote_query as table function
                    if (functionName.equalsIgnoreCase("EXECUTE_AI_QUERY")
                        || functionName.equalsIgnoreCase("EXECUTE_REMOTE_QUERY")) {
                        // plannerTableFunctions key assignment
                        List<String> names  = new ArrayList<>();
                        // The call is replaced by a table name under sys_sql_temp with a random
                        // suffix; the backing table is created after the walk.
                        names.add("sys_sql_temp");
                        if (functionName.equalsIgnoreCase("EXECUTE_REMOTE_QUERY")) {
                            // Remote queries and AI queries get different name prefixes, which
                            // later decide how the table is created.
                            names.add("ExtRemoteQueryOp" + "_" + UUID.randomUUID().toString().replace("-", "_"));
                        }else{
                            names.add("AiQueryOp" + "_" + UUID.randomUUID().toString().replace("-", "_"));
                        }
                        SqlIdentifier funcIdentifier = new SqlIdentifier(names, SqlParserPos.ZERO);
                        // Stored for table creation after the walk.
                        plannerTableFunctions.put(funcIdentifier, functionNode);
                        // The identifier takes the table function's place in FROM.
                        return funcIdentifier;
                    }

                    // Graph functions rebuild their arguments so input tables and cursors become
                    // CURSOR(select ...) calls.
                    if (functionName.equalsIgnoreCase("CREATE_GRAPH") || functionName.equalsIgnoreCase("QUERY_GRAPH")
                                || functionName.equalsIgnoreCase("SOLVE_GRAPH")
                                    || functionName.equalsIgnoreCase("MATCH_GRAPH")
                                        || functionName.equalsIgnoreCase("GENERATE_ISOCHRONE")) {
                        List<SqlNode> parameters;
                        // Rebuilt as a user-defined table function.
                        SqlFunctionCategory funcType = SqlFunctionCategory.USER_DEFINED_TABLE_FUNCTION;
                        int numOfParams = functionNode.getOperandList().size();
                        parameters = new ArrayList<>();
                        for (int i = 0; i < numOfParams; i++) {
                            SqlNode operand = functionNode.getOperandList().get(i);

                            if (operand instanceof SqlCall) {
                                SqlOperator opr = ((SqlCall)operand).getOperator();
                                SqlOperator originalOpr = opr;
                                SqlNode originalOperand = operand;
                                // A named argument with a call value is unwrapped here and wrapped
                                // again after rewriting.
                                if (opr.getKind() == SqlKind.ARGUMENT_ASSIGNMENT && ((SqlCall)operand).getOperandList().get(0) instanceof SqlCall ) {
                                    operand = ((SqlCall)operand).getOperandList().get(0);
                                    opr = ((SqlCall)operand).getOperator();
                                }
                                // Each input table becomes a cursor over a wrapped select named
                                // from argument i and entry j, e.g. "1_0".
                                if (opr instanceof SqlInputTablesOperator) {
                                    List<SqlNode> inputTablesList = new ArrayList<>();
                                    for (int j = 0; j < ((SqlCall)operand).getOperandList().size(); j++) {
                                        SqlNode cursorOperand = ((SqlCall)operand).getOperandList().get(j);
                                        // The wrapped select comes from the entry's first operand.
                                        cursorOperand = SqlStdOperatorTable.CURSOR.createCall(SqlParserPos.ZERO,
                                                PlannerUtils.wrapQueryInSelect2(((SqlCall) cursorOperand).getOperandList().get(0), i+"_"+j));
                                        inputTablesList.add(cursorOperand);
                                    }
                                    operand = TalrotixSqlOperatorTable.INPUT_TABLES.createCall(SqlParserPos.ZERO, inputTablesList);
                                } else if (opr instanceof SqlCursorConstructor) {
                                    // A single cursor is wrapped with the argument index as its
                                    // name.
                                    operand = SqlStdOperatorTable.CURSOR.createCall(SqlParserPos.ZERO,
                                            PlannerUtils.wrapQueryInSelect2(((SqlCall) operand).getOperandList().get(0), String.valueOf(i)));
                                }

                                // The argument name is restored when unwrapped above.
                                if (originalOpr != opr) {
                                    // Operands (value, name), as for other named arguments.
                                    operand = SqlStdOperatorTable.ARGUMENT_ASSIGNMENT.createCall(SqlParserPos.ZERO, operand, ((SqlCall) originalOperand).getOperandList().get(1));
                                }
                            }
                            parameters.add(operand);
                        }
                        // The function is rebuilt by name as an unresolved user-defined table
                        // function.
                        SqlOperator fun = new SqlUnresolvedFunction(new SqlIdentifier(functionName, SqlParserPos.ZERO),
                                null, null, null, null, funcType);
                        // super.visit walks the new call's operands.
                        modifiedFunctionNode = super.visit(fun.createCall(null, SqlParserPos.ZERO, parameters));
                        // Wrapped again in COLLECTION_TABLE for use in FROM.
                        return SqlStdOperatorTable.COLLECTION_TABLE.createCall(SqlParserPos.ZERO, modifiedFunctionNode);
                    } else if (pgJsonObjectFunctions.contains(functionName.toLowerCase())
                            || pgJsonArrayFunctions.contains(functionName.toLowerCase())) {


                        // Rewrite PG JSON set-returning functions to UNNEST_JSON_OBJECT / UNNEST_JSON_ARRAY,
                        //  aliased by the function name so that references such as json_each.key and
                        //  json_each.value still resolve
                        List<SqlNode> rewrittenArgs = new ArrayList<>();
                        // Arguments are visited before lambda handling, as in the aliased form.
                        for (SqlNode arg : functionNode.getOperandList()) {
                            SqlNode visited = arg.accept(this);
                            if (visited instanceof SqlLambda) {
                                SqlLambda lambda = (SqlLambda) visited;
                                SqlNodeList params = lambda.getParameters();
                                if (params.size() == 1 && lambda.getExpression() instanceof SqlCharStringLiteral) {
                                    SqlNode source = params.get(0);
                                    String key = ((SqlCharStringLiteral) lambda.getExpression()).getValueAs(String.class);
                                    SqlNode pathLiteral = SqlLiteral.createCharString("$." + key, SqlParserPos.ZERO);
                                    SqlOperator jsonQueryOp = new SqlUnresolvedFunction(
                                            new SqlIdentifier("JSON_QUERY", SqlParserPos.ZERO), null, null, null,
                                            null, SqlFunctionCategory.USER_DEFINED_FUNCTION);
                                    visited = jsonQueryOp.createCall(SqlParserPos.ZERO, source, pathLiteral);
                                }
                            }
                            rewrittenArgs.add(visited);
                        }
                        // Object or array unnest, chosen by function name.
                        SqlUnnestOperator unnestOp = pgJsonObjectFunctions.contains(functionName.toLowerCase())
                            ? TalrotixSqlOperatorTable.UNNEST_JSON_OBJECT
                            : TalrotixSqlOperatorTable.UNNEST_JSON_ARRAY;
                        SqlNode unnestCall = unnestOp.createCall(param.getParserPosition(), rewrittenArgs);
                        List<SqlNode> asArgs = new ArrayList<>();
                        asArgs.add(unnestCall);
                        // Unaliased calls are aliased by the lower-cased function name, so
                        // json_each(doc) becomes AS json_each(key, value) and json_each.key
                        // resolves.
                        asArgs.add(new SqlIdentifier(functionName.toLowerCase(), SqlParserPos.ZERO));
                        // Object functions get key and value columns; array functions get value
                        // only.
                        if(pgJsonObjectFunctions.contains(functionName.toLowerCase())) {
                            asArgs.add(new SqlIdentifier("key", SqlParserPos.ZERO));
                            asArgs.add(new SqlIdentifier("value", SqlParserPos.ZERO));
                        } else {
                            asArgs.add(new SqlIdentifier("value", SqlParserPos.ZERO));
                        }
                        // Other table functions fall through to the default visit.
                        return SqlStdOperatorTable.AS.createCall(param.getParserPosition(), asArgs);
                    }
                } else if ( (param.getOperator().getKind() == SqlKind.CAST && op1!= null && op1 instanceof  SqlDataTypeSpec)
                            || operatorName.equalsIgnoreCase( "regoper" )
                            || operatorName.equalsIgnoreCase( "regoperator" )
                            || operatorName.equalsIgnoreCase( "regclass")
                            || operatorName.equalsIgnoreCase( "regproc")
                            || operatorName.equalsIgnoreCase( "regprocedure")
                            || operatorName.equalsIgnoreCase( "regtype")) {
                    // The type name comes from the cast target or, for reg* calls, from the
                    // operator name.
                    String typeName;
                    // CAST uses the simple name of its target type.
                    if (param.getOperator().getKind() == SqlKind.CAST) {
                        SqlDataTypeSpec dataTypeSpec = (SqlDataTypeSpec) op1;
                        typeName = dataTypeSpec.getTypeName().getSimple();
                    } else {
                        typeName = operatorName;
                    }
                    // UUID casts become the UUID function, then visited again.
                    if (typeName.equalsIgnoreCase("UUID")) {
                        SqlCall convertNode = TalrotixSqlOperatorTable.UUID.createCall(SqlParserPos.ZERO,
                                op0);
                        return visit(convertNode);
                    }
                    // A cast to name becomes a VARCHAR cast of the visited operand.
                    if (typeName.equalsIgnoreCase("name")) {
                        return castToVarchar(op0.accept(this), param.getParserPosition());
                    }

                    // regoper and regoperator become NULL.
                    if (typeName.equalsIgnoreCase("regoper")
                    || typeName.equalsIgnoreCase( "regoperator")) {
                        return SqlLiteral.createNull(SqlParserPos.ZERO);
                    } else if (typeName.equalsIgnoreCase("regclass")) {
                        // regclass becomes the catalog lookup with the default schema preferred.
                        return buildRegClassLookup(op0, param.getParserPosition(), plannerSettings.getDefaultSchema());
                    } else if (typeName.equalsIgnoreCase("regproc")
                        || typeName.equalsIgnoreCase( "regprocedure")) {
                        // regproc and regprocedure become SELECT proname FROM pg_proc WHERE
                        // proname = arg.
                        SqlNodeList selectList = new SqlNodeList(SqlParserPos.ZERO);
                        SqlNodeList conditionOperands = new SqlNodeList(SqlParserPos.ZERO);
                        selectList.add(new SqlIdentifier("proname", SqlParserPos.ZERO));
                        conditionOperands.add(new SqlIdentifier("proname", SqlParserPos.ZERO));
                        conditionOperands.add(op0);
                        return new SqlSelect(param.getParserPosition(), null, selectList,
                                new SqlIdentifier("pg_proc", SqlParserPos.ZERO),
                                SqlStdOperatorTable.EQUALS.createCall(conditionOperands),
                                null, null, null, null, null, null,
                                SqlNodeList.EMPTY);
                    } else if (typeName.equalsIgnoreCase("regtype")) {
                        // regtype becomes SELECT typname FROM pg_type WHERE oid = arg.
                        SqlNodeList selectList = new SqlNodeList(SqlParserPos.ZERO);
                        SqlNodeList conditionOperands = new SqlNodeList(SqlParserPos.ZERO);
                        selectList.add(new SqlIdentifier("typname", SqlParserPos.ZERO));
                        conditionOperands.add(new SqlIdentifier("oid", SqlParserPos.ZERO));
                        conditionOperands.add(op0);
                        return new SqlSelect(param.getParserPosition(), null, selectList,
                                new SqlIdentifier("pg_type", SqlParserPos.ZERO),
                                SqlStdOperatorTable.EQUALS.createCall(conditionOperands),
                                null, null, null, null, null, null,
                                SqlNodeList.EMPTY);
                    }

                    // A type name equal to a SqlJdbcDataTypeName constant becomes a JDBC CONVERT
                    // call, then visited again.
                    for (SqlJdbcDataTypeName jdbcDataTypeName : SqlJdbcDataTypeName.values()) {
                        if (jdbcDataTypeName.name().equals(typeName.toUpperCase())) {
                            SqlCall convertNode = new SqlJdbcFunctionCall("CONVERT").createCall(SqlParserPos.ZERO,
                                    op0, jdbcDataTypeName.symbol(SqlParserPos.ZERO));
                            return visit(convertNode);
                        }
                    }
                }
                else if (param.getOperator().kind == SqlKind.OR || param.getOperator().kind == SqlKind.AND ) {
                    // Create balanced entries on recursive OR or AND
                    // This is needed to avoid stack over flow exceptions.
                    List<SqlNode> nodesList = new ArrayList<>();
                    // Walks down the left operands of the chain.
                    SqlNode currentNode = param;
                    SqlNode finalNode = null;
                    boolean valid = true;
                    SqlKind nodeKind = param.getOperator().kind;
                    // Collects right operands until a node of another kind ends the walk.
                    while (valid) {
                        // The last, non-matching left node is the first operand.
                        if (currentNode.getKind() != nodeKind) {
                            nodesList.add(currentNode);
                            break;
                        }
                        // Each step adds the right operand and moves left; right-nested operands
                        // are not flattened.
                        SqlCall binaryNode = (SqlCall) currentNode;
                        nodesList.add(binaryNode.getOperandList().get(1));
                        currentNode = binaryNode.getOperandList().get(0);
                    }
                    // Example: ((a AND b) AND c) AND d collects d, c, b, a; reversed to a, b, c, d
                    // and balanced to AND(AND(a, b), AND(c, d)).
                    if (nodesList.size()>2) {
                        // To maintain the original order in which filters are written, we reverse
                        // the recursive list in a way OR/AND entries would be created in
                        // original order again
                        Collections.reverse(nodesList);
                        // The operands are visited, applying rewrites inside them, before the
                        // balanced tree is built.
                        SqlNode newNodesList = super.visit(new SqlNodeList(nodesList, SqlParserPos.ZERO));
                        // Now create a balanced tree with binary entries for this list.
                        finalNode = createBalancedCall(param.getOperator(), ((SqlNodeList) newNodesList).getList(), 0, nodesList.size());
                    }

                    // if finalNode not populated create it using super visitor
                    if (finalNode == null) {
                        // Chains of two operands go through the default visit.
                        finalNode = super.visit(param);
                    }

                    // Spatial IN expressions from the children visited above are paired in the
                    // enclosing AND.
                    if (kiExprs.size() > 1 && param.getOperator().kind == SqlKind.AND) {
                        SqlNode x = null;
                        SqlNode y = null;
                        // The two earliest saved expressions are taken and removed.
                        SqlCall firstIn = (SqlCall) kiExprs.get(0);
                        SqlCall secondIn = (SqlCall) kiExprs.get(1);
                        SqlNode xConstant = null;
                        SqlNode yConstant = null;
                        // Removed from the front, so later pairs use the next saved expressions.
                        kiExprs.remove(0);
                        kiExprs.remove(0);

                        // Both must compare against a one-element list.
                        if (firstIn.getOperandList().get(1) instanceof SqlNodeList
                            && ((SqlNodeList) firstIn.getOperandList().get(1)).size() == 1
                                && secondIn.getOperandList().get(1) instanceof SqlNodeList
                                    && ((SqlNodeList) secondIn.getOperandList().get(1)).size() == 1) {
                            // Whichever expression has the X prefix supplies x; the other supplies
                            // y.
                            if (((SqlNodeList) firstIn.getOperandList().get(1)).get(0) instanceof SqlCharStringLiteral
                                    && ((SqlCharStringLiteral)(((SqlNodeList) firstIn.getOperandList().get(1)).get(0))).getValueAs(String.class).startsWith("KI_ST_INTERSECT_X")) {
                                x = firstIn.getOperandList().get(0);
                                xConstant = QueryRewriteUtils.rewriteBiToolCustomLiteral(((SqlNodeList)(firstIn.getOperandList().get(1))).get(0),
                                        "KI_ST_INTERSECT_X");
                                y = secondIn.getOperandList().get(0);
                                yConstant = QueryRewriteUtils.rewriteBiToolCustomLiteral(((SqlNodeList)(secondIn.getOperandList().get(1))).get(0),
                                        "KI_ST_INTERSECT_Y");
                            } else {
                                // Reversed order: the second expression carried the X prefix.
                                x = secondIn.getOperandList().get(0);
                                xConstant = QueryRewriteUtils.rewriteBiToolCustomLiteral(((SqlNodeList)(secondIn.getOperandList().get(1))).get(0),
                                        "KI_ST_INTERSECT_X");
                                y = firstIn.getOperandList().get(0);
                                yConstant = QueryRewriteUtils.rewriteBiToolCustomLiteral(((SqlNodeList)(firstIn.getOperandList().get(1))).get(0),
                                        "KI_ST_INTERSECT_Y");
                            }
                        }

                        // The unwrapped X and Y literals must be equal.
                        if (x != null && y != null && xConstant != null && xConstant.equals(yConstant)) {
                            // Create a new node using STXY_Intersects()
                            List<SqlNode> parameters = new ArrayList<>();
                            parameters.add(x);
                            parameters.add(y);
                            parameters.add(xConstant);
                            // STXY_INTERSECTS(x, y, shape) replaces the TRUE placeholders of the
                            // pair.
                            SqlCall newNode = new SqlBasicCall(TalrotixSqlOperatorTable.getRegisteredOperator("STXY_INTERSECTS"), parameters, SqlParserPos.ZERO);
                            // Combine with the existing finalNode using AND
                            List<SqlNode> andParameters = new ArrayList<>();
                            // ANDed with the rewritten chain.
                            andParameters.add(finalNode);
                            andParameters.add(newNode);
                            SqlCall andNode = new SqlBasicCall(SqlStdOperatorTable.AND, andParameters, SqlParserPos.ZERO);
                            finalNode = andNode;
                        }
                    }
                    // The rewritten chain is returned without the default visit.
                    return finalNode;
                }
                // Branches that did not return end here: operands are visited and the call
                // rebuilt.
                return super.visit(param);
            }
        });

        // Create the tables backing EXECUTE_AI_QUERY / EXECUTE_REMOTE_QUERY table functions
        if (plannerTableFunctions != null && plannerTableFunctions.size() > 0) {
            // Statements using these table functions are not plan-cached.
            plannerSettings.setPlanCachingEnabled(false);

            // Each saved call gets its backing table.
            for (Map.Entry entry : plannerTableFunctions.entrySet()) {
                SqlCall functionNode= (SqlCall)entry.getValue();
                int numOfParams = functionNode.getOperandList().size();
                String query = null;
                SqlNode optionsOperand = null;
                SqlNode literalOperand = null;
                Map<String, String> options = new java.util.HashMap<String, String>();
                // Access AST and fetch for name arguments
                for(int i = 0; i < numOfParams; i++ ) {
                    // A named call argument gives options, a named literal gives the query, and a
                    // positional literal gives the query unless one was already set.
                    SqlNode operand = functionNode.getOperandList().get(i);
                    if (operand instanceof SqlCall) {
                        SqlOperator opr = ((SqlCall)operand).getOperator();
                        // Named arguments only.
                        if (opr.getKind() == SqlKind.ARGUMENT_ASSIGNMENT) {
                            if (((SqlCall)operand).getOperandList().get(0) instanceof SqlCall) {
                                optionsOperand = ((SqlCall)operand).getOperandList().get(0);
                            } else if (((SqlCall)operand).getOperandList().get(0) instanceof SqlLiteral) {
                                literalOperand = ((SqlCall)operand).getOperandList().get(0);
                            }
                        }
                    } else if (operand instanceof SqlLiteral && literalOperand == null) {
                        // The first positional literal wins.
                        literalOperand = operand;
                    }
                }
                // Build required fields for remote query external table
                if (optionsOperand != null) {
                    // Options are read as key/value pairs in order, so the operand count must be
                    // even.
                    int i = 0;
                    int size = ((SqlCall)optionsOperand).getOperandList().size();
                    List<SqlNode> operandList = ((SqlCall)optionsOperand).getOperandList();
                    while(i < size) {
                        // toString keeps the quotes.
                        String key = operandList.get(i).toString();
                        String value = operandList.get(i+1).toString();
                        // One quote character is stripped from each end of key and value.
                        i = i+2;
                        // strip the surrounding quote characters from key and value
                        options.put(key.substring(1, key.length()-1), value.substring(1, value.length()-1));
                    }
                }
                // The literal's value is the SQL text.
                if (literalOperand != null && literalOperand instanceof SqlLiteral) {
                    // The SQL text is the literal's value, whose doubled single quotes the parser
                    // has already unescaped.
                    query = ((SqlLiteral)literalOperand).getValueAs(String.class);
                }
                // The table name built during the walk identifies the call.
                String functionTblPrefix = NameUtils.getIdentifierNameAsString( (SqlIdentifier) entry.getKey());
                // AI queries ask the server to generate SQL into a result table named by the
                // identifier.
                if (functionTblPrefix.contains("AiQueryOp")) {
                    options.put("result_table", functionTblPrefix);
                    // The response must report the result table, or an error is raised.
                    generate_sql_internal_response response = MetadataUtils.generateSql(query, options, connectionOptions);
                    // A missing response or result table fails the statement.
                    if (response != null && response.getInfo() != null && response.getInfo().get("result_table") != null) {
                        // Do not need to do anything
                    } else {
                        throw new RuntimeException("Couldn't execute execute_ai_query table function");
                    }
                } else {
                    // Remote queries become a logical external table over the remote query text.
                    options.put("remote_query", query);
                    options.put("external_table_type", "logical");
                    // The query text is trimmed and lower-cased only for the prefix test.
                    String tempQuery = query.trim().toLowerCase();
                    // Text not starting with select or with gets remote_query_no_split true.
                    if (!(tempQuery.startsWith("select") || tempQuery.startsWith("with"))) {
                        options.put("remote_query_no_split", "true");
                    }
                    // A null response fails the statement.
                    CreateTableExternalResponse response = MetadataUtils.createExternalTable(functionTblPrefix, options, connectionOptions);
                    if (response == null) {
                        throw new RuntimeException("Couldn't execute execute_remote_query table function");
                    }
                }
            }
        }
        // GENERATE_EMBEDDINGS dimensions are added after every other rewrite.
        sqlQuery = rewriteGenerateEmbeddingsDimensions(sqlQuery, connectionOptions);
        return sqlQuery;
    }

    public static RelNode getRecordIdScanTable(RelNode node, TalrotixTable talrotixTable) {
        // Looks for Project [Project] over Join(Project(scan of target), Aggregate(Project(scan of
        // another table with a record-id hint))).
        RelNode ridScanTable = null;
        // Only a Project root is considered.
        if (node instanceof LogicalProject) {
            RelNode innerRidScanTable = null;
            LogicalProject project = (LogicalProject) node;
            // One extra Project level is skipped.
            if (project.getInput() instanceof LogicalProject)
                project = (LogicalProject) project.getInput();

            // The join must sit under the project.
            if (project.getInput() instanceof LogicalJoin) {
                LogicalJoin join = (LogicalJoin) project.getInput();
                LogicalProject left = join.getLeft() instanceof LogicalProject ? (LogicalProject)join.getLeft() : null;
                LogicalAggregate right = join.getRight() instanceof LogicalAggregate ? (LogicalAggregate)join.getRight() : null;

                String rowIdFieldName = null;
                // Left side a projected scan, right side an aggregate over a projected scan.
                if (left != null && right != null && left.getInput() instanceof LogicalTableScan && right.getInput() instanceof LogicalProject) {
                    LogicalProject projectInner = (LogicalProject)right.getInput();
                    if (projectInner.getInput() instanceof LogicalTableScan) {
                        LogicalTableScan tableNode = (LogicalTableScan)projectInner.getInput();
                        RelOptTable tbl = tableNode.getTable();
                        TalrotixTable k_tbl = tbl.unwrap(TalrotixTable.class);

                        // The hinted scan must be of a different table than the delete target.
                        if (!k_tbl.getQualifiedTableName().equals(talrotixTable.getQualifiedTableName())) {
                            // Hints named ki_hint_record_id_scan, compared case-insensitively.
                            List<RelHint> recordIdScanHints =  tableNode.getHints()
                                    .stream()
                                    .filter(hint -> hint.hintName.equalsIgnoreCase("ki_hint_record_id_scan"))
                                    .collect(Collectors.toList());

                            if (!recordIdScanHints.isEmpty()) {
                                RelHint recordIdScanHint =  recordIdScanHints.get(0);

                                // The first list option names the record id field.
                                if (!recordIdScanHint.listOptions.isEmpty()) {
                                    // The field must exist in the hinted scan's row.
                                    rowIdFieldName = recordIdScanHint.listOptions.get(0);
                                    if (!tableNode.getRowType().getFieldNames().contains(rowIdFieldName))
                                        throw new RuntimeException("record_id field not found:" + rowIdFieldName);

                                    innerRidScanTable = tableNode;
                                }
                            }
                        }
                    }
                }

                // The join condition must be a single equality.
                if (innerRidScanTable != null && join.getCondition().getKind() == SqlKind.EQUALS) {
                    RexCall call = (RexCall) join.getCondition();
                    List<RexNode> ops = call.getOperands();
                    RexNode op1 = ops.get(0);
                    RexNode op2 = ops.get(1);

                    // -1 marks a right operand that is not an input ref.
                    int field_index = -1;
                    if (op2 instanceof RexInputRef)
                         field_index = ((RexInputRef)op2).getIndex();

                    // KI_RECORD_ID(...) on the left must equal a right-side field named like the
                    // hinted field.
                    if (op1 instanceof RexCall && ((RexCall) op1).getOperator().getName().equalsIgnoreCase("KI_RECORD_ID") && op2 instanceof RexInputRef
                            && rowIdFieldName != null && (field_index >= join.getLeft().getRowType().getFieldCount())
                            && join.getRowType().getFieldNames().get(field_index).equalsIgnoreCase(rowIdFieldName))
                        ridScanTable = innerRidScanTable;
                }
            }
        }
        // Null means the pattern was not found.
        return ridScanTable;
    }

    // For every DML whose target is a replicated table, verifies that record ids are not
    // redistributed (an Exchange under the TableModify) before they are computed; otherwise the
    // statement would modify different rows on different ranks.
    public static void validateReplicatedDmlPlacement(RelNode rel) {
        // Recursion stops at the first TableModify on each path.
        if (!(rel instanceof TableModify)) {
            for (RelNode input : rel.getInputs())
                validateReplicatedDmlPlacement(input);
            return;
        }

        // The table is unwrapped to check whether it is replicated.
        TableModify modify = (TableModify) rel;
        RelOptTable relOptTable = modify.getTable();
        // A missing table skips the check.
        TalrotixTable talrotixTable = (relOptTable != null) ? relOptTable.unwrap(TalrotixTable.class) : null;

        // An Exchange above the record-id computation on a replicated target fails the statement.
        if (talrotixTable != null && talrotixTable.isReplicated() && recordIdIsRedistributed(modify.getInput(), false))
            throw new RuntimeException("Record ids for replicated table " + talrotixTable.getQualifiedTableName()
                    + " are redistributed before the " + modify.getOperation()
                    + "; the statement would modify different rows on different ranks");
    }

    // True if an Exchange lies on the path from the starting node down to a Project/Calc
    // that computes the record id.
    private static boolean recordIdIsRedistributed(RelNode node, boolean sawExchange) {
        // The flag sticks once an Exchange is seen on the path from the modify.
        boolean moved = sawExchange || (node instanceof Exchange);

        // At the first node computing the record id, the result is whether an Exchange lay above
        // it; e.g. Modify over Exchange over Project(KI_RECORD_ID) gives true.
        if (computesRecordId(node))
            return moved;

        // Any input path with a redistributed record id is enough.
        for (RelNode input : node.getInputs())
            if (recordIdIsRedistributed(input, moved))
                return true;

        return false;
    }

    // True if a Project/Calc has an expression that calls KI_RECORD_ID.
    private static boolean computesRecordId(RelNode node) {
        // Only Project and Calc nodes are inspected.
        List<RexNode> exprs = null;
        if (node instanceof Project)
            exprs = ((Project) node).getProjects();
        else if (node instanceof Calc)
            exprs = ((Calc) node).getProgram().getExprList();

        // Matched on the upper-cased expression text, so nested calls count.
        if (exprs != null)
            for (RexNode expr : exprs)
                if (expr instanceof RexCall && expr.toString().toUpperCase().contains("KI_RECORD_ID"))
                    return true;

        return false;
    }

    public static RelNode rewriteTableModify(LogicalTableModify tableModify){
        // Only DELETE is rewritten; other operations are returned unchanged.
        if (tableModify.isDelete())
        {
            RelOptTable relOptTable = tableModify.getTable();
            // A missing table, or a replicated one, leaves the delete as it is.
            TalrotixTable talrotixTable = (relOptTable != null) ? relOptTable.unwrap(TalrotixTable.class) : null;
            // Deletes on replicated tables are left unchanged.
            if (talrotixTable != null && !talrotixTable.isReplicated())
            {
                // Check for a join to a record-id scan, and use that scan as the modify's input
                RelNode rowIdScanJoin = getRecordIdScanTable(tableModify.getInput(), talrotixTable);
                // The hinted scan becomes the modify's input, with every other modify property
                // kept.
                if (rowIdScanJoin != null) {
                    return LogicalTableModify.create(
                            tableModify.getTable(),
                            tableModify.getCatalogReader(),
                            rowIdScanJoin,
                            tableModify.getOperation(),
                            tableModify.getUpdateColumnList(),
                            tableModify.getSourceExpressionList(),
                            tableModify.isFlattened());
                }
            }
        }
        // No matching pattern: the original modify is returned.
        return tableModify;
    }
}
