/*
 * Rewrites a Talrotix plan from the bottom up. Each visit hands its inputs back to this shuttle
 * through visitChild, and the parent is copied only when an input comes back as a different
 * instance, so unchanged subtrees keep their identity. Table scans and values have no inputs and
 * are returned as is. Subclasses override single overloads and call up to keep the descent going.
 */
package org.apache.calcite.rel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.rel.logical.TalrotixAggregate;
import org.apache.calcite.rel.logical.TalrotixFilter;
import org.apache.calcite.rel.logical.TalrotixIntersect;
import org.apache.calcite.rel.logical.TalrotixJoin;
import org.apache.calcite.rel.logical.TalrotixMinus;
import org.apache.calcite.rel.logical.TalrotixProject;
import org.apache.calcite.rel.logical.TalrotixSort;
import org.apache.calcite.rel.logical.TalrotixTableFunctionScan;
import org.apache.calcite.rel.logical.TalrotixTableScan;
import org.apache.calcite.rel.logical.TalrotixUnion;
import org.apache.calcite.rel.logical.TalrotixValues;
import org.apache.calcite.rel.physical.TalrotixEquiJoin;
import org.apache.calcite.rel.physical.TalrotixPredicateJoin;

/**
 * Implementation of {@link org.apache.calcite.rel.TalrotixRelShuttle}.
 */
public class TalrotixRelShuttleImpl extends RelShuttleImpl implements TalrotixRelShuttle {
    /**
     * Ancestors of the node being visited, with the direct parent on top.
     */
    protected final Deque<TalrotixRel> stack = new ArrayDeque<>();

    /**
     * Visits one input of a Talrotix relation.
     *
     * @param parent Talrotix relation owning the input
     * @param i ordinal of the input
     * @param child the input
     * @return the parent, or a copy of it with the visited input if that input changed
     */
    protected TalrotixRel visitChild(TalrotixRel parent, int i, TalrotixRel child) {
        // The push and the pop in finally keep the stack balanced even when visiting the child
        // throws.
        stack.push(parent);
        try {
            final TalrotixRel child2 = child.accept(this);
            // Equality is by identity: a child returned unchanged leaves the parent as it is.
            if (child2 == child) {
                return parent;
            }
            // Only slot i is replaced; the copy keeps the parent's traits and its other inputs.
            final List<RelNode> newInputs = new ArrayList<RelNode>(parent.getInputs());
            newInputs.set(i, child2);
            return (TalrotixRel) parent.copy(parent.getTraitSet(), newInputs);
        } finally {
            stack.pop();
        }
    }

    /**
     * Visits all inputs of a Talrotix relation.
     *
     * @param talrotixRel Talrotix relation
     * @return the relation, or a copy of it if any input changed
     */
    protected TalrotixRel visitChildren(TalrotixRel talrotixRel) {
        // Each pass may replace talrotixRel with a copy, so a later input is attached to the
        // updated parent; a join whose two inputs both change is copied twice.
        for (Ord<RelNode> input : Ord.zip(talrotixRel.getInputs())) {
            // Every input must be a TalrotixRel, or the cast throws ClassCastException.
            talrotixRel = visitChild(talrotixRel, input.i, (TalrotixRel) input.e);
        }
        return talrotixRel;
    }

    @Override
    public TalrotixRel visit(TalrotixAggregate aggregate) {
        return visitChild(aggregate, 0, (TalrotixRel) aggregate.getInput());
    }

    @Override
    public TalrotixRel visit(TalrotixTableScan scan) {
        return scan;
    }

    @Override
    public TalrotixRel visit(TalrotixValues values) {
        return values;
    }

    @Override
    public TalrotixRel visit(TalrotixFilter filter) {
        return visitChild(filter, 0, (TalrotixRel) filter.getInput());
    }

    @Override
    public TalrotixRel visit(TalrotixProject project) {
        return visitChild(project, 0, (TalrotixRel) project.getInput());
    }

    @Override
    public TalrotixRel visit(TalrotixJoin join) {
        return visitChildren(join);
    }

    @Override
    public TalrotixRel visit(TalrotixUnion union) {
        return visitChildren(union);
    }

    /**
     * This overload and the minus one are not in TalrotixRelShuttle, so they are chosen only when
     * the argument's static type is TalrotixIntersect or TalrotixMinus.
     */
    public TalrotixRel visit(TalrotixIntersect intersect) {
        return visitChildren(intersect);
    }

    public TalrotixRel visit(TalrotixMinus minus) {
        return visitChildren(minus);
    }

    @Override
    public TalrotixRel visit(TalrotixSort sort) {
        return visitChildren(sort);
    }

    @Override
    public TalrotixRel visit(TalrotixEquiJoin join) {
        return visitChildren(join);
    }

    @Override
    public TalrotixRel visit(TalrotixPredicateJoin join) {
        return visitChildren(join);
    }

    @Override
    public TalrotixRel visit(TalrotixTableFunctionScan scan) {
        // A scan with no inputs comes back unchanged.
        return visitChildren(scan);
    }

    @Override
    public TalrotixRel visit(TalrotixRel other) {
        return visitChildren(other);
    }
}
