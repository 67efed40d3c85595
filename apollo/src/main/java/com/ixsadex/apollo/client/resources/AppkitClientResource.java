package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;

import java.util.Map;

import javax.ws.rs.Path;

/**
 * Appkit apps of the appkit service, as JSON objects.
 */
@ServiceName("appkit")
@Path("/appkit")
public interface AppkitClientResource extends AbstractCrudClientResource<Map<String, Object>> {
}
