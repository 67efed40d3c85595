/*
 * Supplies row-count metadata by answering, for every relational expression, with the node's own
 * estimateRowCount result.
 */
package org.apache.calcite.rel.metadata;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.util.BuiltInMethod;

/**
 * TalrotixRelMdRowCount supplies a Talrotix-specific implementation of
 * the {@link BuiltInMetadata.RowCount} metadata type.
 */
public class TalrotixRelMdRowCount implements MetadataHandler<BuiltInMetadata.RowCount> {

  /**
   * Registered against the ROW_COUNT method, so the reflective provider sends row-count queries to
   * the single RelNode overload here.
   */
  public static final RelMetadataProvider SOURCE =
      ReflectiveRelMetadataProvider.reflectiveSource(BuiltInMethod.ROW_COUNT.method,
          new TalrotixRelMdRowCount());

  private TalrotixRelMdRowCount() {}

  //~ Methods ----------------------------------------------------------------

  @Override
  public MetadataDef<BuiltInMetadata.RowCount> getDef() {
    return BuiltInMetadata.RowCount.DEF;
  }

  Double getRowCount(RelNode rel, RelMetadataQuery mq) {
    return rel.estimateRowCount(mq);
  }
}
