/*
 * Reads Link items from /core/links through the shared item cache, using Jackson to deserialize
 * them. This is the same path LinkStore writes to.
 */
package com.ixsadex.apollo.links;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemCache;
import com.ixsadex.apollo.store.ItemReaders;

import javax.inject.Inject;

public class LinkCache extends ItemCache<Link>{
    @Inject
    public LinkCache(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
        super(curator, metricRegistry, "/core/links", ItemReaders.newJacksonReader(mapper, Link.class));
    }
}
