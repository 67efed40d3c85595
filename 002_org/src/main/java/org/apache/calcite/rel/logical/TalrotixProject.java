package org.apache.calcite.rel.logical;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.TalrotixRel;
import org.apache.calcite.rel.TalrotixRelShuttle;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.rules.TalrotixJoinUtils;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexOver;

/*
 * The TalrotixProject class.
 * <li> This class contains logical information for Projects.
 */
public class TalrotixProject extends Project implements TalrotixRel {

    public TalrotixRelDistributionContext relDistCtxt;

    // Set when the input is a join or filter and the projection has no window functions or scalar sub-queries
    public boolean virtualProject;

    /*
     * The constructor for TalrotixProject
     */
    public TalrotixProject(RelOptCluster cluster, RelTraitSet traitSet, RelNode input, List<? extends RexNode> projects,
            RelDataType rowType) {
        super(cluster, traitSet, input, projects, rowType);
        assert getConvention() instanceof TalrotixConvention;
        this.relDistCtxt = new TalrotixRelDistributionContext(false, false, new ArrayList<>());
        this.virtualProject = false;

        RelNode inputNode = getInput();
        if (inputNode instanceof HepRelVertex) {
            HepRelVertex hepRelVertex = (HepRelVertex) inputNode;
            inputNode = hepRelVertex.getCurrentRel();
        }
        if (inputNode instanceof Join || inputNode instanceof Filter) {
            if (getProjects() != null) {
                // No window function in projection
	        if (! RexOver.containsOver(getProjects(), null)) {
                    // No correlated/scalar sub-query execution in projection
                    if (!TalrotixJoinUtils.containsSSQ(getProjects())) {
                        this.virtualProject = true;
                    }
                }
            }
        }
    }

    /*
     * Creates of new TalrotixProject for given traits.
     */
    @Override
    public TalrotixProject copy(RelTraitSet traitSet, RelNode input, List<RexNode> projects, RelDataType rowType) {
        TalrotixProject newProj = new TalrotixProject(getCluster(), traitSet, input, projects, rowType);
        newProj.relDistCtxt = this.relDistCtxt;
        newProj.virtualProject = this.virtualProject;
        return newProj;
    }

    /*
     *   Get the element type.
     */
    public Class<Object[]> getElementType() {
        return Object[].class;
    }

    /*
     * Accept function definition
     */
    @Override
    public TalrotixRel accept(TalrotixRelShuttle shuttle) {
        return shuttle.visit(this);
    }
}
