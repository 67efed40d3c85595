/*
 * Exposes SignalType items kept under the "/signal-types" path, handing the curator component,
 * metric registry and Jackson reader and writer for SignalType to the ItemStore base, which does
 * the storing.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.SignalType;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;
import com.netflix.governator.annotations.AutoBindSingleton;

import javax.inject.Inject;

@Singleton
@AutoBindSingleton
public class SignalTypeStore extends ItemStore<SignalType> {

    /**
     * Path under which every SignalType item is read and written.
     */
    public static final String STORE_PATH = "/signal-types";

    @Inject
    public SignalTypeStore(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
        super(curator, metricRegistry, STORE_PATH,
            ItemReaders.newJacksonReader(mapper, SignalType.class),
            ItemWriters.newJacksonWriter(mapper, SignalType.class));
    }
}
