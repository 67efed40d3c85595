/*
 * Contract for sending one event of type T.
 */
package com.ixsadex.pulsar.crudevents;

public interface EventPublisher<T> {
    void publishEvent(T entity);
}
