package com.talrotix.planner;

import com.google.common.collect.ImmutableList;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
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
import org.apache.calcite.sql.JoinConditionType;
import org.apache.calcite.sql.JoinType;
import org.apache.calcite.sql.SqlBasicTypeNameSpec;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDataTypeSpec;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlJoin;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlNumericLiteral;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.fun.TalrotixSqlOperatorTable;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.fun.SqlTrimFunction;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.Program;
import org.apache.calcite.tools.Programs;
import org.apache.calcite.tools.RuleSets;
import org.apache.calcite.util.Util;

/**
 * Helpers that rewrite SQL trees for unnest, generate_series and pg_get_keywords,
 * plus planner runners built on Calcite's Hep and Volcano planners.
 */
public class QueryRewriteUtils {

  public static boolean enableViz = false;

  /** Unnests JSON array if UNNEST present in SELECT */
  private static SqlNode unnestInSelect(SqlSelect sqlNode) {
    // Only the first select item holding an UNNEST supplies the array. replaceUnnest then swaps
    // every plain UNNEST in the list for the same element.
    SqlCall unnestColumn = null;
    for(SqlNode item : sqlNode.getSelectList()) {
      unnestColumn = findUnnestCall(item);
      if (unnestColumn != null) break;
    }

    // The method returns null when there is no UNNEST or no FROM; the caller then keeps the select
    // unchanged.
    if (unnestColumn != null && sqlNode.getFrom() != null) {
      SqlParserPos pos = sqlNode.getParserPosition();
      final String ALIAS = "ki_unnest_src";
      final String COL_NAME = "ki_unnest_val";
      SqlNode unnestElement = new SqlIdentifier(ImmutableList.of(ALIAS, COL_NAME), pos);

      SqlNode asExpr1 = SqlStdOperatorTable.AS.createCall(
          pos,
          TalrotixSqlOperatorTable.UNNEST_JSON_ARRAY.createCall(pos, unnestColumn.getOperandList().get(0)),
          new SqlIdentifier(ALIAS, pos),
          new SqlIdentifier(COL_NAME, pos));
      // This is a comma join with no condition: each source row pairs with every element unnested
      // from that same row. The false literal marks it as not NATURAL.
      SqlNode from = new SqlJoin(
          pos,
          sqlNode.getFrom(),
          SqlLiteral.createBoolean(false, pos),
          JoinType.COMMA.symbol(pos),
          asExpr1,
          JoinConditionType.NONE.symbol(pos),
          null);
      SqlNodeList newSelectList = new SqlNodeList(pos);
      for(SqlNode item : sqlNode.getSelectList()) {
        newSelectList.add(replaceUnnest(item, unnestElement));
      }
      // WHERE, GROUP BY, HAVING, windows, ORDER BY, OFFSET and FETCH are carried over as they are.
      // Only the select list and FROM are new.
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
    return null;
  }

  private static SqlNode replaceUnnest(SqlNode node, SqlNode replacement) {
    if (node == null) return null;
    if (isPlainUnnestCall(node)) return replacement;
    // Every call is rebuilt through its operator, even when no operand changed. Lists and
    // identifiers are returned as they are.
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
    if (!(call instanceof SqlCall)
        || call.getKind() != SqlKind.COLLECTION_TABLE) {
      return null;
    }
    SqlCall collectionTable = (SqlCall) call;
    SqlNode tableCall = collectionTable.getOperandList().get(0);
    if (!isGenerateSeriesCall(tableCall)) {
      return null;
    }
    SqlCall genSeries = (SqlCall) tableCall;
    SqlNode start = genSeries.getOperandList().get(0);
    SqlNode stop = genSeries.getOperandList().get(1);
    // Two literal bounds are left for the original table function; only bounds from columns or
    // other expressions are rewritten.
    if (isNumericLiteral(start) && isNumericLiteral(stop)) {
      return null;
    }
    SqlParserPos pos = call.getParserPosition();

    final String GS_ALIAS = "ki_genseries_src";
    final String ORD_COL = "ki_gs_ord";
    // Only one column alias is allowed. With none, the column takes the table alias, or
    // "generate_series" when there is no alias either.
    if (args.size() > 1) {
      throw new RuntimeException("generate_series returns 1 column but "
          + args.size() + " column aliases were specified");
    }
    String aliasName = alias == null
        ? "generate_series"
        : Util.last(alias.names);
    String colName = args.isEmpty()
        ? aliasName
        : Util.last(((SqlIdentifier) args.get(0)).names);

    SqlNode ord = new SqlIdentifier(ImmutableList.of(GS_ALIAS, ORD_COL), pos);
    SqlNode value = SqlStdOperatorTable.PLUS.createCall(
        pos,
        start,
        ord);
    SqlNodeList selectList = new SqlNodeList(pos);
    selectList.add(SqlStdOperatorTable.AS.createCall(
        pos,
        value,
        new SqlIdentifier(colName, pos)));
    // Bound the iterator ordinal and keep only values up to stop.
    SqlNode whereBound = SqlStdOperatorTable.LESS_THAN.createCall(
        pos, ord, SqlLiteral.createExactNumeric("1024", pos));
    // A row is kept only when start plus its ordinal is at most stop. Ordinals from 1024 up never
    // pass, so a longer range is cut short.
    SqlNode whereValueBound = SqlStdOperatorTable.LESS_THAN_OR_EQUAL.createCall(
        pos, value, stop);
    SqlNode bounds = SqlStdOperatorTable.AND.createCall(
        pos, whereBound, whereValueBound);
    // start and stop are placed into the new tree as they are, and start appears in both the
    // select list and the WHERE clause.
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
    if (node == null) return;
    if (node.getKind() == SqlKind.AS && node instanceof SqlCall) {
      SqlCall as = (SqlCall) node;
      if (isExpandArrayCall(as.getOperandList().get(0))
          && as.getOperandList().get(1) instanceof SqlIdentifier) {
        // Locale.ROOT keeps the lower-casing the same whatever the default locale is.
        aliases.add(((SqlIdentifier) as.getOperandList().get(1)).getSimple().toLowerCase(Locale.ROOT));
      }
    }
    // The walk continues below a matched AS, so nested expand-array aliases are collected too.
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
    // A non-identifier field is compared by its string form, so only a node that prints as "n" in
    // some case matches.
    String name = field instanceof SqlIdentifier
        ? ((SqlIdentifier) field).getSimple()
        : String.valueOf(field);
    return "n".equalsIgnoreCase(name);
  }

  /** Returns {@code expr1 || expr2 || ...} built from CONCAT. */
  private static SqlNode concat(SqlParserPos pos, SqlNode... exprs) {
    // At least one expression is required. A single one is returned as is; more are left-nested,
    // so a, b, c gives (a || b) || c.
    SqlNode result = exprs[0];
    for (int i = 1; i < exprs.length; i++) {
      result = SqlStdOperatorTable.CONCAT.createCall(pos, result, exprs[i]);
    }
    return result;
  }

  /** Casts {@code expr} to {@link SqlTypeName#VARCHAR}. */
  private static SqlNode castToVarchar(SqlNode expr, SqlParserPos pos) {
    return SqlStdOperatorTable.CAST.createCall(pos, expr,
        new SqlDataTypeSpec(new SqlBasicTypeNameSpec(SqlTypeName.VARCHAR, pos), pos));
  }

  /** Wraps {@code expr} in TRIM(BOTH ' ' FROM expr). */
  private static SqlNode trimBoth(SqlNode expr, SqlParserPos pos) {
    return SqlStdOperatorTable.TRIM.createCall(pos,
        SqlTrimFunction.Flag.BOTH.symbol(pos),
        SqlLiteral.createCharString(" ", pos),
        expr);
  }

  // ── PG_GET_KEYWORDS ---────────────────────────────────

  /** Builds AS(VALUES(...), pg_get_keywords(word, catcode, barelabel, catdesc, baredesc)). */
  private static SqlNode buildPgGetKeywordsValues(SqlParserPos pos) {
    List<SqlNode> valueRows = new ArrayList<>();
    for (Object[] r : getPgKeywordRows()) {
      // Each row must hold strings at 0, 1, 3 and 4 and a non-null Boolean at 2. A null there
      // fails when it is unboxed.
      valueRows.add(SqlStdOperatorTable.ROW.createCall(pos,
          SqlLiteral.createCharString((String) r[0], pos),
          SqlLiteral.createCharString((String) r[1], pos),
          SqlLiteral.createBoolean((Boolean) r[2], pos),
          SqlLiteral.createCharString((String) r[3], pos),
          SqlLiteral.createCharString((String) r[4], pos)));
    }
    SqlNode valuesCall = SqlStdOperatorTable.VALUES.createCall(pos,
        valueRows.toArray(new SqlNode[0]));

    // The column names must follow the order of the row fields built above.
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
    return hepPlan(
        relNode,
        followPlanChanges,
        mdProvider,
        executorProvider,
        HepMatchOrder.TOP_DOWN,
        targetTraits,
        rules);
  }

  public static RelNode hepPlan(
      RelNode relNode,
      boolean followPlanChanges,
      RelMetadataProvider mdProvider,
      RexExecutor executorProvider,
      HepMatchOrder matchOrder,
      RelTraitSet targetTraits,
      RelOptRule... rules) {
    HepProgramBuilder programBuilder = new HepProgramBuilder();
    // The cap of 500 matches applies only when this rule runs alone. A program built with other
    // rules runs without it.
    if (rules.length == 1 &&
        rules[0].equals(CoreRules.JOIN_PUSH_TRANSITIVE_PREDICATES)) {
      programBuilder.addMatchLimit(500);
    }
    // With followPlanChanges the rules fire as one collection in the given order. Otherwise each
    // rule runs as its own step in array order, and matchOrder is not used.
    if (followPlanChanges) {
      programBuilder.addMatchOrder(matchOrder);
      programBuilder = programBuilder.addRuleCollection(
          ImmutableList.copyOf(rules));
    } else {
      for (RelOptRule r: rules) {
        programBuilder.addRuleInstance(r);
      }
    }

    HepPlanner planner = new HepPlanner(
        programBuilder.build(),
        relNode.getCluster().getPlanner().getContext());
    // The executor goes on both the cluster's planner and the Hep planner, so constant folding
    // works whichever planner the rules consult.
    if (executorProvider != null) {
      relNode.getCluster().getPlanner().setExecutor(executorProvider);
      planner.setExecutor(executorProvider);
    }

    // Start with the root
    planner.setRoot(relNode);

    // Traits are requested only after setRoot has registered the tree with this planner.
    if (relNode.getTraitSet() != targetTraits) {
      planner.changeTraits(relNode, targetTraits.simplify());
    }
    // Optimize
    // If enabled, record rule matches for visualization
    RuleMatchVisualizer viz = null;
    if(enableViz) {
      // When visualization is on, the output goes to a fixed directory, one file per call.
      viz = new RuleMatchVisualizer("/opt/midadex/sql/logs/", "calcite_viz");
      viz.attachTo(planner);

    }

    RelNode rel = planner.findBestExp();

    if(viz != null) {
      viz.writeToFile();
    }

    return rel;
  }


  /** Builds a Hep sub-program with given match order. */
  private static HepProgram subprogram(
      HepMatchOrder order,
      RelOptRule... rules) {
    // In a Hep program a match order or limit applies to the instructions after it. That is why
    // these calls come before the rule collection.
    return HepProgram.builder()
        .addMatchOrder(order)
        .addRuleCollection(ImmutableList.copyOf(rules))
        .build();
  }

  /** Builds a Hep sub-program from a list of rules. */
  private static HepProgram subprogram(
      HepMatchOrder order,
      List<RelOptRule> rules) {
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
    // The match limit applies to the rules added after it, so it must come before the rule
    // collection.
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
    HepPlanner planner = new HepPlanner(
        programBuilder.build(),
        relNode.getCluster().getPlanner().getContext());
    if (executorProvider != null) {
      relNode.getCluster().getPlanner().setExecutor(executorProvider);
      planner.setExecutor(executorProvider);
    }
    planner.setRoot(relNode);
    if(enableViz) {
      RuleMatchVisualizer viz = new RuleMatchVisualizer("/opt/midadex/sql/logs/", "calcite_viz");
      viz.attachTo(planner);
      RelNode rel = planner.findBestExp();
      viz.writeToFile();
      return rel;
    }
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
    RelOptPlanner p = logicalRel.getCluster().getPlanner();
    if (!(p instanceof VolcanoPlanner)) {
      // Only the Volcano cost-based planner performs the Cascades distribution search.
      return logicalRel;
    }
    // The modify node itself is not searched. Only its input is planned, and the node is then
    // copied onto that input with its own traits.
    if (logicalRel instanceof TableModify) {
      // Plan the input only. For DELETE/UPDATE of a replicated table, a non-scan
      // input that is not already broadcast gets a broadcast exchange on top.
      TableModify modify = (TableModify) logicalRel;
      RelNode plannedInput = runCascadesDistribution(modify.getInput());
      if ((modify.isDelete() || modify.isUpdate()) && modify.getTable() != null) {
        TalrotixTable kt = modify.getTable().unwrap(TalrotixTable.class);
        if (kt != null && kt.isReplicated()) {
          ShardingTrait pl = PhysicalPlacement.resolve(plannedInput);
          // A bare TableScan input is left as it is.
          final boolean sourceIsScanOnly = plannedInput instanceof TableScan;
          // Even a null placement gets the exchange, because the input cannot be shown to be
          // broadcast already.
          if (!sourceIsScanOnly
              && (pl == null || pl.getType() != ShardingTrait.Type.BROADCAST)) {
            plannedInput = TalrotixExchange.create(
                plannedInput,
                RelDistributions.BROADCAST_DISTRIBUTED,
                Collections.emptyList());
          }
        }
      }
      return logicalRel.copy(logicalRel.getTraitSet(), ImmutableList.of(plannedInput));
    }
    // Fail on HepRelVertex or already-converted subtrees, and detect rels owned by
    // another planner; those are re-homed into this cluster before the search.
    RelOptPlanner rootPlanner = p;
    // These are one-element arrays so the anonymous visitor can set them; captured locals must be
    // effectively final.
    String[] unplannable = { null };
    boolean[] foreignPlanner = { false };
    new RelVisitor() {
      @Override public void visit(RelNode n, int ordinal, RelNode parent) {
        // The visitor returns here without descending, so nothing below an already-converted node
        // is checked for a foreign planner.
        if (n instanceof HepRelVertex
            || n.getConvention() == TalrotixConvention.INSTANCE) {
          unplannable[0] =
              "already-converted subtree (shared scalar-subquery tree)";
          return;
        }
        if (n.getCluster().getPlanner() != rootPlanner) {
          foreignPlanner[0] = true;
        }
        super.visit(n, ordinal, parent);
      }
    }.go(logicalRel);
    if (unplannable[0] != null) {
      throw new RelOptPlanner.CannotPlanException("cascades: " + unplannable[0]);
    }
    // Re-homing runs only when some rel belongs to another planner. Otherwise the tree goes to the
    // search unchanged.
    if (foreignPlanner[0]) {
      logicalRel = rehomeToCluster(logicalRel, logicalRel.getCluster(),
          new IdentityHashMap<>());
    }
    // Reader keys are marked before the search so the distribution rules can see them.
    logicalRel = NestedAggregateColocation.markReaderKeys(logicalRel);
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
      cascadesRules.addAll(TalrotixRuleSets.CASCADES_AGGREGATE_PUSHDOWN_RULES);
    }
    Program program = Programs.of(RuleSets.ofList(cascadesRules));
    // No materializations or lattices are offered, so the search picks only among the given rules.
    RelNode planned = program.run(
        p, logicalRel, target, ImmutableList.of(), ImmutableList.of());

    // Diagnose-only: write the chosen plan and the planner's memo dump.
    // Gated on diagnoseMetadata so the OFF case stays silent.
    if (((TalrotixPlannerContext) p.getContext()).getPlannerSettings().isDiagnoseMetadata()) {
      // The file is opened without append, so each planning run overwrites the previous dump.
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
    // Each lowering pass takes the previous pass's output, so the order of these calls is the
    // order they apply in.
    RelNode lowered = AligningExchangeLowering.lower(collocFixed);
    RelNode unionFixed = UnionAllReplicationLowering.lower(lowered);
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
    // The memo is keyed by identity, so a subtree reached through two parents is re-homed once and
    // stays shared in the result.
    RelNode done = memo.get(rel);
    if (done != null) {
      return done;
    }
    // A scalar subquery lives in a RexSubQuery, not in getInputs(), so the loop below
    // never reaches it; one under a foreign planner cannot be re-homed here.
    final boolean[] hasSubQueryRel = { false };
    // Only this rel's own expressions are scanned. Nested subqueries are caught when the recursion
    // below reaches their owning rel.
    rel.accept(new RexShuttle() {
      @Override public RexNode visitSubQuery(RexSubQuery subQuery) {
        hasSubQueryRel[0] = true;
        return subQuery;
      }
    });
    // A subquery is only a problem when the rel holding it is itself foreign. Rels already in the
    // target planner pass through.
    if (hasSubQueryRel[0]
        && rel.getCluster().getPlanner() != target.getPlanner()) {
      throw new RelOptPlanner.CannotPlanException(
          "cascades: foreign rel embedded in a RexSubQuery cannot be rehomed");
    }
    List<RelNode> newInputs = new ArrayList<>();
    boolean inputsChanged = false;
    // Inputs are re-homed first, so every copy made below is built on re-homed children.
    for (RelNode in : rel.getInputs()) {
      RelNode ni = rehomeToCluster(in, target, memo);
      inputsChanged |= ni != in;
      newInputs.add(ni);
    }
    RelNode out;
    // The test is by planner, not by cluster, so a rel in another cluster of the same planner is
    // kept as it is.
    if (rel.getCluster().getPlanner() == target.getPlanner()) {
      // Already in the target cluster.
      out = inputsChanged ? rel.copy(rel.getTraitSet(), newInputs) : rel;
    } else if (rel instanceof TableScan) {
      // A scan has no inputs to carry over; it is rebuilt from its table and hints alone, as a
      // logical scan in the target cluster.
      out = LogicalTableScan.create(
          target, rel.getTable(), ((TableScan) rel).getHints());
    } else {
      // Foreign non-scan rels start over with no convention, so the Volcano search can convert
      // them itself.
      RelNode fresh = rel.copy(target.traitSetOf(Convention.NONE), newInputs);
      // A copy that comes back as the same instance cannot be rebound without changing the
      // original rel, which may still be used by the other planner. Planning fails instead.
      if (fresh == rel) {
        throw new RelOptPlanner.CannotPlanException(
            "cascades: cannot rehome " + rel.getClass().getSimpleName());
      }
      // The copy is built by the rel's own copy method, so its cluster field is rebound to the
      // target here afterwards. Otherwise the new node would still point at the foreign cluster
      // and its planner.
      try {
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
    // The rel is recorded only after success; a throw above leaves nothing in the memo for it.
    memo.put(rel, out);
    return out;
  }

  /** Runs the legacy Hep conversion pipeline (calcite-to-talrotix conversion, then
   * distributed-ops when enabled) on a logical rel, with cascades distribution
   * switched off for the duration. */
  private static RelNode runLegacyConventionConversion(RelNode rel, PlannerSettings plannerSettings) {
    // Snapshot, clear and restore the cascades flag around the legacy path.
    boolean savedCascades = plannerSettings.rawUseCascadesDistribution();
    // The finally block restores the saved flag even when conversion throws.
    plannerSettings.setUseCascadesDistribution(false);
    try {
      return runLegacyConventionConversionImpl(rel, plannerSettings);
    } finally {
      plannerSettings.setUseCascadesDistribution(savedCascades);
    }
  }

  private static RelNode runLegacyConventionConversionImpl(RelNode rel, PlannerSettings plannerSettings) {
    // Calcite->Talrotix conversion.
    HepProgramBuilder convention = new HepProgramBuilder();
    // Conversion always runs; the distributed stage below runs on its result only when one of the
    // two flags is on.
    convention.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP,
            TalrotixRuleSets.CALCITE_TO_TALROTIX_CONVERSION_RULES));
    rel = executePlan(convention, rel, null);

    // Distributed-operations stage, run when distributed ops or join validation is enabled.
    if (plannerSettings.isDistributedOpsEnabled() || plannerSettings.isEnableJoinValidation()) {
      if (plannerSettings.isNestedAggregateColocationEnabled()) {
        NestedAggregateColocation.preferReaderKeys(rel);
      }
      HepProgramBuilder distributed = new HepProgramBuilder();
      distributed.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP,
              TalrotixRuleSets.DISTRIBUTED_OPS_RULES));
      rel = executePlan(distributed, rel, null);
    }

    return rel;
  }
}
