/*
 * Registers constraints, optionally on a named channel, and removes them by ID.
 */
package com.ixsadex.apollo.orchestrator.constraints;

public interface ConstraintRegistry {

    void register(Constraint constraint);

    void register(Constraint constraint, String channel);

    void unregister(String constraintId);
}
