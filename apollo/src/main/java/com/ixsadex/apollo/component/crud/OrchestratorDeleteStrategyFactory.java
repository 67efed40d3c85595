/*
 * Builds OrchestratorDeleteStrategy instances for HK2 injection. Each one gets the request's
 * UriInfo, wrapped in a supplier, and the CrudEventListener injected into this factory.
 */
package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.orchestrator.CrudEventListener;

import java.util.function.Supplier;

import javax.inject.Inject;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.glassfish.hk2.api.Factory;

public class OrchestratorDeleteStrategyFactory implements Factory<OrchestratorDeleteStrategy> {

  private final Supplier<UriInfo> uriInfoSupplier;
  private final CrudEventListener orchestrator;

  @Inject
  public OrchestratorDeleteStrategyFactory(@Context UriInfo uriInfo, CrudEventListener orchestrator) {
    // The lambda captures the injected UriInfo, so every strategy this factory provides reads that
    // same object.
    this.uriInfoSupplier = () -> uriInfo;
    this.orchestrator = orchestrator;
  }

  @Override
  public OrchestratorDeleteStrategy provide() {
    return new OrchestratorDeleteStrategy(uriInfoSupplier, orchestrator);
  }

  @Override
  public void dispose(OrchestratorDeleteStrategy instance) {
    // noop
  }
}
