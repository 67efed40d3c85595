/*
 * Serves FusionApp entities at /apps through the CRUD endpoints inherited from
 * DefaultCrudResource. It is built by injection with the app item store, the service factory and
 * the link manager. Its only change to the inherited behaviour is a published schema that allows
 * properties beyond those generated from FusionApp. Request headers, URI info and the
 * authorization context are injected per request.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.client.resources.AppClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.models.FusionApp;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import javax.inject.Inject;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

@ServiceName("apps")
@Path("/apps")
public class AppResource extends DefaultCrudResource<FusionApp> implements AppClientResource {

    @Context HttpHeaders httpHeaders;
    @Context UriInfo uriInfo;
    @Context AuthorizationContext authorizationContext;

    @Inject
    AppResource(ItemReadWriteStore<FusionApp> itemStoreProvider,
                ServiceInstanceFactory serviceFactory,
                LinkManager linkManager) {
        super(FusionApp.class, itemStoreProvider, serviceFactory, linkManager);
    }

    // Apps allow additional properties beyond the generated schema
    @Override
    protected ObjectType doGetEntitySchema() {
        ObjectType schema = super.doGetEntitySchema();
        // The parent's schema object is changed in place and then returned.
        schema.withAdditionalProperties(true);
        return schema;
    }

    /**
     * Package-private accessor for the Content-Type media type of the current request, read from
     * the per-request headers.
     */
    MediaType getMediaType() {
        return httpHeaders.getMediaType();
    }
}
