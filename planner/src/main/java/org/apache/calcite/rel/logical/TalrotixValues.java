package org.apache.calcite.rel.logical;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.calcite.plan.DeriveMode;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.TalrotixRel;
import org.apache.calcite.rel.TalrotixRelShuttle;
import org.apache.calcite.rel.PhysicalNode;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Values;
import org.apache.calcite.rel.metadata.TalrotixRelMdDistributionContext;
import org.apache.calcite.rel.physical.TalrotixLeafDistribution;
import org.apache.calcite.rel.physical.ShardingTrait;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.util.Pair;

/**
 * Represents a value set of anonymous rows (VALUES clause). The implementation simply
 * extends the Calcite Values class with a broadcast distribution
 */
public class TalrotixValues extends Values implements TalrotixRel, PhysicalNode {

	/**
	 * Distribution context of this node
	 */
	public TalrotixRelDistributionContext relDistCtxt;
    /**
     * Constructor for this object
     * @param cluster Parent node's cluster
     * @param rowType Values' row types
     * @param tuples Values' tuple details
     * @param traitSet Trait set to be applied
     */
    public TalrotixValues(RelOptCluster cluster, RelDataType rowType,
                   ImmutableList<ImmutableList<RexLiteral>> tuples,
                   RelTraitSet traitSet) {
      // The distribution is always set to broadcast sharding on top of the caller's trait set, so
      // every node built here, copies included, is broadcast.
      super(cluster, rowType, tuples, TalrotixLeafDistribution.withSharding(cluster, traitSet, ShardingTrait.BROADCAST));
      // This runs after super so the metadata query sees a fully built node with its cluster and
      // traits in place.
      TalrotixRelDistributionContext relDistributionContext =TalrotixRelMdDistributionContext._getDistributionContext(this, this.getCluster().getMetadataQuery(), false);
      this.relDistCtxt=relDistributionContext;
    }

    /**
     * Creates a copy substitute node
     * @param traitSet {@link RelTraitSet} to be applied for the new object
     * @param inputs List of input nodes 
     */
    @Override 
    public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
      // A VALUES node is a leaf and takes no inputs.
      assert inputs.isEmpty();
      TalrotixValues node = new TalrotixValues(getCluster(), rowType, tuples, traitSet);
      // The copy keeps this node's distribution context in place of the one its constructor just
      // computed.
      node.relDistCtxt = this.relDistCtxt;
      return node;
    }

    public Class<Object[]> getElementType() {
        return Object[].class;
    }

	@Override
	public Pair<RelTraitSet, List<RelTraitSet>> passThroughTraits(RelTraitSet required) {
		// Null means this leaf offers no trait pass-through to inputs.
		return null;
	}

	@Override
	public Pair<RelTraitSet, List<RelTraitSet>> deriveTraits(RelTraitSet childTraits, int childId) {
		// Null means no traits are derived from children, since there are none.
		return null;
	}

	@Override
	public DeriveMode getDeriveMode() {
		return DeriveMode.LEFT_FIRST;
	}
	
	/**
	 * Shuttle visitor for this object
	 */
    @Override
    public TalrotixRel accept(TalrotixRelShuttle shuttle) {
        return shuttle.visit(this);
      }

}
