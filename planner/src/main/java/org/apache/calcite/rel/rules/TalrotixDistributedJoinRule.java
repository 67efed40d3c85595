/*
 * Turns a logical TalrotixJoin into physical join alternatives, one per distribution strategy that
 * fits its inputs. generatePlans asks TalrotixJoinUtils for the join category and keys, maps each
 * input's metadata distribution to a table geography, and gets the list of strategies for that
 * pair. For each strategy, transformJoin requests both inputs in TalrotixConvention with hash or
 * broadcast distribution traits and wraps them in a TalrotixEquiJoin or TalrotixPredicateJoin,
 * which is then registered with the planner. Equality joins also get predicate-join alternatives
 * from a second strategy list.
 */
package org.apache.calcite.rel.rules;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.talrotix.planner.TalrotixPlannerContext;

import java.util.Arrays;
import java.util.List;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptRuleOperand;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributions;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.logical.TalrotixExchange;
import org.apache.calcite.rel.logical.TalrotixJoin;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.physical.TalrotixEquiJoin;
import org.apache.calcite.rel.physical.TalrotixPredicateJoin;
import org.apache.calcite.rel.physical.TalrotixRelDistributionTrait;
import org.apache.calcite.util.JsonBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rule matching a TalrotixJoin with two inputs. It registers a physical equi-join or
 * predicate-join alternative for each join strategy that applies to the inputs' distributions.
 */
public class TalrotixDistributedJoinRule extends RelOptRule{
  /**
   * The operand tree matches a TalrotixJoin with exactly two children of any type, so call.rel(1)
   * and call.rel(2) are the left and right inputs.
   */
  public static final RelOptRule INSTANCE = new TalrotixDistributedJoinRule("TalrotixDistributedJoinRule",
      operand(TalrotixJoin.class, operand(RelNode.class, any()), operand(RelNode.class, any())));
  /**
   * Receives the debug dump of each generated plan and the warning when plan generation throws.
   */
  final static Logger log = LoggerFactory.getLogger(
      TalrotixDistributedJoinRule.class);
  // ~ Constructors
  // ----------------------------------------------------------- 

  /**
   * Creates a TalrotixDistributedJoinRule.
   */
  private TalrotixDistributedJoinRule(String name, RelOptRuleOperand operand) {
    // RelOptRule takes the operand first and the description second, the reverse of this
    // constructor.
    super(operand, name);
  }

  /**
   * Builds the physical join for the given join strategy, or returns null
   * when the strategy is not allowed or the join method is unknown.
   */
  private Join transformJoin(TalrotixJoinUtils.PhysicalJoinMethod physicalJoin, RelOptRuleCall call, Join join,
                              RelNode left,  RelNode right, TalrotixJoinUtils.JoinStrategy desiredGeog,
                                List<Integer> leftKeys, List<Integer> rightKeys,
                                  boolean disableReplication) {
    // Both sides start with their current traits, so a strategy that changes only one side, or the
    // default case, leaves the other input's distribution as it is.
    RelTraitSet traitsLeft;
    RelTraitSet traitsRight;
    RelNode lNode;
    RelNode rNode;
    traitsLeft = left.getTraitSet();
    traitsRight = right.getTraitSet();
    lNode = left;
    rNode = right;

    // The hash traits are built for every strategy but only the reshard cases use them; their
    // fields come from TalrotixJoinUtils.getDistributionField applied to the join keys.
    TalrotixRelDistributionTrait hashLeftPartition =
        new TalrotixRelDistributionTrait(
        TalrotixRelDistributionTrait.DistributionType.HASH_DISTRIBUTED,
        ImmutableList.copyOf(TalrotixJoinUtils.getDistributionField(leftKeys)));
    TalrotixRelDistributionTrait hashRightPartition =
        new TalrotixRelDistributionTrait(
        TalrotixRelDistributionTrait.DistributionType.HASH_DISTRIBUTED,
        ImmutableList.copyOf(TalrotixJoinUtils.getDistributionField(rightKeys)));

    switch (desiredGeog) {
      case LEFT_RESHARD:
        traitsLeft = left.getTraitSet().replace(TalrotixConvention.INSTANCE)
            .plus(hashLeftPartition);
        lNode = TalrotixExchange.create(left, RelDistributions.hash(leftKeys),
            leftKeys);
        break;
      case LEFT_REPLICATE:
        TalrotixRelDistributionTrait leftBroadcast = 
          new TalrotixRelDistributionTrait(
            TalrotixRelDistributionTrait.DistributionType.BROADCAST_DISTRIBUTED, ImmutableList.of());
        traitsLeft = left.getTraitSet().replace(TalrotixConvention.INSTANCE)
          .plus(leftBroadcast);
        // The broadcast trait set is computed before this check, but returning null discards it,
        // so with replication disabled no replicate strategy yields a join.
        if(disableReplication) {
          return null;
        }
        lNode =
            TalrotixExchange.create(left, RelDistributions.BROADCAST_DISTRIBUTED,
                leftKeys);
        break;
      case LEFT_RIGHT_RESHARD:
        traitsLeft = left.getTraitSet().replace(TalrotixConvention.INSTANCE)
            .plus(hashLeftPartition);
        traitsRight = right.getTraitSet().replace(TalrotixConvention.INSTANCE)
            .plus(hashRightPartition);

        lNode = TalrotixExchange.create(left, RelDistributions.hash(leftKeys),
            leftKeys);

        rNode = TalrotixExchange.create(right, RelDistributions.hash(rightKeys),
            rightKeys);
        break;
      case RIGHT_RESHARD:
        traitsRight = right.getTraitSet().replace(TalrotixConvention.INSTANCE)
          .plus(hashRightPartition);
        rNode = TalrotixExchange.create(right, RelDistributions.hash(rightKeys),
          rightKeys);
        break;
      case RIGHT_REPLICATE:
        TalrotixRelDistributionTrait rightBroadcast = 
          new TalrotixRelDistributionTrait(
            TalrotixRelDistributionTrait.DistributionType.BROADCAST_DISTRIBUTED, ImmutableList.of());
        traitsRight = right.getTraitSet().replace(TalrotixConvention.INSTANCE)
          .plus(rightBroadcast);
        if(disableReplication) {
          return null;
        } 
        rNode =
            TalrotixExchange.create(right, RelDistributions.BROADCAST_DISTRIBUTED,
                rightKeys);
        break;
      case LEFT_RIGHT_REPLICATE:
        // These variables are declared in the LEFT_REPLICATE case; Java lets later cases of the
        // same switch reuse them as long as they are assigned first, as they are here.
        leftBroadcast = 
          new TalrotixRelDistributionTrait(
            TalrotixRelDistributionTrait.DistributionType.BROADCAST_DISTRIBUTED, ImmutableList.of());
        rightBroadcast = 
          new TalrotixRelDistributionTrait(
            TalrotixRelDistributionTrait.DistributionType.BROADCAST_DISTRIBUTED, ImmutableList.of());
        traitsRight = right.getTraitSet().replace(TalrotixConvention.INSTANCE)
          .plus(rightBroadcast);
        traitsLeft = left.getTraitSet().replace(TalrotixConvention.INSTANCE)
          .plus(leftBroadcast);
        if(disableReplication) {
          return null;
        }
        lNode =
            TalrotixExchange.create(left, RelDistributions.BROADCAST_DISTRIBUTED,
                leftKeys);
        rNode =
            TalrotixExchange.create(right, RelDistributions.BROADCAST_DISTRIBUTED,
                rightKeys);
        break;
      // Strategies not listed keep both inputs' existing traits, which gives a join with no
      // redistribution.
      default:
        break;
    }// switch

    // convert asks the planner for each input in the requested trait set, so the join's inputs
    // carry the TalrotixConvention and the distribution the strategy needs.
    RelNode convertedLeft = convert(left, traitsLeft);
    RelNode convertedRight = convert(right, traitsRight);
    if (physicalJoin == TalrotixJoinUtils.PhysicalJoinMethod.EQUI_JOIN) {
      // The physical join copies the logical join's traits, condition, variables set and join
      // type; only its inputs differ from the original.
      return new TalrotixEquiJoin(
          join.getCluster(),
          join.getTraitSet(),
          convertedLeft,
          convertedRight,
          join.getCondition(),
          join.getVariablesSet(),
          join.getJoinType());
    } 
    else if (physicalJoin == TalrotixJoinUtils.PhysicalJoinMethod.PREDICATE_JOIN) {
      return new TalrotixPredicateJoin(
          join.getCluster(),
          join.getTraitSet(),
          convertedLeft,
          convertedRight,
          join.getCondition(),
          join.getVariablesSet(),
          join.getJoinType());
    }
    // Reached only for a join method other than the two above; generatePlans skips null results.
    return null;
  }// transformJoin

  @Override
  public boolean matches(RelOptRuleCall call) {
      // Every match is accepted; which alternatives get built is decided by the strategy lists in
      // generatePlans.
      return true;
  }

  // Registers a physical join for every applicable join strategy.
  private void generatePlans(RelOptRuleCall call) {
    Join join = (Join) call.rel(0);
    RelNode left = call.rel(1);
    RelNode right = call.rel(2);

    // These metadata calls sit outside the try block below, so an exception from them is not
    // caught here.
    RelMetadataQuery mq = call.getMetadataQuery();
    RelDistribution leftDistribution = mq.getDistribution(left);
    RelDistribution rightDistribution = mq.getDistribution(right);

    try {
      // The key lists start empty and go to getJoinCategory; the same lists are then read as the
      // join keys for the geographies and the hash traits.
      List<Integer> leftKeys = Lists.newArrayList();
      List<Integer> rightKeys = Lists.newArrayList();
      List<Boolean> filterNulls = Lists.newArrayList();
  
      TalrotixJoinUtils.JoinCategory category =
      TalrotixJoinUtils.getJoinCategory(null, join, null, left, right,
          join.getCondition(), leftKeys, rightKeys, filterNulls);

  
      // Each side's geography comes from its distribution together with its join keys.
      final TalrotixJoinUtils.TableGeography lGeography =
          TalrotixJoinUtils.getTableGeography(leftDistribution, leftKeys);
      final TalrotixJoinUtils.TableGeography rGeography =
          TalrotixJoinUtils.getTableGeography(rightDistribution, rightKeys);
      List<TalrotixJoinUtils.JoinStrategy> allEquivalences =
          TalrotixJoinUtils.getAllJoinStrategies(lGeography, rGeography,
              join.getJoinType(), category, false, false);

        // EQUI_JOIN is the default; any category other than EQUALITY is built as a predicate join.
        TalrotixJoinUtils.PhysicalJoinMethod outputJoinMethod = TalrotixJoinUtils.PhysicalJoinMethod.EQUI_JOIN;
        if(category != TalrotixJoinUtils.JoinCategory.EQUALITY){
          outputJoinMethod = TalrotixJoinUtils.PhysicalJoinMethod.PREDICATE_JOIN;
        }

        // Each strategy produces its own candidate, and each transformTo registers it as
        // equivalent to the matched join, so the planner can choose among them by cost.
        for (int i = 0; i < allEquivalences.size(); ++i) {
          TalrotixJoinUtils.JoinStrategy desiredGeog = allEquivalences.get(i);
          Join pJoin = transformJoin(outputJoinMethod, call, join, left, right, desiredGeog, leftKeys, rightKeys, false);
          if(pJoin != null){
            // The plan is logged as a JSON array with one element per line of RelOptUtil.toString
            // output.
            log.debug("query execution plan: "+
            new JsonBuilder().toJsonString(Arrays.asList(RelOptUtil.toString(pJoin).split("\n"))));
            call.transformTo(pJoin);
          }
        }

        //now we will optionally build the multiple expression trees based on the equi predicate joins, both sides
        if(category == TalrotixJoinUtils.JoinCategory.EQUALITY){
          // For equality joins a second strategy list is requested, and each of its strategies is
          // built as a predicate join, so equi joins also get predicate-join alternatives.
          allEquivalences =
          TalrotixJoinUtils.getAllEquiPredJoinStrategies(lGeography, rGeography,
              join.getJoinType(), false, false, false);

            for (int i = 0; i < allEquivalences.size(); ++i) {
              TalrotixJoinUtils.JoinStrategy desiredGeog = allEquivalences.get(i);

            Join pJoin = transformJoin(TalrotixJoinUtils.PhysicalJoinMethod.PREDICATE_JOIN, call, join, left, right, desiredGeog, leftKeys, rightKeys, false);
            if(pJoin != null){
              log.debug("query execution plan: "+
              new JsonBuilder().toJsonString(Arrays.asList(RelOptUtil.toString(pJoin).split("\n"))));
              call.transformTo(pJoin);
            }
          }
        }

      }catch(Exception e){
        // Any exception in the try block is logged only as a warning, and the rule stops; joins
        // already passed to transformTo stay registered.
        log.warn(e.toString());
      }
  }// generatePlans

  /**
   * Implementation of RelOptRule.onMatch
   */
  @Override
  public void onMatch(RelOptRuleCall call) {
      // This cast throws ClassCastException before any plan is generated if the planner context is
      // not a TalrotixPlannerContext.
      TalrotixPlannerContext plannerContext =
      (TalrotixPlannerContext) call.rel(0).getCluster().getPlanner()
          .getContext();
      // onMatch does no work of its own beyond the context cast above; all alternatives come from
      // generatePlans.
      generatePlans(call);
  }
}
