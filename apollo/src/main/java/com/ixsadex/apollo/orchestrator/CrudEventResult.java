package com.ixsadex.apollo.orchestrator;

import java.util.List;

/**
 * Holds the constraint-and-state pairs produced for one event, in the order the orchestrator added
 * them.
 */
public class CrudEventResult {
    private final List<ConstraintAndState> constraintStates;

    public CrudEventResult(List<ConstraintAndState> constraintStates) {
        this.constraintStates = constraintStates;
    }

    public List<ConstraintAndState> getConstraintStates() {
        return constraintStates;
    }
}
