package com.ixsadex.apollo.resources;

import com.google.common.collect.ImmutableSet;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.AuthorizationContextThreadLocal;
import com.ixsadex.apollo.security.GlobPermission;
import com.ixsadex.apollo.security.HttpAccessRequest;
import com.ixsadex.apollo.security.HttpMethod;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.solr.client.SolrClient;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ExternalDocs;

import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName(value = SolrAdminProxyResource.SERVICE_NAME)
@Path(SolrAdminProxyResource.PATH)
public class SolrAdminProxyResource extends AbstractProxyResource {

    public static final String SERVICE_NAME = "solrAdmin";
    /**
     * Serves as the JAX-RS root of this resource, the prefix of every path given to the permission
     * check, and the path shown in the 401 message.
     */
    public static final String PATH = "/" + SERVICE_NAME;

    protected final Logger LOG = LoggerFactory.getLogger(SolrAdminProxyResource.class);

    private static final GlobPermission SOLR_ADMIN_PERMISSION = new GlobPermission(ImmutableSet.of(HttpMethod.PUT,
            HttpMethod.HEAD, HttpMethod.POST, HttpMethod.GET, HttpMethod.PATCH, HttpMethod.DELETE), "/**");

    /**
     * Maps a search cluster ID to its SolrClient, which supplies both the forwarding base URI and
     * the Jersey client.
     */
    private final SearchClusterComponent searchClusterComponent;

    @Inject
    public SolrAdminProxyResource(final ServiceInstanceFactory serviceInstanceFactory,
            final SearchClusterComponent searchClusterComponent) {
        super(serviceInstanceFactory);
        this.searchClusterComponent = searchClusterComponent;
    }

    /**
     * Returns the cluster's SolrClient, or null when the component rejects the ID with
     * IllegalArgumentException. Any other exception propagates out of the handler.
     */
    private SolrClient getSolrClient(String searchClusterId) {
        try {
            SolrClient solrClient = this.searchClusterComponent.getSolrClientForSearchCluster(searchClusterId);
            return solrClient;
        } catch (IllegalArgumentException e) {
            // Unknown search cluster; callers answer with 404
            return null;
        }
    }

    /**
     * The {path:.*} template captures the rest of the URI, slashes included and possibly empty.
     * For example, /solrAdmin/c1/admin/cores gives searchClusterId c1 and path admin/cores.
     */
    @HEAD
    @Path("{searchClusterId}/{path:.*}")
    @ApiOperation(value = "Issue an HTTP HEAD request to the specified Solr cluster")
    public Response proxyHeadRequestToSolr(
            @ApiParam(value = "The Solr search cluster ID") @PathParam("searchClusterId") String searchClusterId,
            @ApiParam(value = "The path for the HTTP request") @PathParam("path") String path,
            @ApiParam(value = "Solr request headers") @Context HttpHeaders headers,
            @ApiParam(value = "Solr request parameters") @Context UriInfo uriInfo) throws Exception {

        // Authorization runs before the cluster lookup. A caller without permission therefore gets
        // 401 whether or not the cluster exists, and only authorized callers can see a 404 for an
        // unknown cluster.
        if (!hasAccessToAdminProxy(HttpMethod.HEAD, searchClusterId, path)) {
            return Response.status(Response.Status.UNAUTHORIZED)
                    .entity(createUnauthorizedErrorBasedOnMethod(HttpMethod.HEAD)).build();
        }

        final SolrClient solrClient = this.getSolrClient(searchClusterId);
        if (solrClient == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        String solrUrl = solrClient.getBaseUri();
        // The cluster is looked up again here to take its Jersey client; the solrClient found
        // above is not reused for this.
        Client client = this.searchClusterComponent.getSolrClientForSearchCluster(searchClusterId).getJerseyClient();
        // The full incoming URI, query string included, goes to the proxy method together with the
        // Solr base URI and the captured path.
        return this.proxyHeadRequest(client, uriInfo.getRequestUri(), solrUrl, path, headers);
    }

    @OPTIONS
    @Path("{searchClusterId}/{path:.*}")
    @ApiOperation(value = "Retrieve the options for a Solr command")
    public Response proxyOptionsRequestToSolr(
            @ApiParam(value = "The Solr search cluster ID") @PathParam("searchClusterId") String searchClusterId,
            @ApiParam(value = "The path to the Solr command to run")
            @ExternalDocs(value = "See the Solr Collections API documentation for a list of paths and parameters", url = "https://cwiki.apache.org/confluence/display/solr/Collections+API")
            @PathParam("path") String path,
            @ApiParam(value = "Solr request headers") @Context HttpHeaders headers,
            @ApiParam(value = "Solr request parameters") @Context UriInfo uriInfo) throws Exception {

        if (!hasAccessToAdminProxy(HttpMethod.OPTIONS, searchClusterId, path)) {
            return Response.status(Response.Status.UNAUTHORIZED)
                    .entity(createUnauthorizedErrorBasedOnMethod(HttpMethod.OPTIONS)).build();
        }

        final SolrClient solrClient = this.getSolrClient(searchClusterId);
        if (solrClient == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        String solrUrl = solrClient.getBaseUri();
        Client client = this.searchClusterComponent.getSolrClientForSearchCluster(searchClusterId).getJerseyClient();
        return this.proxyOptionsRequest(client, uriInfo.getRequestUri(), solrUrl, path, headers);
    }

    @GET
    @Path("{searchClusterId}/{path:.*}")
    @ApiOperation(value = "Issue a Solr command to the specified search cluster")
    public Response proxyGetRequestToSolr(
            @ApiParam(value = "The Solr search cluster ID") @PathParam("searchClusterId") String searchClusterId,
            @ApiParam(value = "The path to the Solr command to run")
            @ExternalDocs(value = "See the Solr Collections API documentation for a list of paths and parameters", url = "https://cwiki.apache.org/confluence/display/solr/Collections+API")
            @PathParam("path") String path,
            @ApiParam(value = "Solr request headers") @Context HttpHeaders headers,
            @ApiParam(value = "Solr request parameters") @Context UriInfo uriInfo) throws Exception {

        if (!hasAccessToAdminProxy(HttpMethod.GET, searchClusterId, path)) {
            return Response.status(Response.Status.UNAUTHORIZED)
                    .entity(createUnauthorizedErrorBasedOnMethod(HttpMethod.GET)).build();
        }

        final SolrClient solrClient = this.getSolrClient(searchClusterId);
        if (solrClient == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        String solrUrl = solrClient.getBaseUri();
        Client client = this.searchClusterComponent.getSolrClientForSearchCluster(searchClusterId).getJerseyClient();
        // GET forwards no body; the last argument, which carries the entity stream for PUT and
        // POST, is null here.
        return this.proxyGetRequest(client, uriInfo.getRequestUri(), solrUrl, path, headers, null);
    }

    @PUT
    @Path("{searchClusterId}/{path:.*}")
    @ApiOperation(value = "Issue a Solr command to the specified search cluster")
    public Response proxyPutRequestToSolr(
            @ApiParam(value = "The Solr search cluster ID") @PathParam("searchClusterId") String searchClusterId,
            @ApiParam(value = "The path to the Solr command to run")
            @ExternalDocs(value = "See the Solr Collections API documentation for a list of paths and parameters", url = "https://cwiki.apache.org/confluence/display/solr/Collections+API")
            @PathParam("path") String path,
            @ApiParam(value = "Solr request headers") @Context HttpHeaders headers,
            @ApiParam(value = "Solr request parameters") @Context UriInfo uriInfo,
            @ApiParam(value = "Solr request entity") InputStream entity) throws Exception {

        if (!hasAccessToAdminProxy(HttpMethod.PUT, searchClusterId, path)) {
            return Response.status(Response.Status.UNAUTHORIZED)
                    .entity(createUnauthorizedErrorBasedOnMethod(HttpMethod.PUT)).build();
        }

        final SolrClient solrClient = this.getSolrClient(searchClusterId);
        if (solrClient == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        String solrUrl = solrClient.getBaseUri();
        Client client = this.searchClusterComponent.getSolrClientForSearchCluster(searchClusterId).getJerseyClient();
        // The request body stream is handed to the proxy call unread.
        return this.proxyPutRequest(client, uriInfo.getRequestUri(), solrUrl, path, headers, entity);
    }

    @POST
    @Path("{searchClusterId}/{path:.*}")
    @ApiOperation(value = "Issue a Solr command to the specified search cluster")
    public Response proxyPostRequestToSolr(
            @ApiParam(value = "The Solr search cluster ID") @PathParam("searchClusterId") String searchClusterId,
            @ApiParam(value = "The path to the Solr command to run")
            @ExternalDocs(value = "See the Solr Collections API documentation for a list of paths and parameters", url = "https://cwiki.apache.org/confluence/display/solr/Collections+API")
            @PathParam("path") String path,
            @ApiParam(value = "Solr request headers") @Context HttpHeaders headers,
            @ApiParam(value = "Solr request parameters") @Context UriInfo uriInfo,
            @ApiParam(value = "Solr request entity") InputStream entity) throws Exception {
        if (!hasAccessToAdminProxy(HttpMethod.POST, searchClusterId, path)) {
            return Response.status(Response.Status.UNAUTHORIZED)
                    .entity(createUnauthorizedErrorBasedOnMethod(HttpMethod.POST)).build();
        }

        final SolrClient solrClient = this.getSolrClient(searchClusterId);
        if (solrClient == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        String solrUrl = solrClient.getBaseUri();
        Client client = this.searchClusterComponent.getSolrClientForSearchCluster(searchClusterId).getJerseyClient();
        return this.proxyPostRequest(client, uriInfo.getRequestUri(), solrUrl, path, headers, entity);
    }

    /**
     * This handler declares no entity parameter, so a body sent with the DELETE is not forwarded.
     */
    @DELETE
    @Path("{searchClusterId}/{path:.*}")
    @ApiOperation(value = "Issue a Solr command to the specified search cluster")
    public Response proxyDeleteRequestToSolr(
            @ApiParam(value = "The Solr search cluster ID") @PathParam("searchClusterId") String searchClusterId,
            @ApiParam(value = "The path to the Solr command to run")
            @ExternalDocs(value = "See the Solr Collections API documentation for a list of paths and parameters", url = "https://cwiki.apache.org/confluence/display/solr/Collections+API")
            @PathParam("path") String path,
            @ApiParam(value = "Solr request headers") @Context HttpHeaders headers,
            @Context UriInfo uriInfo) throws Exception {
        if (!hasAccessToAdminProxy(HttpMethod.DELETE, searchClusterId, path)) {
            return Response.status(Response.Status.UNAUTHORIZED)
                    .entity(createUnauthorizedErrorBasedOnMethod(HttpMethod.DELETE)).build();
        }

        final SolrClient solrClient = this.getSolrClient(searchClusterId);
        if (solrClient == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        String solrUrl = solrClient.getBaseUri();
        Client client = this.searchClusterComponent.getSolrClientForSearchCluster(searchClusterId).getJerseyClient();
        return this.proxyDeleteRequest(client, uriInfo.getRequestUri(), solrUrl, path, headers);
    }

    public static boolean hasAccessToAdminProxy(final HttpMethod httpMethod, final String searchClusterId,
            final String path) throws URISyntaxException {
        final AuthorizationContext authorizationContext = AuthorizationContextThreadLocal.get().orElse(null);
        if (authorizationContext != null && authorizationContext.getSubject() != null) {
            final List<GlobPermission> globPermissions = new ArrayList<>(
                    authorizationContext.getSubject().getPermissions());
            // Get rid of this wildcard PUT/whatever:/solrAdmin/**
            globPermissions.removeIf((globPermission -> {
                return SOLR_ADMIN_PERMISSION.getMethods().containsAll(globPermission.getMethods())
                        && SOLR_ADMIN_PERMISSION.getPath().equals(globPermission.getPath());
            }));

            // Do the auth check
            final String pathToCheck = PATH + "/" + searchClusterId + "/" + path;
            // Example: DELETE on cluster c1 with path admin/cores is checked as DELETE on
            // /solrAdmin/c1/admin/cores against the filtered list. An empty path gives
            // /solrAdmin/c1/ with a trailing slash.
            if (authorizationContext.isAuthorized(globPermissions, new HttpAccessRequest(httpMethod, pathToCheck))) {
                return true;
            }
        }
        return false;
    }

    private RESTError createUnauthorizedErrorBasedOnMethod(final HttpMethod httpMethod) {
        return new RESTError(Response.Status.UNAUTHORIZED, Errors.NotAuthorized,
                "Explicit permission " + httpMethod + ":" + PATH + "/** is required to access this resource");
    }
}
