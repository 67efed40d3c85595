package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.names.FusionResource;

/**
 * Delete class functional interface. Strategy objects for handling pre-deletion and post-delete actions get included
 * within the delete function object.
 *
 */
@FunctionalInterface
public interface DeleteFunction {

    boolean apply(final FusionResource resourceToDelete, final int version) throws ComponentError;

    interface PreDelete extends DeleteFunction {
        // no methods here
    }

    interface PostDelete extends DeleteFunction {
        // no methods here
    }

}
