/*
 * Reads, searches and writes configuration properties on the "configurations" service, one
 * property per {key} path segment.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ServiceName("configurations")
@Path("/configurations")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface ConfigurationClientResource extends AbstractClientResource {

  @GET
  @Path("{key}")
  String getProperty(@PathParam("key") String key) throws RESTError;

  /**
   * Omitted pattern or prefix arrive as null, while verbose arrives as false because it is a
   * primitive boolean.
   */
  @GET
  Map<String, Object> find(@QueryParam("pattern") String pattern, @QueryParam("prefix") String prefix,
                           @QueryParam("verbose") boolean verbose) throws RESTError;

  /**
   * The request body carries the new value; secret is a Boolean, so it stays null when the caller
   * leaves it out.
   */
  @PUT
  @Path("{key}")
  void setProperty(@PathParam("key") String key, String value, @QueryParam("secret") Boolean secret) throws RESTError;

  /**
   * Unlike setProperty, this method also accepts the value as text/plain.
   */
  @POST
  @Path("{key}")
  @Consumes({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
  void createProperty(@PathParam("key") String key, String value, @QueryParam("secret") Boolean secret) throws RESTError;
}
