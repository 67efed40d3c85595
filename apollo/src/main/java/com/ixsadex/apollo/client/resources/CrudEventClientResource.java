/*
 * Lets a component post one FusionCrudEvent as JSON to the "crud-events" service at
 * /crud-events/submit, with no answer body.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.models.FusionCrudEvent;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;

@ServiceName("crud-events")
@Path("/crud-events")
public interface CrudEventClientResource extends AbstractClientResource {

  @POST
  @Path("/submit")
  @Consumes(MediaType.APPLICATION_JSON)
  void postEvent(FusionCrudEvent event);
}
