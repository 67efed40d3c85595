/*
 * Ensures that a link is registered in the LinkManager: getState asks hasLink, and trySolve adds
 * the link and reports SATISFIED.
 */
package com.ixsadex.apollo.orchestrator.solvers;

import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintState;
import com.ixsadex.apollo.orchestrator.constraints.EnsureLinkConstraint;

import javax.inject.Inject;

public class EnsureLinkConstraintSolver implements Solver<EnsureLinkConstraint> {

  private final LinkManager linkManager;

  @Inject
  EnsureLinkConstraintSolver(LinkManager linkManager) {
    this.linkManager = linkManager;
  }

  @Override
  public Class<EnsureLinkConstraint> getConstraintType() {
    return EnsureLinkConstraint.class;
  }

  @Override
  public ConstraintState trySolve(EnsureLinkConstraint ensureLinkConstraint) {
    // No state check is made and nothing returned by addLink is consulted; the constraint is
    // reported SATISFIED as soon as addLink returns, whether or not the link was already present.
    linkManager.addLink(ensureLinkConstraint.getLink());
    return ConstraintState.SATISFIED;
  }

  @Override
  public ConstraintState getState(EnsureLinkConstraint ensureLinkConstraint) {
    if (linkManager.hasLink(ensureLinkConstraint.getLink())) {
      return ConstraintState.SATISFIED;
    } else {
      return ConstraintState.UNSATISFIED;
    }
  }
}
