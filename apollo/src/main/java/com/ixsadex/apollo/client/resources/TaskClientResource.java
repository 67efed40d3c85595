package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.models.Task;

import javax.ws.rs.Path;

/**
 * Tasks of the job service.
 */
@ServiceName("tasks")
@Path("/tasks")
public interface TaskClientResource extends AbstractCrudClientResource<Task> {
}
