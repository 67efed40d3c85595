/*
 * Rewrites an aggregate over a project so that the project's input-ref GROUP BY columns appear in
 * ascending input-index order, without changing the rows or column layout the plan returns.
 * onMatch first checks whether those columns are out of order. It then builds one position map
 * that the bottom project, the remapped aggregate calls and group sets, and the top project all
 * share. The top project undoes the permutation on the group outputs, so operators above see the
 * original layout.
 */
package org.apache.calcite.rel.rules;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollations;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.tools.RelBuilderFactory;
import org.apache.calcite.util.ImmutableBitSet;

/**
 * When the input refs of the GROUP BY columns in the project below an aggregate
 * are not sorted (ie: grouping by (4,3) ), this rule re-orders them in the project
 * so they are ascending, remaps the aggregate calls and group sets accordingly,
 * and adds a project on top that restores the original output order.
 *
 * For example:
 *  LogicalAggregate(groups 0,1 ... agg_count(1) )
 *  - LogicalProject($4, $3, ...)
 *
 * becomes:
 *  LogicalProject($1, $0, ...)
 *  - LogicalAggregate(groups 0,1 ... agg_count(0) )
 *  - LogicalProject($3, $4, ...)
 *
 */
public class FixAggregateProjectFieldOrder extends RelOptRule {
  /**
   * Instance of the rule that operates on logical RelNodes.
   */
  public static final FixAggregateProjectFieldOrder INSTANCE = new FixAggregateProjectFieldOrder(RelFactories.LOGICAL_BUILDER);

  /**
   * Matches an Aggregate whose direct input is a Project, whatever that project's own inputs are.
   */
  public FixAggregateProjectFieldOrder(RelBuilderFactory relBuilderFactory) {
    super(operand(Aggregate.class, operand(Project.class, any())), relBuilderFactory, null);
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    // check if we have unsorted GROUP BY columns
    final Aggregate aggregate = call.rel(0);
    final Project project = call.rel(1);
    ImmutableBitSet groupSet = aggregate.getGroupSet();

    // group columns that are not input refs are left in place
    List<Integer> refPositions = new ArrayList<>();
    // The group positions come in ascending order, and refPositions keeps that order; only these
    // slots take part in the permutation, so a computed group expression stays where it is.
    for (int i : groupSet) {
      if (project.getProjects().get(i) instanceof RexInputRef) {
        refPositions.add(i);
      }
    }

    // nothing to reorder with fewer than two input ref group columns
    if (refPositions.size() < 2) {
      return;
    }
    // do we need to update?
    boolean needsReorder = false;
    // One descent between neighbouring ref group columns, such as $4 then $3, is enough to
    // rewrite; refs that are already ascending end the rule with no change.
    for(int i = 1; i < refPositions.size(); i++) {
      int prev = ((RexInputRef) project.getProjects().get(refPositions.get(i-1))).getIndex();
      int curr = ((RexInputRef) project.getProjects().get(refPositions.get(i))).getIndex();
      if(prev > curr) {
        needsReorder = true;
        break;
      }
    }
    if(!needsReorder) {
      return;
    }

    // create a sorted list of input indices
    List<Integer> sortedRefPositions = new ArrayList<>(refPositions);
    // These are the same positions, ordered by the input index each one reads; for project ($4,
    // $3, x) grouped on {0,1} this gives [1, 0].
    sortedRefPositions.sort(Comparator.comparingInt(pos -> ((RexInputRef) project.getProjects().get(pos)).getIndex()));

    // create a mapping of old positions --> new positions
    Map<Integer, Integer> oldToNewIndexMap = new HashMap<>();
    for (int i = 0; i < project.getProjects().size(); i++) {
      oldToNewIndexMap.put(i, i);
    }

    // The map starts as identity, so positions outside the group stay put; each step then sends
    // the slot holding the i-th smallest input index to the i-th group slot. In the example 1 maps
    // to 0 and 0 maps to 1.
    for (int i = 0; i < refPositions.size(); i++) {
      int old = sortedRefPositions.get(i);
      int newPos = refPositions.get(i);
      oldToNewIndexMap.put(old, newPos);
    }

    // make a new project to fix any reordering
    List<RexNode> bottomProjectExprs = new ArrayList<>(project.getProjects());
    List<String> innerProjectNames = new ArrayList<>(project.getRowType().getFieldNames());
    // Each expression and its field name move along the same map, so in the example the bottom
    // project becomes ($3, $4, x).
    for (int i = 0; i < refPositions.size(); i++) {
      int targetPos = refPositions.get(i);

      int sourcePos = sortedRefPositions.get(i);
      bottomProjectExprs.set(targetPos, project.getProjects().get(sourcePos));
      innerProjectNames.set(targetPos, project.getRowType().getFieldNames().get(sourcePos));
    }

    // create a new project, aggregate and project
    final RelBuilder relBuilder = call.builder();
    RelNode bottomProject = relBuilder
            .push(project.getInput())
            .project(bottomProjectExprs, innerProjectNames)
            .build();

    // create a new aggregate
    List<AggregateCall> newAggCalls = updateAggregateCalls(aggregate.getAggCallList(), oldToNewIndexMap);
    ImmutableList<ImmutableBitSet> sortedGroupSets = getNewGroupSets(aggregate, oldToNewIndexMap);

    // The original group set is passed unchanged because the map only permutes positions inside
    // it.
    Aggregate newAggregate = aggregate.copy(aggregate.getTraitSet(),
            bottomProject,
            groupSet,
            sortedGroupSets,
            newAggCalls);
    relBuilder.push(newAggregate);

    // now fix the project back to the original order
    List<RexInputRef> topProjectRefs = restoreOriginalOrder(newAggregate, oldToNewIndexMap);

    RelNode topProject = relBuilder.project(topProjectRefs, aggregate.getRowType().getFieldNames())
            .build();
    call.transformTo(topProject);
  }

  /**
   * Each grouping set is rewritten bit by bit through the map; every bit is a key because the map
   * was filled for all project positions. The result is ordered by ImmutableBitSet.COMPARATOR, and
   * no grouping sets give an empty list.
   */
  private ImmutableList<ImmutableBitSet> getNewGroupSets(Aggregate aggregate, Map<Integer, Integer> mapping) {
    List<ImmutableBitSet> newGroupSets = new ArrayList<>();
    if (!aggregate.getGroupSets().isEmpty()) {
      for (ImmutableBitSet gs : aggregate.getGroupSets()) {
        ImmutableBitSet.Builder gsBuilder = ImmutableBitSet.builder();
        gs.forEach(bit -> gsBuilder.set(mapping.get(bit)));
        newGroupSets.add(gsBuilder.build());
      }
    }
    return ImmutableList.sortedCopyOf(ImmutableBitSet.COMPARATOR, newGroupSets);
  }

  private List<AggregateCall> updateAggregateCalls(List<AggregateCall> oldAggCalls,
                                                   Map<Integer, Integer> oldToNewIndexMap) {
    List<AggregateCall> newAggCalls = new ArrayList<>();

    for (AggregateCall aggCall : oldAggCalls) {
      List<Integer> newArgList = aggCall.getArgList().stream()
              .map(idx -> oldToNewIndexMap.getOrDefault(idx, idx))
              .collect(Collectors.toList());

      // A negative filterArg means no filter and is kept as is. Every other index, like the
      // arguments, distinct keys and collation fields, moves through the map, so count($1) becomes
      // count($0) in the example.
      int newFilterArg = aggCall.filterArg < 0 ? aggCall.filterArg : oldToNewIndexMap.getOrDefault(aggCall.filterArg, aggCall.filterArg);
      ImmutableBitSet newDistinctKeys = aggCall.distinctKeys;
      if (newDistinctKeys != null) {
        ImmutableBitSet.Builder dkBuilder = ImmutableBitSet.builder();
        aggCall.distinctKeys.forEach(bit -> dkBuilder.set(oldToNewIndexMap.getOrDefault(bit, bit)));
        newDistinctKeys = dkBuilder.build();
      }

      RelCollation newCollation = aggCall.getCollation();
      // A null or empty collation is reused as is; otherwise each field collation keeps its
      // direction and only its field index changes.
      if (newCollation != null && !newCollation.getFieldCollations().isEmpty()) {
        List<RelFieldCollation> newFieldCollations = new ArrayList<>();
        for (RelFieldCollation fc : newCollation.getFieldCollations()) {
          int newIdx = oldToNewIndexMap.getOrDefault(fc.getFieldIndex(), fc.getFieldIndex());
          newFieldCollations.add(fc.withFieldIndex(newIdx));
        }
        newCollation = RelCollations.of(newFieldCollations);
      }

      newAggCalls.add(
              AggregateCall.create(
                      aggCall.getAggregation(),
                      aggCall.isDistinct(),
                      aggCall.isApproximate(),
                      aggCall.ignoreNulls(),
                      aggCall.rexList,
                      newArgList,
                      newFilterArg,
                      newDistinctKeys,
                      newCollation,
                      aggCall.getType(),
                      aggCall.getName()
              )
      );
    }

    return newAggCalls;
  }

  private List<RexInputRef> restoreOriginalOrder(Aggregate newAggregate,
                                                 Map<Integer, Integer> mapping) {
    List<RexInputRef> opList = new ArrayList<>();
    for (int i = 0; i < newAggregate.getGroupCount(); i++) {
      ImmutableBitSet newGroupSet = newAggregate.getGroupSet();
      // nth(i) is the i-th lowest original group position, the map gives the slot where that
      // column now lives, and indexOf turns the slot into an output ordinal. In the example i = 0
      // gives slot 1, so $1, and i = 1 gives $0.
      int newIndex = newGroupSet.indexOf(mapping.get(newGroupSet.nth(i)));
      opList.add(new RexInputRef(newIndex, newAggregate.getRowType().getFieldList().get(newIndex).getType()));
    }

    // Aggregate call outputs follow the group columns and were not reordered, so they pass through
    // at the same ordinal.
    for (int i = newAggregate.getGroupCount(); i < newAggregate.getRowType().getFieldCount(); i++) {
      opList.add(RexInputRef.of(i, newAggregate.getRowType()));
    }

    return opList;
  }
}
