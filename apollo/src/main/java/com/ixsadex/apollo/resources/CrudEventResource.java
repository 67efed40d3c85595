/*
 * Accepts CRUD events posted to /crud-events/submit. Each event is handed to
 * FusionCrudEventProcessingComponent together with getParameters, a function that builds request
 * parameters for a given context map. That function reads the current request's query parameters
 * through the injected UriInfo, so it depends on being called while that request is active.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.annotation.Timed;
import com.ixsadex.apollo.client.resources.CrudEventClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.models.FusionCrudEvent;
import com.ixsadex.apollo.component.FusionCrudEventProcessingComponent;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.util.Map;
import java.util.function.Function;

import javax.inject.Inject;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

@ServiceName("crud-events")
@Path("/crud-events")
public class CrudEventResource extends AbstractResource implements CrudEventClientResource {

    private final FusionCrudEventProcessingComponent fusionCrudEventProcessingComponent;

    @Context UriInfo uriInfo;

    @Inject
    public CrudEventResource(ServiceInstanceFactory serviceFactory,
                              FusionCrudEventProcessingComponent fusionCrudEventProcessingComponent) {
        super(serviceFactory);
        this.fusionCrudEventProcessingComponent = fusionCrudEventProcessingComponent;
    }

    @Override
    @POST
    @Path("/submit")
    @Timed
    public void postEvent(FusionCrudEvent event) {
        fusionCrudEventProcessingComponent.processEvent(event, getParameters);
    }


    /**
     * Copies the query parameters first, then applies each context entry with putSingle, which
     * replaces every query value for that key. For example, query ?a=1&a=2 with context {a=3}
     * gives a=[3].
     */
    private Function<Map<String, String>, MultivaluedMap<String, String>> getParameters = (context) -> {
        MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        MultivaluedMap<String, String> externalParams = uriInfo.getQueryParameters();
        if (externalParams != null) {
            params.putAll(new MultivaluedHashMap<>(externalParams));
        }
        for (String key : context.keySet()) {
            params.putSingle(key, context.get(key));
        }
        return params;
    };

}
