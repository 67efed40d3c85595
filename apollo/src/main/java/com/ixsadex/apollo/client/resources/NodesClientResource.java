/*
 * Reports node information from the "nodes" service in three JSON shapes: a map of names to URI
 * collections, a map of URIs to name collections, and a plain collection of host strings.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;

import java.net.URI;
import java.util.Collection;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ServiceName("nodes")
@Path("/nodes")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface NodesClientResource extends AbstractClientResource {

  @GET
  @Path("up")
  Map<String, Collection<URI>> up() throws RESTError;

  @GET
  @Path("upByHost")
  Map<URI, Collection<String>> upByHost() throws RESTError;

  @GET
  @Path("hosts")
  Collection<String> hosts() throws RESTError;
}
