/*
 * Classifies join conditions, picks data-movement strategies for join inputs, and derives the
 * sharding (distribution) context of relational nodes for a distributed planner. getJoinCategory
 * splits a condition into paired left/right key lists. getTableGeography classifies each side
 * against those keys. getAllJoinStrategies then looks up strategy tables indexed by join kind and
 * the pair of geographies. getDerivedDistributionContextType walks a plan tree by node type,
 * asking the projection and aggregate helpers to carry shard keys through column remappings.
 * Results are kept in caches on the planner context and in each node's relDistCtxt, which these
 * methods mutate and mark derived, so a node is normally computed once and later calls reuse that
 * result.
 */
package org.apache.calcite.rel.rules;

import com.google.common.collect.Lists;
import com.talrotix.planner.TalrotixPlannerContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.plan.volcano.RelSubset;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributions;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.Exchange;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.SetOp;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.logical.TalrotixAggregate;
import org.apache.calcite.rel.logical.TalrotixCalc;
import org.apache.calcite.rel.logical.TalrotixExchange;
import org.apache.calcite.rel.logical.TalrotixFilter;
import org.apache.calcite.rel.logical.TalrotixProject;
import org.apache.calcite.rel.logical.TalrotixRepeatUnion;
import org.apache.calcite.rel.logical.TalrotixSort;
import org.apache.calcite.rel.logical.TalrotixSpool;
import org.apache.calcite.rel.logical.TalrotixTableFunctionScan;
import org.apache.calcite.rel.logical.TalrotixTableScan;
import org.apache.calcite.rel.logical.TalrotixTableSpool;
import org.apache.calcite.rel.logical.TalrotixValues;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.physical.TalrotixEquiJoin;
import org.apache.calcite.rel.physical.TalrotixPIntersect;
import org.apache.calcite.rel.physical.TalrotixPMinus;
import org.apache.calcite.rel.physical.TalrotixPUnion;
import org.apache.calcite.rel.physical.TalrotixPredicateJoin;
import org.apache.calcite.rel.physical.ShardingTrait;
import org.apache.calcite.rel.physical.ShardingTraitDef;
import org.apache.calcite.rel.physical.TalrotixRelDistributionTrait;
import org.apache.calcite.rel.type.RelDataTypeFamily;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexLocalRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexProgram;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.rex.RexVisitor;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.ArraySqlType;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.ImmutableIntList;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.Util;
import org.apache.calcite.util.mapping.Mappings;
import org.apache.commons.lang3.mutable.MutableInt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static and the class holds no instance state beyond the shared logger.
 */
public class TalrotixJoinUtils {
    static final Logger log = LoggerFactory.getLogger(TalrotixJoinUtils.class);

    /**
     * The ordinals are used arithmetically: INVALID's ordinal (3) is the row width when a
     * left/right geography pair is flattened into one table index, so reordering or inserting
     * constants shifts every lookup into the strategy tables.
     */
    public enum TableGeography {
        SHARD, REPLICATE, RANDOM, INVALID
    }

    public enum PhysicalJoinMethod {
        EQUI_JOIN, PREDICATE_JOIN, PRIMARY_KEY_JOIN, UNKNOWN
    }

    /**
     * Values held in the strategy tables and returned by getAllJoinStrategies; each one names
     * which join input, if any, is resharded or replicated before the join runs.
     */
    public enum JoinStrategy {
        KEEP_SOURCE_GEOG,
        LEFT_RESHARD,
        LEFT_REPLICATE,    // Left replicate Join Right
        LEFT_RIGHT_RESHARD,// Both inputs reshard
        RIGHT_RESHARD,     // right input reshard
        RIGHT_REPLICATE,   // right input replicate
        LEFT_RIGHT_REPLICATE,
        INVALID
    }

    /**
     * EQUALITY selects the equi-join strategy tables in getAllJoinStrategies; INEQUALITY and
     * CARTESIAN both select the predicate-join tables.
     */
    public enum JoinCategory {
        EQUALITY, INEQUALITY, CARTESIAN
    }

    /**
     * Returns the first field number of factor setId in the combined multi-join row, or -1 when
     * setId is outside the factor range; a null setId fails on unboxing.
     */
    public static int getBaseFieldOfFactor(LoptMultiJoin optMJoin, Integer setId ) {
        int baseFieldId = -1;

        if ((setId >= 0 ) &&
                (setId < optMJoin.joinStart.length)) {
            baseFieldId = optMJoin.joinStart[setId];
        }

        return baseFieldId;
    }

    /**
     * Returns the position of variable within the first hash distribution of the factor that
     * contains it, e.g. keys [4, 7] and variable 7 give 1; broadcast and random entries are
     * skipped, and -1 means no hash key of that factor holds the variable.
     */
    public static int indexOfShardKey(LoptMultiJoin optMJoin,
            Map<Integer, List<RelDistribution>> geographyByFactors,
            Integer factor, Integer variable) {
        int componentIndex = -1;

        List<RelDistribution> factorDistributions = geographyByFactors.get(factor);

        // The factor must have an entry in geographyByFactors; a missing entry makes get return
        // null and size() throw.
        for (int factorDistIndex = 0; factorDistIndex < factorDistributions.size(); ++factorDistIndex) {
            RelDistribution factorDistribution = factorDistributions.get(factorDistIndex);
            if (factorDistribution.getType() == RelDistribution.Type.HASH_DISTRIBUTED) {
                componentIndex = factorDistribution.getKeys().indexOf(variable);
                if (componentIndex != -1) {
                    return componentIndex;
                }
            }
        }
        return componentIndex;
    }

    /**
     * True as soon as any of the factor's distributions is broadcast, even if it also has hash
     * distributions listed.
     */
    public static boolean isReplicatedFactor(Map<Integer, List<RelDistribution>> geographyByFactors,
            Integer factor) {
        boolean result = false;
        List<RelDistribution> factorDistributions = geographyByFactors.get(factor);
        for (int factorDistIndex = 0; factorDistIndex < factorDistributions.size(); ++factorDistIndex) {
            RelDistribution factorDistribution = factorDistributions.get(factorDistIndex);
            if (factorDistribution.getType() == RelDistribution.Type.BROADCAST_DISTRIBUTED) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Linear search for the factor whose half-open field range [joinStart, joinStart + count)
     * holds fieldNum; with joinStart {0, 3} and counts {3, 4}, field 5 gives factor 1 and field 7
     * gives -1.
     */
    public static int getSetIndexOfVariable(LoptMultiJoin optMJoin, Integer fieldNum) {
        int setIndex = -1;

        for (int joinStartIndex = 0; joinStartIndex < optMJoin.joinStart.length; joinStartIndex++) {
            int start = optMJoin.joinStart[joinStartIndex];
            int end = start + optMJoin.nFieldsInJoinFactor[joinStartIndex];
            if ((fieldNum >= start) && (fieldNum < end)) {
                setIndex = joinStartIndex;
                break;
            }
        }
        return setIndex;
    }

    /**
     * Returns 0 rather than failing for an out-of-range factor, so callers summing counts are
     * unaffected by a bad id.
     */
    public static int getFieldCountInSet(LoptMultiJoin optMJoin, Integer setId) {
        int fldCount = 0;
        if ((setId >= 0 ) &&
                (setId < optMJoin.joinStart.length)) {
            fldCount = optMJoin.nFieldsInJoinFactor[setId];
        }

        return fldCount;
    }

    /**
     * Resolves an expression to the input reference that stands for it: a plain reference is
     * returned as is, NVL(a, b) yields a only when both operands resolve and the sharding test
     * below passes, and anything else yields null; nested NVL calls are resolved recursively.
     */
    public static RexInputRef getNVLVariable(LoptMultiJoin optMJoin,
            Map<Integer, List<RelDistribution>> geographyByFactors,
            RexNode expression,
            int base_fld_offset) {
        RexInputRef retVariable = null;

        if (expression instanceof RexInputRef) {
            retVariable = (RexInputRef) expression;
        } else if (expression instanceof RexCall) {
            RexCall call = (RexCall) expression;
            if (call.getOperator().getKind() == SqlKind.NVL) {
                RexInputRef field1 = getNVLVariable(optMJoin,
                        geographyByFactors,
                        call.getOperands().get(0),
                        base_fld_offset);
                RexInputRef field2 = getNVLVariable(optMJoin,
                        geographyByFactors,
                        call.getOperands().get(1),
                        base_fld_offset);
                if (field1 != null && field2 != null) {
                    // The following check is an attempt to detect
                    // a nvl(f1, f2), with f1, f2 are part of
                    // the 1st and 2nd predicate of a
                    // inner join made of 2 ORs

                    Integer lFieldIndex = field1.getIndex() + base_fld_offset;
                    Integer rFieldIndex = field2.getIndex() + base_fld_offset;
                    int leftFactor = getSetIndexOfVariable(optMJoin,
                            lFieldIndex);
                    int rightFactor = getSetIndexOfVariable(optMJoin,
                            rFieldIndex);

                    if ((field1.getIndex() != -1) &&
                            (field2.getIndex() != -1)) {
                        // both shards have to be on the same geography
                        // on the same column, to claim that this predicate
                        // is enough to make the predicate join into
                        // equi-join.
                        // The check is evaluated as
                        //  - lField is a shard key of either factor
                        //       and rFactor is replicated
                        //  or
                        //  - lField and rField are the same shard key
                        //       component of their factors
                        int leftKeyInLeftGeog = indexOfShardKey(optMJoin,
                                geographyByFactors,
                                leftFactor,
                                lFieldIndex);
                        int leftKeyInRightGeog = indexOfShardKey(optMJoin,
                                geographyByFactors,
                                rightFactor,
                                lFieldIndex);
                        int rightKeyInRightGeog = indexOfShardKey(optMJoin,
                                geographyByFactors,
                                rightFactor,
                                rFieldIndex);
                        int rightKeyInLeftGeog = indexOfShardKey(optMJoin,
                                geographyByFactors,
                                leftFactor,
                                rFieldIndex);

                        if (((leftKeyInLeftGeog != -1) ||
                                (leftKeyInRightGeog != -1)) &&
                                isReplicatedFactor(geographyByFactors,
                                        rightFactor)
                                ||
                                (((leftKeyInLeftGeog == rightKeyInRightGeog) &&
                                        (leftKeyInLeftGeog != -1)) ||
                                        ((leftKeyInRightGeog == rightKeyInLeftGeog) &&
                                                (leftKeyInRightGeog != -1)))) {
                            retVariable = field1;
                        }
                    }
                }
            }
        }
        return retVariable;
    }

    /*
     ** Analyze a join to identify as an equi-join, a predicate join or a cartesian join
     */
    public static JoinCategory getJoinCategory(LoptMultiJoin optMJoin,
            Join joinRel,
            Map<Integer, List<RelDistribution>> geographyByFactors,
            RelNode left,
            RelNode right,
            RexNode condition,
            List<Integer> leftKeys,
            List<Integer> rightKeys,
            List<Boolean> filterNulls) {
        if (condition.isAlwaysTrue() || condition.isAlwaysFalse()) {
            // There is no join condition
            return JoinCategory.CARTESIAN;
        }
        else if (condition instanceof RexCall) {
            // The three lists are out-parameters: they are emptied here and refilled, and the
            // caller reads the final keys from them after the call.
            leftKeys.clear();
            rightKeys.clear();
            filterNulls.clear();
            RexCall call = (RexCall) condition;
            SqlKind kind = call.getKind();
            List<RexNode> rexList = new ArrayList<>();

            boolean removeIncompatibleKeys = false;
            RexNode remaining;

            // For OR, each disjunct is split on its own and only key pairs present in every
            // disjunct survive. E.g. (a=x AND b=y) OR (a=x AND c=z) gives {(a,x),(b,y)} then
            // {(a,x),(c,z)}, intersecting to {(a,x)}.
            if (kind == SqlKind.OR) {
                HashSet<Pair<Integer, Integer>> intersectingKeys =
                        new HashSet<>();
                boolean firstTime = true;
                for (RexNode operand : call.getOperands()) {
                    HashSet<Pair<Integer, Integer>> keyPairs = new HashSet<>();
                    RexNode remainingExpr =
                            RelOptUtil.splitJoinCondition(
                                    left, right, operand,
                                    leftKeys, rightKeys, filterNulls);
                    // Using the shorter of the two lists keeps the pairing index inside both
                    // lists.
                    Integer keyCount = leftKeys.size();
                    if (rightKeys.size() < keyCount) {
                        keyCount = rightKeys.size();
                    }
                    for (int index = 0; index < keyCount; index++) {
                        Pair<Integer, Integer> joinKeys = new Pair<>(leftKeys.get(index),
                                rightKeys.get(index));
                        keyPairs.add(joinKeys);
                    }
                    // The first disjunct seeds the intersection; each later one can only shrink it
                    // through retainAll.
                    if (firstTime) {
                        intersectingKeys = keyPairs;
                    }
                    else {
                        intersectingKeys.retainAll(keyPairs);
                    }
                    firstTime = false;
                    rexList.add(remainingExpr);

                    // A disjunct that yields no equi key ends the whole analysis as INEQUALITY;
                    // outer joins also fail on any non-key residue. Returning here leaves that
                    // disjunct's partial keys in the lists.
                    if (joinRel.getJoinType() == JoinRelType.INNER) {
                        if (leftKeys.isEmpty() || rightKeys.isEmpty()) {
                            return JoinCategory.INEQUALITY;
                        }
                    }
                    else if (!remainingExpr.isAlwaysTrue() || leftKeys.isEmpty() ||
                            rightKeys.isEmpty()) {
                        // not an equi-join
                        return JoinCategory.INEQUALITY;
                    }

                    // Cleared after each disjunct so the next split's keys are not mixed with this
                    // one's; filterNulls is not cleared here and collects entries from every
                    // disjunct.
                    leftKeys.clear();
                    rightKeys.clear();
                }

                // The residue is the OR of each disjunct's leftovers, and the surviving pairs
                // become the keys; HashSet iteration gives no fixed key order.
                remaining = RexUtil.composeDisjunction(left.getCluster().getRexBuilder(),
                        rexList);
                for (Pair<Integer, Integer> p : intersectingKeys) {
                    leftKeys.add(p.left);
                    rightKeys.add(p.right);
                }
            }
            else {
                // For any non-OR call one split is enough; only this path later drops keys whose
                // types cannot be sharded.
                remaining = RelOptUtil.splitJoinCondition(
                        left, right, condition,
                        leftKeys, rightKeys, filterNulls);
                removeIncompatibleKeys = true;
            }

            JoinCategory result = JoinCategory.EQUALITY;

            // Inner joins only need at least one key pair to count as EQUALITY, since the residue
            // can be applied after the join; other join types also need an empty residue.
            if (joinRel.getJoinType() == JoinRelType.INNER) {
                if (leftKeys.isEmpty() || rightKeys.isEmpty()) {
                    result = JoinCategory.INEQUALITY;
                }
            }
            else if (!remaining.isAlwaysTrue() || leftKeys.isEmpty() ||
                    rightKeys.isEmpty()) {
                // not an equi-join
                result = JoinCategory.INEQUALITY;
            }

            // Dropping happens after the category is fixed, so an EQUALITY result can come back
            // with fewer keys, each side filtered against its own input's row type.
            if (removeIncompatibleKeys) {
                leftKeys.removeIf(k -> !TalrotixJoinUtils.isFieldShardCompatible(
                        left.getRowType().getFieldList().get(k)));
                rightKeys.removeIf(k -> !TalrotixJoinUtils.isFieldShardCompatible(
                        right.getRowType().getFieldList().get(k)));
            }

            return result;
        }
        return JoinCategory.CARTESIAN;
    }

    // returns true if every shard key is matched by a join key.
    public static boolean joinKeysCoverShardKeys(List<Integer> joinKeys,
            List<Integer> shardKeys) {
        // Two-pointer merge that assumes both lists ascend. Shard [1,3] with join [1,2,3] matches
        // 1, skips 2, matches 3, so the result is true; shard [1,4] matches only 1 and gives
        // false. An empty shard list always gives true.
        int leftIndex = 0;
        int rightIndex = 0;
        int matches = 0;
        while ((leftIndex < shardKeys.size()) &&
                (rightIndex < joinKeys.size())) {
            if (Objects.equals(shardKeys.get(leftIndex), joinKeys.get(rightIndex))) {
                leftIndex++;
                rightIndex++;
                matches++;
                continue;
            }
            if (shardKeys.get(leftIndex) < joinKeys.get(rightIndex)) {
                leftIndex++;
            } else {
                rightIndex++;
            }
        }
        return (matches == shardKeys.size());
    }

    public static List<JoinStrategy> getAllJoinStrategies(TableGeography lGeog,
            TableGeography rGeog,
            JoinRelType joinKind,
            JoinCategory category,
            boolean costOptimizations,
            boolean disableReplication) {
        // Strategies are returned in table order, which the caller treats as preference order.
        List<JoinStrategy> outList = Lists.newArrayList();

        boolean equalityJoin = category == JoinCategory.EQUALITY;

        // Flattens the geography pair into a row of the table, e.g. SHARD(0) left with RANDOM(2)
        // right gives 0*3+2 = 2, and REPLICATE with REPLICATE gives 1*3+1 = 4.
        int index = (lGeog.ordinal() * TableGeography.INVALID.ordinal()) + rGeog.ordinal();
        // SEMI and ANTI joins reuse the INNER row of each table.
        int joinKindIndex = (joinKind == JoinRelType.SEMI ||
                joinKind == JoinRelType.ANTI ?
                JoinRelType.INNER.ordinal() :
                joinKind.ordinal());

        // A replicated left input of a SEMI/ANTI join facing a non-replicated right is answered
        // without the tables: both sides reshard when the right is RANDOM, otherwise only the left
        // reshards to the right's sharding.
        if (((joinKind == JoinRelType.SEMI) ||
                (joinKind == JoinRelType.ANTI)) &&
                (lGeog.equals(TableGeography.REPLICATE))
                && !(rGeog.equals(TableGeography.REPLICATE))) {
            if (rGeog.equals(TableGeography.RANDOM)) {
                outList.add(JoinStrategy.LEFT_RIGHT_RESHARD);
            }
            else {
                outList.add(JoinStrategy.LEFT_RESHARD);
            }
            return outList;
        }


        // The cost-enabled and cost-disabled table classes have the same shape, so only the source
        // changes, not the indexing.
        if (equalityJoin) {
            if (costOptimizations) {
                outList.addAll(Arrays.asList(
                        TalrotixCostEnabledJoinEnumerations.equiJoinStrategies[joinKindIndex][index]));
            }
            else {
                outList.addAll(Arrays.asList(
                        TalrotixCostDisabledJoinEnumerations.equiJoinStrategies[joinKindIndex][index]));
            }
        }
        else {
            if (costOptimizations) {
                outList.addAll(Arrays.asList(
                        TalrotixCostEnabledJoinEnumerations.predJoinStrategies[joinKindIndex][index]));
            }
            else {
                outList.addAll(Arrays.asList(
                        TalrotixCostDisabledJoinEnumerations.predJoinStrategies[joinKindIndex][index]));
            }

        }
        // With cost optimizations off and replication disabled, an INNER or LEFT equality join
        // whose first choice is RIGHT_REPLICATE has that entry swapped in place for
        // LEFT_RIGHT_RESHARD; only the first entry is examined.
        if (equalityJoin) {
            if (!costOptimizations) {
                if (disableReplication) {
                    if ((joinKind == JoinRelType.INNER) ||
                            (joinKind == JoinRelType.LEFT)) {
                        // prefer left_right_reshard for equality joins
                        // when replication is disabled
                        if (outList.get(0) == JoinStrategy.RIGHT_REPLICATE) {
                            outList.set(0, JoinStrategy.LEFT_RIGHT_RESHARD);
                        }
                    }
                }
            }
        }

        // exclude LEFT_REPLICATE method for SEMI/ANTI joins
        if (joinKind == JoinRelType.SEMI || joinKind == JoinRelType.ANTI) {
            outList.removeIf(k -> (k == JoinStrategy.LEFT_REPLICATE));
        }

        return outList;
    }

    /**
     * As above. A pinned side (a replicated side that computes or carries the record id) must not
     * move, so the strategy that leaves it in place is offered as well.
     */
    public static List<JoinStrategy> getAllJoinStrategies(TableGeography lGeog,
            TableGeography rGeog,
            JoinRelType joinKind,
            JoinCategory category,
            boolean costOptimizations,
            boolean disableReplication,
            boolean pinLeft,
            boolean pinRight) {
        // The base list is built first; addPinnedStrategy only appends, so the tables' preference
        // order is kept and the pinned option comes last.
        return addPinnedStrategy(getAllJoinStrategies(lGeog, rGeog, joinKind, category,
                costOptimizations, disableReplication), lGeog, rGeog, pinLeft, pinRight);
    }

    public static List<JoinStrategy> getAllEquiPredJoinStrategies(TableGeography lGeog,
            TableGeography rGeog,
            JoinRelType joinKind,
            boolean costOptimizations,
            boolean pinLeft,
            boolean pinRight) {
        // Relies on the unpinned overload returning an empty list only for SEMI/ANTI joins.
        List<JoinStrategy> outList = getAllEquiPredJoinStrategies(lGeog, rGeog, joinKind, costOptimizations);
        // no equality predicate join strategies at all (semi/anti joins): none is added either
        if (outList.isEmpty()) {
            return outList;
        }
        return addPinnedStrategy(outList, lGeog, rGeog, pinLeft, pinRight);
    }

    // The pinned side stays where it is and the other side is replicated to it, unless that side
    // is replicated already.
    private static List<JoinStrategy> addPinnedStrategy(List<JoinStrategy> outList,
            TableGeography lGeog, TableGeography rGeog, boolean pinLeft, boolean pinRight) {
        // Left pinned: KEEP_SOURCE_GEOG when the right is also pinned or already replicated, else
        // RIGHT_REPLICATE; right pinned only: KEEP_SOURCE_GEOG when the left is replicated, else
        // LEFT_REPLICATE. The list is changed in place and returned.
        JoinStrategy pinned = null;
        if (pinLeft) {
            pinned = (pinRight || rGeog == TableGeography.REPLICATE)
                    ? JoinStrategy.KEEP_SOURCE_GEOG : JoinStrategy.RIGHT_REPLICATE;
        } else if (pinRight) {
            pinned = (lGeog == TableGeography.REPLICATE)
                    ? JoinStrategy.KEEP_SOURCE_GEOG : JoinStrategy.LEFT_REPLICATE;
        }
        // The contains check keeps the list free of a duplicate when the tables already offered
        // the pinned strategy.
        if (pinned != null && !outList.contains(pinned)) {
            outList.add(pinned);
        }
        return outList;
    }

    public static List<JoinStrategy> getAllEquiPredJoinStrategies(TableGeography lGeog,
            TableGeography rGeog,
            JoinRelType joinKind,
            boolean costOptimizations) {
        List<JoinStrategy> outList = Lists.newArrayList();
        // A local constant set to true, so every join kind other than SEMI/ANTI takes the table
        // lookup.
        boolean enable_equality_predicate_joins = true;
        // semi/anti joins get no equality predicate join strategies
        if ((joinKind == JoinRelType.SEMI) ||
                (joinKind == JoinRelType.ANTI)) {
            return outList;
        }
        else if (enable_equality_predicate_joins) {
            // Same flattening as getAllJoinStrategies: left ordinal times 3 plus right ordinal.
            int index = (lGeog.ordinal() * TableGeography.INVALID.ordinal()) + rGeog.ordinal();
            int joinKindIndex = (joinKind == JoinRelType.SEMI ||
                    joinKind == JoinRelType.ANTI ?
                    JoinRelType.INNER.ordinal() :
                    joinKind.ordinal());

            if (costOptimizations) {
                outList.addAll(Arrays.asList(
                        TalrotixCostEnabledJoinEnumerations.eqPredJoinStrategies[joinKindIndex][index]));
            }
            else {
                outList.addAll(Arrays.asList(
                        TalrotixCostDisabledJoinEnumerations.eqPredJoinStrategies[joinKindIndex][index]));
            }
            return outList;
        }

        return outList;
    }

    /**
     * Broadcast gives REPLICATE, random gives RANDOM, and any other distribution gives SHARD only
     * when the join keys contain all its keys. E.g. hash[2,5] with join keys [5,2,7] is SHARD,
     * with [2] it is RANDOM. A keyless distribution counts as SHARD because containsAll of an
     * empty list is true.
     */
    public static TableGeography getTableGeography(RelDistribution tableDistribution,
            List<Integer> joinKeys) {
        // Determine the geography of table (which can either be sharded, replicated or random)
        TableGeography tblGeography = TableGeography.RANDOM;
        if (tableDistribution.equals(RelDistributions.BROADCAST_DISTRIBUTED)) {
            tblGeography = TableGeography.REPLICATE;
        }
        else if (!tableDistribution.equals(RelDistributions.RANDOM_DISTRIBUTED)) {
            if (joinKeys.containsAll(tableDistribution.getKeys())) {
                tblGeography = TableGeography.SHARD;
            }
        }
        return tblGeography;
    }

    /**
     * Like getTableGeography over several alternative distributions, also reporting through
     * outIdex which one made the table SHARD (-1 if none).
     */
    public static TableGeography getTableGeography2(List<RelDistribution> tableDistributions,
            List<Integer> joinKeys,
            MutableInt outIdex) {
        // Determine the geography of table (which can either be sharded, replicated or random)
        TableGeography tblGeography = TableGeography.RANDOM;

        outIdex.setValue(-1);

        // A single distribution defers to getTableGeography, whose SHARD result can only come from
        // entry 0.
        if (tableDistributions.size() == 1) {
            tblGeography = getTableGeography(tableDistributions.get(0), joinKeys);
            if (tblGeography == TableGeography.SHARD) {
                outIdex.setValue(0);
            }
            return tblGeography;
        }
        else {
            // alternate sharding keys exist.
            boolean is_broadcast = true;
            // The first hash entry covered by the join keys wins. Any non-broadcast entry clears
            // is_broadcast before the break, so a SHARD result is never overridden below.
            for (int i = 0; i < tableDistributions.size(); i++) {
                if ((tableDistributions.get(i).getType()) != RelDistribution.Type.BROADCAST_DISTRIBUTED) {
                    is_broadcast = false;
                }
                if (tableDistributions.get(i).getType() == RelDistribution.Type.HASH_DISTRIBUTED) {
                    if (joinKeys.containsAll(tableDistributions.get(i).getKeys())) {
                        tblGeography = TableGeography.SHARD;
                        outIdex.setValue(i);
                        break;
                    }
                }
            }
            // Reached with true only when no entry is non-broadcast, which includes an empty list,
            // so no distributions at all counts as REPLICATE.
            if (is_broadcast) {
                tblGeography = TableGeography.REPLICATE;
            }
            return tblGeography;
        }
    }

    /**
     * Wraps each key, in order, as a DistributionField; getDistributionKeys does the reverse.
     */
    public static List<TalrotixRelDistributionTrait.DistributionField> getDistributionField(
            List<Integer> keys) {
        List<TalrotixRelDistributionTrait.DistributionField> distFields = Lists.newArrayList();

        for (int key: keys) {
            distFields.add(new TalrotixRelDistributionTrait.DistributionField(key));
        }
        return distFields;
    }

    public static List<Integer> getDistributionKeys(
            List<TalrotixRelDistributionTrait.DistributionField> keys) {
        List<Integer> distFields = Lists.newArrayList();

        for (TalrotixRelDistributionTrait.DistributionField key: keys) {
            distFields.add(key.getFieldId());
        }
        return distFields;
    }

    /**
     * Maps each output column of node to the earliest column that carries the same value, so
     * duplicate columns such as a qualifying NVL of two join keys collapse onto one. Field numbers
     * are local to node; base_fld_offset only feeds the NVL factor lookup.
     */
    public static Map<Integer, Integer> getProjectFieldMap(LoptMultiJoin optMJoin,
            Map<Integer, List<RelDistribution>> geographyByFactors,
            RelNode node, int base_fld_offset) {
        RelNode input = node;

        // HepRelVertex and RelSubset wrappers are looked through for inspection, but the cache
        // below is keyed by the original node.
        input = TalrotixJoinUtils.getCurrentRel(input);
        if (input instanceof RelSubset) {
            input = ((RelSubset) input).getBest();
        }

        // check the cache first
        TalrotixPlannerContext plannerContext =
                (TalrotixPlannerContext) node.getCluster().getPlanner().getContext();
        Map<Integer, Integer> fldMapSet = plannerContext.getRelJoinFieldMapCache(node);
        if (fldMapSet != null) {
            return fldMapSet;
        }

        List<? extends RexNode> projectExprs = null;
        Map<Integer, Integer> result = new HashMap<>();
        // The left and right maps are built separately; right entries are shifted by the number of
        // left entries so they number after the left columns.
        if (input instanceof Join) {
            Map<Integer, Integer> leftMap = getProjectFieldMap(optMJoin,
                    geographyByFactors,
                    ((Join) input).getLeft(),
                    base_fld_offset);
            Map<Integer, Integer> rightMap = getProjectFieldMap(optMJoin,
                    geographyByFactors,
                    ((Join) input).getRight(),
                    base_fld_offset + ((Join) input).getLeft().
                            getRowType().getFieldCount());
            Map<Integer, Integer> rightMap2 = new HashMap<>();
            for (Map.Entry<Integer, Integer> entry : rightMap.entrySet()) {
                rightMap2.put(entry.getKey() + leftMap.size(),
                        entry.getValue() + leftMap.size());
            }
            result = new HashMap<>(leftMap);
            result.putAll(rightMap2);
        }
        else if ((input instanceof Project) ||
                (input instanceof Calc)) {
            if (input instanceof Project) {
                projectExprs = ((Project) input).getProjects();
            }
            else {
                projectExprs = ((Calc) input).getProgram().getProjectList();
            }

            // getNVLVariable returns a reference or null; indexOf of null is -1, so the column
            // keeps its own position. Only an earlier match is taken so a column never maps
            // forward.
            List<Integer> origins = new ArrayList<>();
            for (int i = 0; i < projectExprs.size(); i++) {
                RexInputRef op1 = TalrotixJoinUtils.getNVLVariable(optMJoin,
                        geographyByFactors,
                        projectExprs.get(i),
                        base_fld_offset);
                int x = projectExprs.indexOf(op1);

                if (x >= 0 && x < i) {
                    origins.add(x);
                }
                else {
                    origins.add(i);
                }
            }

            Map<Integer, Integer> squished =
                    new HashMap<>();
            List<RelDataTypeField> fields =
                    input.getRowType().getFieldList();
            final List<Pair<RexNode, String>> newProjects =
                    new ArrayList<>();

            // E.g. projects [$0, $1, NVL($0,$1)] where the NVL qualifies and resolves to $0:
            // origins [0,1,0] give {0→0, 1→1, 2→0}.
            for (int i = 0; i < fields.size(); i++) {
                if (origins.get(i) == i) {
                    result.put(i, i);
                    squished.put(i, newProjects.size());
                    newProjects.add(RexInputRef.of2(i, fields));
                }
                else {
                    result.put(i, origins.get(i));
                }
            }
            // This branch returns without registering the map in the planner cache, so a Project
            // or Calc is recomputed on each call.
            return result;
        }
        else if ((input instanceof Filter) ||
                (input instanceof Exchange) ||
                (input instanceof Sort)) {
            // Filter, Exchange and Sort keep their input's columns in place, so the input's map is
            // reused with the same offset.
            result = getProjectFieldMap(optMJoin, geographyByFactors,
                    input.getInput(0),
                    base_fld_offset);
        }
        else if (input instanceof SetOp) {
            // Since all children in a SetOp
            // would have the identical field
            // list no need to traverse through
            // all the children for field map
            return getProjectFieldMap(optMJoin, geographyByFactors,
                    input.getInput(0), base_fld_offset);
        }
        else if ((input instanceof TableScan) ||
                (input instanceof TableFunctionScan)) {
            // Scans and aggregates start a new column space, so every column maps to itself; node
            // types not handled above get an empty map, which is still cached.
            List<RelDataTypeField> fields =
                    input.getRowType().getFieldList();
            for (int i = 0; i < fields.size(); i++) {
                result.put(i, i);
            }
        }
        else if (input instanceof Aggregate) {
            // An aggregate's output is its group columns followed by one column per aggregate
            // call.
            int attributes = ((Aggregate) input).getGroupSet().asList().size();
            int aggregates = ((Aggregate) input).getAggCallList().size();
            for (int i = 0; i < attributes + aggregates; i++) {
                result.put(i, i);
            }
        }

        plannerContext.registerRelJoinFieldMapCache(node, result);
        return result;
    }

    /**
     * Builds a multi-join bottom-up: each Join input is first turned into its own multi-join when
     * it is a Join, then combined with the other side. Anything that is not a Join yields null and
     * nothing is cached for it.
     */
    public static TalrotixMultiJoin getJoinToMultiJoin(RelMetadataQuery mq, RelNode node) {

        TalrotixMultiJoin mJoin = null;

        node = TalrotixJoinUtils.getCurrentRel(node);

        // check the cache first
        TalrotixPlannerContext plannerContext =
                (TalrotixPlannerContext) node.getCluster().getPlanner().getContext();

        mJoin = plannerContext.getRelJoinToMultiJoinCache(node);
        if (mJoin != null) {
            return mJoin;
        }

        if (node instanceof Join) {
            RelNode leftRel = ((Join) node).getLeft();
            RelNode rightRel = ((Join) node).getRight();
            // Inputs are unwrapped here as well as in the recursive call, because the unwrapped
            // node is the fallback passed on when the input is not a Join.
            if (leftRel instanceof HepRelVertex) {
                HepRelVertex hepRelVertex = (HepRelVertex) leftRel;
                leftRel = hepRelVertex.getCurrentRel();
            }
            if (rightRel instanceof HepRelVertex) {
                HepRelVertex hepRelVertex = (HepRelVertex) rightRel;
                rightRel = hepRelVertex.getCurrentRel();
            }

            RelNode leftMjoin_rel = leftRel;
            TalrotixMultiJoin leftMJoin = TalrotixJoinUtils.getJoinToMultiJoin(mq, leftRel);
            if (leftMJoin != null) {
                leftMjoin_rel = leftMJoin;
            }

            RelNode rightMjoin_rel = rightRel;
            TalrotixMultiJoin rightMJoin = TalrotixJoinUtils.getJoinToMultiJoin(mq, rightRel);
            if (rightMJoin != null) {
                rightMjoin_rel = rightMJoin;
            }

            mJoin = JoinToTalrotixMultiJoinRule.convertJoinToMultiJoin((Join)node, leftMjoin_rel, rightMjoin_rel);
        }

        if (mJoin != null) {
            // update the cache
            plannerContext.registerRelJoinToMultiJoinCache(node, mJoin);
        }

        return mJoin;
    }

    /**
     * True if any expression contains a call whose operator is named KI_SSQ_VAR; the visitor stops
     * descending at the first such call, and an empty list gives false.
     */
    public static boolean containsSSQ(List<RexNode> expressions) {

        for (RexNode expression : expressions) {

            final List<RexCall> ssqFunctions = new ArrayList<>();

            RexVisitor<Void> visitor = new RexVisitorImpl<Void>(true) {
                @Override
                public Void visitCall(RexCall call) {

                    if (call.getOperator().getName().equals("KI_SSQ_VAR")) {
                        ssqFunctions.add(call);
                        return null;
                    }
                    return super.visitCall(call);
                }
            };

            expression.accept(visitor);
            if (!ssqFunctions.isEmpty()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gathers candidate distributions from ctxt and from its direct sources (one level only) in
     * first-seen order, with duplicates removed by the LinkedHashSet. E.g. own [hash[0]], source A
     * [hash[0], hash[3]], null-generating source B [hash[5]] with skipping gives [hash[0],
     * hash[3]].
     */
    public static List<RelDistribution> flattenRelDistributionCtxDists2(TalrotixRelDistributionContext ctxt,
            boolean skipNullGeneratingSets) {

        LinkedHashSet<RelDistribution> hashKeySets = new LinkedHashSet<>();
        List<RelDistribution> mainList = new ArrayList<>();

        // A skipped null-generating context returns an empty list, the only case with no fallback
        // entry.
        if (ctxt.isNullGenerating() && skipNullGeneratingSets) {
            return mainList;
        }

        for (int i = 0; i < ctxt.getCandidateShardKeyList().size(); i++) {
            hashKeySets.add(ctxt.getCandidateShardKeyList().get(i));
        }
        for (int i = 0; i < ctxt.getSourceDists().size(); i++) {
            TalrotixRelDistributionContext ctxt2 = ctxt.getSourceDists().get(i);
            if (ctxt2.isNullGenerating() && skipNullGeneratingSets) {
                continue;
            }
            for (int j = 0; j < ctxt2.getCandidateShardKeyList().size(); j++) {
                hashKeySets.add(ctxt2.getCandidateShardKeyList().get(j));
            }
        }

        // When nothing was collected the result still holds one entry, BROADCAST for a replicated
        // context and RANDOM otherwise, so callers can tell the two apart.
        if (hashKeySets.isEmpty()) {
            if (ctxt.isReplicated()) {
                hashKeySets.add(RelDistributions.BROADCAST_DISTRIBUTED);
            }
            else {
                hashKeySets.add(RelDistributions.RANDOM_DISTRIBUTED);
            }
        }
        mainList.addAll(hashKeySets);

        return mainList;
    }

    public static List<RelDistribution> flattenRelDistributionCtxDists(
            RelNode factor, boolean skipNullGenerating) {

        // The same skip flag is passed to the derivation and to the flattening.
        TalrotixRelDistributionContext ctxt = getDerivedDistributionContextType(factor,
                skipNullGenerating).copy();
        return flattenRelDistributionCtxDists2(ctxt, skipNullGenerating);
    }

    /**
     * Builds the distribution context of a join from its multi-join factors: a left and a right
     * source context, each holding the candidate distributions of the factors on that side,
     * renumbered into the join's output columns.
     */
    public static TalrotixRelDistributionContext getAlternateShardKeySets(Join join,
            LoptMultiJoin optMJoin,
            boolean[] m_replicated_sets,
            List<ImmutableBitSet> variablesEquated,
            int n_shard_key_components) {

        TalrotixRelDistributionContext outerContext =
                new TalrotixRelDistributionContext(false, false, new ArrayList<>());
        int cumulative_base_fieldid = 0;

        boolean non_rep_sets_present = false;
        // When every factor is replicated, a replicated context with no sources is returned.
        for (int i = 0; i < optMJoin.getNumJoinFactors(); i++) {
            if (m_replicated_sets[i] == false) {
                non_rep_sets_present = true;
                break;
            }
        }
        if (non_rep_sets_present == false) {
            outerContext.setReplicated(true);
            return outerContext;
        }

        // Each side is marked null-generating when the join type can pad it with nulls: the left
        // for FULL/RIGHT, the right for FULL/LEFT.
        TalrotixRelDistributionContext leftContext =
                new TalrotixRelDistributionContext(false,
                        join.getJoinType() == JoinRelType.FULL ||
                        join.getJoinType() == JoinRelType.RIGHT,
                        new ArrayList<>());

        TalrotixRelDistributionContext rightContext =
                new TalrotixRelDistributionContext(false,
                        join.getJoinType() == JoinRelType.FULL ||
                        join.getJoinType() == JoinRelType.LEFT,
                        new ArrayList<>());

        int leftFieldCount = join.getLeft().getRowType().getFieldCount();

        for (int i = 0; i < optMJoin.getNumJoinFactors(); i++) {

            boolean isNullGeneratingFactor = optMJoin.multiJoin.isFullOuterJoin() ||
                    optMJoin.isNullGenerating(i);

            TalrotixRelDistributionContext innerCtxt =
                    new TalrotixRelDistributionContext(false,
                            isNullGeneratingFactor,
                            new ArrayList<>());
            Set<RelDistribution> relDistrs = new LinkedHashSet<>();

            List<Integer> equatedKeys = new ArrayList<>();

            // Runs only when variablesEquated holds exactly one equivalence class per shard key
            // component. It collects, component by component, this factor's fields found in each
            // class. E.g. classes [{1,5},{2,6}], factor 0 with fields 0..3 gives [1,2]; a factor
            // starting at 4 gives [5,6].
            for (int j = 0; ((j < n_shard_key_components) && (variablesEquated.size() == n_shard_key_components)); j++) {
                ImmutableBitSet equatedColumns = variablesEquated.get(j);
                for (int k = 0; k < optMJoin.nFieldsInJoinFactor[i]; k++) {
                    int fldIndex = optMJoin.joinStart[i] + k;
                    if (equatedColumns.get(fldIndex)) {
                        equatedKeys.add(fldIndex);
                    }
                }
            }

            List<RelDistribution> factorDists = flattenRelDistributionCtxDists(
                    optMJoin.getJoinFactor(i), false);

            if (!factorDists.isEmpty()) {
                for (int factorDistIndex = 0; factorDistIndex < factorDists.size(); ++factorDistIndex) {
                    // Factor distributions are local to the factor, so they are shifted by the
                    // factor's first field number before use.
                    RelDistribution newDistr = adjustedHashedRelDistribution(
                            factorDists.get(factorDistIndex), cumulative_base_fieldid);
                    if (newDistr.getType() == RelDistribution.Type.HASH_DISTRIBUTED) {
                        // A shifted key at or beyond the join's output field count is not a column
                        // of the join's output, so the whole distribution is downgraded to RANDOM.
                        for (int key_idx : newDistr.getKeys()) {
                            if (key_idx >= join.getRowType().getFieldCount()) {
                                newDistr = RelDistributions.RANDOM_DISTRIBUTED;
                                break;
                            }
                        }
                    }
                    relDistrs.add(newDistr);
                }
            }

            // The equated fields form an extra hash candidate only when they cover every
            // component.
            if (equatedKeys.size() == n_shard_key_components) {
                relDistrs.add(RelDistributions.hash(equatedKeys));
            }

            // A factor goes to the left side when its first field lies inside the left input's
            // columns.
            if (cumulative_base_fieldid < leftFieldCount) {
                leftContext.candidateShardKeyList.addAll(relDistrs);
            }
            else {
                // SEMI/ANTI joins output only left columns, so right-side candidates are not
                // recorded.
                if (join.getJoinType() == JoinRelType.SEMI ||
                        join.getJoinType() == JoinRelType.ANTI) {
                    // Do nothing
                }
                else {
                    rightContext.candidateShardKeyList.addAll(relDistrs);
                }
            }
            // Advanced after the factor is placed so the side test and the shift both use the
            // factor's starting field.
            cumulative_base_fieldid += optMJoin.nFieldsInJoinFactor[i];
        }
        outerContext.sourceDists.add(leftContext);
        outerContext.sourceDists.add(rightContext);
        return outerContext;
    }

    /**
     * Shifts hash keys by base_field_id, e.g. hash[1,3] with base 4 becomes hash[5,7]; other
     * distribution types, and a base of 0, return the input object unchanged. of() keeps the keys
     * in their given order.
     */
    static RelDistribution adjustedHashedRelDistribution(RelDistribution dist,
            int base_field_id) {
        if ((dist.getType() == RelDistribution.Type.HASH_DISTRIBUTED) &&
                (base_field_id != 0)) {
            List<Integer> distributionKeys = new ArrayList<>();
            for (int i = 0; i < dist.getKeys().size(); i++) {
                int field = dist.getKeys().get(i) + base_field_id;
                distributionKeys.add(field);
            }
            RelDistribution newDistr = RelDistributions.of(RelDistribution.Type.HASH_DISTRIBUTED, ImmutableIntList.copyOf(distributionKeys));
            return newDistr;
        }
        return dist;
    }

    /**
     * Unwraps a HepRelVertex to its current node; every other node, including a RelSubset, is
     * returned as given.
     */
    public static RelNode getCurrentRel(RelNode node) {
        if (node instanceof HepRelVertex) {
            HepRelVertex hepRelVertex = (HepRelVertex) node;
            return hepRelVertex.getCurrentRel();
        }
        else {
            return node;
        }
    }

    /**
     * Derives the distribution context of any node by type. When distributed operations are
     * disabled, a fresh empty context is returned and nothing is cached.
     */
    public static TalrotixRelDistributionContext getDerivedDistributionContextType(
            RelNode node, boolean skipNullGenerating) {

        TalrotixRelDistributionContext ctxt = new TalrotixRelDistributionContext(false, false, new ArrayList<>());

        TalrotixPlannerContext plannerContext = (TalrotixPlannerContext)
                node.getCluster().getPlanner().getContext();

        if (!plannerContext.getPlannerSettings().isDistributedOpsEnabled()) {
            return ctxt;
        }

        node = TalrotixJoinUtils.getCurrentRel(node);

        // The cache is keyed by the unwrapped node, matching the key used when registering at the
        // end.
        TalrotixRelDistributionContext cachedCtxt = plannerContext.getCachedRelDistCtxt(node);
        if(cachedCtxt != null)
            return cachedCtxt;

        // Scans, values and exchanges carry their own context, which is returned as stored without
        // deriving anything.
        if (node instanceof TalrotixTableScan) {
            ctxt = ((TalrotixTableScan) node).relDistCtxt;
        }
        else if (node instanceof TalrotixValues) {
            ctxt = ((TalrotixValues) node).relDistCtxt;
        }
        else if (node instanceof TalrotixTableFunctionScan) {
            ((TalrotixTableFunctionScan)node).relDistCtxt.setDerived(true);

            // For a query_graph call whose operand 5 is itself a call, that call's operands are
            // read as name/value literals: a literal named is_replicated followed by a character
            // literal true marks the scan's context replicated. The counter i tracks position so i
            // + 1 is the value after the name.
            if (((TalrotixTableFunctionScan) node).getCall() != null &&
                    ((RexCall) ((TalrotixTableFunctionScan) node).getCall()).getOperator().getName().equals("query_graph")) {
                RexCall queryGraphCall = (RexCall)((TalrotixTableFunctionScan) node).getCall();
                if(queryGraphCall.getOperands().get(5) != null &&
                        queryGraphCall.getOperands().get(5) instanceof RexCall) {
                    RexCall optionsCall = (RexCall)queryGraphCall.getOperands().get(5);

                    int i = 0;
                    for( RexNode rexNode : optionsCall.getOperands() ) {
                        if( rexNode instanceof RexLiteral ) {
                            String arg = ((RexLiteral)rexNode).getValueAs( String.class );
                            if( arg.equalsIgnoreCase("is_replicated") ) {
                                if (optionsCall.getOperands().get(i + 1) != null &&
                                        optionsCall.getOperands().get(i + 1) instanceof RexLiteral &&
                                        optionsCall.getOperands().get(i + 1).getType().getFamily().equals(SqlTypeFamily.CHARACTER) &&
                                        ((RexLiteral) optionsCall.getOperands().get(i + 1)).getValueAs(String.class).equalsIgnoreCase("true")) {
                                    ((TalrotixTableFunctionScan)node).relDistCtxt.setReplicated(true);
                                    break;
                                }
                            }
                        }
                        i++;
                    }
                }
            }
            ctxt = ((TalrotixTableFunctionScan)node).relDistCtxt;
        }
        else if (node instanceof TalrotixProject) {
            ctxt = getDerivedDistributionContextType((TalrotixProject) node, skipNullGenerating);
        }
        else if (node instanceof TalrotixFilter) {
            if (((TalrotixFilter) node).relDistCtxt.isDerived()) {
                ctxt = ((TalrotixFilter) node).relDistCtxt;
            }
            else {
                // Filters keep their input's rows on the same nodes, so the input's context is
                // adopted and stored on the filter, then flagged derived so later calls skip the
                // walk.
                ctxt = getDerivedDistributionContextType(((TalrotixFilter) node).getInput(), false);
                ((TalrotixFilter) node).relDistCtxt = ctxt;
                ((TalrotixFilter) node).relDistCtxt.setDerived(true);
            }
        }
        else if (node instanceof TalrotixSpool) {
            if (((TalrotixSpool) node).relDistCtxt.isDerived()) {
                ctxt = ((TalrotixSpool) node).relDistCtxt;
            }
            else {
                ctxt = getDerivedDistributionContextType(((TalrotixSpool) node).getInput(), false);
                ((TalrotixSpool) node).relDistCtxt = ctxt;
                ((TalrotixSpool) node).relDistCtxt.setDerived(true);
            }
        }
        else if (node instanceof TalrotixTableSpool) {
            if (((TalrotixTableSpool) node).relDistCtxt.isDerived()) {
                ctxt = ((TalrotixTableSpool) node).relDistCtxt;
            }
            else {
                ctxt = getDerivedDistributionContextType(((TalrotixTableSpool) node).getInput(), false);
                ((TalrotixTableSpool) node).relDistCtxt = ctxt;
                ((TalrotixTableSpool) node).relDistCtxt.setDerived(true);
            }
        }
        else if (node instanceof TalrotixExchange) {
            ctxt = ((TalrotixExchange) node).relDistCtxt;
        }
        else if (node instanceof TalrotixSort) {
            if (((TalrotixSort) node).relDistCtxt.isDerived()) {
                ctxt = ((TalrotixSort) node).relDistCtxt;
            }
            else {
                // Unlike the filter branch, the sort stores and flags the context in both cases,
                // including when it was already derived.
                RelNode inputNode = TalrotixJoinUtils.getCurrentRel(((TalrotixSort) node).getInput());
                ctxt = getDerivedDistributionContextType(inputNode, false);
            }

            ((TalrotixSort) node).relDistCtxt = ctxt;
            ((TalrotixSort) node).relDistCtxt.setDerived(true);

            ctxt = ((TalrotixSort) node).relDistCtxt;
        }
        else if( node instanceof TalrotixAggregate ) {
            ctxt = getDerivedDistributionContextType( (TalrotixAggregate)node, skipNullGenerating );
        }
        else if (node instanceof TalrotixCalc) {
            ctxt = getDerivedDistributionContextType( (TalrotixCalc) node );
        }
        else if (node instanceof TalrotixMultiJoin) {
            ctxt = getDerivedDistributionContextType( (TalrotixMultiJoin)node, skipNullGenerating );
        }
        else if( node instanceof TalrotixPMinus ) {

            // Set operations must have their context set by earlier planning; reaching them
            // underived raises a RuntimeException instead of deriving here.
            if (!((TalrotixPMinus) node).relDistCtxt.isDerived())
            {
                throw new RuntimeException( "TalrotixPMinus must have been derived by now" );
            }

            ctxt = ((TalrotixPMinus)node).relDistCtxt;
        }
        else if( node instanceof TalrotixPUnion ) {
            if( ((TalrotixPUnion)node).relDistCtxt.isDerived() ) {
                ctxt = ((TalrotixPUnion)node).relDistCtxt;
            }
            else if( ((TalrotixPUnion)node).partialDistinct ) {
                ctxt = getDerivedDistributionContextType(node.getInput(0), skipNullGenerating);
            }
            else {
                throw new RuntimeException("TalrotixPUnion must have been derived by now");
            }
        }
        else if( node instanceof TalrotixPIntersect) {

            if(!((TalrotixPIntersect)node).relDistCtxt.isDerived()) {
                throw new RuntimeException("TalrotixPIntersect must have been derived by now");
            }

            ctxt = ((TalrotixPIntersect)node).relDistCtxt;

        }
        else if ( node instanceof TalrotixEquiJoin)  {
            ctxt = getDerivedDistributionContextType( (TalrotixEquiJoin) node, skipNullGenerating );
        }
        else if ( node instanceof TalrotixPredicateJoin)  {
            ctxt = getDerivedDistributionContextType( (TalrotixPredicateJoin) node, skipNullGenerating );
        }
        else if(node instanceof TalrotixRepeatUnion) {
            ((TalrotixRepeatUnion)node).relDistCtxt.setDerived(true);
            ctxt = ((TalrotixRepeatUnion)node).relDistCtxt;
        }

        // Every branch's result is cached, including the empty context for unmatched node types.
        plannerContext.registerRelDistCtx(node, ctxt);
        return ctxt;
    }

    /**
     * Moves a child's distribution into the parent join's numbering, then rewrites matching hash
     * candidates throughout the join's context. Multi-join children are offset by the field counts
     * of earlier factors, a binary join's right child by the left field count.
     */
    public static void remapAlternateShardKeys(RelNode mJoin, int child, RelDistribution distribution) {

        int cumulative_base_fieldid = 0;

        if (mJoin instanceof TalrotixMultiJoin) {
            LoptMultiJoin optMJoin = JoinToTalrotixMultiJoinRule.convertMJoinToOptMJoin(
                    (TalrotixMultiJoin) mJoin);
            for (int i = 0; i < child; i++) {
                cumulative_base_fieldid += optMJoin.nFieldsInJoinFactor[i];
            }
        }
        else {
            // Child 0 of a binary join starts at field 0, so nothing needs renumbering.
            if (child == 0) {
                return;
            }
            if (mJoin instanceof TalrotixEquiJoin) {
                cumulative_base_fieldid = ((TalrotixEquiJoin) mJoin).getLeft().getRowType().getFieldCount();
            }
            else if (mJoin instanceof TalrotixPredicateJoin) {
                cumulative_base_fieldid = ((TalrotixPredicateJoin) mJoin).getLeft().getRowType().getFieldCount();
            }
        }

        // E.g. right child of a binary join whose left input has 4 fields, distribution hash[3,1]:
        // shifted keys [7,5], sorted [5,7]; every hash[5,7] in the join's context becomes
        // hash[7,5].
        RelDistribution newDistr = adjustedHashedRelDistribution(distribution,
                cumulative_base_fieldid);
        List<Integer> newDistrKeys = newDistr.getKeys();
        List<Integer> newDistrKeysSorted = new ArrayList<>();
        newDistrKeysSorted.addAll(newDistrKeys);
        newDistrKeysSorted.sort(Comparator.naturalOrder());

        if( mJoin instanceof TalrotixMultiJoin ) {
            updateShardKeyInPlace(((TalrotixMultiJoin) mJoin).relDistCtxt,
                    newDistrKeysSorted, newDistrKeys);
        }
        else if( mJoin instanceof TalrotixEquiJoin ) {
            updateShardKeyInPlace(((TalrotixEquiJoin) mJoin).relDistCtxt,
                    newDistrKeysSorted, newDistrKeys);
        }
        else if( mJoin instanceof TalrotixPredicateJoin ) {
            updateShardKeyInPlace(((TalrotixPredicateJoin) mJoin).relDistCtxt,
                    newDistrKeysSorted, newDistrKeys);
        }
    }

    /**
     * Applies the replacement to this context's candidates and recursively to every source context
     * at any depth, changing the existing lists in place.
     */
    public static void updateShardKeyInPlace(TalrotixRelDistributionContext ctxt,
            List<Integer> existingKeys, List<Integer> newKeys) {
        replaceShardKeysInPlace(ctxt.getCandidateShardKeyList(),
                existingKeys, newKeys);
        for (int i = 0; i < ctxt.getSourceDists().size(); i++) {
            updateShardKeyInPlace(ctxt.getSourceDists().get(i), existingKeys, newKeys);
        }
    }

    // Replaces every hash distribution whose keys equal existingKeys
    // with a hash distribution on newKeys
    public static void replaceShardKeysInPlace(List<RelDistribution> dists, List<Integer> existingKeys,
            List<Integer> newKeys) {
        // Key lists are compared with List.equals, so order matters: [5,7] does not match [7,5].
        for (int i = 0; i < dists.size(); i++) {
            RelDistribution distr = dists.get(i);
            if ((distr.getType() == RelDistribution.Type.HASH_DISTRIBUTED) && distr.getKeys().equals(existingKeys)) {
                dists.set(i, RelDistributions.of(RelDistribution.Type.HASH_DISTRIBUTED, ImmutableIntList.copyOf(newKeys)));
            }
        }
    }


    /**
     * Derives an aggregate's context. Its output keys are positions in the group column list,
     * which are also the output column positions of the group columns.
     */
    public static TalrotixRelDistributionContext getDerivedDistributionContextType(
            TalrotixAggregate node,
            boolean skipNullGenerating) {

        if( node.relDistCtxt.isDerived() ) {
            return node.relDistCtxt;
        }

        TalrotixRelDistributionContext ctxt = getDerivedDistributionContextType( node.getInput(), skipNullGenerating );
        // E.g. group set {2,5} over an input sharded hash[5]: field ids [2,5], field 5 is
        // component 0 at position 1, giving hash[1] on output column 1. A replicated input's
        // context object is returned and held by the aggregate as is.
        node.relDistCtxt = getAggregateDistributionContext( ctxt, node.getGroupSet().asList(), false );

        // Fallback when no shard key survived and the aggregate is not a partial distinct: with no
        // group columns the result is one row and is marked replicated.
        if( !node.relDistCtxt.isDerived() &&
                node.relDistCtxt.sourceDists.isEmpty() &&
                node.relDistCtxt.candidateShardKeyList.isEmpty() &&
                !node.isPartialDistinct() ) {

            if( node.getGroupCount() == 0 ) {
                node.relDistCtxt.setDerived( true );
                node.relDistCtxt.replicated            = true;
            }
            else {
                // Otherwise the output is hashed on every shard-compatible group column, or on
                // every column when there are no aggregate calls; when none are compatible the
                // broadcast result makes the context replicated.
                List<RelDataTypeField> fieldList = new ArrayList<>();
                if( !node.getAggCallList().isEmpty() ) {
                    fieldList.addAll(node.getRowType().getFieldList().subList(
                                0, node.getGroupCount()));
                }else {
                    fieldList.addAll(
                            node.getRowType().getFieldList());
                }
                RelDistribution dist = getRelDistributionByRowType(fieldList);
                List<RelDistribution> dist_list = new ArrayList<>();
                dist_list.add(dist);
                boolean is_replicated = (dist == RelDistributions.BROADCAST_DISTRIBUTED);
                node.relDistCtxt = new TalrotixRelDistributionContext(is_replicated, false, dist_list);
                node.relDistCtxt.setDerived(true);
            }
        }
        else if( !node.relDistCtxt.candidateShardKeyList.isEmpty() ) {
            node.relDistCtxt.setDerived(true);
        }

        return node.relDistCtxt;
    }

    public static TalrotixRelDistributionContext getDerivedDistributionContextType(
            TalrotixRepeatUnion node,
            boolean skipNullGenerating ) {
        node.relDistCtxt.setDerived(true);
        return node.relDistCtxt;
    }

    /**
     * Derives a multi-join's context as one source context per factor, in factor order, with each
     * factor's keys shifted into the combined row. The result is not assigned to node.relDistCtxt;
     * only the generic method's cache keeps it.
     */
    public static TalrotixRelDistributionContext getDerivedDistributionContextType( TalrotixMultiJoin node,
            boolean skipNullGenerating ) {

        if( node.relDistCtxt.isDerived() ) {
            return node.relDistCtxt;
        }

        TalrotixRelDistributionContext ctxt = new TalrotixRelDistributionContext(false, false, new ArrayList<>());
        LoptMultiJoin optMJoin = JoinToTalrotixMultiJoinRule.convertMJoinToOptMJoin(node);
        List<List<RelDistribution>> distributionList =
                new ArrayList<>();

        int non_replicated_factors = 0;
        boolean[] m_is_replicated = new boolean[optMJoin.getNumJoinFactors()];

        for (int i = 0; i < m_is_replicated.length; i++) {
            m_is_replicated[i] = false;
        }

        for (int i = 0; i < optMJoin.getNumJoinFactors(); i++) {
            RelNode factor = optMJoin.getJoinFactor(i);
            List<RelDistribution> factorDistributions =
                    flattenRelDistributionCtxDists(factor, false);
            distributionList.add(factorDistributions);

            // A factor is replicated only when every flattened entry is the BROADCAST constant
            // (identity comparison); the first other entry counts it as non-replicated and stops.
            for (int j = 0; j < factorDistributions.size(); j++) {
                if (factorDistributions.get(j) != RelDistributions.BROADCAST_DISTRIBUTED) {
                    m_is_replicated[i] = false;
                    non_replicated_factors++;
                    break;
                }
                m_is_replicated[i] = true;
            }

        }

        boolean[] m_null_generating_factors = new boolean[optMJoin.getNumJoinFactors()];

        // When all factors are replicated, the join output is replicated and no per-factor sources
        // are built.
        if (non_replicated_factors == 0) {
            ctxt.setReplicated(true);
            ctxt.setDerived( true );
            return ctxt;
        }

        for (int i = 0; i < optMJoin.getNumJoinFactors(); i++) {
            m_null_generating_factors[i] = optMJoin.isNullGenerating(i);
        }

        int cumulative_base_fieldid = 0;
        for (int i = 0; i < optMJoin.getNumJoinFactors(); i++) {
            TalrotixRelDistributionContext innerCtxt =
                    new TalrotixRelDistributionContext(false, optMJoin.isNullGenerating(i), new ArrayList<>());
            Set<RelDistribution> relDistrs = new LinkedHashSet<>();
            List<RelDistribution> factorDists = flattenRelDistributionCtxDists(
                    optMJoin.getJoinFactor(i), false);
            if (!factorDists.isEmpty()) {
                for (int factorDistIndex = 0; factorDistIndex < factorDists.size(); ++factorDistIndex) {
                    // E.g. factor 0 with 3 fields and hash[1], factor 1 with hash[0]: sources hold
                    // hash[1] and hash[3].
                    RelDistribution newDistr =
                            adjustedHashedRelDistribution(factorDists.get(factorDistIndex),
                                    cumulative_base_fieldid);
                    relDistrs.add(newDistr);
                }
            }

            cumulative_base_fieldid += optMJoin.nFieldsInJoinFactor[i];
            List<RelDistribution> mainList = new ArrayList<>();
            mainList.addAll(relDistrs);
            innerCtxt.setCandidateShardKeyList(mainList);
            ctxt.sourceDists.add(innerCtxt);
        }

        ctxt.setDerived( true );

        return ctxt;
    }

    /**
     * Derives a spool's context from its input, passing every input column through unchanged.
     */
    public static TalrotixRelDistributionContext getDerivedDistributionContextType(
            TalrotixSpool node) {

        if(node.relDistCtxt.isDerived()) {
            return node.relDistCtxt;
        }

        RelNode spoolInput = node.getInput();
        TalrotixRelDistributionContext sourceDistributionCtxt = getDerivedDistributionContextType( spoolInput, false );
        List<RelDistribution> flattenDists = flattenRelDistributionCtxDists2( sourceDistributionCtxt, false );

        Map<Integer, Integer> fldRefMapping = new HashMap<>();
        List<Integer> fieldIds = new ArrayList<>();
        for( int i = 0; i < spoolInput.getRowType().getFieldCount(); i++) {
            fldRefMapping.put(i, i);
            fieldIds.add(i);
        }
        TalrotixRelDistributionContext newCtxt = new TalrotixRelDistributionContext(false, false, new ArrayList<>());

        // The input must already be derived; otherwise a RuntimeException is raised.
        if(!sourceDistributionCtxt.isDerived())
        {
            throw new RuntimeException("Source distribution context is unknown yet.");
        }
        // A replicated input stays replicated and keeps its null-generating flag.
        if(sourceDistributionCtxt.isReplicated())
        {
            newCtxt.setReplicated(true);
            newCtxt.setNullGenerating(sourceDistributionCtxt.isNullGenerating);
        }
        else {
            // The identity field list keeps any shard key whose components appear in component
            // order among the columns.
            newCtxt = getAggregateDistributionContext( sourceDistributionCtxt, fieldIds, false);
        }
        return newCtxt;
    }

    /**
     * Derives a calc's context by treating its projection list like an aggregate's group list.
     * Keys may appear out of component order only when the calc reads directly from an exchange.
     */
    public static TalrotixRelDistributionContext getDerivedDistributionContextType(
            TalrotixCalc node) {

        boolean allowOutOfOrderShardKeys = false;
        if( node.relDistCtxt.isDerived() ) {
            return node.relDistCtxt;
        }

        RelNode projectInput = node.getInput();
        if( projectInput instanceof TalrotixExchange ){
            allowOutOfOrderShardKeys = true;
        }
        TalrotixRelDistributionContext ctxt = getDerivedDistributionContextType( projectInput, false );
        List<RelDistribution> flattenDists = flattenRelDistributionCtxDists2( ctxt, false );

        Map<Integer, Integer> fldRefMapping = getCalcFieldRefMapping( node );
        TalrotixRelDistributionContext newCtxt = getProjectionDistributionContext(
                ctxt,
                node.getProgram().getProjectList(),
                node.getProgram(),
                false,
                false,
                fldRefMapping,
                allowOutOfOrderShardKeys);

        // When the program has aggregates and the first candidate is a hash, its keys are looked
        // up again in fldRefMapping to obtain the calc's output positions.
        if( node.getProgram().containsAggs() && !newCtxt.candidateShardKeyList.isEmpty() &&
                newCtxt.candidateShardKeyList.get(0).getType() == RelDistribution.Type.HASH_DISTRIBUTED ) {
            RelDistribution distribution = newCtxt.candidateShardKeyList.get(0);
            List<Integer> keys = distribution.getKeys();
            List<Integer> newKeys = new ArrayList<>();
            for( int i = 0; i < keys.size(); i++ ){
                Integer newKey = fldRefMapping.get( keys.get(i) );
                newKeys.add( newKey );
            }
            RelDistribution distribution2 = RelDistributions.hash( newKeys );
            newCtxt.candidateShardKeyList.set( 0, distribution2 );
        }

        node.relDistCtxt = newCtxt;
        node.relDistCtxt.setDerived( true );

        return node.relDistCtxt;
    }

    /**
     * Derives a project's context. A virtual project keeps every input distribution that can be
     * renumbered through fldRefMapping, while a non-virtual one keeps only what the
     * aggregate-style test accepts.
     */
    public static TalrotixRelDistributionContext getDerivedDistributionContextType(
            TalrotixProject node,
            boolean skipNullGenerating ) {

        boolean allowOutOfOrderShardKeys = false;
        if( node.relDistCtxt.isDerived() ) {
            return node.relDistCtxt;
        }
        RelNode projectInput = TalrotixJoinUtils.getCurrentRel(node.getInput());
        TalrotixRelDistributionContext ctxt = getDerivedDistributionContextType( projectInput, false );
        List<RelDistribution> flattendDists = flattenRelDistributionCtxDists2( ctxt, false );

        Map<Integer, Integer> fldRefMapping = getProjectFieldRefMapping( node, flattendDists );
        TalrotixRelDistributionContext newCtxt = getProjectionDistributionContext(
                ctxt,
                node.getProjects(),
                null,
                node.virtualProject,
                false,
                fldRefMapping,
                allowOutOfOrderShardKeys);

        node.relDistCtxt = newCtxt;
        node.relDistCtxt.setDerived( true );

        return node.relDistCtxt;
    }

    /**
     * Combines both inputs' contexts into the join's: left candidates and sources are taken as
     * they are, and right ones are first shifted past the left input's columns.
     */
    private static TalrotixRelDistributionContext getJoinDistributionContext(Join node, boolean skipNullGeneratingFields) {

        // FULL joins mark the whole result null-generating; RIGHT adds the left side and LEFT adds
        // the right side.
        boolean isNullGenerating = (node.getJoinType() == JoinRelType.FULL);
        boolean isLeftNullGenerating = isNullGenerating || (node.getJoinType() == JoinRelType.RIGHT);
        boolean isRightNullGenerating = isNullGenerating || (node.getJoinType() == JoinRelType.LEFT);

        TalrotixRelDistributionContext newContext = new TalrotixRelDistributionContext(false, isNullGenerating, new ArrayList<>());

        TalrotixRelDistributionContext lContext = getDerivedDistributionContextType( node.getLeft(), false ).copy();
        lContext.setNullGenerating(isLeftNullGenerating);
        newContext.candidateShardKeyList.addAll( lContext.getCandidateShardKeyList() );
        newContext.sourceDists.addAll( lContext.sourceDists );

        TalrotixRelDistributionContext  rContext = getDerivedDistributionContextType( node.getRight(), false );
        TalrotixRelDistributionContext adjustedRContext = incrementDistributionContextBy( rContext, node.getLeft().getRowType().getFieldCount() );
        adjustedRContext.setNullGenerating(isRightNullGenerating);

        // Both sides replicated makes the join replicated, and no right-side keys are added.
        if( lContext.isReplicated() && adjustedRContext.isReplicated() ) {
            newContext.setReplicated( true );
        } else {
            // SEMI and ANTI joins output only left columns, so right-side keys do not describe the
            // output.
            if( node.getJoinType() == JoinRelType.SEMI || node.getJoinType() == JoinRelType.ANTI ) {
                // Do nothing
            }else {
                newContext.candidateShardKeyList.addAll( adjustedRContext.getCandidateShardKeyList() );
                newContext.sourceDists.addAll( adjustedRContext.sourceDists );
            }
        }

        return newContext;
    }

    /**
     * Derives once through getJoinDistributionContext and stores the result on the node with the
     * derived flag set; the equi-join overload below does the same.
     */
    public static TalrotixRelDistributionContext getDerivedDistributionContextType(
            TalrotixPredicateJoin node,
            boolean skipNullGenerating ) {

        if( node.relDistCtxt.isDerived() ) {
            return node.relDistCtxt;
        }

        TalrotixRelDistributionContext newContext = getJoinDistributionContext( node, skipNullGenerating );

        node.relDistCtxt = newContext;
        node.relDistCtxt.setDerived( true );

        return node.relDistCtxt;
    }

    public static TalrotixRelDistributionContext getDerivedDistributionContextType(
            TalrotixEquiJoin node,
            boolean skipNullGenerating ) {
        if( node.relDistCtxt.isDerived() ) {
            return node.relDistCtxt;
        }

        TalrotixRelDistributionContext newContext = getJoinDistributionContext( node, skipNullGenerating );

        node.relDistCtxt = newContext;
        node.relDistCtxt.setDerived( true );

        return node.relDistCtxt;
    }

    /**
     * Returns a copy of ctxt with every hash key, in its candidates and recursively in all
     * sources, raised by incr_by; e.g. 4 turns hash[0,2] into hash[4,6]. A replicated context is
     * returned copied but unshifted.
     */
    public static TalrotixRelDistributionContext incrementDistributionContextBy(
            TalrotixRelDistributionContext ctxt, int incr_by ) {

        TalrotixRelDistributionContext ctxt2 = ctxt.copy();
        if( ctxt2.isReplicated() ) {
            return ctxt2;
        }

        List<RelDistribution> distributions = ctxt2.candidateShardKeyList;
        List<RelDistribution> newDistr = new ArrayList<>();
        for( int i = 0; i < distributions.size(); i++ ) {
            newDistr.add( adjustedHashedRelDistribution(distributions.get(i), incr_by) );
        }
        ctxt2.setCandidateShardKeyList( newDistr );

        List<TalrotixRelDistributionContext> newCtxts = new ArrayList<>();
        for( int j = 0; j < ctxt2.sourceDists.size(); j++ ) {
            TalrotixRelDistributionContext ctxt3 = incrementDistributionContextBy( ctxt2.sourceDists.get(j), incr_by );
            newCtxts.add( ctxt3 );
        }
        ctxt2.sourceDists = newCtxts;
        return ctxt2;
    }

    /**
     * Keeps a shard key through a column selection: fieldIds[i] is the input field shown at output
     * position i (-1 for computed values). The result is hashed on output positions and only when
     * every key component is covered.
     */
    public static TalrotixRelDistributionContext getAggregateDistributionContext(
            TalrotixRelDistributionContext sourceDistributionCtxt,
            List<Integer> fieldIds, boolean allowOutOfOrderShardKeys ) {

        if( sourceDistributionCtxt.isReplicated() ) {
            return sourceDistributionCtxt;
        }

        List<RelDistribution> sourceDists = sourceDistributionCtxt.candidateShardKeyList;
        // The component count is the widest hash key among the context's own candidates and its
        // direct sources; with no hash key anywhere it is 0 and the result is empty.
        int n_shard_components = getNumShardComponents( sourceDists );

        for( int i = 0; i < sourceDistributionCtxt.sourceDists.size(); i++ ) {
            int shard_components =
                getNumShardComponents( sourceDistributionCtxt.sourceDists.get(i).candidateShardKeyList );

            if( n_shard_components < shard_components ) {
                n_shard_components = shard_components;
            }
        }

        boolean[] shard_components_match = new boolean[n_shard_components];
        int[] contained_shard_key_attr_indices = new int[n_shard_components];
        int[] component_covered = new int[n_shard_components];
        List<Integer> hashKeys = new ArrayList<>();

        for( int i = 0; i < n_shard_components; i++ ) {
            shard_components_match[i] = false;
            component_covered[i]      = 0;
            contained_shard_key_attr_indices[i] = -1;
        }

        int prev_key_index = -1;
        for( int i = 0; i < fieldIds.size(); i++ ) {
            if( fieldIds.get(i) != -1 ) {
                // Null-generating contexts are excluded from the search, and a component found
                // under a null-generating context is not accepted.
                Pair<Integer, Boolean> retvalue = getShardKeyComponentWithNullability(sourceDistributionCtxt, fieldIds.get(i), true);
                if( (retvalue.left != -1) && (retvalue.right == Boolean.FALSE) ) {
                    // Unless out-of-order keys are allowed, components must come in increasing
                    // order. E.g. source hash[4,7] with fieldIds [7,4]: field 7 (component 1) is
                    // taken, then field 4 (component 0) is rejected, so the result is empty; [4,7]
                    // gives hash[0,1].
                    if( allowOutOfOrderShardKeys || prev_key_index == -1 || prev_key_index < retvalue.left ) {
                        prev_key_index = retvalue.left;
                        // Only the first column per component becomes a key; a later duplicate
                        // still moves prev_key_index forward.
                        if( component_covered[retvalue.left] == 0 ) {
                            shard_components_match[retvalue.left]             = true;
                            contained_shard_key_attr_indices[retvalue.left] = i;
                            hashKeys.add(i);
                            component_covered[retvalue.left] = 1;
                        }
                    }
                }
            }
        }

        // Starting from n > 0 makes a context without components count as unmatched.
        boolean all_matched = (n_shard_components > 0 );
        for( boolean isMatched : shard_components_match ) {
            all_matched &= isMatched;
        }
        if (all_matched) {
            List<RelDistribution> distList = new ArrayList<>();
            RelDistribution outputDist = RelDistributions.hash(hashKeys);
            if (allowOutOfOrderShardKeys) {
                outputDist =  RelDistributions.of(RelDistribution.Type.HASH_DISTRIBUTED, ImmutableIntList.copyOf(hashKeys));
            }
            // The new distribution is kept only when its key list equals hashKeys element for
            // element; otherwise the context is returned with no candidates.
            if (outputDist.getKeys().equals(hashKeys)) {
                distList.add(outputDist);
            }
            return new TalrotixRelDistributionContext(false, false, distList);
        }
        else {
            return new TalrotixRelDistributionContext(false, false, new ArrayList<>());
        }
    }

    /**
     * Finds which key component fieldid is in, searching the context's own candidates first and
     * then its sources depth-first. Returns the component position and the null-generating flag of
     * the context where it was found, e.g. (1, flag) for field 5 under hash[2,5].
     */
    public static Pair<Integer, Boolean> getShardKeyComponentWithNullability(
            TalrotixRelDistributionContext context, Integer fieldid, boolean excludeNullGen) {

        // When excluding null-generating contexts, a null-generating context's own candidates are
        // not searched.
        for( int i = 0; ((i < context.getCandidateShardKeyList().size()) &&
                !(excludeNullGen && context.isNullGenerating)); i++ ) {
            RelDistribution dist = context.getCandidateShardKeyList().get( i );
            if (dist.getType() == RelDistribution.Type.HASH_DISTRIBUTED) {
                int index = dist.getKeys().indexOf(fieldid);
                if (index != -1) {
                    return new Pair<Integer, Boolean>(index, context.isNullGenerating);
                }
            }
        }

        // Not found gives -1 with this context's flag when it has no sources, and -1 with false
        // after its sources were searched.
        if( context.sourceDists.isEmpty() ) {
            return new Pair<Integer, Boolean>(-1, context.isNullGenerating);
        }
        for( int i = 0; i < context.sourceDists.size(); i++ ){
            TalrotixRelDistributionContext context2 = context.getSourceDists().get(i);
            if( excludeNullGen && context2.isNullGenerating ) {
                continue;
            }
            Pair<Integer, Boolean> retvalue = getShardKeyComponentWithNullability(context2, fieldid, excludeNullGen);
            if (retvalue.left != -1) {
                return retvalue;
            }
        }
        return new Pair<Integer, Boolean>(-1, false);
    }

    /**
     * Widest hash key in the list; 0 when none of the entries is a hash.
     */
    public static int getNumShardComponents( List<RelDistribution> dists ) {
        int n_shard_components = 0;
        for( int i = 0; i < dists.size(); i++ ) {
            int shard_components_size = getShardKeySize( dists.get(i) );
            if( shard_components_size > n_shard_components ) {
                n_shard_components = shard_components_size;
            }
        }
        return n_shard_components;
    }

    public static int getShardKeySize( RelDistribution dist ) {
        if( dist.getType() == RelDistribution.Type.HASH_DISTRIBUTED ) {
            return dist.getKeys().size();
        }
        return 0;
    }

    /**
     * Position of fldid in the first distribution whose key list contains it, without checking the
     * distribution type; -1 when absent.
     */
    public static int getShardKeyComponentIndex( Integer fldid, List<RelDistribution> distList ) {

        for( int j = 0; j < distList.size(); j++ ) {
            List<Integer> hashKeys = distList.get(j).getKeys();
            for( int k = 0; k < hashKeys.size(); k++ ) {
                if( Objects.equals( hashKeys.get(k), fldid ) ) {
                    return k;
                }
            }
        } // for j

        return -1;
    }

    /**
     * Counterpart of getNVLVariable for flattened distributions: NVL(a, b) resolves to a's index
     * only when a and b sit at the same non -1 key position. E.g. [hash[1], hash[4]] with
     * NVL($1,$4) gives 1; NVL($1,$2) gives -1.
     */
    public static Integer getShardedNVLField(RexNode expression,
            List<RelDistribution> flattendDists) {
        Integer retVariable = -1;

        if (expression instanceof RexInputRef) {
            retVariable = ((RexInputRef) expression).getIndex();
        } else if (expression instanceof RexCall) {
            RexCall call = (RexCall) expression;
            if (call.getOperator().getKind() == SqlKind.NVL) {
                Integer retVariable1 = TalrotixJoinUtils.getShardedNVLField(call.getOperands().get(0),
                        flattendDists);
                Integer retVariable2 = TalrotixJoinUtils.getShardedNVLField(call.getOperands().get(1),
                        flattendDists);

                if ((retVariable1 != -1) && (retVariable2 != -1)) {
                    // The following check is an attempt to detect
                    // a nvl(f1, f2), with f1, f2 are part of
                    // the 1st and 2nd predicate of a
                    // inner join made of 2 ORs
                    int shardComponent1 = getShardKeyComponentIndex(retVariable1, flattendDists);
                    int shardComponent2 = getShardKeyComponentIndex(retVariable2, flattendDists);
                    if( (shardComponent2 == shardComponent1) && (shardComponent1 != -1) ) {
                        retVariable = retVariable1;
                    }
                }
            }
        }
        return retVariable;
    }

    /**
     * Returns one entry per projection, so position i is output column i: the input field for a
     * direct reference, the sharded field for a qualifying NVL, and -1 otherwise.
     */
    public static List<Integer> convertProjectRexToFieldIds( List<? extends RexNode> projects,
            RexProgram program,
            List<RelDistribution> flattendDists ) {
        List<Integer> fieldIdList = new ArrayList<>();
        for( RexNode expr : projects ) {
            // Calls are handled before local references are resolved, so only top-level calls are
            // checked for NVL; a local reference that resolves to a call gets -1.
            if( expr instanceof RexCall) { // nvl and ssq are emitted as calls inside project.
                RexCall call = (RexCall)expr;
                if( call.getOperator().getKind() == SqlKind.NVL ) {
                    Integer fld = getShardedNVLField( expr, flattendDists );
                    fieldIdList.add( fld );
                }
                else {
                    fieldIdList.add( -1 );
                }
                continue;
            }
            if( expr instanceof RexLocalRef && program != null ) {
                expr = program.getExprList().get(((RexLocalRef) expr).getIndex());
            }
            if( expr instanceof RexInputRef ) {
                fieldIdList.add( ((RexInputRef) expr).getIndex() );
            }
            else {
                fieldIdList.add( -1 );
            }
        }
        return fieldIdList;
    }

    /**
     * Turns a source context into the context of a projection's output, dispatching on virtual as
     * described for the project overload.
     */
    public static TalrotixRelDistributionContext getProjectionDistributionContext(
            TalrotixRelDistributionContext sourceDistributionCtxt,
            List<? extends RexNode> projects,
            RexProgram program,
            boolean virtual,
            boolean excludeNullGeneratingKeys,
            Map<Integer, Integer> fldRefMapping,
            boolean allowOutOfOrderShardKeys ) {
        TalrotixRelDistributionContext distributionCtxt =
                new TalrotixRelDistributionContext(false, false, new ArrayList<>());

        // The source must already be derived; otherwise a RuntimeException is raised.
        if( !sourceDistributionCtxt.isDerived() ) {
            throw new RuntimeException( "Source distribution context is unknown yet." );
        }
        // A replicated source gives a replicated output that keeps the null-generating flag,
        // whatever the projection.
        if( sourceDistributionCtxt.isReplicated() ) {
            distributionCtxt.setReplicated( true );
            distributionCtxt.setNullGenerating( sourceDistributionCtxt.isNullGenerating );
            return distributionCtxt;
        }

        // Flattened distributions are needed so NVL projections can be matched to key positions.
        List<RelDistribution> flattenDists = flattenRelDistributionCtxDists2( sourceDistributionCtxt, false );

        List<Integer> fieldIds = convertProjectRexToFieldIds(projects, program, flattenDists);

        if( !virtual ) {
            distributionCtxt = getAggregateDistributionContext(sourceDistributionCtxt, fieldIds, allowOutOfOrderShardKeys);
            return distributionCtxt;
        }

        List<RelDistribution> derivedDists = getAllMatchingRelDistributions(sourceDistributionCtxt, fieldIds, fldRefMapping);
        distributionCtxt.candidateShardKeyList.addAll( derivedDists );

        distributionCtxt.isNullGenerating = sourceDistributionCtxt.isNullGenerating;

        return distributionCtxt;
    }

    /**
     * True when no entry is -1; an empty list gives true.
     */
    public static boolean isShardKeyListComplete( List<Integer> list1 ) {
        for (int i = 0; i < list1.size(); i++) {
            if( list1.get(i) == -1 ) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when each component k has a real field in at least one composition with n or more
     * entries. E.g. n = 2 with [[3,-1],[-1,6]] is complete; 0 components always give true.
     */
    public static boolean isShardKeyCompositionComplete( List<List<Integer>> shard_key_list, int n_shard_componets ) {
        for( int k = 0; k < n_shard_componets; k++ ){
            boolean match = false;
            for( int i = 0; i < shard_key_list.size(); i++ ){
                List<Integer> shard_key_fields = shard_key_list.get(i);
                if( shard_key_fields.size() >= n_shard_componets &&
                        shard_key_fields.get(k) != -1 ) {
                    match = true;
                    break;
                }
            }
            if( !match ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Smallest field at position shard_component across all compositions that is above the lower
     * bound, or Integer.MAX_VALUE when none is. E.g. [[3,8],[5,6]] at position 1 with bound 4
     * gives 6.
     */
    public static Integer getNearestShardKeyAttributeForComponent( List<List<Integer>> shard_key_list, int shard_component, Integer optional_lower_bound ) {

        List<Integer> sorted_field_ids = new ArrayList<>();
        for( int i = 0; i < shard_key_list.size(); i++ ) {
            List<Integer> shard_key_fields = shard_key_list.get(i);
            if( shard_key_fields.size() > shard_component ) {
                int value = shard_key_fields.get( shard_component );
                if( value >= 0 ) {
                    sorted_field_ids.add(value);
                }
            }
        }

        Collections.sort( sorted_field_ids );
        int index = -1;
        for( int i = 0; i < sorted_field_ids.size(); i++ ) {
            int val = sorted_field_ids.get( i );
            if( val > optional_lower_bound ) {
                index = val;
                break;
            }
        }
        if( index == -1 ) {
            index = Integer.MAX_VALUE;
        }
        return index;
    }

    /**
     * Fills each -1 with the nearest field for that component above the previous entry, so each
     * filled key rises left to right. E.g. [[3,-1],[-1,6]] becomes [[3,6],[3,6]].
     */
    public static List<List<Integer>> mergeShardKeyCompositions( List<List<Integer>> shard_key_list ) {
        List<List<Integer>> outputList = new ArrayList<>();

        for( int i = 0; i < shard_key_list.size(); i++ ) {
            List<Integer> shard_key_fields = shard_key_list.get(i);
            List<Integer> new_shard_key_fields = new ArrayList<>();
            int prev_value = -1;
            for( int j = 0; j < shard_key_fields.size(); j++ ) {
                int value = shard_key_fields.get(j);
                if( value == -1 ) {
                    value = getNearestShardKeyAttributeForComponent( shard_key_list, j, prev_value );
                }
                prev_value = value;
                new_shard_key_fields.add( value );
            }
            outputList.add(new_shard_key_fields);
        }
        return outputList;
    }

    /**
     * Renumbers every hash distribution of the source into output positions through fldRefMapping
     * (input field to first output position). A distribution is kept only when all its keys are
     * projected at strictly increasing positions.
     */
    public static List<RelDistribution> getAllMatchingRelDistributions(
            TalrotixRelDistributionContext sourceDistributionCtxt,
            List<Integer> fieldIds,
            Map<Integer, Integer> fldRefMapping ) {

        List<RelDistribution> newDists = new ArrayList<>();
        List<RelDistribution> dists = flattenRelDistributionCtxDists2( sourceDistributionCtxt, false );
        int n_shard_components = 0;
        // The component count comes from the last hash distribution in the flattened list.
        for( int i = 0; i < dists.size(); i++ ) {
            RelDistribution dist = dists.get(i);
            if( dist.getType() == RelDistribution.Type.HASH_DISTRIBUTED ) {
                n_shard_components = dist.getKeys().size();
            }
        }

        List<List<Integer>> shard_key_compositions = new ArrayList<>();

        for( int i = 0; i < dists.size(); i++ ) {
            RelDistribution dist = dists.get(i);
            if( dist.getType() == RelDistribution.Type.HASH_DISTRIBUTED ) {
                List<Integer> hashKeys = dist.getKeys();
                List<Integer> newHashKeys = new ArrayList<>();
                boolean subset_key_found = false;
                int prev_index = -1;
                for( int j = 0; j < hashKeys.size(); j++ ){
                    Integer hashFieldRef = hashKeys.get(j);
                    Integer projectionIndex = fldRefMapping.get( hashFieldRef );
                    // E.g. mapping {2→0, 5→1} turns hash[2,5] into [0,1]; with {2→1, 5→0} the
                    // second position is not above the first, so the distribution is dropped.
                    if( (projectionIndex == null) || (projectionIndex == -1) ||
                            ((prev_index != -1) && (prev_index >= projectionIndex)) ) {
                        newHashKeys.add(-1);
                        subset_key_found = false;
                        break;
                    }
                    else {
                        subset_key_found = true;
                        newHashKeys.add( projectionIndex );
                        prev_index = projectionIndex;
                    }

                }
                if( subset_key_found ) {
                    shard_key_compositions.add( newHashKeys );
                }
            }
        }

        // When some component has no projected field, no distribution is returned at all.
        if( !isShardKeyCompositionComplete( shard_key_compositions, n_shard_components ) ) {
            return newDists;
        }

        List<List<Integer>> finalized_shard_key_compositions = mergeShardKeyCompositions( shard_key_compositions );
        for( int i = 0; i < finalized_shard_key_compositions.size(); i++ ) {
            List<Integer> innerList = finalized_shard_key_compositions.get(i);
            newDists.add( RelDistributions.hash( innerList ) );
        }

        return newDists;
    }

    /**
     * Maps input fields to calc output positions. It tries the program's partial mapping first; a
     * null result or any exception from building or casting it falls back to per-output source
     * fields.
     */
    public static Map<Integer, Integer> getCalcFieldRefMapping( TalrotixCalc calcNode) {
        Map<Integer, Integer> fldRefMapping = new HashMap<>();
        boolean mapping_found = true;
        Mappings.PartialMapping mapping = null;
        try {
            mapping = (Mappings.PartialMapping)calcNode.getProgram().getPartialMapping(calcNode.getInput().getRowType().getFieldCount());
            if (mapping == null) {
                mapping_found = false;
            }
        } catch (Exception e) {
            mapping_found = false;
        }
        if (!mapping_found) {
            RexProgram program = calcNode.getProgram();
            // The fallback keeps the first output seen for each input field, and outputs with no
            // single source field (-1) are left out.
            for (Integer outputOrdinal = 0; outputOrdinal < calcNode.getProgram().getProjectList().size();
                    outputOrdinal++) {
                int fldid = program.getSourceField(outputOrdinal);
                if (fldid != -1 && !fldRefMapping.containsKey(fldid)) {
                    fldRefMapping.put( fldid, outputOrdinal );
                }
            }
        }
        // On the mapping path a later output overwrites an earlier one with the same source.
        if( mapping_found ) {
            int count = mapping.getTargetCount();
            for( int i = 0; i < count; i++ ) {
                Integer newKey = mapping.getSource(i);
                fldRefMapping.put( newKey, i );
            }
        }
        return fldRefMapping;
    }

    /**
     * Same as getCalcFieldRefMapping for a project, except that the fallback reads fields through
     * convertProjectRexToFieldIds, so a qualifying NVL output is mapped under its sharded field.
     */
    public static Map<Integer, Integer> getProjectFieldRefMapping( TalrotixProject projectNode,
            List<RelDistribution> flattendDists ){
        Map<Integer, Integer> fldRefMapping = new HashMap<>();
        boolean mapping_found = true;
        Mappings.PartialMapping mapping = null;
        try {
            mapping = (Mappings.PartialMapping)projectNode.getMapping();
            if (mapping == null) {
                mapping_found = false;
            }
        } catch (Exception e) {
            mapping_found = false;
        }
        if( !mapping_found)
        {
            List<Integer> fieldIds = convertProjectRexToFieldIds( projectNode.getProjects(), null, flattendDists );
            for( int i = 0; i < fieldIds.size(); i++ ) {
                Integer fldid = fieldIds.get(i);
                if( fldid != -1 && !fldRefMapping.containsKey(fldid) ) {
                    fldRefMapping.put( fldid, i );
                }
            }
        }
        else {
            int count = mapping.getTargetCount();
            for( int i = 0; i < count; i++ ) {
                Integer newKey = mapping.getSource(i);
                fldRefMapping.put( newKey, i );
            }
        }
        return fldRefMapping;
    }

    /**
     * Throwing FoundOne at the first call named KI_RECORD_ID (any case) stops the deep traversal
     * at once; catching it turns the result into true.
     */
    public static boolean containsKiRecordId(RexNode e) {
        try {
            RexVisitor<Void> visitor =
                    new RexVisitorImpl<Void>(true) {
                        @Override public Void visitCall(RexCall call) {
                            if (call.getOperator().getName().equalsIgnoreCase("KI_RECORD_ID"))
                                throw Util.FoundOne.NULL;
                            return super.visitCall(call);
                        }
                    };
            e.accept(visitor);
            return false;
        } catch (Util.FoundOne ex) {
            Util.swallow(ex, null);
            return true;
        }
    }

    /**
     * Same search over every expression in the list, through RexUtil.apply.
     */
    public static boolean containsKiRecordId(List<RexNode> exprs) {
        try {
            RexVisitor<Void> visitor =
                    new RexVisitorImpl<Void>(true) {
                        @Override public Void visitCall(RexCall call) {
                            if (call.getOperator().getName().equalsIgnoreCase("KI_RECORD_ID"))
                                throw Util.FoundOne.NULL;
                            return super.visitCall(call);
                        }
                    };
            RexUtil.apply(visitor, exprs, null);
            return false;
        } catch (Util.FoundOne ex) {
            Util.swallow(ex, null);
            return true;
        }
    }

    /**
     * Same early-exit search for a call named ASOF_INTERNAL.
     */
    public static boolean containsAsOf(RexNode e) {
        try {
            RexVisitor<Void> visitor =
                    new RexVisitorImpl<Void>(true) {
                        @Override public Void visitCall(RexCall call) {
                            if (call.getOperator().getName().equalsIgnoreCase("ASOF_INTERNAL"))
                                throw Util.FoundOne.NULL;
                            return super.visitCall(call);
                        }
                    };
            e.accept(visitor);
            return false;
        } catch (Util.FoundOne ex) {
            Util.swallow(ex, null);
            return true;
        }
    }

    /**
     * Side whose field the ASOF condition minimizes or maximizes (operand 1 of ASOF_INTERNAL):
     * 0 for the left input, 1 for the right. -1 when there is no ASOF call, or when its fields
     * lie on both sides or the ASOF calls disagree.
     */
    public static int asofMinimizeSide(RexNode condition, int leftFieldCount) {
        int side = -1;
        for (RexCall asOf : getAsOfNodes(condition)) {
            // Fields referenced by the minimized operand of this ASOF call; a call that references
            // no field makes the side undecidable.
            ImmutableBitSet refs = RelOptUtil.InputFinder.bits(asOf.getOperands().get(1));
            if (refs.isEmpty()) {
                return -1;
            }
            // The lowest and highest referenced fields must fall on the same side. E.g. left with
            // 4 fields: refs {5,6} give side 1, refs {2,5} give -1. length() - 1 is the highest
            // set bit.
            int first = refs.nextSetBit(0) < leftFieldCount ? 0 : 1;
            int last = refs.length() - 1 < leftFieldCount ? 0 : 1;
            if (first != last || (side != -1 && side != first)) {
                return -1;
            }
            side = first;
        }
        // With no ASOF call the loop never runs and -1 is returned.
        return side;
    }

    /**
     * Unwraps a HepRelVertex, then a RelSubset to its best node, or its original node when there
     * is no best.
     */
    private static RelNode unwrapRel(RelNode node) {
        node = getCurrentRel(node);
        return (node instanceof RelSubset) ? ((RelSubset) node).getBestOrOriginal() : node;
    }

    /** True if {@code node} is a Project or Calc that computes the record id (KI_RECORD_ID). */
    public static boolean computesRecordId(RelNode node) {
        RelNode rel = unwrapRel(node);
        if (rel instanceof Project) {
            return containsKiRecordId(((Project) rel).getProjects());
        }
        // For a Calc the whole expression list is searched, including expressions that are not
        // projected.
        return (rel instanceof Calc) && containsKiRecordId(((Calc) rel).getProgram().getExprList());
    }

    /** True if the output of {@code node} has the record id column (__KI_RECORD_ID). */
    public static boolean carriesRecordId(RelNode node) {
        // Matches the name case-insensitively anywhere in a field name; the node is not unwrapped
        // first.
        for (String name : node.getRowType().getFieldNames()) {
            if (name.toUpperCase().contains("KI_RECORD_ID")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sharding delivered by the scan that the record id is computed from, below {@code input}
     * (through a Filter); null when no such scan is found. Within a planner subset the first
     * stamped scan is taken, which is the one the scan was created with.
     */
    public static ShardingTrait recordIdSourceSharding(RelNode input) {
        // At most one Filter is looked through. In a subset, entries are tried in list order and
        // the first TableScan whose sharding trait is present and not ANY is returned.
        RelNode rel = getCurrentRel(input);
        if (rel instanceof Filter) {
            rel = getCurrentRel(((Filter) rel).getInput());
        }
        List<RelNode> rels = (rel instanceof RelSubset) ? ((RelSubset) rel).getRelList()
                : Collections.singletonList(rel);
        for (RelNode r : rels) {
            ShardingTrait t = r.getTraitSet().getTrait(ShardingTraitDef.INSTANCE);
            if (r instanceof TableScan && t != null && t.getType() != ShardingTrait.Type.ANY) {
                return t;
            }
        }
        return null;
    }

    /**
     * Collects every ASOF_INTERNAL call, nested ones included, because the visitor keeps
     * descending after a match; equal calls are stored once.
     */
    public static Set<RexCall> getAsOfNodes(RexNode e) {

        final Set<RexCall> asOfNodes = new HashSet<>();
        try {
            RexVisitor<Void> visitor =
                    new RexVisitorImpl<Void>(true) {
                        @Override public Void visitCall(RexCall call) {
                            if (call.getOperator().getName().equalsIgnoreCase("ASOF_INTERNAL") )
                                asOfNodes.add( call );
                            return super.visitCall(call);
                        }
                    };
            e.accept(visitor);
            return asOfNodes;
        } catch (Util.FoundOne ex) {
            return null;
        }
    }

    public static boolean isFieldShardCompatible( RelDataTypeField f )
    {
        // Rejects geo, ANY and VARIANT families, character types with precision exactly 2000,
        // BINARY, and families that are array types.
        final RelDataTypeFamily family = f.getType().getFamily();
        return !(
                (family == SqlTypeFamily.GEO) ||
                        (family instanceof ArraySqlType) ||
                        (family == SqlTypeFamily.ANY) ||
                        ((family == SqlTypeFamily.CHARACTER)&&(f.getType().getPrecision() == 2000)) ||
                        (family == SqlTypeFamily.VARIANT) ||
                        (f.getType().getSqlTypeName() == SqlTypeName.BINARY) ) ;
    }

    /**
     * Hashes on the positions of all shard-compatible fields, e.g. [INT, GEO, VARCHAR(10)] gives
     * hash[0,2]; with none compatible it returns the BROADCAST constant, which callers compare by
     * identity.
     */
    public static RelDistribution getRelDistributionByRowType(List<RelDataTypeField> fields) {
        List<Integer> all_field_ids = new ArrayList<>();

        for( int i = 0; i < fields.size(); i++ ) {
            final RelDataTypeField f = fields.get(i);

            if( isFieldShardCompatible( f ) ) {
                all_field_ids.add( i );
            }
        }

        return (all_field_ids.isEmpty() ? RelDistributions.BROADCAST_DISTRIBUTED : RelDistributions.hash(all_field_ids));
    }
}
