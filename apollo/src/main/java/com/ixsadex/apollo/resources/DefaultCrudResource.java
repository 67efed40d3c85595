/*
 * Implements the CRUD hooks of the generic resource base by passing each one straight to a single
 * ItemReadWriteStore and pairing the entity with the version number the store returns. Create,
 * upsert and delete are one-line delegations. An update first tries to create the item. Only when
 * the store reports that the item already exists does it run an InContextUpdateStrategy, built
 * from the current request's query parameters and the LinkManager, and then replace the stored
 * item at the version the caller expects. No entity validator is supplied.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.component.crud.InContextUpdateStrategy;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.resources.validators.AbstractCrudEntityValidator;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.ixsadex.apollo.store.ItemStoreException;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DefaultCrudResource<E extends Entity> extends AbstractCrudResource<E> {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultCrudResource.class);
    private final Class<E> clazz;
    private final ItemReadWriteStore<E> itemStoreProvider;
    private final LinkManager linkManager;

    public DefaultCrudResource(Class<E> clazz, ItemReadWriteStore<E> itemStoreProvider, ServiceInstanceFactory serviceFactory, LinkManager linkManager) {
        super(clazz, serviceFactory);
        this.clazz = clazz;
        this.itemStoreProvider = itemStoreProvider;
        this.linkManager = linkManager;
    }

    protected List<E> doGetAllEntities() throws RESTError {
        return itemStoreProvider.getItems();
    }

    protected ItemReadStore.ItemAndVersion<E> doGetEntity(String id) throws RESTError {
        return itemStoreProvider.getItem(id);
    }

    @Override
    protected Optional<AbstractCrudEntityValidator<E>> getResourceValidator() {
        return Optional.empty();
    }

    /**
     * The entity is returned as given; only the version comes from the store's createItem.
     */
    protected ItemReadStore.ItemAndVersion<E> doCreateEntity(E entity) throws RESTError {
        int version = itemStoreProvider.createItem(entity.getId(), entity);
        return ItemReadStore.ItemAndVersion.of(entity, version);
    }

    /**
     * Trying createItem first means an update aimed at an id the store doesn't hold simply creates
     * it. ItemAlreadyExistsException is the signal to take the replace path.
     */
    protected ItemReadStore.ItemAndVersion<E> doUpdateEntity(String idFromUrl, E entity, int version) throws RESTError {
        int newVersion;
        try {
            newVersion = itemStoreProvider.createItem(entity.getId(), entity);
        } catch (ItemStoreException.ItemAlreadyExistsException e) {

            // The query parameters are passed as a supplier, so they are read from crudHelper's
            // UriInfo only when the strategy asks for them.
            InContextUpdateStrategy<E> inContextUpdateStrategy = new InContextUpdateStrategy<>(() -> crudHelper.getUriInfo().getQueryParameters(), linkManager);
            try {
                inContextUpdateStrategy.apply(ItemReadStore.ItemAndVersion.of(entity, version));
            } catch (ComponentError componentError) {
                // Turns the strategy's ComponentError into a RESTError so the failure leaves the
                // method through its declared exception type.
                throw componentError.toRESTError();
            }
            // The caller's expected version goes to replaceItem, and the number it returns becomes
            // the version reported to the client.
            newVersion = itemStoreProvider.replaceItem(entity.getId(), entity, version);
        }

        return ItemReadStore.ItemAndVersion.of(entity, newVersion);
    }

    /**
     * putItem writes whether or not the item exists and takes no expected version, unlike
     * doUpdateEntity.
     */
    protected ItemReadStore.ItemAndVersion<E> doCreateOrUpdateEntity(E entity) throws RESTError {
        int newVersion = itemStoreProvider.putItem(entity.getId(), entity);
        return ItemReadStore.ItemAndVersion.of(entity, newVersion);
    }

    /**
     * The store decides the boolean outcome from the id and the expected version.
     */
    protected boolean doDeleteEntity(String id, int version) throws RESTError {
        return itemStoreProvider.deleteItem(id, version);
    }


}
