/*
 * Rebuilds a plan with each HepRelVertex wrapper replaced by the node it currently holds. strip
 * unwraps any vertices at the root, then the shuttle walks down the tree and unwraps vertices it
 * meets as inputs.
 */
package com.talrotix.planner.rewrite;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;

public final class HepStripper {
    public static RelNode strip(RelNode rel) {
        if (rel instanceof HepRelVertex) {
            return strip(((HepRelVertex) rel).getCurrentRel());
        }
        return rel.accept(new StripHepShuttle());
    }

    private static class StripHepShuttle extends RelShuttleImpl {
        @Override
        public RelNode visit(RelNode rel) {
            if (rel instanceof HepRelVertex) {
                // A vertex may wrap another vertex, and recursing here unwraps every level.
                return visit(((HepRelVertex) rel).getCurrentRel());
            }
            return super.visit(rel);
        }

        @Override
        public RelNode visitChildren(RelNode rel) {
            List<RelNode> newInputs = new ArrayList<>();
            for (RelNode input : rel.getInputs()) {
                newInputs.add(input.accept(this));
            }
            // Unlike the default shuttle, this copies a node even when none of its inputs changed.
            return rel.copy(rel.getTraitSet(), newInputs);
        }
    }
}
