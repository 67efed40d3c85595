/*
 * Declares one visit overload per Talrotix logical and physical operator, each returning the node
 * to use in the visited one's place, so an operator's accept can dispatch to its own overload. The
 * TalrotixRel overload takes any other Talrotix relation.
 */
package org.apache.calcite.rel;

import org.apache.calcite.rel.logical.TalrotixAggregate;
import org.apache.calcite.rel.logical.TalrotixFilter;
import org.apache.calcite.rel.logical.TalrotixJoin;
import org.apache.calcite.rel.logical.TalrotixProject;
import org.apache.calcite.rel.logical.TalrotixSort;
import org.apache.calcite.rel.logical.TalrotixTableFunctionScan;
import org.apache.calcite.rel.logical.TalrotixTableScan;
import org.apache.calcite.rel.logical.TalrotixUnion;
import org.apache.calcite.rel.logical.TalrotixValues;
import org.apache.calcite.rel.physical.TalrotixEquiJoin;
import org.apache.calcite.rel.physical.TalrotixPredicateJoin;

/**
 * Visits Talrotix logical and physical operators.
 */
public interface TalrotixRelShuttle extends RelShuttle {
    TalrotixRel visit(TalrotixAggregate aggregate);

    TalrotixRel visit(TalrotixFilter filter);

    TalrotixRel visit(TalrotixJoin join);

    TalrotixRel visit(TalrotixEquiJoin join);

    TalrotixRel visit(TalrotixPredicateJoin join);

    TalrotixRel visit(TalrotixProject project);

    TalrotixRel visit(TalrotixSort sort);

    TalrotixRel visit(TalrotixTableScan scan);

    TalrotixRel visit(TalrotixUnion union);

    TalrotixRel visit(TalrotixValues values);

    TalrotixRel visit(TalrotixTableFunctionScan scan);

    /**
     * Also the target for any Talrotix relation whose static type has no more specific overload.
     */
    TalrotixRel visit(TalrotixRel scan);
}
