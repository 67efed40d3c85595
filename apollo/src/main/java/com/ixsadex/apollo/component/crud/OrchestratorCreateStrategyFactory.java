/*
 * Creates OrchestratorCreateStrategy instances for HK2. It wraps the injected UriInfo in a
 * supplier and shares one orchestrator listener across every strategy it provides.
 */
package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.orchestrator.CrudEventListener;

import java.util.function.Supplier;

import javax.inject.Inject;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.glassfish.hk2.api.Factory;

public class OrchestratorCreateStrategyFactory implements Factory<OrchestratorCreateStrategy> {

    private final Supplier<UriInfo> uriInfoSupplier;
    private final CrudEventListener orchestrator;

    @Inject
    public OrchestratorCreateStrategyFactory(@Context UriInfo uriInfo, CrudEventListener orchestrator) {
        // The lambda returns the same UriInfo captured at construction on every call.
        this.uriInfoSupplier = () -> uriInfo;
        this.orchestrator = orchestrator;
    }

    @Override
    public OrchestratorCreateStrategy provide() {
        return new OrchestratorCreateStrategy(uriInfoSupplier, orchestrator);
    }

    /**
     * The strategy holds nothing to release.
     */
    @Override
    public void dispose(OrchestratorCreateStrategy instance) {

    }
}
