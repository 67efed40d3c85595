package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.store.ItemReadStore;

import javax.ws.rs.core.Response;

/**
 * Update strategy to verify the ID in the path is the same as the ID in the entity being updated.
 *
 */
public class IdPathCheckUpdateStrategy<E extends Entity> implements UpdateFunction.PreUpdate<E> {

    private final String idFromPath;

    public IdPathCheckUpdateStrategy(String idFromPath) {
        this.idFromPath = idFromPath;
    }

    @Override
    public ItemReadStore.ItemAndVersion<E> apply(ItemReadStore.ItemAndVersion<E> entityAndVersion) throws ComponentError {
        if (! idFromPath.equals(entityAndVersion.get().getId())) {
            throw new RESTError(Response.Status.BAD_REQUEST, Errors.WebApplication, "Cannot change the ID of an entity");
        }
        return entityAndVersion;
    }
}
