/*
 * Wraps a base DeleteFunction in ordered chains of pre- and post-delete steps and returns the
 * combined function from build(). Strategies are stored in two deques, and addFirst/addLast choose
 * which end each step joins.
 */
package com.ixsadex.apollo.component.crud;

import java.util.LinkedList;

/**
 * Builder for constructing Delete Strategy sequence
 *
 */
public class DeleteBuilder {

    private final LinkedList<DeleteFunction.PreDelete> preDeleteStrategies = new LinkedList<>();
    private final LinkedList<DeleteFunction.PostDelete> postDeleteStrategies = new LinkedList<>();
    private final DeleteFunction deleteFunction;

    public DeleteBuilder(DeleteFunction deleteFunction) {
        this.deleteFunction = deleteFunction;
    }

    /**
     * Ordering example: addLast(A) then addFirst(B) runs B before A.
     */
    public DeleteBuilder addFirst(DeleteFunction.PreDelete preDeleteStrategy) {
        preDeleteStrategies.addFirst(preDeleteStrategy);
        return this;
    }

    public DeleteBuilder addLast(DeleteFunction.PreDelete preDeleteStrategy) {
        preDeleteStrategies.addLast(preDeleteStrategy);
        return this;
    }

    public DeleteBuilder addFirst(DeleteFunction.PostDelete postDeleteStrategy) {
        postDeleteStrategies.addFirst(postDeleteStrategy);
        return this;
    }

    public DeleteBuilder addLast(DeleteFunction.PostDelete postDeleteStrategy) {
        postDeleteStrategies.addLast(postDeleteStrategy);
        return this;
    }

    /**
     * The returned lambda reads the live deques, so strategies added after build() still run on
     * later calls. If a pre-delete step throws ComponentError, the delete and all post steps are
     * skipped.
     */
    public DeleteFunction build() {
        return (resourceToDelete, version) -> {
            for (DeleteFunction.PreDelete preDeleteStrategy : preDeleteStrategies) {
                preDeleteStrategy.apply(resourceToDelete, version);
            }
            // Pre- and post-step return values are ignored, and only this boolean is returned.
            // Post steps run even when it is false.
            boolean result = deleteFunction.apply(resourceToDelete, version);
            for (DeleteFunction.PostDelete postDeleteStrategy : postDeleteStrategies) {
                postDeleteStrategy.apply(resourceToDelete, version);
            }
            return result;
        };
    }

    public static DeleteBuilder newBuilder(DeleteFunction deleteFunction) {
        return new DeleteBuilder(deleteFunction);
    }
}
