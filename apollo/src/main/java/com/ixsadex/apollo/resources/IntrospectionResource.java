/*
 * Describes the REST services either across the cluster, from the Curator service registry, or
 * locally, from the classes of the running JAX-RS Application. On the registry path, each
 * instance's ResourceDescriptor payload is rewritten so that its URIs are relative to its base API
 * URI, which is then hidden. The rewritten descriptors are deduplicated, so identical instances
 * collapse into one answer. listServices reuses getServiceInstance for every registered name. The
 * local path builds descriptors from @ServiceName resource classes under the servlet context path
 * plus /v1.
 */
package com.ixsadex.apollo.resources;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.ixsadex.apollo.client.resources.IntrospectionClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.common.models.ResourceMethodDescriptor;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.ServletContext;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.curator.x.discovery.ServiceInstance;
import org.glassfish.jersey.server.model.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName("introspect")
@Path("/introspect")
public class IntrospectionResource extends AbstractResource implements IntrospectionClientResource {

    private static final Logger LOG = LoggerFactory.getLogger(IntrospectionResource.class);

    private final CuratorServiceRegistryComponent serviceRegistry;

    /**
     * JAX-RS injects context and application; only listLocalServices reads them.
     */
    @Context
    ServletContext context;

    @Context
    Application application;

    @Inject
    public IntrospectionResource(CuratorServiceRegistryComponent serviceRegistry, ServiceInstanceFactory serviceInstanceFactory) {
        super(serviceInstanceFactory);
        this.serviceRegistry = serviceRegistry;
    }

    @GET
    @Path("{service}")
    @Override
    @Produces(MediaType.APPLICATION_JSON)
    public ResourceDescriptor getServiceInstance(@PathParam("service") String service) throws RESTError {

        Collection<ServiceInstance<ResourceDescriptor>> instances;
        try {
            instances = serviceRegistry.getService(service);
        } catch (Exception e) {
            // Any registry failure becomes a 500 tagged Errors.General.
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }

        // A name with no live instances gives a 404. listServices relies on this status to skip
        // such names.
        if (instances.isEmpty()) throw new RESTError(Response.Status.NOT_FOUND, Errors.WebApplication, "Service '" + service + "' not found");

        // Deduplication depends on ResourceDescriptor's equals and hashCode, so instances with
        // matching descriptors yield a single entry.
        Set<ResourceDescriptor> resourceDescriptors = new HashSet<>();

        for (ServiceInstance<ResourceDescriptor> instance : instances) {
            resourceDescriptors.add(sanitizeUrl(instance.getPayload()));
        }

        if (resourceDescriptors.size() == 1) {
            return resourceDescriptors.iterator().next();
        } else {
            // With more than one distinct descriptor, the one returned is whatever the HashSet
            // iterator yields first, which doesn't follow the order of the instances.
            LOG.warn("Mismatch in ResourceDescriptor on ServiceInstance for service '" + service +"', returning the first one");
            LOG.warn(" - options are: " + resourceDescriptors);
            return resourceDescriptors.iterator().next();
        }

    }

    /**
     * Builds a new descriptor instead of changing the payload. The resource URI and all method
     * URIs are cut relative to the original baseApiUri, and baseApiUri itself is set to null.
     */
    private ResourceDescriptor sanitizeUrl(ResourceDescriptor descriptor) {
        return new ResourceDescriptor(
                descriptor.name,
                stripBaseUri(descriptor.uri, descriptor.baseApiUri),
                null, // baseApiUri is not exposed
                sanitizeUrls(descriptor.methods, descriptor.baseApiUri)
        );
    }

    private String stripBaseUri(String uri, String baseUri) {
        // `uri`s are formatted by default as (`baseUri`)(`endpoint`)
        int startIndex = uri.indexOf(baseUri);
        return uri.substring(startIndex + baseUri.length());
    }

    private List<ResourceMethodDescriptor> sanitizeUrls(List<ResourceMethodDescriptor> methods, final String baseUri) {
        // Guava's Lists.transform returns a lazy view, so stripBaseUri runs each time an element
        // is read, for example during JSON serialization, not once here.
        return Lists.transform(methods, new Function<ResourceMethodDescriptor, ResourceMethodDescriptor>() {
            @Override
            public ResourceMethodDescriptor apply(ResourceMethodDescriptor input) {
                return new ResourceMethodDescriptor(stripBaseUri(input.uri, baseUri), input.name, input.verb, input.pathParams, input.queryParams, input.hasEntity);
            }
        });
    }

    @GET
    @Override
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, ResourceDescriptor> listServices(@QueryParam("local") @DefaultValue("false") Boolean local) throws RESTError {

        // local comes from the query string and defaults to false, which selects the registry-wide
        // listing.
        if (local) {
            return listLocalServices();
        } else {
            // A LinkedHashMap keeps the results in the order in which the registry's names are
            // iterated.
            Map<String, ResourceDescriptor> services = new LinkedHashMap<>();

            Map<String, Collection<ServiceInstance<ResourceDescriptor>>> serviceInstances;
            try {
                serviceInstances = serviceRegistry.getServices();
            } catch (Exception e) {
                throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
            }

            for (String serviceName : serviceInstances.keySet()) {
                try {
                    // A service whose instances vanish between the two registry reads throws a 404
                    // and is skipped. Any other error aborts the whole listing.
                    services.put(serviceName, getServiceInstance(serviceName));
                } catch (RESTError e) {
                    if (e.getHttpStatus() != Response.Status.NOT_FOUND.getStatusCode()) {
                        throw e;
                    }
                }
            }

            return services;
        }

    }

    private Map<String, ResourceDescriptor> listLocalServices() throws RESTError {

        String contextPath = context.getContextPath();
        // The servlet context path plus "/v1" serves as both URI arguments below; a context path
        // of "/apollo" gives "/apollo/v1".
        URI baseUri = UriBuilder.fromPath(contextPath).path("/v1").build();

        Map<String, ResourceDescriptor> services = new LinkedHashMap<>();

        // Only classes carrying @ServiceName are listed, keyed by the annotation value. If two
        // classes share a name, the later one in getClasses order replaces the earlier.
        for (Class<?> aClass : application.getClasses()) {
            ServiceName serviceName = aClass.getAnnotation(ServiceName.class);
            if (serviceName != null) {
                if (ServiceInstanceFactory.isAnnotatedResourceClass(aClass)) {
                    Resource resource = Resource.from(aClass);
                    try {
                        services.put(serviceName.value(), ServiceInstanceFactory.createResourceWrapper(resource, baseUri.toString(),
                                baseUri.toString(), aClass.getName()));
                    } catch (UnsupportedEncodingException e) {
                        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
                    }
                } else {
                    // A @ServiceName class that isn't a JAX-RS resource fails the whole request
                    // instead of being skipped.
                    throw new IllegalStateException("Any class marked with @ServiceName should also be a JAX-RS resource");
                }
            }
        }

        return services;
    }

}
