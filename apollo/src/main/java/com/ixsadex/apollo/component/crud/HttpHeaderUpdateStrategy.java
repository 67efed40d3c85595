/*
 * Adds a weak ETag derived from the entity version to the HTTP response. The same step is usable
 * after both update and read. The response comes from a supplier and is fetched each time apply
 * runs.
 */
package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.store.ItemReadStore;

import java.util.function.Supplier;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.EntityTag;

/**
 * Add an 'ETag' header to the response of the update/get.
 *
 */
public class HttpHeaderUpdateStrategy<E extends Entity> implements UpdateFunction.PostUpdate<E>, ReadFunction.PostRead<E> {

    private final Supplier<HttpServletResponse> httpServletResponse;

    public HttpHeaderUpdateStrategy(Supplier<HttpServletResponse> httpServletResponse) {
        this.httpServletResponse = httpServletResponse;
    }

    @Override
    public ItemReadStore.ItemAndVersion<E> apply(ItemReadStore.ItemAndVersion<E> entityAndVersion) {
        // For version 7 the tag value is the text 7, marked weak. addHeader appends rather than
        // replaces, so a second run in the same response adds another ETag header.
        return entityAndVersion.map((entity, version) -> {
            javax.ws.rs.core.EntityTag etag = new javax.ws.rs.core.EntityTag(Integer.toString(version), /* weak */ true);
            httpServletResponse.get().addHeader("ETag", etag.toString());
            return entity;
        });
    }
}
