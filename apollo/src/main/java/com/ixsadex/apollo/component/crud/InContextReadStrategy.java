package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.store.ItemReadStore;

import java.util.function.Supplier;

import javax.ws.rs.core.MultivaluedMap;

public class InContextReadStrategy<E extends Entity> implements ReadFunction.PostRead<E> {

    private final InContextListStrategy listStrategy;

    public InContextReadStrategy(Supplier<MultivaluedMap<String, String>> queryParamSupplier, LinkManager linkManager) {
        listStrategy = new InContextListStrategy<>(queryParamSupplier, linkManager);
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
                return ItemReadStore.ItemAndVersion.absent();
            }
        } else {
            // Entity is not present
            return entityAndVersion;
        }
    }
}
