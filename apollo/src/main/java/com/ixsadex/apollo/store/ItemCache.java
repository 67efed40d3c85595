/*
 * Read-only store that answers every lookup from an in-memory map mirroring the children of
 * storePath, kept current by a Curator PathChildrenCache. init attaches a listener, starts the
 * Curator cache primed with the current children and copies them into the map. From then on the
 * listener decodes added or updated children, drops removed ones and calls the protected hooks.
 * Reads only see what has been cached, so until init runs the map is empty, and refresh rebuilds
 * it while close discards it.
 */
package com.ixsadex.apollo.store;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ItemCache is a simple caching store implementation that automatically updates its cache when
 * the underlying store changes.
 *
 */
public class ItemCache<T> extends AbstractItemReadStore<T> implements ItemReadStore<T>, Closeable {
    private final Logger log = LoggerFactory.getLogger(this.getClass());
    private final CuratorFramework curator;
    private PathChildrenCache pathCache;
    private final String storePath;
    /**
     * Keys are full node paths such as /pipelines/abc. That is the form Curator reports in
     * ChildData and the form getPath builds for lookups, so both depend on the same storePath.
     */
    private final Map<String,CachedEntity<T>> items = new ConcurrentHashMap<>();

    /**
     * Cache metrics
     */
    private final Meter cacheHit;
    private final Meter cachePut;
    private final Meter cacheDelete;
    private final Meter notFound;

    /**
     * Has init been called
     */
    private volatile boolean inited;


    public ItemCache(final CuratorFramework curator,
                     MetricRegistry metricRegistry,
                     final String storePath,
                     final ItemReader<T> itemReader) {

        super(metricRegistry, storePath, itemReader);

        this.curator = curator;
        this.storePath = storePath;

        this.cacheHit = metricRegistry.meter(MetricRegistry.name(metricName(), "cacheHit"));
        this.cachePut = metricRegistry.meter(MetricRegistry.name(metricName(), "cachePut"));
        this.cacheDelete = metricRegistry.meter(MetricRegistry.name(metricName(), "cacheDelete"));
        this.notFound = metricRegistry.meter(MetricRegistry.name(metricName(),"cacheNotFound"));

        String cacheSize = MetricRegistry.name(metricName(), "cacheSize");
        // register throws IllegalArgumentException when the name is already taken. A later
        // instance of the same class therefore leaves the first instance's gauge, and that gauge's
        // map, in place.
        try {
            metricRegistry.register(
                cacheSize, (Gauge<Integer>) () -> items.size()
            );
        } catch(IllegalArgumentException iae) {
            //already registered
        }



    }

    public void init() throws Exception {
        // A repeated call returns at once. inited is set only after the map is built, so an init
        // that throws leaves it false.
        if(this.inited) return;

        // The final true makes Curator keep node data, which convert reads through
        // ChildData.getData.
        this.pathCache = new PathChildrenCache(this.curator, this.storePath, true);
        // The listener is attached before start so that events raised once the cache is running
        // reach it.
        this.pathCache.getListenable().addListener(new PathChildrenCacheListener() {
            @Override
            public void childEvent(final CuratorFramework client, final PathChildrenCacheEvent event) throws Exception {
                if(event.getType().equals(PathChildrenCacheEvent.Type.CHILD_REMOVED)) {
                    String itemPath = event.getData().getPath();
                    // The map entry is removed before the hook runs. Anything the hook throws is
                    // logged as a warning without its stack trace and is not rethrown.
                    CachedEntity<T> removed = items.remove(itemPath);
                    cacheDelete.mark();
                    log.trace("{} event in cache listener for path {}", event.getType(), itemPath);
                    try {
                        onItemRemoved(itemPath, removed.item);
                    } catch(Exception exc) {
                        log.warn("Error notifying {} that item {} was removed.", getClass().getName(), itemPath);
                    }
                } else if(event.getType().equals(PathChildrenCacheEvent.Type.CHILD_ADDED)
                        || event.getType().equals(PathChildrenCacheEvent.Type.CHILD_UPDATED))
                {
                    byte[] byteVersion = event.getData().getData();
                    String itemPath = event.getData().getPath();
                    log.trace("{} event in cache listener for path {}", event.getType(), itemPath);
                    // convert runs before put, so bytes that fail to decode leave any earlier
                    // entry for the path untouched. hasChildren is numChildren > 0 and version is
                    // the node's data version: a node at version 3 with two children gives version
                    // 3 and hasChildren true.
                    CachedEntity<T> cachedEntity = new CachedEntity<T>(
                            ItemAndVersion.of(
                                    convert(byteVersion),
                                    (event.getData().getStat().getNumChildren() > 0),
                                    event.getData().getStat().getVersion()),
                            byteVersion);

                    items.put(itemPath, cachedEntity);
                    cachePut.mark();

                    try {
                        if(PathChildrenCacheEvent.Type.CHILD_ADDED.equals(event.getType())) {
                            onItemAdded(itemPath, cachedEntity.item);
                        } else {
                            onItemUpdated(itemPath, cachedEntity.item);
                        }
                    } catch(Exception exc) {
                        log.warn("Error notifying {} that item {} was {}.",
                                getClass().getName(), itemPath, event.getType().name());
                    }
                }
            }
        });

        // BUILD_INITIAL_CACHE fills the Curator cache before start returns. buildItemCache then
        // copies those children into the map, so items can be read as soon as init returns.
        this.pathCache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
        buildItemCache();
        this.inited = true;
    }

    private void buildItemCache() {
        // A child whose bytes fail to decode is logged and skipped, while the rest still load.
        // With debug logging on, the full exception is logged at error level; otherwise only the
        // path is logged, as a warning.
        for(ChildData childData : this.pathCache.getCurrentData()) {
            byte[] byteVersion = childData.getData();
            try {
                items.put(
                        childData.getPath(),
                        new CachedEntity<T>(
                                ItemAndVersion.of(
                                        convert(byteVersion),
                                        (childData.getStat().getNumChildren() > 0),
                                        childData.getStat().getVersion()
                                ),
                                byteVersion
                        )
                );
            } catch(Exception exc) {
                if(LOG.isDebugEnabled()) {
                    LOG.error("Failed to decode item for caching.", exc);
                } else {
                    LOG.warn("Failed to decode item for caching: {}", childData.getPath());
                }
            }
        }
    }

    /**
     * Closes the cache and underlying cache store
     */
    @Override
    public void close() throws IOException {
        // pathCache stays null until init runs, so closing a cache that was never initialised only
        // clears the map.
        if(this.pathCache != null) {
            this.pathCache.close();
        }

        items.clear();
    }

    /**
     * Clears the cache and rebuilds it
     */
    public void refresh() throws Exception {
        if(this.pathCache != null) {
            this.pathCache.rebuild();
        }
        // buildItemCache only adds or overwrites entries, so retainAll then drops keys whose nodes
        // are gone: if the map held /s/a and /s/b and only /s/a remains, /s/b is removed. A child
        // that now fails to decode keeps its old entry.
        buildItemCache();
        this.items.keySet().retainAll(this.pathCache.getCurrentData()
                .stream()
                .map(ChildData::getPath)
                .collect(Collectors.toSet()));
    }

    /**
     * Checks if we have an item with given ID
     */
    @Override
    public boolean hasItem(String id) {
        String path = getPath(id);
        boolean result = items.containsKey(path);
        log.trace("Does item exists in cache {}: {}", path, result);
        return result;
    }

    /**
     * Gets the item with given ID
     */
    @Override
    public ItemReadStore.ItemAndVersion<T> getItem(String id) throws ItemStoreException {
        try(Timer.Context ignored = getItemTimer.time()) {
            CachedEntity<T> item = items.get(getPath(id));
            // A missing path marks notFound and returns ItemAndVersion.absent() rather than
            // throwing.
            if(item == null || item.item == null) {
                notFound.mark();
                return ItemAndVersion.absent();
            } else {
                cacheHit.mark();
                return item.item;
            }
        }
    }

    /**
     * Gets the item bytes assuming they are JSON
     *
     * @return a byte[] containing JSON data
     */
    @Override
    public ItemAndVersion<byte[]> getItemBytes(final String id) throws ItemStoreException.ItemStorageException {
        try(Timer.Context ignored = getItemTimer.time()) {
            final CachedEntity<T> item = items.get(getPath(id));
            if(item == null || item.item == null) {
                notFound.mark();
                return ItemAndVersion.absent();
            } else {
                cacheHit.mark();
                // Returns the bytes stored at caching time rather than serializing the item again,
                // together with the cached item's hasChildren and version.
                return new ItemAndVersion<>(
                        item.asBytes,
                        item.item.hasChildren(),
                        item.item.version()
                );
            }
        }
    }

    /**
     * Gets all items as a java.util.List
     */
    @Override
    public List<T> getItems() throws ItemStoreException {
        try(Timer.Context ignored = listItemsTimer.time()) {
            log.trace("Querying cache. There is {} items", items.values().size());
            // Values come in ConcurrentHashMap iteration order, which is neither sorted nor
            // insertion order.
            return items.values()
                    .stream()
                    .map(cachedEntry -> cachedEntry.item.get())
                    .collect(Collectors.toList());
        }
    }

    /**
     * Gets the item ID's
     */
    @Override
    public List<String> listItems() throws ItemStoreException {
        try(Timer.Context ignored = listItemsTimer.time()) {
            // Strips storePath plus the slash. For /pipelines/abc, pathLength is 10 + 1 = 11, and
            // substring(11) gives abc.
            int pathLength = getStorePath().length()+1;
            return items.keySet()
                    .stream()
                    .map(path -> path.substring(pathLength))
                    .collect(Collectors.toList());
        }
    }

    /**
     * These no-op hooks are for subclasses and run from the listener after the map changes.
     * buildItemCache and refresh call none of them, and anything a hook throws is caught and
     * logged.
     */
    protected void onItemRemoved(String itemPath, ItemReadStore.ItemAndVersion<T> item) {}
    protected void onItemAdded(String itemPath, ItemReadStore.ItemAndVersion<T> item) {}
    protected void onItemUpdated(String itemPath, ItemReadStore.ItemAndVersion<T> item) {}

    public String getStorePath() {
        return this.storePath;
    }

    /**
     * Wrapping entity that contains the actual items and JSON bytes of it (as seen in JSON store)
     *
     * @param <CT>
     */
    private class CachedEntity<CT> {
        final ItemReadStore.ItemAndVersion<CT> item;
        final byte[] asBytes;

        private CachedEntity(final ItemReadStore.ItemAndVersion<CT> item, final byte[] asBytes) {
            this.item = item;
            this.asBytes = asBytes;
        }
    }
}
