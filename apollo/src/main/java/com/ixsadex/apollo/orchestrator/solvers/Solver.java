package com.ixsadex.apollo.orchestrator.solvers;

import com.ixsadex.apollo.orchestrator.constraints.Constraint;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintState;

public interface Solver<T extends Constraint> {

  Class<T> getConstraintType();

  /**
   * Try to solve a constraint by making changes to the system.
   *
   * <p>This function should be idempotent. Since it cannot be determined whether a change
   * has already been made, make checks first.
   *
   * @param constraint is a constraint to be solved.
   * @return        the result of the attempt to solve the constraint.
   */
  ConstraintState trySolve(T constraint);

  /**
   * Attempt to get the current state of a constraint.
   *
   * <p>This should return {@link ConstraintState#SATISFIED} only if
   * the change can be observed. Otherwise it should return
   * {@link ConstraintState#UNSATISFIED} or another non-satisfied state.
   *
   * @param constraint is a constraint to be checked.
   * @return           a conclusion about the current state of the constraint.
   */
  ConstraintState getState(T constraint);
}
