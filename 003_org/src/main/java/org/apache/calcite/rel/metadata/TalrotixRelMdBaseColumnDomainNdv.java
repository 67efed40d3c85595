package org.apache.calcite.rel.metadata;

import com.talrotix.planner.catalog.ColumnStat;
import com.talrotix.planner.catalog.TalrotixTable;
import com.talrotix.planner.catalog.StatsCandidateRecorder;

import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.plan.volcano.RelSubset;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.Exchange;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.rules.TalrotixMultiJoin;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLocalRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.TalrotixMethod;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Talrotix version of base-column NDV (number of distinct values) metadata handler
 * 
 * Traces a (row type index of the top operator) back through to the base scan column's
 * domain NDV. Stat sources, in order:
 *
 *   1. catalog: {@link TalrotixTable#getColumnStats()}
 *   2. declared-key: if the scan's (column) set is a unique/primary key per
 *      {@link RelMetadataQuery#areColumnsUnique}, NDV = row count
 *   3. observation: nothing available — call noteStatsCandidate to record
 *      the column as a stats candidate
 *
 * Pass-through rel kinds (project/calc/filter/join/multi-join/exchange) follow the index. 
 * Anything else (e.g. aggregate, set ops, VALUES) returns null (unknown)
 */
public class TalrotixRelMdBaseColumnDomainNdv
    implements MetadataHandler<TalrotixRelMetadataProvider.BaseColumnDomainNdv> {

  /**
   * The registered rel metadata source for this handler
   */
  public static final RelMetadataProvider SOURCE =
      ReflectiveRelMetadataProvider.reflectiveSource(
          TalrotixMethod.BASE_COLUMN_DOMAIN_NDV.method(),
          new TalrotixRelMdBaseColumnDomainNdv());

  /**
   * Gets the metadata definition
   * @return MetadataDef
   */
  @Override
  public MetadataDef<TalrotixRelMetadataProvider.BaseColumnDomainNdv> getDef() {
    return TalrotixRelMetadataProvider.BaseColumnDomainNdv.DEF;
  }

  /**
   * Helper method to call back statistic finder method
   * @param rel Relational expression
   * @param mq Relational metadata query instance
   * @param column Column of interest
   * @return Base domain NDV
   */
  private static @Nullable Double recurse(RelNode rel, RelMetadataQuery mq,
      int column) {
    // Require a TalrotixRelMetadataQuery
    if (mq instanceof TalrotixRelMetadataQuery) {
		// Only a TalrotixRelMetadataQuery can answer this; any other query gives null (unknown).
		return ((TalrotixRelMetadataQuery) mq).getBaseColumnDomainNdv(rel, column);
	}

    return null;
  }

  /**
   * Method to determine base domain NDV for a table scan
   * @param scan Table scan relational expression
   * @param mq Relational metadata query instance
   * @param column Column of interest
   * @return Base domain NDV
   */
  public @Nullable Double getBaseColumnDomainNdv(TableScan scan,
      RelMetadataQuery mq, int column) {
    // An out-of-range index returns null right away and records no stats candidate.
    if (column < 0 || column >= scan.getRowType().getFieldCount()) {
		return null;
	}

    final org.apache.calcite.plan.RelOptTable table = scan.getTable();
    // This is null for tables that are not Talrotix tables; then only the uniqueness source can
    // answer.
    final TalrotixTable kt = table.unwrap(TalrotixTable.class);
    
    // Source 1: catalog column stats
    if (kt != null && kt.getColumnStats() != null) {
      String name = scan.getRowType().getFieldNames().get(column);
      ColumnStat cs = kt.getColumnStats().get(name);
      // A missing or non-positive distinct count counts as no stat, and the code falls through to
      // the uniqueness check.
      if (cs != null && cs.getUniqueVals() != null && cs.getUniqueVals() > 0) {
    	  
    	  // A catalog hit still records the column as a candidate, with the same reason as the
    	  // no-stat path.
    	  kt.noteStatsCandidate(name, StatsCandidateRecorder.Reason.JOIN_KEY_NDV);
        return cs.getUniqueVals();
      }
    }

    // Source 2: if the column set is a unique key, NDV = row count
    try {
      // A null (unknown) result is treated as not unique.
      Boolean unique = mq.areColumnsUnique(scan, ImmutableBitSet.of(column));
      if (Boolean.TRUE.equals(unique)) {
        Double rc = mq.getRowCount(scan);
        // A null or zero row count is not returned as an NDV.
        if (rc != null && rc > 0) {
			return rc;
		}
      }
    } catch (Exception ignore) {
      // fall through to observation
    }

    // Source 3: record as a stats candidate
    if (kt != null) {
      // Reached only when neither catalog stats nor uniqueness gave a value.
      kt.noteStatsCandidate(scan.getRowType().getFieldNames().get(column),
          StatsCandidateRecorder.Reason.JOIN_KEY_NDV);
    }
    return null;
  }

  /**
   * Method to determine base domain NDV for a Project relational expression
   * @param rel Project relational expression
   * @param mq Relational metadata query instance
   * @param column Column of interest
   * @return Base domain NDV
   */
  public @Nullable Double getBaseColumnDomainNdv(Project rel, RelMetadataQuery mq,
      int column) {
    // Checking the bounds first keeps get() from throwing on a bad index.
    if (column < 0 || column >= rel.getProjects().size()) {
		return null;
	}

    org.apache.calcite.rex.RexNode proj = rel.getProjects().get(column);
    // Only follow simple pass-through projections (RexInputRef). Computed
    // expressions (casts, arithmetic, functions) are not followed.
    if (!(proj instanceof RexInputRef)) {
		return null;
	}
    // For projects [$2, $0 + 1], column 0 follows input column 2 and column 1 returns null.
    return recurse(rel.getInput(), mq, ((RexInputRef) proj).getIndex());
  }

  /**
   * Method to determine base domain NDV for a Calc relational expression
   * @param rel Calc relational expression
   * @param mq Relational metadata query instance
   * @param column Column of interest
   * @return Base domain NDV
   */
  public @Nullable Double getBaseColumnDomainNdv(Calc rel, RelMetadataQuery mq,
      int column) {
    if (column < 0 || column >= rel.getProgram().getProjectList().size()) {
		return null;
	}

    // Local refs are expanded through the program's expression list so that a projected input ref
    // reached via a local ref is still followed.
    org.apache.calcite.rex.RexNode projExpr = rel.getProgram().expandLocalRef(
        rel.getProgram().getProjectList().get(column));
    if (!(projExpr instanceof RexInputRef)) {
		return null;
	}
    return recurse(rel.getInput(), mq, ((RexInputRef) projExpr).getIndex());
  }

  /**
   * Method to determine base domain NDV for a Filter relational expression
   * @param rel Filter relational expression
   * @param mq Relational metadata query instance
   * @param column Column of interest
   * @return Base domain NDV
   */
  public @Nullable Double getBaseColumnDomainNdv(Filter rel, RelMetadataQuery mq,
      int column) {
    // Filters keep the column index — rows may be removed but the column
    // traces back to the same base column.
    return recurse(rel.getInput(), mq, column);
  }

  /**
   * Method to determine base domain NDV for an Exchange relational expression
   * @param rel Exchange relational expression
   * @param mq Relational metadata query instance
   * @param column Column of interest
   * @return Base domain NDV
   */
  public @Nullable Double getBaseColumnDomainNdv(Exchange rel, RelMetadataQuery mq,
      int column) {
    // An exchange only moves rows between nodes, so column positions are unchanged.
    return recurse(rel.getInput(), mq, column);
  }

  /**
   * Method to determine base domain NDV for a Join relational expression
   * @param rel Join relational expression
   * @param mq Relational metadata query instance
   * @param column Column of interest
   * @return Base domain NDV
   */
  public @Nullable Double getBaseColumnDomainNdv(Join rel, RelMetadataQuery mq,
      int column) {

    // Join output is the left fields followed by the right fields. With 3 left fields, column 4
    // maps to right column 1.
    int leftCount = rel.getLeft().getRowType().getFieldCount();
    if (column < leftCount) {
		return recurse(rel.getLeft(), mq, column);
	}
    int rightIdx = column - leftCount;
    // An index past both sides returns null.
    if (rightIdx >= 0 && rightIdx < rel.getRight().getRowType().getFieldCount()) {
		return recurse(rel.getRight(), mq, rightIdx);
	}
    return null;
  }

  /**
   * Method to determine base domain NDV for a TalrotixMultiJoin relational expression
   * @param rel TalrotixMultiJoin relational expression
   * @param mq Relational metadata query instance
   * @param column Column of interest
   * @return Base domain NDV
   */
  public @Nullable Double getBaseColumnDomainNdv(TalrotixMultiJoin rel,
      RelMetadataQuery mq, int column) {
	Double value = null;
    int idx = column;
    // Inputs are walked in order, taking each one's field count off the index. With field counts
    // 2, 3, 4, column 6 maps to 4, then to column 1 of the third input. An index past all inputs
    // leaves the value null.
    for (RelNode input : rel.getInputs()) {
      int fc = input.getRowType().getFieldCount();
      if (idx < fc) {
        value = recurse(input, mq, idx);
        break;
      }
      idx -= fc;
    }
    return value;
  }

  /**
   * Method to determine base domain NDV for a HepRelVertex
   * @param rel HepRelVertex to process
   * @param mq Relational metadata query instance
   * @param column Column of interest
   * @return Base domain NDV
   */
  public @Nullable Double getBaseColumnDomainNdv(HepRelVertex rel,
      RelMetadataQuery mq, int column) {
    // A Hep vertex is a wrapper, so the lookup goes to its current rel.
    return recurse(rel.getCurrentRel(), mq, column);
  }

  /**
   * Method to determine base domain NDV for a RelSubset (Volcano optimizer)
   * @param rel RelSubset to process
   * @param mq Relational metadata query instance
   * @param column Column of interest
   * @return Base domain NDV
   */
  public @Nullable Double getBaseColumnDomainNdv(RelSubset rel,
      RelMetadataQuery mq, int column) {
    RelNode orig = rel.getOriginal();
    // A subset with no original rel has nothing to trace.
    if (orig == null) {
		return null;
	}
    try {
      return recurse(orig, mq, column);
    } catch (CyclicMetadataException e) {
      return null;
    }
  }

  /**
   * Method to determine base domain NDV for a relational expression
   * @param rel Relational expression to process
   * @param mq Relational metadata query instance
   * @param column Column of interest
   * @return Base domain NDV
   */
  public @Nullable Double getBaseColumnDomainNdv(RelNode rel, RelMetadataQuery mq,
      int column) {
    // Catch-all: unknown mapping to base column (VALUES, aggregate,
    // set ops, etc.). Return null.
    return null;
  }
}
