package com.talrotix.planner.rewrite;

import com.talrotix.planner.catalog.TalrotixTable;
import com.talrotix.planner.config.PlannerSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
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

/**
 * Pre-decomposition rewrite for the "ki_hint_delta_query" hint.
 *
 * <p>Finds any LogicalProject that carries the hint, extracts the selected
 * table names from the hint attribute, and tags the leaf scan for each selected
 * table with a "KI_HINT_DELTA_TABLE" hint, stripping the
 * "ki_hint_delta_query" hint. With several selected tables, one branch per
 * table is built and the branches are combined with UNION ALL.
 *
 * <pre>
 *   SELECT /&#42;+ ki_hint_delta_query(sales) &#42;/
 *   * FROM sales JOIN brands ON sales.brand_id = brands.brand_id
 * </pre>
 * becomes
 * <pre>
 *   SELECT * FROM sales /&#42;+ KI_HINT_DELTA_TABLE &#42;/ JOIN brands ON ...
 * </pre>
 */
public class DeltaQueryRewriter extends RelShuttleImpl {

    private static final Logger log = LoggerFactory.getLogger(DeltaQueryRewriter.class);

    static final String DELTA_QUERY_HINT = "ki_hint_delta_query";

    static final String DELTA_TABLE_HINT = "KI_HINT_DELTA_TABLE";

    private boolean insideDeltaQuery = false;

    /**
     * Apply the delta-query pre-rewrite if CMAS mode is enabled. Otherwise, the
     * plan is returned unchanged.
     */
    public static RelNode rewrite(RelNode rel, PlannerSettings plannerSettings) {
        // Outside CMAS mode no hint is processed or stripped.
        if (!plannerSettings.isCMAS()) {
            return rel;
        }
        return rel.accept(new DeltaQueryRewriter());
    }

    @Override
    public RelNode visit(LogicalProject project) {
        // Only process nodes annotated with ki_hint_delta_query.
        RelHint deltaHint = getDeltaQueryHint(project);
        if (deltaHint == null) {
            // Recursing lets hinted projects deeper in the tree be found.
            return super.visit(project);
        }

        if (insideDeltaQuery) {
            throw new RuntimeException("Nested " + DELTA_QUERY_HINT
                    + " hints are not allowed");
        }

        // Check for conflicting hints in the subtree below the project:
        // nested delta query hints, or ki_hint_delta_table on a scan.
        ConflictingHintDetector detector = new ConflictingHintDetector();
        // The detector skips the project itself and checks only the nodes below it.
        detector.go(project);
        if (detector.nestedDeltaQueryFound) {
            throw new RuntimeException("Nested " + DELTA_QUERY_HINT
                    + " hints are not allowed");
        }
        if (detector.deltaTableFound) {
            throw new RuntimeException(DELTA_QUERY_HINT
                    + " cannot be used when ki_hint_delta_table"
                    + " is already present on a table scan in the subtree");
        }

        TableScanCollector collector = new TableScanCollector();
        collector.go(project);
        List<TableScan> leafScans = collector.tableScans;

        if (leafScans.isEmpty()) {
            // Nothing to tag; just strip and return.
            log.warn("{}: no table scans found; skipping delta query rewrite",
                    DELTA_QUERY_HINT);
            // Strips the hint from this project and from every project below it.
            return stripDeltaQueryHint(project);
        }

        // These are indices into leafScans, whose order must match the traversal order of
        // DeltaTableHintInjector.
        List<Integer> targetIndices = resolveTargetIndices(deltaHint, leafScans);

        // leafScans is non-empty here, so targetIndices has at least one entry.
        if (targetIndices.size() == 1) {
            // Fast path: single target → inject KI_HINT_DELTA_TABLE directly.
            log.debug("{}: single target scan, adding delta_table hint directly",
                    DELTA_QUERY_HINT);
            // The rewritten subtree is returned without being visited again by this rewriter.
            return project.accept(new DeltaTableHintInjector(targetIndices.get(0)));
        }

        // General path: one DeltaTableHintInjector clone per target index,
        // combined with LogicalUnion (ALL).
        log.debug("{}: rewriting subtree into UNION ALL of {} branches",
                DELTA_QUERY_HINT, targetIndices.size());

        List<RelNode> branches = new ArrayList<>();
        for (int targetIndex : targetIndices) {
            // Each branch starts again from the original project with a new injector, because the
            // scan counter lives in the instance. So each branch tags exactly one scan.
            RelNode branch = project.accept(
                    new DeltaTableHintInjector(targetIndex));
            branches.add(branch);
        }
        // The true flag means UNION ALL. For example, ki_hint_delta_query(sales, brands) gives two
        // copies of the query, one with sales tagged and one with brands tagged.
        return LogicalUnion.create(branches, true);
    }

    // -------------------------------------------------------------------------
    // Helpers: target index resolution
    // -------------------------------------------------------------------------

    /**
     * Resolves the delta-query hint to one or more leaf scan indices.
     *
     * <p>When the hint carries a non-empty list of table names each name is
     * matched against the leaf scans using {@link #matchesScan}.  Empty list
     * means "all tables".
     *
     * @throws RuntimeException if a named table cannot be found in the subtree
     */
    private static List<Integer> resolveTargetIndices(
            RelHint deltaHint, List<TableScan> leafScans) {
        List<String> names = deltaHint.listOptions;
        List<Integer> result = new ArrayList<>();
        // A null or empty list selects every scan; with three scans the result is [0, 1, 2].
        if (names == null || names.isEmpty()) {
            // No names → all scans.
            for (int i = 0; i < leafScans.size(); i++) {
                result.add(i);
            }
            return result;
        }
        // Each scan can be taken by only one name, and the earliest unconsumed match wins. To tag
        // both sides of a self-join, the name must appear twice. The result follows the hint's
        // name order, not the scan order.
        boolean[] consumed = new boolean[leafScans.size()];
        for (String name : names) {
            int matched = -1;
            for (int i = 0; i < leafScans.size(); i++) {
                if (!consumed[i] && matchesScan(leafScans.get(i), name)) {
                    matched = i;
                    break;
                }
            }
            // One unmatched name aborts the whole rewrite; no partial tagging is done.
            if (matched < 0) {
                throw new RuntimeException(DELTA_QUERY_HINT + ": table '"
                        + name + "' is not present in the annotated sub-query"
                        + " (or has already been matched by an earlier hint entry)");
            }
            consumed[matched] = true;
            result.add(matched);
        }
        return result;
    }

    /**
     * Returns {@code true} when {@code hintName} refers to {@code scan}.
     * For {@link TalrotixTable} scans compares against
     * {@link TalrotixTable#getQualifiedTableName()}; otherwise
     * compares case-insensitively against the qualified-name segments.
     */
    private static boolean matchesScan(TableScan scan, String hintName) {
        TalrotixTable kt = scan.getTable().unwrap(TalrotixTable.class);
        // If the TalrotixTable name does not match, matching still falls through to the
        // qualified-name check.
        if (kt != null && hintName.equalsIgnoreCase(kt.getQualifiedTableName())) {
            return true;
        }
        List<String> qn = scan.getTable().getQualifiedName();
        if (qn.isEmpty()) {
            return false;
        }
        // Compare against the last two qualified-name segments joined by '.',
        // or the only segment if there is just one.
        String joined = qn.size() >= 2
                ? qn.get(qn.size() - 2) + "." + qn.get(qn.size() - 1)
                : qn.get(qn.size() - 1);
        return hintName.equalsIgnoreCase(joined);
    }

    // -------------------------------------------------------------------------
    // Helpers: hint discovery / stripping
    // -------------------------------------------------------------------------

    /** Check whether a given node carries the {@code ki_hint_delta_query} hint. */
    private static boolean hasDeltaQueryHint(org.apache.calcite.rel.RelNode node) {
        return getDeltaQueryHint(node) != null;
    }

    /**
     * Returns the {@code ki_hint_delta_query} hint on the given node, or
     * {@code null} if absent.
     */
    private static RelHint getDeltaQueryHint(org.apache.calcite.rel.RelNode node) {
        if (node instanceof org.apache.calcite.rel.hint.Hintable) {
            Iterator<RelHint> iterator = ((org.apache.calcite.rel.hint.Hintable) node).getHints().iterator();
            while (iterator.hasNext()) {
                RelHint h = iterator.next();
                // The match is case-insensitive, and the first matching hint is returned.
                if (h.hintName.equalsIgnoreCase(DELTA_QUERY_HINT)) {
                    return h;
                }
            }
        }
        return null;
    }

    /**
     * Remove "ki_hint_delta_query" from every LogicalProject in the tree where
     * it appears.
     */
    private static RelNode stripDeltaQueryHint(RelNode node) {
        return node.accept(new DeltaQueryHintStripper());
    }

    // =========================================================================
    // Visitors / Shuttles
    // =========================================================================

    /**
     * Detects conflicting hints in the subtree under a {@code ki_hint_delta_query}
     * hint: nested {@code ki_hint_delta_query} hints or a pre-existing
     * {@code ki_hint_delta_table} on any table scan. The root node (i.e. the
     * node being visited when {@link #visit(RelNode, int, RelNode)} is first
     * invoked) is excluded from the checks because it is the node
     * that triggered the scan in the first place.
     */
    private static class ConflictingHintDetector extends RelVisitor {
        boolean nestedDeltaQueryFound = false;
        boolean deltaTableFound = false;

        private boolean isRoot = true;

        @Override
        public void visit(org.apache.calcite.rel.RelNode node, int ordinal,
                org.apache.calcite.rel.RelNode parent) {
            // Once both conflicts are known, the rest of the subtree is skipped.
            if (nestedDeltaQueryFound && deltaTableFound) {
                return;
            }
            // The root is skipped only on the first call, so a detector instance is good for one
            // go() only.
            if (isRoot) {
                // Skip the root itself – it is the node that carries the hint.
                isRoot = false;
                // The root's children are still checked.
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

        private static boolean hasDeltaTableHint(org.apache.calcite.rel.RelNode node) {
            if (node instanceof org.apache.calcite.rel.hint.Hintable) {
                return ((org.apache.calcite.rel.hint.Hintable) node).getHints().stream()
                        .anyMatch(h -> h.hintName.equalsIgnoreCase(DELTA_TABLE_HINT)
                                || h.hintName.equalsIgnoreCase("DELTA_TABLE"));
            }
            return false;
        }
    }

    /**
     * Collects every {@link TableScan} in a subtree in depth-first order.
     */
    private static class TableScanCollector extends RelVisitor {
        final List<TableScan> tableScans = new ArrayList<>();

        @Override
        public void visit(org.apache.calcite.rel.RelNode node, int ordinal,
                org.apache.calcite.rel.RelNode parent) {
            if (node instanceof TableScan) {
                tableScans.add((TableScan) node);
            }
            // Children are visited in input order, so scans are listed depth-first and left to
            // right.
            node.childrenAccept(this);
        }
    }

    /**
     * Attaches a {@code KI_HINT_DELTA_TABLE} hint to the {@code targetIndex}-th
     * leaf scan encountered during a pre-order traversal, and removes
     * {@code ki_hint_delta_query} from LogicalProject nodes.
     *
     * <p>For single-target queries {@link DeltaQueryRewriter} instantiates this
     * shuttle directly.  For multi-target queries it instantiates a
     * separate clone per target index and combines the resulting branches with
     * {@code LogicalUnion(ALL)}.
     *
     * <p>The traversal mirrors {@link TableScanCollector} so that the
     * index ordering is consistent with the list used in
     * {@link #resolveTargetIndices}.
     */
    private static class DeltaTableHintInjector extends RelShuttleImpl {
        private final int targetIndex;
        private int currentIndex = 0;

        /**
         * @param targetIndex zero-based leaf-scan pre-order index to tag with
         *                    {@code KI_HINT_DELTA_TABLE}
         */
        DeltaTableHintInjector(int targetIndex) {
            this.targetIndex = targetIndex;
        }

        @Override
        public RelNode visit(TableScan scan) {
            // The counter advances on every scan, tagged or not, so the indices line up with
            // TableScanCollector's order.
            int idx = currentIndex++;
            if (idx == targetIndex) {
                List<RelHint> newHints = new ArrayList<>(scan.getHints());
                newHints.add(RelHint.builder(DELTA_TABLE_HINT).build());
                // The new hint is appended, and the scan's existing hints are kept.
                return scan.withHints(newHints);
            }
            return scan;
        }

        // Override to ensure hint is stripped (this is the node where it's carried).
        @Override
        public RelNode visit(LogicalProject project) {
            // The input is rewritten first so scans under this project are counted before any
            // sibling is visited.
            RelNode newInput = project.getInput().accept(this);
            List<RelHint> filteredHints = project.getHints().stream()
                    .filter(h -> !h.hintName.equalsIgnoreCase(DELTA_QUERY_HINT))
                    .collect(Collectors.toList());
            // When neither the input nor the hints changed, the original node is returned and no
            // copy is made.
            if (newInput == project.getInput()
                    && filteredHints.size() == project.getHints().size()) {
                return project;
            }
            RelNode newProject = project.copy(project.getTraitSet(),
                    Collections.singletonList(newInput));
            if (filteredHints.size() != project.getHints().size()) {
                return ((Hintable) newProject).withHints(filteredHints);
            }
            return newProject;
        }

        // Recurse into both join inputs.
        @Override
        public RelNode visit(org.apache.calcite.rel.logical.LogicalJoin join) {
            // Left is visited before right to keep the scan counter in collector order.
            RelNode newLeft = join.getLeft().accept(this);
            RelNode newRight = join.getRight().accept(this);
            if (newLeft == join.getLeft() && newRight == join.getRight()) {
                return join;
            }
            // The copy keeps the join type, condition and semiJoinDone flag; only the inputs
            // change.
            return join.copy(join.getTraitSet(), join.getCondition(), newLeft, newRight,
                    join.getJoinType(), join.isSemiJoinDone());
        }

        // Delegate everything else to the default shuttle.
        @Override
        public RelNode visit(RelNode other) {
            return super.visit(other);
        }
    }

    /**
     * Strips {@code ki_hint_delta_query} from all LogicalProject nodes.
     */
    private static class DeltaQueryHintStripper extends RelShuttleImpl {
        @Override
        public RelNode visit(LogicalProject project) {
            // first recurse into children
            RelNode result = super.visit(project);
            // result may be the original project or a copy with new inputs.
            if (result instanceof Hintable) {
                java.util.List<RelHint> filtered = ((Hintable) result).getHints().stream()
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
