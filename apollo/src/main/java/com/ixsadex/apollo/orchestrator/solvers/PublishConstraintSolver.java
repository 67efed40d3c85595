/*
 * Publishes an entity to one backend service by asking the matching client to create its default
 * configuration: index pipeline defaults, query rewrite defaults or Spark job configurations, each
 * keyed by the entity id. getState always answers UNSATISFIED, so every trySolve issues the create
 * call again.
 */
package com.ixsadex.apollo.orchestrator.solvers;

import com.ixsadex.apollo.common.models.external.ExternalIntegrationComponent;
import com.ixsadex.apollo.common.models.external.IndexPipelineClient;
import com.ixsadex.apollo.common.models.external.QueryRewriteClient;
import com.ixsadex.apollo.common.models.external.SparkClient;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintState;
import com.ixsadex.apollo.orchestrator.constraints.PublishConstraint;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishConstraintSolver implements Solver<PublishConstraint> {
  private static final Logger LOG = LoggerFactory.getLogger(PublishConstraint.class);

  /**
   * Selects which client trySolve calls for a constraint.
   */
  public enum Service {
    INDEXING,
    QUERY,
    SPARK
  }

  private final ExternalIntegrationComponent externalIntegrationComponent;

  @Inject
  PublishConstraintSolver(ExternalIntegrationComponent externalIntegrationComponent) {
    this.externalIntegrationComponent = externalIntegrationComponent;
  }

  @Override
  public Class<PublishConstraint> getConstraintType() {
    return PublishConstraint.class;
  }

  @Override
  public ConstraintState trySolve(PublishConstraint constraint) {
    try {
      // A null service makes this switch throw NullPointerException, which the catch below turns
      // into ERROR like any client failure.
      switch (constraint.getService()) {
        case INDEXING:
          IndexPipelineClient indexPipelineClient = externalIntegrationComponent.getClient(IndexPipelineClient.class);
          indexPipelineClient.createDefaultsForApp(constraint.getEntity().getId());
          // SATISFIED is returned as soon as the create call returns; nothing reads the result
          // back.
          return ConstraintState.SATISFIED;
        case QUERY:
          QueryRewriteClient queryRewriteClient = externalIntegrationComponent.getClient(QueryRewriteClient.class);
          queryRewriteClient.createDefaultsForApp(constraint.getEntity().getId());
          return ConstraintState.SATISFIED;
        case SPARK:
          SparkClient sparkClient = externalIntegrationComponent.getClient(SparkClient.class);
          sparkClient.createJobConfigurations(constraint.getEntity().getId());
          return ConstraintState.SATISFIED;
        default:
          LOG.error("Can't publish to " + constraint.getService());
          return ConstraintState.ERROR;
      }
    } catch (Exception ex) {
      LOG.error("Error while publishing constraint to {}", constraint.getService(), ex);
      return ConstraintState.ERROR;
    }
  }

  @Override
  public ConstraintState getState(PublishConstraint constraint) {
    // Never reports SATISFIED, so no state is read from the server and nothing here detects
    // defaults that already exist.
    return ConstraintState.UNSATISFIED;
  }
}
