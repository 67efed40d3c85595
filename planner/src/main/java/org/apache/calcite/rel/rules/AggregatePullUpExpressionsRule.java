package org.apache.calcite.rel.rules;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelRule;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.fun.SqlCountAggFunction;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.type.SqlTypeUtil;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.tools.RelBuilderFactory;
import org.apache.calcite.util.ImmutableBitSet;
import org.immutables.value.Value;

/**
 * Planner rule that matches an {@link Aggregate} on a {@link Project} and pulls up exact shift
 * expressions.
 */
@Value.Enclosing
public class AggregatePullUpExpressionsRule
    extends RelRule<AggregatePullUpExpressionsRule.Config>
    implements SubstitutionRule {

  protected AggregatePullUpExpressionsRule(Config config) {
    super(config);
  }

  /** Creates an AggregatePullUpExpressionsRule. */
  @Deprecated
  public AggregatePullUpExpressionsRule(RelBuilderFactory relBuilderFactory) {
    this(Config.DEFAULT.withRelBuilderFactory(relBuilderFactory)
        .as(Config.class));
  }

  /** Returns whether an Aggregate is eligible for this rule. */
  public static boolean isEligibleForPullup(Aggregate aggregate) {
    // Currently only applies to aggregate queries without grouping sets
    // i.e. queries that use GROUP BY GROUPING SETS are not eligible for this rule.
    return aggregate.getGroupSets().size() <= 1;
  }

  /** Returns whether shiftCall is an exact numeric shift of a column. */
  private static boolean isExactShift(RexCall shiftCall) {
    // checks if the expression is of the form x + c or x - c where x is a column reference
    // and c is an exact numeric literal
    return (shiftCall.getKind() == SqlKind.PLUS || shiftCall.getKind() == SqlKind.MINUS)
        && shiftCall.getOperands().size() == 2
        && (shiftCall.getOperands().get(0) instanceof RexInputRef)
        && (shiftCall.getOperands().get(1) instanceof RexLiteral)
        && SqlTypeUtil.isExactNumeric(shiftCall.getOperands().get(0).getType())
        && SqlTypeUtil.isExactNumeric(shiftCall.getOperands().get(1).getType());
  }

  /** Check if an aggregate call is eligible to be transformed. */
  private boolean isValidAggExpr(AggregateCall aggCall) {
    // Aggregate expression should be of the format SUM(x) where x is a column reference
    // So the argument list should have only one element that refers to the column being aggregated
    // and the aggregate function should be SUM.
    // Distinct, approximate, ignore-nulls and filtered aggregates are excluded.
    return aggCall.getAggregation().getName().equalsIgnoreCase("SUM")
        && aggCall.getArgList().size() == 1 && !aggCall.isDistinct()
        && !aggCall.isApproximate() && !aggCall.ignoreNulls()
        && !aggCall.hasFilter();
  }

  /**
   * Replace the indices of the input refs in a list of RexNodes.
   * Given a list with a set of rex nodes and a map of old indices to new indices,
   * this method replaces the indices of the input refs in the rex nodes with the new indices.
   */
  private List<RexNode> replaceIndices(RexBuilder rexBuilder,
      List<RexNode> rexNodes, Map<Integer, Integer> indexMap) {
    // replaces the indices of the input refs in the rex nodes with the new indices
    RexShuttle shuttle = new RexShuttle() {
      @Override public RexNode visitInputRef(RexInputRef inputRef) {
        Integer newIndex = indexMap.get(inputRef.getIndex());
        if (newIndex != null) {
          return rexBuilder.makeInputRef(inputRef.getType(), newIndex);
        }
        return inputRef;
      }
    };
    return rexNodes.stream().map(shuttle::apply).collect(Collectors.toList());
  }

  @Override public void onMatch(final RelOptRuleCall call) {
    final Aggregate aggregate = call.rel(0);
    final Project project = call.rel(1);
    final RexBuilder rexBuilder = aggregate.getCluster().getRexBuilder();
    final RelBuilder relBuilder = call.builder();

    boolean hasEligibleExprs = false;
    boolean hasEligibleKeyExprs = false;
    int countAggrIndex = -1;
    // Copy the projections because columns are appended to this list below, while the original
    // Project is read again in the eligibility check.
    List<RexNode> innerProjects = new ArrayList<>(project.getProjects());
    // Check if the keys of the aggregate are eligible for pullup
    for (int key : aggregate.getGroupSet()) {
      final RexNode keyExpr = innerProjects.get(key);
      if (keyExpr instanceof RexCall && isExactShift((RexCall) keyExpr)) {
        hasEligibleKeyExprs = true;
      }
    }

    // Check if the aggregate calls are valid and eligible for pullup
    for (final AggregateCall aggCall : aggregate.getAggCallList()) {
      if (isValidAggExpr(aggCall)) {
        Integer argIndex = aggCall.getArgList().get(0);
        //get the expression corresponding to the argument
        if (project.getProjects().get(argIndex) instanceof RexCall) {
          RexCall shiftCall = (RexCall) project.getProjects().get(argIndex);
          if (isExactShift(shiftCall)) {
            hasEligibleExprs = true;
          }
        }
      }
    }

    // Return if none of the aggregate calls or keys are eligible for pullup
    if (!(hasEligibleExprs || hasEligibleKeyExprs)) {
      // Nothing can be pulled up, so the rule makes no transformation.
      return;
    }

    List<AggregateCall> newAggCalls = new ArrayList<>(aggregate.getAggCallList().size() + 1);
    List<RexNode> outerProjects = new ArrayList<>(aggregate.getAggCallList().size() + 1);
    int index = 0;
    int newAggrExprsIndex = 0;
    AggregateCall countAggregate = null;
    ImmutableBitSet bitSet = aggregate.getGroupSet();
    LinkedHashSet<Integer> keyList = new LinkedHashSet<>();

    // Construct the key list and project list
    for (int key : aggregate.getGroupSet()) {
      final RexNode keyExpr = innerProjects.get(key);
      if (keyExpr instanceof RexCall && isExactShift((RexCall) keyExpr)) {
        //get the operand x of the exact shift expression x + c or x - c
        RexNode column = ((RexCall) keyExpr).getOperands().get(0);
        // Add x only once; equal column references share a single inner projection.
        if (!innerProjects.contains(column)) {
          innerProjects.add(column);
        }
        // update the key list to include the operand x
        keyList.add(innerProjects.indexOf(column));
        // This is x's position in key-list order, not in output order. Keys that shift the same
        // column, such as x + 1 and x + 2, collapse into one group column, and both refer to this
        // position.
        int position = new ArrayList(keyList).indexOf(innerProjects.indexOf(column));
        // clone keyExpr and replace the reference of x with reference to the key column
        // i.e. the column with index position
        outerProjects.add(keyExpr.accept(new RexShuttle() {
          @Override public RexNode visitInputRef(RexInputRef inputRef) {
            return new RexInputRef(position, inputRef.getType());
          }
        }));
      } else {
        // The LinkedHashSet ignores a repeat, so a plain x that is also shifted by another key
        // still yields one group column.
        keyList.add(key);
        // add input ref to column at index index
        outerProjects.add(new RexInputRef(new ArrayList(keyList)
            .indexOf(key), aggregate.getRowType().getFieldList().get(index).getType()));
      }
      // index walks the original output row: keys first, then aggregate calls, which continue from
      // this value.
      index++;
    }

    // rebuild the group set from the key list and remap the key column references
    if (!keyList.isEmpty()) {
      // update bitSet
      BitSet keyBitSet = new BitSet(innerProjects.size());
      List<Integer> finalKeyList = new ArrayList<>(keyList);
      for (int keyPos = 0; keyPos < keyList.size(); keyPos++) {
        keyBitSet.set(finalKeyList.get(keyPos));
      }
      bitSet = ImmutableBitSet.fromBitSet(keyBitSet);

      //Update the column refs in the project list to specify the new index
      List<Map.Entry<Integer, Integer>> indexedList =
          finalKeyList.stream().map(value -> new AbstractMap.SimpleEntry<Integer, Integer>
          (value, finalKeyList.indexOf(value))).collect(Collectors.toList());
      // Aggregate emits group columns in ascending input order, not key-list order. E.g. keyList
      // [5, 2] gives positions 5->0 and 2->1. Sorting by input gives (2,1),(5,0), so indexMap is
      // {1->0, 0->1}, and a reference to position 0 (column 5) becomes 1.
      indexedList.sort(Map.Entry.comparingByKey());
      Map<Integer, Integer> indexMap = new HashMap<>();
      for (int newIndex = 0; newIndex < indexedList.size(); newIndex++) {
        int oldIndex = indexedList.get(newIndex).getValue();
        indexMap.put(oldIndex, newIndex);
      }
      // Only key expressions exist at this point. Aggregate references added later already start
      // at bitSet.cardinality() and need no remapping.
      outerProjects = replaceIndices(rexBuilder, outerProjects, indexMap);
    }

    // construct the aggregate calls list and the outer project list
    for (AggregateCall aggCall : aggregate.getAggCallList()) {
      boolean exprModified = false;
      //STEP 1: add the argument of the aggregate call to the inner project list
      // and update the arg list of the aggregate call to refer to the new index
      // of the argument in the inner project list
      if (isValidAggExpr(aggCall)) {
        Integer argIndex = aggCall.getArgList().get(0);
        //get the column corresponding to the argument
        if (innerProjects.get(argIndex) instanceof RexCall) {
          // argIndex still addresses the original projection, because columns were only appended
          // after it.
          RexCall shiftCall = (RexCall) innerProjects.get(argIndex);
          if (isExactShift(shiftCall)) {
            List<Integer> newArgList = new ArrayList<>();
            if (innerProjects.contains(shiftCall.getOperands().get(0))) {
              // if column x is already present in innerProjects list,
              // get index of column x and update the argument list of the aggregate call
              newArgList.add(innerProjects.indexOf(shiftCall.getOperands().get(0)));
            } else {
              // add column x to innerProject list and track the index of column x
              innerProjects.add(shiftCall.getOperands().get(0));
              newArgList.add(innerProjects.size() - 1);
            }
            // SUM(x + c) becomes SUM(x) with the other attributes of the call kept.
            aggCall = aggCall.copy(newArgList);

            //STEP 2: add count aggregate call to the aggregate call list
            // and create count projection expression to the outer project list
            final List<Integer> argList = new ArrayList<>();
            argList.add(innerProjects.indexOf(shiftCall.getOperands().get(0)));
            // COUNT(x) counts exactly the rows SUM(x + c) adds, since x + c is null only when x is
            // null. E.g. x = 1, 2, 5 and c = 3: SUM(x + 3) = 17 = SUM(x) 8 + 3 * COUNT(x) 3. For
            // an all-null group, SUM(x) is null and so is the sum.
            countAggregate = new AggregateCall(
                new SqlCountAggFunction("COUNT"),
                false,
                argList,
                rexBuilder.getTypeFactory().createSqlType(SqlTypeName.BIGINT),
                null);
            // Several shifts of the same column share one COUNT(x).
            if (newAggCalls.contains(countAggregate)) {
              // if count aggregate call is already present in the aggregate call list
              // get the index of the count aggregate call
              int findIndex = newAggCalls.indexOf(countAggregate);
              if (findIndex != -1) {
                // An aggregate output field sits after all group columns, so its index is the
                // group count plus its slot in newAggCalls.
                countAggrIndex = findIndex + bitSet.cardinality();
              }
            } else {
              // if count aggregate call is not present in the aggregate call list
              // add count aggregate call to the aggregate call list and get the index
              countAggrIndex = newAggrExprsIndex + bitSet.cardinality();
              // Add count aggregate call to the aggregate call list
              newAggCalls.add(countAggregate);
              newAggrExprsIndex++;
            }

            //STEP 3: add the aggregate call to the aggregate call list
            // and create the outer projection expression
            int aggrExprIndex = index;
            // SUM(x + 1) and SUM(x + 2) both become SUM(x) and reuse one slot.
            if (newAggCalls.contains(aggCall)) {
              // if aggregate call is already present in the aggregate call list
              // get the index of the aggregate call
              int findIndex = newAggCalls.indexOf(aggCall);
              if (findIndex != -1) {
                aggrExprIndex = findIndex + bitSet.cardinality();
              }
            } else {
              // if aggregate call is not present in the aggregate call list
              // add aggregate call to the aggregate call list and get the index
              aggrExprIndex = newAggrExprsIndex + bitSet.cardinality();
              newAggCalls.add(aggCall);
              newAggrExprsIndex++;
            }
            //STEP 4: Create the new outer projection expression
            // new outer projection expression will be the shift expression with new
            // aggregate expression.
            // e.g. if the old aggregate expression is SUM(x + c) and the new
            // aggregate expression is SUM(x), the new outer projection expression will be
            // SUM(x) + c * COUNT(x)
            outerProjects.add(rexBuilder.makeCast(
                aggregate.getRowType().getFieldList().get(index).getType(),
                rexBuilder.makeCall(
                shiftCall.getOperator(),
                new RexInputRef(aggrExprIndex,
                    aggregate.getRowType().getFieldList().get(index).getType()),
                rexBuilder.makeCall(
                    SqlStdOperatorTable.MULTIPLY,
                    new RexInputRef(countAggrIndex,
                        rexBuilder.getTypeFactory().createSqlType(SqlTypeName.BIGINT)),
                    shiftCall.getOperands().get(1)
                ))));
            // This call now has its outer expression and must not be added again as a plain
            // pass-through.
            exprModified = true;
          }
        }
      }
      // Calls that are not exact SUM shifts pass through unchanged at the next slot.
      if (!exprModified) {
        newAggCalls.add(aggCall);
        outerProjects.add(new RexInputRef(
            newAggrExprsIndex + bitSet.cardinality(),
            aggregate.getRowType().getFieldList().get(index).getType()));
        newAggrExprsIndex++;
      }
      index++;
    }
    // build the new aggregate and project
    RelNode newAggregate = relBuilder.push(project.getInput())
        .project(innerProjects)
        .aggregate(relBuilder.groupKey(bitSet), newAggCalls).build();
    // Reuse the original field names so the result row type matches the matched Aggregate.
    newAggregate = relBuilder.push(newAggregate)
        .project(outerProjects, aggregate.getRowType().getFieldNames()).build();
    call.transformTo(newAggregate);
  }

  /** Rule configuration. */
  @Value.Immutable
  public interface Config extends RelRule.Config {
    /**
     * Matches only an Aggregate with at most one group set directly over a Project.
     */
    Config DEFAULT = ImmutableAggregatePullUpExpressionsRule.Config.of()
        .withOperandSupplier(b -> b.operand(Aggregate.class)
            .predicate(AggregatePullUpExpressionsRule::isEligibleForPullup)
            .oneInput(b1 -> b1.operand(Project.class).anyInputs()))
        .as(Config.class);

    @Override default AggregatePullUpExpressionsRule toRule() {
      return new AggregatePullUpExpressionsRule(this);
    }
  }
}
