/*
 * Supplies OrchestratorUpdateStrategy instances through HK2, each built from the request's UriInfo
 * as a supplier and the injected CrudEventListener.
 */
package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.orchestrator.CrudEventListener;

import java.util.function.Supplier;

import javax.inject.Inject;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.glassfish.hk2.api.Factory;

public class OrchestratorUpdateStrategyFactory implements Factory<OrchestratorUpdateStrategy> {

  private final Supplier<UriInfo> uriInfoSupplier;
  private final CrudEventListener orchestrator;

  @Inject
  public OrchestratorUpdateStrategyFactory(@Context UriInfo uriInfo, CrudEventListener orchestrator) {
    // Wrapping the injected UriInfo in a lambda matches the Supplier that the strategy constructor
    // expects, and each provided strategy sees the same captured object.
    this.uriInfoSupplier = () -> uriInfo;
    this.orchestrator = orchestrator;
  }

  @Override
  public OrchestratorUpdateStrategy provide() {
    return new OrchestratorUpdateStrategy<>(uriInfoSupplier, orchestrator);
  }

  @Override
  public void dispose(OrchestratorUpdateStrategy instance) {
    // noop
  }
}
