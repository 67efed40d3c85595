package org.apache.calcite.rel.rules;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.ImmutableBitSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Normalizes a logical tree of inner-joins feeding a single filter:
 *
 * <ol>
 *   <li>Collects the inner-join chain and residual filter-conjuncts.</li>
 *   <li>Pushes every single-input-referencing conjunct into a filter
 *       directly on top of that input.</li>
 *   <li>Builds a join graph over inputs from the two-input conjuncts and
 *       orders inputs for left-deep emission: start with input 0, greedily
 *       append the next input that shares an edge with any already-placed
 *       input; ties broken by original index. Disconnected components are
 *       emitted in original order, joined by cross-products.</li>
 *   <li>Emits a left-deep inner-join tree with one leaf per input (filtered if
 *       it had pushable predicates) and the two-input conjuncts conjoined at
 *       the first upper join where both sides are in scope.</li>
 *   <li>Re-attaches residual multi-input conjuncts as a top-level filter and
 *       re-projects fields if the new ordering changed the input ordering.</li>
 * </ol>
 *
 * The rewrite is semantics-preserving for inner joins: inner-join is
 * commutative/associative, single-input filters can be pushed to their input,
 * and residual multi-input conjuncts applied above an equivalent join tree
 * evaluate identically.
 */
public final class TalrotixJoinGraphNormalizer {

  private static final Logger log =
      LoggerFactory.getLogger(TalrotixJoinGraphNormalizer.class);

  private TalrotixJoinGraphNormalizer() {
  }

  /**
   * Normalizes a logical tree. Eligible sub-trees are rewritten to the
   * canonical linear-left-deep shape with pushed selections; everything
   * else passes through.
   */
  public static RelNode normalize(RelNode rel, RelBuilder relBuilder) {
    return normalize(rel, relBuilder, true);
  }

  /**
   * {@link #normalize(RelNode, RelBuilder)} with an explicit
   * equivalence-class canonicalisation flag.
   */
  public static RelNode normalize(RelNode rel, RelBuilder relBuilder,
      boolean canonicalizeClasses) {
    Visitor v = new Visitor(rel.getCluster().getRexBuilder(), relBuilder,
        canonicalizeClasses);
    // Only LogicalFilter is overridden. Other nodes pass through with their children visited.
    return rel.accept(v);
  }


  private static final class Visitor extends RelShuttleImpl {
    private final RexBuilder rexBuilder;
    private final RelBuilder relBuilder;
    private final boolean canonicalizeClasses;

    Visitor(RexBuilder rexBuilder, RelBuilder relBuilder,
        boolean canonicalizeClasses) {
      this.rexBuilder = rexBuilder;
      this.relBuilder = relBuilder;
      this.canonicalizeClasses = canonicalizeClasses;
    }

    /**
     * The input is visited first, so nested filters and joins are normalized bottom-up before this
     * filter is examined.
     */
    @Override public RelNode visit(LogicalFilter filter) {
      RelNode newInput = filter.getInput().accept(this);
      if (!(newInput instanceof LogicalJoin)) {
        return filter.copy(filter.getTraitSet(),
            Collections.singletonList(newInput));
      }
      LogicalJoin topJoin = (LogicalJoin) newInput;
      List<RelNode> chainInputs = new ArrayList<>();
      List<RexNode> chainConditions = new ArrayList<>();
      // A non-inner join anywhere on the left spine leaves this filter as it is, over the
      // already-visited input.
      if (!collectChain(topJoin, chainInputs, chainConditions)) {
        return filter.copy(filter.getTraitSet(),
            Collections.singletonList(newInput));
      }
      // The original filter condition is fully redistributed. The result's top node is a project,
      // filter or join, never a copy of this filter.
      return restructure(filter, chainInputs, chainConditions);
    }

    /**
     * Collects inner-join structure into (chain of inputs in left-to-right
     * order, list of conditions attached to each upper join). Bails when
     * some join in the left-deep chain is not inner.
     */
    private static boolean collectChain(LogicalJoin join,
        List<RelNode> inputs, List<RexNode> conditions) {
      // Only the left spine is followed. A join appearing as a right child is kept as one opaque
      // input.
      if (join.getJoinType() != JoinRelType.INNER) {
        return false;
      }
      RelNode left = join.getLeft();
      if (left instanceof LogicalJoin) {
        LogicalJoin leftJoin = (LogicalJoin) left;
        if (leftJoin.getJoinType() != JoinRelType.INNER) {
          return false;
        }
        if (!collectChain(leftJoin, inputs, conditions)) {
          return false;
        }
      } else {
        inputs.add(left);
      }
      // The right input is added after the whole left subtree, so inputs are in left-to-right
      // order and match the field order of the top join's row type.
      inputs.add(join.getRight());
      // One condition per join, in bottom-up order.
      conditions.add(join.getCondition());
      return true;
    }

    /**
     * Returns true if any of the given join conditions is always true.
     */
    private static boolean hasCrossProduct(List<RexNode> conditions) {
      for (RexNode c : conditions) {
        if (c.isAlwaysTrue()) return true;
      }
      return false;
    }

    private RelNode restructure(LogicalFilter filter,
        List<RelNode> chainInputs, List<RexNode> chainConditions) {
      // n is at least 2 here, because collectChain adds both sides of every join it accepts.
      int n = chainInputs.size();
      // inputStart[i] serves as the global offset of chain input i. fieldToInput maps each global
      // field to the input that owns it. With widths 3, 2, 4, starts are 0, 3, 5 and totalFields
      // is 9.
      int[] inputStart = TalrotixEquivalenceClasses.inputStarts(chainInputs);
      int totalFields = (n == 0) ? 0
          : inputStart[n - 1] + chainInputs.get(n - 1).getRowType().getFieldCount();
      int[] fieldToInput = TalrotixEquivalenceClasses.fieldToInput(inputStart, totalFields);

      // Conjuncts from upper filter + inner-join conditions, flattened over
      // the original global field numbering (the concatenation of the chain
      // inputs' fields in left-to-right order).
      List<RexNode> allConjuncts = new ArrayList<>(RelOptUtil.conjunctions(filter.getCondition()));
      for (RexNode cond : chainConditions) {
        // Cross-product joins carry TRUE. TRUE references no input, so without this skip it would
        // be classed as residual and re-added as a top filter.
        if (cond.isAlwaysTrue()) continue;
        allConjuncts.addAll(RelOptUtil.conjunctions(cond));
      }

      // Classify conjuncts. perInputFilters[i] gathers pushables for input i.
      // joinPredicates keep the two joined inputs' unique sorted pair as the
      // key (encoded into a single long) and the ordered list of conjuncts
      // referred to that pair. Residuals apply on top of whatever achieves
      // full scope.
      List<List<RexNode>> perInputFilters = new ArrayList<>(n);
      for (int i = 0; i < n; i++) perInputFilters.add(new ArrayList<>());
      Map<Long, List<RexNode>> joinPredicates = new HashMap<>();
      List<RexNode> residualConjuncts = new ArrayList<>();

      for (RexNode c : allConjuncts) {
        // Conditions of lower joins already use the global numbering. The chain is left-deep, so
        // each lower join outputs exactly the leftmost inputs' fields with its right input right
        // after them, and a condition's field index is the global index.
        final ImmutableBitSet refs = RelOptUtil.InputFinder.bits(c);
        Set<Integer> refInputs = new TreeSet<>();
        for (int b : refs) {
          refInputs.add(fieldToInput[b]);
        }
        if (refInputs.isEmpty()) {
          residualConjuncts.add(c);
        } else if (refInputs.size() == 1) {
          perInputFilters.get(refInputs.iterator().next()).add(c);
        } else if (refInputs.size() == 2) {
          // The TreeSet keeps the two input indices ascending, so arr[0] < arr[1] and each
          // unordered pair maps to one key regardless of operand order.
          final int[] arr = refInputs.stream().mapToInt(Integer::intValue).toArray();
          final long key = TalrotixEquivalenceClasses.pairKey(arr[0], arr[1]);
          joinPredicates.computeIfAbsent(key, k -> new ArrayList<>()).add(c);
        } else {
          residualConjuncts.add(c);
        }
      }

      final boolean ecCanonicalized = false;

      Map<Integer, Set<Integer>> joinGraph = new HashMap<>();
      for (int i = 0; i < n; i++) joinGraph.put(i, new HashSet<>());
      for (long key : joinPredicates.keySet()) {
        // This unpacks the pair the way the decoding here assumes pairKey packs it: the lower
        // input in the high 32 bits and the higher in the low 32 bits.
        int a = (int) (key >>> 32);
        int b = (int) (key & 0xFFFFFFFFL);
        joinGraph.get(a).add(b);
        joinGraph.get(b).add(a);
      }

      // newOrder[k] = original index of the input placed at position k
      final List<Integer> newOrder = orderInputs(n, joinGraph);

      // Offsets in the NEW global field space
      int[] newInputStart = new int[n];
      int t = 0;
      for (int k = 0; k < n; k++) {
        newInputStart[k] = t;
        t += chainInputs.get(newOrder.get(k)).getRowType().getFieldCount();
      }

      // Global-field remap map: old global field -> new global field
      final int[] fieldRemap = new int[totalFields];
      for (int k = 0; k < n; k++) {
        int oldIdx = newOrder.get(k);
        int oldStart = inputStart[oldIdx];
        int newStart = newInputStart[k];
        int fc = chainInputs.get(oldIdx).getRowType().getFieldCount();
        for (int f = 0; f < fc; f++) {
          fieldRemap[oldStart + f] = newStart + f;
        }
      }
      final RexShuttle remapShuttle = new RexShuttle() {
        @Override public RexNode visitInputRef(RexInputRef ref) {
          return new RexInputRef(fieldRemap[ref.getIndex()], ref.getType());
        }
      };

      // Build per-input leaves (pushed-down Filter wrapping the original).
      // If no filters, use the raw chain input — no empty Filter wrap.
      // Each leaf's local filter is shifted from global numbering to its
      // local numbering before push to avoid leaking global refs downward.
      RelNode[] leafInputs = new RelNode[n];
      for (int oldIdx = 0; oldIdx < n; oldIdx++) {
        RelNode leaf = chainInputs.get(oldIdx);
        List<RexNode> filters = perInputFilters.get(oldIdx);
        if (!filters.isEmpty()) {
          // Shifts global references to the leaf's own numbering. Input 2 starting at global 5
          // turns $6 into $1. Pushed filters see only their input's fields.
          final int shift = -inputStart[oldIdx];
          RexShuttle leafShuttle = new RexShuttle() {
            @Override public RexNode visitInputRef(RexInputRef ref) {
              return new RexInputRef(ref.getIndex() + shift, ref.getType());
            }
          };
          List<RexNode> shifted = new ArrayList<>(filters.size());
          for (RexNode f : filters) {
            shifted.add(f.accept(leafShuttle));
          }
          // The pushed conjuncts become one filter directly on the leaf. Leaves without pushed
          // conjuncts stay unwrapped.
          leaf = relBuilder.push(leaf).filter(shifted).build();
        }
        leafInputs[oldIdx] = leaf;
      }

      // Original indices are kept so that pair keys built here match the keys in joinPredicates.
      Set<Integer> inScope = new HashSet<>();               // ORIGINAL indices
      Set<Long> usedPredKeys = new HashSet<>();
      RelNode result = leafInputs[newOrder.get(0)];
      inScope.add(newOrder.get(0));

      for (int k = 1; k < n; k++) {
        int oldIdx = newOrder.get(k);
        List<RexNode> joinConds = new ArrayList<>();
        for (int j : inScope) {
          final long key = TalrotixEquivalenceClasses.pairKey(Math.min(oldIdx, j),
              Math.max(oldIdx, j));
          List<RexNode> preds = joinPredicates.get(key);
          // A pair's predicates attach at the join that brings the second of its two inputs into
          // scope, which is the lowest join where both sides are visible. The set records the
          // pairs attached, and the debug log reports their count.
          if (preds != null && usedPredKeys.add(key)) {
            joinConds.addAll(preds);
          }
        }
        List<RexNode> remappedConds = new ArrayList<>(joinConds.size());
        for (RexNode c : joinConds) {
          // The join's row type is the placed inputs concatenated in new order, so conditions must
          // be renumbered through fieldRemap before use.
          remappedConds.add(c.accept(remapShuttle));
        }
        RexNode joinCond;
        if (remappedConds.isEmpty()) {
          // No edge: cross product.
          joinCond = rexBuilder.makeLiteral(true);
        } else {
          joinCond = RexUtil.composeConjunction(rexBuilder, remappedConds, false);
        }
        result = relBuilder.push(result).push(leafInputs[oldIdx])
            .join(JoinRelType.INNER, joinCond).build();
        inScope.add(oldIdx);
      }

      // Residuals are renumbered like join conditions, because they sit over the reordered join.
      if (!residualConjuncts.isEmpty()) {
        List<RexNode> remappedResidual = new ArrayList<>(residualConjuncts.size());
        for (RexNode c : residualConjuncts) {
          remappedResidual.add(c.accept(remapShuttle));
        }
        result = relBuilder.push(result).filter(remappedResidual).build();
      }

      // Re-project if the join-graph reorder actually changed input
      // positions.
      boolean needsReprojection = false;
      for (int i = 0; i < n; i++) {
        // When newOrder is the identity, fieldRemap is the identity too and the emitted join
        // already has the original field order.
        if (newOrder.get(i) != i) {
          needsReprojection = true;
          break;
        }
      }
      if (needsReprojection) {
        // The project restores the original field order and names, so operators above that
        // reference the filter's output by position still resolve to the same columns.
        List<RexNode> projExprs = new ArrayList<>(totalFields);
        List<String> projNames = filter.getRowType().getFieldList().stream()
            .map(f -> f.getName()).collect(Collectors.toList());
        for (int oldField = 0; oldField < totalFields; oldField++) {
          int newField = fieldRemap[oldField];
          // Field types come from the rebuilt tree so that references match the row type actually
          // produced.
          projExprs.add(rexBuilder.makeInputRef(
              result.getRowType().getFieldList().get(newField).getType(), newField));
        }
        result = relBuilder.push(result).project(projExprs, projNames).build();
      }

      if (log.isDebugEnabled()) {
        log.debug("[JOIN-GRAPH-NORM] restructured {}-input chain; "
            + "newOrder={}, usedJoinPairs={}, residualConjuncts={}, "
            + "ecCanonicalized={}",
            n, newOrder, usedPredKeys.size(), residualConjuncts.size(),
            ecCanonicalized);
      }
      return result;
    }

    /**
     * Rewrites the equi-join edges of each equivalence class so that they
     * connect the inputs' lowest-field representatives along the anchor
     * input pairs.
     *
     * <p>Returns true iff the conjunct set was modified.
     */
    private boolean canonicalizeEquivalenceClasses(
        Map<Long, List<RexNode>> joinPredicates,
        int[] fieldToInput,
        int totalFields,
        int[] inputStart,
        List<RelNode> chainInputs) {
      // Union-find over global field numbering: union both sides of
      // every equi-conjunct.
      int[] uf = TalrotixEquivalenceClasses.newUnionFind(totalFields);
      // Per-conjunct equi-pair cache, keyed by conjunct identity.
      Map<RexNode, int[]> equiFields = new IdentityHashMap<>();
      for (List<RexNode> conjs : joinPredicates.values()) {
        for (RexNode c : conjs) {
          int[] fp = TalrotixEquivalenceClasses.extractEquiFields(c);
          if (fp != null) {
            TalrotixEquivalenceClasses.union(uf, fp[0], fp[1]);
            equiFields.put(c, fp);
          }
        }
      }
      // Walk only fields that participate in any equi-conjunct; the
      // lowest-field-per-input map carries the field rep substituted
      // into canonicalised predicates.
      BitSet ecMemberFields = new BitSet(totalFields);
      for (int[] fp : equiFields.values()) {
        ecMemberFields.set(fp[0]);
        ecMemberFields.set(fp[1]);
      }
      Map<Integer, Map<Integer, Integer>> ecByRoot =
          TalrotixEquivalenceClasses.lowestMemberPerInput(uf,
              ecMemberFields.stream().boxed()::iterator, fieldToInput);

      RelOptCluster cluster = chainInputs.get(0).getCluster();
      RexBuilder rb = cluster.getRexBuilder();
      boolean changed = false;

      for (Map.Entry<Integer, Map<Integer, Integer>> ecEntry : ecByRoot.entrySet()) {
        final int ecRoot = ecEntry.getKey();
        final Map<Integer, Integer> inputToRep = ecEntry.getValue();
        if (inputToRep.size() < 2) continue;

        // Anchors for this EC: input pairs between EC members that carry
        // at least one conjunct which is not an equi-conjunct of this EC.
        Set<Long> anchorPairs = new HashSet<>();
        for (Map.Entry<Long, List<RexNode>> jpe : joinPredicates.entrySet()) {
          final long key = jpe.getKey();
          final int a = (int)(key >>> 32);
          final int b = (int)(key & 0xFFFFFFFFL);
          if (!inputToRep.containsKey(a) || !inputToRep.containsKey(b)) continue;
          for (RexNode c : jpe.getValue()) {
            int[] fp = equiFields.get(c);
            if (fp == null) {
              anchorPairs.add(key);
              break;
            }
            if (TalrotixEquivalenceClasses.find(uf, fp[0]) != ecRoot) {
              anchorPairs.add(key);
              break;
            }
          }
        }
        if (anchorPairs.isEmpty()) continue;

        // Skip unless the anchor-only graph connects all of the EC's
        // member inputs.
        Set<Integer> reachable = new HashSet<>();
        int seed = inputToRep.keySet().iterator().next();
        reachable.add(seed);
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(seed);
        while (!queue.isEmpty()) {
          int cur = queue.poll();
          for (long key : anchorPairs) {
            final int a = (int)(key >>> 32);
            final int b = (int)(key & 0xFFFFFFFFL);
            int next = -1;
            if (a == cur && !reachable.contains(b)) next = b;
            else if (b == cur && !reachable.contains(a)) next = a;
            if (next >= 0) {
              reachable.add(next);
              queue.add(next);
            }
          }
        }
        if (!reachable.containsAll(inputToRep.keySet())) continue;

        // Proposed edges: one per anchor pair, using each input's
        // lowest-field representative.
        Set<Long> proposedFieldPairs = new HashSet<>();
        for (long anchorKey : anchorPairs) {
          int fieldA = inputToRep.get((int)(anchorKey >>> 32));
          int fieldB = inputToRep.get((int)(anchorKey & 0xFFFFFFFFL));
          proposedFieldPairs.add(TalrotixEquivalenceClasses.pairKey(Math.min(fieldA, fieldB),
              Math.max(fieldA, fieldB)));
        }
        // Current equi-conjunct field-pair set for the EC root; the EC
        // edges are rewritten wholesale when it differs from the
        // proposed set.
        Set<Long> currentFieldPairs = new HashSet<>();
        for (List<RexNode> conjs : joinPredicates.values()) {
          for (RexNode c : conjs) {
            int[] fp = equiFields.get(c);
            if (fp == null) continue;
            if (TalrotixEquivalenceClasses.find(uf, fp[0]) != ecRoot) continue;
            currentFieldPairs.add(TalrotixEquivalenceClasses.pairKey(Math.min(fp[0], fp[1]),
                Math.max(fp[0], fp[1])));
          }
        }
        if (proposedFieldPairs.equals(currentFieldPairs)) continue;

        changed = true;

        // Drop every existing member-equi-conjunct for this EC.
        // Other conjuncts are kept untouched on their existing
        // joinPredicates entries.
        for (List<RexNode> conjs : joinPredicates.values()) {
          conjs.removeIf(c -> {
            int[] fp = equiFields.get(c);
            return fp != null && TalrotixEquivalenceClasses.find(uf, fp[0]) == ecRoot;
          });
        }

        // Append one equi-edge per anchor pair between the
        // representatives of its two inputs.
        for (long anchorKey : anchorPairs) {
          final int a = (int)(anchorKey >>> 32);
          final int b = (int)(anchorKey & 0xFFFFFFFFL);
          int fieldA = inputToRep.get(a);
          int fieldB = inputToRep.get(b);
          RelNode inputA = chainInputs.get(a);
          RelNode inputB = chainInputs.get(b);
          int localA = fieldA - inputStart[a];
          int localB = fieldB - inputStart[b];
          RelDataType typeA = inputA.getRowType().getFieldList().get(localA).getType();
          RelDataType typeB = inputB.getRowType().getFieldList().get(localB).getType();
          RexNode refA = rb.makeInputRef(typeA, fieldA);
          RexNode refB = rb.makeInputRef(typeB, fieldB);
          // Lower field on the left.
          RexNode newConj;
          if (fieldA < fieldB) {
            newConj = rb.makeCall(SqlStdOperatorTable.EQUALS, refA, refB);
          } else {
            newConj = rb.makeCall(SqlStdOperatorTable.EQUALS, refB, refA);
          }
          joinPredicates.computeIfAbsent(anchorKey, k -> new ArrayList<>()).add(newConj);
        }
      }

      // Drop empty conjunct-list entries left over from the EC
      // edge rewrite.
      joinPredicates.entrySet().removeIf(e -> e.getValue().isEmpty());

      return changed;
    }

    /**
     * Orders chain inputs for a connected-preferred, left-deep emission.
     *
     * Start with the input indexed 0 (the original chain's leftmost leaf).
     * Greedily append unused inputs that share a join-edge with any
     * in-scope input; ties broken by original index. When no such
     * connected input exists, fall back to the lowest unused original index.
     */
    private static List<Integer> orderInputs(int n,
        Map<Integer, Set<Integer>> joinGraph) {
      List<Integer> order = new ArrayList<>(n);
      boolean[] visited = new boolean[n];
      // Ordering always begins at input 0. This requires n >= 1, which the chain guarantees.
      order.add(0);
      visited[0] = true;
      while (order.size() < n) {
        int next = -1;
        // Scans candidates in ascending original index and stops at the first one joined to any
        // placed input, so ties go to the lowest index.
        for (int cand = 0; cand < n && next == -1; cand++) {
          if (visited[cand]) continue;
          for (int scope : order) {
            if (joinGraph.get(scope).contains(cand)) {
              next = cand;
              break;
            }
          }
        }
        // No unplaced input connects to the placed set, so the next component starts at its lowest
        // index and is later joined by a cross product.
        if (next == -1) {
          for (int i = 0; i < n; i++) {
            if (!visited[i]) {
              next = i;
              break;
            }
          }
        }
        order.add(next);
        visited[next] = true;
      }
      return order;
    }

  }

}
