/*
 * Adds writing to the read store. Items are turned into bytes by a pluggable ItemWriter under a
 * serialize timer, and the two putItem forms choose between creating an item and replacing one at
 * a given version. It also registers putItem, notFound and serialize metrics, named the same way
 * as the read-side timers.
 */
package com.ixsadex.apollo.store;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

/**
 * Simple implementation that takes care of reading/writing the versioned item to a definition store
 *
 */
public abstract class AbstractItemStore<T> extends AbstractItemReadStore<T> implements ItemReadWriteStore<T> {

    /**
     * Holds the same value the superclass keeps as itemPath.
     */
    protected String storePath;

    /**
     * Metric timers
     */
    protected final Timer putItemTimer;
    protected final Meter notFound;
    protected final Timer serializeTimer;

    protected final ItemWriter<T> itemWriter;

    public AbstractItemStore(String storePath,
                             MetricRegistry metricRegistry,
                             final ItemReader<T> itemReader,
                             final ItemWriter<T> itemWriter) {

        super(metricRegistry, storePath, itemReader);

        this.storePath = storePath;

        this.putItemTimer = this.metricRegistry.timer(MetricRegistry.name(metricName(), "putItem"));
        this.notFound = this.metricRegistry.meter(MetricRegistry.name(metricName(),"notFound"));
        this.serializeTimer = this.metricRegistry.timer(MetricRegistry.name(metricName(), "serialize"));
        this.itemWriter = itemWriter;
    }

    /**
     * Convert a T into a byte array containing the item's data as JSON
     */
    protected byte[] asBytes(final T item) throws ItemStoreException.ItemSerializationException {
        // Any exception from the writer, checked or unchecked, is rethrown as
        // ItemSerializationException, and its message includes the item's toString.
        try(Timer.Context timer = this.serializeTimer.time()) {
            return this.itemWriter.write(item);
        } catch (Exception e) {
            throw new ItemStoreException.ItemSerializationException("Could not serialize item '" + item + "'", e);
        }
    }

    @Override
    public int putItem(String name, T item, int version) throws ItemStoreException {
        try {
            // Creation is tried first, and only ItemAlreadyExistsException falls back to
            // replacing, so version matters only when the item already exists.
            return createItem(name, item);
        } catch (ItemStoreException.ItemAlreadyExistsException iaee) {
            return replaceItem(name, item, version);
        }
    }

    @Override
    public int putItem(final String name, final T item, final int version, final boolean exclusive)
            throws ItemStoreException {
        // Exclusive puts only create. Non-exclusive puts go straight to replace and never try to
        // create.
        if(exclusive) {
            return createItem(name, item);
        }

        return replaceItem(name, item, version);
    }
}
