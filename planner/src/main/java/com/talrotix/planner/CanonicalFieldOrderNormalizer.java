package com.talrotix.planner;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.core.Exchange;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.SetOp;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.core.TableModify;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexPermuteInputsShuttle;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Util;
import org.apache.calcite.util.mapping.Mapping;
import org.apache.calcite.util.mapping.MappingType;
import org.apache.calcite.util.mapping.Mappings;

/**
 * Canonicalizes equivalent plans under field-order permutation.
 *
 * <p>The normalizer works bottom-up and tracks an {@code oldToNew} mapping
 * for each normalized relation.  Later operators compose that mapping with
 * their local rewrites, so ordering only ever moves forward through the
 * plan tree.
 *
 * <p>When a subtree is intentionally <em>not</em> reordered, the caller-facing
 * row type must still be restored.  This class does that through
 * {@link #restoreOriginalOrder(NormalizedRel, RelNode)}.
 *
 * <h3>Invariants</h3>
 *
 * <ul>
 *   <li>Input refs must be remapped whenever an operator changes child order.</li>
 *   <li>Permuted child subtrees must be restored before crossing a subtree boundary
 *       unless the visitor explicitly consumed the permutation locally.</li>
 *   <li>Field names are preserved; only order and internal references change.</li>
 * </ul>
 */
public final class CanonicalFieldOrderNormalizer {
  /**
   * Private constructor to prevent instantiation.
   *
   * <p>This utility class is stateless and provides only static methods.
   */
  private CanonicalFieldOrderNormalizer() {
  }

  //~ Nested Classes ----------------------------------------------------------

  /**
   * A relation together with the source-to-target field mapping produced by
   * normalization.
   *
   * <p>{@link #oldToNew} maps each field index in the original relation to
   * its corresponding field index in the normalized relation.  Operators
   * use this mapping to compose their local rewrites.
   */
  private static final class NormalizedRel {
    /** The normalized relational expression. */
    private final RelNode rel;

    /** Maps old field indices to new field indices (source → target). */
    private final Mappings.TargetMapping oldToNew;

    /**
     * Creates a NormalizedRel.
     *
     * @param rel the normalized relational expression
     * @param oldToNew field index mapping (old index → new index)
     */
    private NormalizedRel(RelNode rel, Mappings.TargetMapping oldToNew) {
      this.rel = rel;
      this.oldToNew = oldToNew;
    }

    /**
     * Returns a NormalizedRel with identity mapping.
     *
     * @param rel the relational expression (no reordering applied)
     * @return a normalized relation with identity field mapping
     */
    private static NormalizedRel identity(RelNode rel) {
      return new NormalizedRel(rel, CanonicalFieldOrderNormalizer.identity(rel
          .getRowType()
          .getFieldCount()));
    }
  }
  //~ Methods -----------------------------------------------------------------

  /**
   * Checks whether the plan contains field-order-sensitive nodes.
   *
   * <p>Returns {@code true} when the tree contains a {@link Join} or
   * {@link SetOp} node.  Trees without either, such as pure
   * scan/project/filter/sort chains, return {@code false}.
   *
   * @param root the root of the relational expression tree
   * @return true if the plan contains field-order-sensitive nodes
   */
  public static boolean requiresNormalization(RelNode root) {
    if (root instanceof Join || root instanceof SetOp) {
      return true;
    }
    for (RelNode input : root.getInputs()) {
      if (requiresNormalization(input)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Normalizes field order in the plan.
   *
   * <p>Trees that do not need permutation are returned unchanged.
   * For other trees, the normalized result is permuted back to the
   * original field order.
   *
   * @param root the root of the relational expression tree
   * @return the normalized relational expression tree
   */
  public static RelNode normalize(RelNode root) {
    if (!requiresNormalization(root)) {
      return root;
    }

    NormalizedRel normalized = normalizeNode(root);
    return restoreOriginalOrder(normalized, root);
  }

  /**
   * Normalizes one subtree and captures its old-to-new field mapping.
   *
   * <p>Children are always normalized first.  The parent's local rewrite
   * is then composed with the accumulated mapping from the children so
   * that references can be corrected before the parent expression is
   * rebuilt.
   *
   * @param node the relational node to normalize
   * @return the normalized relation with field mapping
   */
  private static NormalizedRel normalizeNode(RelNode node) {
    if (node instanceof TableScan || node.getInputs().isEmpty()) {
      return NormalizedRel.identity(node);
    }

    if (node instanceof Project) {
      return normalizeProject((Project) node);
    } else if (node instanceof Filter) {
      return normalizeFilter((Filter) node);
    } else if (node instanceof Sort) {
      return normalizeSort((Sort) node);
    } else if (node instanceof Exchange) {
      return normalizeExchange((Exchange) node);
    } else if (node instanceof Aggregate) {
      return normalizeAggregate((Aggregate) node);
    } else if (node instanceof Join) {
      return normalizeJoin((Join) node);
    } else if (node instanceof SetOp) {
      return normalizeByRestoringChildren(node);
    } else if (node instanceof TableModify) {
      return normalizeByRestoringChildren(node);
    } else {
      return normalizeByRestoringChildren(node);
    }
  }

  /**
   * Normalizes a {@link Project} by canonicalizing direct input-ref projects.
   *
   * <p>If direct field references are already in ascending child order,
   * the project keeps its output order.  If those references are out
   * of order, they are permuted into canonical child ordering and the
   * returned mapping records that permutation of the project's output.
   */
  private static NormalizedRel normalizeProject(Project project) {
    NormalizedRel child = normalizeNode(project.getInput());
    RexPermuteInputsShuttle shuttle = new RexPermuteInputsShuttle(
        child.oldToNew,
        child.rel);
    List<RexNode> remappedProjects = new ArrayList<>();
    for (RexNode expr : project.getProjects()) {
      remappedProjects.add(expr.accept(shuttle));
    }

    List<Integer> newOrder = canonicalProjectOrder(remappedProjects);
    if (isIdentityOrder(newOrder)) {
      RelNode rel = project.copy(
          project.getTraitSet(),
          child.rel,
          remappedProjects,
          project.getRowType());
      return new NormalizedRel(
          rel,
          identity(project
              .getRowType()
              .getFieldCount()));
    }

    List<RexNode> reorderedProjects = new ArrayList<>();
    List<String> reorderedNames = new ArrayList<>();
    for (int oldIndex : newOrder) {
      reorderedProjects.add(remappedProjects.get(oldIndex));
      reorderedNames.add(project.getRowType().getFieldNames().get(oldIndex));
    }

    RelNode rel = LogicalProject.create(
        child.rel,
        project.getHints(),
        reorderedProjects,
        reorderedNames,
        project.getVariablesSet());

    return new NormalizedRel(
        rel,
        permutationFromNewOrder(project
            .getRowType()
            .getFieldCount(), newOrder));
  }

  /**
   * Normalizes a {@link Filter} by remapping its condition to the child order.
   */
  private static NormalizedRel normalizeFilter(Filter filter) {
    NormalizedRel child = normalizeNode(filter.getInput());
    RexPermuteInputsShuttle shuttle = new RexPermuteInputsShuttle(
        child.oldToNew,
        child.rel);
    RexNode newCondition = filter.getCondition().accept(shuttle);
    RelNode rel = filter.copy(filter.getTraitSet(), child.rel, newCondition);
    return new NormalizedRel(rel, child.oldToNew);
  }

  /**
   * Normalizes a {@link Sort} while preserving its downstream contract.
   *
   * <p>Non-identity child mappings are materialized with a wrapper
   * projection when possible so that downstream consumers continue to
   * observe the original row order.  Unsupported shapes fall back to a
   * generic project that restores the original child order.
   */
  private static NormalizedRel normalizeSort(Sort sort) {
    NormalizedRel child = normalizeNode(sort.getInput());
    if (isIdentityMapping(child.oldToNew)) {
      RelNode rel = sort.copy(
          sort.getTraitSet(),
          child.rel,
          sort.getCollation(),
          sort.offset,
          sort.fetch);
      return NormalizedRel.identity(rel);
    }

    RelNode sortInput;
    if (child.rel instanceof Project) {
      Project childProject = (Project) child.rel;
      int fieldCount = sort
          .getInput()
          .getRowType()
          .getFieldCount();
      List<RexNode> composedProjects = new ArrayList<>(fieldCount);
      List<String> composedNames = new ArrayList<>(fieldCount);
      for (int i = 0; i < fieldCount; i++) {
        int remappedIdx = child.oldToNew.getTarget(i);
        composedProjects.add(childProject.getProjects().get(remappedIdx));
        composedNames.add(sort
            .getInput()
            .getRowType()
            .getFieldNames()
            .get(i));
      }
      sortInput = LogicalProject.create(
          childProject.getInput(),
          childProject.getHints(),
          composedProjects,
          composedNames,
          childProject.getVariablesSet());
    } else {
      sortInput = restoreOriginalOrder(child, sort.getInput());
    }

    RelNode rel = sort.copy(
        sort.getTraitSet(),
        sortInput,
        sort.getCollation(),
        sort.offset,
        sort.fetch);
    return NormalizedRel.identity(rel);
  }

  /**
   * Normalizes an {@link Exchange} by remapping its distribution keys.
   */
  private static NormalizedRel normalizeExchange(Exchange exchange) {
    NormalizedRel child = normalizeNode(exchange.getInput());
    RelDistribution newDistribution = exchange.getDistribution().apply(child.oldToNew);
    RelNode rel = exchange.copy(exchange.getTraitSet(), child.rel, newDistribution);
    return new NormalizedRel(rel, child.oldToNew);
  }

  /**
   * Normalizes an {@link Aggregate} by permuting group keys and calls.
   *
   * <p>The aggregate output mapping is rebuilt from the normalized
   * grouping order so that parent operators can continue composing
   * their own mappings without seeing the child order change.
   */
  private static NormalizedRel normalizeAggregate(Aggregate aggregate) {
    NormalizedRel child = normalizeNode(aggregate.getInput());
    Mapping childMapping = (Mapping) child.oldToNew;
    final ImmutableBitSet newGroupSet =
        Mappings.apply(childMapping, aggregate.getGroupSet());
    final ImmutableList<ImmutableBitSet> newGroupSets =
        ImmutableBitSet.ORDERING.immutableSortedCopy(
            Util.transform(
                aggregate.getGroupSets(),
                groupSet -> Mappings.apply(childMapping, groupSet)));
    final boolean hasEmptyGroup = newGroupSets.contains(ImmutableBitSet.of());

    List<AggregateCall> newAggCalls = new ArrayList<>();
    for (AggregateCall aggCall : aggregate.getAggCallList()) {
      List<RexNode> newRexList = new ArrayList<>();
      for (RexNode rexNode : aggCall.rexList) {
        newRexList.add(rexNode.accept(new RexPermuteInputsShuttle(
            child.oldToNew,
            child.rel)));
      }

      List<Integer> newArgList =
          Mappings.apply2(childMapping, aggCall.getArgList());
      int newFilterArg = aggCall.filterArg < 0
          ? aggCall.filterArg
          : Mappings.apply(childMapping, aggCall.filterArg);
      ImmutableBitSet newDistinctKeys = aggCall.distinctKeys == null
          ? null
          : Mappings.apply(childMapping, aggCall.distinctKeys);
      RelCollation newCollation =
          RexUtil.apply(childMapping, aggCall.getCollation());

      newAggCalls.add(AggregateCall.create(
          aggCall.getParserPosition(),
          aggCall.getAggregation(),
          aggCall.isDistinct(),
          aggCall.isApproximate(),
          aggCall.ignoreNulls(),
          newRexList,
          newArgList,
          newFilterArg,
          newDistinctKeys,
          newCollation,
          hasEmptyGroup,
          child.rel,
          aggCall.type,
          aggCall.name));
    }

    RelNode rel = aggregate.copy(
        aggregate.getTraitSet(),
        child.rel,
        newGroupSet,
        newGroupSets,
        newAggCalls);
    return new NormalizedRel(
        rel,
        aggregateOutputMapping(aggregate, child.oldToNew, newGroupSet));
  }

  /**
   * Normalizes a {@link Join} by merging left and right child mappings.
   *
   * <p>The join condition is remapped against the combined input mapping
   * so that left and right refs move together when one side is permuted.
   */
  private static NormalizedRel normalizeJoin(Join join) {
    NormalizedRel left = normalizeNode(join.getLeft());
    NormalizedRel right = normalizeNode(join.getRight());

    int oldLeftCount = join.getLeft().getRowType().getFieldCount();
    int oldRightCount = join.getRight().getRowType().getFieldCount();
    int newLeftCount = left.rel.getRowType().getFieldCount();
    int newRightCount = right.rel.getRowType().getFieldCount();
    int fieldCount = oldLeftCount + oldRightCount;

    Mappings.TargetMapping inputMapping =
        Mappings.create(
            MappingType.BIJECTION,
            fieldCount,
            newLeftCount + newRightCount);
    for (int i = 0; i < oldLeftCount; i++) {
      inputMapping.set(i, left.oldToNew.getTarget(i));
    }
    for (int i = 0; i < oldRightCount; i++) {
      inputMapping.set(oldLeftCount + i, newLeftCount + right.oldToNew.getTarget(i));
    }

    RexNode newCondition = join.getCondition().accept(
        new RexPermuteInputsShuttle(inputMapping, left.rel, right.rel));
    RelNode rel = join.copy(
        join.getTraitSet(),
        newCondition,
        left.rel,
        right.rel,
        join.getJoinType(),
        join.isSemiJoinDone());

    if (join.getJoinType() == JoinRelType.SEMI || join.getJoinType() == JoinRelType.ANTI) {
      return new NormalizedRel(rel, left.oldToNew);
    }
    return new NormalizedRel(rel, inputMapping);
  }

  /**
   * Generic fallback for operators without permutation-aware handling.
   *
   * <p>The fallback restores each child to its original field order before
   * rebuilding the parent.  This keeps operators such as {@link SetOp} and
   * {@link TableModify} from observing permuted field references.
   */
  private static NormalizedRel normalizeByRestoringChildren(RelNode node) {
    if (node.getInputs().isEmpty()) {
      return NormalizedRel.identity(node);
    }

    List<RelNode> newInputs = new ArrayList<>();
    boolean changed = false;
    for (RelNode input : node.getInputs()) {
      NormalizedRel normalizedChild = normalizeNode(input);
      RelNode restoredChild = restoreOriginalOrder(normalizedChild, input);
      newInputs.add(restoredChild);
      changed |= restoredChild != input;
    }

    RelNode rel = changed ? node.copy(node.getTraitSet(), newInputs) : node;
    return NormalizedRel.identity(rel);
  }

  /**
   * Restores the original field order using a projection when needed.
   *
   * <p>When the normalized subtree already has identity order, it is reused
   * unchanged.  Otherwise a project is created to translate the normalized
   * field layout back to the original one.
   */
  private static RelNode restoreOriginalOrder(
      NormalizedRel normalized,
      RelNode original) {
    if (isIdentityMapping(normalized.oldToNew)) {
      return normalized.rel;
    }

    List<RexNode> projects = new ArrayList<>();
    for (int i = 0; i < original
        .getRowType()
        .getFieldCount(); i++) {
      projects.add(normalized.rel
          .getCluster()
          .getRexBuilder()
          .makeInputRef(normalized.rel, normalized.oldToNew.getTarget(i)));
    }

    return LogicalProject.create(
        normalized.rel,
        ImmutableList.of(),
        projects,
        original
            .getRowType()
            .getFieldNames(),
        ImmutableSet.of());
  }

  /**
   * Returns the canonical output order for a project's direct input refs.
   *
   * <p>If the direct input refs already point at child fields in ascending
   * order, the result is identity.  Otherwise only those direct references
   * are normalized by ascending child field index.
   */
  private static List<Integer> canonicalProjectOrder(List<RexNode> projects) {
    List<Integer> order = new ArrayList<>(projects.size());
    for (int i = 0; i < projects.size(); i++) {
      order.add(i);
    }

    List<Integer> refPositions = new ArrayList<>();
    for (int i = 0; i < projects.size(); i++) {
      if (projects.get(i) instanceof RexInputRef) {
        refPositions.add(i);
      }
    }
    if (refPositions.size() < 2) {
      return order;
    }

    boolean refsAreOrdered = true;
    for (int i = 1; i < refPositions.size(); i++) {
      int previous =
          ((RexInputRef) projects.get(refPositions.get(i - 1))).getIndex();
      int current = ((RexInputRef) projects.get(refPositions.get(i))).getIndex();
      if (previous > current) {
        refsAreOrdered = false;
        break;
      }
    }
    if (refsAreOrdered) {
      return order;
    }

    // Only reorder simple field references. Other expressions stay in place.
    List<Integer> sortedRefPositions = new ArrayList<>(refPositions);
    sortedRefPositions.sort(
        Comparator.comparingInt(
            (Integer index) -> ((RexInputRef) projects.get(index)).getIndex())
            .thenComparingInt(Integer::intValue));

    for (int i = 0; i < refPositions.size(); i++) {
      order.set(refPositions.get(i), sortedRefPositions.get(i));
    }
    return order;
  }

  /**
   * Checks whether an ordering is the identity permutation.
   */
  private static boolean isIdentityOrder(List<Integer> order) {
    for (int i = 0; i < order.size(); i++) {
      if (order.get(i) != i) {
        return false;
      }
    }
    return true;
  }

  /**
   * Checks whether a mapping is the identity permutation.
   */
  private static boolean isIdentityMapping(Mappings.TargetMapping mapping) {
    for (int i = 0; i < mapping.getSourceCount(); i++) {
      if (mapping.getTarget(i) != i) {
        return false;
      }
    }
    return true;
  }

  /**
   * Builds a mapping from a normalized output order.
   */
  private static Mappings.TargetMapping permutationFromNewOrder(
      int fieldCount,
      List<Integer> newOrder) {
    Mappings.TargetMapping mapping =
        Mappings.create(MappingType.BIJECTION, fieldCount, fieldCount);
    for (int newIndex = 0; newIndex < newOrder.size(); newIndex++) {
      mapping.set(newOrder.get(newIndex), newIndex);
    }
    return mapping;
  }

  /**
   * Rebuilds the aggregate output mapping from normalized group ordering.
   *
   * <p>Group fields are remapped into their new child order, and aggregate
   * outputs after the group fields are left in place.  The returned mapping
   * lets parent operators continue composing correctly after aggregate
   * permutation.
   */
  private static Mappings.TargetMapping aggregateOutputMapping(
      Aggregate aggregate,
      Mappings.TargetMapping childMapping,
      ImmutableBitSet newGroupSet) {
    int groupCount = aggregate.getGroupCount();
    int fieldCount = aggregate
        .getRowType()
        .getFieldCount();
    Mappings.TargetMapping mapping =
        Mappings.create(MappingType.BIJECTION, fieldCount, fieldCount);

    Map<Integer, Integer> newGroupFieldPositions = new HashMap<>();
    List<Integer> newGroupFields = newGroupSet.asList();
    for (int i = 0; i < newGroupFields.size(); i++) {
      newGroupFieldPositions.put(newGroupFields.get(i), i);
    }

    List<Integer> oldGroupFields = aggregate
        .getGroupSet()
        .asList();
    for (int i = 0; i < groupCount; i++) {
      int newChildField =
          childMapping.getTarget(oldGroupFields.get(i));
      mapping.set(i, newGroupFieldPositions.get(newChildField));
    }

    for (int i = groupCount; i < fieldCount; i++) {
      mapping.set(i, i);
    }

    return mapping;
  }

  /**
   * Creates an identity mapping with the given field count.
   */
  private static Mappings.TargetMapping identity(int fieldCount) {
    return Mappings.createIdentity(fieldCount);
  }
}
// End CanonicalFieldOrderNormalizer.java
