/*
 * Hands out one ZooKeeper-backed EphemeralItemStore of String values per job type, cached in a
 * concurrent map so every caller asking for the same type gets the same store. All cached stores
 * are closed together on shutdown.
 */
package com.ixsadex.apollo.service.stateful;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.store.EphemeralItemStore;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemStore;
import com.ixsadex.apollo.store.ItemWriters;

import java.io.Closeable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.common.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton // Singleton because we must stay the same for a particular JobType
public class DefaultStatefulJobStoreFactory {

    private static final Logger logger = LoggerFactory.getLogger(DefaultStatefulJobStoreFactory.class);

    protected final ObjectMapper mapper;
    protected final MetricRegistry metricRegistry;
    protected final CuratorFramework framework;
    /**
     * Entries are only added here, never removed, so the containsKey-then-get fast path cannot
     * return null.
     */
    private final ConcurrentMap<String, EphemeralItemStore> stores = new ConcurrentHashMap<>();

    @Inject
    public DefaultStatefulJobStoreFactory(ObjectMapper mapper, MetricRegistry metricRegistry, CuratorFramework framework) {
        this.mapper = mapper;
        this.metricRegistry = metricRegistry;
        this.framework = framework;
    }

    /**
     * Two threads may both build a store for the same type. putIfAbsent keeps exactly one, and the
     * loser closes its own copy through IOUtils.cleanup, which logs close failures instead of
     * throwing.
     */
    public ItemStore<String> createJobStore(String jobType) {
        if (stores.containsKey(jobType)){
            return stores.get(jobType);
        }

        String storePath = ZKPaths.makePath("stateful-jobs", jobType); // stateful-jobs/JOB_TYPE1
        EphemeralItemStore<String> store = new EphemeralItemStore<>(
                framework,
                metricRegistry,
                storePath,
                ItemReaders.newJacksonReader(mapper, String.class),
                ItemWriters.newJacksonWriter(mapper, String.class)
        );

        EphemeralItemStore<String> current = stores.putIfAbsent(jobType, store);
        if (current != null){
            // someone raced with us and we lost
            IOUtils.cleanup(logger,  store);
            return current;
        }
        return store;
    }

    @PreDestroy
    public void close() {
        // Closes every cached store and logs failures instead of propagating them, so one failing
        // store does not stop the others from closing.
        IOUtils.cleanup(logger, stores.values().toArray(new Closeable[0]));
    }
}
