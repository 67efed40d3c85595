/*
 * Contract for receiving events of type T, either through a reader without a subscription or
 * through a named consumer subscription, both handing messages to an EventHandler.
 */
package com.ixsadex.pulsar.crudevents;

import org.apache.pulsar.client.api.Consumer;
import org.apache.pulsar.client.api.PulsarClientException;
import org.apache.pulsar.client.api.Reader;
import org.apache.pulsar.client.api.SubscriptionType;

public interface EventSubscriber<T> {
    Reader<T> reader(EventHandler<T> listener) throws PulsarClientException;

    Consumer<T> consumer(String subscriptionName, SubscriptionType subscriptionType, EventHandler<T> listener) throws PulsarClientException;
}
