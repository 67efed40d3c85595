/*
 * Manages search cluster definitions on the "searchCluster" service, keyed by {id}; unlike
 * AbstractCrudClientResource, create and update here take a validate query flag, and system info
 * can be fetched per cluster.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.solr.client.InfoAPI;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

@ServiceName("searchCluster")
@Path("/searchCluster")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface SearchClusterClientResource extends AbstractClientResource {

  /**
   * The literal "_schema" segment outranks the {id} template, so this path never reaches
   * getSearchCluster.
   */
  @GET
  @Path("_schema")
  ObjectType getSchema() throws RESTError;

  @GET
  List<SearchCluster> listSearchClusters() throws RESTError;

  @GET
  @Path("{id}")
  SearchCluster getSearchCluster(@PathParam("id") String id) throws RESTError;

  /**
   * validate is a Boolean, so it is null, not false, when the caller passes nothing.
   */
  @POST
  SearchCluster createSearchCluster(SearchCluster cluster, @QueryParam("validate") Boolean validate) throws RESTError;

  @DELETE
  @Path("{id}")
  void deleteSearchCluster(@PathParam("id") String id, @HeaderParam(HttpHeaders.IF_MATCH) @DefaultValue("\"-1\"") IfMatchHeader ifMatch) throws RESTError;

  /**
   * PUT on {id}; without an If-Match header, ifMatch is built from the default string rather than
   * being null.
   */
  @PUT
  @Path("{id}")
  SearchCluster createOrUpdateSearchCluster(@PathParam("id") String id, @HeaderParam(HttpHeaders.IF_MATCH) @DefaultValue("\"-1\"") IfMatchHeader ifMatch,
                                            SearchCluster cluster, @QueryParam("validate") Boolean validate) throws RESTError;

  /**
   * nodeName and all are both nullable filters that narrow or widen which nodes are asked; the
   * answer is a map of InfoAPI.SystemInfo values.
   */
  @GET
  @Path("{id}/systemInfo")
  Map<String, InfoAPI.SystemInfo> getSystemInfo(@PathParam("id") String id, @QueryParam("nodeName") String nodeName,
                                                @QueryParam("all") Boolean allNodes) throws RESTError;
}
