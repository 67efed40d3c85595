/*
 * Answers whether a plan subtree projects an NVL call by walking depth first from the given node
 * through its inputs. hasNullExprs is the handler reached through the reflective SOURCE, and
 * _hasNullExprs is the static entry point that requires a TalrotixRelMetadataQuery. The walk never
 * looks inside aggregates or set operations.
 */
package org.apache.calcite.rel.metadata;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.SetOp;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.TalrotixMethod;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An implementation of check NULL_EXPRESSIONS.
 */
public class TalrotixRelMdNullFunctions
        implements MetadataHandler<TalrotixRelMetadataProvider.NullExpressions> {
    /**
     * Keyed by the NULL_EXPRESSIONS method, so the single RelNode overload answers for every node
     * class.
     */
    public static final RelMetadataProvider SOURCE =
            ReflectiveRelMetadataProvider.reflectiveSource(
                    TalrotixMethod.NULL_EXPRESSIONS.method(),
                    new TalrotixRelMdNullFunctions());

    //~ Methods ----------------------------------------------------------------

    @Override
    public MetadataDef<TalrotixRelMetadataProvider.NullExpressions> getDef() {
        return TalrotixRelMetadataProvider.NullExpressions.DEF;
    }

    public @Nullable Boolean hasNullExprs(RelNode rel,
                                          RelMetadataQuery mq) {
        // The result is never null, because the walk always ends in true or false.
        return checkForNVL(rel);
    }

    /**
     * Recursively checks for NVL usage in a RelNode and its inputs.
     *
     * @param rel RelNode to check
     * @return Boolean indicating if NVL is used
     */
    private Boolean checkForNVL(RelNode rel) {
        // An aggregate or set operation ends the walk on that branch with false, so an NVL below
        // one is not reported.
        if (rel instanceof Aggregate || rel instanceof SetOp) {//avoid traverse into agg or setop
            return false;
        }

        if (rel instanceof Project) {
            Project project = (Project) rel;
            for (RexNode expr : project.getProjects()) {
                if (expr instanceof RexCall) {
                    RexCall call = (RexCall) expr;
                    // Only top-level projection calls match, by operator name ignoring case:
                    // NVL(a, 0) matches, but NVL(a, 0) + 1 does not.
                    if (call.getOperator().getName().equalsIgnoreCase("NVL")) {
                        return true;
                    }
                }
            }
        }
        // Other nodes, such as filters or joins, are passed through, and the first input subtree
        // that reports true ends the search.
        for (RelNode input : rel.getInputs()) {
            Boolean result = checkForNVL(input);
            if (result != null && result) {
                return result;
            }
        }
        return false;
    }

    // Dispatches through TalrotixRelMetadataQuery; null for any other metadata query
    public static @Nullable Boolean _hasNullExprs(RelNode rel, RelMetadataQuery mq) {
        // A null rel also fails the instanceof test and yields null.
        if ((rel instanceof RelNode) && (mq instanceof TalrotixRelMetadataQuery)) {
            return ((TalrotixRelMetadataQuery) mq).hasNullExprs(rel);
        } else {
            return null;
        }
    }
}
