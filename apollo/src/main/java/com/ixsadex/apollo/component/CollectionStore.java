/*
 * Writable store for Collection items under "/core/collections", the same path CollectionComponent
 * caches, using a Jackson reader and writer for the Collection type. The getPath override only
 * calls the base implementation.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;

import javax.inject.Inject;

@Singleton
public class CollectionStore extends ItemStore<Collection> {
    @Inject
    public CollectionStore(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
        super(curator, metricRegistry, "/core/collections", ItemReaders.newJacksonReader(mapper, Collection.class), ItemWriters.newJacksonWriter(mapper, Collection.class));

    }

    @Override
    protected String getPath(String id) {
        return super.getPath(id);
    }
}
