package org.apache.calcite.rel.rules;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.PlannerUtils;

import java.util.Collections;
import java.util.List;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelRule;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexLocalRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexOver;
import org.apache.calcite.rex.RexProgram;
import org.apache.calcite.rex.RexProgramBuilder;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.tools.RelBuilderFactory;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.Sarg;
import org.immutables.value.Value;

/**
 * Calc merge rule that is bypassed when either Calc contains OVER() or KI
 * functions, or when the merge would be too bloated.
 */
@Value.Enclosing
public class TalrotixCalcMergeRule
  extends RelRule<TalrotixCalcMergeRule.Config>
  implements TransformationRule {

  // Hard cap on the max number of extra calls to do auxiliary computations
  // as part of a bloated merge.
  private static final int MAX_MERGE_BLOAT = 10000;

  // Define low cost within this hard cap.
  private static final long COST_CAP = 1_000_000_000L;

  //~ Constructors -----------------------------------------------------------

  /** Creates a TalrotixCalcMergeRule. */
  protected TalrotixCalcMergeRule(Config config) {
    super(config);
  }
    
  @Deprecated
  public TalrotixCalcMergeRule(
      RelBuilderFactory relBuilderFactory) {
    this(Config.DEFAULT.withRelBuilderFactory(relBuilderFactory)
        .as(Config.class));
  }

  //~ Methods ----------------------------------------------------------------

  @Override public void onMatch(
      RelOptRuleCall call) {
    final Calc topCalc = call.rel(0);
    final Calc bottomCalc = call.rel(1);

    // Don't merge a calc which contains windowed aggregates onto a
    // calc. That would effectively be pushing a windowed aggregate down
    // through a filter.
    RexProgram topProgram = topCalc.getProgram();
    // A top Calc holding OVER() or KI functions is never merged. Pulling the bottom expressions
    // into it would move a windowed aggregate below the bottom Calc's filter.
    if (RexOver.containsOver(topProgram) || PlannerUtils.containsKIFunctions(topProgram.getExprList())) {
      return;
    }

    //block the merge of the ki functions repeating in the bottom calc
    RexProgram bottomProgram = bottomCalc.getProgram();    
    // The same check runs on the bottom program, so neither side of a merged Calc ever carries
    // OVER() or KI functions.
    if (RexOver.containsOver(bottomProgram) || PlannerUtils.containsKIFunctions(bottomProgram.getExprList())) {
      return;
    }

    //only duplicate the deterministic function call  
    Pair<ImmutableList<RexNode>, ImmutableList<RexNode>> exprs = topProgram.split();
    // Each index is a top RexInputRef, which is also the position of a bottom output column.
    // Duplicates are kept, so frequency counts how many times top uses that column.
    List<Integer> bottomProgramIndexesForFilter = PlannerUtils.gatherRexInputRefRefIndexes(exprs.getKey());
    List<Integer> bottomProgramIndexesForProject = PlannerUtils.gatherRexInputRefRefIndexes(exprs.getValue());    
    // This counter walks bottom's project list in step with the indexes above.
    // Collections.frequency compares with equals, so the boxed Integer matches the stored values.
    Integer i = 0;
    for (RexLocalRef expr : bottomProgram.getProjectList()) {
      RexNode expandedExpr = bottomProgram.expandLocalRef(expr);
      // The merge is refused when a non-deterministic bottom column is used twice by top's
      // projections, or at all by top's condition. Inlining it there could evaluate it more than
      // once with different results.
      if (!RexUtil.isDeterministic(expandedExpr) &&
            (Collections.frequency(bottomProgramIndexesForProject, i) > 1
          || Collections.frequency(bottomProgramIndexesForFilter, i) > 0)){
        return;
      }
      i++;
    }

    // Avoid a bloated merge if possible.
    if (wouldExceedBloat(topProgram, bottomProgram, MAX_MERGE_BLOAT)) {
        return;
    }

    // Merge the programs together.

    final RexProgram mergedProgram =
        RexProgramBuilder.mergePrograms(
            topCalc.getProgram(),
            bottomCalc.getProgram(),
            topCalc.getCluster().getRexBuilder());
    // mergePrograms must keep top's output row type, because the new Calc replaces topCalc.
    assert mergedProgram.getOutputRowType()
        == topProgram.getOutputRowType();
    final Calc newCalc =
        topCalc.copy(topCalc.getTraitSet(), bottomCalc.getInput(),
            mergedProgram);
    // If the merged Calc matches bottomCalc in digest and row type, top added nothing, so it is
    // pruned rather than left as a live alternative.
    if (newCalc.getDigest().equals(bottomCalc.getDigest())
        && newCalc.getRowType().equals(bottomCalc.getRowType())) {
      // newCalc is equivalent to bottomCalc,
      // which means that topCalc
      // must be trivial. Take it out of the game.
      call.getPlanner().prune(topCalc);
    }
    call.transformTo(newCalc);
  }

  // Saturating add: results that overflow or exceed COST_CAP become COST_CAP.
  private static long satAdd(long a, long b) {
      // Every caller passes non-negative costs. So a negative sum can only mean long overflow, and
      // it clamps like any sum above COST_CAP.
      final long s = a + b;
      if (s >= 0 && s <= COST_CAP) {
          return s;
      }
      return COST_CAP;
  }

  /**
   * Determine whether merging the Calcs
   * represented by the RexPrograms top and bottom would generate a
   * "bloated" Calc: a new Calc which would be notably more expensive to execute
   * than the sum of the bottom Calc and the top Calc (potentially repeating
   * work).
   *
   * @param top           Top Calc program
   * @param bottom        Bottom Calc program
   * @param bloat         How much more large a merged Calc can be vs. two
   *                      independent Calcs; 0 means any bloated merge is detected,
   *                      larger values allow more bloat.
   * @return whether a merge should be disallowed to manage this bloat.
   *         Returns false iff the merged Calc is not bloated.
   */
  private static boolean wouldExceedBloat(
      RexProgram top,
      RexProgram bottom,
      int bloat) {
      // Precompute projection costs for `bottom`:
      final long[] bottomMemo = costExprList(bottom, null);
      // Entry j is the cost of bottom output column j. The top costing uses it as the cost of its
      // input column j.
      long[] bottomColCost = new long[bottom.getProjectList().size()];
      long bottomTotal = 0;
      List<RexLocalRef> bottomProjects = bottom.getProjectList();
      for (int j = 0; j < bottomColCost.length; j++) {
          // The memo is indexed by position in the expression list, not by output column, so each
          // projection is looked up through its local ref.
          bottomColCost[j] = bottomMemo[bottomProjects.get(j).getIndex()];
          bottomTotal = satAdd(bottomTotal, bottomColCost[j]);
      }

      // Current cost is cost of `top` + cost of `bottom`.
      long topTotal = sumOutputs(top, costExprList(top, null));

      // Cost of the merged program: `top` with each input column costed
      // as the corresponding `bottom` projection.
      long worstCost =
          sumOutputs(top, costExprList(top, bottomColCost));

      // Bloated iff worstCost > topTotal + bottomTotal + bloat,
      // with sat-arith to avoid overflow.
      return worstCost > satAdd(satAdd(topTotal, bottomTotal), bloat);
  }

  // Primary entry-point to the expression-costing apparatus.
  // Memoized implementation of cost-sum for each expr.
  // Input columns cost 1 each unless inputCost is given.
  // See `nodeCost` for notes.
  private static long[] costExprList(RexProgram program, long[] inputCost) {
      // Note: array size is correctly different from the
      // length of an output Row, as RexProgram has given
      // us de-duplicated internal expressions.
      List<RexNode> exprs = program.getExprList();
      // RexProgram local refs only point to earlier entries, so filling in index order means
      // memo[index] is already set when nodeCost reads it.
      long[] memo = new long[exprs.size()];
      for (int k = 0; k < memo.length; k++) {
          memo[k] = nodeCost(exprs.get(k), memo, inputCost);
      }
      return memo;
  }

  // Sums the cost of the inputs of an expression.
  private static long nodeCost(
          RexNode node, long[] memo, long[] inputCost) {
      if (node instanceof RexLocalRef) {
          // A shared subexpression adds its full cost at every reference. This is what makes
          // repeated work after inlining show up as bloat.
          return memo[((RexLocalRef) node).getIndex()];
      } else if (node instanceof RexInputRef) {
          int i = ((RexInputRef) node).getIndex();
          // When given, inputCost is indexed by top's input field, which is bottom's output
          // column.
          return inputCost == null ? 1 : inputCost[i];
      } else if (node instanceof RexLiteral) {
          Object v = ((RexLiteral) node).getValue();
          if (v instanceof Sarg) {
              // Sarg literal cost is 1 plus the larger of the number of
              // point-intervals and the complexity measure of the Sarg.
              return 1 + (long) Math.max(
                              ((Sarg) v).pointCount,
                              ((Sarg) v).complexity());
          }
          return 1;
      } else if (node instanceof RexCall) {
          // Simple sum-cost to assemble the arguments.
          long c = 1;
          for (RexNode op : ((RexCall) node).getOperands()) {
              // Each step saturates, so a deep or wide tree tops out at COST_CAP instead of
              // wrapping negative.
              c = satAdd(c, nodeCost(op, memo, inputCost));
          }
          return c;
      } else {
          // Any other node costs 1.
          return 1;
      }
  }

  /**
   * Sums the costs of all projections and the condition, if any. A projection that reuses an
   * expression counts it again.
   */
  private static long sumOutputs(RexProgram program, final long[] memo) {
      // Sum cost over project and condition.
      long total = 0;
      for (RexLocalRef p : program.getProjectList()) {
          total = satAdd(total, memo[p.getIndex()]);
      }
      RexLocalRef cond = program.getCondition();
      if (cond != null) {
          total = satAdd(total, memo[cond.getIndex()]);
      }
      return total;
  }

  //~ Inner Classes ----------------------------------------------------------

  /** Rule configuration. */
  @Value.Immutable
  public interface Config extends RelRule.Config {
    /**
     * Matches a Calc whose single input is another Calc. call.rel(0) is the top and call.rel(1)
     * the bottom.
     */
    Config DEFAULT = ImmutableTalrotixCalcMergeRule.Config.of()
        .withOperandSupplier(b0 ->
            b0.operand(Calc.class).oneInput(b1 ->
                b1.operand(Calc.class).anyInputs()))
        .as(Config.class);

    @Override default TalrotixCalcMergeRule toRule() {
      return new TalrotixCalcMergeRule(this);
    }
  }
}
