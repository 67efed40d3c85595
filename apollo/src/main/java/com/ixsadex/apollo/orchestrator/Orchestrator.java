/*
 * Combines constraint registration with CRUD event handling in one service type.
 */
package com.ixsadex.apollo.orchestrator;

import com.ixsadex.apollo.orchestrator.constraints.ConstraintRegistry;

public interface Orchestrator extends ConstraintRegistry, CrudEventListener {
}
