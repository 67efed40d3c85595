/*
 * JSON endpoints under /history read, append and clear history at two levels: for a whole service
 * and for single items within a service. Each handler forwards its path and query values to the
 * shared HistoryStore unchanged. The routes are /history for all services, {service} for one
 * service, {service}/items for a service's items and {service}/items/{item} for a single item.
 * Every IOException from the store is rethrown as a 500 RESTError tagged Errors.SolrError, so
 * clients see one error shape whichever operation fails.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.client.resources.HistoryClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.History;
import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@ServiceName("history")
@Path("/history")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class HistoryResource extends AbstractResource implements HistoryClientResource {
    /**
     * The single backing store that every endpoint delegates to; this class keeps no state of its
     * own.
     */
    private final HistoryStore store;

    @Inject
    public HistoryResource(final HistoryStore store, final ServiceInstanceFactory serviceFactory) {
        super(serviceFactory);
        this.store = store;
    }


    /**
     * GET /history returns the service names as reported by the store.
     */
    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<String> listAllServices() throws RESTError {
        try {
            return store.listAllServices();
        } catch (IOException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.SolrError, e);
        }
    }

    /**
     * DELETE /history clears the history of every service in one store call.
     */
    @Override
    @DELETE
    public void clearAllServiceHistory() throws RESTError {
        try {
            store.clearAllServiceHistory();
        } catch (IOException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.SolrError, e);
        }
    }

    @Override
    @Path("{service}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public History getServiceHistory(@PathParam("service") String service,
                                     @QueryParam("timeRange") String timeRange,
                                     @QueryParam("maxLength") Integer maxLength) throws RESTError {
        // maxLength is optional. A missing value becomes 0 before it reaches the store, and the
        // store decides what a length of 0 means. timeRange is passed on as is and may be null.
        int length = maxLength != null ? maxLength : 0;
        try {
            return store.getServiceHistory(service, timeRange, length);
        } catch (IOException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.SolrError, e);
        }
    }

    /**
     * PUT /history/{service} appends the request body's event to that service's history.
     */
    @Override
    @Path("{service}")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public void addServiceHistory(@PathParam("service") String service,
                                  HistoryEvent event) throws RESTError {
        try {
            store.addServiceHistory(service, event);
        } catch (IOException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.SolrError, e);
        }
    }

    @Override
    @Path("{service}")
    @DELETE
    public void clearServiceHistory(@PathParam("service") String service) throws RESTError {
        try {
            store.clearServiceHistory(service);
        } catch (IOException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.SolrError, e);
        }
    }

    /**
     * GET /history/{service}/items lists the item names the store holds for that service.
     */
    @Override
    @Path("{service}/items")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<String> listAllItems(@PathParam("service") String service) throws RESTError {
        try {
            return store.listAllItems(service);
        } catch (IOException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.SolrError, e);
        }
    }

    /**
     * DELETE /history/{service}/items clears item history for every item of the service in one
     * call.
     */
    @Override
    @Path("{service}/items")
    @DELETE
    public void clearAllItemHistory(@PathParam("service") String service) throws RESTError {
        try {
            store.clearAllItemHistory(service);
        } catch (IOException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.SolrError, e);
        }
    }

    @Override
    @Path("{service}/items/{item}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public History getItemHistory(@PathParam("service") String service,
                                  @PathParam("item") String item,
                                  @QueryParam("timeRange") String timeRange,
                                  @QueryParam("maxLength") Integer maxLength) throws RESTError {
        // Defaults maxLength to 0 the same way as getServiceHistory.
        int length = maxLength != null ? maxLength : 0;
        try {
            return store.getItemHistory(service, item, timeRange, length);
        } catch (IOException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.SolrError, e);
        }
    }

    @Override
    @Path("{service}/items/{item}")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public void addItemHistory(@PathParam("service") String service,
                               @PathParam("item") String item,
                               HistoryEvent event) throws RESTError {
        try {
            // This endpoint always passes true as the store's fourth argument; HistoryStore
            // defines what that flag does.
            store.addItemHistory(service, item, event, true);
        } catch (IOException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.SolrError, e);
        }
    }

    @Override
    @Path("{service}/items/{item}")
    @DELETE
    public void clearItemHistory(@PathParam("service") String service,
                                 @PathParam("item") String item) throws RESTError {
        // DELETE on a single item clears only that item's history.
        try {
            store.clearItemHistory(service, item);
        } catch (IOException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.SolrError, e);
        }
    }
}
