/*
 * Queries the "introspect" service for ResourceDescriptor values, either for one named service or
 * as a map covering many.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.ResourceDescriptor;

import java.util.Map;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ServiceName("introspect")
@Path("/introspect")
public interface IntrospectionClientResource extends AbstractClientResource {

  @GET
  @Path("{service}")
  @Produces(MediaType.APPLICATION_JSON)
  ResourceDescriptor getServiceInstance(@PathParam("service") String service) throws RESTError;

  /**
   * The server reads local as false when the client leaves it out, so a null Boolean passed
   * through a proxy behaves as false.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  Map<String, ResourceDescriptor> listServices(@QueryParam("local") @DefaultValue("false") Boolean local) throws RESTError;
}
