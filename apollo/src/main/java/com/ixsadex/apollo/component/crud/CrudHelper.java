/*
 * Assembles list, read, create, update and delete pipelines by appending a fixed sequence of
 * strategies to builders, sharing one set of per-request suppliers and three orchestrator
 * strategies among them. Request-scoped objects are reached through suppliers, so each strategy
 * reads the request current when it runs rather than when the helper was built. The newDefault
 * methods create a builder from the given function and then defer to the matching addDefault
 * method, which also serves callers that built their own builder. Extra parameters given to
 * addParameter or addParameters reach all three orchestrator strategies.
 */
package com.ixsadex.apollo.component.crud;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.ixsadex.apollo.common.models.BodyRequestParam;
import com.ixsadex.apollo.common.models.BodyRequestParams;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.orchestrator.CrudEventListener;
import com.ixsadex.apollo.resources.validators.AbstractCrudEntityValidator;
import com.ixsadex.apollo.security.AuthorizationContext;

import java.util.Optional;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.UriInfo;

public class CrudHelper {
  private final CrudEventListener orchestrator;
  private final Supplier<HttpServletResponse> httpServletResponseSupplier;
  private final Supplier<HttpHeaders> httpHeadersSupplier;
  private final Supplier<UriInfo> uriInfoSupplier;
  private final Supplier<AuthorizationContext> authorizationContextSupplier;
  private final Supplier<ObjectMapper> objectMapperSupplier;
  private final Supplier<LinkManager> linkManagerSupplier;
  private final OrchestratorCreateStrategy orchestratorCreateStrategy;
  private final OrchestratorUpdateStrategy orchestratorUpdateStrategy;
  private final OrchestratorDeleteStrategy orchestratorDeleteStrategy;

  CrudHelper(CrudEventListener orchestrator,
             Supplier<HttpServletResponse> httpServletResponseSupplier,
             Supplier<HttpHeaders> httpHeadersSupplier,
             Supplier<UriInfo> uriInfoSupplier,
             Supplier<AuthorizationContext> authorizationContextSupplier,
             Supplier<ObjectMapper> objectMapperSupplier,
             Supplier<LinkManager> linkManagerSupplier,
             OrchestratorCreateStrategy orchestratorCreateStrategy,
             OrchestratorUpdateStrategy orchestratorUpdateStrategy,
             OrchestratorDeleteStrategy orchestratorDeleteStrategy) {
    // Every collaborator is required; a null argument fails here with a NullPointerException
    // rather than later inside a pipeline.
    Preconditions.checkNotNull(orchestrator);
    Preconditions.checkNotNull(httpServletResponseSupplier);
    Preconditions.checkNotNull(httpHeadersSupplier);
    Preconditions.checkNotNull(uriInfoSupplier);
    Preconditions.checkNotNull(authorizationContextSupplier);
    Preconditions.checkNotNull(objectMapperSupplier);
    Preconditions.checkNotNull(linkManagerSupplier);
    Preconditions.checkNotNull(orchestratorCreateStrategy);
    Preconditions.checkNotNull(orchestratorUpdateStrategy);
    Preconditions.checkNotNull(orchestratorDeleteStrategy);
    this.orchestrator = orchestrator;
    this.httpServletResponseSupplier = httpServletResponseSupplier;
    this.httpHeadersSupplier = httpHeadersSupplier;
    this.uriInfoSupplier = uriInfoSupplier;
    this.authorizationContextSupplier = authorizationContextSupplier;
    this.objectMapperSupplier = objectMapperSupplier;
    this.linkManagerSupplier = linkManagerSupplier;
    this.orchestratorCreateStrategy = orchestratorCreateStrategy;
    this.orchestratorUpdateStrategy = orchestratorUpdateStrategy;
    this.orchestratorDeleteStrategy = orchestratorDeleteStrategy;
  }

  /**
   * Each getter calls its supplier anew, so the value belongs to whatever request is active at
   * call time.
   */
  public HttpServletResponse getHttpServletResponse() {
    return httpServletResponseSupplier.get();
  }

  public HttpHeaders getHttpHeaders() {
    return httpHeadersSupplier.get();
  }

  public UriInfo getUriInfo() {
    return uriInfoSupplier.get();
  }

  public AuthorizationContext getAuthorizationContext() {
    return authorizationContextSupplier.get();
  }

  public LinkManager getLinkManager() {
    return linkManagerSupplier.get();
  }

  public ObjectMapper getObjectMapper() {
    return objectMapperSupplier.get();
  }

  public <E extends Entity> ListBuilder<E> newDefaultListBuilder(ListFunction<E> listFunction) {
    ListBuilder<E> listBuilder = ListBuilder.newBuilder(listFunction);
    return addDefaultListStrategies(listBuilder);
  }

  /**
   * Two post-list checks are appended after any already present, authorization first and the
   * hidden-entities strategy second, and a list filter restricts results by context; query
   * parameters are fetched lazily, but the LinkManager is resolved once, here.
   */
  public <E extends Entity> ListBuilder<E> addDefaultListStrategies(ListBuilder<E> listBuilder) {
    return listBuilder
        .addLast(new AuthorizedListStrategy<>(authorizationContextSupplier))
        .addLast(new HiddenEntitiesListStrategy<>(() -> uriInfoSupplier.get().getQueryParameters()))
        .addListFilter(new InContextListFilterStrategy<>(() -> uriInfoSupplier.get().getQueryParameters(), getLinkManager()));
  }

  public <E extends Entity> ReadBuilder<E> newDefaultReadBuilder(ReadFunction<E> readFunction) {
    ReadBuilder<E> readBuilder = ReadBuilder.newBuilder(readFunction);
    return addDefaultReadStrategies(readBuilder);
  }

  /**
   * Appends the in-context read check and then the header strategy, which is handed the response
   * supplier; as with lists, the LinkManager is taken from its supplier when the pipeline is
   * built.
   */
  public <E extends Entity> ReadBuilder<E> addDefaultReadStrategies(ReadBuilder<E> readBuilder) {
    return readBuilder
        .addLast(new InContextReadStrategy(() -> uriInfoSupplier.get().getQueryParameters(), getLinkManager()))
        .addLast(new HttpHeaderUpdateStrategy(httpServletResponseSupplier));
  }

  public <E extends Entity> UpdateBuilder<E> newDefaultCreateBuilder(UpdateFunction<E> createFunction) {
    UpdateBuilder<E> updateBuilder = UpdateBuilder.newBuilder(createFunction);
    return addDefaultCreateStrategies(updateBuilder);
  }

  public <E extends Entity> UpdateBuilder<E> addDefaultCreateStrategies(UpdateBuilder<E> createBuilder) {
    return addDefaultCreateStrategies(createBuilder, Optional.empty());
  }

  /**
   * Steps are appended as schema validation, context linking, headers, then the create
   * orchestrator strategy last; an empty Optional means no entity-specific validator is passed to
   * schema validation.
   */
  public <E extends Entity> UpdateBuilder<E> addDefaultCreateStrategies(UpdateBuilder<E> createBuilder, Optional<AbstractCrudEntityValidator<E>> optionalEntityValidator) {
    return createBuilder
        .addLast(new SchemaValidatingUpdateStrategy(getObjectMapper(), optionalEntityValidator))
        .addLast(new ContextLinkUpdateStrategy(uriInfoSupplier, getLinkManager()))
        .addLast(new HttpHeaderUpdateStrategy(httpServletResponseSupplier))
        .addLast(orchestratorCreateStrategy);
  }

  public <E extends Entity> UpdateBuilder<E> newDefaultUpdateBuilder(UpdateFunction<E> updateFunction, String id) {
    UpdateBuilder<E> updateBuilder = UpdateBuilder.newBuilder(updateFunction);
    return addDefaultUpdateStrategies(updateBuilder, id);
  }

  /**
   * The shorter overloads all land in the four-argument form: the validator defaults to empty and
   * the in-context check to enabled.
   */
  public <E extends Entity> UpdateBuilder<E> addDefaultUpdateStrategies(UpdateBuilder<E> updateBuilder, String id) {
    return addDefaultUpdateStrategies(updateBuilder, id, Optional.empty());
  }

  public <E extends Entity> UpdateBuilder<E> addDefaultUpdateStrategies(UpdateBuilder<E> updateBuilder, String id,
      boolean addInContextUpdateStrategy) {
    return addDefaultUpdateStrategies(updateBuilder, id, Optional.empty(), addInContextUpdateStrategy);
  }

  public <E extends Entity> UpdateBuilder<E> addDefaultUpdateStrategies(UpdateBuilder<E> updateBuilder, String id,
      Optional<AbstractCrudEntityValidator<E>> optionalEntityValidator) {
    return addDefaultUpdateStrategies(updateBuilder, id, optionalEntityValidator, true);
  }

  /**
   * The path id check is appended first, ahead of schema validation, followed by the optional
   * in-context check, context linking, headers and finally the update orchestrator strategy.
   */
  public <E extends Entity> UpdateBuilder<E> addDefaultUpdateStrategies(UpdateBuilder<E> updateBuilder, String id,
      Optional<AbstractCrudEntityValidator<E>> optionalEntityValidator, boolean addInContextUpdateStrategy) {
    updateBuilder
        .addLast(new IdPathCheckUpdateStrategy(id))
        .addLast(new SchemaValidatingUpdateStrategy(getObjectMapper(), optionalEntityValidator));
    // Passing false leaves out the in-context update check while keeping every other step; only
    // the overloads taking the flag can do so.
    if (addInContextUpdateStrategy) {
      updateBuilder.addLast(new InContextUpdateStrategy(() -> uriInfoSupplier.get().getQueryParameters(), getLinkManager()));
    }
    return updateBuilder
        .addLast(new ContextLinkUpdateStrategy(uriInfoSupplier, getLinkManager()))
        .addLast(new HttpHeaderUpdateStrategy(httpServletResponseSupplier))
        .addLast(orchestratorUpdateStrategy);
  }

  public DeleteBuilder newDefaultDeleteBuilder(DeleteFunction deleteFunction) {
    DeleteBuilder deleteBuilder = DeleteBuilder.newBuilder(deleteFunction);
    return addDefaultDeleteStrategies(deleteBuilder);
  }

  /**
   * Unlike create and update, the orchestrator strategy sits in the middle: the in-context check
   * is appended before it and link clearing after it, and ClearLinksDeleteStrategy reads
   * ignoreLinks from the live request through getUriInfo.
   */
  public DeleteBuilder addDefaultDeleteStrategies(DeleteBuilder deleteBuilder) {
    return deleteBuilder
        .addLast(new InContextDeleteStrategy(() -> uriInfoSupplier.get().getQueryParameters(), getLinkManager()))
        .addLast(orchestratorDeleteStrategy)
        .addLast(new ClearLinksDeleteStrategy(getLinkManager(), this::getUriInfo));
  }

  /**
   * Adds the same pair to the create, update and delete orchestrator strategies, so a value added
   * once appears in each one's merged parameters; repeated calls with one key accumulate values
   * rather than replacing them.
   */
  public void addParameter(String key, String value) {
    orchestratorCreateStrategy.addParameter(key, value);
    orchestratorUpdateStrategy.addParameter(key, value);
    orchestratorDeleteStrategy.addParameter(key, value);
  }

  /**
   * A null wrapper or null parameter list is ignored and null entries are skipped; each value of a
   * parameter becomes its own addParameter call, e.g. name tag with values [a, b] adds tag=a and
   * tag=b to all three orchestrator strategies.
   */
  public void addParameters(BodyRequestParams additionalRequestParams) {
    if (additionalRequestParams == null || additionalRequestParams.getParams() == null) {
      return;
    }

    for (BodyRequestParam param : additionalRequestParams.getParams()) {
      if (param == null) {
        continue;
      }

      for (String val : param.getValues()) {
        addParameter(param.getName(), val);
      }
    }
  }
}
