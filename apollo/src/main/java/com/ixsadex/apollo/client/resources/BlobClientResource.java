package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.blobs.BlobFilterParams;
import com.ixsadex.apollo.common.blobs.BlobMetadata;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.rest.IfMatchHeader;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ExternalDocs;

import java.io.InputStream;
import java.util.Collection;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Client resource for the blob service.
 *
 * <br/><br/>
 *
 * The blob service is accessible over HTTP through the /blobs endpoint. This interface will allow
 * HTTP requests to list, write to, read directly from, or to remove blobs.
 *
 */
@ServiceName("blobs")
@Path("/blobs")
public interface BlobClientResource extends AbstractClientResource {

  /**
   * The key under which a blob's resource type is given.
   */
  String RESOURCE_TYPE_KEY = "resourceType";
  /**
   * Legacy name of the resource type key.
   */
  @Deprecated
  String LEGACY_RESOURCE_TYPE_KEY = "subtype";
  /**
   * The dir parameter is sent as an HTTP query parameter and will define a directory to list.
   */
  String DIR_QUERY_PARAMETER = "dir";
  /**
   * The recurse parameter is sent as an HTTP query parameter and will determine if all child directories should be recursively listed.
   */
  String RECURSE_QUERY_PARAMETER = "recurse";
  /**
   * The default value for the recurse query parameter. By default, child directories are not recursed.
   */
  String RECURSE_QUERY_PARAMETER_DEFAULT_VALUE = "false";
  /**
   * The string value sent down to perform a recurse on a given directory.
   */
  String RECURSE_QUERY_PARAMETER_PERFORM_VALUE = "true";
  /**
   * The showdirs query parameter is sent as an HTTP query parameter and will determine if all child directories should be listed when listing a parent directory.
   */
  String SHOW_DIRS_QUERY_PARAMETER = "showdirs";
  /**
   * The default value for the showDirs query parameter. By default, showdirs will be false, or directories will not be shown when listing a parent directory.
   */
  String SHOW_DIRS_QUERY_PARAMETER_DEFAULT_VALUE = "false";
  /**
   * The parameter to filter out "hidden" blobs.
   */
  String SHOW_HIDDEN_BLOBS_PARAMETER = "hidden";
  /**
   * The root directory for the blob service.
   */
  String BLOB_ROOT_DIRECTORY = "/";
  BlobResourceType DEFAULT_FUSION_BLOB_RESOURCE_TYPE = BlobResourceType.UNSPECIFIED;
  String COMMIT_QUERY_PARAMETER = "commit";
  String COMMIT_QUERY_PARAMETER_DEFAULT_VALUE = "true";
  String UPDATE_QUERY_PARAMETER = "update";
  String UPDATE_QUERY_PARAMETER_DEFAULT_VALUE = "both";

  @GET
  @Produces({MediaType.APPLICATION_JSON})
  @ApiOperation("List blobs")
  Collection<Blob> listBlobManifests(
      @ApiParam("Directory to be queries") @QueryParam(DIR_QUERY_PARAMETER) String path,
      @ApiParam("Recurse when querying directory") @QueryParam(RECURSE_QUERY_PARAMETER) @DefaultValue(RECURSE_QUERY_PARAMETER_DEFAULT_VALUE) Boolean recurse,
      @ApiParam("Show directories when querying directory") @QueryParam(SHOW_DIRS_QUERY_PARAMETER) @DefaultValue(SHOW_DIRS_QUERY_PARAMETER_DEFAULT_VALUE) Boolean showDirs,
      @ApiParam("List filters") @Context BlobFilterParams blobFilters
  ) throws RESTError;


  @HEAD
  @Path("{id:.*}")
  @Produces({"application/*", "text/*"})
  @ApiOperation("Retrieve a blob's metadata only")
  Response getBlobMetadata(@ApiParam("The blob ID") @PathParam("id") String path) throws RESTError;

  @GET
  @Path("{id:.*}")
  @Produces({"application/*", "text/*"})
  @ApiOperation("Retrieve a blob")
  Response getBlob(@ApiParam("The blob ID") @PathParam("id") String path) throws RESTError;

  @PUT
  @Path("{id:.*}")
  @Consumes({MediaType.WILDCARD})
  @Produces({MediaType.APPLICATION_JSON})
  @ApiOperation("Upload a blob and define its ID")
  Response putBlob(@ApiParam("The blob ID") @PathParam("id") String path,
                   @ApiParam("An entity tag to match against the specified blob") @ExternalDocs(value = "See RFC-2616", url = "https://www.w3.org/Protocols/rfc2616/rfc2616-sec14.html") @HeaderParam("If-Match") @DefaultValue("\"0\"") IfMatchHeader ifMatch,
                   @ApiParam("The media type of the entity body") @ExternalDocs(value = "See RFC-2616", url = "https://www.w3.org/Protocols/rfc2616/rfc2616-sec14.html") @HeaderParam(HttpHeaders.CONTENT_TYPE) @DefaultValue(MediaType.APPLICATION_OCTET_STREAM) String contentTypeString,
                   @ApiParam("The blob sub-type of the entity") @HeaderParam("fusion-blob-type") String blobSubType,
                   @ApiParam("Metadata") @Context BlobMetadata metadata,
                   @ApiParam("Whether to commit to Solr Blob store or not") @QueryParam(COMMIT_QUERY_PARAMETER) @DefaultValue(COMMIT_QUERY_PARAMETER_DEFAULT_VALUE) boolean commit,
                   @ApiParam("update the data, metadata, or both (default)") @QueryParam(UPDATE_QUERY_PARAMETER) @DefaultValue(UPDATE_QUERY_PARAMETER_DEFAULT_VALUE) String update,
                   @ApiParam("The blob to store")  InputStream inputStream) throws RESTError;

  @DELETE
  @Path("{id:.*}")
  @ApiOperation("Remove a blob from the blob store")
  void deleteFile(@ApiParam("The blob ID") @PathParam("id") String blobId,
                  @ApiParam("An entity tag to match against the specified blob") @ExternalDocs(value = "See RFC-2616", url = "https://www.w3.org/Protocols/rfc2616/rfc2616-sec14.html") @HeaderParam("If-Match") @DefaultValue("\"0\"") IfMatchHeader ifMatch,
                  @ApiParam("Whether to commit to Solr Blob store or not") @QueryParam(COMMIT_QUERY_PARAMETER) @DefaultValue(COMMIT_QUERY_PARAMETER_DEFAULT_VALUE) boolean commit) throws RESTError;

  @PUT
  @Path("/convert")
  @Produces({"application/*", "text/*"})
  @ApiOperation("migrate blob manifests from 3.x to 4.x format")
  Response migrateBlobManifests() throws RESTError;

}
