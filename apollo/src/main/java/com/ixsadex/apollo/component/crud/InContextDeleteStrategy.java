/*
 * Blocks deletion of a resource outside the request's "context" query parameters by delegating the
 * membership test to InContextListStrategy. A resource outside the context is reported as not
 * found, with the same kind of message a truly missing resource would produce.
 */
package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.names.FusionResource;

import java.util.function.Supplier;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clients should only be able to delete objects that belong to the same context
 */
public class InContextDeleteStrategy implements DeleteFunction.PreDelete {
    private static final Logger LOG = LoggerFactory.getLogger(InContextDeleteStrategy.class);
    /**
     * Reused across calls, so the link graph cached inside it is built at most once per instance
     * of this strategy.
     */
    private final InContextListStrategy listStrategy;

    public InContextDeleteStrategy(Supplier<MultivaluedMap<String, String>> queryParamSupplier, LinkManager linkManager) {
        listStrategy = new InContextListStrategy(queryParamSupplier, linkManager);
    }

    @Override
    public boolean apply(FusionResource deletedResource, int version) throws ComponentError {
        // With no context parameter the list strategy accepts everything, so deletes pass
        // unchecked.
        if (listStrategy.test(deletedResource)) {
            return true;
        } else {
            // A 404 is used instead of a permission error, so a caller in another context cannot
            // tell the resource exists.
            LOG.warn("Attempt to delete " + deletedResource + " via wrong app");
            throw new RESTError(Response.Status.NOT_FOUND, Errors.WebApplication, "The " + deletedResource.getType().getPrettyName() + " with id '" + deletedResource.getId() + "' does not exist");
        }
    }
}
