/*
 * Adapts the store-level item store so it can be built from either a curator component or a raw
 * curator framework. All four constructors end in one super call, with persistent znodes as the
 * default create mode. init replaces the superclass's curatorFramework field with the component's
 * framework once readiness fires.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemReader;
import com.ixsadex.apollo.store.ItemWriter;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;

public class ItemStore<T> extends com.ixsadex.apollo.store.ItemStore<T> {

    public ItemStore(CuratorComponent curator, MetricRegistry metricRegistry, String storePath, ItemReader<T> itemReader, ItemWriter<T> itemWriter) {
        // Defaults to CreateMode.PERSISTENT, so stored items outlive the session that wrote them.
        this(curator, metricRegistry, storePath, itemReader, itemWriter, CreateMode.PERSISTENT);
    }

    public ItemStore(CuratorComponent curator, MetricRegistry metricRegistry, String storePath, ItemReader<T> itemReader, ItemWriter<T> itemWriter, CreateMode createMode) {
        this(curator.get(), metricRegistry, storePath, itemReader, itemWriter, createMode);
    }

    public ItemStore(CuratorFramework curator, MetricRegistry metricRegistry, String storePath, ItemReader<T> itemReader, ItemWriter<T> itemWriter) {
        this(curator, metricRegistry, storePath, itemReader, itemWriter, CreateMode.PERSISTENT);
    }

    public ItemStore(CuratorFramework curator, MetricRegistry metricRegistry, String storePath, ItemReader<T> itemReader, ItemWriter<T> itemWriter, CreateMode createMode) {
        super(curator, metricRegistry, storePath, itemReader, itemWriter, createMode);
    }

    @WhenReady
    public void init(CuratorComponent curator) {
        // Overwrites the framework held by the superclass, so a store built early uses the
        // component's current framework after readiness.
        curatorFramework=curator.get();
    }
}
