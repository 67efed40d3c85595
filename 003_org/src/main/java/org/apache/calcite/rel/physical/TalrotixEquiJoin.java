package org.apache.calcite.rel.physical;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.TalrotixPlannerContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.plan.DeriveMode;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.plan.volcano.RelSubset;
import org.apache.calcite.rel.TalrotixRel;
import org.apache.calcite.rel.TalrotixRelShuttle;
import org.apache.calcite.rel.PhysicalNode;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.CorrelationId;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinInfo;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.metadata.RelColumnOrigin;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.rules.TalrotixJoinUtils;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalrotixEquiJoin extends Join implements TalrotixRel, PhysicalNode {

	public TalrotixRelDistributionContext relDistCtxt =
			new TalrotixRelDistributionContext(false, false, new ArrayList<>());
	public static Logger log = LoggerFactory.getLogger(TalrotixEquiJoin.class);

	/**
	 * Creates a TalrotixEquiJoin.
	 *
	 * @param cluster      Cluster
	 * @param traitSet     Trait set
	 * @param left         Left input
	 * @param right        Right input
	 * @param condition    Join condition
	 * @param variablesSet Set variables
	 * @param joinType     Join type
	 */
	public TalrotixEquiJoin(RelOptCluster cluster,
			RelTraitSet traitSet,
			RelNode left,
			RelNode right,
			RexNode condition,
			Set<CorrelationId> variablesSet,
			JoinRelType joinType) {
		super(
				cluster,
				traitSet,
				left,
				right,
				condition,
				variablesSet,
				joinType);
	}

	@Deprecated
	public TalrotixEquiJoin(RelOptCluster cluster, RelTraitSet traitSet,
			RelNode left, RelNode right, RexNode condition,
			JoinRelType joinType, Set<String> variablesStopped) {
		this(cluster, traitSet, left, right, condition,
				CorrelationId.setOf(variablesStopped), joinType);
		this.relDistCtxt =
				new TalrotixRelDistributionContext(false, false, new ArrayList<Integer>());
	}

	@Override public TalrotixEquiJoin copy(RelTraitSet traitSet, RexNode conditionExpr,
			RelNode left, RelNode right, JoinRelType joinType, boolean semiJoinDone) {
		final TalrotixPlannerContext ctx =
				(TalrotixPlannerContext) left.getCluster().getPlanner().getContext();
		TalrotixEquiJoin newNode = new TalrotixEquiJoin(getCluster(), traitSet, left, right,
				conditionExpr, variablesSet, joinType);
		// The new node shares this node's distribution context object rather than getting a fresh
		// one.
		newNode.relDistCtxt = this.relDistCtxt;
		return newNode;
	}

	public Class<Object[]> getElementType() {
		return Object[].class;
	}

	@Override
	public RelOptCost computeSelfCost(final RelOptPlanner planner,
			final RelMetadataQuery mq) {
		// Alternate join cost model, used only when the Cascades planner is on and the
		// method join cost planner setting is set.
		if (methodCostOn()) {
			return methodCost(planner, mq);
		}
		boolean hasNonEquiResidual = (condition != null) && !analyzeCondition().nonEquiConditions.isEmpty();
		double lRowCount = mq.getRowCount(left);
		double rRowCount = mq.getRowCount(right);
		// Sort-merge (equi, no residual) costs n·log(n); nested-loop (residual) costs n·m.
		double totalCost;
		if (hasNonEquiResidual) {
			totalCost = lRowCount * rRowCount;
		}	else {
			// For example, l = 1000 and r = 10 give 1000·ln 1000 ≈ 6908, plus 10·ln 10 ≈ 23, plus
			// a merge cost of 1010, about 7941 in total. With a residual condition, the cost would
			// be 10000.
			double lSortCost = lRowCount * Math.log(lRowCount);
			double rSortCost = rRowCount * Math.log(rRowCount);
			double mergeCost = lRowCount + rRowCount;
			totalCost = lSortCost + rSortCost + mergeCost;
		}
		double rowCount = mq.getRowCount(this);
		// The output row count comes from metadata for this join, not from the cost formula.
		RelOptCost cost = planner.getCostFactory().makeCost(rowCount, totalCost, 0);
		log.debug("Talrotix EquiJoin cost:" + cost + " left rows:" + mq.getRowCount(left)
				.doubleValue() + "right rows: " + mq.getRowCount(right).doubleValue());
		return cost;
	}

	/** Alternate join cost model gate: the Cascades planner must be on and the
	 *  planner setting {@code isCascadesMethodJoinCost()} set. Otherwise the
	 *  formula in {@link #computeSelfCost} stands. */
	private boolean methodCostOn() {
		return TalrotixLeafDistribution.cascadesOn(getCluster())
				&& getCluster().getPlanner().getContext() instanceof TalrotixPlannerContext
				&& ((TalrotixPlannerContext) getCluster().getPlanner().getContext()).getPlannerSettings().isCascadesMethodJoinCost();
	}

	// Fixed cost added to every join in the alternate cost model.
	static final double JOIN_STEP_COST = 100000.0;
	// Per-row cost factor of a primary-key lookup in the alternate cost model.
	static final double PK_LOOKUP_ROW_COST = 0.04;

	/**
	 * Alternate join cost model: a fixed per-join step cost plus a row term that depends
	 * on the join path.
	 *
	 * <ul>
	 *   <li>nested loop (non-equi or unkeyed): {@code JOIN_STEP_COST + l*r}.
	 *   <li>primary-key lookup into the right side (or, for INNER, into the left side):
	 *       {@code JOIN_STEP_COST + 0.04 * rows of the other side}.
	 *   <li>other equi joins: {@code JOIN_STEP_COST + l + r}.
	 * </ul>
	 */
	private RelOptCost methodCost(final RelOptPlanner planner, final RelMetadataQuery mq) {
		double lRows = mq.getRowCount(left);
		double rRows = mq.getRowCount(right);
		JoinInfo info = analyzeCondition();
		final double rows;
		if (!info.nonEquiConditions.isEmpty() || info.leftKeys.isEmpty()) {
			// Nested loop (non-equi or unkeyed).
			rows = lRows * rRows;
		}	else if (isPrimaryKeyLookup(mq, right, info.rightSet())) {
			// Primary-key lookup into the right side.
			rows = PK_LOOKUP_ROW_COST * lRows;
		}	else if (getJoinType() == JoinRelType.INNER && isPrimaryKeyLookup(mq, left, info.leftSet())) {
			// Same on the left side, for inner joins only.
			rows = PK_LOOKUP_ROW_COST * rRows;
		}	else {
			// Other equi joins.
			rows = lRows + rRows;
		}
		// The whole cost goes into the row-count slot, with CPU and IO set to 0. For example, a
		// primary-key lookup into the right side with 1,000,000 left rows costs 100000 + 40000 =
		// 140000.
		return planner.getCostFactory().makeCost(JOIN_STEP_COST + rows, 0, 0);
	}

	/** True if the key columns are unique on {@code side}, all originate (not derived) from
	 *  the same base table, and cover one of that table's keys. */
	static boolean isPrimaryKeyLookup(final RelMetadataQuery mq, final RelNode side, final ImmutableBitSet keys) {
		// Unknown uniqueness (null) is treated as not unique.
		if (!Boolean.TRUE.equals(mq.areColumnsUnique(side, keys))) {
			return false;
		}
		RelOptTable table = null;
		final ImmutableBitSet.Builder ordinals = ImmutableBitSet.builder();
		for (int k : keys) {
			final RelColumnOrigin origin = mq.getColumnOrigin(side, k);
			// Every key column must come directly from one base table, compared by qualified name.
			if (origin == null || origin.isDerived() || (table != null && !table.getQualifiedName().equals(origin.getOriginTable().getQualifiedName()))) {
				return false;
			}
			table = origin.getOriginTable();
			ordinals.set(origin.getOriginColumnOrdinal());
		}
		if (table == null || table.getKeys() == null) {
			return false;
		}
		final ImmutableBitSet cols = ordinals.build();
		for (final ImmutableBitSet pk : table.getKeys()) {
			// The key columns must cover a whole table key; extra columns are allowed.
			if (cols.contains(pk)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public TalrotixRel accept(final TalrotixRelShuttle shuttle) {
		return shuttle.visit(this);
	}

	// Equi key pairs of the condition in left/right order. A pair is kept only when both
	// fields are shard-compatible, the two key types are shard-compatible with each other,
	// and neither key is already used by an earlier pair.
	private Pair<List<Integer>, List<Integer>> canonicalEquiKeys() {
		JoinInfo ji = analyzeCondition();
		List<Integer> l = new ArrayList<>(), r = new ArrayList<>();
		for (int i = 0; i < ji.leftKeys.size(); i++) {
			int lk = ji.leftKeys.get(i), rk = ji.rightKeys.get(i);
			// Each left key and each right key is used at most once, so pairs (1 = 2) and (1 = 3)
			// keep only the first. Pairs that are not shard-compatible are skipped, not rejected.
			if (!l.contains(lk) && !r.contains(rk) && TalrotixJoinUtils.isFieldShardCompatible(getLeft().getRowType().getFieldList().get(lk)) && TalrotixJoinUtils.isFieldShardCompatible(getRight().getRowType().getFieldList().get(rk)) && TalrotixJoinUtils.isKeyPairShardCompatible(getLeft().getRowType().getFieldList().get(lk).getType(), getRight().getRowType().getFieldList().get(rk).getType())) {
				l.add(lk);
				r.add(rk);
			}
		}
		return Pair.of(l, r);
	}

	// Key pairs whose equality is null-safe (does not exclude nulls).
	private Set<Pair<Integer, Integer>> nullSafePairs() {
		JoinInfo ji = analyzeCondition();
		Set<Pair<Integer, Integer>> out = new HashSet<>();
		// The loop is bounded by both lists in case the flags list is shorter than the key list.
		for (int i = 0; i < ji.leftKeys.size() && i < ji.nullExclusionFlags.size(); i++) {
			if (!ji.nullExclusionFlags.get(i)) {
				out.add(Pair.of(ji.leftKeys.get(i), ji.rightKeys.get(i)));
			}
		}
		return out;
	}

	// Maps each output field that takes part in an equi key pair of this join, or of the
	// joins collected below it, to the root of its equivalence class.
	private Map<Integer, Integer> transitiveEquiClasses() {
		final Map<Integer, Integer> parent = new HashMap<>();
		collectEquiPairs(this, 0, parent, 0);
		final Map<Integer, Integer> roots = new HashMap<>();
		for (final Integer k : parent.keySet()) {
			Integer r = k;
			// At most 64 parent steps are followed. A longer chain stops at an intermediate field,
			// which then serves as its root.
			for (int g = 0; g < 64; g++) {
				final Integer p = parent.get(r);
				if (p == null || p.equals(r)) {
					break;
				}
				r = p;
			}
			roots.put(k, r);
		}
		return roots;
	}

	private static void union(final Map<Integer, Integer> parent, final int a, final int b) {
		final int ra = find(parent, a), rb = find(parent, b);
		if (ra != rb) {
			// The larger root is linked under the smaller, so every root is the smallest position
			// in its class. For example, union(5, 2) and then union(7, 5) both end with root 2.
			parent.put(Math.max(ra, rb), Math.min(ra, rb));
		}
	}

	private static int find(final Map<Integer, Integer> parent, final int x) {
		// Fields never seen before start as their own root.
		parent.putIfAbsent(x, x);
		int r = x;
		for (int g = 0; g < 64; g++) {
			Integer p = parent.get(r);
			if (p == null || p == r) {
				break;
			}
			r = p;
		}
		return r;
	}

	// Unions the equi key pairs of `rel` (fields shifted by `offset`) into `parent`. The root
	// join always contributes; below it only INNER joins do. Only inputs that are not
	// null-generating are descended into, and recursion stops below depth 8.
	private static void collectEquiPairs(RelNode rel, final int offset, final Map<Integer, Integer> parent, final int depth) {
		// Depths 0 through 8 are visited; anything deeper adds no pairs.
		if (depth > 8) {
			return;
		}
		// Walk through subsets to their best (else original) rel; stop if there is none.
		while (rel instanceof RelSubset) {
			final RelNode b = ((RelSubset) rel).getBestOrOriginal();
			if (b == null) {
				return;
			}
			rel = b;
		}
		if (!(rel instanceof TalrotixEquiJoin)) {
			return;
		}
		final TalrotixEquiJoin j = (TalrotixEquiJoin) rel;
		// SEMI and ANTI joins output no right fields, so right-side positions would not exist in
		// the output.
		if (!j.getJoinType().projectsRight()) {
			return;
		}
		final int lfc = j.getLeft().getRowType().getFieldCount();
		// Below the root, only INNER joins add pairs; the root join always adds its own pairs.
		if (depth == 0 || j.getJoinType() == JoinRelType.INNER) {
			final Pair<List<Integer>, List<Integer>> ck = j.canonicalEquiKeys();
			for (int i = 0; i < ck.left.size(); i++) {
				union(parent, offset + ck.left.get(i), offset + lfc + ck.right.get(i));
			}
		}
		if (!j.getJoinType().generatesNullsOnLeft()) {
			collectEquiPairs(j.getLeft(), offset, parent, depth + 1);
		}
		if (!j.getJoinType().generatesNullsOnRight()) {
			// Right input fields start after the left ones. For example, with 4 left fields, right
			// field 1 is output position 5.
			collectEquiPairs(j.getRight(), offset + lfc, parent, depth + 1);
		}
	}

	// Whether `side` (0 = left, 1 = right) is preserved by this join's type.
	private boolean preserved(final int side) {
		return preservedSide(getJoinType(), side);
	}

	// Whether a join of type `jt` preserves its input `side` (0 = left, 1 = right), so that
	// input's hash sharding must be strict.
	public static boolean preservedSide(final JoinRelType jt, final int side) {
		// SEMI and ANTI count the left side as preserved, since every left row is judged on its
		// own.
		return side == 0 ? (jt == JoinRelType.LEFT || jt == JoinRelType.FULL || jt == JoinRelType.SEMI || jt == JoinRelType.ANTI) : (jt == JoinRelType.RIGHT || jt == JoinRelType.FULL);
	}

	// The sharding an input needs on keys `keys`: HASH_STRICT when the join preserves
	// that side, plain HASH otherwise.
	private ShardingTrait sideHash(final int side, final List<Integer> keys) {
		return preserved(side) ? ShardingTrait.hashStrict(keys) : ShardingTrait.hash(keys);
	}

	// Offers the traits only when the condition needs no rewrite; passThrough handles
	// rewrites.
	@Override
	public Pair<RelTraitSet, List<RelTraitSet>> passThroughTraits(final RelTraitSet required) {
		final List<int[]> swaps = new ArrayList<>();
		final Pair<RelTraitSet, List<RelTraitSet>> p = passThroughTraits0(required, swaps);
		// A non-empty swap list means these traits hold only for a rewritten condition, which this
		// method cannot return, so it offers nothing and leaves the case to passThrough.
		return swaps.isEmpty() ? p : null;
	}

	@Override
	public RelNode passThrough(final RelTraitSet required) {
		final List<int[]> swaps = new ArrayList<>();
		final Pair<RelTraitSet, List<RelTraitSet>> p = passThroughTraits0(required, swaps);
		if (p == null) {
			return null;
		}
		RexNode cond = getCondition();
		// Swaps are applied in the order they were recorded, each to the result of the one before.
		// If any swap finds no matching conjunct, the whole pass-through is dropped rather than
		// applying only some of them.
		for (final int[] s : swaps) {
			cond = swapEquiRef(cond, s[0], s[1], s[2]);
			if (cond == null) {
				return null;
			}
		}
		// Convert the inputs to the required traits and rebuild with the rewritten condition.
		final RelNode l = RelOptRule.convert(getLeft(), p.right.get(0));
		final RelNode r = RelOptRule.convert(getRight(), p.right.get(1));
		return copy(p.left, cond, l, r, getJoinType(), isSemiJoinDone());
	}

	// Rewrites the first equality conjunct between fields `from` and `partner` to compare
	// `to` with `partner` instead. Returns null if no conjunct pairs them.
	private RexNode swapEquiRef(final RexNode cond, final int from, final int to, final int partner) {
		final RexBuilder rb = getCluster().getRexBuilder();
		final List<RexNode> conjuncts = new ArrayList<>(RelOptUtil.conjunctions(cond));
		for (int i = 0; i < conjuncts.size(); i++) {
			RexNode c = conjuncts.get(i);
			if (!c.isA(SqlKind.EQUALS)) {
				continue;
			}
			final List<RexNode> ops = ((RexCall) c).getOperands();
			final int a = refIndex(ops.get(0)), b = refIndex(ops.get(1));
			// `to` is an output position, so its type comes from this join's row type.
			final RexNode toRef = rb.makeInputRef(getRowType().getFieldList().get(to).getType(), to);
			if (a == from && b == partner) {
				// Only the operand at `from` is replaced; the operator and partner stay as they
				// are, and the other conjuncts are unchanged.
				conjuncts.set(i, rb.makeCall(((RexCall) c).getOperator(), toRef, ops.get(1)));
				return RexUtil.composeConjunction(rb, conjuncts);
			} else if (b == from && a == partner) {
				conjuncts.set(i, rb.makeCall(((RexCall) c).getOperator(), ops.get(0), toRef));
				return RexUtil.composeConjunction(rb, conjuncts);
			}
		}
		return null;
	}

	private static int refIndex(final RexNode n) {
		return n instanceof RexInputRef ? ((RexInputRef) n).getIndex() : -1;
	}

	// Same SQL type (CHAR excluded), with equal scales for DECIMAL.
	private static boolean sameValueDomain(final RelDataType a, final RelDataType b) {
		final SqlTypeName t = a.getSqlTypeName();
		// CHAR never counts as the same domain, even with itself, and DECIMALs must have equal
		// scale.
		return t == b.getSqlTypeName() && t != SqlTypeName.CHAR && (t != SqlTypeName.DECIMAL || a.getScale() == b.getScale());
	}

	// Computes the delivered and input traits for a required HASH or HASH_NVL sharding.
	// Records in `swaps` each condition rewrite {from, to, partner} the result depends on.
	private Pair<RelTraitSet, List<RelTraitSet>> passThroughTraits0(final RelTraitSet required, final List<int[]> swaps) {
		final ShardingTrait req = required.getTrait(ShardingTraitDef.INSTANCE);
		if (req == null || (req.getType() != ShardingTrait.Type.HASH && req.getType() != ShardingTrait.Type.HASH_NVL)) {
			return null;
		}
		// AS-OF joins are not hash-shardable.
		if (TalrotixJoinUtils.containsAsOf(getCondition())) {
			return null;
		}
		// HASH_NVL: the two required keys must be the left and right image of one equi pair;
		// each input is then hashed on its own key.
		if (req.getType() == ShardingTrait.Type.HASH_NVL) {
			final JoinRelType njt = getJoinType();
			// SEMI and ANTI joins cannot deliver HASH_NVL.
			if (njt != JoinRelType.FULL && njt != JoinRelType.LEFT && njt != JoinRelType.RIGHT && njt != JoinRelType.INNER) {
				return null;
			}
			final Pair<List<Integer>, List<Integer>> nk = canonicalEquiKeys();
			final int lfc = getLeft().getRowType().getFieldCount();
			// The first required key is a left output position. The second is a right output
			// position, shifted back to the right input. For example, with 3 left fields, keys [1,
			// 4] give left key 1 and right key 1.
			final int lImg = req.getKeys().get(0), rImg = req.getKeys().get(1) - lfc;
			for (int i = 0; i < nk.left.size(); i++) {
				if (nk.left.get(i) == lImg && nk.right.get(i) == rImg) {
					return Pair.of(getTraitSet().replace(req), ImmutableList.of(getLeft().getTraitSet().replace(ShardingTrait.hash(ImmutableList.of(lImg))), getRight().getTraitSet().replace(ShardingTrait.hash(ImmutableList.of(rImg)))));
				}
			}
			return null;
		}
		final Pair<List<Integer>, List<Integer>> ck = canonicalEquiKeys();
		final List<Integer> ckLeft = ck.left;
		final List<Integer> ckRight = ck.right;
		if (ckLeft.isEmpty()) {
			return null;
		}
		if (getJoinType() == JoinRelType.FULL) {
			return null; // null padding on both sides breaks hash placement
		}
		// Map each requested output key to an equi key pair, directly or through its
		// equivalence class.
		final int leftFieldCount = getLeft().getRowType().getFieldCount();
		final List<Integer> leftReq = new ArrayList<>();
		final List<Integer> rightReq = new ArrayList<>();
		boolean equiMappable = true;
		for (final int outIdx : req.getKeys()) {
			final boolean fromLeft = outIdx < leftFieldCount;
			if ((fromLeft && getJoinType().generatesNullsOnLeft()) || (!fromLeft && getJoinType().generatesNullsOnRight())) {
				return null; // requested key is on a null-generating side
			}
			int pos = -1;
			for (int i = 0; i < ckLeft.size(); i++) {
				if (ckLeft.get(i) == outIdx || ckRight.get(i) + leftFieldCount == outIdx) {
					pos = i;
					break;
				}
			}
			if (pos < 0) {
				// Not a direct equi key: use a non-null-safe pair from the same equivalence class.
				final Map<Integer, Integer> classes = transitiveEquiClasses();
				final Integer kRoot = classes.get(outIdx);
				final Set<Pair<Integer, Integer>> nullSafe = nullSafePairs();
				if (kRoot != null) {
					for (int i = 0; i < ckLeft.size(); i++) {
						// Null-safe pairs are never used as a substitute for a requested key.
						if (nullSafe.contains(Pair.of(ckLeft.get(i), ckRight.get(i)))) {
							continue;
						}
						Integer lRoot = classes.get(ckLeft.get(i)), rRoot = classes.get(ckRight.get(i) + leftFieldCount);
						if ((lRoot != null && lRoot.equals(kRoot)) || (rRoot != null && rRoot.equals(kRoot))) {
							pos = i;
							break;
						}
					}
				}
			}
			if (pos < 0) {
				equiMappable = false;
				break;
			}

			// A pair was found, but only through the equivalence class, so the requested key
			// differs from the pair's left key.
			if (fromLeft && ckLeft.get(pos) != outIdx) {
				// The requested key only equals the pair's left key: hash on it and swap it
				// into the condition in place of that key.
				if (leftReq.contains(outIdx) || rightReq.contains(ckRight.get(pos)) || !sameValueDomain(getRowType().getFieldList().get(outIdx).getType(), getRowType().getFieldList().get(ckLeft.get(pos)).getType())) {
					equiMappable = false;
					break;
				}
				leftReq.add(outIdx);
				rightReq.add(ckRight.get(pos));
				// The swap triple holds output positions: the pair's left key, the requested key
				// and the right partner. For example, with 3 left fields, pair (1, 0) and
				// requested key 2 in the same class, the triple is {1, 2, 3} and the conjunct 1 =
				// 3 becomes 2 = 3.
				swaps.add(new int[] {ckLeft.get(pos), outIdx, ckRight.get(pos) + leftFieldCount});
			} else if (!fromLeft && ckRight.get(pos) + leftFieldCount != outIdx) {
				// Mirror of the left case: the requested key stands in for the pair's right key,
				// and the swap targets the right image.
				if (rightReq.contains(outIdx - leftFieldCount) || leftReq.contains(ckLeft.get(pos)) || !sameValueDomain(getRowType().getFieldList().get(outIdx).getType(), getRowType().getFieldList().get(ckRight.get(pos) + leftFieldCount).getType())) {
					equiMappable = false;
					break;
				}
				rightReq.add(outIdx - leftFieldCount);
				leftReq.add(ckLeft.get(pos));
				swaps.add(new int[] {ckRight.get(pos) + leftFieldCount, outIdx, ckLeft.get(pos)});
			} else if (leftReq.contains(ckLeft.get(pos))) {
				equiMappable = false;
				break;
			} else {
				leftReq.add(ckLeft.get(pos));
				rightReq.add(ckRight.get(pos));
			}
		}
		// Hash both inputs on their mapped keys.
		if (equiMappable && !leftReq.isEmpty()) {
			final RelTraitSet leftIn = getLeft().getTraitSet().replace(sideHash(0, leftReq));
			final RelTraitSet rightIn = getRight().getTraitSet().replace(sideHash(1, rightReq));
			final RelTraitSet delivered = getTraitSet().replace(req);
			return Pair.of(delivered, ImmutableList.of(leftIn, rightIn));
		}

		// Equi mapping failed: hash one input on the requested keys and broadcast the other.
		// These options need no condition rewrite, so drop any partially recorded swaps.
		swaps.clear();
		final JoinRelType jt = getJoinType();
		if (req.getKeys().isEmpty()) {
			return null;
		}
		boolean allLeft = true, allRight = true;
		for (final int k : req.getKeys()) {
			// A requested key must lie within this join's output row.
			if (k >= getRowType().getFieldCount()) {
				return null;
			}
			if (k < leftFieldCount) {
				allRight = false;
			} else {
				allLeft = false;
			}
			if (!TalrotixJoinUtils.isFieldShardCompatible(getRowType().getFieldList().get(k))) {
				return null;
			}
		}
		// Broadcasting the right side is barred where that side is preserved (RIGHT, FULL);
		// broadcasting the left is barred for LEFT, FULL, SEMI and ANTI.
		final boolean broadcastRightOk = jt != JoinRelType.RIGHT && jt != JoinRelType.FULL;
		final boolean broadcastLeftOk = jt != JoinRelType.LEFT && jt != JoinRelType.FULL && jt != JoinRelType.SEMI && jt != JoinRelType.ANTI;
		if (allLeft && broadcastRightOk) {
			// Left fields come first in the output, so the requested positions are already left
			// input positions.
			final RelTraitSet leftIn = getLeft().getTraitSet().replace(req.withKeys(req.getKeys()));
			final RelTraitSet rightIn = getRight().getTraitSet().replace(ShardingTrait.BROADCAST);
			return Pair.of(getTraitSet().replace(req), ImmutableList.of(leftIn, rightIn));
		}
		if (allRight && broadcastLeftOk) {
			final List<Integer> rightCols = new ArrayList<>();
			for (final int k : req.getKeys()) {
				// Requested right keys are output positions; subtract the left field count to get
				// right input positions.
				rightCols.add(k - leftFieldCount);
			}
			final RelTraitSet leftIn = getLeft().getTraitSet().replace(ShardingTrait.BROADCAST);
			final RelTraitSet rightIn = getRight().getTraitSet().replace(req.withKeys(rightCols));
			return Pair.of(getTraitSet().replace(req), ImmutableList.of(leftIn, rightIn));
		}
		return null;
	}

	@Override
	public Pair<RelTraitSet, List<RelTraitSet>> deriveTraits(final RelTraitSet childTraits, final int childOrdinal) {
		return deriveTraits0(childTraits, childOrdinal);
	}

	private Pair<RelTraitSet, List<RelTraitSet>> deriveTraits0(final RelTraitSet childTraits, final int childOrdinal) {
		final ShardingTrait cd = childTraits.getTrait(ShardingTraitDef.INSTANCE);
		if (cd == null) {
			return null;
		}
		final int leftFieldCount = getLeft().getRowType().getFieldCount();

		// The sibling input is broadcast and may be: the join delivers this child's
		// distribution, or RANDOM when this child's side can gain nulls.
		{
			final RelNode sibling = childOrdinal == 0 ? getRight() : getLeft();
			final ShardingTrait sibTrait = sibling.getTraitSet().getTrait(ShardingTraitDef.INSTANCE);
			if (sibTrait != null && sibTrait.getType() == ShardingTrait.Type.BROADCAST) {
				final JoinRelType sjt = getJoinType();
				final boolean siblingBroadcastOk = childOrdinal == 0 ? (sjt != JoinRelType.RIGHT && sjt != JoinRelType.FULL) : (sjt != JoinRelType.LEFT && sjt != JoinRelType.FULL && sjt != JoinRelType.SEMI && sjt != JoinRelType.ANTI);
				// AS-OF joins may only broadcast the side picked by asofMinimizeSide.
				final boolean asofSiblingOk = !TalrotixJoinUtils.containsAsOf(getCondition())
						|| TalrotixJoinUtils.asofMinimizeSide(getCondition(), leftFieldCount) == (childOrdinal == 0 ? 1 : 0);
				if (siblingBroadcastOk && asofSiblingOk) {
					final RelTraitSet siblingIn = sibling.getTraitSet().replace(ShardingTrait.BROADCAST);
					if (cd.getType() == ShardingTrait.Type.BROADCAST) {
						final RelTraitSet deliveredB = getTraitSet().replace(ShardingTrait.BROADCAST);
						final List<RelTraitSet> insB = childOrdinal == 0 ? ImmutableList.of(childTraits, siblingIn) : ImmutableList.of(siblingIn, childTraits);
						return Pair.of(deliveredB, insB);
					}
					if (cd.getType() == ShardingTrait.Type.HASH) {
						final boolean childNullGen = childOrdinal == 0 ? getJoinType().generatesNullsOnLeft() : getJoinType().generatesNullsOnRight();
						// Null-padded rows no longer sit where this child's hash placed them, so
						// only RANDOM is delivered.
						if (childNullGen) {
							final RelTraitSet deliveredR2 = getTraitSet().replace(ShardingTrait.RANDOM);
							final List<RelTraitSet> insR2 = childOrdinal == 0 ? ImmutableList.of(childTraits, siblingIn) : ImmutableList.of(siblingIn, childTraits);
							return Pair.of(deliveredR2, insR2);
						}
						final List<Integer> preservedKeys = new ArrayList<>();
						for (final int k : cd.getKeys()) {
							// Right child keys become output positions by adding the left field
							// count.
							preservedKeys.add(childOrdinal == 0 ? k : k + leftFieldCount);
						}
						final RelTraitSet deliveredH = getTraitSet().replace(cd.withKeys(preservedKeys));
						final List<RelTraitSet> insH = childOrdinal == 0 ? ImmutableList.of(childTraits, siblingIn) : ImmutableList.of(siblingIn, childTraits);
						return Pair.of(deliveredH, insH);
					}
					if (cd.getType() == ShardingTrait.Type.RANDOM || cd.getType() == ShardingTrait.Type.SHARDED) {
						final RelTraitSet deliveredR = getTraitSet().replace(ShardingTrait.RANDOM);
						final List<RelTraitSet> insR = childOrdinal == 0 ? ImmutableList.of(childTraits, siblingIn) : ImmutableList.of(siblingIn, childTraits);
						return Pair.of(deliveredR, insR);
					}
				}
			}
		}
		if (TalrotixJoinUtils.containsAsOf(getCondition())) {
			return null;
		}
		final Pair<List<Integer>, List<Integer>> ck = canonicalEquiKeys();
		final List<Integer> ckLeft = ck.left;
		final List<Integer> ckRight = ck.right;
		if (ckLeft.isEmpty()) {
			return null;
		}
		// (a) BROADCAST: this child is broadcast; hash the other input on its equi keys.
		if (cd.getType() == ShardingTrait.Type.BROADCAST) {
			if (TalrotixJoinUtils.containsAsOf(getCondition()) && TalrotixJoinUtils.asofMinimizeSide(getCondition(), leftFieldCount) != childOrdinal) {
				return null; // only the minimize side may be broadcast
			}
			// Broadcasting a preserved side would duplicate its unmatched rows.
			final JoinRelType jt = getJoinType();
			final boolean broadcastOk = childOrdinal == 0 ? (jt != JoinRelType.LEFT && jt != JoinRelType.FULL && jt != JoinRelType.SEMI && jt != JoinRelType.ANTI)
					: (jt != JoinRelType.RIGHT && jt != JoinRelType.FULL);
			if (!broadcastOk) {
				return null;
			}
			final RelNode other = childOrdinal == 0 ? getRight() : getLeft();
			final List<Integer> otherEqui = childOrdinal == 0 ? ckRight : ckLeft; // input positions
			final RelTraitSet otherIn = other.getTraitSet().replace(ShardingTrait.hash(otherEqui));
			final boolean otherNullGen = childOrdinal == 0 ? getJoinType().generatesNullsOnRight() : getJoinType().generatesNullsOnLeft();
			final boolean childNullGen2 = childOrdinal == 0 ? getJoinType().generatesNullsOnLeft() : getJoinType().generatesNullsOnRight();
			final List<Integer> outKeys = new ArrayList<>();
			if (!childNullGen2 && (childOrdinal == 0 || getJoinType().projectsRight())) {
				// This child's side gains no nulls and is output: deliver its key images.
				for (int i = 0; i < otherEqui.size(); i++) {
					outKeys.add(childOrdinal == 0 ? ckLeft.get(i) : (ckRight.get(i) + leftFieldCount));
				}
			} else if (!otherNullGen) {
				// Otherwise deliver the other side's key images, if that side gains no nulls.
				for (int i = 0; i < otherEqui.size(); i++) {
					outKeys.add(childOrdinal == 0 ? ckRight.get(i) + leftFieldCount : ckLeft.get(i));
				}
			}
			// When both sides gain nulls, no key images are kept and RANDOM is delivered. When
			// only this child's side gains nulls, the other side's images are hashed. Otherwise
			// this child's images are delivered through hashViaReplicated.
			final RelTraitSet delivered = getTraitSet().replace(outKeys.isEmpty() ? ShardingTrait.RANDOM : childNullGen2 ? ShardingTrait.hash(outKeys) : ShardingTrait.hashViaReplicated(outKeys));
			final List<RelTraitSet> ins = childOrdinal == 0 ? ImmutableList.of(childTraits, otherIn) : ImmutableList.of(otherIn, childTraits);
			return Pair.of(delivered, ins);
		}
		if (cd.getType() != ShardingTrait.Type.HASH) {
			return null;
		}
		// (b) HASH: map this side's hash keys to corresponding other-side keys by position.
		final List<Integer> myKeys = childOrdinal == 0 ? ckLeft : ckRight;
		final List<Integer> otherKeys = childOrdinal == 0 ? ckRight : ckLeft;
		final List<Integer> pos = new ArrayList<>();
		for (final int k : cd.getKeys()) {
			// Every key the child is hashed on must be one of its canonical equi keys. For
			// example, with ckLeft [2, 5], ckRight [0, 3] and the left child hashed on [5], the
			// right input is required on [3] and the join delivers [5].
			final int i = myKeys.indexOf(k);
			if (i < 0) {
				return null;
			}
			pos.add(i);
		}
		final List<Integer> otherReq = new ArrayList<>();
		final List<Integer> outKeys = new ArrayList<>();
		for (final int i : pos) {
			otherReq.add(otherKeys.get(i));
			outKeys.add(childOrdinal == 0 || !getJoinType().projectsRight() ? ckLeft.get(i) : (ckRight.get(i) + leftFieldCount));
		}
		final RelNode other = childOrdinal == 0 ? getRight() : getLeft();
		// A preserved input must be strictly hashed, the other plainly.
		final RelTraitSet otherIn = other.getTraitSet().replace(sideHash(1 - childOrdinal, otherReq));
		// Keys on a null-generating side no longer place rows after the join: deliver RANDOM.
		final boolean myNullGen = childOrdinal == 0 ? getJoinType().generatesNullsOnLeft() : getJoinType().generatesNullsOnRight();
		// Delivered keys keep the order in which the child's hash keys were given.
		final RelTraitSet delivered = getTraitSet().replace(myNullGen ? ShardingTrait.RANDOM : cd.withKeys(outKeys));
		// A preserved child must also be strictly hashed on its own keys.
		final RelTraitSet childIn = preserved(childOrdinal) ? childTraits.replace(ShardingTrait.hashStrict(cd.getKeys())) : childTraits;
		final List<RelTraitSet> ins = childOrdinal == 0 ? ImmutableList.of(childIn, otherIn) : ImmutableList.of(otherIn, childIn);
		return Pair.of(delivered, ins);
	}

	@Override
	public DeriveMode getDeriveMode() {
		// Traits are derived from both children.
		return DeriveMode.BOTH;
	}
}
