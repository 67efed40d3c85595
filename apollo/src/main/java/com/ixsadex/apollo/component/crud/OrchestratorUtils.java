/*
 * Turns a CrudEventResult into either a normal return or a ComponentError, so orchestrator
 * strategies can fail a CRUD operation when a constraint did not end in SATISFIED.
 */
package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.orchestrator.ConstraintAndState;
import com.ixsadex.apollo.orchestrator.CrudEvent;
import com.ixsadex.apollo.orchestrator.CrudEventResult;
import com.ixsadex.apollo.orchestrator.constraints.Constraint;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintState;

import javax.ws.rs.core.Response;

public final class OrchestratorUtils {

  /**
   * The throwing private constructor blocks instantiation, even through reflection.
   */
  private OrchestratorUtils() {
    throw new UnsupportedOperationException("this is a util class and should not be instantiated");
  }

  /**
   * Validates the constraints states and throws if any constraint does not satisfy the expected state
   */
  public static void validateCrudEventResult(CrudEvent event, CrudEventResult result) throws ComponentError {
    // A null state list means there is nothing to check, and an empty list also passes because the
    // loop never runs.
    if (result.getConstraintStates() == null ) {
      // no constraint states were available, nothing to validate
      return;
    }
    for (ConstraintAndState constraintAndState : result.getConstraintStates()) {
      // Null entries, and entries missing a constraint or a state, are skipped. The first entry in
      // any other non-SATISFIED state throws, so later entries are not examined.
      if (constraintAndState != null && constraintAndState.getConstraint() != null &&
          constraintAndState.getConstraintState() != null &&
          // any state other than SATISFIED fails the operation
          constraintAndState.getConstraintState() != ConstraintState.SATISFIED) {
        Constraint constraint = constraintAndState.getConstraint();
        String msg = String.format(
            "Operation %s on resource %s failed, constraint %s was not satisfied (ended up in state %s)",
            event.getAction(), event.getResource().getSimpleName(), constraint.getId(),
            constraintAndState.getConstraintState());
        ComponentError error = new ComponentError(Errors.General, msg);
        // The error recommends HTTP 500, and its message names the action, the resource's simple
        // name, the constraint id and the final state.
        error.applyRecommendedHttpStatus(Response.Status.INTERNAL_SERVER_ERROR);
        throw error;
      }
    }
  }
}
