/*
 * Supplies empty, do-nothing versions of the consumer interceptor's close, acknowledgement,
 * negative-ack and ack-timeout callbacks. Subclasses are left to implement the message callbacks,
 * such as beforeConsume.
 */
package com.ixsadex.pulsar.tracing;

import java.util.Set;

import org.apache.pulsar.client.api.Consumer;
import org.apache.pulsar.client.api.ConsumerInterceptor;
import org.apache.pulsar.client.api.MessageId;

/**
 * Abstract, so it is only usable through a subclass.
 */
public abstract class TracingConsumerInterceptor<T> implements ConsumerInterceptor<T> {

    @Override
    public void close() {

    }

    @Override
    public void onAcknowledge(Consumer<T> consumer, MessageId messageId, Throwable exception) {

    }

    @Override
    public void onAcknowledgeCumulative(Consumer<T> consumer, MessageId messageId, Throwable exception) {

    }

    @Override
    public void onNegativeAcksSend(Consumer<T> consumer, Set<MessageId> messageIds) {

    }

    @Override
    public void onAckTimeoutSend(Consumer<T> consumer, Set<MessageId> messageIds) {

    }
}
