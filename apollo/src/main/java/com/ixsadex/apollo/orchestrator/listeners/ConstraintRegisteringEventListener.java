package com.ixsadex.apollo.orchestrator.listeners;

import com.ixsadex.apollo.orchestrator.CrudEvent;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintRegistry;

/**
 * Interface for classes which can act on CRUD events and add constraints as a result of that event
 */
public interface ConstraintRegisteringEventListener  {

  /**
   * Process the given event and update the given ConstraintRegistry if necessary
   * @param event the event to handle
   * @param registry the constraint registry to update with new constraints
   */
  void handleEvent(CrudEvent event, ConstraintRegistry registry);

  default String nameOf(String constraintName, String resourceName) {
    return String.format("%s(%s)-%s", getClass().getSimpleName(), resourceName, constraintName);
  }

}
