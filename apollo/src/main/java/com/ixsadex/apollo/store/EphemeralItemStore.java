/*
 * Item store that creates its nodes as ephemeral and remembers the ids it created, so close can
 * delete them without waiting for the session to end.
 */
package com.ixsadex.apollo.store;

import com.codahale.metrics.MetricRegistry;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;

/**
 * An item store whose items are ephemeral ZooKeeper nodes: they live as long as the session that
 * created them, and are removed when the store is closed.
 *
 */
public class EphemeralItemStore<T> extends ItemStore<T> implements Closeable {

    /**
     * Ids created through this instance and not yet deleted; a concurrent set, so several threads
     * can update it.
     */
    private final Set<String> createdIds = ConcurrentHashMap.newKeySet();

    public EphemeralItemStore(CuratorFramework curator,
                              MetricRegistry metricRegistry,
                              String storePath,
                              ItemReader<T> itemReader,
                              ItemWriter<T> itemWriter) {
        super(curator, metricRegistry, storePath, itemReader, itemWriter, CreateMode.EPHEMERAL);
    }

    @Override
    public int createItem(String id, T item) throws ItemStoreException {
        // Recorded only after the create succeeds; a failed create throws before the id is added.
        int version = super.createItem(id, item);
        createdIds.add(id);
        return version;
    }

    @Override
    public boolean deleteItem(String id, int version) throws ItemStoreException {
        boolean deleted = super.deleteItem(id, version);
        // Not reached when the delete throws, so the id stays tracked for close to try again.
        createdIds.remove(id);
        return deleted;
    }

    @Override
    public void close() throws IOException {
        // Iterates a snapshot because each deleteItem call removes its id from the set; failures
        // are logged and skipped so the remaining items are still deleted.
        for (String id : new ArrayList<>(createdIds)) {
            try {
                deleteItem(id);
            } catch (Exception e) {
                LOG.debug("Could not delete ephemeral item " + id, e);
            }
        }
    }
}
