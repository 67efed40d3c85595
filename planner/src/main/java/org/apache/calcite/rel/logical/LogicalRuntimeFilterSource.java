package org.apache.calcite.rel.logical;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.core.Spool;

/**
 * Represents a logical runtime filter source.
 * 
 * This is a lazy spooler that has been specialized to represent
 * a runtime filter source.  
 */
public class LogicalRuntimeFilterSource extends LogicalSpool {
  // Unique identifier represented by the filter source
  public final String tag;
  // Key consisting the filter
  public final int key;

  public LogicalRuntimeFilterSource(RelOptCluster cluster, RelTraitSet traitSet, RelNode input, String tag, int key) {
    // Read and write spool types are always LAZY, whatever the caller wants.
    super(cluster, traitSet, input, Spool.Type.LAZY, Spool.Type.LAZY);
    this.tag = tag;
    this.key = key;
  }

  /**
   * Creates a LogicalRuntimeFilterSource
   * @param input Input relational expression
   * @param tag Unique identifier represented by the filter source
   * @param key Key consisting the filter
   * @return LogicalRuntimeFilterSource object
   */
  public static LogicalRuntimeFilterSource create(RelNode input, String tag, int key) {
    // The spool is built only to obtain its trait set and is then dropped; the new node wraps the
    // original input directly.
    final LogicalSpool spool = LogicalSpool.create(input, Spool.Type.LAZY, Spool.Type.LAZY);
    return new LogicalRuntimeFilterSource(input.getCluster(), spool.getTraitSet(), input, tag, key);
  }

  /**
   * Creates a copy substitute for this class
   * @param traitSet {@link RelTraitSet} to be used in the substituted class
   * @param input Input relational expression
   * @param readType {@link Spool.Type} read type
   * @param writeType {@link Spool.Type} write type
   * @return Instance of LogicalRuntimeFilterSource
   */
  @Override
  protected Spool copy(RelTraitSet traitSet, RelNode input, Spool.Type readType, Spool.Type writeType) {
    // The read and write types passed in are ignored, so the copy stays LAZY/LAZY. Tag and key
    // carry over, and the cluster comes from the new input.
    return new LogicalRuntimeFilterSource(input.getCluster(), traitSet, input, tag, key);
  }

  /**
   * Adds this node's terms to the provided writer
   * @param pw Relational writer object
   * @return the relational writer
   */
  @Override 
  public RelWriter explainTerms(RelWriter pw) {
    // Tag and key are added to the explain terms, so they show in plan output.
    return super.explainTerms(pw)
        .item("runtimeFilter", tag)
        .item("key", key);
  }
}
