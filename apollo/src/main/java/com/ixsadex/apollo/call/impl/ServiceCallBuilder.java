/*
 * Resolves service URIs through the discovery cache. The URI host names the service, which is
 * looked up at version "v1". The instance's base URI, the payload's path, and the call's own path
 * and query form a concrete HTTP URI. A copy of the params carries that URI, and the ServiceCall
 * receives both the original and the resolved params with the system client.
 */
package com.ixsadex.apollo.call.impl;

import com.ixsadex.apollo.call.Call;
import com.ixsadex.cloud.api.call.CallBuilder;
import com.ixsadex.apollo.client.ClientResourceFactory;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.ServiceProviderCacheComponent;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.net.URI;

import javax.inject.Inject;
import javax.ws.rs.core.UriBuilder;

import org.apache.curator.x.discovery.ServiceInstance;

@AutoBindSingleton(multiple = true, baseClass = CallBuilder.class)
public class ServiceCallBuilder implements CallBuilder {

    private final ServiceProviderCacheComponent providerCache;
    private final ClientComponent clientComponent;

    @Inject
    public ServiceCallBuilder(ServiceProviderCacheComponent providerCache, ClientComponent clientComponent) {
        this.providerCache = providerCache;
        this.clientComponent = clientComponent;
    }

    @Override
    public Call build(CallParams serviceCallParams) throws Exception {
        // look up the service in the cache and rebuild the URI against its location
        URI uri = new URI(serviceCallParams.uri);
        String serviceName = uri.getHost();
        ServiceInstance<ResourceDescriptor> service = providerCache.get().getServiceInstance(serviceName, "v1");
        // A service with no instance for "v1" fails here with ServiceNotAvailableException.
        if (service == null) {
            throw new ClientResourceFactory.ServiceNotAvailableException("Could not locate service: " + serviceName);
        }

        UriBuilder uriBuilder = UriBuilder.fromUri(new URI(service.buildUriSpec()))
                .replacePath(service.getPayload().uri)
                .path(uri.getPath());

        // Uses the raw query so already-encoded characters are not encoded twice. A null query
        // clears any query from the spec.
        uriBuilder.replaceQuery(uri.getRawQuery());

        URI realUri = uriBuilder.build();
        // A copy is used so the original params keep their service URI for the ServiceCall.
        CallParams httpCallParams = new CallParams(serviceCallParams);
        httpCallParams.uri = realUri.toString();
        // get underlying HTTP client
        return new ServiceCall(clientComponent.getOrCreateSystemClient(), serviceCallParams, httpCallParams);
    }

    @Override
    public String[] getSchemes() {
        return new String[] {"service"};
    }
}
