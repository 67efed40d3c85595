/*
 * Sends a DELETE event to the orchestrator as a pre-delete step, so it runs before the base delete
 * function executes. If validation of the listener's result throws ComponentError, DeleteBuilder
 * skips the actual delete.
 */
package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.orchestrator.CrudEvent;
import com.ixsadex.apollo.orchestrator.CrudEventListener;

import java.util.function.Supplier;

import javax.ws.rs.core.UriInfo;

/**
 * Send event to orchestrator.
 *
 * TODO: is it safe to send the event to the orchestrator within the preDelete stage?
 */
public class OrchestratorDeleteStrategy extends AbstractOrchestratorStrategy implements DeleteFunction.PreDelete {

    private final CrudEventListener orchestrator;

    public OrchestratorDeleteStrategy(Supplier<UriInfo> uriInfoSupplier, CrudEventListener orchestrator) {
        this.uriInfoSupplier = uriInfoSupplier;
        this.orchestrator = orchestrator;
    }

    @Override
    public boolean apply(FusionResource resourceToDelete, int version) throws ComponentError {
        // Only the resource name is known at delete time, so the event carries null in place of an
        // entity.
        CrudEvent event = new CrudEvent(CrudEvent.CrudAction.DELETE, null, resourceToDelete, getParameters());
        OrchestratorUtils.validateCrudEventResult(event, orchestrator.handleEvent(event));
        // DeleteBuilder ignores pre-delete return values, so true has no effect on the delete
        // result.
        return true;
    }

}
