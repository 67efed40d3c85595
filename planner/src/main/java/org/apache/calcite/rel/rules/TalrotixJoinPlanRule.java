package org.apache.calcite.rel.rules;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.talrotix.planner.TalrotixPlannerContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptRuleOperand;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributions;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.logical.TalrotixExchange;
import org.apache.calcite.rel.logical.TalrotixJoin;
import org.apache.calcite.rel.logical.TalrotixProject;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.physical.TalrotixEquiJoin;
import org.apache.calcite.rel.physical.TalrotixPredicateJoin;
import org.apache.calcite.rel.rel2endpointop.EndpointOpUtil;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.JsonBuilder;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.Util;
import org.apache.calcite.util.mapping.MappingType;
import org.apache.calcite.util.mapping.Mappings;
import org.apache.commons.lang3.mutable.MutableInt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Planner rule that turns a TalrotixJoin into physical equi or predicate joins. When the inputs
 * are already co-located by their shard keys it leaves them in place. Otherwise it offers each
 * redistribution strategy, with exchanges, and leaves the choice to costing.
 */
public class TalrotixJoinPlanRule extends RelOptRule
{
    /**
     * Matches any TalrotixJoin with two inputs of any kind. generatePlans reads those inputs as
     * call.rel(1) and call.rel(2).
     */
    public static final RelOptRule INSTANCE = new TalrotixJoinPlanRule(
                "TalrotixJoinPlanRule",
                operand(TalrotixJoin.class, operand(RelNode.class, any()), operand(RelNode.class, any())));

    static final Logger log = LoggerFactory.getLogger(TalrotixJoinPlanRule.class);

    private TalrotixJoinPlanRule(final String name, final RelOptRuleOperand operand) {
        super(operand, name);
    }

    /**
     * Wraps a Join input in an identity TalrotixProject when the join condition holds an as-of
     * call. force=true is needed because RelBuilder would otherwise drop a projection that maps
     * every field to itself.
     */
    private RelNode asofProject(final RelOptRuleCall call, final RelNode relNode)
    {
        RelBuilder  relBuilder = call.builder();

        Integer                        fldCount          = relNode.getRowType().getFieldList().size();
        Mappings.TargetMapping         mapping           = Mappings.create(MappingType.BIJECTION, fldCount, fldCount);

        relBuilder.push(relNode);
        relBuilder.project(relBuilder.fields(mapping), ImmutableList.of(), true);

        LogicalProject tmpProject = (LogicalProject) relBuilder.build();

        RelNode child = tmpProject.getInput(0);
        return new TalrotixProject(child.getCluster(),
                child.getTraitSet().replace(TalrotixConvention.INSTANCE),
                convert(tmpProject.getInput(0),
                        tmpProject.getInput(0).getTraitSet().replace(TalrotixConvention.INSTANCE)),
                        tmpProject.getProjects(),
                tmpProject.getRowType());
    }

     /**
      * Builds the exchange that moves one join input. It returns null when distributed operations
      * are disabled, and transformJoin then drops the whole strategy. keys are this side's shard
      * keys and otherKeys the other side's, paired by position. The result keeps the child's
      * original column order.
      */
     private RelNode buildExchange(final RelOptRuleCall call, final RelNode child, final RelDistribution distribution,
             final List<Integer> keys, final List<Integer> otherKeys) {

         TalrotixPlannerContext plannerContext = (TalrotixPlannerContext)child.getCluster().getPlanner().getContext();
         boolean distributed_joins = plannerContext.getPlannerSettings().isDistributedOpsEnabled();
         if(!distributed_joins) return null;

         int  fldCount       = child.getRowType().getFieldCount();
         // Starts as the identity over the child's fields; only the projection route below changes
         // it.
         Mappings.TargetMapping  mapping     = Mappings.create(MappingType.BIJECTION, fldCount, fldCount);

         boolean createExchangeWithProjects = false;

         RelNode   bottomProject = child;
         RelNode   topProject    = null;

         RelDistribution exchangeDistribution = distribution;
         List<Integer>   exchangeKeys         = keys;

         // A separate copy, so keys itself keeps its pairing order with otherKeys.
         List<Integer>   sortedKeys      = new ArrayList<>(keys);
         List<String>    newFieldList    = new ArrayList<>(child.getRowType().getFieldNames());

         /* sort the keys if shard keys are not in order,
          * these are required as a shard keys should be in order
          */
         sortedKeys.sort(Comparator.naturalOrder());

         // only hash distribution is required to be in shard key order
         if (   (distribution.getType() == RelDistribution.Type.HASH_DISTRIBUTED)) {

             // Check if we need to adjust the keys, and check if we
             // can send the sorted keys.
             List<Pair<Integer, Integer>> mapKeys = new ArrayList<>();
             List<Pair<Integer, Integer>> mapOtherKeys = new ArrayList<>();
             // Each pair is (key, its position). Sorting by key then lists the original positions
             // in key order. Example: keys [3,1] gives (1,1),(3,0), so the positions read [1,0].
             for (int i=0; i < keys.size(); ++ i) {
                 mapKeys.add(new Pair<>(keys.get(i), i));
             }
             for (int i=0; i < otherKeys.size(); ++ i) {
                 mapOtherKeys.add(new Pair<>(otherKeys.get(i), i));
             }
             mapKeys.sort(Comparator.naturalOrder());
             mapOtherKeys.sort(Comparator.naturalOrder());

             // If the keys are already in order, we don't need to
             // do anything.
             boolean outOfOrderKeys = false;
             // Keys already in ascending order need no change. With one key or none this loop
             // never runs and nothing is rewritten.
             for (int i=1; i < keys.size(); ++ i) {
                 if (keys.get(i) < keys.get(i-1)) {
                     outOfOrderKeys = true;
                     break;
                 }
             }

             if (outOfOrderKeys) {
                 // Sorted keys stay paired with the other side only if both sides sort into the
                 // same position order. Example: keys [3,1] with otherKeys [7,5] both give [1,0],
                 // so the sides can hash on [1,3] and [5,7]. With otherKeys [5,7] the order is
                 // [0,1], which forces the projection route. Lists of different length always
                 // force it.
                 boolean samePermutation = (mapKeys.size() == mapOtherKeys.size());
                 if (samePermutation) {
                     for (int i=0; i < mapKeys.size(); ++ i) {
                         if (!Objects.equals(mapKeys.get(i).right, mapOtherKeys.get(i).right)) {
                             createExchangeWithProjects = true;
                             samePermutation = false;
                             break;
                         }
                     }
                 } else {
                     createExchangeWithProjects = true;
                 }

                 // If the keys have the same permutation (possibly not
                 // trivial) with the other child's keys, then we can
                 // send the sorted keys.
                 if (samePermutation) {
                     // Only reached when both sides sort the same way, so the pairs (1,5) and
                     // (3,7) still line up after sorting.
                     exchangeKeys = sortedKeys;
                     exchangeDistribution = RelDistributions.hash(sortedKeys);
                 }
             }
         }

         // Projection route: reorder the columns below the exchange so the key columns sit at
         // ascending field positions, then undo the reorder above it.
         if(createExchangeWithProjects) {

             RelBuilder relBuilder = call.builder();

             for (int i = 0;i < keys.size();i++)
             {
                 // Output field sortedKeys[i] reads input field keys[i]. Example: keys [3,1] with
                 // sorted [1,3] swaps fields 1 and 3, and every other field stays in place.
                 mapping.set(sortedKeys.get(i), keys.get(i));
                 newFieldList.set(sortedKeys.get(i) , child.getRowType().getFieldNames().get(keys.get(i)));
             }

             // force=true keeps the project even when the mapping is the identity, so the cast
             // below always sees a LogicalProject.
             relBuilder.push(child);
             relBuilder.project(relBuilder.fields(mapping), ImmutableList.of(), true);

             // The LogicalProject only supplies the expressions and row type. It is rebuilt as a
             // TalrotixProject over a Talrotix-convention input.
             LogicalProject tmpProject = (LogicalProject) relBuilder.build();
             bottomProject = new TalrotixProject(child.getCluster(),
                     child.getTraitSet().replace(TalrotixConvention.INSTANCE),
                     convert(tmpProject.getInput(),
                             tmpProject.getInput().getTraitSet().replace(TalrotixConvention.INSTANCE)),
                             tmpProject.getProjects(),
                     tmpProject.getRowType());
         }

         // exchangeKeys is the sorted list whenever the keys were reordered. On the projection
         // route field keys[i] now sits at sortedKeys[i], so the sorted list keeps the pairing.
         if (createExchangeWithProjects) {
             exchangeKeys = sortedKeys;
             exchangeDistribution = RelDistributions.hash(sortedKeys);
         }
         topProject = TalrotixExchange.create(bottomProject, exchangeDistribution, exchangeKeys);

         if(createExchangeWithProjects) {

             RelBuilder relBuilder = call.builder();

             relBuilder.push(topProject);

             // The inverse mapping puts the child's column order back above the exchange, so field
             // references in the join condition stay valid.
             relBuilder.project(relBuilder.fields(mapping.inverse()));

             LogicalProject tmpProject = (LogicalProject) relBuilder.build();
             topProject    = new TalrotixProject(child.getCluster(),
                     child.getTraitSet().replace(TalrotixConvention.INSTANCE),
                     convert(tmpProject.getInput(),
                             tmpProject.getInput().getTraitSet().replace(TalrotixConvention.INSTANCE)),
                             tmpProject.getProjects(),
                     tmpProject.getRowType());

         }

         return topProject;
     }

    /**
     * Strategies whose case in transformJoin replaces the left input. Pinning relies on this list,
     * so it must stay in step with that switch.
     */
    private static boolean movesLeft(TalrotixJoinUtils.JoinStrategy s) {
        return s == TalrotixJoinUtils.JoinStrategy.LEFT_RESHARD
                || s == TalrotixJoinUtils.JoinStrategy.LEFT_REPLICATE
                || s == TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_RESHARD
                || s == TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_REPLICATE;
    }

    /**
     * Strategies whose case in transformJoin replaces the right input. This list must stay in step
     * with that switch as well.
     */
    private static boolean movesRight(TalrotixJoinUtils.JoinStrategy s) {
        return s == TalrotixJoinUtils.JoinStrategy.RIGHT_RESHARD
                || s == TalrotixJoinUtils.JoinStrategy.RIGHT_REPLICATE
                || s == TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_RESHARD
                || s == TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_REPLICATE;
    }

    // Forwards to the pinning overload with neither side pinned.
    private Join transformJoin(final TalrotixJoinUtils.PhysicalJoinMethod physicalJoin, final RelOptRuleCall call, final Join join,
                               final RelNode left, final RelNode right, final TalrotixJoinUtils.JoinStrategy desiredGeog,
            final List<Integer> leftKeys, final List<Integer> rightKeys, final boolean disableReplication) {
        return transformJoin(physicalJoin, call, join, left, right, desiredGeog, leftKeys, rightKeys,
                disableReplication, false, false);
    }

    /**
     * Returns null when the strategy cannot be built. This happens when it moves a pinned side,
     * replicates while replication is disabled, has an exchange that could not be made, or uses a
     * method that is neither equi nor predicate join. Callers treat null as no plan for that
     * strategy.
     */
    private Join transformJoin(final TalrotixJoinUtils.PhysicalJoinMethod physicalJoin, final RelOptRuleCall call, final Join join,
                               final RelNode left, final RelNode right, final TalrotixJoinUtils.JoinStrategy desiredGeog,
                               final List<Integer> leftKeys, final List<Integer> rightKeys, final boolean disableReplication,
                               final boolean pinLeft, final boolean pinRight) {

        // Reject any strategy that moves a pinned side.
        if ((pinLeft && movesLeft(desiredGeog)) || (pinRight && movesRight(desiredGeog))) {
            return null;
        }

        RelNode lNode = left;
        RelNode rNode = right;

        // Strategies not listed, such as KEEP_SOURCE_GEOG, leave both inputs as they are.
        switch (desiredGeog) {
            case LEFT_RESHARD: {
                lNode = buildExchange(call, left, RelDistributions.hash(leftKeys), leftKeys, rightKeys);
                break;
            }
            case LEFT_REPLICATE: {
                if (disableReplication) return null;
                lNode = buildExchange(call, left, RelDistributions.BROADCAST_DISTRIBUTED, leftKeys, rightKeys);
                break;
            }

            case LEFT_RIGHT_RESHARD: {
                lNode = buildExchange(call, left, RelDistributions.hash(leftKeys), leftKeys, rightKeys);
                rNode = buildExchange(call, right, RelDistributions.hash(rightKeys), rightKeys, leftKeys);
                break;
            }
            case RIGHT_RESHARD: {
                rNode = buildExchange(call, right, RelDistributions.hash(rightKeys), rightKeys, leftKeys);
                break;
            }
            case RIGHT_REPLICATE: {
                if (disableReplication) return null;
                rNode = buildExchange(call, right, RelDistributions.BROADCAST_DISTRIBUTED, rightKeys, leftKeys);
                break;
            }
            case LEFT_RIGHT_REPLICATE: {
                if (disableReplication) return null;
                lNode = buildExchange(call, left, RelDistributions.BROADCAST_DISTRIBUTED, leftKeys, rightKeys);
                rNode = buildExchange(call, right, RelDistributions.BROADCAST_DISTRIBUTED, rightKeys, leftKeys);
                break;
            }
            default:
                break;
        }

        // For as-of conditions, a Join input that buildExchange left null falls back to the
        // unmoved input, and any Join input is wrapped in an identity project.
        if (TalrotixJoinUtils.containsAsOf(join.getCondition())) {
            if (null == lNode && left instanceof Join) {
                lNode = left;
            }
            if (null == rNode && right instanceof Join) {
                rNode = right;
            }
            if (lNode instanceof Join) {
                lNode = asofProject(call, lNode);
            }
            if (rNode instanceof Join) {
                rNode = asofProject(call, rNode);
            }
        }

        // A null side here means buildExchange returned null for a side that was to be moved.
        if (null == lNode || null == rNode) {
            return null;
        }


        if (physicalJoin == TalrotixJoinUtils.PhysicalJoinMethod.EQUI_JOIN) {
            return new TalrotixEquiJoin(join.getCluster(), join.getTraitSet(), lNode, rNode,
                    join.getCondition(), join.getVariablesSet(), join.getJoinType());
        } else if (physicalJoin == TalrotixJoinUtils.PhysicalJoinMethod.PREDICATE_JOIN) {
            return new TalrotixPredicateJoin(join.getCluster(), join.getTraitSet(), lNode, rNode,
                    join.getCondition(), join.getVariablesSet(), join.getJoinType());
        }
        return null;
    }

    /**
     * <code>matches</code> method of the instance.
     *
     * @param call called on match
     * @return true if rule can be fired, otherwise false. True in this case.
     */
    public boolean matches(final RelOptRuleCall call) {
                return true;
    }

     /**
      * Picks sourceKeys at each index in order and skips indexes past the end; a repeated index
      * repeats its key. Example: sourceKeys [4,9] with indexes [1,0,5] give [9,4].
      */
     private List<Integer> getIndexedList(final List<Integer> sourceKeys, final List<Integer> indexes) {
         List<Integer> outList = new ArrayList<>();
         for (int i = 0; i < indexes.size(); ++i) {
             int x = indexes.get(i);
             if (sourceKeys.size() > x)
                 outList.add(sourceKeys.get(x));
         }
         return outList;
     }

     /*
      * Source is the source and matchingShardKeyIndexes is the position of the source index.
      */
     private List<Integer> gatherKeys(final List<Integer> inMatchingShardKeyIndexes, final List<Integer> inKeys) {

         // Reorders keys by the position given for each one. keys[i] goes to position
         // inMatchingShardKeyIndexes[i]; -1 entries are dropped, and so are positions not below
         // the list's size. Example: positions [1,-1,0] with keys [10,11,12] give [12,10]. When
         // two keys claim the same position the later one wins, and a repeated key appears once.
         Map<Integer, Integer> source2source = new HashMap<>();
         Map<Integer, Integer> source2Target = new HashMap<>();

         for (int i = 0; i < inMatchingShardKeyIndexes.size(); ++i) {
             if (inMatchingShardKeyIndexes.get(i) != -1) {
                 source2source.put(i, inMatchingShardKeyIndexes.get(i));
                 source2Target.put(inMatchingShardKeyIndexes.get(i), inKeys.get(i));
             }
         }
         List<Integer> outList = new ArrayList<>();
         for (int i = 0; i < inMatchingShardKeyIndexes.size(); ++i) {
             if (source2Target.containsKey(i)) {
                 int inKey = source2Target.get(i);
                 if (!outList.contains(inKey))
                     outList.add(inKey);
             }

         }
         return outList;
     }


     /**
      * True when some strategy keeps the source geography, which needs no exchange.
      */
     private boolean isJoinCompatible(final List<TalrotixJoinUtils.JoinStrategy> allEquivalences) {
         for (TalrotixJoinUtils.JoinStrategy strat : allEquivalences) {

             if (strat == TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG) return true;
         }
         return false;
     }

     /**
      * Decides each side's geography for this join and appends the keys each side should be hashed
      * on to leftShardKeys and rightShardKeys, so callers pass empty lists. lDistIndex and
      * rDistIndex are read after getTableGeography2 gets them; -1 means no distribution was
      * chosen.
      */
     private Pair< TalrotixJoinUtils.TableGeography, TalrotixJoinUtils.TableGeography> getGeographies(final List<RelDistribution> leftDistributions,
             final MutableInt lDistIndex,
             final List<Integer> leftKeys,
             final List<RelDistribution>  rightDistributions,
             final MutableInt rDistIndex,
             final List<Integer> rightKeys,
             final List<Integer> leftShardKeys,
             final List<Integer> rightShardKeys) {
         // check if the keys are residing
         TalrotixJoinUtils.TableGeography lGeography = TalrotixJoinUtils.getTableGeography2(leftDistributions, leftKeys, lDistIndex);
         TalrotixJoinUtils.TableGeography rGeography = TalrotixJoinUtils.getTableGeography2(rightDistributions, rightKeys, rDistIndex);

         // if the left is a shard can left keys be expressed in terms of shard keys.
         // if right is a shard key can right keys be expressed in terms of shard keys.
         // if both are shards are the shard keys the same.
         //      For each right key find left distribution's index and compare that with left keys index
         List<Integer> tmpLeftShardKeys = new ArrayList<>();
         List<Integer> leftShardKeyIndices = new ArrayList<>(); // shardIndex -> keyIndex.  shard_keys_index -> index for the left keys
         List<Integer> tmpRightShardKeys = new ArrayList<>();
         List<Integer> rightShardKeyIndices = new ArrayList<>();
         List<Integer> shardKeysMatchingLeftRight = new ArrayList<>();

         if (lDistIndex.getValue() != -1 &&
                 leftDistributions.get(lDistIndex.getValue()).getType() == RelDistribution.Type.HASH_DISTRIBUTED) {
             tmpLeftShardKeys.addAll(leftDistributions.get(lDistIndex.getValue()).getKeys());
         }

         if(rDistIndex.getValue() != -1 &&
                 rightDistributions.get(rDistIndex.getValue()).getType() == RelDistribution.Type.HASH_DISTRIBUTED) {
             tmpRightShardKeys.addAll(rightDistributions.get(rDistIndex.getValue()).getKeys());
         }

         for (int i = 0; i < leftKeys.size(); ++i) {
             Integer leftFieldId = leftKeys.get(i);
             // Position of each join key inside the shard key, or -1. Example: shard keys [2,5]
             // with join keys [5,2,8] give [1,0,-1].
             int x = tmpLeftShardKeys.indexOf(leftFieldId);
             leftShardKeyIndices.add(x);
         }

         log.debug("leftShardKeyIndices: " + leftShardKeyIndices);

         for (int i = 0; i < rightKeys.size(); ++i) {
             Integer rightFieldId = rightKeys.get(i);
             int x = tmpRightShardKeys.indexOf(rightFieldId);
             rightShardKeyIndices.add(x);
         }

         log.debug("rightShardKeyIndices: " + rightShardKeyIndices);

         // A join pair counts only when both of its keys sit at the same shard key position on
         // their own sides.
         for (int i = 0; i < leftKeys.size(); ++i) {
             int leftShardIndex = leftShardKeyIndices.get(i);
             int rightShardIndex = rightShardKeyIndices.get(i);
             if (leftShardIndex == rightShardIndex && leftShardIndex != -1) {
                 shardKeysMatchingLeftRight.add(leftShardIndex);
             }
         }

         log.debug("shardKeysMatchingLeftRight: " + shardKeysMatchingLeftRight);

         Set<Integer> shardKeyMatchingSet = new HashSet(shardKeysMatchingLeftRight);
         // Both sides are co-located only when the matched positions cover every shard key
         // component of both sides. Example: left shard [2,5], right shard [0,3], leftKeys [5,2],
         // rightKeys [3,0] give positions [1,0] on both sides, so {0,1} matches and the result is
         // SHARD/SHARD. Matching only one of two positions falls to the alignment branch.
         if (!shardKeyMatchingSet.isEmpty() &&
                 shardKeyMatchingSet.size() == tmpLeftShardKeys.size() &&
                 shardKeyMatchingSet.size() == tmpRightShardKeys.size()) {
             // The keys reported are the distribution keys in shard order, not the join keys.
             leftShardKeys.addAll(tmpLeftShardKeys);
             rightShardKeys.addAll(tmpRightShardKeys);

             log.debug("SHARD_SHARD: left_shard_keys: " + leftShardKeys);
             log.debug("SHARD_SHARD: right_shard_keys: " + rightShardKeys);

             return new Pair(TalrotixJoinUtils.TableGeography.SHARD, TalrotixJoinUtils.TableGeography.SHARD);
         } else {
             // The keys are not matching.
             // Lookup the position of keys matching one position of one.
             // let's align the keys to one shard keys.
             // case1: left is shard. Lookup right indices matching the shard key positions
             // case1.1: Right indicies are present  with matching the left shard positions.
             // case1.2: Right indices are partially present
             // case2: No indices are present. hence partially matching.
             // TODO: We do not have enough inform in the plan to figure out the match and if the keys are unique.
             //  Now for the unique key case. (Later do it for the non unique left and right which needs histograms)
             //      Since we don't have a way to check if it is unique. let's align to left keys as shard
             //      This reduces data movement

             List<Integer> uniqKeysMatchingLeftRight = new ArrayList<>();
             List<Integer> leftUniqKeyIndices = new ArrayList<>();
             List<Integer> rightUniqKeyIndices = new ArrayList<>();
             List<Integer> leftUniqKeys = new ArrayList<>();
             // Duplicates are removed keeping the first occurrence, so each join pair can be
             // compared by first-occurrence position.
             for (int i = 0; i < leftKeys.size(); ++i) {
                 if (!leftUniqKeys.contains(leftKeys.get(i)))
                     leftUniqKeys.add(leftKeys.get(i));
             }

             List<Integer> rightUniqKeys = new ArrayList<>();
             for (int i = 0; i < rightKeys.size(); ++i) {
                 if (!rightUniqKeys.contains(rightKeys.get(i)))
                     rightUniqKeys.add(rightKeys.get(i));
             }

             for (int i = 0; i < leftKeys.size(); ++i) {
                 Integer leftFieldId = leftKeys.get(i);
                 int x = leftUniqKeys.indexOf(leftFieldId);
                 leftUniqKeyIndices.add(x);
             }

             for (int i = 0; i < rightKeys.size(); ++i) {
                 Integer rightFieldId = rightKeys.get(i);
                 int x = rightUniqKeys.indexOf(rightFieldId);
                 rightUniqKeyIndices.add(x);
             }

             // A pair matches when both of its keys first appear at the same position. Example:
             // leftKeys [4,4] with rightKeys [7,8] give positions [0,0] and [0,1], so only pair 0
             // matches, because key 4 is paired with two different right keys.
             for (int i = 0; i < leftKeys.size(); ++i) {
                 int leftUniqIndex = leftUniqKeyIndices.get(i);
                 int rightUniqIndex = rightUniqKeyIndices.get(i);
                 if (leftUniqIndex == rightUniqIndex && leftUniqIndex != -1) {
                     uniqKeysMatchingLeftRight.add(leftUniqIndex);
                 }
             }

             /*
              * We can get a scenario where the uniq keys from matching left and right may be random
              * and not the shard key subset. Which requires to extract the shard keys from the unique keys.
              * uniqKeysMatchingLeftRight index -> position or index
              */
             TalrotixJoinUtils.TableGeography tmpLGeography = lGeography;
             TalrotixJoinUtils.TableGeography tmpRGeography = rGeography;

             List<Integer> gatheredLeftKeys = gatherKeys(uniqKeysMatchingLeftRight, leftKeys);
             List<Integer> gatheredRightKeys = gatherKeys(uniqKeysMatchingLeftRight, rightKeys);

             // Every left shard key is among the matching join keys. The left stays sharded and
             // the right keys are derived in the left's shard order, so resharding the right on
             // them puts matching rows together.
             if (!tmpLeftShardKeys.isEmpty()
                     && gatheredLeftKeys.containsAll(tmpLeftShardKeys)) {
                 List<Integer> proposedRightShardKeys = gatherKeys(leftShardKeyIndices, rightKeys);

                 // Each left shard component needs a right partner. With fewer, the right keys
                 // cannot mirror the left shard key.
                 if (proposedRightShardKeys.size() == tmpLeftShardKeys.size()) {
                     // shard the right
                     // if right is present
                     tmpLGeography = TalrotixJoinUtils.TableGeography.SHARD;
                     leftShardKeys.addAll(tmpLeftShardKeys);

                     // A replicated right stays replicated. Otherwise it is treated as random and
                     // can be resharded on proposedRightShardKeys.
                     if (rGeography != TalrotixJoinUtils.TableGeography.REPLICATE)
                     tmpRGeography = TalrotixJoinUtils.TableGeography.RANDOM;
                     else
                     tmpRGeography = TalrotixJoinUtils.TableGeography.REPLICATE;

                     rightShardKeys.addAll(proposedRightShardKeys);
                 } else {
                     //both right and left does not contain shard key
                     //Pick unique columns
                     // If there are shard keys for the geography that's fine.
                     // That might end up getting redistributed which is fine.
                     if (lGeography != TalrotixJoinUtils.TableGeography.REPLICATE) {
                         tmpLGeography = TalrotixJoinUtils.TableGeography.RANDOM;
                     } else {
                         tmpLGeography = TalrotixJoinUtils.TableGeography.REPLICATE;
                     }
                     // Both key lists come from the same matching positions, so leftShardKeys[i]
                     // and rightShardKeys[i] remain a join pair.
                     leftShardKeys.addAll(getIndexedList(leftUniqKeys, uniqKeysMatchingLeftRight));
                     tmpRGeography = TalrotixJoinUtils.TableGeography.RANDOM;
                     rightShardKeys.addAll(getIndexedList(rightUniqKeys, uniqKeysMatchingLeftRight));
                 }


                 // if it has matching with left everything
             } else if (!tmpRightShardKeys.isEmpty() && gatheredRightKeys.containsAll(tmpRightShardKeys)) {
                 // Mirror of the left case, keeping the right side's shard key and deriving the
                 // left keys in its order.
                 List<Integer> proposedLeftShardKeys = gatherKeys(rightShardKeyIndices, leftKeys);

                 if (proposedLeftShardKeys.size() == tmpRightShardKeys.size()) {
                     // shard the right
                     // if right is present
                     if (lGeography != TalrotixJoinUtils.TableGeography.REPLICATE)
                     tmpLGeography = TalrotixJoinUtils.TableGeography.RANDOM;
                     else
                     tmpLGeography = TalrotixJoinUtils.TableGeography.REPLICATE;

                     leftShardKeys.addAll(proposedLeftShardKeys);

                     tmpRGeography = TalrotixJoinUtils.TableGeography.SHARD;
                     rightShardKeys.addAll(tmpRightShardKeys);
                 } else {
                     //both right and left does not contain shard key
                     //Pick unique columns
                     // If there are shard keys for the geography that's fine.
                     // That might end up getting redistributed which is fine.
                     if (lGeography != TalrotixJoinUtils.TableGeography.REPLICATE) {
                         tmpLGeography = TalrotixJoinUtils.TableGeography.RANDOM;
                     } else {
                         tmpLGeography = TalrotixJoinUtils.TableGeography.REPLICATE;
                     }
                     leftShardKeys.addAll(getIndexedList(leftUniqKeys, uniqKeysMatchingLeftRight));
                     if (rGeography != TalrotixJoinUtils.TableGeography.REPLICATE) {
                         tmpRGeography = TalrotixJoinUtils.TableGeography.RANDOM;
                     } else {
                         tmpRGeography = TalrotixJoinUtils.TableGeography.REPLICATE;
                     }
                     rightShardKeys.addAll(getIndexedList(rightUniqKeys, uniqKeysMatchingLeftRight));
                 }
             } else {
                 //both right and left does not contain shard key
                 //Pick unique columns
                 // If there are shard keys for the geography that's fine.
                 // That might end up getting redistributed which is fine.
                 if (lGeography != TalrotixJoinUtils.TableGeography.REPLICATE) {
                     tmpLGeography = TalrotixJoinUtils.TableGeography.RANDOM;
                 } else {
                     tmpLGeography = TalrotixJoinUtils.TableGeography.REPLICATE;
                 }
                 leftShardKeys.addAll(getIndexedList(leftUniqKeys, uniqKeysMatchingLeftRight));
                 if (rGeography != TalrotixJoinUtils.TableGeography.REPLICATE) {
                     tmpRGeography = TalrotixJoinUtils.TableGeography.RANDOM;
                 } else {
                     tmpRGeography = TalrotixJoinUtils.TableGeography.REPLICATE;
                 }
                 rightShardKeys.addAll(getIndexedList(rightUniqKeys, uniqKeysMatchingLeftRight));
             }

             return new Pair(tmpLGeography, tmpRGeography);
         }
     }

     List<RelDistribution>  unionOfDistributions(final TalrotixRelDistributionContext ctxt) {
         return ctxt.getCandidateShardKeyList();
     }

     // Initialize join options, set up set geographies
     int initFactorGeographies(final RelMetadataQuery mq, final LoptMultiJoin optMJoin,
                        final boolean[] m_replicated_sets,
                        final int[] m_set_shard_components,
                        final Map<Integer, List<RelDistribution>> geographyByFactors,
                        final MutableInt n_shard_key_components)
   {
         // Returns the index of the last factor with a hash distribution, or -1 if there is none.
         // m_set_shard_components gets each factor's shard key length, or -1 when the factor is
         // not hashed. n_shard_key_components is set from the first hashed factor only.
         int non_rep_set_index = -1;
         int cum_base_field_id = 0;
         for (int factorIndex = 0; factorIndex < optMJoin.getNumJoinFactors(); factorIndex++) {
             RelNode factor = optMJoin.getJoinFactor(factorIndex);

             List<RelDistribution> newFactorDistributions = new ArrayList<>();
             //todo: verify if we can get all distributions
             List<RelDistribution> factorDistributions =
                     TalrotixJoinUtils.flattenRelDistributionCtxDists(factor, false);

             newFactorDistributions.addAll(factorDistributions);

             // adjust field id of the hashed distributions
             List<RelDistribution> newFactorDist = new ArrayList<>();
             for (int i=0; i< factorDistributions.size(); ++i) {
                 RelDistribution dist = newFactorDistributions.get(i);

                 // Shifts hash keys by the fields of all earlier factors so they use multi-join
                 // numbering. Example: with factor widths [3,4], key 1 of factor 1 becomes 4.
                 RelDistribution newDist =
                         TalrotixJoinUtils.adjustedHashedRelDistribution(dist, cum_base_field_id);
                 newFactorDist.add(newDist);
             }
             cum_base_field_id += optMJoin.nFieldsInJoinFactor[factorIndex];
             geographyByFactors.put(factorIndex, newFactorDist);

             m_set_shard_components[factorIndex] = -1;
             int num_factorDistributions = factorDistributions.size();

             for (int i = 0; i < num_factorDistributions; ++i) {
                 RelDistribution factorDistribution = factorDistributions.get(i);
                 // A factor counts as replicated only when broadcast is its sole distribution. A
                 // broadcast alongside other distributions does not mark it.
                 if (factorDistribution.getType() == RelDistribution.Type.BROADCAST_DISTRIBUTED && num_factorDistributions == 1) {
                     m_replicated_sets[factorIndex]             = true;
                 } else if (factorDistribution.getType() == RelDistribution.Type.HASH_DISTRIBUTED) {
                     non_rep_set_index = factorIndex;
                     if (n_shard_key_components.getValue() == -1) {
                         n_shard_key_components.setValue(factorDistribution.getKeys().size());
                         //todo handle var length shard components later.
                     }
                     m_set_shard_components[factorIndex] = factorDistribution.getKeys().size();
                 }
             }
         }
         return non_rep_set_index;
     }

     boolean  checkVaryingShardKeyComponents(final boolean[] m_replicated_sets, int[] m_set_shard_components)
   {
         int n_shard_components = -1;
         boolean first_time     = true;
         for (int factorIndex = 0; factorIndex < m_replicated_sets.length; ++factorIndex) {
             if (!m_replicated_sets[factorIndex] && (m_set_shard_components[factorIndex] > 0) && first_time) {
                 n_shard_components = m_set_shard_components[factorIndex];
                 first_time         = false;
             } else if (!m_replicated_sets[factorIndex] && (m_set_shard_components[factorIndex] > 0 && (n_shard_components != m_set_shard_components[factorIndex]))) {
                return true;
            }
        }
      return false;
    }

     RexNode rewriteFilterCondition(final RexBuilder rexBuilder, final LoptMultiJoin optMJoin, final int set_1, final int set_2,
             final RelNode left, final RelNode right, final RexNode factorFilter)
     {
         // The lower-numbered factor becomes the left side. The caller's set_1 comes first in
         // ascending factor order, so left is that factor's rel and the widths line up.
         int leftFactor = Math.min (set_1, set_2);
         int rightFactor = Math.max (set_1, set_2);
         int leftBase = TalrotixJoinUtils.getBaseFieldOfFactor(optMJoin,leftFactor);
         int rightBase = TalrotixJoinUtils.getBaseFieldOfFactor(optMJoin,rightFactor);
         int leftWidth = left.getRowType().getFieldCount();
         int rightWidth = right.getRowType().getFieldCount();
         if (leftBase < 0 || rightBase < 0) {
             // No base field for one of the factors, so the filter cannot be
             // remapped; skip it.
             log.debug("rewriteFilterCondition: no base field for factors [" +
                     leftFactor + "," + rightFactor + "]");
             return null;
         }
         try {
             // FoundOne is used to leave the shuttle early. A single field outside both factors
             // voids the whole filter.
             return factorFilter.accept(new RexShuttle() {
                 @Override public RexNode visitInputRef(RexInputRef ref) {
                     int factor = TalrotixJoinUtils.getSetIndexOfVariable(optMJoin, ref.getIndex());
                     // Maps a multi-join field into the joined pair's row. Left fields keep their
                     // local index and right fields follow the left ones. Example: with bases 5
                     // and 12 and a left width of 4, field 6 becomes 1 and field 13 becomes 1 + 4
                     // = 5.
                     int local = (factor == leftFactor) ? (ref.getIndex() - leftBase)
                             : (factor == rightFactor ? (ref.getIndex() - rightBase) : -1);
                     int width = (factor == rightFactor) ? rightWidth : leftWidth;
                     if (local < 0 || local >= width) {
                         // Maps outside both joined factors' field range; the
                         // FoundOne is caught below and the filter is skipped.
                         throw new Util.FoundOne(ref);
                     }
                     return rexBuilder.makeInputRef(ref.getType(),
                             (factor == leftFactor) ? local : (local + leftWidth));
                 }
             });
         } catch (Util.FoundOne unmappableRef) {
             log.debug("rewriteFilterCondition: " + unmappableRef.getNode() +
                     " of " + factorFilter + " maps outside factors [" + leftFactor +
                     "," + rightFactor + "] bases [" + leftBase + "," + rightBase +
                     "] widths [" + leftWidth + "," + rightWidth + "]; skipping filter");
             return null;
         }
     }

  int  getShardKeyComponentCount(final Map<Integer, List<RelDistribution>> geographyByFactors, final Integer factor)
   {
      int componentCount = -1;
      List<RelDistribution> factorDistributions = geographyByFactors.get(factor);

      for (int factorDistIndex = 0; factorDistIndex < factorDistributions.size(); ++factorDistIndex) {
          RelDistribution factorDistribution = factorDistributions.get(factorDistIndex);
          if (factorDistribution.getType() == RelDistribution.Type.HASH_DISTRIBUTED) {
             componentCount = factorDistribution.getKeys().size();
             break;
          }
      }
      return componentCount;
    }

    /**
     * Add component to variables equated
     */
  void addShardKeyComponentToMap(final HashMap<Integer, ImmutableBitSet> shardKeyComponentsMatchByFactor,
                                 final Integer key, final int shardKeyComponentIndex)
   {
      if (shardKeyComponentIndex < 0) {
         return; //shardKeyComponentIndex = -1 indicates not a shard key
      }

       // ImmutableBitSet.set returns a new set, so the result must be put back into the map.
       if (shardKeyComponentsMatchByFactor.containsKey(key)) {
         ImmutableBitSet bitset = shardKeyComponentsMatchByFactor.get(key);
         bitset = bitset.set(shardKeyComponentIndex);
         shardKeyComponentsMatchByFactor.put(key, bitset);
       } else {
         shardKeyComponentsMatchByFactor.put(key, ImmutableBitSet.of().set(shardKeyComponentIndex));
       }
     }

     /**
      * Merges sets that share a variable until none overlap. Example: {1,5}, {5,9} and {2,7}
      * become {1,5,9} and {2,7}. A sweep can miss a set that only overlaps after a merge, so
      * sweeps repeat until one merges nothing. The first sweep writes merged sets back into the
      * list passed in.
      */
     List<ImmutableBitSet> getTransitiveEquivalent(final List<ImmutableBitSet> inputVariablesEquated)
   {
     List<ImmutableBitSet> variablesEquated = inputVariablesEquated;

     // Get transitive equivalence between j1, j2, j3
     boolean progress = true;
     while (progress) {
         progress = false;
         List<ImmutableBitSet> newVariablesEquated = new ArrayList<>();

         boolean[] done = new boolean[variablesEquated.size()];
         for (int i = 0; i < variablesEquated.size(); ++i) {
             done[i] = false;
         }

         for (int i = 0; i < variablesEquated.size(); ++i) {
             ImmutableBitSet variableSet = variablesEquated.get(i);
             // A set already absorbed into an earlier one is skipped, so each merged set appears
             // once in the output.
             if (!done[i]) {
                 done[i] = true;
                 for (int j = i+1; j < variablesEquated.size(); ++j) {
                     ImmutableBitSet variableSet2 = variablesEquated.get(j);
                     if (variableSet.intersects(variableSet2)) {
                         done[j] = true;
                         variableSet = variableSet.union(variableSet2);
                         variablesEquated.set(i, variableSet);
                         progress = true;
                     }
                 }
                 newVariablesEquated.add(variableSet);
             }
         }
         variablesEquated = newVariablesEquated;
     }
     return variablesEquated;
    }

	 /**
      * Pair (Pair(set_1, sets_2), key_index)
      */
     List<Pair<Pair<Integer,Integer>, Integer>> getListOfComponentsEquated(final List<ImmutableBitSet> variablesEquated,
                 final LoptMultiJoin optMJoin, final Map<Integer, List<RelDistribution>> geographyByFactors, final boolean[] m_replicated_sets) {

          // Records ((factor a, factor b), position) for every two variables of one class that lie
          // in different non-replicated factors and sit at the same shard key position. Example:
          // class {2,9}, with field 2 at position 0 of factor 0 and field 9 at position 0 of
          // factor 1, gives ((0,1),0). Equal fields at different positions are not recorded.
          List<Pair<Pair<Integer,Integer>, Integer>> componentEquated = new ArrayList<>();

          for (int i = 0; i < variablesEquated.size(); ++i) {
              List<Integer> variables = variablesEquated.get(i).toList();

              for (int j = 0; j < variables.size(); ++j) {
                  for (int k = j+1;k < variables.size(); ++k) {
                      Integer var1 = variables.get(j);
                      Integer var2 = variables.get(k);

                      int set_index_1 = TalrotixJoinUtils.getSetIndexOfVariable(optMJoin, var1);
                      int set_index_2 = TalrotixJoinUtils.getSetIndexOfVariable(optMJoin, var2);

                      if (set_index_1 != set_index_2 &&
                              (!m_replicated_sets[set_index_1] && !m_replicated_sets[set_index_2])) {

                          int factor1_shard_key_index = TalrotixJoinUtils.indexOfShardKey(optMJoin,
                                  geographyByFactors, set_index_1, var1);
                          int factor2_shard_key_index = TalrotixJoinUtils.indexOfShardKey(optMJoin,
                                  geographyByFactors, set_index_2, var2);

                          if (factor1_shard_key_index == factor2_shard_key_index &&
                                  factor1_shard_key_index != -1) {
                              Pair<Integer, Integer> set_pair = new Pair(set_index_1, set_index_2);
                              componentEquated.add(new Pair(set_pair, factor1_shard_key_index));
                          }
                      }
                  }
              }
          }
          return componentEquated;
      }

      List<Pair<Integer,Integer>> getAllFactorsEquated(final LoptMultiJoin optMJoin, final int n_shard_key_components,
              final List<Pair<Pair<Integer,Integer>, Integer>> componentsEquated) {

          // A factor pair counts as equated only when its entries cover every shard key component
          // from 0 to n_shard_key_components - 1. Nothing is returned when n_shard_key_components
          // is -1. Component indexes must be below that count to index components_matched.
          List<Pair<Integer,Integer>> factorsEquated = new ArrayList<>();
          // Given all the equated variable sets, check if any of them give rise to all of the factors being
          // connected by all the shard key components
          for (int factor1 = 0; factor1 < optMJoin.getNumJoinFactors(); ++factor1) {
              for (int factor2 = factor1+1; factor2 < optMJoin.getNumJoinFactors() && n_shard_key_components != -1; ++factor2) {
                  boolean[] components_matched = new boolean[n_shard_key_components];
                  for (int i = 0; i < n_shard_key_components; ++i) {
                      components_matched[i] = false;
                  }

                  // Go through the components matched and see if all components are covered by this plan
                  int n_components_matched = 0;
                  for (int i = 0; i < componentsEquated.size(); ++i) {
                      Pair<Pair<Integer,Integer>, Integer> set_pair_shard = componentsEquated.get(i);

                      Pair<Integer,Integer> set_pair = set_pair_shard.getKey();
                      Integer shard = set_pair_shard.getValue();
                      Integer set_1 = set_pair.getKey();
                      Integer set_2 = set_pair.getValue();
                      // Set pairs can be stored in either order, so both orientations are checked,
                      // and each component is counted once.
                      if (((set_1 == factor1 && set_2 == factor2) || (set_2 == factor1 && set_1 == factor2)) &&
                              (!components_matched[shard])) {
                          //Match a reachable distributed component
                          //match if the factor1,factor2 are in one category and
                          //other_factor in a different category.
                          components_matched[shard] = true;
                          n_components_matched++;
                      }
                      // All components are matched; record the set pair
                      if (n_components_matched == n_shard_key_components) {
                          factorsEquated.add(new Pair(factor1, factor2));
                          break;
                      }
                  }
              }
          }
          return  factorsEquated;
      }

      /**
       * Depth-first search over the equated pairs from start_set_index, marking is_connected. The
       * count includes the start and is 1 even when start_set_index is -1. Example: pairs (0,2)
       * and (2,3) reached from 0 give 3.
       */
      int checkFactorsReachable(final List<Pair<Integer,Integer>> factorsEquated, boolean[] is_connected, int start_set_index) {

          // Perform a DFS traversal to verify if every join factor can be reached without a distributed join
          int count_connected = 1;
          Stack<Integer>  setIndexStack = new Stack<>();
          if (start_set_index != -1) {
              is_connected[start_set_index] = true;
              setIndexStack.push(start_set_index);
              while (!setIndexStack.empty() ) {
                  Integer topSet = setIndexStack.pop();
                  for (Integer factorIndex = 0; factorIndex < factorsEquated.size(); ++factorIndex) {
                      Pair<Integer,Integer> setPair = factorsEquated.get(factorIndex);
                      Integer set1 = setPair.left;
                      Integer set2 = setPair.right;

                      if (set1.intValue() == topSet.intValue()) {
                          if (!is_connected[set2]) {
                              ++count_connected;
                              setIndexStack.push(set2);
                              is_connected[set2] = true;
                          }
                      } else if (set2.intValue() == topSet.intValue()) {
                          if (!is_connected[set1]) {
                              ++count_connected;
                              setIndexStack.push(set1);
                              is_connected[set1] = true;
                          }
                      }
                  }
              }
          }
          return count_connected;
      }

    /**
     * Smallest shard key component index for any mapped variable in this class,
     * or {@link Integer#MAX_VALUE} if none.
     */
    private int shardComponentOfEqClass(ImmutableBitSet eqClass,
                final LoptMultiJoin optMJoin, final Map<Integer, List<RelDistribution>> geographyByFactors,
                           final boolean[] m_replicated_sets) {
        int minComponentIndex = Integer.MAX_VALUE;
        for (Integer var : eqClass.toList()) {
            int setIdx = TalrotixJoinUtils.getSetIndexOfVariable(optMJoin, var);
            // Replicated factors and variables mapped to no factor do not contribute a component.
            if (setIdx < 0 || setIdx >= m_replicated_sets.length || m_replicated_sets[setIdx]) {
                continue;
            }
            int idx = TalrotixJoinUtils.indexOfShardKey(optMJoin, geographyByFactors, setIdx, var);
            if (idx >= 0 && idx < minComponentIndex) {
                minComponentIndex = idx;
            }
        }
        return minComponentIndex;
    }

    /**
     * Classes are ordered by shard key component, classes without a component go last, and ties
     * are broken by the smallest variable. Each comparison recomputes the component index. The
     * sorted list is a copy, so the input order is kept.
     */
    private List<ImmutableBitSet> sortByShardKeyComponentIndex(List<ImmutableBitSet> eqClasses,
                final LoptMultiJoin optMJoin, final Map<Integer, List<RelDistribution>> geographyByFactors,
                                                               final boolean[] m_replicated_sets) {
        List<ImmutableBitSet> sorted = new ArrayList<>(eqClasses);
        sorted.sort((a, b) -> {
            int ca = shardComponentOfEqClass(a, optMJoin, geographyByFactors, m_replicated_sets);
            int cb = shardComponentOfEqClass(b, optMJoin, geographyByFactors, m_replicated_sets);
            if (ca != cb) {
                return Integer.compare(ca, cb);
            }
            int va = a.toList().isEmpty() ? Integer.MAX_VALUE : a.toList().get(0);
            int vb = b.toList().isEmpty() ? Integer.MAX_VALUE : b.toList().get(0);
            return Integer.compare(va, vb);
        });
        return sorted;
    }

    /*
     * Decides whether the join inputs are already co-located. If they are, an
     * equi join keeping the source geography is produced; otherwise all
     * redistribution variants are generated and left to costing.
     */
    private void generatePlans(final RelOptRuleCall call) {

        Join join = call.rel(0);
        RelNode left = call.rel(1);
        RelNode right = call.rel(2);

        RelMetadataQuery mq = call.getMetadataQuery();
        TalrotixMultiJoin mJoin = TalrotixJoinUtils.getJoinToMultiJoin(mq, join);

        /* Optimized MultiRel
         * factors - the base or source inputs.
         * joinStart - joinStart
         * nFieldsInJoinFactor - # Fields in the input.
         */
        LoptMultiJoin optMJoin = JoinToTalrotixMultiJoinRule.convertMJoinToOptMJoin(mJoin);

        boolean[] m_replicated_sets = new boolean[optMJoin.getNumJoinFactors()];
        int[] m_set_shard_components = new int[optMJoin.getNumJoinFactors()];
        int replicated_factors = 0;
        int non_replicated_factors = 0;

        // Utility data structures
        int non_rep_set_index = -1;
        Map<Integer, List<RelDistribution>>  geographyByFactors = new HashMap<>();
        List<Pair<Integer,Integer>>  factorsEquated = new ArrayList<>();
        HashMap<Integer, ImmutableBitSet> shardKeyComponentsMatchByFactor = new HashMap<>();
        HashMap<Integer, ImmutableBitSet> replicatedShardKeyComponentsMatchByFactor = new HashMap<>();

        Integer leftFieldCount = join.getLeft().getRowType().getFieldCount();

        int n_shard_key_components = -1;
        boolean needs_redistribution = true;  // set to false when colocated join found
        TalrotixJoinUtils.JoinCategory category = TalrotixJoinUtils.JoinCategory.INEQUALITY;

        //Default to all set to not replicated
        for (int i = 0; i < optMJoin.getNumJoinFactors(); ++i) {
            m_replicated_sets[i] = false;
        }

        MutableInt nkeys_shard_key = new MutableInt(-1);
        // Check if all the join factors are replicated.
        non_rep_set_index = initFactorGeographies(mq, optMJoin, m_replicated_sets, m_set_shard_components,
                geographyByFactors, nkeys_shard_key);

        // Check whether the join factors have the same number of sharding components.
        checkVaryingShardKeyComponents(m_replicated_sets, m_set_shard_components);

        // The longest shard key among the factors, or -1 when none is hashed. Example: counts
        // [2,-1,2] give 2.
        n_shard_key_components = Arrays.stream(m_set_shard_components).max().getAsInt();
        for (int i = 0; i < optMJoin.getNumJoinFactors(); ++i) {
            if (m_replicated_sets[i]) {
                ++replicated_factors;
            }
        }

        non_replicated_factors = optMJoin.getNumJoinFactors() - replicated_factors;
        // When every factor is replicated, the resulting context is marked broadcast.
        boolean broadcast_distribution = (non_replicated_factors == 0);

        TalrotixRelDistributionContext alternateShardKeySets = new TalrotixRelDistributionContext(broadcast_distribution, false, new ArrayList<>());
        // factorsEquated is still empty here, so this only asks for at least one non-replicated
        // factor. When all factors are replicated, no redistribution is needed.
        if (non_replicated_factors - factorsEquated.size() >= 1) {

            List<ImmutableBitSet> variablesEquated = new ArrayList<>();

            List<RexNode> allJoinFilters = new ArrayList<>(optMJoin.getJoinFilters());
            List<RexNode> outerJoinFilters = optMJoin.multiJoin.getOuterJoinConditions();
            int start;
            // Outer join conditions are held per factor. They are split into conjuncts so each one
            // is examined like an inner filter.
            for (start = 0; start < optMJoin.getNumJoinFactors(); ++start) {
                List<RexNode> filterList = RelOptUtil.conjunctions(outerJoinFilters.get(start));
                allJoinFilters.addAll(filterList);
            }

            //Get the join filters
            for (int factorJoinFilterIndex = 0; factorJoinFilterIndex < allJoinFilters.size(); factorJoinFilterIndex++) {
                RexNode factorFilter = allJoinFilters.get(factorJoinFilterIndex);

                ImmutableBitSet variableSet = optMJoin.getFieldsRefByJoinFilter(factorFilter);
                ImmutableBitSet factors = optMJoin.getFactorsRefByJoinFilter(factorFilter);
                List<Integer> factorNums = factors.toList();

                // Only filters between exactly two factors can equate shard keys; the others are
                // not used here.
                if (factorNums.size() == 2) {


                    Integer  set_1 = factorNums.get(0);
                    Integer  set_2 = factorNums.get(1);

                    List<Integer> leftKeys = Lists.newArrayList();
                    List<Integer> rightKeys = Lists.newArrayList();
                    List<Boolean> filterNulls = Lists.newArrayList();
                    RelNode leftFactorRel  = optMJoin.getJoinFactor(set_1);
                    RelNode rightFactorRel = optMJoin.getJoinFactor(set_2);
                    // Rebase the filter from the multi-join field numbering to the
                    // numbering of the two factor rels before use.
                    RexNode factorFilter2 = rewriteFilterCondition(
                            join.getCluster().getRexBuilder(), optMJoin, set_1, set_2,
                            leftFactorRel, rightFactorRel, factorFilter);
                    if (factorFilter2 == null) {
                        // Cannot rebase this factor pair's filter; skip it.
                        continue;
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("join filter " + factorFilter + " on factors [" + set_1 + "," + set_2
                                + "] bases [" + TalrotixJoinUtils.getBaseFieldOfFactor(optMJoin, set_1) + ","
                                + TalrotixJoinUtils.getBaseFieldOfFactor(optMJoin, set_2)
                                + "] multiJoin widths [" + TalrotixJoinUtils.getFieldCountInSet(optMJoin, set_1) + ","
                                + TalrotixJoinUtils.getFieldCountInSet(optMJoin, set_2)
                                + "] factor rel widths [" + leftFactorRel.getRowType().getFieldCount() + ","
                                + rightFactorRel.getRowType().getFieldCount() + "] rebased to " + factorFilter2);
                    }

                    TalrotixJoinUtils.JoinCategory filterCategory = TalrotixJoinUtils.getJoinCategory(optMJoin,
                            join, geographyByFactors, leftFactorRel, rightFactorRel,
                            factorFilter2, leftKeys, rightKeys, filterNulls);
                    if (log.isDebugEnabled()) {
                        log.debug("join filter " + factorFilter2 + " category " + filterCategory
                                + " leftKeys " + leftKeys + " rightKeys " + rightKeys
                                + " filterNulls " + filterNulls);
                    }
                    if (filterCategory == TalrotixJoinUtils.JoinCategory.EQUALITY) {
                        // Set this once. used to figure out if predicate join has to be used.
                        category = TalrotixJoinUtils.JoinCategory.EQUALITY;

                        boolean isVariableSetInShardKeys = false;
                        Integer factor1 = 0;
                        Integer factor2 = 0;
                        List<Integer> numericVariables = variableSet.toList();

                        // The two lowest referenced fields are taken as the equated pair, with
                        // var1 the lower one.
                        Integer var1 = numericVariables.get(0);
                        Integer var2 = numericVariables.get(1);

                        factor1 = TalrotixJoinUtils.getSetIndexOfVariable(optMJoin, var1);
                        factor2 = TalrotixJoinUtils.getSetIndexOfVariable(optMJoin, var2);
                        List<Integer> leftKeyList = new ArrayList<>();
                        List<Integer> rightKeyList = new ArrayList<>();

                        leftKeyList.add(var1);
                        rightKeyList.add(var2);

                        boolean var1_shard_key_part = false;
                        boolean var2_shard_key_part = false;
                        int shardKeyComponentIndex1 = TalrotixJoinUtils.indexOfShardKey(optMJoin,
                                geographyByFactors, factor1, var1);
                        int shardKeyComponentIndex2 = TalrotixJoinUtils.indexOfShardKey(optMJoin,
                                geographyByFactors, factor2, var2);

                        // When one side is replicated, the equality is kept as if both fields were
                        // shard key parts. The replicated side's match is recorded by its field
                        // offset within its factor, in a separate map.
                        if ((shardKeyComponentIndex1 != -1) && m_replicated_sets[factor2]) {
                            // NOTE: Create a temporary vector for the shard keys of the replicated factor.
                            // We are doing this because we already added a transitive edge to one
                            // of the factors so another should be avoided.
                            var1_shard_key_part = true;
                            var2_shard_key_part = true;

                            addShardKeyComponentToMap(shardKeyComponentsMatchByFactor, factor1, shardKeyComponentIndex1);

                            Integer base_fld_factor2 = TalrotixJoinUtils.getBaseFieldOfFactor(optMJoin, factor2);
                            addShardKeyComponentToMap(replicatedShardKeyComponentsMatchByFactor, factor2, var2 - base_fld_factor2);

                        } else if ((shardKeyComponentIndex2 != -1) && m_replicated_sets[factor1]) {
                            // NOTE: Create a temporary vector for the shard keys of the replicated factor.
                            // We are doing this because we already added a transitive edge to one
                            // of the factors so another should be avoided.
                            var1_shard_key_part = true;
                            var2_shard_key_part = true;

                            addShardKeyComponentToMap(shardKeyComponentsMatchByFactor, factor2, shardKeyComponentIndex2);

                            Integer base_fld_factor1 = TalrotixJoinUtils.getBaseFieldOfFactor(optMJoin, factor1);
                            addShardKeyComponentToMap(replicatedShardKeyComponentsMatchByFactor, factor1, var1 - base_fld_factor1);
                        } else {
                            if (shardKeyComponentIndex1 != -1) {
                                var1_shard_key_part = true;
                                // Add the database field as a shard component
                                addShardKeyComponentToMap(shardKeyComponentsMatchByFactor, factor1, shardKeyComponentIndex1);
                            }
                            if (shardKeyComponentIndex2 != -1) {
                                var2_shard_key_part = true;
                                addShardKeyComponentToMap(shardKeyComponentsMatchByFactor, factor2, shardKeyComponentIndex2);
                            }

                        }
                        // Only equalities whose two fields are both shard key parts, or that pair
                        // a shard key with a replicated factor, join an equivalence class.
                        isVariableSetInShardKeys = var1_shard_key_part && var2_shard_key_part;
                        // We know factor1 and factor2 are equated at this point so add it to the list and check further if they can be co-located
                        //  (need two conditions to be satisfied: one is that the shard key components must be in the same order and there should be a direct path to all components)
                        if (isVariableSetInShardKeys) {
                            variablesEquated.add(variableSet);
                        }
                    }
                }
            }

            /*
             * [set index1, set index2], Set contains the indices of the factors if equated.
             */
            if (category == TalrotixJoinUtils.JoinCategory.EQUALITY) {

                // Get transitive equivalence between set 1 , set 2, set 3
                // Make the set index to the database component
                // for each of the component
                /* Always one of the factor dist contains inputFieldIndex
                 * if it doesnt its adjusted to it.
                 */
                variablesEquated = getTransitiveEquivalent(variablesEquated);
                // Order the equivalence classes by their shard key component index
                variablesEquated = sortByShardKeyComponentIndex(
                        variablesEquated, optMJoin, geographyByFactors, m_replicated_sets);
                /* set_index_pair(set_1, set2), shard_index
                 * Provide for every two pair of factors if they can join.
                 * We are taking the difference between the join source tables. and compute if they can be co-located
                 */
                List<Pair<Pair<Integer, Integer>, Integer>> componentEquated =
                        getListOfComponentsEquated(
                                variablesEquated, optMJoin, geographyByFactors, m_replicated_sets);

                // Compute the pairs of factors equated
                // given the matching components are in the same order and there is a matching
                // path to each other factors.
                factorsEquated = getAllFactorsEquated(optMJoin, n_shard_key_components,
                        componentEquated);

                // TODO: This part of the algorithm can be optimized if it ends up being expensive.
                boolean[] is_connected = new boolean[optMJoin.getNumJoinFactors()];
                for (int i = 0; i < optMJoin.getNumJoinFactors(); ++i) {
                    is_connected[i] = false;
                }

                // check the connectivity just like a graph checking in discrete math.
                int count_connected = checkFactorsReachable(factorsEquated, is_connected, non_rep_set_index);

                // The inputs are co-located when every non-replicated factor is reachable from
                // non_rep_set_index through fully matched pairs.
                if (count_connected == non_replicated_factors) {
                    // All factors are reachable
                    needs_redistribution = false;
                    alternateShardKeySets =  TalrotixJoinUtils.getAlternateShardKeySets(join, optMJoin, m_replicated_sets, variablesEquated,
                            n_shard_key_components);
                    // Candidates naming fields beyond the join's output width are dropped, because
                    // they cannot describe the output.
                    removeNonProjectedShardKeys(
                            alternateShardKeySets,
                            join.getRowType().getFieldCount()
                    );
                }
            }
        } else {
            needs_redistribution = false;
        }

        boolean is_left_replicated = true;
        boolean is_right_replicated = true;

        // If the join has two non geographical sets then the join is not co-located, so then check outer joins, left joins and right joins if things were possible to be colocated
        for (int i = 0; i < optMJoin.joinStart.length; ++i) {
            // A side counts as replicated when no non-replicated factor starts inside its field
            // range. A factor starting below leftFieldCount belongs to the left input.
            if (!m_replicated_sets[i] && optMJoin.joinStart[i] < leftFieldCount) {
                is_left_replicated = false;
            }
            if (!m_replicated_sets[i] && optMJoin.joinStart[i] >= leftFieldCount) {
                is_right_replicated = false;
            }
        }

        if (!needs_redistribution) {
            // Even when the inputs are co-located, a replicated preserved side joined to a
            // distributed side needs redistribution. Every shard holds all the preserved rows and
            // would emit the unmatched ones on each shard. Semi and anti joins over a replicated
            // left are handled the same way.
            if (((join.getJoinType() == JoinRelType.FULL) || (join.getJoinType() == JoinRelType.LEFT)) &&
                    is_left_replicated && !is_right_replicated) {
                needs_redistribution = true;
            } else if ((join.getJoinType() == JoinRelType.FULL || join.getJoinType() == JoinRelType.RIGHT) &&
                    !is_left_replicated && is_right_replicated) {
                needs_redistribution = true;
            } else if ((join.isSemiJoin() || join.getJoinType() == JoinRelType.ANTI) &&
                    is_left_replicated && !is_right_replicated) {
                needs_redistribution = true;
            }
        }

        /*
         * For normal joins distribution can always be all partitioned
         * The choice of optimal distribution gets done later based on the costing
         */

        TalrotixPlannerContext plannerContext = (TalrotixPlannerContext) join.getCluster().getPlanner().getContext();
        boolean distributed_joins = plannerContext.getPlannerSettings().isDistributedOpsEnabled();
        boolean join_validations  = plannerContext.getPlannerSettings().isEnableJoinValidation();

        if(needs_redistribution) {
            // This is only an error when join validation is on. Otherwise planning continues, and
            // the strategies that move data yield no plan because buildExchange returns null.
            if (!distributed_joins && join_validations) {
                throw new RuntimeException("Cannot join incompatible tables when distributed operations are disabled (Try KI_HINT_DISTRIBUTED_OPERATIONS)");
            }
        }




        if (needs_redistribution) {
            // Now that we have all the distribution options we should pick out the distribution we have to get the plans
            generateDistributionPlans(
                    call,
                    join,
                    left,
                    right,
                    optMJoin,
                    geographyByFactors
            );

        } else {
            // KEEP_SOURCE_GEOG builds no exchange, so empty key lists and disabled replication do
            // not change the result.
            try {
                // Input partitioning directly matches required distribution on both inputs,
                // so keep the source geography
                Join pJoin = transformJoin(
                           TalrotixJoinUtils.PhysicalJoinMethod.EQUI_JOIN, call, join, left, right,
                           TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG,
                           new ArrayList<>(), new ArrayList<>(), true);

               // EQUI_JOIN was requested, so a non-null result is a TalrotixEquiJoin and the casts
               // below hold.
               if (pJoin != null) {

                  log.debug("query execution plan: " + new JsonBuilder().toJsonString(Arrays.asList(RelOptUtil.toString(pJoin).split("\n"))));
                  ((TalrotixEquiJoin)pJoin).relDistCtxt = alternateShardKeySets;
                  ((TalrotixEquiJoin)pJoin).relDistCtxt.setDerived(true);
                  // A semi join outputs only the left fields, so the distribution context is
                  // rebuilt through an identity projection over pJoin's own row type.
                  if(pJoin.isSemiJoin())
                  {
                    Map<Integer, Integer> fldRefMapping = new HashMap<>();
                    List<RexNode> projects = new ArrayList<>();
                    for(Integer i = 0; i < pJoin.getRowType().getFieldCount(); i++)
                    {
                        fldRefMapping.put(i, i);
                        projects.add(new RexInputRef(i, pJoin.getRowType().getFieldList().get(i).getType()));
                    }
                    boolean allowOutOfOrderShardKeys = false;
                     TalrotixRelDistributionContext newCtxt = TalrotixJoinUtils.getProjectionDistributionContext(
                             ((TalrotixEquiJoin)pJoin).relDistCtxt, projects, null, true, false, fldRefMapping,
                             allowOutOfOrderShardKeys);
                     ((TalrotixEquiJoin)pJoin).relDistCtxt  = newCtxt;
                     ((TalrotixEquiJoin)pJoin).relDistCtxt.setDerived(true);
                  }
                  call.transformTo(pJoin);
               }
            }
            catch (Exception e) {
                // The exception is logged and rethrown unchanged, so the planner still sees the
                // failure.
                log.warn(e.toString());
                throw e;
            }
        }
    }

    /**
     * Remove all the incompatible plans for temporal, pred and track
     * TODO replace by Traitset when we support traitsets.
     *
     * For an as-of predicate join only replicating strategies are kept.
     */
     void removeIncompatiblePlans(final Join join, final TalrotixJoinUtils.PhysicalJoinMethod outputJoinMethod,
                                   final  TalrotixJoinUtils.TableGeography lGeography,
                                   final TalrotixJoinUtils.TableGeography rGeography,
                                   final List<TalrotixJoinUtils.JoinStrategy> allEquivalences) {
         /*
          * Pick only one replicating variant for as-of joins.
          */
         if ((join.getJoinType() == JoinRelType.INNER) && join.getCondition() != null &&
                 TalrotixJoinUtils.containsAsOf(join.getCondition()) &&
                 outputJoinMethod == TalrotixJoinUtils.PhysicalJoinMethod.PREDICATE_JOIN) {

             // 0 stands for the left side and 1 for the right. Only the side owning the minimized
             // field may be replicated.
             int pk_set_index = 0; //left or right is the first or pk_set

             //todo: after migration, convert this to join strategy

             RexCall asofCall = (RexCall) join.getCondition();
             // Expects the condition to be a call whose second operand is a call with the
             // minimized field first.
             RexCall minimizeCall = (RexCall) asofCall.getOperands().get(1);
             RexNode minimizeField = minimizeCall.getOperands().get(0);
             if (minimizeField instanceof RexInputRef) {
                 int field_id = ((RexInputRef) minimizeField).getIndex();
                 // Fields at or past the left width belong to the right input.
                 if (field_id >= join.getLeft().getRowType().getFieldCount()) {
                     pk_set_index = 1;
                 }
             }
             // Keep only the replication of the side holding the minimized field
             Iterator<TalrotixJoinUtils.JoinStrategy> itr = allEquivalences.iterator();
             while(itr.hasNext()) {
                 TalrotixJoinUtils.JoinStrategy currentStrategy = itr.next();
                 if (pk_set_index == 0) {
                     // If left is not a replica remove it from the join strategy.
                     if(currentStrategy != TalrotixJoinUtils.JoinStrategy.LEFT_REPLICATE) {
                         itr.remove();
                     }
                 } else {
                     if(currentStrategy != TalrotixJoinUtils.JoinStrategy.RIGHT_REPLICATE) {
                         itr.remove();
                     }

                 }
             }
             // If filtering removed every strategy, one replication is chosen by geography.
             // Example: left REPLICATE with right SHARD gives RIGHT_REPLICATE, so both sides end
             // up as full copies.
             if (allEquivalences.isEmpty()) {
                 if (lGeography == TalrotixJoinUtils.TableGeography.REPLICATE &&
                         rGeography != TalrotixJoinUtils.TableGeography.REPLICATE) {
                     allEquivalences.add(TalrotixJoinUtils.JoinStrategy.RIGHT_REPLICATE);
                 } else if (rGeography == TalrotixJoinUtils.TableGeography.REPLICATE &&
                         lGeography != TalrotixJoinUtils.TableGeography.REPLICATE) {
                     allEquivalences.add(TalrotixJoinUtils.JoinStrategy.LEFT_REPLICATE);
                 } else if (rGeography == TalrotixJoinUtils.TableGeography.RANDOM &&
                         lGeography == TalrotixJoinUtils.TableGeography.RANDOM) {
                     allEquivalences.add(TalrotixJoinUtils.JoinStrategy.LEFT_REPLICATE);
                 } else {
                     allEquivalences.add(TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_REPLICATE);
                 }
             }
         }

        // For track inputs, every strategy that would replicate a track side is dropped. If none
        // is left, planning fails.
        boolean leftIsTrack = EndpointOpUtil.isTrackType(join.getLeft().getRowType());
        boolean rightIsTrack = EndpointOpUtil.isTrackType(join.getRight().getRowType());
        if (!leftIsTrack && !rightIsTrack) {
            return;
        }
        /* A track input cannot be replicated, so drop every strategy
         * that replicates a track side.
         */
        Iterator<TalrotixJoinUtils.JoinStrategy> itr = allEquivalences.iterator();
        while (itr.hasNext()) {
            TalrotixJoinUtils.JoinStrategy currentStrategy = itr.next();
            if (((currentStrategy == TalrotixJoinUtils.JoinStrategy.LEFT_REPLICATE
                    || currentStrategy == TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_REPLICATE) && leftIsTrack)
                    || ((currentStrategy == TalrotixJoinUtils.JoinStrategy.RIGHT_REPLICATE
                    || currentStrategy == TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_REPLICATE) && rightIsTrack)) {
                itr.remove();
            }
        }
        if (allEquivalences.isEmpty() && (leftIsTrack || rightIsTrack)) {
            throw new RuntimeException("Cannot replicate a track table");
        }

     }

    /**
     * Emits one plan per strategy that transformJoin can build and, for equality joins, the
     * predicate join variants as well. Costing picks among them.
     */
    void generateDistributionPlans(final RelOptRuleCall call,
                                   final Join join,
                                   final RelNode left,
                                   final RelNode right,
                                   final LoptMultiJoin optMJoin,
                                   final Map<Integer, List<RelDistribution>> geographyByFactors)
    {
        try {
            List<Integer> leftKeys = Lists.newArrayList();
            List<Integer> rightKeys = Lists.newArrayList();
            List<Boolean> filterNulls = Lists.newArrayList();
            MutableInt lDistIndex = new MutableInt(-1);
            MutableInt rDistIndex = new MutableInt(-1);
            // Check I have a shard Join.
            TalrotixJoinUtils.JoinCategory category =
                    TalrotixJoinUtils.getJoinCategory(optMJoin, join, geographyByFactors, left, right,
                            join.getCondition(), leftKeys, rightKeys, filterNulls);
            // Without key pairs the join cannot run as an equi join.
            if (leftKeys.isEmpty() || rightKeys.isEmpty()) {
                category = TalrotixJoinUtils.JoinCategory.INEQUALITY;
            }

            Map<Integer, Integer> leftMap  = TalrotixJoinUtils.getProjectFieldMap(optMJoin, geographyByFactors, left, 0);
            // The right map is built with the left width as offset, so it matches right keys
            // numbered after the left fields.
            Map<Integer, Integer> rightMap = TalrotixJoinUtils.getProjectFieldMap(optMJoin, geographyByFactors, right, left.getRowType().getFieldCount());

            log.debug(" new left fieldMap: " + leftMap.toString());
            log.debug(" new right fieldMap: " + rightMap.toString());

            // A key is replaced only when the map gives a different field for it. Keys missing
            // from the map stay as they are.
            for(int i = 0; i < leftKeys.size() && !leftMap.isEmpty(); i++)
            {
                Integer key = leftKeys.get(i);
                Integer newKey = leftMap.get(key);
                if(key != null && newKey != null && key.intValue() != newKey.intValue())
                {
                    leftKeys.set(i, newKey);
                }
            }
            for(int i = 0; i < rightKeys.size() && !rightMap.isEmpty(); i++)
            {
                Integer key    = rightKeys.get(i);
                Integer newKey = rightMap.get(key);
                if(key != null && newKey != null && key.intValue() != newKey.intValue())
                {
                    rightKeys.set(i, newKey);
                }
            }


            List<RelDistribution> leftDistributions = TalrotixJoinUtils.flattenRelDistributionCtxDists(left, false);
            List<RelDistribution> rightDistributions = TalrotixJoinUtils.flattenRelDistributionCtxDists(right, false);
            List<Integer> leftShardKeys = new ArrayList<>();
            List<Integer> rightShardKeys = new ArrayList<>();
            // leftShardKeys and rightShardKeys, not the join keys, are what the exchanges below
            // hash on.
            Pair<TalrotixJoinUtils.TableGeography, TalrotixJoinUtils.TableGeography> dists = getGeographies(leftDistributions,
                    lDistIndex, leftKeys, rightDistributions, rDistIndex, rightKeys, leftShardKeys, rightShardKeys);

            TalrotixJoinUtils.TableGeography lGeography = dists.left;
            TalrotixJoinUtils.TableGeography rGeography = dists.right;

            // logging information
            if ((lGeography == TalrotixJoinUtils.TableGeography.SHARD && rGeography != TalrotixJoinUtils.TableGeography.SHARD) ||
                    ((lGeography != TalrotixJoinUtils.TableGeography.SHARD && rGeography == TalrotixJoinUtils.TableGeography.SHARD))) {
                log.debug(" one is shard and other is not.");
            }

            if (leftShardKeys.size() != rightShardKeys.size()) {
                log.debug("mismatched shard key components.");
            }

            TalrotixPlannerContext plannerContext = (TalrotixPlannerContext) join.getCluster().getPlanner().getContext();
            boolean distributed_joins = plannerContext.getPlannerSettings().isDistributedOpsEnabled();
            boolean disableReplication = plannerContext.getPlannerSettings().isDisableReplication();

            /* A side is pinned when it is replicated and computes or carries
             * the record id; strategies that would move it are rejected.
             */
            boolean pinLeft = lGeography == TalrotixJoinUtils.TableGeography.REPLICATE
                    && (TalrotixJoinUtils.computesRecordId(left) || TalrotixJoinUtils.carriesRecordId(left));
            boolean pinRight = rGeography == TalrotixJoinUtils.TableGeography.REPLICATE
                    && (TalrotixJoinUtils.computesRecordId(right) || TalrotixJoinUtils.carriesRecordId(right));
            if (pinLeft || pinRight) {
                disableReplication = false; // pinned sides are filtered per strategy in transformJoin
            }

            List<TalrotixJoinUtils.JoinStrategy> allEquivalences = TalrotixJoinUtils.getAllJoinStrategies(lGeography, rGeography,
                    join.getJoinType(), category, plannerContext.getPlannerSettings().isCostOptEnabled(), disableReplication,
                    pinLeft, pinRight);

            /*
            Non-equality joins are planned as predicate joins.
            */
            TalrotixJoinUtils.PhysicalJoinMethod outputJoinMethod = TalrotixJoinUtils.PhysicalJoinMethod.EQUI_JOIN;
            // Non-equality joins run as predicate joins. disableReplication is cleared after the
            // strategy list was built, so it only lifts the replication checks in transformJoin.
            if(category != TalrotixJoinUtils.JoinCategory.EQUALITY) {
                outputJoinMethod = TalrotixJoinUtils.PhysicalJoinMethod.PREDICATE_JOIN;
                disableReplication = false;
            }

            removeIncompatiblePlans(join, outputJoinMethod, lGeography, rGeography, allEquivalences);

            // If the join plan is incompatible
            if (!distributed_joins && !isJoinCompatible(allEquivalences)) {
                // No strategy keeps the source geography while data cannot move. Under validation
                // this fails; otherwise the join is emitted with its inputs left as they are.
                if (plannerContext.getPlannerSettings().isEnableJoinValidation()) {
                    log.error("Join tables, left:" + left
                            + "  right:" + right.toString() +
                            " join:" + join.getJoinType() + " goegraphies:" + lGeography + "/" + rGeography);

                    throw new RuntimeException("Cannot join incompatible tables when distributed operations are disabled (Try KI_HINT_DISTRIBUTED_OPERATIONS)");
                } else {
                    // Apart from changing the plan. nothing else needs to be done.
                    //Use the default left,right hash partition keys.
                    if (outputJoinMethod == TalrotixJoinUtils.PhysicalJoinMethod.EQUI_JOIN) {
                        call.transformTo(new TalrotixEquiJoin(join.getCluster(),
                                join.getTraitSet(), left, right, join.getCondition(),
                                join.getVariablesSet(), join.getJoinType()));

                    } else if (outputJoinMethod == TalrotixJoinUtils.PhysicalJoinMethod.PREDICATE_JOIN) {

                        call.transformTo(new TalrotixPredicateJoin(join.getCluster(),
                                join.getTraitSet(), left, right,
                                join.getCondition(), join.getVariablesSet(), join.getJoinType()));
                    }
                }
            }


            // With distributed operations off, every strategy that moves a side returns null here,
            // so only KEEP_SOURCE_GEOG can produce a plan.
            for (int i = 0; i < allEquivalences.size(); ++i) {
                TalrotixJoinUtils.JoinStrategy desiredGeog = allEquivalences.get(i);
                Join pJoin = transformJoin(outputJoinMethod, call, join, left,
                        right, desiredGeog, leftShardKeys, rightShardKeys, disableReplication, pinLeft, pinRight);

                if(pJoin != null) {
                    log.debug("query execution plan: " + new JsonBuilder().toJsonString(Arrays.asList(RelOptUtil.toString(pJoin).split("\n"))));
                    call.transformTo(pJoin);
                }

            }

            //check if Pred join is possible.
            if(category == TalrotixJoinUtils.JoinCategory.EQUALITY) {
                    // An equality join can also run as a predicate join, so those strategies are
                    // offered as well.
                    allEquivalences = TalrotixJoinUtils.getAllEquiPredJoinStrategies(lGeography, rGeography,
                            join.getJoinType(), plannerContext.getPlannerSettings().isCostOptEnabled(),
                            pinLeft, pinRight);

                for (int i = 0; i < allEquivalences.size(); ++i) {
                    TalrotixJoinUtils.JoinStrategy desiredGeog = allEquivalences.get(i);
                    Join pJoin = transformJoin(TalrotixJoinUtils.PhysicalJoinMethod.PREDICATE_JOIN,
                            call, join, left, right, desiredGeog, leftShardKeys,
                            rightShardKeys, disableReplication, pinLeft, pinRight);
                    if (pJoin != null) {
                        log.debug("query execution plan: " + new JsonBuilder().toJsonString(Arrays.asList(RelOptUtil.toString(pJoin).split("\n"))));
                        call.transformTo(pJoin);
                    }
                }
            }
        }
        catch(Exception e) {
            log.warn(e.toString());
            throw e;
        }
    }
    /**
     * <code>onMatch</code> method of the instance.
     *
     * @see RelOptRuleCall#transformTo(RelNode)
     * @see RelOptRule#convert(RelNode, org.apache.calcite.plan.RelTraitSet)
     * @param call called on a suitable match
     */
    public void onMatch(final RelOptRuleCall call) {
        generatePlans(call);
    }

    /**
     * Drops hash candidates that name a field at or beyond projectedFieldCount, in this context
     * and in all source contexts. Example: a width of 6 drops hash [2,7] and keeps hash [1,4].
     * Non-hash candidates stay. A null context is ignored.
     */
    private static void removeNonProjectedShardKeys(
            final TalrotixRelDistributionContext distributionContext,
            final int projectedFieldCount) {
        if (distributionContext == null) {
            return;
        }
        distributionContext.getCandidateShardKeyList().removeIf(distribution ->
                distribution.getType() == RelDistribution.Type.HASH_DISTRIBUTED
                        && distribution.getKeys().stream().anyMatch(key -> key >= projectedFieldCount)
        );

        // Recursively process source distribution contexts
        for (TalrotixRelDistributionContext sourceDist : distributionContext.getSourceDists()) {
            removeNonProjectedShardKeys(sourceDist, projectedFieldCount);
        }
    }

}
// End TalrotixJoinPlanRule.java
