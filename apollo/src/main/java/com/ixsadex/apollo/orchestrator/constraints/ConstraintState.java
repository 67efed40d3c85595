package com.ixsadex.apollo.orchestrator.constraints;

/**
 * The state of the constraint in the context of the environment in which it will be solved.
 * SATISFIED - The constraint is solved as per the current environment.
 * UNSATISFIED - The constraint can be solved within the current environment.
 * UNSATISFIABLE - The constraint cannot be solved due to errors in how it's defined.
 * ERROR - An error occurred while attempting to solve the constraint.
 */
public enum ConstraintState {
    UNSATISFIED,
    SATISFIED,
    UNSATISFIABLE,
    ERROR;
}
