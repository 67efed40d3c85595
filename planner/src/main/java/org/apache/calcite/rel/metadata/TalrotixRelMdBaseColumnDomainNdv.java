/*
 * Resolves an output column of a plan node to the distinct-value count of the base table column it
 * passes through unchanged. Calcite's reflective dispatch picks the overload for the node's type.
 * Pass-through nodes (project, calc, filter, exchange, join, multi-join and planner wrappers) map
 * the column index onto one input and re-enter through recurse. The table-scan overload produces
 * the value, from column statistics first and then from row count when the column is unique.
 * Anything else, including any projected expression that is not a plain input reference, ends the
 * walk with null.
 */
package org.apache.calcite.rel.metadata;

import com.talrotix.planner.ColumnStat;
import com.talrotix.planner.TalrotixTable;
import com.talrotix.planner.StatsCandidateRecorder;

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
 * Minimal metadata handler that resolves a (rel, column) pair to a base-column NDV.
 *
 * <p>Returns null when no NDV can be resolved.
 */
public class TalrotixRelMdBaseColumnDomainNdv
        implements MetadataHandler<TalrotixRelMetadataProvider.BaseColumnDomainNdv> {

    /**
     * The reflective source sends the metadata method to the overload matching the node's runtime
     * class, so a node type without its own overload reaches the RelNode catch-all.
     */
    public static final RelMetadataProvider SOURCE =
            ReflectiveRelMetadataProvider.reflectiveSource(
                    TalrotixMethod.BASE_COLUMN_DOMAIN_NDV.method(),
                    new TalrotixRelMdBaseColumnDomainNdv());

    @Override public MetadataDef<TalrotixRelMetadataProvider.BaseColumnDomainNdv> getDef() {
        return TalrotixRelMetadataProvider.BaseColumnDomainNdv.DEF;
    }

    private static @Nullable Double recurse(RelNode rel, RelMetadataQuery mq,
                                            int column) {
        // Only the Talrotix metadata query exposes this metadata. Any other query ends the walk
        // with null.
        if (mq instanceof TalrotixRelMetadataQuery) {
            return ((TalrotixRelMetadataQuery) mq)
                    .getBaseColumnDomainNdv(rel, column);
        }
        return null;
    }

    // Base table scan - preferred source for real NDV.
    public @Nullable Double getBaseColumnDomainNdv(
            TableScan scan, RelMetadataQuery mq, int column) {
        // An out-of-range ordinal returns null before any statistics lookup.
        if (column < 0 || column >= scan.getRowType().getFieldCount()) {
            return null;
        }
        // Read calculated/estimated column stats if present.
        TalrotixTable kt =
                scan.getTable().unwrap(TalrotixTable.class);
        if (kt != null && kt.getColumnStats() != null) {
            String colName =
                    scan.getRowType().getFieldNames().get(column);
            // Stats are keyed by the scan's output field name, and a count is accepted only when
            // non-null and positive, so zero falls through to the uniqueness check.
            ColumnStat cs = kt.getColumnStats().get(colName);
            if (cs != null && cs.getUniqueVals() != null
                    && cs.getUniqueVals() > 0) {
                // The column is noted as a candidate even when statistics supply the count.
                kt.noteStatsCandidate(colName,
                        StatsCandidateRecorder.Reason.JOIN_KEY_NDV);
                return cs.getUniqueVals();
            }
        }
        // If the column is unique, NDV == row count.
        try {
            // A null answer (unknown uniqueness) counts as not unique, and a row count that is
            // null or zero is ignored; exceptions from either query are swallowed so the code
            // falls through to recording the candidate.
            if (Boolean.TRUE.equals(
                    mq.areColumnsUnique(scan, ImmutableBitSet.of(column)))) {
                Double rc = mq.getRowCount(scan);
                if (rc != null && rc > 0.0) {
                    return rc;
                }
            }
        } catch (Exception ignored) {
            // fall through
        }
        // No NDV available; record the column as a stats candidate.
        if (kt != null) {
            // Reached whenever neither statistics nor uniqueness gave a count.
            kt.noteStatsCandidate(
                    scan.getRowType().getFieldNames().get(column),
                    StatsCandidateRecorder.Reason.JOIN_KEY_NDV);
        }
        return null;
    }

    // Project passthrough - resolve trivial RexInputRef.
    public @Nullable Double getBaseColumnDomainNdv(
            Project rel, RelMetadataQuery mq, int column) {
        if (column < 0 || column >= rel.getProjects().size()) {
            return null;
        }
        RexNode proj = rel.getProjects().get(column);
        // Only a bare input reference carries the base column through; for projects [$2, $0+1],
        // column 0 continues at input column 2 while column 1 returns null.
        if (!(proj instanceof RexInputRef)) {
            return null;
        }
        return recurse(rel.getInput(), mq, ((RexInputRef) proj).getIndex());
    }

    // Calc passthrough - resolve trivial RexInputRef projection.
    public @Nullable Double getBaseColumnDomainNdv(
            Calc rel, RelMetadataQuery mq, int column) {
        if (column < 0 || column >= rel.getProgram().getProjectList().size()) {
            return null;
        }
        // Expanding the local reference turns a program entry that points at an input field into a
        // RexInputRef, so the same bare-reference test as for Project applies.
        RexNode proj = rel.getProgram()
                .expandLocalRef(rel.getProgram().getProjectList().get(column));
        if (!(proj instanceof RexInputRef)) {
            return null;
        }
        return recurse(rel.getInput(), mq, ((RexInputRef) proj).getIndex());
    }

    // Filter: column index preserved.
    public @Nullable Double getBaseColumnDomainNdv(
            Filter rel, RelMetadataQuery mq, int column) {
        // A filter removes rows but keeps column positions, so the same ordinal is asked of the
        // input.
        return recurse(rel.getInput(), mq, column);
    }

    // Exchange: column index preserved.
    public @Nullable Double getBaseColumnDomainNdv(
            Exchange rel, RelMetadataQuery mq, int column) {
        return recurse(rel.getInput(), mq, column);
    }

    // Join: route by (left + right) column index.
    public @Nullable Double getBaseColumnDomainNdv(
            Join rel, RelMetadataQuery mq, int column) {
        int leftFieldCount = rel.getLeft().getRowType().getFieldCount();
        // With a 3-field left input and a 4-field right input, column 5 becomes right column 2,
        // while column 7 fails the range check and returns null.
        if (column < leftFieldCount) {
            return recurse(rel.getLeft(), mq, column);
        }
        int rightIdx = column - leftFieldCount;
        if (rightIdx >= 0
                && rightIdx < rel.getRight().getRowType().getFieldCount()) {
            return recurse(rel.getRight(), mq, rightIdx);
        }
        return null;
    }

    // MultiJoin: walk inputs by column index.
    public @Nullable Double getBaseColumnDomainNdv(
            TalrotixMultiJoin rel, RelMetadataQuery mq, int column) {
        // Subtracts each input's field count in order; with inputs of 2, 3 and 4 fields, column 6
        // becomes 4, then 1, and resolves as column 1 of the third input.
        int idx = column;
        for (RelNode input : rel.getInputs()) {
            int fieldCount = input.getRowType().getFieldCount();
            if (idx < fieldCount) {
                return recurse(input, mq, idx);
            }
            idx -= fieldCount;
        }
        return null;
    }

    // HepRelVertex / RelSubset wrappers.
    public @Nullable Double getBaseColumnDomainNdv(
            HepRelVertex rel, RelMetadataQuery mq, int column) {
        // Delegates to the vertex's current node.
        return recurse(rel.getCurrentRel(), mq, column);
    }

    public @Nullable Double getBaseColumnDomainNdv(
            RelSubset rel, RelMetadataQuery mq, int column) {
        // A subset with no original node gives null.
        RelNode original = rel.getOriginal();
        if (original == null) {
            return null;
        }
        // A metadata cycle yields no NDV.
        try {
            // A cyclic metadata request through the subset yields null instead of propagating.
            return recurse(original, mq, column);
        } catch (org.apache.calcite.rel.metadata.CyclicMetadataException e) {
            return null;
        }
    }

    // Catch-all: anything we don't enumerate returns null.
    public @Nullable Double getBaseColumnDomainNdv(
            RelNode rel, RelMetadataQuery mq, int column) {
        // Covers node types without an overload above, such as aggregates or unions, whose output
        // columns are not traced back to a base column.
        return null;
    }
}
