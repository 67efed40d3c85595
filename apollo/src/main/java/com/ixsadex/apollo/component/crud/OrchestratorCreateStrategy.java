/*
 * Notifies the orchestrator of an entity creation through the post-update hook. It builds a CREATE
 * event from the entity, its resource name and parameters from the inherited getParameters(). The
 * handler's result and the event are then passed for validation, and the input is returned
 * unchanged.
 */
package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.orchestrator.CrudEvent;
import com.ixsadex.apollo.orchestrator.CrudEventListener;
import com.ixsadex.apollo.store.ItemReadStore;

import java.util.function.Supplier;

import javax.ws.rs.core.UriInfo;

/**
 * Send event to the orchestrator.
 *
 * TODO: is it safe to send the event to the orchestrator inside an update strategy?!
 */
public class OrchestratorCreateStrategy<E extends Entity> extends AbstractOrchestratorStrategy implements UpdateFunction.PostUpdate<E> {

    /**
     * Receives every CREATE event this strategy sends.
     */
    private final CrudEventListener orchestrator;

    public OrchestratorCreateStrategy(Supplier<UriInfo> uriInfoSupplier, CrudEventListener orchestrator) {
        this.uriInfoSupplier = uriInfoSupplier;
        this.orchestrator = orchestrator;
    }

    @Override
    public ItemReadStore.ItemAndVersion<E> apply(ItemReadStore.ItemAndVersion<E> entityAndVersion) throws ComponentError {
        // Calls get() on the item and version, so a present entity is expected here.
        CrudEvent event = new CrudEvent(CrudEvent.CrudAction.CREATE, entityAndVersion.get(), FusionResource.of(entityAndVersion.get()), getParameters());
        // The listener's result is checked against the event it answered before the update
        // continues.
        OrchestratorUtils.validateCrudEventResult(event, orchestrator.handleEvent(event));
        return entityAndVersion;
    }
}
