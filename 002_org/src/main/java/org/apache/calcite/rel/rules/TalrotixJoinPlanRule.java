/*
 * Plans how a join is executed across distributed data. It turns one logical join into physical
 * equi-join or predicate-join alternatives and inserts hash or broadcast exchanges where the
 * inputs do not already line up. onMatch hands each match to generatePlans. That method flattens
 * the join tree into a multi-join, records each factor's distributions, and tests whether equality
 * filters on shard-key components connect every non-replicated factor. If they do, it registers a
 * single equi-join that keeps the inputs as they are. Otherwise generateDistributionPlans
 * classifies both inputs with getGeographies, prunes the candidate strategies with
 * removeIncompatiblePlans, and registers one join per strategy through transformJoin, which places
 * exchanges built by buildExchange under the inputs.
 */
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
import org.apache.calcite.rel.RelDistribution.Type;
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
import org.apache.calcite.rel.rules.TalrotixJoinUtils.JoinCategory;
import org.apache.calcite.rel.rules.TalrotixJoinUtils.JoinStrategy;
import org.apache.calcite.rel.rules.TalrotixJoinUtils.PhysicalJoinMethod;
import org.apache.calcite.rel.rules.TalrotixJoinUtils.TableGeography;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.JsonBuilder;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.mapping.MappingType;
import org.apache.calcite.util.mapping.Mappings;
import org.apache.commons.lang3.mutable.MutableInt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The rule keeps no instance fields. All per-call state lives in locals and parameters, so the
 * single INSTANCE can serve every match the planner makes.
 */
public class TalrotixJoinPlanRule extends RelOptRule {

   /**
    * The operand tree matches a join node with two arbitrary inputs. generatePlans reads
    * call.rel(0), rel(1) and rel(2) as join, left input and right input, and relies on this order.
    */
   public static final RelOptRule INSTANCE = new TalrotixJoinPlanRule("TalrotixJoinPlanRule",
         operand (TalrotixJoin.class, operand(RelNode.class, any()), operand (RelNode.class, any())));

   /**
    * Debug output traces the shard-key index lists and every plan this rule registers. Warnings
    * record exceptions before they are rethrown.
    */
   final static Logger log = LoggerFactory.getLogger(TalrotixJoinPlanRule.class);

   /**
    * The constructor is private, so the only rule this class creates is INSTANCE.
    */
   private TalrotixJoinPlanRule(final String name, final RelOptRuleOperand operand)
   {
        super(operand, name);
   }

   /**
    * Wraps relNode in an identity projection converted to the target convention. transformJoin
    * uses it for asof conditions whenever an input is itself a Join. Each field stays in its
    * position, so the join condition's field references remain valid.
    */
   private RelNode asofProject(final RelOptRuleCall call, final RelNode relNode)
   {
        RelBuilder relBuilder = call.builder();

        // A bijection mapping of n sources onto n targets begins as the identity.
        // relBuilder.fields(mapping) therefore selects every field in its original order; with 3
        // fields that is $0, $1, $2.
        final Integer fldCount = relNode.getRowType().getFieldList().size();
        final Mappings.TargetMapping mapping =
            Mappings.create(MappingType.BIJECTION,
                fldCount,
                fldCount);
        // Push into the builder
        relBuilder.push(relNode);
        //build the project with the target mapping.
        relBuilder.project(relBuilder.fields(mapping), ImmutableList.of(), true);

        // The project call passes force=true, so the builder keeps even an identity projection
        // instead of returning the input unchanged. That is why the cast to LogicalProject holds
        // here.
        final LogicalProject tmpProject = (LogicalProject)relBuilder.build();
        // The project's input is the node that was pushed. Its cluster and trait set (with the
        // convention replaced) seed the new physical project.
        final RelNode child = (RelNode)tmpProject.getInput(0);
        // Rebuilds the logical project as a target-convention project. Its input is converted to
        // that convention through RelOptRule.convert, and the expressions and row type are copied
        // unchanged.
        return new TalrotixProject(child.getCluster(),
            child.getTraitSet().replace(TalrotixConvention.INSTANCE),
            convert(tmpProject.getInput(0),
                tmpProject.getInput(0).getTraitSet().replace(TalrotixConvention.INSTANCE)),
            ((LogicalProject)tmpProject).getProjects(),
            ((LogicalProject)tmpProject).getRowType());
   }

   /**
    * Returns a node that redistributes child according to distribution, or null when distributed
    * operations are disabled. transformJoin treats null as "no plan for this strategy". keys are
    * this side's join columns and otherKeys the opposite side's, which are only compared to detect
    * permutations. For hash distributions with descending keys, it either sorts the hash keys or,
    * when the two sides are permuted differently, surrounds the exchange with a reordering project
    * below and a restoring project above.
    */
   private RelNode buildExchange(final RelOptRuleCall call,
      final RelNode child,
      final RelDistribution distribution,
      final List<Integer> keys,
      final List<Integer> otherKeys)
   {
      //Exchanges are only built when distributed operations are enabled.
      final TalrotixPlannerContext plannerContext =
             (TalrotixPlannerContext)child.getCluster().getPlanner().getContext();
      // The setting is read from the planner context on every call, so no exchange is built for
      // any strategy when the setting is off.
      final boolean distributed_joins = plannerContext.getPlannerSettings().isDistributedOpsEnabled();

      // Returning null instead of child makes transformJoin discard the whole strategy, not just
      // this side.
      if(!distributed_joins)
         return null;

      //Identity mapping over the child's fields.
      final int fldCount = child.getRowType().getFieldCount();
      // Starts as the identity mapping and is changed only on the reordering-project path below.
      // The top project later uses its inverse.
      final Mappings.TargetMapping mapping =
            Mappings.create(MappingType.BIJECTION,
                  fldCount,
                  fldCount);
      // The flag is raised only for hash distributions whose key order cannot be fixed by sorting.
      // It controls both the bottom and the top project.
      boolean createExchangeWithProjects = false;
      RelNode bottomProject = child;
      RelNode topProject = null;
      // Unless a branch below changes them, the exchange uses the requested distribution and key
      // list exactly as given.
      RelDistribution exchangeDistribution = distribution;
      List<Integer> exchangeKeys = keys;
      // Ascending copy of keys. It becomes the hash key list when sorting is enough, and it
      // supplies the target positions on the projection path.
      List<Integer> sortedKeys = new ArrayList<Integer>(keys);
      List<String> newFieldList = new ArrayList(child.getRowType().getFieldNames());
      sortedKeys.sort(Comparator.naturalOrder());
      // Only hash distributions are examined. Broadcast requests go straight to the exchange with
      // no key handling.
      if(distribution.getType() == Type.HASH_DISTRIBUTED) {
         //hashed distribution, check if it needs to be pushed via bottom and top projects.
         final List<Pair<Integer, Integer>> mapKeys = new ArrayList();
         final List<Pair<Integer, Integer>> mapOtherKeys = new ArrayList();
         for (int i = 0; i < keys.size(); i++)
            mapKeys.add(new Pair(keys.get(i), i));
         for (int i = 0; i < otherKeys.size(); i++)
            mapOtherKeys.add(new Pair(otherKeys.get(i), i));
         mapKeys.sort(Comparator.naturalOrder());
         mapOtherKeys.sort(Comparator.naturalOrder());
         boolean outOfOrderKeys = false;
         // Descending neighbours mark the keys as out of order. Equal neighbours do not, so [3,3]
         // leaves everything unchanged.
         for (int i = 1; i < keys.size(); i++) {
            if (keys.get(i) < keys.get(i - 1)) {
               outOfOrderKeys = true;
               break;
            }
         }
         if (outOfOrderKeys) { //keys are out of order. We need to apply the bottom project.
            // Check if they are of the same permutation as the other.
            boolean samePermutation = mapKeys.size() == mapOtherKeys.size();
            if(samePermutation)
               for(int i = 0; i < mapKeys.size(); i++) {
                  // Compares rank orders. Left keys [5,2] and right keys [7,3] both give [1,0],
                  // which is the same permutation. Right keys [3,7] give [0,1], which differs and
                  // triggers the projections.
                  if(!Objects.equals(mapKeys.get(i).right, mapOtherKeys.get(i).right)) {
                     createExchangeWithProjects = true;
                     samePermutation = false;
                     break;
                  }
               }
            else
               createExchangeWithProjects = true;
            // When both sides are permuted alike, sorting both key lists keeps the same column
            // pairs matched. Hashing on the sorted keys then needs no projection. Keys [5,2]
            // become hash(2,5).
            if(samePermutation) {
               exchangeKeys = sortedKeys;
               exchangeDistribution = RelDistributions.hash(sortedKeys);
            }
         }
      }
      // Projection path. The bottom project places input field keys[i] at output position
      // sortedKeys[i]. For keys [5,2] that swaps fields 2 and 5. The exchange above it keeps the
      // original distribution and key list.
      if(createExchangeWithProjects) {// only for HASH distributions
         // Move the keys down as subquery, the move the keys out of order if that's the case for the key order.
         // b/c this project is out of order with the parent column order, the fieldnames are a problem
         // we need to change the fieldnames to whatever they originally were.  So if we were table.x, y, rename y to x
         final RelBuilder relBuilder = call.builder();
         for (int i = 0; i < keys.size(); i++) {
            // Mapping source sortedKeys[i] to target keys[i] makes output position sortedKeys[i]
            // read input field keys[i].
            mapping.set(sortedKeys.get(i), keys.get(i));  // make out of order and in-order mapping
            newFieldList.set(sortedKeys.get(i), child.getRowType().getFieldNames().get(keys.get(i)));  // rename existing names in correct order.
         }
         //Push into the builder
         relBuilder.push(child);
         //build the project with the target mapping.
         relBuilder.project(relBuilder.fields(mapping), ImmutableList.of(), true);
         // Forcing the projection (third argument true) guarantees the builder returns a
         // LogicalProject for this cast.
         final LogicalProject tmpProject = (LogicalProject)relBuilder.build();

         // The bottom project is rebuilt in the target convention over the converted child. The
         // exchange is then built on top of it.
         bottomProject = new TalrotixProject(child.getCluster(),
               child.getTraitSet().replace(TalrotixConvention.INSTANCE),
               convert(tmpProject.getInput(),
                     tmpProject.getInput().getTraitSet().replace(TalrotixConvention.INSTANCE)),
               ((LogicalProject) tmpProject).getProjects(),
               ((LogicalProject) tmpProject).getRowType());
      }

      // always create the exchange, on top of the bottom project if there is one
      topProject = TalrotixExchange.create(bottomProject,
            exchangeDistribution,
            exchangeKeys);

      // The top project applies the inverse mapping, so every field returns to the position it had
      // in child. The join above sees the original column order: in the [5,2] example, fields 2
      // and 5 are swapped back.
      if(createExchangeWithProjects) {
         final RelBuilder relBuilder = call.builder();
         // Push into the builder
         relBuilder.push(topProject);
         //build the project with the inverse of the target mapping.
         relBuilder.project(relBuilder.fields(mapping.inverse()));
         final LogicalProject tmpProject = (LogicalProject) relBuilder.build();
         // The input converted here is the exchange, so the final shape is project, exchange,
         // project, child.
         topProject = new TalrotixProject(child.getCluster(),
               child.getTraitSet().replace(TalrotixConvention.INSTANCE),
               convert(tmpProject.getInput(),
                     tmpProject.getInput().getTraitSet().replace(TalrotixConvention.INSTANCE)),
               ((LogicalProject) tmpProject).getProjects(),
               ((LogicalProject) tmpProject).getRowType());
      }
      // Returns the exchange, or the top project above it. Whenever this point is reached a new
      // node is returned, never child itself.
      return topProject;
   }

   /**
    * Builds one physical join for one strategy. Reshard strategies hash the chosen side or sides
    * on their shard keys, replicate strategies broadcast them, and KEEP_SOURCE_GEOG leaves the
    * inputs alone. It returns null when a replicate strategy is requested while replication is
    * disabled, when an input could not be produced, or when the method is neither equi nor
    * predicate. Callers register only non-null results.
    */
   private Join transformJoin(final PhysicalJoinMethod physicalJoin,
                              final RelOptRuleCall call,
                              final Join join,
                              final RelNode left,
                              final RelNode right,
                              final JoinStrategy desiredGeog,
                              final List<Integer> leftKeys,
                              final List<Integer> rightKeys,
                              final boolean disableReplication)
   {
      // Both inputs start unchanged. KEEP_SOURCE_GEOG and any unlisted strategy fall through the
      // switch with these values.
      RelNode lNode = left;
      RelNode rNode = right;
      switch(desiredGeog)
      {
      // Each exchange receives the opposite side's keys as otherKeys, so buildExchange can compare
      // the two key permutations.
      case LEFT_RESHARD:
         lNode = buildExchange(call, left, RelDistributions.hash(leftKeys), leftKeys, rightKeys);
         break;
      case LEFT_REPLICATE:
         // Replication is refused before any exchange is built, so a disabled replicate strategy
         // produces no plan.
         if (disableReplication)
            return null;
         lNode = buildExchange(call, left, RelDistributions.BROADCAST_DISTRIBUTED, leftKeys, rightKeys);
         break;
      case LEFT_RIGHT_RESHARD:
         lNode = buildExchange(call, left, RelDistributions.hash(leftKeys), leftKeys, rightKeys);
         rNode = buildExchange(call, right, RelDistributions.hash(rightKeys), rightKeys, leftKeys);
         break;
      case RIGHT_RESHARD:
         rNode = buildExchange(call, right, RelDistributions.hash(rightKeys), rightKeys, leftKeys);
         break;
      case RIGHT_REPLICATE:
         if (disableReplication)
            return null;
         rNode = buildExchange(call, right, RelDistributions.BROADCAST_DISTRIBUTED, rightKeys, leftKeys);
         break;
      case LEFT_RIGHT_REPLICATE:
         if (disableReplication)
            return null;
         lNode = buildExchange(call, left, RelDistributions.BROADCAST_DISTRIBUTED, leftKeys, rightKeys);
         rNode = buildExchange(call, right, RelDistributions.BROADCAST_DISTRIBUTED, rightKeys, leftKeys);
         break;
      case KEEP_SOURCE_GEOG:
      default:
         break;
      }
      // Add project for asof if necessary
      if(TalrotixJoinUtils.containsAsOf(join.getCondition()))
      {
         // lNode is null here only when buildExchange declined to build an exchange. For an asof
         // condition an input that is already a Join is then used as it stands. Any other input
         // stays null and the strategy is dropped below.
         if(lNode == null)
         {
         // We have a left node to use that may be a prior join - check
         if(left instanceof Join)
         {
               lNode = left;
         }
         }
         if(rNode == null)
         {
         // We have a right node to use that may be a prior join - check
         if(right instanceof Join)
         {
               rNode = right;
         }
         }
        // Every Join input of an asof join gets an identity projection in the target convention
        // between it and the new join.
        if (lNode instanceof Join)
           lNode = asofProject(call, lNode);
        if (rNode instanceof Join)
           rNode = asofProject(call, rNode);
      }
      // A missing side means this strategy could not be realised, for example because distributed
      // operations are off.
      if (lNode == null || rNode == null) {
         return null;
      }

      // Both physical forms copy the cluster, traits, condition, correlation variables and join
      // type from the logical join. Only the inputs differ.
      if(physicalJoin == PhysicalJoinMethod.EQUI_JOIN)
      {
         return new TalrotixEquiJoin(join.getCluster(),
                  join.getTraitSet(),
                  lNode,
                  rNode,
                  join.getCondition(),
                  join.getVariablesSet(),
                  join.getJoinType());
      }
      else if(physicalJoin == PhysicalJoinMethod.PREDICATE_JOIN)
      {
         return new TalrotixPredicateJoin(join.getCluster(),
               join.getTraitSet(),
               lNode,
               rNode,
               join.getCondition(),
               join.getVariablesSet(),
               join.getJoinType());
      }
      // Reached only for a join method other than the two handled above.
      return null;
   }

   /**
    * Accepts every match. All screening of plans happens inside onMatch.
    */
   @Override
   public boolean matches(RelOptRuleCall call)
   {
      //TODO: Check that if the input is a project. Then it is not a identity project.
      return true;
   }

   /**
    * Looks up sourceKeys at each index in turn and skips indexes past the end. With source [4,7,9]
    * and indexes [2,0,5] the result is [9,4]. getGeographies passes uniqKeysMatchingLeftRight,
    * whose entries were filtered to exclude -1.
    */
   private List<Integer>  getIndexedList(List<Integer> sourceKeys, List<Integer> indexes) {
      List<Integer> outList = new ArrayList<Integer>();
      for(int i = 0; i < indexes.size(); ++i) {
         int x = indexes.get(i);
         if ( sourceKeys.size() > x ) {
            outList.add(sourceKeys.get(x));
         }
      }
      return outList;
   }

   /**
    * Entry i of inMatchingShardKeyIndexes is a target position, or -1 to skip. inKeys[i] is placed
    * at that position, and the values are returned in ascending position order without duplicates.
    * With positions [1,0,-1] and keys [8,3,6] the map is {1→8, 0→3} and the result is [3,8].
    */
   private List<Integer> gatherKeys(List<Integer> inMatchingShardKeyIndexes, List<Integer> inKeys) {
      Map<Integer, Integer> source2source =  new HashMap<Integer, Integer>();
      Map<Integer, Integer> source2Target =  new HashMap<Integer, Integer>();

      for(int i =0; i < inMatchingShardKeyIndexes.size(); ++i)
      {
         if(inMatchingShardKeyIndexes.get(i) != -1)
         {
            source2source.put(i, inMatchingShardKeyIndexes.get(i));
            // A later entry that names the same position overwrites an earlier one, so only the
            // last key for a position survives.
            source2Target.put(inMatchingShardKeyIndexes.get(i),
                              inKeys.get(i));
         }
      }
      //Ensure ordering.
      List<Integer> outList = new ArrayList<Integer>();
      // Only positions below the list's length are read back, so a position at or beyond that
      // length is dropped from the result.
      for(int i =0; i< inMatchingShardKeyIndexes.size(); ++i)
      {
         if(source2Target.containsKey(i)) {
            int inKey = source2Target.get(i);
            // Skips a key already emitted, so a column that appears twice is returned once.
            if(!outList.contains(inKey))
               outList.add(inKey);
         }
      }
      return outList;
   }

   /**
    * True when a strategy keeping both inputs' current placement is still a candidate, so the join
    * can run without any exchange. An empty list gives false.
    */
   private boolean isJoinCompatible(List<JoinStrategy> allEquivalences) {
      for(JoinStrategy strat : allEquivalences)
         if(strat == JoinStrategy.KEEP_SOURCE_GEOG)
            return true;
      return false;
   }


   /**
    * Classifies the two inputs for generateDistributionPlans. The outcome is SHARD/SHARD when the
    * join keys cover both shard keys at matching positions. Otherwise one side stays SHARD while
    * the other gets keys lined up with it, or both become RANDOM or REPLICATE. The shard keys to
    * hash on are appended to leftShardKeys and rightShardKeys, which the caller passes in empty.
    * lDistIndex and rDistIndex identify the chosen distribution, and -1 means none.
    */
   private Pair<TableGeography,TableGeography> getGeographies(List<RelDistribution> leftDistributions,
         MutableInt lDistIndex,
         List<Integer> leftKeys,
         List<RelDistribution> rightDistributions,
         MutableInt rDistIndex,
         List<Integer> rightKeys,
         List<Integer> leftShardKeys,
         List<Integer> rightShardKeys) {
      TableGeography lGeography = TalrotixJoinUtils.getTableGeography2(leftDistributions, leftKeys, lDistIndex);
      TableGeography rGeography = TalrotixJoinUtils.getTableGeography2(rightDistributions,rightKeys, rDistIndex);
      List<Integer> tmpLeftShardKeys = new ArrayList<Integer>();
      List<Integer> leftShardKeyIndices = new ArrayList<Integer>();
      List<Integer> tmpRightShardKeys = new ArrayList<Integer>();
      List<Integer> rightShardKeyIndices = new ArrayList<Integer>();

      List<Integer> shardKeysMatchingLeftRight = new ArrayList<Integer>();
      // Only a hash-distributed choice contributes shard keys. A broadcast choice or no choice
      // leaves the temporary shard key list empty.
      if ( lDistIndex.getValue() != -1 && leftDistributions.get(lDistIndex.getValue()).getType() == Type.HASH_DISTRIBUTED)
      {
         tmpLeftShardKeys.addAll(leftDistributions.get(lDistIndex.getValue()).getKeys());
      }
      if ( rDistIndex.getValue() != -1 && rightDistributions.get(rDistIndex.getValue()).getType() == Type.HASH_DISTRIBUTED )
      {
         tmpRightShardKeys.addAll(rightDistributions.get(rDistIndex.getValue()).getKeys());
      }

      // left side:
      for (int i=0; i<leftKeys.size(); ++i) {
         Integer leftFieldId = leftKeys.get(i);
         int x = tmpLeftShardKeys.indexOf(leftFieldId);
         leftShardKeyIndices.add(x);
      }
      log.debug("leftShardKeyIndices: " + leftShardKeyIndices);

      // right side:
      for (int i=0; i<rightKeys.size(); ++i ) {
         Integer rightFieldId = rightKeys.get(i);
         int x = tmpRightShardKeys.indexOf(rightFieldId);
         rightShardKeyIndices.add(x);
         }
      log.debug("rightShardKeyIndices: " + rightShardKeyIndices);

      // let's filter out the invalid entries if shard keyIndices are -1
      for (int i=0; i<leftKeys.size(); ++i)
      {
         int leftShardIndex = leftShardKeyIndices.get(i);
         int rightShardIndex = rightShardKeyIndices.get(i);
         if ( leftShardIndex == rightShardIndex && leftShardIndex != -1) {
            shardKeysMatchingLeftRight.add(leftShardIndex);
         }
      }
      log.debug("shardKeysMatchingLeftRight: " + shardKeysMatchingLeftRight);

      Set<Integer> shardKeyMatchingSet = new HashSet<Integer>(shardKeysMatchingLeftRight);
      // All shard positions on both sides must be matched, and the set must be non-empty. With
      // two-column shard keys on both sides and matches [1,0], the set {0,1} has size 2, both
      // sides stay SHARD, and their full shard keys are used. Two unsharded inputs never reach
      // this return.
      if (!shardKeyMatchingSet.isEmpty() && shardKeyMatchingSet.size() == tmpLeftShardKeys.size() &&
            shardKeyMatchingSet.size() == tmpRightShardKeys.size() )
      {
         // shards matches both left and right.. let's make the geographies as SHARD.. no re-sharding necessary.
         // store the shard keys
         leftShardKeys.addAll(tmpLeftShardKeys);
         rightShardKeys.addAll(tmpRightShardKeys);
         log.debug("SHARD_SHARD: left_shard_keys: " + leftShardKeys);
         log.debug("SHARD_SHARD: right_shard_keys: " + rightShardKeys);
         return new Pair(TableGeography.SHARD, TableGeography.SHARD);
      }

      // Let's find unique keys matching between the sources.
      List<Integer> uniqKeysMatchingLeftRight = new ArrayList<Integer>();
      List<Integer> leftUniqKeyIndices = new ArrayList<Integer>();
      List<Integer> rightUniqKeyIndices = new ArrayList<Integer>();
      List<Integer> leftUniqKeys = new ArrayList<Integer>();
      for(int i = 0; i < leftKeys.size(); ++i) {
         if( !leftUniqKeys.contains(leftKeys.get(i)))
         leftUniqKeys.add(leftKeys.get(i));
      }
      List<Integer> rightUniqKeys = new ArrayList<Integer>();
      for(int i = 0; i < rightKeys.size(); ++i) {
         if( !rightUniqKeys.contains(rightKeys.get(i)))
            rightUniqKeys.add(rightKeys.get(i));
      }

      // left side:
      for (int i=0; i<leftKeys.size(); ++i) {
         Integer leftFieldId = leftKeys.get(i);
         int x = leftUniqKeys.indexOf(leftFieldId);
         leftUniqKeyIndices.add(x);
      }

      // right side:
      for (int i=0; i<rightKeys.size(); ++i ) {
         Integer rightFieldId = rightKeys.get(i);
         int x = rightUniqKeys.indexOf(rightFieldId);
         rightUniqKeyIndices.add(x);
      }

      // let's filter out the invalid entries if uniq keyIndices are -1
      for (int i=0; i<leftKeys.size(); ++i)
      {
         int leftUniqIndex = leftUniqKeyIndices.get(i);
         int rightUniqIndex = rightUniqKeyIndices.get(i);
         if ( leftUniqIndex == rightUniqIndex && leftUniqIndex != -1) {
            uniqKeysMatchingLeftRight.add(leftUniqIndex);
         }
      }
      TableGeography tmpLGeography = lGeography;
      TableGeography tmpRGeography = rGeography;
      // lowering this down with reorderd fieldids
      List<Integer> gatheredLeftKeys = gatherKeys(uniqKeysMatchingLeftRight,leftKeys);
      List<Integer> gatheredRightKeys = gatherKeys(uniqKeysMatchingLeftRight,rightKeys);

      // The left shard key is covered by the consistently paired left keys. The right keys are
      // then reordered to line up with the left shard key. For left shard [4,1], left join keys
      // [1,4] and right join keys [9,2], the indices [1,0] give [2,9], so hashing the right side
      // on (2,9) aligns with the left.
      if (!tmpLeftShardKeys.isEmpty() && gatheredLeftKeys.containsAll(tmpLeftShardKeys) )
      { //source 1 is shard .. proceed to adjust source 2 keys
         List<Integer> proposedRightShardKeys = gatherKeys(leftShardKeyIndices,rightKeys);
         // The reordered right keys must cover every left shard position. Otherwise the left side
         // cannot stay SHARD and both sides fall back to the paired unique keys.
         if( proposedRightShardKeys.size() == tmpLeftShardKeys.size()) {
            tmpLGeography = TableGeography.SHARD;
            leftShardKeys.addAll(tmpLeftShardKeys);
            // The side being aligned becomes RANDOM so it can be resharded, unless it is already
            // replicated.
            if(rGeography != TableGeography.REPLICATE)
               tmpRGeography = TableGeography.RANDOM;
            else
               tmpRGeography = TableGeography.REPLICATE;
            rightShardKeys.addAll(proposedRightShardKeys);
         } else {
            // Here the left side keeps REPLICATE if it had it, while the right side is set to
            // RANDOM in every case.
            if(lGeography != TableGeography.REPLICATE)
               tmpLGeography = TableGeography.RANDOM;
            else
               tmpLGeography = TableGeography.REPLICATE;
            leftShardKeys.addAll(getIndexedList(leftUniqKeys, uniqKeysMatchingLeftRight));
            tmpRGeography = TableGeography.RANDOM;
            rightShardKeys.addAll(getIndexedList(rightUniqKeys, uniqKeysMatchingLeftRight));
         }
      }
      else if(!tmpRightShardKeys.isEmpty() && gatheredRightKeys.containsAll(tmpRightShardKeys))
      { //source 2 is shard .. proceed to adjust source 1 keys
         List<Integer> proposedLeftShardKeys = gatherKeys(rightShardKeyIndices,leftKeys);
         if( proposedLeftShardKeys.size() == tmpRightShardKeys.size()) {
            if(lGeography != TableGeography.REPLICATE)
               tmpLGeography = TableGeography.RANDOM;
            else
               tmpLGeography = TableGeography.REPLICATE;
            leftShardKeys.addAll(proposedLeftShardKeys);
            tmpRGeography = TableGeography.SHARD;
            rightShardKeys.addAll(tmpRightShardKeys);
         } else
         {
            if(lGeography != TableGeography.REPLICATE)
               tmpLGeography = TableGeography.RANDOM;
            else
               tmpLGeography = TableGeography.REPLICATE;
            leftShardKeys.addAll(getIndexedList(leftUniqKeys, uniqKeysMatchingLeftRight));
            if(rGeography != TableGeography.REPLICATE)
               tmpRGeography = TableGeography.RANDOM;
            else
               tmpRGeography = TableGeography.REPLICATE;
            rightShardKeys.addAll(getIndexedList(rightUniqKeys, uniqKeysMatchingLeftRight));
         }
      }
      else {
         if (lGeography != TableGeography.REPLICATE)
            tmpLGeography = TableGeography.RANDOM;
         else
            tmpLGeography = TableGeography.REPLICATE;
         leftShardKeys.addAll(getIndexedList(leftUniqKeys,uniqKeysMatchingLeftRight));
         if(rGeography != TableGeography.REPLICATE)
            tmpRGeography = TableGeography.RANDOM;
         else
            tmpRGeography = TableGeography.REPLICATE;
         rightShardKeys.addAll(getIndexedList(rightUniqKeys,uniqKeysMatchingLeftRight));
      }
      return new Pair(tmpLGeography, tmpRGeography);
   }

   /**
    * Exposes the candidate shard-key distributions held by the given distribution context.
    */
   List<org.apache.calcite.rel.RelDistribution> unionOfDistributions(TalrotixRelDistributionContext ctxt) {
      return ctxt.getCandidateShardKeyList();
   }

   /**
    * Fills the per-factor arrays and map for generatePlans. For each factor it stores the
    * flattened distributions, passing the offset of the factor's first field in the combined row
    * (0, then 3 when the first factor has 3 fields). A factor whose only distribution is broadcast
    * is marked replicated, and each hash distribution's key count is recorded. Returns the index
    * of the last factor that has a hash distribution, or -1 if none does.
    */
   int initFactorGeographies(RelMetadataQuery mq,
                            final LoptMultiJoin optMJoin,
                            boolean[] m_replicated_sets,
                            int[]m_set_shard_components,
                            final Map<Integer, List<RelDistribution>> geographyByFactors,
                            MutableInt n_shard_key_components)
   {
      int  non_rep_set_index = -1;
      int cum_base_field_id = 0;
      for(int factorIndex = 0; factorIndex < optMJoin.getNumJoinFactors(); ++factorIndex)
      {
         RelNode factor = optMJoin.getJoinFactor(factorIndex);
         List<RelDistribution> newFactorDistributions = new ArrayList<RelDistribution>();
         final List<RelDistribution> factorDistributions = TalrotixJoinUtils.flattenRelDistributionCtxDists(factor, false);
         newFactorDistributions.addAll(factorDistributions);

         //adjust the factor for the field-id values
         List<RelDistribution> newFactorDist = new ArrayList<RelDistribution>();
         for(int i = 0; i < factorDistributions.size(); ++i)
         {
            final RelDistribution dist = newFactorDistributions.get(i);
            final RelDistribution newDist = TalrotixJoinUtils.adjustedHashedRelDistribution(dist, cum_base_field_id);
            newFactorDist.add(newDist);
         }
         // The offset grows by each factor's field count, so factor k's offset is the sum of the
         // field counts of factors 0 to k-1.
         cum_base_field_id +=optMJoin.nFieldsInJoinFactor[factorIndex];
         geographyByFactors.put(factorIndex, newFactorDist);
         // -1 means no hash distribution. If a factor has several hash distributions, the key
         // count of the last one is kept.
         m_set_shard_components[factorIndex] = -1;

         int num_factorDistributions = factorDistributions.size();
         for(int i = 0; i < num_factorDistributions; ++i)
         {
            final RelDistribution factorDistribution = factorDistributions.get(i);
            // Replication is recorded only when broadcast is the factor's single distribution.
            // This method sets entries to true and never resets them, so the caller must pass an
            // array initialised to false.
            if(factorDistribution.getType() == Type.BROADCAST_DISTRIBUTED && num_factorDistributions == 1)
            {
               m_replicated_sets[factorIndex] = true;
            } else if(factorDistribution.getType() == Type.HASH_DISTRIBUTED)
            {
               non_rep_set_index = factorIndex;
               // The shared counter is set only once, from the first hash distribution found
               // across all factors.
               if (n_shard_key_components.getValue() == -1)
                  n_shard_key_components.setValue(factorDistribution.getKeys().size());
               m_set_shard_components[factorIndex] = factorDistribution.getKeys().size();
            }
         }
      }
      return non_rep_set_index;
   }

   // check if shard key components are varying among several set-ids
   boolean checkVaryingShardKeyComponents(  boolean[] m_replicated_sets,
                                          int[]m_set_shard_components  )
   {
      int n_shard_components = -1;
      boolean first_time = true;
      for(int factorIndex = 0; factorIndex < m_replicated_sets.length; ++factorIndex)
      {
         if( (!m_replicated_sets[factorIndex]) && m_set_shard_components[factorIndex] > 0 && first_time )  {
            n_shard_components = m_set_shard_components[factorIndex];
            first_time = false;
         } else if ((!m_replicated_sets[factorIndex]) && m_set_shard_components[factorIndex] > 0 &&
               (n_shard_components != m_set_shard_components[factorIndex]) ) {
            return true;
         }
      }
      return false;
   }


   /**
    * For an equality between two field references, renumbers both fields as if the two factors
    * were the left and right inputs of a single join. The lower-numbered factor becomes the left
    * input. Any other filter is returned unchanged.
    */
   RexNode rewriteFilterCondition(RexBuilder rexBuilder,
                                  final LoptMultiJoin optMJoin,
                                  int set_1, int set_2,
                                  RexNode factorFilter)
   {
      // a transformation rewrite routine to easily distinguish
      // local and join fields
      if (factorFilter instanceof RexCall) {
         RexCall call = (RexCall) factorFilter;
         SqlKind kind = call.getKind();

         if (kind == SqlKind.EQUALS) {
            // If a call to '=', split operands.
            List<RexNode> operands = call.getOperands();
            if (operands.get(0) instanceof RexInputRef && operands.get(1) instanceof RexInputRef) {
               RexInputRef op0 = (RexInputRef) operands.get(0);
               RexInputRef op1 = (RexInputRef) operands.get(1);
               // If both operands are ref, then build filter a = b.
               // The left field index should be less than right field index
               // if loptMultiJoin converted the condition such that operands follow the factor-order
               int leftFactor = TalrotixJoinUtils.getSetIndexOfVariable(optMJoin, op0.getIndex());
               int rightFactor = TalrotixJoinUtils.getSetIndexOfVariable(optMJoin, op1.getIndex());
               int leftFieldId = op0.getIndex();
               int rightFieldId = op1.getIndex();
               // Swapping puts the lower factor first, so the rewritten condition always refers to
               // that factor's fields first.
               if (leftFactor > rightFactor)  {
                  int tmp = leftFactor;
                  leftFactor = rightFactor;
                  rightFactor = tmp;
                  tmp = leftFieldId;
                  leftFieldId = rightFieldId;
                  rightFieldId = tmp;
               }
               int set_fld_cnt = TalrotixJoinUtils.getFieldCountInSet(optMJoin, leftFactor);
               // now adjust the fileld_ids for the each factor
               // let's find out the booundaries of factor 1 and  factor 2
               int set1_base_fieldid  =
                         TalrotixJoinUtils.getBaseFieldOfFactor(optMJoin, leftFactor);
               int set2_base_fieldid =
                         TalrotixJoinUtils.getBaseFieldOfFactor(optMJoin, rightFactor);
               // The left field becomes local to its factor. The right field becomes local and is
               // then shifted past the left factor's fields. With factor bases 0, 3 and 7 and
               // factor 1 holding 4 fields, $8 = $4 becomes $1 = $5.
               RexInputRef newOp0 = rexBuilder.makeInputRef(op0.getType(), leftFieldId - set1_base_fieldid);
               RexInputRef newOp1 = rexBuilder.makeInputRef(op1.getType(), rightFieldId - set2_base_fieldid + set_fld_cnt);
               // clone keeps the operator and result type and substitutes only the two operands.
               return call.clone(call.getType(), ImmutableList.of(newOp0, newOp1));
            }
         }
      }
      return factorFilter;
   }

   /**
    * Returns the key count of the factor's first hash distribution, or -1 when the factor has
    * none.
    */
   int
   getShardKeyComponentCount(final Map<Integer, List<RelDistribution>> geographyByFactors, Integer factor) {
      int componentCount = -1;
      final List<RelDistribution> factorDistributions = geographyByFactors.get(factor);
      for (int factorDistIndex = 0; factorDistIndex < factorDistributions.size(); factorDistIndex++) {
         final RelDistribution factorDistribution = factorDistributions.get(factorDistIndex);
         if (factorDistribution.getType() == Type.HASH_DISTRIBUTED) {
            componentCount = factorDistribution.getKeys().size();
            break;
         }
      }
      return componentCount;
   }

   /**
    * ImmutableBitSet.set returns a new set, so the result has to be stored back into the map. A
    * negative index (not a shard key) is ignored.
    */
   void
   addShardKeyComponentToMap(HashMap<Integer, ImmutableBitSet> shardKeyComponentsMatchByFactor, Integer key, int shardKeyComponentIndex) {
      if (shardKeyComponentIndex < 0 ) {
         return;
      }
      if (shardKeyComponentsMatchByFactor.containsKey(key)) {
         ImmutableBitSet bitset = shardKeyComponentsMatchByFactor.get(key);
         bitset = bitset.set(shardKeyComponentIndex);
         shardKeyComponentsMatchByFactor.put(key, bitset);
      } else {
         shardKeyComponentsMatchByFactor.put(key, ImmutableBitSet.of().set(shardKeyComponentIndex));
      }
   }

   /**
    * Merges equality classes that share a variable and repeats passes until no merge happens. A
    * pass can miss a merge. For {1,2},{3,4},{2,3}, the first pass grows {1,2} into {1,2,3} after
    * {3,4} has already been checked, so a second pass joins them and a third pass confirms that
    * nothing changes.
    */
   List<ImmutableBitSet>
   getTransitiveEquivalent(List<ImmutableBitSet> inputVariablesEquated) {
      // let's compute transitive closure of factors
      // if a-b, c-d are common , and say a-c is a vararable set,
      // then we can infer all b-c, b-c are in same clique.
      // We need to apply transit closure in all cases.
      // e.g a-b, b-c, => we get a-b-c, which is a clique.
      // TODO: apply transitive closure logic for non condensable component matches also.
      // Example, if a-b  (sharl key),  c-b (shard key), c-e (non-shard key) , => a-b-c-e (infer shard keys for a, b, c)
      List<ImmutableBitSet> variablesEquated = inputVariablesEquated;
      boolean progress = true;
      while (progress) {
         progress = false;
         List<ImmutableBitSet> newVariablesEquated = new ArrayList<ImmutableBitSet>();
         // done marks sets already absorbed into an earlier set in this pass, so each set appears
         // once in the pass's output.
         boolean[] done = new boolean[variablesEquated.size()];
         for (int i = 0; i < variablesEquated.size(); ++i) {
            done[i] = false;
         }
         for (int i = 0; i < variablesEquated.size(); ++i) {
            ImmutableBitSet variableSet = variablesEquated.get(i);
            if (!done[i]) {
               done[i] = true;
               for (int j = i + 1; j < variablesEquated.size(); ++j) {
                  ImmutableBitSet variableSet2 = variablesEquated.get(j);
                  if (variableSet.intersects(variableSet2)) {
                     done[j] = true;
                     variableSet = variableSet.union(variableSet2);
                     // The first pass writes merged sets into the list it was given. A caller that
                     // keeps that list sees the changes. Later passes work on lists created here.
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
    * For each equality class, pairs every two variables from different non-replicated factors that
    * hold the same shard-key component index. It records the factor pair and that component, so a
    * class linking key component 0 of factors 0 and 2 yields ((0,2),0). Pairs of variables from
    * the same factor are skipped.
    */
   List<Pair<Pair<Integer, Integer>, Integer>>
   getListOfComponentsEquated(List<ImmutableBitSet> variablesEquated, final LoptMultiJoin optMJoin, final Map<Integer, List<RelDistribution>> geographyByFactors, boolean[] m_replicated_sets) {
      List<Pair<Pair<Integer, Integer>, Integer>> componentEquated = new ArrayList<Pair<Pair<Integer, Integer>, Integer>>();
      for (int i = 0; i < variablesEquated.size(); i++) {
         List<Integer> variables = variablesEquated.get(i).toList();
         for (int j = 0; j < variables.size(); ++j) {
            for (int k = j + 1; k < variables.size(); ++k) {
               Integer firstVar = variables.get(j);
               Integer secondVar = variables.get(k);
               int set_index_1 = TalrotixJoinUtils.getSetIndexOfVariable(optMJoin, firstVar);
               int set_index_2 = TalrotixJoinUtils.getSetIndexOfVariable(optMJoin, secondVar);
               // If same factor.. don't bother
               if (set_index_1 != set_index_2) {
                  // if either componet are present in replicated set.. don't bother
                  if (!m_replicated_sets[set_index_1] && !m_replicated_sets[set_index_2]) {
                     int factor1_shard_key_index =
                           TalrotixJoinUtils.indexOfShardKey(optMJoin, geographyByFactors, set_index_1, firstVar);
                     int factor2_shard_key_index =
                           TalrotixJoinUtils.indexOfShardKey(optMJoin, geographyByFactors, set_index_2, secondVar);
                     // If both variables are shard keys defined in schema, check if they are identical
                     if ((factor1_shard_key_index == factor2_shard_key_index) && factor1_shard_key_index != -1) {
                        // get a component paired with a set index pair
                        Pair<Integer, Integer> set_pair = new Pair<Integer, Integer>(set_index_1, set_index_2);
                        componentEquated.add(new Pair<Pair<Integer, Integer>, Integer>(set_pair, factor1_shard_key_index));
                     }
                  }
               }
            }
         }
      }
      return componentEquated;
   }

   /**
    * A factor pair counts as equated once the distinct components recorded for it, in either
    * order, reach n_shard_key_components. With 2 components, entries ((0,2),0) and ((0,2),1)
    * equate factors 0 and 2, while ((0,1),0) alone does not. With a count of -1 no pair is
    * checked.
    */
   List<Pair<Integer, Integer>>
   getAllFactorsEquated(final LoptMultiJoin optMJoin, int n_shard_key_components,
                        List<Pair<Pair<Integer, Integer>, Integer>> componentsEquated) {
      List<Pair<Integer, Integer>> factorsEquated = new ArrayList<Pair<Integer, Integer>>();
      for (int factor1 = 0; factor1 < optMJoin.getNumJoinFactors(); ++factor1) {
         for (int factor2 = factor1 + 1; factor2 < optMJoin.getNumJoinFactors() && (n_shard_key_components != -1); ++factor2) {
            // check of each factor of components that are equated of the factor pair.
            boolean[] components_matched = new boolean[n_shard_key_components];
            for (int i = 0; i < n_shard_key_components; ++i) {
               components_matched[i] = false;
            }
            int n_components_matched = 0;
            for (int i = 0; i < componentsEquated.size(); ++i) {
               Pair<Pair<Integer, Integer>, Integer> set_pair_shard = componentsEquated.get(i);
               Pair<Integer, Integer> set_pair = set_pair_shard.getKey();
               Integer shard = set_pair_shard.getValue();
               Integer set_1 = set_pair.getKey();
               Integer set_2 = set_pair.getValue();
               if ((set_1 == factor1 && set_2 == factor2) || (set_2 == factor1 && set_1 == factor2)) {
                  //component can come in multiple clique and halps to connect many sets of factors
                  if (!components_matched[shard]) {
                     components_matched[shard] = true;
                     n_components_matched++;
                  }
               }
               if (n_components_matched == n_shard_key_components) {
                  // if all components are matched, then the factors are equated
                  factorsEquated.add(new Pair<Integer, Integer>(factor1, factor2));
                  break;
               }
            }
         }
      }
      return factorsEquated;
   }

   /**
    * Depth-first walk over the equated factor pairs from start_set_index. It marks is_connected
    * and returns how many factors were reached, including the start. With start -1 it returns 1
    * and marks nothing.
    */
   int
   checkFactorsReachable(List<Pair<Integer, Integer> >factorsEquated, boolean[] is_connected, int start_set_index){
      int count_connected = 1;
      Stack<Integer> setIndexStack = new Stack<Integer>();
      if(start_set_index != -1) {
         is_connected[start_set_index] = true;
         setIndexStack.push(start_set_index);
         while (!setIndexStack.empty()) {
            Integer topSet = setIndexStack.pop();
            // visit every set equated with the popped one
            for (Integer factorIndex = 0; factorIndex < factorsEquated.size(); factorIndex++) {
               Pair<Integer, Integer> setPair = factorsEquated.get(factorIndex);
               Integer set1 = setPair.left;
               Integer set2 = setPair.right;
               if (set1.intValue() == topSet.intValue()) {
                  // ensure set is not already reached
                  if (!is_connected[set2]) {
                     count_connected++;
                     setIndexStack.push(set2);
                     is_connected[set2] = true;
                  }
               } else if (set2.intValue() == topSet.intValue()) {
                  if (!is_connected[set1]) {
                     count_connected++;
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
    * Returns the smallest 0-based shard-key component id that this equality class
    * represents, or Integer.MAX_VALUE if none of its variables are shard keys.
    */
   private int shardComponentOfEqClass(ImmutableBitSet eqClass,
                                       final LoptMultiJoin optMJoin,
                                       final Map<Integer, List<RelDistribution> > geographyByFactors,
                                       boolean[] m_replicated_sets) {
      int minComponentIndex = Integer.MAX_VALUE;
      int minVarTieBreaker = Integer.MAX_VALUE;
      for (Integer var : eqClass.toList()) {
         int setIdx = TalrotixJoinUtils.getSetIndexOfVariable(optMJoin, var);
         // Variables from replicated factors, or with no valid factor, cannot represent a shard
         // key and are skipped.
         if (setIdx < 0 || setIdx >= m_replicated_sets.length || m_replicated_sets[setIdx]) {
            continue;
         }
         int idx = TalrotixJoinUtils.indexOfShardKey(optMJoin, geographyByFactors, setIdx, var);
         // Keeps the lowest component index found. A class whose variables include components 1
         // and 0 reports 0.
         if (idx >= 0 && idx < minComponentIndex) {
            minComponentIndex = idx;
            minVarTieBreaker = var;
         }
      }
      return minComponentIndex;
   }

   /**
    * Stable-sorts equality classes by shard-key component index, ascending.
    */
   private List<ImmutableBitSet> sortByShardKeyComponentIndex(
         List<ImmutableBitSet> eqClasses,
         final LoptMultiJoin optMJoin,
         final Map<Integer, List<RelDistribution> > geographyByFactors,
         boolean[] m_replicated_sets) {
      List<ImmutableBitSet> sorted = new ArrayList<ImmutableBitSet>(eqClasses);
      // List.sort is stable. The comparator recomputes each class's component on every comparison.
      // A class of component 0 sorts before one of component 1, and classes without shard keys
      // (MAX_VALUE) sort last.
      sorted.sort((a, b) -> {
         int ca = shardComponentOfEqClass(a, optMJoin, geographyByFactors, m_replicated_sets);
         int cb = shardComponentOfEqClass(b, optMJoin, geographyByFactors, m_replicated_sets);
         if (ca != cb) {
            return Integer.compare(ca, cb);
         }
         // tie-break by smallest variable in each set for deterministic output
         int va = a.toList().isEmpty() ? Integer.MAX_VALUE : a.toList().get(0);
         int vb = b.toList().isEmpty() ? Integer.MAX_VALUE : b.toList().get(0);
         return Integer.compare(va, vb);
      });
      return sorted;
   }

   /**
    * Drives planning for one match. It builds the multi-join view and checks whether equality
    * filters on shard keys form a clique over all non-replicated factors. If they do, it registers
    * a single equi-join without exchanges and attaches the derived distribution context.
    * Otherwise, or when join-type rules require it, it delegates to generateDistributionPlans.
    */
   private void generatePlans(final RelOptRuleCall call)
   {
   // get the join object.
   final Join join = (Join)call.rel(0);
   final RelNode left = (RelNode)call.rel(1);
   final RelNode right = (RelNode)call.rel(2);
   final RelMetadataQuery mq = call.getMetadataQuery();
   // Flattens the join tree into a multi-join. The optimizer form supplies the factor indexes and
   // field offsets used by the helper methods.
   final TalrotixMultiJoin mJoin = TalrotixJoinUtils.getJoinToMultiJoin(mq, join);

   final LoptMultiJoin optMJoin = JoinToTalrotixMultiJoinRule.convertMJoinToOptMJoin(mJoin);

   // Both arrays are indexed by factor. The first marks broadcast-only factors and the second
   // holds each factor's hash key count, or -1.
   boolean[] m_replicated_sets = new boolean[optMJoin.getNumJoinFactors()];
   int[] m_set_shard_components = new int[optMJoin.getNumJoinFactors()];
   int replicated_factors = 0;
   int non_replicated_factors = 0;
   // Index of a non-replicated (sharded) factor
   int non_rep_set_index = -1;
   final Map<Integer, List<RelDistribution>> geographyByFactors = new HashMap<Integer, List<RelDistribution>>();
   List<Pair<Integer, Integer> > factorsEquated = new ArrayList<Pair<Integer, Integer>>();
   HashMap<Integer, ImmutableBitSet> shardKeyComponentsMatchByFactor = new HashMap<Integer, ImmutableBitSet>();
   HashMap<Integer, ImmutableBitSet> replicatedShardKeyComponentsMatchByFactor = new HashMap<Integer, ImmutableBitSet>();
   // The left input's width decides which factors belong to the left side, by comparing each
   // factor's start offset against it.
   Integer leftFieldCount = join.getLeft().getRowType().getFieldCount();
   int n_shard_key_components = -1;
   // Redistribution is assumed until a shard-key clique proves the inputs already line up.
   boolean needs_redistribution = true;
   // Becomes EQUALITY once any two-factor filter is classified as an equality. It stays INEQUALITY
   // when there are none.
   JoinCategory category = JoinCategory.INEQUALITY;
   for(int i = 0; i < optMJoin.getNumJoinFactors(); ++i) {
      m_replicated_sets[i] = false;
   }
   final MutableInt nkeys_shard_key = new MutableInt(-1);
   // initialze the factor  geographies and field ids
      non_rep_set_index  = initFactorGeographies(mq, optMJoin, m_replicated_sets, m_set_shard_components, geographyByFactors, nkeys_shard_key);
      checkVaryingShardKeyComponents(m_replicated_sets, m_set_shard_components);

   // use the largest shard key component count among the factors
      n_shard_key_components = Arrays.stream(m_set_shard_components).max().getAsInt();
   for(int i = 0; i < optMJoin.getNumJoinFactors(); ++i) {
      if (m_replicated_sets[i])
         replicated_factors++;
   }
   non_replicated_factors = optMJoin.getNumJoinFactors() - replicated_factors;
   // With every factor replicated, the default context is created with its broadcast flag set.
   // That context is used when no clique is found.
   boolean broadcast_distribution = (non_replicated_factors == 0);
   TalrotixRelDistributionContext alternateShardKeySets = new TalrotixRelDistributionContext(broadcast_distribution, false, new ArrayList<RelDistribution> ());
   // Only check for an equi-join clique when there is at least one non-replicated stream,
   // else keep it as the sources are partitioned.
   if( (non_replicated_factors - factorsEquated.size())>= 1) {
      List<ImmutableBitSet> variablesEquated = new ArrayList<ImmutableBitSet>();
      // Inner join filters and the conjuncts of every factor's outer-join condition are examined
      // together.
      final List<RexNode> allJoinFilters = new ArrayList<RexNode>(optMJoin.getJoinFilters());
      final List<RexNode> outerJoinFilters = optMJoin.multiJoin.getOuterJoinConditions();
      for (int start = 0; start < optMJoin.getNumJoinFactors(); ++start)
         allJoinFilters.addAll(RelOptUtil.conjunctions(outerJoinFilters.get(start)));
      for (int factorJoinFilterIndex = 0; factorJoinFilterIndex < allJoinFilters.size(); factorJoinFilterIndex++) {
         RexNode factorFilter = allJoinFilters.get(factorJoinFilterIndex);
         ImmutableBitSet variableSet = optMJoin.getFieldsRefByJoinFilter(factorFilter);
         ImmutableBitSet factors = optMJoin.getFactorsRefByJoinFilter(factorFilter);
         List<Integer> factorNums = factors.toList();
         // Only filters that touch exactly two factors can link a factor pair.
         if (factorNums.size() == 2) {
            Integer set_1 = factorNums.get(0);
            Integer set_2 = factorNums.get(1);
            final List<Integer> leftKeys = Lists.newArrayList();
            final List<Integer> rightKeys = Lists.newArrayList();
            final List<Boolean> filterNulls = Lists.newArrayList();
            // check if the filter condition is a fieldRef equality on shard key components
            RexNode factorFilter2 = rewriteFilterCondition(join.getCluster().getRexBuilder(), optMJoin, set_1, set_2, factorFilter);
            final JoinCategory filterCategory = TalrotixJoinUtils.getJoinCategory(optMJoin, join, geographyByFactors,
                                                                                  optMJoin.getJoinFactor(set_1),
                                                                                  optMJoin.getJoinFactor(set_2),
                                                                                  factorFilter2,
                                                                                  leftKeys,
                                                                                  rightKeys,
                                                                                  filterNulls);
            if (filterCategory == JoinCategory.EQUALITY) {
               category = JoinCategory.EQUALITY;
               boolean isVariableSetInShardKeys = false;
               Integer factor1 = 0;
               Integer factor2 = 0;
               List<Integer> numericVariables = variableSet.toList();
               // The filter's two lowest field ids are taken as the equated variables, and each is
               // mapped to its factor.
               Integer firstVar = numericVariables.get(0);
               Integer secondVar = numericVariables.get(1);
               factor1 = TalrotixJoinUtils.getSetIndexOfVariable(optMJoin, firstVar);
               factor2 = TalrotixJoinUtils.getSetIndexOfVariable(optMJoin, secondVar);
               List<Integer> leftKeyList = new ArrayList<Integer>();
               List<Integer> rightKeyList = new ArrayList<Integer>();
               leftKeyList.add(firstVar);
               rightKeyList.add(secondVar);

               //check if either source of the factors are replicated.
               boolean var1_shard_key_part = false;
               boolean var2_shard_key_part = false;

               int shardKeyComponentIndex1 =
                     TalrotixJoinUtils.indexOfShardKey(optMJoin, geographyByFactors, factor1, firstVar);
               int shardKeyComponentIndex2 =
                     TalrotixJoinUtils.indexOfShardKey(optMJoin, geographyByFactors, factor2, secondVar);
               // The right factor is replicated and the left variable is a shard key. Both
               // variables count as shard-key parts, so the pair still joins the equality classes.
               // For the replicated side, the field's offset within its factor is recorded; with
               // base 5 and field 7 that is bit 2.
               if ((shardKeyComponentIndex1 != -1) && m_replicated_sets[factor2]) {
                  //right side is being replicated. The field is matched from one end to another and first is a shard key
                  var1_shard_key_part = true;
                  var2_shard_key_part = true;
                  addShardKeyComponentToMap(shardKeyComponentsMatchByFactor, factor1, shardKeyComponentIndex1);
                  Integer base_fld_factor2 = TalrotixJoinUtils.getBaseFieldOfFactor(optMJoin, factor2);
                  addShardKeyComponentToMap(replicatedShardKeyComponentsMatchByFactor, factor2, secondVar - base_fld_factor2);
               } else if ((shardKeyComponentIndex2 != -1) && m_replicated_sets[factor1]) {
                  //left side is being replicated. The field is matched from one end to another and second is a shard key
                  var1_shard_key_part = true;
                  var2_shard_key_part = true;
                  addShardKeyComponentToMap(shardKeyComponentsMatchByFactor, factor2, shardKeyComponentIndex2);
                  Integer base_fld_factor1 = TalrotixJoinUtils.getBaseFieldOfFactor(optMJoin, factor1);
                  addShardKeyComponentToMap(replicatedShardKeyComponentsMatchByFactor, factor1, firstVar - base_fld_factor1);
               } else {
                  // When neither side is replicated, each variable is recorded only if it is a
                  // shard key. The pair enters the classes only when both are.
                  if (shardKeyComponentIndex1 != -1) {
                     var1_shard_key_part = true;
                     addShardKeyComponentToMap(shardKeyComponentsMatchByFactor, factor1, shardKeyComponentIndex1);
                  }
                  if (shardKeyComponentIndex2 != -1) {
                     var2_shard_key_part = true;
                     addShardKeyComponentToMap(shardKeyComponentsMatchByFactor, factor2, shardKeyComponentIndex2);
                  }
               }
               isVariableSetInShardKeys = (var1_shard_key_part && var2_shard_key_part);
               if (isVariableSetInShardKeys) {
                  // add variableSets in both sides of an equality component in sequential order
                  // but further down the list we will sort it by component index for the
                  // component-by-component transitive-closure-correct planning.
                  variablesEquated.add(variableSet);
               }
            }
         }
      }
      // Set by any equality filter, even one that added nothing to variablesEquated. An empty
      // class list then reaches no factors beyond the start.
      if(category == JoinCategory.EQUALITY)
      {
         //apply transitive closure to the equated variable sets.
         variablesEquated = getTransitiveEquivalent(variablesEquated);

         // Before we compute equated factors, sort the equality classes by
         // their smallest shard-key component index, ascending.
         variablesEquated = sortByShardKeyComponentIndex(variablesEquated, optMJoin,
                                                         geographyByFactors, m_replicated_sets);

         List<Pair<Pair<Integer, Integer>, Integer>> componentEquated =
               getListOfComponentsEquated(variablesEquated, optMJoin, geographyByFactors, m_replicated_sets);

         // Requires every shard-key component to be equated between two factors before they count
         // as linked.
         factorsEquated = getAllFactorsEquated(optMJoin, n_shard_key_components, componentEquated);

         // Each factor of the optMJoin  should be equated with rest of the factors in some way using shard key fields
         // if not.. it still needs resharding or replication
         boolean[] is_connected = new boolean[optMJoin.getNumJoinFactors()];
         for (int i = 0; i < optMJoin.getNumJoinFactors(); ++i)
            is_connected[i] = false;

         // Starts from the last hashed factor and counts how many factors the equated pairs reach.
         int count_connected = checkFactorsReachable(factorsEquated, is_connected, non_rep_set_index);
         // all sets are reachable via equality preds, there is a clique
         if (count_connected == non_replicated_factors) {
            needs_redistribution = false;
            alternateShardKeySets = TalrotixJoinUtils.getAlternateShardKeySets(join, optMJoin, m_replicated_sets, variablesEquated, n_shard_key_components);

            // Drops hash candidates that reference fields at or beyond the join's output width.
            removeNonProjectedShardKeys(alternateShardKeySets, join.getRowType().getFieldCount());
         }
      }
   } else {
      // no non-replicated source, no need for repartitioning
      needs_redistribution = false;
   }
   //  now try various combinations
   boolean is_left_replicated = true;
   boolean is_right_replicated = true;
   // a side is replicated only if all of its factors are replicated
   for(int i = 0; i < optMJoin.joinStart.length; ++i) {
      if (!m_replicated_sets[i] && optMJoin.joinStart[i] < leftFieldCount)
         is_left_replicated = false;
      if (!m_replicated_sets[i] && optMJoin.joinStart[i] >= leftFieldCount)
         is_right_replicated = false;
   }

   // Even with a clique, these join types force redistribution. That happens for left or full
   // joins when only the left side is replicated, for right or full joins when only the right side
   // is, and for semi or anti joins when only the left side is replicated.
   if(!needs_redistribution)
   {
      // check if a outer join, if so, keep the non-replicated stream on the outer side
      if ((join.getJoinType() == JoinRelType.FULL || join.getJoinType() == JoinRelType.LEFT) && is_left_replicated && !is_right_replicated) {
         needs_redistribution = true;
      } else if ((join.getJoinType() == JoinRelType.FULL || join.getJoinType() == JoinRelType.RIGHT) && !is_left_replicated && is_right_replicated){
         needs_redistribution = true;
      } else if((join.isSemiJoin() || join.getJoinType() == JoinRelType.ANTI)&& is_left_replicated && !is_right_replicated)
         needs_redistribution = true;
   }

   // check if any validation error related
   final TalrotixPlannerContext plannerContext2 =
         (TalrotixPlannerContext) join.getCluster().getPlanner().getContext();
   final boolean distributed_joins2 = plannerContext2.getPlannerSettings().isDistributedOpsEnabled();
   final boolean join_validations2 = plannerContext2.getPlannerSettings().isEnableJoinValidation();
   // The error is raised only when distribution is needed, distributed operations are off and join
   // validation is on. Otherwise planning continues.
   if (needs_redistribution && !distributed_joins2 && join_validations2)
      throw new RuntimeException("Cannot join incompatible tables when distributed operations are disabled "
                                 + "(Try KI_HINT_DISTRIBUTED_OPERATIONS)");

   // KEEP_SOURCE_GEOG builds no exchange, so these empty key lists are never read.
   List<Integer> unused_leftKeys = new ArrayList<Integer>();
   List<Integer> unused_rightKeys = new ArrayList<Integer>();
   TableGeography leftGeog = TableGeography.RANDOM;
   TableGeography rightGeog = TableGeography.RANDOM;
   if (is_left_replicated) {
      leftGeog = TableGeography.REPLICATE;
   }
   if(is_right_replicated) {
      rightGeog = TableGeography.REPLICATE;
   }
   if (needs_redistribution)
   {
      // This is not a simple clique, so find the geographies and shard keys, to compute the join method and strategy
      generateDistributionPlans(call, join, left, right, optMJoin, geographyByFactors);
   }
   else {
      try {
         // The replication flag does not matter for KEEP_SOURCE_GEOG. An EQUI_JOIN request yields
         // an equi-join or null, which makes the cast below valid.
         Join pJoin = transformJoin(PhysicalJoinMethod.EQUI_JOIN, call, join, left,
                                                       right, JoinStrategy.KEEP_SOURCE_GEOG,
                                                       unused_leftKeys, unused_rightKeys, true);
         if (pJoin != null) {
            log.debug("query execution plan: " + new JsonBuilder()
                      .toJsonString(Arrays.asList(RelOptUtil.toString(pJoin).split("\n"))));
            ((TalrotixEquiJoin) pJoin).relDistCtxt = alternateShardKeySets;
            // mark the derived flag to true for the case of star join
            ((TalrotixEquiJoin) pJoin).relDistCtxt.setDerived(true);
            // For a semi join, an identity projection over the join's fields is used to derive a
            // distribution context from the clique's context. The mapping sends every field to
            // itself.
            if (pJoin.isSemiJoin()) {
               //need to add projection to reduce fields.
               Map<Integer, Integer> fldRefMapping = new HashMap();
               List<RexNode> projects = new ArrayList<RexNode>();
               for (Integer i = 0; i < pJoin.getRowType().getFieldCount(); ++i) {
                  fldRefMapping.put(i, i);
                  projects.add(new RexInputRef(i, pJoin.getRowType().getFieldList().get(i).getType()));
               }
               final boolean allowOutOfOrderShardKeys = false;  // We won't get out of order shard keys on a join, they are the same sets
               final TalrotixRelDistributionContext newCtxt =
                     TalrotixJoinUtils.getProjectionDistributionContext(((TalrotixEquiJoin) pJoin).relDistCtxt,
                                                      projects,
                                                      null,
                                                      true,
                                                      false,
                                                      fldRefMapping,
                                                      allowOutOfOrderShardKeys);
               ((TalrotixEquiJoin) pJoin).relDistCtxt = newCtxt;
               // mark the derived flag to true for the case of star join
               ((TalrotixEquiJoin) pJoin).relDistCtxt.setDerived(true);
            }
            // Registers the single plan that keeps the inputs' current placement.
            call.transformTo(pJoin);
         }
      } catch(Exception e) {
            // The exception is logged and rethrown, so the planner still sees the failure.
            log.warn(e.toString());
            throw e;
         }
   }
   }

   /**
    * Prunes the candidate strategies in place. For an inner asof predicate join, only the
    * replication of the side holding the minimized field survives; if nothing survives, one
    * replicate strategy is chosen from the geographies. Strategies that would replicate a
    * track-type input are then removed, and an exception follows if none remain.
    */
   void
   removeIncompatiblePlans(final Join join,
                           final PhysicalJoinMethod outputJoinMethod,
                           final TableGeography lGeography,
                           final TableGeography rGeography,
                           final List<JoinStrategy> allEquivalences)
   { // Remove disallowed plans, or throw errors if no plans are feasible

      if(join.getJoinType() == JoinRelType.INNER && join.getCondition() != null &&
          TalrotixJoinUtils.containsAsOf(join.getCondition()) &&
          outputJoinMethod == PhysicalJoinMethod.PREDICATE_JOIN)
      { // Asof joins only keep the replication of the side holding the minimized field.
         int pk_set_index = 0;
         // The asof condition is read as a call whose second operand is a call whose first operand
         // is the minimized field.
         RexCall asofCall = (RexCall)join.getCondition();
         RexCall minimizeCall = (RexCall)asofCall.getOperands().get(1);
         RexNode minimizeField = (RexNode)minimizeCall.getOperands().get(0);
         if( minimizeField instanceof RexInputRef)
         { // check which side the minimized field belongs to
            // A field index at or beyond the left width places the minimized field on the right
            // side. A minimized operand that is not a field reference leaves the left side chosen.
            int field_id = ((RexInputRef)minimizeField).getIndex();
            if(field_id >= join.getLeft().getRowType().getFieldCount())
            {
               pk_set_index = 1;
            }
         }
         Iterator<JoinStrategy> itr = allEquivalences.iterator();
         while(itr.hasNext())
         {
            JoinStrategy currentStrategy = itr.next();
            if(pk_set_index == 0)
            {
               if(currentStrategy != JoinStrategy.LEFT_REPLICATE)
               {
                  itr.remove();
               }
            } else
            {
               if(currentStrategy != JoinStrategy.RIGHT_REPLICATE)
               {
                  itr.remove();
               }
            }
         }
         // Fallback strategy: replicate the right side when only the left is replicated, the left
         // side when only the right is, the left side when both are RANDOM, and both sides
         // otherwise. Left REPLICATE with right SHARD gives RIGHT_REPLICATE.
         if (allEquivalences.isEmpty()) {
            // No strategy survived, so pick a replication strategy from the geographies.
            if(lGeography == TableGeography.REPLICATE && rGeography != TableGeography.REPLICATE)
            {
               allEquivalences.add(JoinStrategy.RIGHT_REPLICATE);
            } else if (rGeography == TableGeography.REPLICATE &&
                       lGeography != TableGeography.REPLICATE)
            {
               allEquivalences.add(JoinStrategy.LEFT_REPLICATE);
            } else if (rGeography == TableGeography.RANDOM && lGeography == TableGeography.RANDOM)
            {// both randomly sharded, so replicate the left side
               allEquivalences.add(JoinStrategy.LEFT_REPLICATE);
            } else
               allEquivalences.add(JoinStrategy.LEFT_RIGHT_REPLICATE);
         }
      }

      // Track tables cannot be replicated
      boolean leftIsTrack = EndpointOpUtil.isTrackType(join.getLeft().getRowType());
      boolean rightIsTrack = EndpointOpUtil.isTrackType(join.getRight().getRowType());
      // With no track-type input there is nothing more to prune.
      if(!leftIsTrack && !rightIsTrack)
         return;
      Iterator<JoinStrategy> itr = allEquivalences.iterator();
      while(itr.hasNext())
      {
         JoinStrategy currentStrategy = itr.next();
         // A strategy is removed when it replicates a side whose row type is track-type.
         // Replicating both sides counts against either one.
         if( (   ( currentStrategy == JoinStrategy.LEFT_REPLICATE ||
                  currentStrategy == JoinStrategy.LEFT_RIGHT_REPLICATE) &&
               leftIsTrack ) ||
               ( (      currentStrategy == JoinStrategy.RIGHT_REPLICATE ||
                    currentStrategy == JoinStrategy.LEFT_RIGHT_REPLICATE)
                     && rightIsTrack) )
            itr.remove();
      }
      if(allEquivalences.isEmpty() && (leftIsTrack || rightIsTrack))
         throw new RuntimeException("Cannot replicate a track table");
   }

   /**
    * Plans a join whose inputs need moving. It extracts the equality keys and remaps them through
    * each input's field map, then classifies both inputs with getGeographies. It asks for
    * candidate strategies, prunes them, and registers one join per strategy, plus predicate-join
    * variants for equality joins.
    */
   void generateDistributionPlans(final RelOptRuleCall call,
                                  final Join join,
                                  final RelNode left,
                                  final RelNode right,
                                  final LoptMultiJoin optMJoin,
                                  final Map<Integer, List<RelDistribution>> geographyByFactors)
   {
   try {
      final List<Integer> leftKeys = Lists.newArrayList();
      final List<Integer> rightKeys = Lists.newArrayList();
      final List<Boolean> filterNulls = Lists.newArrayList();
      final MutableInt lDistIndex = new MutableInt(-1);
      final MutableInt rDistIndex = new MutableInt(-1);

      // Fills leftKeys, rightKeys and filterNulls from the join condition and returns the
      // condition's category.
      JoinCategory category = TalrotixJoinUtils.getJoinCategory(optMJoin, join,
            geographyByFactors, left, right, join.getCondition(), leftKeys, rightKeys, filterNulls);

      // make inequi-join if any key is empty
      if (leftKeys.isEmpty() || rightKeys.isEmpty())
      {
            // Without keys on both sides no hash placement is possible, so the join is planned as
            // an inequality.
            category = JoinCategory.INEQUALITY;
      }
      // Maps from field id to projected field id for each input. The right map starts after the
      // left input's fields. A key is replaced only when a mapping exists and differs from it.
      Map<Integer, Integer> leftMap = TalrotixJoinUtils.getProjectFieldMap(optMJoin, geographyByFactors, left, 0);
      Map<Integer, Integer> rightMap = TalrotixJoinUtils.getProjectFieldMap(optMJoin, geographyByFactors, right, left.getRowType().getFieldCount());
      log.debug(" new left fieldMap: " + leftMap.toString());
      log.debug(" new right fieldMap: " + rightMap.toString());
      for(int i = 0; i < leftKeys.size() && !leftMap.isEmpty(); ++i){
         Integer key = leftKeys.get(i);
         Integer newKey = leftMap.get(key);
         if(key != null && newKey != null && key.intValue() != newKey.intValue() ){
            leftKeys.set(i, newKey);
         }
      }
      for(int i = 0; i < rightKeys.size() && !rightMap.isEmpty(); ++i){
         Integer key = rightKeys.get(i);
         Integer newKey = rightMap.get(key);
         if(key != null && newKey != null && key.intValue() != newKey.intValue() ){
            rightKeys.set(i, newKey);
         }
      }

      // Need a vote between left and right
      final RelMetadataQuery mq = call.getMetadataQuery();
      final List<RelDistribution> leftDistributions =
            TalrotixJoinUtils.flattenRelDistributionCtxDists(left, false);
      final List<RelDistribution> rightDistributions =
            TalrotixJoinUtils.flattenRelDistributionCtxDists(right, false);
      List<Integer> leftShardKeys = new ArrayList<Integer>();
      List<Integer> rightShardKeys = new ArrayList<Integer>();

      // Decides the geographies and appends the shard keys that reshard strategies will hash on.
      Pair<TableGeography,TableGeography> dists = getGeographies(leftDistributions, lDistIndex,
            leftKeys,
            rightDistributions,
            rDistIndex,
            rightKeys,
            leftShardKeys,
            rightShardKeys);

      TableGeography lGeography = dists.left;
      TableGeography rGeography = dists.right;
      // at least one is shardkey and there is not match.
      if ((lGeography == TableGeography.SHARD && rGeography != TableGeography.SHARD)   ||
          (lGeography != TableGeography.SHARD && rGeography == TableGeography.SHARD)) {
         log.debug(" one is shard and other is not.");
      }
      // Check if we have matchign shard key components in both
      if (leftShardKeys.size() != rightShardKeys.size()) {
         log.debug("mismatched shard key components.");
      }
      final TalrotixPlannerContext plannerContext =
            (TalrotixPlannerContext) join.getCluster().getPlanner().getContext();
      final boolean distributed_joins = plannerContext.getPlannerSettings().isDistributedOpsEnabled();
      // Replication can be disabled by a planner setting. Predicate joins ignore that setting, as
      // set below.
      boolean disableReplication = plannerContext.getPlannerSettings().isDisableReplication();

      List<JoinStrategy> allEquivalences = TalrotixJoinUtils.getAllJoinStrategies(lGeography,
            rGeography, join.getJoinType(), category, plannerContext.getPlannerSettings().isCostOptEnabled(), disableReplication);
      PhysicalJoinMethod outputJoinMethod = PhysicalJoinMethod.EQUI_JOIN;
      if (category != JoinCategory.EQUALITY)
      {
         outputJoinMethod = PhysicalJoinMethod.PREDICATE_JOIN;
         disableReplication = false;  // Always allow predicate joins to be planned with replicates
      }
      // Pruning can throw, for example when every remaining strategy would replicate a track-type
      // input.
      removeIncompatiblePlans(join, outputJoinMethod, lGeography, rGeography, allEquivalences);

      // Without distributed operations, and with no strategy that keeps placement, the join either
      // fails validation or is registered over the unchanged inputs. Strategies needing an
      // exchange then yield no plan in the loop below, unless the asof handling substitutes a Join
      // input.
      if (!distributed_joins && !isJoinCompatible(allEquivalences))
      {
            if (plannerContext.getPlannerSettings().isEnableJoinValidation()) {
               log.error("Join tables, left:" + left + "  right:" + right.toString() + " join:" + join.getJoinType() + " goegraphies:" + lGeography + "/" + rGeography);
               throw new RuntimeException(
                     "Cannot join incompatible tables when distributed operations are disabled "+
                     "(Try KI_HINT_DISTRIBUTED_OPERATIONS)");
            }
            if(outputJoinMethod == PhysicalJoinMethod.EQUI_JOIN) {
               call.transformTo(new TalrotixEquiJoin(join.getCluster(),
                                                     join.getTraitSet(),
                                                     left,
                                                     right,
                                                     join.getCondition(),
                                                     join.getVariablesSet(),
                                                     join.getJoinType()));
            } else if(outputJoinMethod == PhysicalJoinMethod.PREDICATE_JOIN) {
               call.transformTo(new TalrotixPredicateJoin(join.getCluster(),
                                                     join.getTraitSet(),
                                                     left,
                                                     right,
                                                     join.getCondition(),
                                                     join.getVariablesSet(),
                                                     join.getJoinType()));
            }
      }

      // Each surviving strategy becomes a separate equivalent plan registered with the planner,
      // which chooses among them.
      for (int i = 0; i < allEquivalences.size(); ++i) {
         JoinStrategy desiredGeog = allEquivalences.get(i);
         Join pJoin = transformJoin(outputJoinMethod, call, join, left, right, desiredGeog, leftShardKeys, rightShardKeys, disableReplication);
         if (pJoin != null) {
              log.debug("query execution plan: " + new JsonBuilder().toJsonString(Arrays.asList(RelOptUtil.toString(pJoin).split("\n"))));
               call.transformTo(pJoin);
            }
      }

      // Equality joins also get predicate-join variants. These keep the replication setting read
      // from the planner, since the override above applies only to non-equality joins.
      if (category == JoinCategory.EQUALITY)
      {
            //predicate join may still be possible, particularly for dimensional joins
            allEquivalences = TalrotixJoinUtils.getAllEquiPredJoinStrategies(lGeography, rGeography, join.getJoinType(), plannerContext.getPlannerSettings().isCostOptEnabled());

         for (int i = 0; i < allEquivalences.size(); ++i) {
            JoinStrategy desiredGeog = allEquivalences.get(i);
            Join pJoin = transformJoin(PhysicalJoinMethod.PREDICATE_JOIN, call, join, left, right, desiredGeog, leftShardKeys, rightShardKeys, disableReplication);
            if (pJoin != null) {
                 log.debug("query execution plan: " + new JsonBuilder().toJsonString(Arrays.asList(RelOptUtil.toString(pJoin).split("\n"))));
               call.transformTo(pJoin);
            }
      }
      }
   } catch (Exception e) {log.warn(e.toString()); throw e;}
   }


   @Override
   public void onMatch(RelOptRuleCall call)
   {
      // All work for a match is done by generatePlans.
      generatePlans(call);
   }

   /**
    * Prunes hash-distributed context entries whose keys reference fields that no longer
    * exist after a projection-based operator narrows the output field count.
    */
   private static void removeNonProjectedShardKeys(TalrotixRelDistributionContext distributionContext,
         int projectedFieldCount) {
      if (distributionContext == null) {
         return;
      }

      // Hash candidates are removed when any key is at or beyond the field count. With 4 fields,
      // hash(1,4) is removed and hash(0,3) is kept. Other distribution types are left untouched.
      distributionContext.getCandidateShardKeyList().removeIf(distribution ->
            distribution.getType() == RelDistribution.Type.HASH_DISTRIBUTED
            && distribution.getKeys().stream().anyMatch(key -> key >= projectedFieldCount));

      // The same pruning is applied recursively to every nested source context.
      for (TalrotixRelDistributionContext sourceDist : distributionContext.getSourceDists()) {
         removeNonProjectedShardKeys(sourceDist, projectedFieldCount);
      }
   }
}
