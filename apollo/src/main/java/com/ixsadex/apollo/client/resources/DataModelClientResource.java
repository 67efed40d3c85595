package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;

import java.util.Map;

import javax.ws.rs.Path;

/**
 * Data models of the data model service, as JSON objects.
 */
@ServiceName("data-models")
@Path("/data-models")
public interface DataModelClientResource extends AbstractCrudClientResource<Map<String, Object>> {
}
