/*
 * Sends messages through producers taken from a LoadingCache keyed by topic and schema, so
 * repeated sends to the same pair reuse one producer. How a producer is created is left to the
 * cache's loader.
 */
package com.ixsadex.pulsar.producer;

import com.google.common.cache.LoadingCache;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.apache.pulsar.client.api.MessageId;
import org.apache.pulsar.client.api.Producer;
import org.apache.pulsar.client.api.PulsarClientException;
import org.apache.pulsar.client.api.Schema;

public class PulsarProducerClient {

    private final LoadingCache<PulsarProducerCacheKey, Producer> cache;

    public PulsarProducerClient(LoadingCache<PulsarProducerCacheKey, Producer> cache) {
        this.cache = cache;
    }

    public <T> MessageId sendMessage(T message, String topic, Schema<T> schema) throws PulsarClientException, ExecutionException {
        // A new key is built on each call and finds the cached producer only because keys compare
        // by value; LoadingCache.get reports a loader failure as ExecutionException.
        Producer producer = cache.get(new PulsarProducerCacheKey(topic, schema));
        return producer.send(message);
    }

    /**
     * Returns once the message is handed to the producer, so send failures show up through the
     * returned future rather than as thrown exceptions.
     */
    public <T> CompletableFuture<MessageId> sendAsyncMessage(T message, String topic, Schema<T> schema) throws ExecutionException {
        Producer producer = cache.get(new PulsarProducerCacheKey(topic, schema));
        return producer.sendAsync(message);
    }
}
