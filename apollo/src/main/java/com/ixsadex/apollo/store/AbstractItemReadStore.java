/*
 * Base for read-only item stores. It turns raw JSON bytes into a T through a pluggable ItemReader,
 * under a deserialize timer, and builds the full path of a named item from the store path. It also
 * creates the timers that subclasses wrap around their own reads.
 */
package com.ixsadex.apollo.store;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple implementation that takes care of reading the versioned item from a definition store
 *
 */
public abstract class AbstractItemReadStore<T> implements ItemReadStore<T> {

    /**
     * Default charset to use
     */
    public static final String CHARSET = "UTF-8";

    /**
     * Logging
     */
    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    /**
     * Metric timers
     */
    protected final Timer deserializeTimer;
    protected final Timer getItemTimer;
    protected final Timer listItemsTimer;

    protected final String itemPath;
    protected final MetricRegistry metricRegistry;

    protected final ItemReader<T> itemReader;

    public AbstractItemReadStore(MetricRegistry metricRegistry,
                                 final String storePath,
                                 final ItemReader<T> itemReader) {

        this.metricRegistry = metricRegistry;
        this.itemPath = storePath;

        // Each name is the runtime class name plus a suffix, so a subclass com.example.FooStore
        // gets com.example.FooStore.deserialize. The registry hands back an existing timer of that
        // name, so instances of one class share these timers.
        this.deserializeTimer = this.metricRegistry.timer(MetricRegistry.name(metricName(), "deserialize"));
        this.getItemTimer = this.metricRegistry.timer(MetricRegistry.name(metricName(), "getItem"));
        this.listItemsTimer = this.metricRegistry.timer(MetricRegistry.name(metricName(), "listItems"));

        this.itemReader = itemReader;
    }

    protected String metricName() {
        return this.getClass().getName();
    }

    /**
     * Convert a byte array containing the item's data as JSON into a T
     */
    protected T convert(final byte[] jsonBytes) {
        // JsonMappingException extends IOException, so its catch must come first: mapping errors
        // keep the offending text in the message, and other read failures get a generic one. The
        // timer context closes even when read throws.
        try {
            try(Timer.Context timer = this.deserializeTimer.time()) {
                return this.itemReader.read(jsonBytes);
            }
        } catch (JsonMappingException jme) {
            String json;
            try {
                json = new String(jsonBytes, CHARSET);
            } catch (Exception e) {
                this.LOG.warn("Error converting jsonBytes to UTF-8 String", e);
                // This placeholder lets the deserialization exception still be thrown when the
                // bytes can't be turned into a String.
                json = "!!Could not convert bytes to JSON string!!";
            }
            throw new ItemStoreException.ItemDeserializationException("Could not deserialize JSON '" + json + "'", jme);
        } catch (IOException ex) {
            throw new ItemStoreException.ItemDeserializationException("Could not convert byte[] to item", ex);
        }
    }

    /**
     * The full path to a name in the definition store
     */
    protected String getPath(final String name) {
        // With storePath /pipelines and name abc this gives /pipelines/abc.
        return this.itemPath + "/" + name;
    }
}
