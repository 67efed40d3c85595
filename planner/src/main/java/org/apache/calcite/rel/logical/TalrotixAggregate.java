package org.apache.calcite.rel.logical;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.TalrotixPlannerContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.DeriveMode;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.InvalidRelException;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.TalrotixRel;
import org.apache.calcite.rel.TalrotixRelShuttle;
import org.apache.calcite.rel.PhysicalNode;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.SingleRel;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.hint.RelHint;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.physical.TalrotixLeafDistribution;
import org.apache.calcite.rel.physical.PhysicalPlacement;
import org.apache.calcite.rel.physical.ShardingTrait;
import org.apache.calcite.rel.physical.ShardingTraitDef;
import org.apache.calcite.rel.rules.TalrotixJoinUtils;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.util.ImmutableBitSet;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Talrotix-convention Aggregate that carries a ShardingTrait for its output placement and charges
 * grouping and shuffle cost under Cascades distribution.
 */
public class TalrotixAggregate extends Aggregate implements TalrotixRel, PhysicalNode {

	public static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(TalrotixAggregate.class);
	
	public TalrotixRelDistributionContext relDistCtxt;

	private boolean partialDistinct = false;

	private @Nullable List<Integer> preferredShardKeys = null;
	
	private @Nullable ImmutableBitSet placementColumns = null;
	
	public TalrotixAggregate(RelOptCluster cluster, RelTraitSet traitSet, List<RelHint> hints, RelNode input, ImmutableBitSet groupSet, List<ImmutableBitSet> groupSets, List<AggregateCall> aggCalls) throws InvalidRelException {
		this(cluster, traitSet, hints, input, groupSet, groupSets, aggCalls, false);
	}

	public TalrotixAggregate(RelOptCluster cluster, RelTraitSet traitSet, List<RelHint> hints, RelNode input,
			ImmutableBitSet groupSet, List<ImmutableBitSet> groupSets, List<AggregateCall> aggCalls,
			boolean partialDistinct) throws InvalidRelException {
		// Traits are worked out in a static helper because the superclass call has to come first.
		super(cluster, shardingFor(cluster, traitSet, input, groupSet, partialDistinct), hints, input, groupSet, groupSets, aggCalls);
		assert getConvention() instanceof TalrotixConvention;
		this.partialDistinct = partialDistinct;
		// Starts with an empty distribution context; copy then replaces it with the source node's
		// context.
		this.relDistCtxt = new TalrotixRelDistributionContext(false, false, new ArrayList<>());
	}

	// A partial distinct gets RANDOM placement; a caller-supplied (non-ANY)
	// sharding is kept; otherwise the output sharding follows the group key.
	private static RelTraitSet shardingFor(RelOptCluster cluster, RelTraitSet traitSet, RelNode input, ImmutableBitSet groupSet, boolean partialDistinct) {
		if (partialDistinct) {
			return org.apache.calcite.rel.physical.TalrotixLeafDistribution
					.withSharding(cluster, traitSet, ShardingTrait.RANDOM);
		}
		ShardingTrait existing = traitSet.getTrait(ShardingTraitDef.INSTANCE);
		if (existing != null && existing.getType() != ShardingTrait.Type.ANY) {
			return traitSet; // caller-supplied placement: honor it
		}
		return org.apache.calcite.rel.physical.TalrotixLeafDistribution
				.withSharding(cluster, traitSet, aggOutputSharding(input, groupSet));
	}

	// Placement of the Aggregate OUTPUT given its group-key columns:
	// HASH on the output positions of the key columns that are shard-compatible,
	// or BROADCAST when there is no group key or no key column is shard-compatible.
	private static ShardingTrait aggOutputSharding(RelNode input, ImmutableBitSet groupSet) {
		if (groupSet.cardinality() > 0) {
			List<RelDataTypeField> inFields = input.getRowType().getFieldList();
			List<Integer> outCols = new ArrayList<>();
			int outPos = 0;
			for (int inCol : groupSet.asList()) {
				// Group columns beyond the input width, or not shard-compatible, are skipped. The
				// output position still advances, so positions match the output order. Example:
				// group set {2, 5} with only column 5 compatible gives HASH on output position 1.
				if (inCol < inFields.size() && TalrotixJoinUtils.isFieldShardCompatible(inFields.get(inCol))) {
					outCols.add(outPos);
				}
				outPos++;
			}
			if (!outCols.isEmpty()) {
				return ShardingTrait.hash(outCols);
			}
		}
		return ShardingTrait.BROADCAST;
	}
	
	public TalrotixAggregate copy(RelTraitSet traitSet, RelNode input, ImmutableBitSet groupSet, List<ImmutableBitSet> groupSets, List<AggregateCall> aggCalls) {
		try {
			TalrotixAggregate newAggr = new TalrotixAggregate(this.getCluster(), traitSet, hints, input, groupSet, groupSets, aggCalls, this.isPartialDistinct());
			// The same context object is shared with the copy, not duplicated.
			newAggr.relDistCtxt = this.relDistCtxt;
			// The placement fields are positional over the grouping, so they are
			// only carried over when the group count is unchanged.
			if (groupSet.cardinality() == this.getGroupCount()) {
				newAggr.preferredShardKeys = this.preferredShardKeys;
				newAggr.placementColumns = this.placementColumns;
			}
			return newAggr;
		} catch (InvalidRelException ex) {
			throw new AssertionError(ex);
		}
	}
	
	public Class<Object[]> getElementType() {
		return Object[].class;
	}
	
	public TalrotixRel accept(TalrotixRelShuttle shuttle) {
		return shuttle.visit(this);
	}

	/**
	 * Passes a required sharding through to this Aggregate for a single grouping
	 * that is not a partial distinct: BROADCAST is accepted as is, and HASH is
	 * accepted when every key is a distinct, shard-compatible group-key output
	 * column. The input keeps its current traits.
	 */
	@Override
    public org.apache.calcite.util.Pair<RelTraitSet, List<RelTraitSet>>
    		passThroughTraits(RelTraitSet required) {
		// Several grouping sets or a partial distinct would change the output placement, so
		// nothing is passed through.
		if (isPartialDistinct() || getGroupSets().size() > 1) {
			return null;
		}
		ShardingTrait req = required.getTrait(ShardingTraitDef.INSTANCE);
		if (req == null) {
			return null;
		}
		if (req.getType() == ShardingTrait.Type.BROADCAST) {
			return org.apache.calcite.util.Pair.of(
				this.getTraitSet().replace(ShardingTrait.BROADCAST),
				ImmutableList.of(this.getInput().getTraitSet()));
		}
		if (req.getType() == ShardingTrait.Type.HASH && !req.getKeys().isEmpty()
				&& getGroupCount() > 0) {
			// Each hash key must name a distinct, shard-compatible group-key field
			// of this Aggregate's row type.
			java.util.Set<Integer> seen = new java.util.HashSet<>();
			for (int k : req.getKeys()) {
				// Group-key outputs come first, so a key at or past the group count is an
				// aggregate result. Example: with two group keys, [0, 0] fails on the duplicate
				// and [2] fails on the bound.
				if (k >= getGroupCount() || !seen.add(k)
						|| !TalrotixJoinUtils.isFieldShardCompatible(getRowType().getFieldList().get(k))) {
					return null;
				}
			}
			return org.apache.calcite.util.Pair.of(
				this.getTraitSet().replace(req),
				ImmutableList.of(this.getInput().getTraitSet()));
		}
		return null;
    }

	/**
	 * Derives this Aggregate's output placement from its child's: a BROADCAST
	 * child gives BROADCAST output, and with one grouping set a child HASH whose keys all lie in the
	 * group set gives HASH on the matching output positions. A partial distinct
	 * derives nothing.
	 */
	@Override
    public org.apache.calcite.util.Pair<RelTraitSet, List<RelTraitSet>>
    		deriveTraits(RelTraitSet childTraits, int childOrdinal) {
		if (isPartialDistinct()) {
			return null;
		}
		ShardingTrait cd = childTraits.getTrait(ShardingTraitDef.INSTANCE);
		if (cd == null) {
			return null;
		}
		if (cd.getType() == ShardingTrait.Type.BROADCAST) {
			return org.apache.calcite.util.Pair.of(
				this.getTraitSet().replace(ShardingTrait.BROADCAST),
				ImmutableList.of(childTraits));
		}
		if (cd.getType() == ShardingTrait.Type.HASH && !cd.getKeys().isEmpty()
				&& getGroupSets().size() == 1) {
			// group-by positions are the leading output columns
			List<Integer> outKeys = PhysicalPlacement.mapContainedInOrder(
					cd.getKeys(), getGroupSet().asList());
			if (outKeys == null) {
				// A child HASH key is not a group-key column; do not carry it up.
				return null;
			}
			return org.apache.calcite.util.Pair.of(
				this.getTraitSet().replace(ShardingTrait.hash(outKeys)),
				ImmutableList.of(childTraits));
		}
		return null;
	}

	/**
	 * Under Cascades distribution, adds the grouping work to the base cost and,
	 * unless the aggregation runs in one phase, the cost of moving the grouped
	 * rows to their output placement.
	 */
	@Override
	public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
		RelOptCost base = super.computeSelfCost(planner, mq);
		if (base == null) {
			return null;
		}
		// Only a Cascades planner charges grouping work and shuffle movement.
		if (!TalrotixLeafDistribution.cascadesOn(getCluster())) {
			return base;
		}
		// Grouping work goes into the row-count part of the cost.
		base = base.plus(planner.getCostFactory().makeCost(groupingWork(mq), 0, 0));
		// With no group key no movement is charged, only the grouping work.
		if (getGroupCount() == 0) {
			return base;
		}
		ShardingTrait myT = getTraitSet().getTrait(ShardingTraitDef.INSTANCE);
		ShardingTrait inT = getInput().getTraitSet().getTrait(ShardingTraitDef.INSTANCE);
		// One phase (no movement): a partial distinct, a BROADCAST input and output,
		// or a HASH input whose keys map onto the output HASH keys.
		boolean onePhase = isPartialDistinct();
		if (!onePhase && myT != null && inT != null) {
			if (inT.getType() == ShardingTrait.Type.BROADCAST
					&& myT.getType() == ShardingTrait.Type.BROADCAST) {
				onePhase = true;
			} else if (inT.getType() == ShardingTrait.Type.HASH
					&& myT.getType() == ShardingTrait.Type.HASH) {
				List<Integer> mapped = PhysicalPlacement.mapContainedInOrder(
						inT.getKeys(), getGroupSet().asList());
				// One phase only when the mapped input keys equal the output keys in order.
				// Example: input HASH on column 3 with group set {1, 3} maps to [1], which must
				// equal the output keys.
				onePhase = mapped != null && mapped.equals(myT.getKeys());
			}
		}
		if (onePhase) {
			return base;
		}
		double outRows = mq.getRowCount(this);
		Double inRowsD = mq.getRowCount(getInput());
		// Output rows are an upper bound on the distinct group count.
		double groups = outRows;  // NDV upper bound
		// Tighten the group estimate for multi-column keys; this only ever
		// lowers the estimate.
		ImmutableBitSet estKey = fdReducedKey();
		Double damped = dampedGroupCount(mq, estKey != null ? estKey : getGroupSet());
		if (damped != null && damped > 0) {
			groups = Math.min(groups, damped);
		}
		double movedRows = (inRowsD != null && inRowsD > 0)
				? expectedMovedRows(groups, inRowsD, numShards(ctxOf()))
				: groups;
		Double avgRowSize = mq.getAverageRowSize(this);
		double bytesPerRow = (avgRowSize != null && avgRowSize > 0)
				? avgRowSize : getRowType().getFieldCount() * 4;
		TalrotixPlannerContext ctx = ctxOf();
		// Over the broadcast threshold the plan gets infinite cost, which removes it from the
		// choice.
		if (TalrotixExchange.overBroadcastThreshold(myT, movedRows, ctx)) {
			return planner.getCostFactory().makeInfiniteCost();
		}
		double charge = TalrotixExchange.movementCost(myT, movedRows, bytesPerRow, ctx);
		if (inRowsD != null && inRowsD > 0) {
			// Charge whichever is cheaper: moving the grouped rows or the input rows.
			Double inAvgRowSize = mq.getAverageRowSize(getInput());
			double inBytesPerRow = (inAvgRowSize != null && inAvgRowSize > 0)
					? inAvgRowSize
					: getInput().getRowType().getFieldCount() * 4;
			charge = Math.min(charge, TalrotixExchange.movementCost(myT, inRowsD, inBytesPerRow, ctx));
		}
		// Compress the movement charge unless the output is BROADCAST.
		if (myT == null || myT.getType() != ShardingTrait.Type.BROADCAST) {
			// Non-BROADCAST movement is scaled down by 100 so it does not dominate the cost.
			charge *= 0.01;
		}
		// Moved rows are charged as the CPU part of the cost.
		return base.plus(planner.getCostFactory().makeCost(charge, movedRows, 0));
	}

	/**
	 * Expected rows moved to the final grouping when {@code inRows} input rows
	 * forming {@code groups} groups are spread over {@code numShards} workers:
	 * each worker emits the groups it saw,
	 * {@code numShards * g * (1 - (1 - 1/numShards)^(inRows/g))}, bounded below
	 * by the group count and above by the input rows.
	 */
	public static double expectedMovedRows(double groups, double inRows, int numShards) {
		if (inRows <= 0) {
			return Math.max(groups, 0);
		}
		// Group count is clamped to [1, inRows], which keeps the exponent below finite.
		double g = Math.max(1.0, Math.min(groups, inRows));
		if (numShards <= 1) {
			return g;
		}
		double perWorkerHitRate = 1.0 - Math.pow(1.0 - 1.0 / numShards, inRows / g);
		// Example: 100 groups, 1000 rows and 4 shards give 0.75^10 ≈ 0.056, so 4 * 100 * 0.944 ≈
		// 378 rows, inside the bounds [100, 1000].
		double moved = numShards * g * perWorkerHitRate;
		return Math.max(g, Math.min(moved, inRows));
	}

	private TalrotixPlannerContext ctxOf() {
		// Requires the planner context to be a TalrotixPlannerContext; the cast fails otherwise.
		return (TalrotixPlannerContext) getCluster().getPlanner().getContext();
	}

	private static int numShards(TalrotixPlannerContext ctx) {
		// A shard count below 1 is treated as one worker.
		return Math.max(1, ctx.getPlannerSettings().getNumShards());
	}

	/** In-operator grouping work: input rows aggregated + groups produced, width-weighted. */
	public double groupingWork(RelMetadataQuery mq) {
		Double inRows = mq.getRowCount(getInput());
		double in = (inRows != null && inRows > 0) ? inRows : 0;
		if (getGroupCount() == 0) {
			return in;
		}
		double groups = mq.getRowCount(this);
		double keyFactor = 0;
		for (int k : getGroupSet()) {
			keyFactor += groupKeyFactor(getInput().getRowType().getFieldList().get(k).getType());
		}
		// Example: 1000 input rows, 10 groups, an INTEGER key (1) and a DECIMAL key (2) give 1000
		// + 10 * 3 = 1030.
		return in + groups * keyFactor;
	}

	/** Hashing cost of a group-key column, scaled by its width vs an 8-byte key. */
	private static double groupKeyFactor(org.apache.calcite.rel.type.RelDataType type) {
		org.apache.calcite.sql.type.SqlTypeName name = type.getSqlTypeName();
		double bytes;
		if (org.apache.calcite.sql.type.SqlTypeName.CHAR_TYPES.contains(name)
				|| org.apache.calcite.sql.type.SqlTypeName.BINARY_TYPES.contains(name)) {
			int p = type.getPrecision();
			// Example: VARCHAR(64) counts 64 bytes, giving factor 8.
			bytes = (p > 0) ? p : 128; // variable-length, non-positive precision = default
		} else if (name == org.apache.calcite.sql.type.SqlTypeName.DECIMAL) {
			bytes = 16;
		} else {
			bytes = 8;
		}
		// The factor is clamped to [1, 16]. CHAR(4) gives 1, and VARCHAR(400) or an unknown
		// precision gives 16.
		return Math.min(16.0, Math.max(1.0, bytes / 8.0));
	}

	/**
	 * Damped group-count estimate for a multi-column key: the largest per-column
	 * NDV multiplied by each next NDV (in descending order) raised to a halving
	 * exponent (1/2, 1/4, ...), instead of the full independence product. Null
	 * when the key has fewer than two columns or any NDV is unknown or not
	 * positive.
	 */
	private @Nullable Double dampedGroupCount(RelMetadataQuery mq, ImmutableBitSet key) {
		if (key.cardinality() < 2) {
			return null;
		}
		java.util.List<Double> ndvs = new java.util.ArrayList<>();
		for (int c : key.asList()) {
			Double ndv = mq.getDistinctRowCount(getInput(), ImmutableBitSet.of(c), null);
			if (ndv == null || ndv <= 0) {
				return null;
			}
			ndvs.add(ndv);
		}
		ndvs.sort(java.util.Collections.reverseOrder());
		// Example: NDVs 1000, 100 and 16 give 1000 * 100^0.5 * 16^0.25 = 20000, not the 1,600,000
		// of the full product.
		double groups = ndvs.get(0);
		double exponent = 0.5;
		for (int i = 1; i < ndvs.size(); i++) {
			// NDVs below 1 count as 1, so they never shrink the estimate.
			groups *= Math.pow(Math.max(ndvs.get(i), 1.0), exponent);
			exponent /= 2.0;
		}
		if (log.isDebugEnabled()) {
			log.debug("damped group count over {}: ndvs {} -> {} (metadata estimate {})",
					key, ndvs, groups, mq.getRowCount(this));
		}
		return groups;
	}

	// ---- Functional-dependency reduction of the effective group key ----

	private static final class Origin {
		final org.apache.calcite.plan.RelOptTable table;
		final int ordinal;
		final boolean derived; // passed through an expression, never a key anchor
		final String path; // join sides taken to reach the scan

		Origin(org.apache.calcite.plan.RelOptTable table, int ordinal, boolean derived, String path) {
			this.table = table;
			this.ordinal = ordinal;
			this.derived = derived;
			this.path = path;
		}
	}

	/** Trace a column back through field-preserving operators to (table, ordinal). */
	private static @Nullable Origin traceOrigin(RelNode rel, int col, boolean derived) {
		StringBuilder path = new StringBuilder();
		while (true) {
			if (rel instanceof org.apache.calcite.plan.volcano.RelSubset) {
				// A subset is followed through its best node, or its original node when no best
				// exists yet.
				RelNode inner = ((org.apache.calcite.plan.volcano.RelSubset) rel)
						.getBestOrOriginal();
				if (inner == null) {
					return null;
				}
				rel = inner;
			} else if (rel instanceof org.apache.calcite.rel.core.TableScan) {
				return new Origin(rel.getTable(), col, derived, path.toString());
			} else if (rel instanceof org.apache.calcite.rel.core.Project
					|| rel instanceof org.apache.calcite.rel.core.Calc) {
				org.apache.calcite.rex.RexNode expr;
				if (rel instanceof org.apache.calcite.rel.core.Project) {
					java.util.List<org.apache.calcite.rex.RexNode> projects =
							((org.apache.calcite.rel.core.Project) rel).getProjects();
					if (col >= projects.size()) {
						return null;
					}
					expr = projects.get(col);
				} else {
					org.apache.calcite.rex.RexProgram prog =
							((org.apache.calcite.rel.core.Calc) rel).getProgram();
					if (col >= prog.getProjectList().size()) {
						return null;
					}
					expr = prog.expandLocalRef(prog.getProjectList().get(col));
				}
				if (expr instanceof org.apache.calcite.rex.RexInputRef) {
					col = ((org.apache.calcite.rex.RexInputRef) expr).getIndex();
				} else {
					org.apache.calcite.util.ImmutableBitSet refs =
							org.apache.calcite.plan.RelOptUtil.InputFinder.bits(expr);
					if (refs.cardinality() != 1) {
						return null; // constant or expression over several inputs
					}
					// An expression over one input is still traced but marked derived, so it
					// cannot anchor a key.
					col = refs.nextSetBit(0);
					derived = true;
				}
				rel = ((SingleRel) rel).getInput();
			} else if (rel instanceof org.apache.calcite.rel.core.Filter
					|| rel instanceof org.apache.calcite.rel.core.Exchange
					|| rel instanceof org.apache.calcite.rel.core.Sort) {
				// Same columns as the input.
				rel = ((SingleRel) rel).getInput();
			} else if (rel instanceof org.apache.calcite.rel.core.Join) {
				org.apache.calcite.rel.core.Join join =
						(org.apache.calcite.rel.core.Join) rel;
				int leftCount = join.getLeft().getRowType().getFieldCount();
				// Join output is left fields followed by right fields, so the index is rebased for
				// the right side.
				if (col < leftCount) {
					path.append('L');
					rel = join.getLeft();
				} else {
					col -= leftCount;
					path.append('R');
					rel = join.getRight();
				}
			} else {
				// Any other operator stops the trace, and the column then takes no part in key
				// reduction.
				return null;
			}
		}
	}

	/**
	 * The group key reduced by table key dependencies: when a bare (not derived)
	 * group column is a unique key of its source table, the other group columns
	 * from that table are dropped, as they are determined by it. Null when the key
	 * has fewer than two columns or nothing was dropped.
	 */
	private @Nullable ImmutableBitSet fdReducedKey() {
		java.util.List<Integer> keyCols = getGroupSet().asList();
		if (keyCols.size() < 2) {
			return null;
		}
		java.util.Map<java.util.List<Object>, java.util.List<int[]>>
				byTable = new java.util.LinkedHashMap<>();
		java.util.Map<Integer, Origin> originOf = new java.util.HashMap<>();
		for (int c : keyCols) {
			Origin o = traceOrigin(getInput(), c, false);
			// Columns whose source table is unknown stay in the key unchanged.
			if (o == null || o.table == null) {
				continue;
			}
			originOf.put(c, o);
			byTable.computeIfAbsent(java.util.Arrays.asList(o.table, o.path), t -> new java.util.ArrayList<>())
					.add(new int[] { c, o.ordinal });
		}
		org.apache.calcite.util.ImmutableBitSet.Builder reduced =
				org.apache.calcite.util.ImmutableBitSet.builder();
		reduced.addAll(getGroupSet());
		boolean dropped = false;
		for (java.util.Map.Entry<java.util.List<Object>, java.util.List<int[]>>
				e : byTable.entrySet()) {
			if (e.getValue().size() < 2) {
				continue; // one column determines nothing smaller
			}
			int anchor = -1;
			for (int[] colAndOrd : e.getValue()) {
				// only bare columns anchor the dependency
				Origin o = originOf.get(colAndOrd[0]);
				// The first bare column that is a unique key of its table becomes the anchor.
				if (!o.derived && o.table.isKey(
						org.apache.calcite.util.ImmutableBitSet.of(colAndOrd[1]))) {
					anchor = colAndOrd[0];
					break;
				}
			}
			if (anchor < 0) {
				continue;
			}
			// keep the anchor, drop the table's other group columns
			for (int[] colAndOrd : e.getValue()) {
				if (colAndOrd[0] != anchor) {
					reduced.clear(colAndOrd[0]);
					dropped = true;
				}
			}
		}
		if (!dropped) {
			return null;
		}
		ImmutableBitSet reducedKey = reduced.build();
		if (log.isDebugEnabled()) {
			log.debug("fd-reduced group key {} -> {}", getGroupSet(), reducedKey);
		}
		return reducedKey;
	}

	@Override
	public DeriveMode getDeriveMode() {
		// Traits are derived from the single input first.
		return DeriveMode.LEFT_FIRST;
	}
	
	public boolean isPartialDistinct() {
		return partialDistinct;
	}
	
	public void setPartialDistinct(boolean partialDistinct) {
		this.partialDistinct = partialDistinct;
	}

	public @Nullable List<Integer> getPreferredShardKeys() {
		return preferredShardKeys;
	}

	public void setPreferredShardKeys(@Nullable List<Integer> preferredShardKeys) {
		this.preferredShardKeys = preferredShardKeys;
	}

	public @Nullable ImmutableBitSet getPlacementColumns() {
		return placementColumns;
	}

	public void setPlacementColumns(@Nullable ImmutableBitSet placementColumns) {
		this.placementColumns = placementColumns;
	}

	@Override
	public RelWriter explainTerms(RelWriter pw) {
		super.explainTerms(pw);
		// PD is printed only for a partial distinct.
		pw.itemIf("PD:", this.partialDistinct, this.partialDistinct);
		return pw;
	}

}
