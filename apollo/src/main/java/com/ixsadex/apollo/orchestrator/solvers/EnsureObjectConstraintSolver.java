package com.ixsadex.apollo.orchestrator.solvers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.FusionTarget;
import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintState;
import com.ixsadex.apollo.orchestrator.constraints.EnsureObjectConstraint;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.ws.rs.core.Response;

public class EnsureObjectConstraintSolver implements Solver<EnsureObjectConstraint> {

  private final Provider<FusionClient> fusionClientProvider;
  private final ObjectMapper objectMapper;

  @Inject
  EnsureObjectConstraintSolver(Provider<FusionClient> fusionClientProvider,
                               ObjectMapper objectMapper) {
    this.fusionClientProvider = fusionClientProvider;
    this.objectMapper = objectMapper;
  }

  @Override
  public Class<EnsureObjectConstraint> getConstraintType() {
    return EnsureObjectConstraint.class;
  }

  // Try to solve the constraint
  @Override
  public ConstraintState trySolve(EnsureObjectConstraint constraint) {
    ConstraintState currentState = getState(constraint);
    if(currentState.equals(ConstraintState.UNSATISFIED)) {
      switch (constraint.getTargetResource().getType()) {
        case COLLECTION:
          return ensureCollection(constraint);
        default:
          return ConstraintState.ERROR;
      }
    } else {
      return currentState;
    }
  }

  @Override
  public ConstraintState getState(EnsureObjectConstraint constraint) {
    switch (constraint.getTargetResource().getType()) {
      case COLLECTION:
        return getCollectionState(constraint);
      default:
        return ConstraintState.ERROR;
    }
  }

  private ConstraintState getCollectionState(EnsureObjectConstraint constraint) {
    return getState(constraint, FusionResourceType.COLLECTION, CollectionClientResource.class,
        r -> r.getCollection(constraint.getTargetResource().getId()));
  }

  // Check if a particular resource exists
  private <R, T extends Entity> ConstraintState getState(EnsureObjectConstraint constraint, FusionResourceType expectedType,
      Class<R> resourceClass, FusionTarget.RequestCallable<R, T> requestCallable) {
    // Double-check the resource
    FusionResource targetResource = constraint.getTargetResource();
    Preconditions.checkArgument(targetResource.getType().equals(expectedType), "Expected " + expectedType.getPrettyName() + " resource, but found " + targetResource.getType());

    // See if the object exists
    FusionValueResponse<T> resp = fusionClientProvider.get().target(resourceClass)
        .queryParam("links", "true")
        .get(requestCallable);

    // If the object exists and it has an app resource to which it should be linked, verify that the two resource are
    // linked before dropping out of this function
    if(resp.isSuccessful() && constraint.getAppResource() != null) {
      Object linksAsJson = resp.get().getAdditionalProperties().get("links");

      if(linksAsJson != null) {
        List<Link> links = objectMapper.convertValue(linksAsJson, new TypeReference<List<Link>>() {});
        Link searchLink = Link.create(constraint.getTargetResource(), constraint.getAppResource(), LinkType.InContextOf);
        if (links.contains(searchLink)) {
          return ConstraintState.SATISFIED;
        } else {
          return ConstraintState.UNSATISFIABLE;
        }
      }
    }

    return checkResponseToState(resp);
  }

  // If the object exists, the constraint is satisfied; a missing object leaves it unsatisfied
  private ConstraintState checkResponseToState(FusionValueResponse<?> response) {
    if(response.isSuccessful()) {
      return ConstraintState.SATISFIED;
    } else if (response.getStatus().equals(Response.Status.NOT_FOUND)) {
      return ConstraintState.UNSATISFIED;
    } else {
      return ConstraintState.ERROR;
    }
  }

  private ConstraintState ensureCollection(EnsureObjectConstraint constraint) {
    return ensure(constraint, CollectionClientResource.class, Collection.class, collection -> r -> r.createCollection(collection, true),
        id -> r -> r.getCollection(id));
  }

  private <R, T> ConstraintState ensure(EnsureObjectConstraint constraint, Class<R> resourceClass, Class<T> entityClass,
      CreateObjectFunction<R, T> createObjectFunction, GetObjectFunction<R, T> getObjectFunction) {
    T object = null;

    if (!constraint.getInstance().isEmpty()) {
      object = objectMapper.convertValue(constraint.getInstance(), entityClass);
    } else if (constraint.getTemplate() != null) {
      FusionResource templateResource = constraint.getTemplate();
      if (templateResource.getType().equals(constraint.getTargetResource().getType())) {
        FusionValueResponse<T> resp = fusionClientProvider.get().target(resourceClass)
            .get(getObjectFunction.apply(templateResource.getId()));
        if (!resp.isSuccessful()) {
          return ConstraintState.ERROR;
        } else {
          Map<String, Object> objectAsMap = objectMapper.convertValue(resp.get(), new TypeReference<Map<String, Object>>() {});
          objectAsMap.put("id", constraint.getTargetResource().getId());
          object = objectMapper.convertValue(objectAsMap, entityClass);
        }
      } else {
        return ConstraintState.ERROR;
      }
    } else {
      // Fall back to create a minimal object using the ID and a Jackson object mapper
      object = objectMapper.convertValue(Collections.singletonMap("id", constraint.getTargetResource().getId()), entityClass);
    }

    FusionTarget<R> target = fusionClientProvider.get().target(resourceClass);
    constraint.getQueryParams().forEach(qp -> target.queryParam(qp.getParam(), qp.getValue()));

    // If this constraint is saying that its resource should be associated in context with another resource,
    // then specify that resource's `context` query parameter when creating the desired object if it currently
    // does not exist.
    if(constraint.getAppResource() != null) {
      target.queryParam("context", constraint.getAppResource().getSimpleName());
    }

    FusionValueResponse<T> resp = target.get(createObjectFunction.apply(object));
    return ensureResponseToState(resp);
  }

  // Given that we have verified that the object does not exist and we make an attempt to create the object, there are three
  // possible outcomes:
  //  * We have successfully created the object which would satisfy the constraint
  //  * We failed to create an object which would cause an error
  //  * Someone else beat us to creating the object which gives the same outcome we desired and would satisfy the constraint
  private ConstraintState ensureResponseToState(FusionValueResponse<?> response) {
    if(response.isSuccessful()) {
      return ConstraintState.SATISFIED;
    } else if (response.getStatus().equals(Response.Status.CONFLICT)) {
      return ConstraintState.SATISFIED;
    } else {
      return ConstraintState.ERROR;
    }
  }

  @FunctionalInterface
  interface GetObjectFunction<R, T> {
    FusionTarget.RequestCallable<R, T> apply(String id);
  }

  @FunctionalInterface
  interface CreateObjectFunction<R, T> {
    FusionTarget.RequestCallable<R, T> apply(T object);
  }

}
