package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;

import javax.ws.rs.Path;

/**
 * The scheduler service; components wait for it to be registered before they create scheduled objects.
 */
@ServiceName("scheduler")
@Path("/scheduler")
public interface SchedulerClientResource extends AbstractClientResource {
}
