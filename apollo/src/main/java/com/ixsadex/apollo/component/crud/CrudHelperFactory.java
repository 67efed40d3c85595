/*
 * Supplies CrudHelper instances to HK2 dependency injection, built from request-scoped JAX-RS
 * context objects and shared services that are handed to the constructor. The constructor rejects
 * any null dependency up front, so a wiring gap fails when the factory is built rather than later
 * during a request. Each provide() call creates a fresh CrudHelper. Most dependencies are wrapped
 * in lambdas that return the captured instances. The authorization context is passed as a method
 * reference, so it is read from the thread-local only when the helper invokes it.
 */
package com.ixsadex.apollo.component.crud;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.orchestrator.CrudEventListener;
import com.ixsadex.apollo.security.AuthorizationContextThreadLocal;

import javax.inject.Inject;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.UriInfo;

import org.glassfish.hk2.api.Factory;

public class CrudHelperFactory implements Factory<CrudHelper> {
  private final HttpServletResponse httpServletResponse;
  private final HttpHeaders httpHeaders;
  private final UriInfo uriInfo;
  private final ObjectMapper objectMapper;
  private final LinkManager linkManager;
  private final CrudEventListener orchestrator;
  private final OrchestratorCreateStrategy orchestratorCreateStrategy;
  private final OrchestratorUpdateStrategy orchestratorUpdateStrategy;
  private final OrchestratorDeleteStrategy orchestratorDeleteStrategy;

  @Inject
  public CrudHelperFactory(@Context HttpServletResponse httpServletResponse,
                           @Context HttpHeaders httpHeaders,
                           @Context UriInfo uriInfo,
                           ObjectMapper objectMapper,
                           LinkManager linkManager,
                           CrudEventListener orchestrator,
                           @Context OrchestratorCreateStrategy orchestratorCreateStrategy,
                           @Context OrchestratorUpdateStrategy orchestratorUpdateStrategy,
                           @Context OrchestratorDeleteStrategy orchestratorDeleteStrategy) {
    // Guava's checkNotNull throws NullPointerException, so any missing binding stops construction
    // before a field is assigned.
    Preconditions.checkNotNull(httpServletResponse);
    Preconditions.checkNotNull(httpHeaders);
    Preconditions.checkNotNull(uriInfo);
    Preconditions.checkNotNull(objectMapper);
    Preconditions.checkNotNull(linkManager);
    Preconditions.checkNotNull(orchestrator);
    Preconditions.checkNotNull(orchestratorCreateStrategy);
    Preconditions.checkNotNull(orchestratorUpdateStrategy);
    Preconditions.checkNotNull(orchestratorDeleteStrategy);
    this.httpServletResponse = httpServletResponse;
    this.httpHeaders = httpHeaders;
    this.uriInfo = uriInfo;
    this.objectMapper = objectMapper;
    this.linkManager = linkManager;
    this.orchestrator = orchestrator;
    this.orchestratorCreateStrategy = orchestratorCreateStrategy;
    this.orchestratorUpdateStrategy = orchestratorUpdateStrategy;
    this.orchestratorDeleteStrategy = orchestratorDeleteStrategy;
  }

  @Override
  public CrudHelper provide() {
    // Argument order must match the CrudHelper constructor exactly. Several parameters are
    // suppliers, so the lambda forms here only capture the stored references.
    // AuthorizationContextThreadLocal::getOrDefault runs on each call, so a helper used on another
    // thread sees that thread's context.
    return new CrudHelper(
            orchestrator,
            () -> httpServletResponse,
            () -> httpHeaders,
            () -> uriInfo,
            AuthorizationContextThreadLocal::getOrDefault,
            () -> objectMapper,
            () -> linkManager,
            orchestratorCreateStrategy,
            orchestratorUpdateStrategy,
            orchestratorDeleteStrategy);
  }

  /**
   * CrudHelper holds no resources of its own here, so nothing is released and the instance is left
   * to garbage collection.
   */
  @Override
  public void dispose(CrudHelper instance) {
    // do nothing
  }
}
