/*
 * Read-only JSON endpoints under /nodes expose what the Curator service registry currently knows:
 * each service's URIs, the service names running on each host URI, and the list of hosts. Each
 * handler is a single registry call. Any exception becomes a 500 RESTError, tagged
 * Errors.ZooKeeper for the two service views and Errors.General for the host list.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.client.resources.NodesClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.net.URI;
import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@ServiceName("nodes")
@Path("/nodes")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class NodesResource extends AbstractResource implements NodesClientResource {

    private final CuratorServiceRegistryComponent serviceRegistry;

    @Inject
    public NodesResource(CuratorServiceRegistryComponent serviceRegistry, ServiceInstanceFactory serviceInstanceFactory) {
        super(serviceInstanceFactory);
        this.serviceRegistry = serviceRegistry;
    }

    @GET
    @Path("up")
    @Override
    public Map<String, Collection<URI>> up() throws RESTError {
        try {
            return serviceRegistry.getServiceURIs();
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.ZooKeeper, e);
        }
    }

    @GET
    @Path("upByHost")
    @Override
    public Map<URI, Collection<String>> upByHost() throws RESTError {
        try {
            return serviceRegistry.getServicesByHost();
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.ZooKeeper, e);
        }
    }

    @GET
    @Path("hosts")
    @Override
    public Collection<String> hosts() throws RESTError {
        try {
            return serviceRegistry.getHosts();
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
    }
}
