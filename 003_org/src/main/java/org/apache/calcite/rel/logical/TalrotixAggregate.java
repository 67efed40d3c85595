package org.apache.calcite.rel.logical;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.TalrotixPlannerContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.DeriveMode;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.plan.volcano.RelSubset;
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
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.Exchange;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.hint.RelHint;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.physical.TalrotixLeafDistribution;
import org.apache.calcite.rel.physical.PhysicalPlacement;
import org.apache.calcite.rel.physical.ShardingTrait;
import org.apache.calcite.rel.physical.ShardingTraitDef;
import org.apache.calcite.rel.rules.TalrotixJoinUtils;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexProgram;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Pair;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalrotixAggregate extends Aggregate implements TalrotixRel, PhysicalNode {
  public static final Logger log = LoggerFactory.getLogger(TalrotixAggregate.class);

  public TalrotixRelDistributionContext relDistCtxt;

  private boolean partialDistinct = false;

  // Preferred shard keys for this aggregate, or null when none were set
  private @Nullable List<Integer> preferredShardKeys = null;

  // Placement columns for this aggregate, or null when none were set
  @Nullable private ImmutableBitSet placementColumns = null;

  public TalrotixAggregate(RelOptCluster cluster, RelTraitSet traitSet,
                           List<RelHint> hints, RelNode input, ImmutableBitSet groupSet,
                           List<ImmutableBitSet> groupSets, List<AggregateCall> aggCalls)
          throws InvalidRelException {
    this(cluster, traitSet, hints, input, groupSet, groupSets, aggCalls, false);
  }

  public TalrotixAggregate(RelOptCluster cluster, RelTraitSet traitSet,
                           List<RelHint> hints, RelNode input, ImmutableBitSet groupSet,
                           List<ImmutableBitSet> groupSets, List<AggregateCall> aggCalls,
                           boolean partialDistinct)
                           throws InvalidRelException {
    super(cluster, shardingFor(cluster, traitSet, input, groupSet, groupSets,
        partialDistinct), hints, input, groupSet, groupSets, aggCalls);
    // Only Talrotix-convention trait sets are valid here.
    assert getConvention() instanceof TalrotixConvention;
    this.partialDistinct = partialDistinct;
    relDistCtxt = new TalrotixRelDistributionContext(
        false,
        false,
        new ArrayList<>());
  }

  private static RelTraitSet shardingFor(RelOptCluster cluster,
                                         RelTraitSet traitSet,
                                         RelNode input,
                                         ImmutableBitSet groupSet,
                                         List<ImmutableBitSet> groupSets,
                                         boolean partialDistinct) {
    if (partialDistinct) {
      // A partial-distinct pass is always randomly sharded; no sharding is derived
      // from its group columns.
      return TalrotixLeafDistribution.withSharding(cluster, traitSet, ShardingTrait.RANDOM);
    }
    ShardingTrait existing = traitSet.getTrait(ShardingTraitDef.INSTANCE);
    // A concrete sharding already in the trait set is kept as is. Only ANY or a missing trait is
    // replaced by a derived claim.
    if (existing != null && existing.getType() != ShardingTrait.Type.ANY) {
      return traitSet;
    }
    // No sharding asserted yet: the group-by key preserves the input's hashing when
    // the key carries it, else the aggregate is unsharded.
    ShardingTrait claim = aggOutputSharding(input, groupSet);
    // With more than one grouping set a hash claim does not hold; fall back to random.
    if (groupSets != null && groupSets.size() > 1
        && claim.getType() == ShardingTrait.Type.HASH) {
      claim = ShardingTrait.RANDOM;
    }
    return TalrotixLeafDistribution.withSharding(cluster, traitSet, claim);
  }

  /**
   * Derives the sharding trait an aggregate's output should carry from its input
   * and its group key: group-by columns that are shard compatible keep the result
   * hashed on their output positions, while any other (or empty) key leaves it
   * unsharded ({@code BROADCAST}).
   */
  private static ShardingTrait aggOutputSharding(RelNode input, ImmutableBitSet groupSet) {
    if (groupSet.cardinality() > 0) {
      List<RelDataTypeField> inFields = input.getRowType().getFieldList();
      List<Integer> outCols = new ArrayList<>();
      int outPos = 0;
      // outPos advances for every group column, including incompatible ones, so the hash keys are
      // output positions. Example: for groupSet {2,5,7} with column 5 not shard compatible, the
      // result is hash [0,2].
      for (int inCol : groupSet.asList()) {
        // This bound check skips group columns beyond the input row type rather than failing on
        // them.
        if (inCol < inFields.size()
            && TalrotixJoinUtils.isFieldShardCompatible(inFields.get(inCol))) {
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

  @Override
  public TalrotixAggregate copy(RelTraitSet traitSet,
                                RelNode input,
                                ImmutableBitSet groupSet,
                                List<ImmutableBitSet> groupSets,
                                List<AggregateCall> aggCalls)
  {
    try {
      TalrotixAggregate newAggr = new TalrotixAggregate(getCluster(),
                                                traitSet,
                                                this.hints,
                                                input,
                                                groupSet,
                                                groupSets,
                                                aggCalls,
                                                this.isPartialDistinct());
      // Preserve the distribution context across copies.
      newAggr.relDistCtxt = this.relDistCtxt;
      // Shard keys and placement columns are positional; carry them over only when the
      // copy keeps the same group-key cardinality.
      if (groupSet.cardinality() == this.getGroupCount()) {
        newAggr.preferredShardKeys = this.preferredShardKeys;
        // When the counts differ, the copy keeps null for both fields.
        newAggr.placementColumns = this.placementColumns;
      }
      return newAggr;
    } catch (InvalidRelException e) {
      // Semantic errors not possible. Programming error.
      throw new AssertionError(e);
    }
  }

  public Class<Object[]> getElementType(){
    return Object[].class;
  }

  @Override
  public TalrotixRel accept(TalrotixRelShuttle shuttle) {
    return shuttle.visit(this);
  }

  // -------------------------------------------------------------------------
  // Physical trait propagation:
  //
  //   passThroughTraits(T)        — backtracks a parent requirement through us
  //   deriveTraits(childTraits)   — forward-derives our output trait from child
  //
  // Output position of group key i is just i.
  // -------------------------------------------------------------------------

  @Override
  public Pair<RelTraitSet, List<RelTraitSet>> passThroughTraits(RelTraitSet required) {
    // With a partial-distinct pass or more than one grouping set, no parent requirement is pushed
    // through.
    if (isPartialDistinct() || getGroupSets().size() > 1) {
      return null;
    }
    ShardingTrait req = required.getTrait(ShardingTraitDef.INSTANCE);
    if (req == null) {
      return null;
    }
  
    if (req.getType() == ShardingTrait.Type.BROADCAST) {
      // A BROADCAST requirement is met without asking anything new of the input.
      return Pair.of(getTraitSet().replace(ShardingTrait.BROADCAST),
          ImmutableList.of(getInput().getTraitSet()));
    }
    if (req.getType() == ShardingTrait.Type.HASH
        && !req.getKeys().isEmpty()
        && getGroupCount() > 0) {
      // Each requested hash key must be a distinct, shard-compatible group-key output position.
      java.util.Set<Integer> seen = new java.util.HashSet<>();
      for (int k : req.getKeys()) {
        // The bound check on k must come first, because get(k) would throw for a key beyond the
        // group columns. Duplicate keys are rejected.
        if (k >= getGroupCount() || !seen.add(k)
            || !TalrotixJoinUtils.isFieldShardCompatible(getRowType().getFieldList().get(k))) {
          return null;
        }
      }
      return Pair.of(getTraitSet().replace(req),
          ImmutableList.of(getInput().getTraitSet().replace(ShardingTrait.SHARDED)));
    }
    return null;
  }

  @Override
  public Pair<RelTraitSet, List<RelTraitSet>> deriveTraits(RelTraitSet childTraits, int childOrdinal) {
    // A partial-distinct pass keeps the RANDOM sharding fixed in its constructor and derives
    // nothing.
    if (isPartialDistinct()) {
      return null;
    }
    ShardingTrait cd = childTraits.getTrait(ShardingTraitDef.INSTANCE);
    if (cd == null) {
      return null;
    }
    if (cd.getType() == ShardingTrait.Type.BROADCAST) {
      // A BROADCAST child gives BROADCAST output and leaves the child traits unchanged.
      return Pair.of(getTraitSet().replace(ShardingTrait.BROADCAST), ImmutableList.of(childTraits));
    }
    if (cd.getType() == ShardingTrait.Type.HASH && !cd.getKeys().isEmpty()) {
      List<Integer> outKeys = PhysicalPlacement.mapContainedInOrder(cd.getKeys(), getGroupSet().asList());
      if (outKeys == null) {
        // The child's hash keys are not all group keys.
        return groupingSetsTier2(childTraits);
      }
      return Pair.of(getTraitSet().replace(ShardingTrait.hash(outKeys)), ImmutableList.of(childTraits));
    }
    if (cd.getType() == ShardingTrait.Type.RANDOM) {
      return groupingSetsTier2(childTraits);
    }
    return null;
  }

  /**
   * For an aggregate with more than one grouping set, claims the output hashed on the
   * shard-compatible group keys; returns null otherwise or when no such key exists.
   */
  private Pair<RelTraitSet, List<RelTraitSet>> groupingSetsTier2(RelTraitSet childTraits) {
    if (getGroupSets().size() <= 1) {
      return null;
    }
    ShardingTrait claim = aggOutputSharding(getInput(), getGroupSet());
    return claim.getType() == ShardingTrait.Type.HASH
        ? Pair.of(getTraitSet().replace(claim), ImmutableList.of(childTraits)) : null;
  }

  /**
   * Under Cascades, adds the grouping work (see {@link #groupingWork}) to the base cost and,
   * unless the aggregate can run in one phase, a data-movement charge for the rows it is
   * expected to move. No-op when Cascades is off.
   */
  @Override
  public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
    RelOptCost base = super.computeSelfCost(planner, mq);
    if (base == null || !TalrotixLeafDistribution.cascadesOn(getCluster())) {
      return base;
    }
    base = base.plus(
        planner.getCostFactory().makeCost(groupingWork(mq), 0, 0));
    // A global aggregate pays only the grouping work and never a movement charge.
    if (getGroupCount() == 0) {
      return base;
    }
    ShardingTrait myT = getTraitSet().getTrait(ShardingTraitDef.INSTANCE);
    ShardingTrait inT = getInput().getTraitSet().getTrait(ShardingTraitDef.INSTANCE);
    // A partial-distinct pass is costed as one phase and pays no movement charge.
    boolean onePhase = isPartialDistinct();
    if (!onePhase && myT != null && inT != null) {
      if (inT.getType() == ShardingTrait.Type.BROADCAST
          && myT.getType() == ShardingTrait.Type.BROADCAST) {
        onePhase = true;
      } else if (inT.getType() == ShardingTrait.Type.HASH
          && myT.getType() == ShardingTrait.Type.HASH) {
        List<Integer> mapped = PhysicalPlacement.mapContainedInOrder(inT.getKeys(), getGroupSet().asList());
        // The input's hash keys must be group columns. Mapped to output positions in order, they
        // must equal this aggregate's hash keys exactly, or the work counts as two-phase.
        onePhase = mapped != null && mapped.equals(myT.getKeys());
      }
    }
    if (onePhase) {
      return base;
    }
    double outRows = mq.getRowCount(this);
    Double inRowsD = mq.getRowCount(getInput());
    double groups = outRows;
    // Estimate the grouping over an FD-reduced key when one exists.
    ImmutableBitSet estKey = fdReducedKey();
    // The damped estimate uses the FD-reduced key when one exists, else the full group set. It can
    // only lower the metadata row count, never raise it.
    Double damped = dampedGroupCount(mq, estKey != null ? estKey : getGroupSet());
    if (damped != null && damped > 0) {
      groups = Math.min(groups, damped);
    }
    double movedRows = inRowsD != null && inRowsD > 0
        ? expectedMovedRows(groups, inRowsD,
            numShards(ctxOf()))
        : groups;
    Double avgRowSize = mq.getAverageRowSize(this);
    double bytesPerRow = avgRowSize != null && avgRowSize > 0
        ? avgRowSize : getRowType().getFieldCount() * 4;
    TalrotixPlannerContext ctx = ctxOf();
    // Past the broadcast threshold this plan gets infinite cost, so the planner never chooses it.
    if (TalrotixExchange.overBroadcastThreshold(myT, movedRows, ctx)) {
      return planner.getCostFactory().makeInfiniteCost();
    }
    double charge = TalrotixExchange.movementCost(myT, movedRows, bytesPerRow, ctx);
    // Moving the input rows instead may be cheaper; charge the smaller of the two.
    if (inRowsD != null && inRowsD > 0) {
      Double inAvgRowSize = mq.getAverageRowSize(getInput());
      double inBytesPerRow = inAvgRowSize != null && inAvgRowSize > 0
          ? inAvgRowSize : getInput().getRowType().getFieldCount() * 4;
      // The input-side charge is computed only when the input row count is positive. Otherwise the
      // output-side charge stands.
      charge = Math.min(charge, TalrotixExchange.movementCost(myT, inRowsD, inBytesPerRow, ctx));
    }
    if (myT == null || myT.getType() != ShardingTrait.Type.BROADCAST) {
      // Only BROADCAST output pays the movement charge in full. Any other or missing output trait
      // pays 1% of it.
      charge *= 0.01;
    }
    return base.plus(planner.getCostFactory().makeCost(charge, movedRows, 0));
  }

  /**
   * The grouping work of this aggregate: the input row count plus, when there are group keys,
   * the output row count times the summed per-key width factors (see {@link #groupKeyFactor}).
   */
  public double groupingWork(RelMetadataQuery mq) {
    Double inRows = mq.getRowCount(getInput());
    // A null or non-positive input row count counts as zero rows.
    double in = inRows != null && inRows > 0 ? inRows : 0;
    if (getGroupCount() == 0) {
      // A global aggregate does one accumulator update per input row.
      return in;
    }
    double groups = mq.getRowCount(this);
    double keyFactor = 0;
    for (int g : getGroupSet()) {
      keyFactor += groupKeyFactor(getInput().getRowType().getFieldList().get(g).getType());
    }
    // Example: 1000 input rows and 50 groups over an INTEGER key and a VARCHAR(40) key give 1000 +
    // 50 * (1 + 5) = 1300.
    return in + groups * keyFactor;
  }

  // Width of a group key in 8-byte words, clamped to [1, 16]
  private static double groupKeyFactor(RelDataType type) {
    SqlTypeName name = type.getSqlTypeName();
    double bytes;
    if (SqlTypeName.CHAR_TYPES.contains(name) || SqlTypeName.BINARY_TYPES.contains(name)) {
      int p = type.getPrecision();
      bytes = p > 0 ? p : 128;
    } else if (name == SqlTypeName.DECIMAL) {
      bytes = 16;
    } else {
      bytes = 8;
    }
    // Examples: INTEGER gives 1 and DECIMAL gives 2. VARCHAR(40) gives 5, VARCHAR(1000) is clamped
    // to 16, and CHAR(4) is raised to 1. A character or binary type without precision counts as
    // 128 bytes, which gives 16.
    return Math.min(16, Math.max(1, bytes / 8));
  }

  /**
   * Damped group count over a multi-column key: ranks the columns' NDVs descending and
   * multiplies the largest by each following one raised to a halving exponent (1/2, 1/4, ...).
   * Returns null for keys of fewer than two columns or when any column's NDV is unknown.
   */
  private @Nullable Double dampedGroupCount(RelMetadataQuery mq, ImmutableBitSet key) {
    if (key.cardinality() < 2) {
      return null;
    }
    List<Double> ndvs = new ArrayList<>();
    for (int g : key.asList()) {
      Double ndv = mq.getDistinctRowCount(getInput(), ImmutableBitSet.of(g), null);
      if (ndv == null || ndv <= 0) {
        return null;
      }
      ndvs.add(ndv);
    }
    ndvs.sort(java.util.Collections.reverseOrder());
    double groups = ndvs.get(0);
    double exponent = 0.5;
    for (int i = 1; i < ndvs.size(); i++) {
      // Worked example: NDVs 1000, 100 and 16 give 1000 * 100^0.5 * 16^0.25 = 1000 * 10 * 2 =
      // 20000. Taking the max with 1 stops an NDV below one from shrinking the product.
      groups *= Math.pow(Math.max(ndvs.get(i), 1), exponent);
      exponent /= 2;
    }
    if (log.isDebugEnabled()) {
      log.debug("damped group count over {}: ndvs {} -> {} (metadata estimate {})",
          key, ndvs, groups, mq.getRowCount(this));
    }
    return groups;
  }

  private TalrotixPlannerContext ctxOf() {
    return (TalrotixPlannerContext) getCluster().getPlanner().getContext();
  }

  private static int numShards(TalrotixPlannerContext ctx) {
    // A shard setting of zero or less is treated as one shard.
    return Math.max(1, ctx.getPlannerSettings().getNumShards());
  }

  /**
   * Expected number of partial-group rows moved when {@code groups} groups are hit by
   * {@code inRows} rows spread uniformly over {@code numShards} shards:
   * {@code g * #shards * (1 - (1 - 1/#shards)^(inRows/g))}, bounded below by {@code g}
   * and above by {@code inRows}.
   */
  public static double expectedMovedRows(double groups, double inRows, int numShards) {
    if (inRows <= 0) {
      return Math.max(groups, 0);
    }
    // Clamping g to [1, inRows] keeps inRows/g finite and stops the group count from exceeding the
    // rows that feed it.
    double g = Math.max(1, Math.min(groups, inRows));
    if (numShards <= 1) {
      return g;
    }
    // Worked example: 100 groups, 1000 input rows and 4 shards give inRows/g = 10, 0.75^10 ≈ 0.056
    // and a hit rate of about 0.944. That is about 377.5 moved rows, which lies inside the bounds
    // of 100 and 1000.
    double perWorkerHitRate = 1 - Math.pow(1 - 1.0 / numShards, inRows / g);
    double moved = (double) numShards * g * perWorkerHitRate;
    return Math.max(g, Math.min(moved, inRows));
  }

  /** A grouping key traced to its base-table origin: the table and the column ordinal its value comes
   * from. {@code derived}: the value is an expression of the column rather than the column itself. */
  private static final class Origin {
    final RelOptTable table;
    final int ordinal;
    final boolean derived;

    Origin(RelOptTable table, int ordinal, boolean derived) {
      this.table = table;
      this.ordinal = ordinal;
      this.derived = derived;
    }
  }

  /**
   * Traces an output column down to the table scan it comes from — through subsets, projections,
   * calcs, filters, exchanges, sorts and either side of a join — or returns null when it cannot be
   * traced to a single input column.
   */
  private static @Nullable Origin traceOrigin(RelNode rel, int col, boolean derived) {
    while (true) {
      if (rel instanceof RelSubset) {
        RelNode best = ((RelSubset) rel).getBestOrOriginal();
        // A subset with neither a best nor an original rel cannot be traced.
        if (best == null) {
          return null;
        }
        rel = best;
        continue;
      }
      if (rel instanceof TableScan) {
        return new Origin(rel.getTable(), col, derived);
      }
      if (rel instanceof Project || rel instanceof Calc) {
        RexNode expr;
        if (rel instanceof Project) {
          List<RexNode> projects = ((Project) rel).getProjects();
          if (col >= projects.size()) {
            return null;
          }
          expr = projects.get(col);
        } else {
          RexProgram prog = ((Calc) rel).getProgram();
          if (col >= prog.getProjectList().size()) {
            return null;
          }
          // Project-list entries may be local refs, so they are expanded to expressions over the
          // input before their columns are read.
          expr = prog.expandLocalRef(prog.getProjectList().get(col));
        }
        if (expr instanceof RexInputRef) {
          col = ((RexInputRef) expr).getIndex();
        } else {
          // An expression of exactly one input column traces through it as a derived value.
          ImmutableBitSet refs = RelOptUtil.InputFinder.bits(expr);
          // A constant (no refs) or an expression over several columns cannot be traced to one
          // origin.
          if (refs.cardinality() != 1) {
            return null;
          }
          col = refs.nextSetBit(0);
          derived = true;
        }
        rel = ((SingleRel) rel).getInput();
        continue;
      }
      // These operators keep column positions unchanged.
      if (rel instanceof Filter || rel instanceof Exchange || rel instanceof Sort) {
        rel = ((SingleRel) rel).getInput();
        continue;
      }
      if (rel instanceof Join) {
        Join join = (Join) rel;
        int leftCount = join.getLeft().getRowType().getFieldCount();
        // A join's output lists the left fields first, then the right ones shifted by leftCount.
        if (col < leftCount) {
          rel = join.getLeft();
          continue;
        }
        col -= leftCount;
        rel = join.getRight();
        continue;
      }
      return null;
    }
  }

  /**
   * Functional-dependence group-key reduction: when two or more group columns come from the same
   * base table and one of them is, underived, a key of that table, the other columns from that
   * table are dropped from the key.
   * @return the reduced group key when any column was dropped, else null
   */
  private @Nullable ImmutableBitSet fdReducedKey() {
    java.util.List<Integer> keyCols = getGroupSet().asList();
    if (keyCols.size() < 2) {
      return null;
    }
    java.util.Map<RelOptTable, java.util.List<int[]>> byTable = new java.util.LinkedHashMap<>();
    java.util.Map<Integer, Origin> originOf = new java.util.HashMap<>();
    for (int c : keyCols) {
      Origin o = traceOrigin(getInput(), c, false);
      // Untraceable group columns are left out of the reduction and always stay in the key.
      if (o != null && o.table != null) {
        originOf.put(c, o);
        byTable.computeIfAbsent(o.table, t -> new java.util.ArrayList<>()).add(new int[] {c, o.ordinal});
      }
    }
    ImmutableBitSet.Builder reduced = ImmutableBitSet.builder();
    reduced.addAll(getGroupSet());
    boolean dropped = false;
    for (java.util.Map.Entry<RelOptTable, java.util.List<int[]>> e : byTable.entrySet()) {
      // A table that supplies only one group column has nothing to drop.
      if (e.getValue().size() < 2) {
        continue;
      }
      // Anchor: the first underived column whose ordinal is a key of the table.
      int anchor = -1;
      for (int[] colAndOrd : e.getValue()) {
        Origin o = originOf.get(colAndOrd[0]);
        // A derived column cannot anchor, because an expression of a key column need not be unique
        // itself.
        if (!o.derived && e.getKey().isKey(ImmutableBitSet.of(colAndOrd[1]))) {
          anchor = colAndOrd[0];
          break;
        }
      }
      // Example: grouping by emp.id and emp.name, where id is a key of emp, reduces the key to id
      // alone.
      if (anchor >= 0) {
        for (int[] colAndOrd : e.getValue()) {
          if (colAndOrd[0] != anchor) {
            reduced.clear(colAndOrd[0]);
            dropped = true;
          }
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
    // PD appears in the plan text only for a partial-distinct pass.
    pw.itemIf("PD:", partialDistinct, partialDistinct);
    return pw;
  }

}
