package com.ixsadex.apollo.orchestrator.constraints;

/**
 * Marker interface for ephemeral constraints.
 */
public interface EphemeralConstraint {
}
