/*
 * Reads, adds and clears history events on the "history" service at two levels, a whole service
 * and a single item within it; every path nests under {service}, and item paths add /items/{item}.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.History;
import com.ixsadex.apollo.common.models.HistoryEvent;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ServiceName("history")
@Path("/history")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface HistoryClientResource extends AbstractClientResource {

  /**
   * Lists names at the root path; clearAllServiceHistory shares this path and differs only by
   * using DELETE.
   */
  @GET
  List<String> listAllServices() throws RESTError;

  @DELETE
  void clearAllServiceHistory() throws RESTError;

  /**
   * timeRange and maxLength are optional and stay null when omitted, since maxLength is an Integer
   * rather than an int.
   */
  @GET
  @Path("{service}")
  History getServiceHistory(@PathParam("service") String service, @QueryParam("timeRange") String timeRange,
                            @QueryParam("maxLength") Integer maxLength) throws RESTError;

  /**
   * PUT with a HistoryEvent body; the same {service} path serves get, add and clear, told apart
   * only by HTTP method.
   */
  @PUT
  @Path("{service}")
  void addServiceHistory(@PathParam("service") String service, HistoryEvent event) throws RESTError;

  @DELETE
  @Path("{service}")
  void clearServiceHistory(@PathParam("service") String service) throws RESTError;

  @GET
  @Path("{service}/items")
  List<String> listAllItems(@PathParam("service") String service) throws RESTError;

  @DELETE
  @Path("{service}/items")
  void clearAllItemHistory(@PathParam("service") String service) throws RESTError;

  /**
   * Takes the same optional filters as getServiceHistory, applied to a single item.
   */
  @GET
  @Path("{service}/items/{item}")
  History getItemHistory(@PathParam("service") String service, @PathParam("item") String item,
                         @QueryParam("timeRange") String timeRange, @QueryParam("maxLength") Integer maxLength) throws RESTError;

  @PUT
  @Path("{service}/items/{item}")
  void addItemHistory(@PathParam("service") String service, @PathParam("item") String item, HistoryEvent event) throws RESTError;

  @DELETE
  @Path("{service}/items/{item}")
  void clearItemHistory(@PathParam("service") String service, @PathParam("item") String item) throws RESTError;
}
