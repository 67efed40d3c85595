/*
 * Reads and writes Link items under /core/links through the shared item store base, using Jackson
 * readers and writers built from the injected mapper. LinkCache reads the same path.
 */
package com.ixsadex.apollo.links;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;

import javax.inject.Inject;

public class LinkStore extends ItemStore<Link> implements ItemReadWriteStore<Link> {

    @Inject
    LinkStore(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
        super(curator, metricRegistry, "/core/links",
              ItemReaders.newJacksonReader(mapper, Link.class),
              ItemWriters.newJacksonWriter(mapper, Link.class));
    }
}
