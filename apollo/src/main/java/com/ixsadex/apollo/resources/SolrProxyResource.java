/*
 * Proxies GET, POST, PUT and DELETE requests under /solr/{collection}/... to Solr, addressed by
 * the collection's Solr name rather than its ID. Each handler resolves the collection through
 * CollectionComponent and answers 404 if it is absent. It then has SolrAuthorizationComponent
 * check the collection and shards query parameters against the collection's search cluster and the
 * caller's authorization context. After that it gets the collection's SolrClient, prefixes the
 * path with the target Solr collection or partition, strips the Cookie header and forwards the
 * request through AbstractProxyResource. Luke GETs are sent to the last partition, and update
 * POSTs are sent to every partition when there is more than one.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.component.solr.SolrAuthorizationComponent;
import com.ixsadex.apollo.partitioning.DocumentAssignmentStrategy;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.AuthorizationContextThreadLocal;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.solr.client.SolrClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName(value = SolrProxyResource.SERVICE_NAME)
@Path(SolrProxyResource.PATH)
public class SolrProxyResource extends AbstractProxyResource {

    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    public static final String SERVICE_NAME = "solr";
    public static final String PATH = "/" + SERVICE_NAME;

    private final SearchClusterComponent searchClusterComponent;
    private final CollectionComponent collectionComponent;
    /**
     * The return value of its check is never inspected, so a failed check can stop a request here
     * only by throwing.
     */
    private final SolrAuthorizationComponent solrAuthzComponent;

    @Inject
    public SolrProxyResource(final SearchClusterComponent searchClusterComponent,
            final ServiceInstanceFactory serviceInstanceFactory,
            final SolrAuthorizationComponent solrAuthzComponent,
            final CollectionComponent collectionComponent) {
        super(serviceInstanceFactory);
        this.searchClusterComponent = searchClusterComponent;
        this.collectionComponent = collectionComponent;
        this.solrAuthzComponent = solrAuthzComponent;
    }

    /**
     * Answers 200 with no body at the bare /solr root; no collection lookup or authorization check
     * is made.
     */
    @GET
    @Produces("application/json")
    public Response ok() {
        return Response.status(Response.Status.OK).build();
    }

    /*
    path: an arbitrary Solr path for the service (i.e. /select or /update/json/docs, etc.)
    */
    @Path("{collection}/{path:.*}")
    @GET
    public Response proxyRequestToSolr(
            final @PathParam("collection") String collectionId,
            @PathParam("path") String path,
            final @Context HttpHeaders headers, final @Context UriInfo uriInfo,
            final @Context AuthorizationContext context,
            final InputStream entity) throws Exception {

        // The collection ID from the URI is resolved first, so an unknown ID ends the request with
        // 404 before any authorization check or Solr lookup.
        Optional<Collection> collection = this.collectionComponent.getCollection(collectionId);
        if (!collection.isPresent()) {
            return Response.status(404).build();
        }
        // pre validate that the proxy query parameters fall into an authorized collection and shard space
        solrAuthzComponent.checkSolrCollectionAndShardsParams(collection.get().searchClusterId, uriInfo.getQueryParameters().getFirst("collection"), uriInfo.getQueryParameters().getFirst("shards"), context);

        final SolrClient solrClient = this.searchClusterComponent.getSolrClientForCollection(collectionId);
        String solrUrl = solrClient.getBaseUri(true);

        String solrCollectionName = collection.get().solrParams.name;
        // Any path containing /luke, such as admin/luke, targets the last entry of
        // getPartitions(true) instead of the collection's Solr name; a bare luke path does not
        // match. For example, partitions [p1, p2] and path admin/luke give p2/admin/luke. With no
        // partitions the Solr name is kept.
        if (path.contains("/luke")) {
            // Use the latest partition
            DocumentAssignmentStrategy assignmentStrategy = 
                searchClusterComponent.getDocumentAssignmentStrategy(collectionId);
            List<String> partitions = assignmentStrategy.getPartitions(true);
            if (!partitions.isEmpty()) {
                solrCollectionName = partitions.get(partitions.size() - 1);
            }
        }

        // The captured path is relative, so the Solr collection name is prepended; for example,
        // name docs and path select give docs/select.
        path = solrCollectionName + "/" + path;

        Client client = solrClient.getJerseyClient();

        // The GET entity stream is forwarded too, with the Cookie header removed first.
        Response resp = this.proxyGetRequest(client, uriInfo.getRequestUri(), solrUrl, path, filterCookie(headers), entity);

        return resp;
    }

    @Path("{collection}/{path:.*}")
    @POST
    public Response proxyPostRequestToSolr(
            final @PathParam("collection") String collectionId,
            @PathParam("path") String path,
            final @Context HttpHeaders headers, final @Context UriInfo uriInfo,
            final @Context AuthorizationContext context,
            final InputStream entity) throws Exception {

        Optional<Collection> collection = collectionComponent.getCollection(collectionId);
        if (!collection.isPresent()) {
            return Response.status(404).build();
        }

        // pre validate that the proxy query parameters fall into an authorized collection and shard space
        solrAuthzComponent.checkSolrCollectionAndShardsParams(collection.get().searchClusterId, uriInfo.getQueryParameters().getFirst("collection"), uriInfo.getQueryParameters().getFirst("shards"), context);

        final SolrClient solrClient = this.searchClusterComponent.getSolrClientForCollection(collectionId);
        String solrUrl = solrClient.getBaseUri(true);

        // Only paths beginning with update (for example update or update/json/docs) are routed by
        // partition; every other POST goes to the collection's Solr name below.
        if (path.startsWith("update")) {
            DocumentAssignmentStrategy assignmentStrategy = 
                searchClusterComponent.getDocumentAssignmentStrategy(collectionId);
            List<String> partitions = assignmentStrategy.getPartitions(true);
            // Fan out the request to all partitions
            // Send the last error response back to the client, or else the last response
            if (partitions.size() > 1) {
                // The body is read fully into memory because the incoming stream can be consumed
                // only once, while each partition needs its own copy. Each iteration wraps the
                // same bytes in a fresh ByteArrayInputStream.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int read;
                while ((read = entity.read(buffer)) != -1) {
                    baos.write(buffer, 0, read);
                }
                byte[] inputBytes = baos.toByteArray();
                Response resp = null;
                Response errorResponse = null;
                // Partitions are called one after another in list order, and a failure does not
                // stop the loop. With partitions a, b, c where b answers 500 and c answers 200,
                // b's response is returned; if all three succeed, c's response is returned.
                for (String part : partitions) {
                    String partitionPath = part + "/" + path;
                    ByteArrayInputStream bais = new ByteArrayInputStream(inputBytes);
                    resp = this.proxyPostRequest(solrClient.getJerseyClient(), uriInfo.getRequestUri(), solrUrl, partitionPath, filterCookie(headers), bais);
                    LOG.info("Request to partition {}/update returned response: {}", part, resp);
                    if (resp.getStatus() >= 400) {
                        errorResponse = resp;
                    }
                }

                return errorResponse != null ? errorResponse : resp;
            } else {
                // With exactly one partition the request goes to that partition; with none it goes
                // to the collection's Solr name. The body stream is passed through without
                // buffering.
                String partitionPath = 
                    (partitions.isEmpty() ? collection.get().solrParams.name : partitions.get(0)) + "/" + path;
                Response resp = this.proxyPostRequest(solrClient.getJerseyClient(), uriInfo.getRequestUri(), solrUrl, partitionPath, filterCookie(headers), entity);
                return resp;
            }
        }

        path = collection.get().solrParams.name + "/" + path;
 
        Response resp = this.proxyPostRequest(solrClient.getJerseyClient(), uriInfo.getRequestUri(), solrUrl, path, filterCookie(headers), entity);

        return resp;
    }

    @Path("{collection}/{path:.*}")
    @PUT
    public Response proxyPutRequestToSolr(
            final @PathParam("collection") String collectionId,
            @PathParam("path") String path,
            final @Context HttpHeaders headers, final @Context UriInfo uriInfo,
            final InputStream entity) throws Exception {

        // Unlike GET and POST, PUT and DELETE read the authorization context from
        // AuthorizationContextThreadLocal instead of an injected parameter, and pass null when
        // none is set.
        Optional<Collection> collection = collectionComponent.getCollection(collectionId);
        if (!collection.isPresent()) {
            return Response.status(404).build();
        }

        // pre validate that the proxy query parameters fall into an authorized collection and shard space
        solrAuthzComponent.checkSolrCollectionAndShardsParams(collection.get().searchClusterId, uriInfo.getQueryParameters().getFirst("collection"), uriInfo.getQueryParameters().getFirst("shards"), AuthorizationContextThreadLocal.get().orElse(null));

        final SolrClient solrClient = this.searchClusterComponent.getSolrClientForCollection(collectionId);
        String solrUrl = solrClient.getBaseUri(true);

        // PUT is never routed by partition; it always targets the collection's Solr name.
        path = collection.get().solrParams.name + "/" + path;

        Response resp = this.proxyPutRequest(solrClient.getJerseyClient(), uriInfo.getRequestUri(), solrUrl, path, filterCookie(headers), entity);

        return resp;
    }

    @DELETE
    @Path("{collection}/{path:.*}")
    public Response proxyDeleteRequestToSolr(
            final @PathParam("collection") String collectionId,
            @PathParam("path") String path,
            final @Context HttpHeaders headers, final @Context UriInfo uriInfo,
            final InputStream entity) throws Exception {

        Optional<Collection> collection = collectionComponent.getCollection(collectionId);
        if (!collection.isPresent()) {
            return Response.status(404).build();
        }

        // pre validate that the proxy query parameters fall into an authorized collection and shard space
        solrAuthzComponent.checkSolrCollectionAndShardsParams(collection.get().searchClusterId, uriInfo.getQueryParameters().getFirst("collection"), uriInfo.getQueryParameters().getFirst("shards"), AuthorizationContextThreadLocal.get().orElse(null));

        final SolrClient solrClient = this.searchClusterComponent.getSolrClientForCollection(collectionId);
        String solrUrl = solrClient.getBaseUri(true);

        path = collection.get().solrParams.name + "/" + path;

        // The entity parameter is accepted but not forwarded; proxyDeleteRequest receives only the
        // client, the URIs, the path and the headers.
        Response resp = this.proxyDeleteRequest(solrClient.getJerseyClient(), uriInfo.getRequestUri(), solrUrl, path,
                filterCookie(headers));

        return resp;
    }

    /**
     * Removes the Cookie entry from the request's own header map and returns the same object, so
     * any later read of these headers during the request also sees no Cookie.
     */
    private HttpHeaders filterCookie(final HttpHeaders headers) {
        headers.getRequestHeaders().remove(HttpHeaders.COOKIE);
        return headers;
    }
}
