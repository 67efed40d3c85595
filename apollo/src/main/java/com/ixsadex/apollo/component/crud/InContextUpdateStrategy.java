package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.store.ItemReadStore;

import java.util.function.Supplier;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 * Clients should only be able to update entities that are within the context of their current request
 */
public class InContextUpdateStrategy<E extends Entity> implements UpdateFunction.PreUpdate<E> {

    private final InContextListStrategy listStrategy;

    public InContextUpdateStrategy(Supplier<MultivaluedMap<String, String>> queryParamSupplier, LinkManager linkManager) {
        listStrategy = new InContextListStrategy(queryParamSupplier, linkManager);
    }

    @Override
    public ItemReadStore.ItemAndVersion<E> apply(ItemReadStore.ItemAndVersion<E> entityAndVersion) throws ComponentError {
        if (entityAndVersion.isPresent()) {
            FusionResource entity = FusionResource.of(entityAndVersion.get());

            boolean inContext = listStrategy.test(entity);
            if (inContext) {
                return entityAndVersion;
            } else {
                // An entity is present but not in the given context - here we choose to lie and pretend the
                // response is a 404 (i.e. this entity does not exist)
                throw new RESTError(Response.Status.NOT_FOUND, Errors.WebApplication, "The " + entity.getType().getPrettyName() + " with id '" + entity.getId() + "' does not exist");
            }
        } else {
            // Entity is not present - so return & let the update deal with this
            return entityAndVersion;
        }
    }
}
