package org.apache.calcite.rel.logical;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.TalrotixPlannerContext;
import com.talrotix.planner.TalrotixTable;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.DeriveMode;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.plan.volcano.RelSubset;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.TalrotixRel;
import org.apache.calcite.rel.TalrotixRelShuttle;
import org.apache.calcite.rel.PhysicalNode;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.physical.TalrotixLeafDistribution;
import org.apache.calcite.rel.physical.ShardingTrait;
import org.apache.calcite.rel.physical.ShardingTraitDef;
import org.apache.calcite.rel.rules.TalrotixJoinUtils;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rel.rules.WindowPartitionColocation;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexOver;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.util.Pair;

public class TalrotixProject extends Project implements TalrotixRel, PhysicalNode {

  // Relational-Distribution Context
  public TalrotixRelDistributionContext relDistCtxt;
  public boolean virtualProject;

  public TalrotixProject(RelOptCluster cluster, RelTraitSet traitSet, RelNode input,
                         List<? extends RexNode> projects, RelDataType rowType) {
    super(cluster, traitSet, input, projects, rowType);
    assert getConvention() instanceof TalrotixConvention;
    // Initialize Relational Distribution Context
    this.relDistCtxt = new TalrotixRelDistributionContext(false, false, new ArrayList<>());
    this.virtualProject = false;

    RelNode r = getInput();
    // A HEP vertex is unwrapped so the Join/Filter check sees the real input. A volcano RelSubset
    // is not unwrapped and never makes the projection virtual.
    if (r instanceof HepRelVertex) {
      HepRelVertex inputVertex = (HepRelVertex) r;
      r = inputVertex.getCurrentRel();
    }

    // The projection is virtual only over a Join or Filter, with no OVER and no SSQ in its
    // expressions.
    if ((r instanceof Join || r instanceof Filter) &&
        (getProjects() != null &&
        !RexOver.containsOver(getProjects(), null) &&
        !TalrotixJoinUtils.containsSSQ(getProjects()))) {
      this.virtualProject = true;
    }
  }

  public TalrotixProject copy(RelTraitSet traitSet, RelNode input, List<RexNode> projects,
                              RelDataType rowType) {
    TalrotixProject newProj = new TalrotixProject(getCluster(), traitSet, input, projects, rowType);
    // The copy shares this node's relDistCtxt instance. It also keeps this node's virtualProject,
    // replacing the value the constructor derived from the new input.
    newProj.relDistCtxt = this.relDistCtxt;
    newProj.virtualProject = this.virtualProject;
    return newProj;
  }

  public Class<Object[]> getElementType() {
    return Object[].class;
  }

  public TalrotixRel accept(TalrotixRelShuttle shuttle) {
    return shuttle.visit(this);
  }


  /**
   * Under cascades planning, a column-selection-only projection costs only its CPU when
   * method-join costing is enabled. A projection with an OVER is charged for the input
   * movement the engine performs to place the window partitions.
   */
  public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
    RelOptCost c = super.computeSelfCost(planner, mq);
    // Outside cascades planning the base Project cost is used unchanged.
    if (c == null || !TalrotixLeafDistribution.cascadesOn(getCluster())) {
      return c;
    }
    if (isPlainColumnSelection() && methodJoinCostOn()) {
      // Row and I/O components are zeroed, so only the base CPU cost remains.
      return planner.getCostFactory().makeCost(0.0, c.getCpu(), 0.0);
    }
    // An OVER whose input the engine would re-reshard to the partition keys: price each reshard
    // as a fixed charge plus the movement cost of hashing the input on the required keys.
    if (RexOver.containsOver(getProjects(), null)) {
      // May be null, in which case only the colocation path can add cost.
      ShardingTrait inT = getInput().getTraitSet().getTrait(ShardingTraitDef.INSTANCE);
      if (WindowPartitionColocation.isEnabled(getCluster())) {
        int reshards = WindowPartitionColocation.engineReshards(this, inT);
        if (reshards > 0) {
          List<Integer> keys = WindowPartitionColocation.requiredKeys(this);
          Double w = mq.getAverageRowSize(getInput());
          // Falls back to 4 bytes per field when the average row size is unknown or not positive.
          // Example: 5 fields give 20 bytes per row.
          double bpr = (w != null && w > 0) ? w
              : getInput().getRowType().getFieldCount() * 4d;
          // Each reshard costs the exchange floor plus the movement cost of hashing the input on the
          // required keys. Null keys are priced as a hash on column 0.
          double move = TalrotixExchange.MATERIALIZATION_FLOOR + TalrotixExchange.movementCost(
              ShardingTrait.hash(keys != null ? keys : ImmutableList.of(0)),
              mq.getRowCount(getInput()), bpr,
              (TalrotixPlannerContext) getCluster().getPlanner().getContext());
          return c.plus(planner.getCostFactory().makeCost(reshards * move, 0, 0));
        }
      }
      // BROADCAST input: price the rows as moved to every other shard.
      if (inT != null && inT.getType() == ShardingTrait.Type.BROADCAST) {
        int numShards = ((TalrotixPlannerContext) getCluster().getPlanner().getContext())
            .getPlannerSettings().getNumShards();
        // Rows are charged once per other shard, and at least once. Example: 4 shards and 1000
        // rows give 3000, and a single shard gives 1000.
        double moveCost = Math.max(1, numShards - 1) * mq.getRowCount(this);
        return c.plus(planner.getCostFactory().makeCost(moveCost, 0, 0));
      }
      return c;
    }
    return c;
  }

  /** @return true if every projected expression is a bare column reference (a pure column picker). */
  private boolean isPlainColumnSelection() {
    // An empty projection list counts as a plain column selection.
    for (RexNode e : getProjects()) {
      if (!(e instanceof RexInputRef)) {
        return false;
      }
    }
    return true;
  }

  private boolean methodJoinCostOn() {
    return getCluster().getPlanner().getContext() instanceof TalrotixPlannerContext
        && ((TalrotixPlannerContext) getCluster().getPlanner().getContext())
            .getPlannerSettings().isCascadesMethodJoinCost();
  }

  /**
   * @return true if any projection computes or references the synthetic KI_RECORD_ID column.
   * Such a Project cannot push placement requirements through unchanged.
   */
  private boolean computesRecordId() {
    for (RexNode expr : getProjects()) {
      // Matching is textual on the expression's string form, ignoring case. Any expression whose
      // text contains the name counts.
      if (expr.toString().toUpperCase().contains("KI_RECORD_ID")) {
        return true;
      }
    }
    return false;
  }

  /** @return the (arg0, arg1) input-ref indices of an {@code NVL(in[i], in[j])}, or null. */
  private static int[] nvlArgs(RexNode expr) {
    if (expr instanceof RexCall && ((RexCall) expr).getOperator().getKind() == SqlKind.NVL) {
      List<RexNode> ops = ((RexCall) expr).getOperands();
      if (ops.size() == 2
          && ops.get(0) instanceof RexInputRef
          && ops.get(1) instanceof RexInputRef) {
        return new int[] { ((RexInputRef) ops.get(0)).getIndex(),
            ((RexInputRef) ops.get(1)).getIndex() };
      }
    }
    return null;
  }

  /** @return true if {@code args} is an NVL over exactly the (ordered or swapped) trait pair. */
  private static boolean nvlMatchesPair(int[] args, List<Integer> keys) {
    // The match ignores argument order and requires exactly two keys.
    return args != null && keys.size() == 2
        && ((args[0] == keys.get(0) && args[1] == keys.get(1))
            || (args[0] == keys.get(1) && args[1] == keys.get(0)));
  }

  /**
   * <p>
   * Push a required sharding through this projection, remapping HASH-key indices from the
   * projection-output space to its input space. A key computed as {@code NVL(a, b)} is remapped
   * to {@code a} only when a and b are in the same shard-key group of the underlying scan; any
   * other computed key stops the push. Non-HASH traits are passed through unchanged.
   */
  public Pair<RelTraitSet, List<RelTraitSet>> passThroughTraits(RelTraitSet required) {
    ShardingTrait req = required.getTrait(ShardingTraitDef.INSTANCE);
    if (req == null) {
      return null;
    }
    // Placement involving KI_RECORD_ID is not pushed below this projection
    if (computesRecordId()) {
      return null;
    }
    // Every required NVL key must be a bare column reference. The input pair is built from the
    // first two mapped keys.
    if (req.getType() == ShardingTrait.Type.HASH_NVL) {
      // The required NVL pair on the output maps to the same NVL pair on the input columns.
      List<Integer> inPair = new java.util.ArrayList<>();
      for (int outIdx : req.getKeys()) {
        RexNode p = getProjects().get(outIdx);
        if (!(p instanceof RexInputRef)) {
          return null;
        }
        inPair.add(((RexInputRef) p).getIndex());
      }
      RelTraitSet inTraits = getInput().getTraitSet().replace(
          ShardingTrait.hashNvl(inPair.get(0), inPair.get(1)));
      return Pair.of(getTraitSet().replace(req), ImmutableList.of(inTraits));
    }
    // RANDOM, BROADCAST and other non-hash traits are required of the input as they stand.
    if (req.getType() != ShardingTrait.Type.HASH) {
      RelTraitSet inId = getInput().getTraitSet().replace(req);
      return Pair.of(getTraitSet().replace(req), ImmutableList.of(inId));
    }
    // Single-key HASH on an NVL projection: push the requirement down as the null-safe
    // HASH_NVL pair instead of remapping to one arg.
    if (req.getKeys().size() == 1) {
      int[] args = nvlArgs(getProjects().get(req.getKeys().get(0)));
      if (args != null) {
        RelTraitSet inTraits = getInput().getTraitSet().replace(
            ShardingTrait.hashNvl(args[0], args[1]));
        return Pair.of(getTraitSet().replace(req), ImmutableList.of(inTraits));
      }
    }
    // Remap: required row index in projection output -> input index of that column.
    // Bail out when a key is computed by an expression whose hash cannot be shown equal to
    // the hash of an input column.
    List<Integer> inKeys = new java.util.ArrayList<>();
    for (int outIdx : req.getKeys()) {
      RexNode p = getProjects().get(outIdx);
      if (p instanceof RexInputRef) {
        inKeys.add(((RexInputRef) p).getIndex());
      } else {
        int[] args = nvlArgs(p);
        // Inside a multi-key HASH, an NVL key is remapped to its first argument only when both
        // arguments are in the same shard-key group.
        if (args != null && nvlArgsClassEquivalent(args[0], args[1])) {
          inKeys.add(args[0]);
        } else {
          return null;
        }
      }
    }
    // With a window OVER, the required keys must be in strictly increasing output positions.
    if (RexOver.containsOver(getProjects(), null)) {
      for (int i = 1; i < req.getKeys().size(); i++) {
        if (req.getKeys().get(i) <= req.getKeys().get(i - 1)) {
          return null;
        }
      }
    }
    RelTraitSet inTraits = getInput().getTraitSet().replace(req.withKeys(inKeys));
    RelTraitSet delivered = getTraitSet().replace(req);
    return Pair.of(delivered, ImmutableList.of(inTraits));
  }

  /**
   * <p>
   * NVL(a,b) is treated as equivalent to a plain {@code hash(a)} only when a and b sit at the
   * same position of the scan's distribution keys or of one of its ordered shard-key sets.
   *
   * @return true if input columns a and b are in the same ordered shard-key group of the scan
   */
  private boolean nvlArgsClassEquivalent(int a, int b) {
    RelNode in = getInput();
    // Unwraps at most 8 nested RelSubset layers. A null best-or-original gives false, and a chain
    // still ending in a RelSubset fails the scan check below and also gives false.
    for (int i = 0; i < 8 && in instanceof RelSubset; i++) {
      in = ((RelSubset) in).getBestOrOriginal();
      if (in == null) {
        return false;
      }
    }
    if (!(in instanceof TalrotixTableScan)) {
      return false;
    }
    TalrotixTableScan scan = (TalrotixTableScan) in;
    TalrotixTable kt = scan.getTable().unwrap(TalrotixTable.class);
    if (kt == null || kt.getDistrKeys() == null || kt.getOrderedShardKeySets() == null) {
      return false;
    }
    // a and b index the scan's projected columns. Positions past its end give false.
    if (a >= scan.getProjects().size() || b >= scan.getProjects().size()) {
      return false;
    }
    int tableA = scan.getProjects().get(a);
    int tableB = scan.getProjects().get(b);
    // a and b count as equivalent when, at one key position k, each column is either the k-th
    // distribution key or the k-th column of some ordered shard-key set. Sets whose length differs
    // from the distribution keys are skipped.
    for (int k = 0; k < kt.getDistrKeys().size(); k++) {
      boolean hasA = tableA == kt.getDistrKeys().get(k);
      boolean hasB = tableB == kt.getDistrKeys().get(k);
      for (List<Integer> set : kt.getOrderedShardKeySets()) {
        if (set.size() != kt.getDistrKeys().size()) {
          continue;
        }
        hasA |= (set.get(k) == tableA);
        hasB |= (set.get(k) == tableB);
      }
      if (hasA && hasB) {
        return true;
      }
    }
    return false;
  }

  /**
   * <p>
   * Derive the placement this projection delivers from the placement its child delivers.
   *
   * <ul>
   *   <li>Child delivers NVL: if a projection output computes exactly
   *       {@code NVL(in_a, in_b)}, deliver {@code hash([out])}; else if both inputs survive as
   *       column references, deliver the NVL trait on their output positions; else RANDOM.</li>
   *   <li>Child delivers plain {@code HASH}: remap the key indices from the input space to the
   *       projection-output space when every key survives as an un-transformed column reference
   *       and the picks stay in increasing order; otherwise RANDOM.</li>
   *   <li>Any other child placement is delivered unchanged.</li>
   * </ul>
   */
  public Pair<RelTraitSet, List<RelTraitSet>> deriveTraits(RelTraitSet childTraits, int childOrdinal) {
    ShardingTrait cd = childTraits.getTrait(ShardingTraitDef.INSTANCE);
    if (cd == null) {
      return null;
    }
    // placement over KI_RECORD_ID is bogus; only the scan may deliver it.
    if (computesRecordId()
        && !cd.equals(TalrotixJoinUtils.recordIdSourceSharding(getInput()))) {
      return null;
    }
    // An OVER the engine would re-reshard: ask the child for the window partition placement.
    Pair<RelTraitSet, List<RelTraitSet>> colocated = deriveWindowColocation(childTraits, cd);
    if (colocated != null) {
      return colocated;
    }
    if (cd.getType() == ShardingTrait.Type.HASH_NVL) {
      List<RexNode> projects = getProjects();
      for (int j = 0; j < projects.size(); j++) {
        // The first output that computes NVL over the child's pair wins and becomes a single-key
        // hash.
        if (nvlMatchesPair(nvlArgs(projects.get(j)), cd.getKeys())) {
          return Pair.of(getTraitSet().replace(ShardingTrait.hash(ImmutableList.of(j))),
              ImmutableList.of(childTraits));
        }
      }
      // If both NVL args are still visible, remap them to the pair of projection outputs.
      List<Integer> outPair = new java.util.ArrayList<>();
      for (int inKey : cd.getKeys()) {
        for (int j = 0; j < projects.size(); j++) {
          RexNode p = projects.get(j);
          if (p instanceof RexInputRef && ((RexInputRef) p).getIndex() == inKey) {
            outPair.add(j);
            break;
          }
        }
      }
      // Fewer than two means at least one NVL argument is not projected as a bare column.
      if (outPair.size() == 2) {
        return Pair.of(getTraitSet().replace(
            ShardingTrait.hashNvl(outPair.get(0), outPair.get(1))),
            ImmutableList.of(childTraits));
      }
      // the input pair is no longer visible in the projection output: a plain hash on a
      // surviving arg is not the NVL placement, so deliver RANDOM
      return Pair.of(getTraitSet().replace(ShardingTrait.RANDOM), ImmutableList.of(childTraits));
    }
    if (cd.getType() != ShardingTrait.Type.HASH) {
      RelTraitSet delivered = getTraitSet().replace(cd);
      return Pair.of(delivered, ImmutableList.of(childTraits));
    }
    // remap: input key index -> projection output position carrying that column unchanged
    List<RexNode> projects = getProjects();
    List<Integer> outKeys = new java.util.ArrayList<>();
    int prevIdx = -1;
    for (int inKey : cd.getKeys()) {
      int outIdx = -1;
      for (int j = 0; j < projects.size(); j++) {
        RexNode p = projects.get(j);
        if (p instanceof RexInputRef && ((RexInputRef) p).getIndex() == inKey) {
          outIdx = j;
          break;
        }
      }
      // Output positions must keep the child's key order. Example: keys [3,1] with projects
      // [$1,$3] map to outputs 1 then 0, so the result is RANDOM. A column referenced more than
      // once maps to its first output position.
      if (outIdx < 0 || outIdx <= prevIdx) {
        return Pair.of(getTraitSet().replace(ShardingTrait.RANDOM), ImmutableList.of(childTraits));
      }
      prevIdx = outIdx;
      outKeys.add(outIdx);
    }
    RelTraitSet delivered = getTraitSet().replace(ShardingTrait.hash(outKeys));
    return Pair.of(delivered, ImmutableList.of(childTraits));
  }

  /**
   * When the engine would re-reshard the child's HASH or RANDOM placement for this projection's
   * OVER, require the child to be hashed on the window partition keys instead and deliver the
   * matching output placement. Returns null when not applicable: disabled, no OVER, no engine
   * reshard, unmappable partition keys, or the child already delivers the wanted placement.
   */
  private Pair<RelTraitSet, List<RelTraitSet>> deriveWindowColocation(RelTraitSet childTraits,
      ShardingTrait cd) {
    // Window colocation applies only to HASH or RANDOM child placement.
    if (cd.getType() != ShardingTrait.Type.HASH && cd.getType() != ShardingTrait.Type.RANDOM) {
      return null;
    }
    if (!WindowPartitionColocation.isEnabled(getCluster())
        || !RexOver.containsOver(getProjects(), null)) {
      return null;
    }
    if (WindowPartitionColocation.engineReshards(this, cd) == 0) {
      return null; // delivered placement already colocates: default derives suffice
    }
    List<Integer> keys = WindowPartitionColocation.windowKeys(this);
    if (keys == null) {
      return null; // unmappable to this input: fall back to plain pass-through/exchange
    }
    ShardingTrait want = ShardingTrait.hash(keys); // partition-key columns of this input
    // If the child already delivers the wanted hash, this returns null so the ordinary derive
    // rules apply.
    if (want.equals(cd)) {
      return null;
    }
    return Pair.of(getTraitSet().replace(outputPlacement(keys)),
        ImmutableList.of(childTraits.replace(want)));
  }

  /** This node's partition OUTPUT placement for input partition-key columns {@code inKeys}. */
  private ShardingTrait outputPlacement(List<Integer> inKeys) {
    List<Integer> outKeys = new java.util.ArrayList<>();
    int prevIdx = -1;
    for (int inKey : inKeys) {
      int outIdx = -1;
      for (int j = 0; j < getProjects().size(); j++) {
        RexNode p = getProjects().get(j);
        if (p instanceof RexInputRef && ((RexInputRef) p).getIndex() == inKey) {
          outIdx = j;
          break;
        }
      }
      // Same order rule as in deriveTraits: a missing or out-of-order partition key yields RANDOM.
      if (outIdx < 0 || outIdx <= prevIdx) {
        return ShardingTrait.RANDOM;
      }
      prevIdx = outIdx;
      outKeys.add(outIdx);
    }
    return ShardingTrait.hash(outKeys);
  }

  public DeriveMode getDeriveMode() {
    return DeriveMode.BOTH;
  }

}
