/*
 * Turns a logical TalrotixJoin into physical distributed joins, one per candidate data-movement
 * strategy. It reads each input's distribution from metadata and classifies the join condition
 * with getJoinCategory. It turns the join keys into left and right table geographies and asks
 * TalrotixJoinUtils which strategies apply. For each strategy, transformJoin requests hash or
 * broadcast traits on the inputs and builds a TalrotixEquiJoin or TalrotixPredicateJoin, which is
 * registered with call.transformTo. Equality joins also get a second pass of predicate-join
 * alternatives, and any exception ends the pass with a warning.
 */
package org.apache.calcite.rel.rules;

import static org.apache.calcite.rel.rules.TalrotixJoinUtils.getAllEquiPredJoinStrategies;
import static org.apache.calcite.rel.rules.TalrotixJoinUtils.getAllJoinStrategies;
import static org.apache.calcite.rel.rules.TalrotixJoinUtils.getDistributionField;
import static org.apache.calcite.rel.rules.TalrotixJoinUtils.getJoinCategory;
import static org.apache.calcite.rel.rules.TalrotixJoinUtils.getTableGeography;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.talrotix.planner.TalrotixPlannerContext;

import java.util.Arrays;
import java.util.List;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptRuleOperand;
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
import org.apache.calcite.rel.rules.TalrotixJoinUtils.JoinCategory;
import org.apache.calcite.rel.rules.TalrotixJoinUtils.JoinStrategy;
import org.apache.calcite.rel.rules.TalrotixJoinUtils.PhysicalJoinMethod;
import org.apache.calcite.rel.rules.TalrotixJoinUtils.TableGeography;
import org.apache.calcite.util.JsonBuilder;
import org.slf4j.LoggerFactory;

/**
 * Rule for execution of distributed Joins on Talrotix tables.
 */
public class TalrotixDistributedJoinRule
    extends RelOptRule {

  /**
   * Rule that converts a join over sharded data to a physical Join for possible Exchange
   */
  public static final RelOptRule INSTANCE =
      new TalrotixDistributedJoinRule("TalrotixDistributedJoinRule",
          operand(
              TalrotixJoin.class,
              operand(RelNode.class, any()),
              operand(RelNode.class, any())
          ));

  /**
   * Used for debug dumps of each generated plan and for the warning when plan generation throws.
   */
  final static org.slf4j.Logger log = LoggerFactory.getLogger(
      TalrotixDistributedJoinRule.class);


  /**
   * Private, so the only rule object is INSTANCE.
   */
  private TalrotixDistributedJoinRule(String name, RelOptRuleOperand operand) {
    super(operand, name);
  }


  /**
   * Builds one physical join for a single strategy by picking the traits to request from each
   * input, converting both inputs to them and wrapping them in the chosen join type. It returns
   * null for an unknown join method, or when disableReplication is true and the strategy
   * replicates a side, so callers must check for null.
   */
  private Join transformJoin(PhysicalJoinMethod physicalJoin, RelOptRuleCall call, Join join,
      RelNode left, RelNode right, JoinStrategy desiredGeog, List<Integer> leftKeys,
      List<Integer> rightKeys, boolean disableReplication) {
    RelTraitSet traitsLeft = left.getTraitSet();
    RelTraitSet traitsRight = right.getTraitSet();
    RelNode lNode = left;
    RelNode rNode = right;

    // The hash trait is keyed on what getDistributionField returns for the join keys, while the
    // exchanges below hash on the raw key list.
    TalrotixRelDistributionTrait hashLeftPartition =
        new TalrotixRelDistributionTrait(
            TalrotixRelDistributionTrait.DistributionType.HASH_DISTRIBUTED,
            ImmutableList.<Integer>copyOf(getDistributionField(leftKeys)));

    TalrotixRelDistributionTrait hashRightPartition =
        new TalrotixRelDistributionTrait(
            TalrotixRelDistributionTrait.DistributionType.HASH_DISTRIBUTED,
            ImmutableList.<Integer>copyOf(getDistributionField(rightKeys)));

    // A strategy value with no case here leaves both trait sets as the inputs' own, so the inputs
    // are converted without a distribution change.
    switch (desiredGeog) {
      case LEFT_RESHARD:
        traitsLeft =
            left.getTraitSet().replace(TalrotixConvention.INSTANCE).plus(hashLeftPartition);
        lNode = TalrotixExchange.create(left, RelDistributions.hash(leftKeys), leftKeys);
        break;

      case LEFT_REPLICATE:
        TalrotixRelDistributionTrait leftBroadcast =
            new TalrotixRelDistributionTrait(
                TalrotixRelDistributionTrait.DistributionType.BROADCAST_DISTRIBUTED,
                ImmutableList.of());

        traitsLeft =
            left.getTraitSet().replace(TalrotixConvention.INSTANCE).plus(leftBroadcast);
        // The null return is checked after the broadcast trait is built, so that trait is dropped
        // and the caller skips this strategy; in this class every caller passes false.
        if (disableReplication)
          return null;

        lNode = TalrotixExchange.create(left, RelDistributions.BROADCAST_DISTRIBUTED, leftKeys);

        break;
      // Each side is hashed on its own join keys so rows with equal key values land on the same
      // partition on both sides.
      case LEFT_RIGHT_RESHARD:
        traitsLeft =
            left.getTraitSet().replace(TalrotixConvention.INSTANCE).plus(hashLeftPartition);
        traitsRight =
            right.getTraitSet().replace(TalrotixConvention.INSTANCE).plus(hashRightPartition);

        lNode = TalrotixExchange.create(left, RelDistributions.hash(leftKeys), leftKeys);
        rNode = TalrotixExchange.create(right, RelDistributions.hash(rightKeys), rightKeys);

        break;
      case RIGHT_RESHARD:
        traitsRight =
            right.getTraitSet().replace(TalrotixConvention.INSTANCE).plus(hashRightPartition);

        rNode = TalrotixExchange.create(right, RelDistributions.hash(rightKeys), rightKeys);

        break;

      case RIGHT_REPLICATE:
        TalrotixRelDistributionTrait rightBroadcast =
            new TalrotixRelDistributionTrait(
                TalrotixRelDistributionTrait.DistributionType.BROADCAST_DISTRIBUTED,
                ImmutableList.of());

        traitsRight =
            right.getTraitSet().replace(TalrotixConvention.INSTANCE).plus(rightBroadcast);

        if (disableReplication)
          return null;

        rNode = TalrotixExchange.create(right, RelDistributions.BROADCAST_DISTRIBUTED, rightKeys);
        break;

      // Both inputs are requested as broadcast; like the single-side replicate cases, this also
      // returns null when replication is disabled.
      case LEFT_RIGHT_REPLICATE:
        leftBroadcast =
            new TalrotixRelDistributionTrait(
                TalrotixRelDistributionTrait.DistributionType.BROADCAST_DISTRIBUTED,
                ImmutableList.of());

        rightBroadcast =
            new TalrotixRelDistributionTrait(
                TalrotixRelDistributionTrait.DistributionType.BROADCAST_DISTRIBUTED,
                ImmutableList.of());

        traitsRight =
            right.getTraitSet().replace(TalrotixConvention.INSTANCE).plus(rightBroadcast);

        traitsLeft =
            left.getTraitSet().replace(TalrotixConvention.INSTANCE).plus(leftBroadcast);

        if (disableReplication)
          return null;

        lNode = TalrotixExchange.create(left, RelDistributions.BROADCAST_DISTRIBUTED, leftKeys);
        rNode = TalrotixExchange.create(right, RelDistributions.BROADCAST_DISTRIBUTED, rightKeys);
        break;
    }

    // RelOptRule.convert asks the planner for a form of each input that carries the requested
    // traits; the join is built on these converted inputs.
    RelNode convertedLeft = convert(left, traitsLeft);
    RelNode convertedRight = convert(right, traitsRight);

    // The join keeps the original cluster, traits, condition, variables and join type; only the
    // inputs change.
    if (physicalJoin == PhysicalJoinMethod.EQUI_JOIN) {
      return
          new TalrotixEquiJoin(join.getCluster(),
              join.getTraitSet(),
              convertedLeft,
              convertedRight,
              join.getCondition(),
              join.getVariablesSet(),
              join.getJoinType());
    } else if (physicalJoin == PhysicalJoinMethod.PREDICATE_JOIN) {
      return
          new TalrotixPredicateJoin(join.getCluster(),
              join.getTraitSet(),
              convertedLeft,
              convertedRight,
              join.getCondition(),
              join.getVariablesSet(),
              join.getJoinType());
    }

    // Reached only for a method other than EQUI_JOIN or PREDICATE_JOIN.
    return null;
  }

  /**
   * Always true, so every TalrotixJoin with two inputs reaches onMatch.
   */
  @Override public boolean matches(RelOptRuleCall call) {
    return true;
  }

  /**
   * Operands 0 to 2 are the join and its left and right inputs, matching the operand tree of
   * INSTANCE.
   */
  private void generatePlans(RelOptRuleCall call) {
    Join join = (Join) call.rel(0);
    RelNode left = call.rel(1);
    RelNode right = call.rel(2);
    RelMetadataQuery mq = call.getMetadataQuery();
    RelDistribution leftDistribution = mq.getDistribution(left);
    RelDistribution rightDistribution = mq.getDistribution(right);

    try {
      // These lists start empty and are passed to getJoinCategory; whatever they hold afterwards
      // is used as the join keys for geography and hashing.
      final List<Integer> leftKeys = Lists.newArrayList();
      final List<Integer> rightKeys = Lists.newArrayList();
      final List<Boolean> filterNulls = Lists.newArrayList();

      JoinCategory category = getJoinCategory(null, join, null, left, right,
          join.getCondition(), leftKeys, rightKeys, filterNulls);

      // The geography of each side depends on both its metadata distribution and its own join
      // keys.
      TableGeography lGeography = getTableGeography(leftDistribution, leftKeys);
      TableGeography rGeography = getTableGeography(rightDistribution, rightKeys);

      List<JoinStrategy> allEquivalences = getAllJoinStrategies(lGeography,
          rGeography, join.getJoinType(), category, false, false);

      // EQUI_JOIN is kept only for the EQUALITY category; every other category uses a predicate
      // join.
      PhysicalJoinMethod outputJoinMethod = PhysicalJoinMethod.EQUI_JOIN;

      if (category != JoinCategory.EQUALITY) {
        outputJoinMethod = PhysicalJoinMethod.PREDICATE_JOIN;
      }

      // strategies will be tried for execution, in the order they are listed
      for (int i = 0; i < allEquivalences.size(); i++) {
        JoinStrategy desiredGeog = allEquivalences.get(i);

        // Replication is allowed here, so a null result comes only from an unknown join method.
        Join pJoin = transformJoin(outputJoinMethod, call, join, left, right, desiredGeog, leftKeys, rightKeys,
            false);
        // Several strategies can each register a join for the same call, leaving the planner to
        // choose among them.
        if (pJoin != null) {
          // The plan text is split on newlines and written as a JSON array of lines.
          log.debug("query execution plan: " + new JsonBuilder().
              toJsonString(Arrays.asList(org.apache.calcite.plan.RelOptUtil.toString(pJoin).split("\n"))));
          call.transformTo(pJoin);
        }
      }

      // For equality joins, the second strategy list is tried as predicate joins, which adds more
      // alternatives to the equi-joins above.
      if (category == JoinCategory.EQUALITY) {
        allEquivalences = getAllEquiPredJoinStrategies(lGeography,
            rGeography, join.getJoinType(), false);

        for (int i = 0; i < allEquivalences.size(); i++) {
          JoinStrategy desiredGeog = allEquivalences.get(i);

          Join pJoin = transformJoin(PhysicalJoinMethod.PREDICATE_JOIN, call, join, left, right, desiredGeog,
              leftKeys, rightKeys, false);

          if (pJoin != null) {
            log.debug("query execution plan: " + new JsonBuilder().
                toJsonString(Arrays.asList(org.apache.calcite.plan.RelOptUtil.toString(pJoin).split("\n"))));
            call.transformTo(pJoin);
          }
        }
      }

    } catch (Exception e) {
      // Only the exception text is logged; joins already passed to transformTo before the failure
      // stay registered.
      log.warn(e.toString());
    }
  }

  /**
   * The planner context is cast to TalrotixPlannerContext outside the try block, so a different
   * context type throws ClassCastException from onMatch.
   */
  @Override public void onMatch(RelOptRuleCall call) {
    TalrotixPlannerContext plannerContext =
        (TalrotixPlannerContext) call.rel(0).getCluster().getPlanner().getContext();
    generatePlans(call);
  }
}
