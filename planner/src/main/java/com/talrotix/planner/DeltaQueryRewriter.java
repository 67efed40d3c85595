package com.talrotix.planner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.RelVisitor;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.hint.Hintable;
import org.apache.calcite.rel.hint.RelHint;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalUnion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeltaQueryRewriter extends RelShuttleImpl {
  private static final Logger log = LoggerFactory.getLogger(DeltaQueryRewriter.class);

  static final String DELTA_QUERY_HINT = "ki_hint_delta_query";
  static final String DELTA_TABLE_HINT = "KI_HINT_DELTA_TABLE";

  private boolean insideDeltaQuery = false;

  /**
   * Without CMAS enabled the plan is returned untouched, hints included.
   */
  public static RelNode rewrite(RelNode rel, PlannerSettings plannerSettings) {
    if (!plannerSettings.isCMAS()) {
      return rel;
    }
    return rel.accept(new DeltaQueryRewriter());
  }

  @Override
  public RelNode visit(LogicalProject project) {
    RelHint deltaHint = getDeltaQueryHint(project);
    if (deltaHint == null) {
      return super.visit(project);
    }

    // The nested check also runs inside the detector below; this flag is never set in this class,
    // so the detector does the actual work.
    if (insideDeltaQuery) {
      // Don't allow nested ki_hint_delta_query
      throw new RuntimeException("Nested ki_hint_delta_query hints are not allowed");
    }

    ConflictingHintDetector detector = new ConflictingHintDetector();
    detector.go(project);
    if (detector.nestedDeltaQueryFound) {
      throw new RuntimeException("Nested ki_hint_delta_query hints are not allowed");
    }
    if (detector.deltaTableFound) {
      throw new RuntimeException(
          "ki_hint_delta_query cannot be used when "
              + "ki_hint_delta_table is already present on a table scan in the subtree");
    }

    TableScanCollector collector = new TableScanCollector();
    collector.go(project);
    List<TableScan> leafScans = collector.tableScans;
    // With no scans, only ki_hint_delta_query hints are removed and the rest of the subtree is
    // returned as is.
    if (leafScans.isEmpty()) {
      // No leaf tables: nothing to rewrite, only the hint is removed.
      log.warn("ki_hint_delta_query: no table scans found; skipping delta query rewrite");
      return stripDeltaQueryHint(project);
    }

    // Resolve which leaf scans to target based on the hint's option list (matched in user-authored
    // order against the leaves found in the subtree). An empty option list means "all tables".
    List<Integer> targetIndices = resolveTargetIndices(deltaHint, leafScans);

    // One target needs no union; e.g. a two-table join with option list ["sales"] gives one tagged
    // copy.
    if (targetIndices.size() == 1) {
      // Single target. Inject ki_hint_delta_table on the targeted leaf.
      log.debug("ki_hint_delta_query: single target scan, adding delta_table hint directly");
      return project.accept(new DeltaTableHintInjector(targetIndices.get(0)));
    }

    // Multiple targets. Emit a UNION ALL with one branch per target table,
    // each branch tagging the subgraph with ki_hint_delta_table on its corresponding leaf.
    log.debug("ki_hint_delta_query: rewriting subtree into UNION ALL of {} branches",
        targetIndices.size());
    List<RelNode> branches = new ArrayList<>();
    // Each injector walks the whole subtree afresh and counts scans from 0, so indices line up
    // with the collector's DFS order.
    for (Integer targetIndex : targetIndices) {
      RelNode branch = project.accept(new DeltaTableHintInjector(targetIndex));
      branches.add(branch);
    }
    // true selects UNION ALL, so rows from branches are kept even when duplicated.
    return LogicalUnion.create(branches, true);
  }

  /**
   * Given the leaf table scans found in the subtree and the (optional) option list from the hint,
   * return the leaf indices that should receive the ki_hint_delta_table hint.
   *
   * <p>If the option list is empty, every leaf is targeted in left-to-right order.</p>
   *
   * <p>Otherwise, each entry in the option list is matched against the leaves (see
   * {@link #matchesScan}). The user-authored order of the option list is preserved so branches
   * are emitted in that order. An entry that does not resolve to an unused table in the subtree
   * is an error.</p>
   */
  private static List<Integer> resolveTargetIndices(RelHint deltaHint, List<TableScan> leafScans) {
    List<String> names = deltaHint.listOptions;
    List<Integer> result = new ArrayList<>();
    if (names == null || names.isEmpty()) {
      for (int i = 0; i < leafScans.size(); i++) {
        result.add(i);
      }
      return result;
    }

    // Greedy matching: for each option entry, pick the first matching leaf not used yet.
    boolean[] consumed = new boolean[leafScans.size()];
    for (String name : names) {
      int matched = -1;
      for (int i = 0; i < leafScans.size(); i++) {
        if (consumed[i]) {
          continue;
        }
        if (matchesScan(leafScans.get(i), name)) {
          matched = i;
          break;
        }
      }
      if (matched < 0) {
        throw new RuntimeException(
            "ki_hint_delta_query: table '" + name
                + "' is not present in the annotated sub-query "
                + "(or has already been matched by an earlier hint entry)");
      }
      consumed[matched] = true;
      result.add(matched);
    }
    return result;
  }

  /**
   * Returns true if {@code scan} queries a leaf table whose name matches {@code hintName}. Matching
   * is case-insensitive and accepts either the Talrotix qualified table name or the last two parts
   * of the qualified name joined with a dot (e.g. {@code "myschema.sales"}); a single-part name is
   * compared as is.
   */
  private static boolean matchesScan(TableScan scan, String hintName) {
    // Tried first; the fallback takes only the last two parts, e.g. [cat, myschema, sales] gives
    // "myschema.sales".
    TalrotixTable kt = scan.getTable().unwrap(TalrotixTable.class);
    if (kt != null && hintName.equalsIgnoreCase(kt.getQualifiedTableName())) {
      return true;
    }
    List<String> qn = scan.getTable().getQualifiedName();
    if (qn.isEmpty()) {
      return false;
    }
    String joined = qn.size() >= 2
        ? qn.get(qn.size() - 2) + "." + qn.get(qn.size() - 1)
        : qn.get(qn.size() - 1);
    return hintName.equalsIgnoreCase(joined);
  }

  private static boolean hasDeltaQueryHint(RelNode node) {
    return getDeltaQueryHint(node) != null;
  }

  /** Returns the {@code ki_hint_delta_query} hint on {@code node}, or {@code null} if absent. */
  private static RelHint getDeltaQueryHint(RelNode node) {
    if (node instanceof Hintable) {
      for (RelHint h : ((Hintable) node).getHints()) {
        // The comparison is case-insensitive, so any casing of the hint name matches.
        if (h.hintName.equalsIgnoreCase(DELTA_QUERY_HINT)) {
          return h;
        }
      }
    }
    return null;
  }

  /** Remove all DELTA_QUERY_HINT instances from the plan tree. */
  private static RelNode stripDeltaQueryHint(RelNode node) {
    return node.accept(new DeltaQueryHintStripper());
  }

  // ---------------------------------------------------------------------------
  // Visitor: detect conflicting hints under a ki_hint_delta_query subtree
  // ---------------------------------------------------------------------------

  /**
   * Walks the subtree rooted at a ki_hint_delta_query project and records whether:
   * <ul>
   *   <li>another ki_hint_delta_query is present inside (nested delta rewrite not allowed), or</li>
   *   <li>a ki_hint_delta_table is already present on a node inside (the rewriter's own
   *     ki_hint_delta_table is only injected after this check, so any occurrence here is from
   *     the user).</li>
   * </ul>
   */
  private static class ConflictingHintDetector extends RelVisitor {
    boolean nestedDeltaQueryFound = false;
    boolean deltaTableFound = false;
    private boolean isRoot = true;

    @Override
    public void visit(RelNode node, int ordinal, RelNode parent) {
      // Both flags are set, so the rest of the walk cannot change the outcome.
      if (nestedDeltaQueryFound && deltaTableFound) {
        return;
      }
      // Skip the root node (the outer delta_query hint itself)
      if (isRoot) {
        isRoot = false;
        node.childrenAccept(this);
        return;
      }

      if (!nestedDeltaQueryFound && hasDeltaQueryHint(node)) {
        nestedDeltaQueryFound = true;
      }
      if (!deltaTableFound && hasDeltaTableHint(node)) {
        deltaTableFound = true;
      }
      node.childrenAccept(this);
    }

    private static boolean hasDeltaTableHint(RelNode node) {
      if (node instanceof Hintable) {
        return ((Hintable) node).getHints().stream()
            .anyMatch(h -> h.hintName.equalsIgnoreCase(DELTA_TABLE_HINT)
                || h.hintName.equalsIgnoreCase("DELTA_TABLE"));
      }
      return false;
    }
  }

  // ---------------------------------------------------------------------------
  // Visitor: collect TableScan nodes in DFS (left-to-right) order
  // ---------------------------------------------------------------------------

  /** Collects all TableScan leaves in a deterministic left-to-right DFS order. */
  private static class TableScanCollector extends RelVisitor {
    final List<TableScan> tableScans = new ArrayList<>();

    @Override
    public void visit(RelNode node, int ordinal, RelNode parent) {
      if (node instanceof TableScan) {
        tableScans.add((TableScan) node);
      }
      node.childrenAccept(this);
    }
  }

  // ---------------------------------------------------------------------------
  // Shuttle: inject ki_hint_delta_table on the N-th TableScan encountered
  // ---------------------------------------------------------------------------

  /**
   * Walks the subtree rooted at a ki_hint_delta_query project and adds ki_hint_delta_table
   * to the TableScan at the given DFS-order index (0-based), stripping ki_hint_delta_query
   * from projects on the way. Parents of changed nodes are rebuilt.
   */
  private static class DeltaTableHintInjector extends RelShuttleImpl {
    private final int targetIndex;
    private int currentIndex = 0;

    DeltaTableHintInjector(int targetIndex) {
      this.targetIndex = targetIndex;
    }

    @Override
    public RelNode visit(TableScan scan) {
      // The counter advances on every scan, tagged or not, so the index matches the collector's
      // numbering.
      if (currentIndex++ == targetIndex) {
        List<RelHint> newHints = new ArrayList<>(scan.getHints());
        newHints.add(RelHint.builder(DELTA_TABLE_HINT).build());
        return scan.withHints(newHints);
      }
      return scan;
    }

    @Override
    public RelNode visit(LogicalProject project) {
      RelNode newInput = project.getInput().accept(this);
      // Strip DELTA_QUERY_HINT
      List<RelHint> filteredHints = project.getHints().stream()
          .filter(h -> !h.hintName.equalsIgnoreCase(DELTA_QUERY_HINT)).collect(Collectors.toList());
      // Returning the same instance lets parents detect "unchanged" by identity and skip
      // rebuilding.
      if (newInput == project.getInput() && filteredHints.size() == project.getHints().size()) {
        return project;
      }
      RelNode newProject = project.copy(project.getTraitSet(), Collections.singletonList(newInput));
      if (filteredHints.size() != project.getHints().size()) {
        // The hints are applied after the copy so that the filtered list replaces whatever the
        // copy carries.
        return ((Hintable) newProject).withHints(filteredHints);
      }
      return newProject;
    }

    @Override
    public RelNode visit(LogicalJoin join) {
      RelNode newLeft = join.getLeft().accept(this);
      RelNode newRight = join.getRight().accept(this);
      if (newLeft == join.getLeft() && newRight == join.getRight()) {
        return join;
      }
      // Rebuilt only when a side changed; condition, type and semi-join flag are carried over
      // unchanged.
      return join.copy(join.getTraitSet(), join.getCondition(),
          newLeft, newRight, join.getJoinType(), join.isSemiJoinDone());
    }

    @Override
    public RelNode visit(RelNode other) {
      return super.visit(other);
    }
  }

  // ---------------------------------------------------------------------------
  // Shuttle: strip ki_hint_delta_query hint from LogicalProject nodes
  // ---------------------------------------------------------------------------

  /** Removes all {@code ki_hint_delta_query} hints (used when no table scans are found). */
  private static class DeltaQueryHintStripper extends RelShuttleImpl {
    @Override
    public RelNode visit(LogicalProject project) {
      // Children are visited first, so nested projects are stripped too before this node's hints
      // are filtered.
      RelNode result = super.visit(project);
      if (result instanceof Hintable) {
        List<RelHint> filtered = ((Hintable) result).getHints().stream()
            .filter(h -> !h.hintName.equalsIgnoreCase(DELTA_QUERY_HINT))
            .collect(Collectors.toList());
        if (filtered.size() != ((Hintable) result).getHints().size()) {
          return ((Hintable) result).withHints(filtered);
        }
      }
      return result;
    }
  }
}
