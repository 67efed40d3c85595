/*
 * Binds the CRUD contract to FusionApp entities served by the "apps" service under /apps.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.models.FusionApp;

import javax.ws.rs.Path;

@ServiceName("apps")
@Path("/apps")
public interface AppClientResource extends AbstractCrudClientResource<FusionApp> {
}
