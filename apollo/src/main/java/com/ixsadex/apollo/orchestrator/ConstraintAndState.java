/*
 * Pairs a constraint with the state it reached during processing. The orchestrator returns a list
 * of these pairs in its event result.
 */
package com.ixsadex.apollo.orchestrator;

import com.ixsadex.apollo.orchestrator.constraints.Constraint;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintState;

public class ConstraintAndState {
    private final Constraint constraint;
    private final ConstraintState constraintState;

    public ConstraintAndState(Constraint constraint, ConstraintState constraintState) {
        this.constraint = constraint;
        this.constraintState = constraintState;
    }

    public Constraint getConstraint() {
        return constraint;
    }

    public ConstraintState getConstraintState() {
        return constraintState;
    }
}
