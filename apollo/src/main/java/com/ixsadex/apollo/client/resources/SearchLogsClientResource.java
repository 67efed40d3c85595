package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;

import javax.ws.rs.Path;

/**
 * The search logs service; components wait for it to be registered before they create the log collections.
 */
@ServiceName("searchLogs")
@Path("/searchLogs")
public interface SearchLogsClientResource extends AbstractClientResource {
}
