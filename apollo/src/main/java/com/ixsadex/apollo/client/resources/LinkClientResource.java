package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.links.Link;

import java.util.Collection;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * The links between objects (see {@link com.ixsadex.apollo.links.LinkStreamBuilder}).
 */
@ServiceName("links")
@Path("/links")
@Produces(MediaType.APPLICATION_JSON)
public interface LinkClientResource extends AbstractClientResource {

  /**
   * @return the links that start at the subject resource (e.g. "app:products")
   */
  @GET
  @Path("{subject}/directed")
  Collection<Link> getDirectedLinks(@PathParam("subject") String subject, @QueryParam("transitive") boolean transitive,
                                    @QueryParam("directional") boolean directional,
                                    @QueryParam("skipSharedGroup") boolean skipSharedGroup) throws RESTError;
}
