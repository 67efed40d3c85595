/*
 * Makes sure a named feature on a collection is enabled with the constraint's params, reading it
 * through the collection client and overwriting it when needed. trySolve first asks getState and
 * writes only when the feature is disabled or could not be read. A feature that is already enabled
 * but has different params is reported UNSATISFIABLE and left alone.
 */
package com.ixsadex.apollo.orchestrator.solvers;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.client.response.FusionResponse;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintState;
import com.ixsadex.apollo.orchestrator.constraints.EnsureCollectionFeatureConstraint;
import com.ixsadex.apollo.rest.IfMatchHeader;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnsureCollectionFeatureSolver implements Solver<EnsureCollectionFeatureConstraint> {

  private static final Logger LOG = LoggerFactory.getLogger(EnsureCollectionFeatureConstraint.class);

  private final Provider<FusionClient> fusionClientProvider;

  @Inject
  EnsureCollectionFeatureSolver(Provider<FusionClient> fusionClientProvider) {
    this.fusionClientProvider = fusionClientProvider;
  }

  @Override
  public Class<EnsureCollectionFeatureConstraint> getConstraintType() {
    return EnsureCollectionFeatureConstraint.class;
  }

  @Override
  public ConstraintState trySolve(EnsureCollectionFeatureConstraint constraint) {
    ConstraintState currentState = getState(constraint);

    // Only UNSATISFIED leads to a write; SATISFIED, UNSATISFIABLE or any other state is returned
    // unchanged without touching the collection.
    if(currentState.equals(ConstraintState.UNSATISFIED)) {
      Map<String, Object> body = new HashMap<>();
      body.put("enabled", true);
      // Params are added only when the payload has entries, so an empty payload produces a body
      // holding just enabled=true.
      if(!constraint.getPayload().isEmpty()) {
        body.put("params", constraint.getPayload());
      }

      FusionResponse resp = fusionClientProvider.get().target(CollectionClientResource.class)
          .run(r -> r.overwriteFeature(constraint.getCollection().getId(), constraint.getFeature(), constraint.isDoCallback(), IfMatchHeader.DEFAULT, body));
      // The feature is not read back after the overwrite; a successful response alone counts as
      // SATISFIED.
      if(resp.isSuccessful()) {
        return ConstraintState.SATISFIED;
      } else {
        LOG.warn("Could not solve constraint " + constraint, resp.getError());
        return ConstraintState.ERROR;
      }
    } else {
      return currentState;
    }
  }

  @Override
  public ConstraintState getState(EnsureCollectionFeatureConstraint constraint) {
    FusionValueResponse<Feature> resp = fusionClientProvider.get().target(CollectionClientResource.class)
        .get(r -> r.getFeature(constraint.getCollection().getId(), constraint.getFeature()));

    if (resp.isSuccessful()) {
      Feature feature = resp.get();
      if (!feature.enabled) {
        return ConstraintState.UNSATISFIED;
      } else if (feature.params.equals(constraint.getPayload())) {
        return ConstraintState.SATISFIED;
      } else {
        return ConstraintState.UNSATISFIABLE;
      }
    } else {
      // Assume unsatisfied
      return ConstraintState.UNSATISFIED;
    }
  }

}
