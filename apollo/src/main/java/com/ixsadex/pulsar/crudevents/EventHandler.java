/*
 * Callback for events; a Pulsar message is by default unwrapped to its decoded value and passed
 * on.
 */
package com.ixsadex.pulsar.crudevents;

import org.apache.pulsar.client.api.Message;

public interface EventHandler<T> {
    void onEventReceived(T event);

    default void onMessageReceived(Message<T> message) {
        onEventReceived(message.getValue());
    }
}
