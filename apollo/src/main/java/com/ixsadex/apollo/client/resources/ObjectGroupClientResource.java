/*
 * Binds the CRUD contract to ObjectGroup entities served by the "groups" service under /groups.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.models.ObjectGroup;

import javax.ws.rs.Path;

@ServiceName("groups")
@Path("/groups")
public interface ObjectGroupClientResource extends AbstractCrudClientResource<ObjectGroup> {
}
