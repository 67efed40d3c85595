package org.apache.calcite.rel;

/**
 * Relational expression in Talrotix calling convention.
 */
public interface TalrotixRel extends RelNode {
    TalrotixRel accept(TalrotixRelShuttle shuttle);
}
