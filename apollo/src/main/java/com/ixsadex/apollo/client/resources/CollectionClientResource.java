/*
 * Declares the HTTP contract for the collections service under /collections, so each method stands
 * for one verb on either a collection name or its features, stats and status subpaths. The
 * class-level media types make JSON the request and response format for every method, since none
 * of them overrides it. The update and delete calls take an If-Match header parsed into
 * IfMatchHeader, which carries the entity tag the request is checked against. The interface holds
 * no state and needs no order of calls; each method is a single request.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.CollectionMetrics;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.solr.client.ZookeeperAPI;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ExternalDocs;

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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@ServiceName("collections")
@Path("/collections")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface CollectionClientResource extends AbstractClientResource {

  @GET
  @ApiOperation("Return properties for all existing collections")
  List<Collection> getCollections(@Context AuthorizationContext authorizationContext) throws RESTError;

  @POST
  Collection createCollection(Collection collection,
                              @Deprecated @ApiParam("A boolean to indicate if pipelines should also be created. This has been deprecated in favor of 'relatedObjects'")
                              @QueryParam("pipelines") @DefaultValue("true") Boolean createPipelineByDefault) throws RESTError;

  @PUT
  @Path("{collection}")
  @ApiOperation("Create a new data collection or update an existing one")
  Collection overwriteCollection(@ApiParam("The name of a collection") @PathParam("collection") String id,
                                 @ApiParam("An entity tag to match against the specified blob") @ExternalDocs(value = "See RFC-2616", url = "https://www.w3.org/Protocols/rfc2616/rfc2616-sec14.html") @HeaderParam("If-Match") IfMatchHeader ifMatch,
                                 @ApiParam("JSON-formatted configuration values") Collection collection) throws RESTError;

  @GET
  @Path("{collection}")
  @ApiOperation("Return the properties for a specific collection")
  Collection getCollection(@ApiParam("The name of a collection") @PathParam("collection") String name) throws RESTError;

  /**
   * The three Boolean query parameters have no defaults, so each one that is left out arrives as
   * null rather than false, and an implementation has to treat null as its own case. For example,
   * ?solr=true alone gives deleteFromSolr true while deleteSignals and deletePipeline are null.
   */
  @DELETE
  @Path("{collection}")
  @ApiOperation("Delete a collection")
  void deleteCollection(@ApiParam("The name of a collection") @PathParam("collection") String id,
                        @ApiParam("'True' to delete the collection from Solr while it is deleted from Fusion") @QueryParam("solr") Boolean deleteFromSolr,
                        @ApiParam("'True' to also delete associated signals and searchLogs collections") @QueryParam("purge") Boolean deleteSignals,
                        @ApiParam("'True' to also delete associated pipelines") @QueryParam("pipelines") Boolean deletePipeline,
                        @ApiParam("An entity tag to match against the specified collection") @ExternalDocs(value = "See RFC-2616", url = "https://www.w3.org/Protocols/rfc2616/rfc2616-sec14.html") @HeaderParam("If-Match") IfMatchHeader ifMatch) throws RESTError;

  @GET
  @Path("{collection}/features")
  @ApiOperation("Return all features for a specified collection")
  List<Feature> listFeatures(@ApiParam("The name of a collection") @PathParam("collection") String collection) throws RESTError;

  @GET
  @Path("{collection}/features/{feature}")
  @ApiOperation("Return all properties for a specified feature in a collection")
  Feature getFeature(@ApiParam("The name of a collection") @PathParam("collection") String collection,
                     @ApiParam("The name of a feature") @PathParam("feature") String feature) throws RESTError;

  /**
   * The new feature settings are taken as a raw JSON map rather than a typed model. callback and
   * ifMatch are null when the request leaves them out.
   */
  @PUT
  @Path("{collection}/features/{feature}")
  @ApiOperation("Update a feature's properties")
  void overwriteFeature(@ApiParam("The name of a collection") @PathParam("collection") String collectionName,
                        @ApiParam("The name of a feature") @PathParam("feature") String feature,
                        @ApiParam("Additional commands to execute") @QueryParam("callback") Boolean callback,
                        @ApiParam("An entity tag to match against the specified feature") @ExternalDocs(value = "See RFC-2616", url = "https://www.w3.org/Protocols/rfc2616/rfc2616-sec14.html") @HeaderParam("If-Match") IfMatchHeader ifMatch,
                        @ApiParam("JSON-formatted configuration values") Map<String, Object> properties) throws RESTError;

  /**
   * The {feature} path segment is bound to the parameter named fusion. As with overwriteFeature,
   * the callback flag and the If-Match tag are optional and are null when absent.
   */
  @DELETE
  @Path("{collection}/features/{feature}")
  @ApiOperation("Remove a feature from a collection")
  void resetFeature(@ApiParam("The name of a collection") @PathParam("collection") String collectionName,
                    @ApiParam("The name of a feature") @PathParam("feature") String fusion,
                    @ApiParam("Additional commands to execute") @QueryParam("callback") Boolean callback,
                    @ApiParam("An entity tag to match against the specified feature") @ExternalDocs(value = "See RFC-2616", url = "https://www.w3.org/Protocols/rfc2616/rfc2616-sec14.html") @HeaderParam("If-Match") IfMatchHeader ifMatch) throws RESTError;

  @GET
  @Path("{collection}/stats")
  @ApiOperation(value = "Return statistics about a collection",
      notes = "Stats include the number of documents in the index, how many requests have been made " +
                  "of the collection, the average request time, and the index size in bytes")
  CollectionMetrics getCollectionMetrics(@ApiParam("The name of a collection") @PathParam("collection") String collection) throws RESTError;

  /**
   * Besides RESTError, this method declares the checked Exception, so any caller has to catch or
   * rethrow Exception in general.
   */
  @GET
  @Path("{collection}/status")
  @ApiOperation(value = "Return the status of a collection",
      notes = "Status includes the state of each shard and each shard’s replica. " +
                  "Each shard will be listed, and within that each replica, including the core name, its status as leader, " +
                  "the base URL, and the node name")
  ZookeeperAPI.CollectionInfo getCollectionStatus(@ApiParam("The name of a collection") @PathParam("collection") String collection) throws Exception, RESTError;

}
