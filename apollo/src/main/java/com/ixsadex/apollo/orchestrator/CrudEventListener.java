package com.ixsadex.apollo.orchestrator;

/**
 * One handler method turns a CRUD event into a result listing constraints and their states.
 */
public interface CrudEventListener {
    CrudEventResult handleEvent(CrudEvent crudEvent);
}
