/*
 * Rewrites an Aggregate over a Project so that group keys and plain SUM arguments of the form
 * column +/- literal are computed above the aggregate instead of below it. onMatch first scans the
 * group keys and aggregate calls to see if any qualify, and returns without a change if none do.
 * It then copies the project's expressions, appending bare column refs where needed, and collects
 * the new group columns and aggregate calls. It builds an outer projection list that re-applies
 * each operator and literal to the new aggregate's output. Finally it stacks input, inner project,
 * new aggregate and outer project, and hands the result to the planner.
 */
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
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.sql.fun.SqlCountAggFunction;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.tools.RelBuilderFactory;
import org.apache.calcite.util.ImmutableBitSet;
import org.immutables.value.Value;

/**
 * Rule for pulling up expressions in Aggregate.
 *
 * <pre>
 *   Eg,
 *        Original Query:
 *          SELECT SUM(c1 - 2) AS s FROM t
 *
 *        Query after applying {@link AggregatePullUpExpressionsRule}:
 *          SELECT SUM(c1) - COUNT(c1) * 2 AS s FROM t
 *
 *   Eg,
 *        Original Query:
 *          SELECT c1 + 2, SUM(c2) FROM t GROUP BY c1 + 2
 *
 *        Query after applying {@link AggregatePullUpExpressionsRule}:
 *          SELECT x + 2, s FROM (SELECT c1 AS x, SUM(c2) AS s FROM t GROUP BY c1)
 *
 *    Currently only handles SUM operator and group keys with expression of the form
 *    <column> +/- <literal>.
 * </pre>
 */
@Value.Enclosing
public class AggregatePullUpExpressionsRule extends RelRule<AggregatePullUpExpressionsRule.Config>
      implements SubstitutionRule {

   /** Creates a AggregatePullUpExpressionsRule. */
  protected AggregatePullUpExpressionsRule(Config config) {
    super(config);
  }

  /** Creates a AggregatePullUpExpressionsRule. */
  @Deprecated
  public AggregatePullUpExpressionsRule(RelBuilderFactory relFactory) {
    // Builds the rule from the default configuration, with only the builder factory swapped.
    this(Config.DEFAULT
        .withRelBuilderFactory(relFactory)
        .as(Config.class));
  }

  /**
   * Rejects aggregates with more than one grouping set, so onMatch only has to handle a single
   * group key set, which it replaces with bitSet.
   */
  public static boolean isEligibleForPullup(Aggregate aggregate)  {
    return aggregate.getGroupSets().size() <= 1 ;
  }

  /** Rule configuration. */
  @Value.Immutable
  public interface Config extends RelRule.Config {
    /**
     * Matches an Aggregate whose single input is a Project; the predicate filters out
     * multi-grouping-set aggregates before onMatch runs.
     */
    Config DEFAULT = ImmutableAggregatePullUpExpressionsRule.Config.of()
        .withOperandSupplier(b0 -> b0.operand(Aggregate.class)
            .predicate(AggregatePullUpExpressionsRule::isEligibleForPullup)
            .oneInput(b1 -> b1.operand(Project.class)
            .anyInputs()))
        .as(Config.class);

    @Override default AggregatePullUpExpressionsRule toRule() {
      return new AggregatePullUpExpressionsRule(this);
    }
  }

  /**
   * Accepts only a binary + or - whose first operand is an input ref and second is a literal, such
   * as $0 + 2; 2 + $0 or $0 + $1 do not qualify.
   */
  private boolean isValidArithmeticExpr(RexCall c1) {
    return ("-".equals(c1.getOperator().getName()) || "+".equals(c1.getOperator().getName()))
            && c1.getOperands().size() == 2
            && c1.getOperands().get(0) instanceof RexInputRef
            && c1.getOperands().get(1) instanceof RexLiteral;
  }

  /**
   * Restricts the rewrite to a plain single-argument SUM. The identity SUM(x - k) = SUM(x) -
   * COUNT(x) * k holds over the rows the aggregate sees, and the COUNT built later carries no
   * distinct flag or filter to match these options.
   */
  private boolean isValidAggExpr(AggregateCall aggCall) {
    return aggCall.getAggregation().getName().equalsIgnoreCase("SUM")
              && aggCall.getArgList().size() == 1
              && !aggCall.isDistinct()
              && !aggCall.isApproximate()
              && !aggCall.ignoreNulls()
              && !aggCall.hasFilter();
  }

  /**
   * Returns a new list in which each input ref whose index is a key of indexMap points at the
   * mapped index, keeping its type; other refs stay as they are. With the map {1->0, 0->1}, $0 + 2
   * becomes $1 + 2.
   */
  private List<RexNode> replaceIndices(RexBuilder rexBuilder, List<RexNode> rexNodes, Map<Integer, Integer> indexMap) {
    RexShuttle shuttle = new RexShuttle() {
      @Override
      public RexNode visitInputRef(RexInputRef inputRef) {
        Integer newIndex = indexMap.get(inputRef.getIndex());
        if (newIndex != null) {
          return rexBuilder.makeInputRef(inputRef.getType(), newIndex);
        }
        return inputRef;
      }
    };

    return rexNodes.stream()
            .map(shuttle::apply)
            .collect(Collectors.toList());
  }

  @Override public void onMatch(RelOptRuleCall call) {
    final Aggregate aggregate = call.rel(0);
    final Project project = call.rel(1);
    final RexBuilder rexBuilder = aggregate.getCluster().getRexBuilder();
    final RelBuilder relBuilder = call.builder();
    boolean hasEligibleExprs = false;
    boolean hasEligibleKeyExprs = false;
    // Output position of the COUNT paired with the SUM being rewritten; it is reset for each
    // rewritten call.
    int countAggrIndex = -1;

    // A mutable copy, because bare column refs are appended to it for the new group keys and SUM
    // arguments.
    List<RexNode> innerProjects = new ArrayList<>(project.getProjects());
    // The first pass only detects eligible keys; the list is not changed until the second pass.
    for (int key : aggregate.getGroupSet()) {
      RexInputRef ref = rexBuilder.makeInputRef(aggregate.getInput(), key);
      if (innerProjects.get(ref.getIndex()) instanceof RexCall) {
        RexCall arithCall = (RexCall) innerProjects.get(ref.getIndex());
        if (isValidArithmeticExpr(arithCall)) {
          hasEligibleKeyExprs = true;
        }
      }
    }

    for (AggregateCall aggCall : aggregate.getAggCallList()) {
       if (isValidAggExpr(aggCall)) {
         Integer argIndex = aggCall.getArgList().get(0);
         if (project.getProjects().get(argIndex) instanceof RexCall) {
           RexCall arithCall = (RexCall) project.getProjects().get(argIndex);
           if  (isValidArithmeticExpr(arithCall)) {
             hasEligibleExprs = true;
           }
         }
      }
    }

    // With nothing to pull up, the rule leaves the plan unchanged.
    if (!hasEligibleExprs && !hasEligibleKeyExprs){
      return;
    }

    List<AggregateCall> newAggCalls = new ArrayList<>(aggregate.getAggCallList().size() + 1);
    List<RexNode> outerProjects = new ArrayList<>(aggregate.getAggCallList().size() + 1);
    // Walks the original aggregate's output fields, group keys first and then calls, so the outer
    // expressions take the original field types.
    int index = 0;
    int newAggrExprsIndex = 0;
    AggregateCall countAggregate = null;
    // Defaults to the original keys; it is replaced whenever keyList ends up non-empty.
    ImmutableBitSet bitSet = aggregate.getGroupSet();

    // Insertion-ordered and deduplicated, so keys c1 + 2 and c1 - 3 share one group column c1.
    LinkedHashSet<Integer> keyList = new LinkedHashSet<>();
    for (int key : aggregate.getGroupSet()) {
      RexInputRef ref = rexBuilder.makeInputRef(aggregate.getInput(), key);
      if (innerProjects.get(ref.getIndex()) instanceof RexCall) {
        RexCall arithCall = (RexCall) innerProjects.get(ref.getIndex());
        if (isValidArithmeticExpr(arithCall)) {
          // Reuses an existing project expression equal to the bare column, or else appends it.
          // For project [$0 + 2, $1] grouped on {0}, $0 is appended at index 2 and becomes the
          // key.
          if(innerProjects.contains(arithCall.getOperands().get(0))){
            key = innerProjects.indexOf(arithCall.getOperands().get(0));
            keyList.add(key);
          }else{
            innerProjects.add(arithCall.getOperands().get(0));
            key = innerProjects.size() - 1; // Update to the new index
            keyList.add(key);
          }
          // Re-applies the operator and literal to the key column, referenced by its position in
          // keyList.
          outerProjects.add(rexBuilder.makeCall(arithCall.getOperator(), new RexInputRef(new ArrayList<>(keyList).indexOf(key),
                  aggregate.getRowType().getFieldList().get(index).getType()), arithCall.getOperands().get(1)));
        }
        else{
          // Call keys that are not simple arithmetic stay grouped on their own project column.
          keyList.add(ref.getIndex());
          outerProjects.add(new RexInputRef(new ArrayList<>(keyList).indexOf(ref.getIndex()),
                  aggregate.getRowType().getFieldList().get(index).getType()));
        }
      } else {
        keyList.add(ref.getIndex());
        outerProjects.add(new RexInputRef(new ArrayList<>(keyList).indexOf(ref.getIndex()),
                aggregate.getRowType().getFieldList().get(index).getType()));
      }
      index++;
    }

    // The new aggregate emits its group columns in ascending column order, not in keyList order,
    // so the outer refs built above must be renumbered.
    if (!keyList.isEmpty()) {
      BitSet keyBitSet = new BitSet(innerProjects.size());
      List<Integer> finalKeyList = new ArrayList<>(keyList);
      for (int i = 0; i < keyList.size(); i++) {
        keyBitSet.set(finalKeyList.get(i));
      }
      bitSet = ImmutableBitSet.fromBitSet(keyBitSet);

      // Create a list of pairs (value, index in original list)
      List<Map.Entry<Integer, Integer>> indexedList = finalKeyList.stream()
              .map(value -> new AbstractMap.SimpleEntry<>(value, finalKeyList.indexOf(value)))
              .collect(Collectors.toList());
      // Sort the list by value (the key of the pair)
      indexedList.sort(Map.Entry.comparingByKey());
      // Create a mapping from original indices to sorted indices
      Map<Integer, Integer> indexMap = new HashMap<Integer, Integer>();
      // Maps each key's position in keyList to its rank by column index. For keyList [2, 0], the
      // sorted entries are (0,1) and (2,0), which gives {1->0, 0->1}.
      for (int newIndex = 0; newIndex < indexedList.size(); newIndex++) {
        int oldIndex = indexedList.get(newIndex).getValue();
        indexMap.put(oldIndex, newIndex);
      }
      outerProjects = replaceIndices(rexBuilder, outerProjects, indexMap);
    }

    // The second pass handles the aggregate calls. Original argument indexes still hold, because
    // columns were only appended to innerProjects.
    for (AggregateCall aggCall : aggregate.getAggCallList()) {
      boolean exprModified = false;
      if (isValidAggExpr(aggCall))  {
        Integer argIndex = aggCall.getArgList().get(0);
        if(innerProjects.get(argIndex) instanceof RexCall) {
          RexCall arithCall = (RexCall) innerProjects.get(argIndex);
          if (isValidArithmeticExpr(arithCall)) {
            List<Integer> newArgList = new ArrayList<>();
            if (innerProjects.contains(arithCall.getOperands().get(0))) {
              newArgList.add(innerProjects.indexOf(arithCall.getOperands().get(0)));
            } else {
              innerProjects.add(arithCall.getOperands().get(0));
              newArgList.add(innerProjects.size() - 1); // Update to the new index
            }

            // The SUM now reads the bare column instead of the arithmetic expression.
            aggCall = aggCall.copy(newArgList);

            List<Integer> argList = new ArrayList<>();
            argList.add(innerProjects.indexOf(arithCall.getOperands().get(0)));
            // Counts the non-null values of the same column, so that it can be multiplied by the
            // literal.
            countAggregate = new AggregateCall(
                    new SqlCountAggFunction("COUNT"),
                    false,
                    argList,
                    rexBuilder.getTypeFactory().createSqlType(SqlTypeName.BIGINT),
                    null);

            // A COUNT on the same column is shared among SUMs. Its output position is its place in
            // newAggCalls plus the number of group columns, since keys come first.
            if (newAggCalls.contains(countAggregate)) {
              int findIndex = newAggCalls.indexOf(countAggregate);
              if (findIndex != -1) {
                countAggrIndex = findIndex + bitSet.cardinality();
              }
            } else {
              countAggrIndex = newAggrExprsIndex + bitSet.cardinality();
              newAggCalls.add(countAggregate);
              newAggrExprsIndex++;
            }

            int aggrExprIndex = index;
            // An identical rewritten SUM that is already present is reused rather than added
            // twice.
            if (newAggCalls.contains(aggCall)) {
              int findIndex = newAggCalls.indexOf(aggCall);
              if (findIndex != -1) {
                aggrExprIndex = findIndex + bitSet.cardinality();
              }
            } else {
              aggrExprIndex = newAggrExprsIndex + bitSet.cardinality();
              newAggCalls.add(aggCall);
              newAggrExprsIndex++;
            }
            // Wraps the result in a cast back to the original SUM type. For SUM(c1 - 2) with c1 =
            // 5, 7, null, the new calls give SUM = 12 and COUNT = 2, and 12 - 2 * 2 = 8, which
            // matches 3 + 5.
            outerProjects.add(rexBuilder.makeCast(aggregate.getRowType().getFieldList().get(index).getType(),
                    rexBuilder.makeCall(arithCall.getOperator(),
                    new RexInputRef(aggrExprIndex,
                            aggregate.getRowType().getFieldList().get(index).getType()),
                    rexBuilder.makeCall(SqlStdOperatorTable.MULTIPLY,
                            new RexInputRef(countAggrIndex,
                                    rexBuilder.getTypeFactory().createSqlType(SqlTypeName.BIGINT)),
                            arithCall.getOperands().get(1)))));
            exprModified = true;
          }
        }
      }

      if(!exprModified){
        /*
        1. newAggrExprsIndex tracks the position at which each
         new aggregate call is added to the new aggregate's output.
         2. Since the group keys are placed before the aggregate calls,
         the position is offset by bitSet's cardinality.
          */
        newAggCalls.add(aggCall);
        outerProjects.add(new RexInputRef(newAggrExprsIndex + bitSet.cardinality(),
                aggregate.getRowType().getFieldList().get(index).getType()));
        newAggrExprsIndex++;
      }
      // Keeps index aligned with the original output field of the next call.
      index++;
    }

    // Builds input, then the inner project with the appended columns, then the aggregate grouped
    // on the rewritten key set.
    RelNode newAggregate = relBuilder.push(project.getInput())
            .project(innerProjects)
            .aggregate(relBuilder.groupKey(bitSet), newAggCalls).build();
    // Passing the original field names makes the replacement expose the same column names as the
    // matched aggregate.
    newAggregate = relBuilder.push(newAggregate)
        .project(outerProjects, aggregate.getRowType().getFieldNames()).build();
    call.transformTo(newAggregate);

  }

}
