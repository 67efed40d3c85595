package com.ixsadex.apollo.client;

import java.io.InputStream;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

/**
 * Client resource for any path below a service's base URL; the path may hold slashes, which
 * {@link ClientResourceProxy} keeps unencoded for this interface.
 */
@Path("/")
public interface GenericProxyResource {

  @GET
  @Path("{path: .*}")
  Response get(@PathParam("path") String path);

  @PUT
  @Path("{path: .*}")
  Response put(@PathParam("path") String path, InputStream entity);

  @POST
  @Path("{path: .*}")
  Response post(@PathParam("path") String path, InputStream entity);

  @DELETE
  @Path("{path: .*}")
  Response delete(@PathParam("path") String path);
}
