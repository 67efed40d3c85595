/*
 * Adapts the store-level item cache to this component framework. The constructor taking the
 * curator component initializes at once and wraps any checked failure in RuntimeException. The
 * constructor taking a raw framework defers initialization to curatorAvailable, which runs on the
 * ready callback. shutdown closes the cache before the instance is destroyed.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemReader;

import java.io.IOException;

import javax.annotation.PreDestroy;

import org.apache.curator.framework.CuratorFramework;

public class ItemCache<T> extends com.ixsadex.apollo.store.ItemCache<T> {

    public ItemCache(CuratorComponent curator, MetricRegistry metricRegistry, String storePath, ItemReader<T> itemReader) {
        super(curator.get(), metricRegistry, storePath, itemReader);
        try {
            init();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * No init here, so the cache stays uninitialized until curatorAvailable runs.
     */
    public ItemCache(CuratorFramework curatorFramework, MetricRegistry metricRegistry, String storePath, ItemReader<T> itemReader) {
        super(curatorFramework, metricRegistry, storePath, itemReader);
    }

    @WhenReady
    public void curatorAvailable(CuratorComponent curator) throws Exception {
        init();
    }

    @PreDestroy
    public void shutdown() throws IOException {
        super.close();
    }
}
