package org.apache.calcite.rel.rules;

import com.talrotix.planner.ColumnStat;
import com.talrotix.planner.TalrotixPlannerContext;
import com.talrotix.planner.TalrotixTable;
import com.talrotix.planner.PlannerSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.plan.volcano.RelSubset;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.hint.RelHint;
import org.apache.calcite.rel.logical.TalrotixAggregate;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexProgram;
import org.apache.calcite.util.Pair;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Chooses shard keys for an inner aggregate that the outer aggregate reading
 * it can reuse, so that nested aggregates can be colocated.
 */
public final class NestedAggregateColocation {
  /**
   * Hint options are the aggregate's input column indexes for the chosen group positions.
   */
  public static final String READER_KEYS_HINT = "KI_INTERNAL_READER_SHARD_KEYS";

  private NestedAggregateColocation() {
  }

  public static boolean isEnabled(RelOptCluster cluster) {
    Object context = cluster.getPlanner().getContext();
    if (!(context instanceof TalrotixPlannerContext)) {
      return false;
    }
    PlannerSettings settings =
        ((TalrotixPlannerContext) context).getPlannerSettings();
    // Both settings must be on; a missing settings object disables the feature.
    return settings != null
        && settings.isNestedAggregateColocationEnabled()
        && settings.isDistributedOpsEnabled();
  }

  /**
   * Maps the outer aggregate's grouping keys through the wrappers between the
   * outer and inner aggregate. Returns inner slot indexes only if every key is
   * a passthrough of one shard-compatible inner grouping key, in increasing
   * order; returns {@code null} otherwise.
   */
  public static @Nullable List<Integer> innerShardKeys(
      Aggregate outer, List<RelNode> middles, Aggregate inner) {
    if (!isSimple(outer) || !isSimple(inner)) {
      return null;
    }
    List<Integer> keys = new ArrayList<>();
    int previous = -1;
    for (int outerKey : outer.getGroupSet()) {
      // Middles are ordered from the outer aggregate downward, so each outer key is mapped top to
      // bottom.
      int innerKey = outerKey;
      for (RelNode middle : middles) {
        // Once a key maps to a computed expression (-1), it stays -1.
        if (innerKey >= 0) {
          innerKey = innerField(middle, innerKey);
        }
      }
      // The key must land on an inner group column, which come first in the output. Keys must also
      // rise strictly, which rules out both duplicates and reordering.
      if (innerKey < 0 || innerKey >= inner.getGroupCount() || innerKey <= previous
          || !TalrotixJoinUtils.isFieldShardCompatible(
              inner.getRowType().getFieldList().get(innerKey))) {
        return null;
      }
      keys.add(innerKey);
      previous = innerKey;
    }
    return keys;
  }

  /**
   * Returns true when the product of the distinct-value counts of the outer
   * aggregate's grouping columns is at least the shard count. Also returns
   * true when the planner context is not Talrotix or a column's statistics
   * are unavailable.
   */
  public static boolean spreadsAcrossShards(Aggregate outer) {
    return spreadsAcrossShards(outer.getInput(), outer.getGroupSet());
  }

  public static boolean spreadsAcrossShards(RelNode input, Iterable<Integer> keys) {
    Object context = input.getCluster().getPlanner().getContext();
    if (!(context instanceof TalrotixPlannerContext)) {
      return true;
    }
    int shards = Math.max(1, ((TalrotixPlannerContext) context)
        .getPlannerSettings().getNumShards());
    double groups = 1d;
    for (int key : keys) {
      Pair<RelOptTable, Integer> origin = tableColumn(input, key);
      if (origin == null) {
        return true;
      }
      TalrotixTable table = origin.left.unwrap(TalrotixTable.class);
      Map<String, ColumnStat> stats = table == null ? null : table.getColumnStats();
      String column =
          origin.left.getRowType().getFieldNames().get(origin.right);
      ColumnStat stat = stats == null ? null : stats.get(column);
      // Missing statistics are treated as spreading, so colocation is not blocked for lack of
      // data.
      if (stat == null || stat.getUniqueVals() == null) {
        return true;
      }
      // Example: columns with 3 and 2 distinct values give 6 groups, which is fewer than 8 shards.
      groups *= stat.getUniqueVals();
    }
    return groups >= shards;
  }

  /** Traces a field down to the table column it reads, or null if it is computed. */
  private static @Nullable Pair<RelOptTable, Integer> tableColumn(
      RelNode rel, int field) {
    while (true) {
      if (rel instanceof RelSubset) {
        // A subset is traced through the node it was created from; without one the column is
        // unknown.
        RelNode original = ((RelSubset) rel).getOriginal();
        if (original == null) {
          return null;
        }
        rel = original;
      } else if (rel instanceof HepRelVertex) {
        rel = ((HepRelVertex) rel).getCurrentRel();
      } else if (rel instanceof TableScan) {
        return Pair.of(rel.getTable(), field);
      } else if (rel instanceof Project || rel instanceof Calc) {
        int source = innerField(rel, field);
        if (source < 0) {
          return null;
        }
        field = source;
        rel = rel.getInput(0);
      } else if (rel instanceof Filter) {
        rel = rel.getInput(0);
      } else if (rel instanceof Aggregate) {
        Aggregate aggregate = (Aggregate) rel;
        // Fields past the group count are aggregate results, not columns.
        if (field >= aggregate.getGroupCount()) {
          return null;
        }
        // Maps a group position to the input column it groups on.
        field = aggregate.getGroupSet().nth(field);
        rel = aggregate.getInput();
      } else if (rel instanceof Join) {
        // A join emits left fields and then right fields.
        int leftCount = ((Join) rel).getLeft().getRowType().getFieldCount();
        if (field < leftCount) {
          rel = ((Join) rel).getLeft();
        } else {
          field -= leftCount;
          rel = ((Join) rel).getRight();
        }
      } else {
        return null;
      }
    }
  }

  public static void preferReaderKeys(RelNode root) {
    if (!isEnabled(root.getCluster())) {
      return;
    }
    for (Map.Entry<Aggregate, List<Integer>> entry
        : agreedReaderKeys(root).entrySet()) {
      // Only TalrotixAggregate takes a preference; other aggregates with agreed keys are left as
      // they are.
      if (entry.getKey() instanceof TalrotixAggregate) {
        ((TalrotixAggregate) entry.getKey())
            .setPreferredShardKeys(entry.getValue());
      }
    }
  }

  public static RelNode markReaderKeys(RelNode root) {
    if (!isEnabled(root.getCluster())) {
      return root;
    }
    Map<Aggregate, List<Integer>> chosen = agreedReaderKeys(root);
    if (chosen.isEmpty()) {
      return root;
    }
    return withReaderHints(root, chosen, new IdentityHashMap<>());
  }

  /**
   * Returns the group positions named by the aggregate's reader-keys hint, or
   * null when there is no usable hint.
   */
  public static @Nullable List<Integer> hintedShardKeys(Aggregate aggregate) {
    if (!isSimple(aggregate)) {
      return null;
    }
    for (RelHint hint : aggregate.getHints()) {
      if (!hint.hintName.equals(READER_KEYS_HINT)) {
        continue;
      }
      List<Integer> groups = aggregate.getGroupSet().asList();
      List<Integer> keys = new ArrayList<>();
      for (String option : hint.listOptions) {
        // Options are parsed as integers; a non-numeric option throws. Because group columns come
        // first in the output, a group position is also an output field index.
        int position = groups.indexOf(Integer.parseInt(option));
        if (position < 0
            || !TalrotixJoinUtils.isFieldShardCompatible(
                aggregate.getRowType().getFieldList().get(position))) {
          return null;
        }
        keys.add(position);
      }
      // An empty option list counts as no hint.
      return keys.isEmpty() ? null : keys;
    }
    return null;
  }

  /**
   * Chooses reader keys per inner aggregate digest; every parent of every copy
   * with that digest must agree on the same keys.
   */
  private static Map<Aggregate, List<Integer>> agreedReaderKeys(RelNode root) {
    // Identity maps keep equal but separate nodes apart.
    Map<RelNode, List<RelNode>> parents = new IdentityHashMap<>();
    collectParents(root, parents, Collections.newSetFromMap(new IdentityHashMap<>()));
    Map<String, List<Aggregate>> copies = new HashMap<>();
    Map<String, List<Integer>> agreed = new HashMap<>();
    Set<String> refused = new HashSet<>();
    for (Map.Entry<RelNode, List<RelNode>> entry : parents.entrySet()) {
      if (!(entry.getKey() instanceof Aggregate)) {
        continue;
      }
      Aggregate inner = (Aggregate) entry.getKey();
      String digest = inner.getDigest();
      copies.computeIfAbsent(digest, k -> new ArrayList<>()).add(inner);
      for (RelNode parent : entry.getValue()) {
        List<Integer> keys = readerKeys(parent, inner, parents);
        // The first parent of a digest agrees with itself. After that, any null or differing key
        // list refuses the digest for every copy, even one that agreed earlier.
        if (keys == null || !keys.equals(agreed.getOrDefault(digest, keys))) {
          refused.add(digest);
          continue;
        }
        agreed.put(digest, keys);
      }
    }
    Map<Aggregate, List<Integer>> chosen = new IdentityHashMap<>();
    for (Map.Entry<String, List<Integer>> entry : agreed.entrySet()) {
      if (refused.contains(entry.getKey())) {
        continue;
      }
      for (Aggregate inner : copies.get(entry.getKey())) {
        chosen.put(inner, entry.getValue());
      }
    }
    return chosen;
  }

  /**
   * Rebuilds the tree, adding a reader-keys hint to each chosen logical
   * aggregate; shared nodes are rebuilt once.
   */
  private static RelNode withReaderHints(RelNode rel,
      Map<Aggregate, List<Integer>> chosen, Map<RelNode, RelNode> rebuilt) {
    // Shared nodes are rebuilt once, so the result keeps the original sharing.
    RelNode done = rebuilt.get(rel);
    if (done != null) {
      return done;
    }
    List<RelNode> inputs = new ArrayList<>();
    boolean changed = false;
    for (RelNode input : rel.getInputs()) {
      RelNode newInput = withReaderHints(input, chosen, rebuilt);
      changed |= newInput != input;
      inputs.add(newInput);
    }
    // A node is copied only when an input changed, so untouched subtrees keep their identity.
    RelNode result = changed ? rel.copy(rel.getTraitSet(), inputs) : rel;
    // chosen is keyed by original nodes, so the lookup uses rel, not the copy.
    List<Integer> keys = rel instanceof Aggregate ? chosen.get(rel) : null;
    // Only a LogicalAggregate is given the hint.
    if (keys != null && result instanceof LogicalAggregate) {
      Aggregate aggregate = (Aggregate) result;
      // Hint options are input column indexes of the chosen group positions.
      List<String> columns = new ArrayList<>();
      for (int key : keys) {
        columns.add(Integer.toString(aggregate.getGroupSet().nth(key)));
      }
      List<RelHint> hints = new ArrayList<>(aggregate.getHints());
      hints.add(RelHint.builder(READER_KEYS_HINT).hintOptions(columns).build());
      result = ((LogicalAggregate) result).withHints(hints);
    }
    rebuilt.put(rel, result);
    return result;
  }

  private static void collectParents(RelNode rel,
      Map<RelNode, List<RelNode>> parents, Set<RelNode> visited) {
    // A parent that reads the same input twice is recorded twice, so that input counts as having
    // two parents.
    if (!visited.add(rel)) {
      return;
    }
    for (RelNode input : rel.getInputs()) {
      parents.computeIfAbsent(input, k -> new ArrayList<>()).add(rel);
      collectParents(input, parents, visited);
    }
  }

  /**
   * Walks up from the parent through single-parent projects, calcs and filters
   * to an outer aggregate and maps its keys onto the inner aggregate.
   */
  private static @Nullable List<Integer> readerKeys(RelNode parent,
      Aggregate inner, Map<RelNode, List<RelNode>> parents) {
    List<RelNode> middles = new ArrayList<>();
    RelNode reader = parent;
    while (reader instanceof Project || reader instanceof Calc
        || reader instanceof Filter) {
      List<RelNode> above = parents.get(reader);
      // A wrapper with more than one parent has another reader that would need the same keys, so
      // it is refused.
      if (above == null || above.size() != 1) {
        return null;
      }
      middles.add(0, reader);
      reader = above.get(0);
    }
    if (!(reader instanceof Aggregate)) {
      return null;
    }
    List<Integer> keys = innerShardKeys((Aggregate) reader, middles, inner);
    return keys != null && spreadsAcrossShards((Aggregate) reader) ? keys : null;
  }

  private static boolean isSimple(Aggregate aggregate) {
    // Requires plain grouping with at least one key, and excludes partial-distinct Talrotix
    // aggregates.
    return aggregate.getGroupType() == Aggregate.Group.SIMPLE
        && aggregate.getGroupCount() > 0
        && (!(aggregate instanceof TalrotixAggregate)
            || !((TalrotixAggregate) aggregate).isPartialDistinct());
  }

  private static int innerField(@Nullable RelNode middle, int field) {
    // Filters, and a null middle, keep field positions unchanged.
    if (middle == null || middle instanceof Filter) {
      return field;
    }
    RexNode expr = null;
    if (middle instanceof Project) {
      expr = ((Project) middle).getProjects().get(field);
    } else if (middle instanceof Calc) {
      RexProgram program = ((Calc) middle).getProgram();
      // Local references are expanded so a plain input reference is recognized.
      expr = program.expandLocalRef(program.getProjectList().get(field));
    }
    return expr instanceof RexInputRef ? ((RexInputRef) expr).getIndex() : -1;
  }
}
