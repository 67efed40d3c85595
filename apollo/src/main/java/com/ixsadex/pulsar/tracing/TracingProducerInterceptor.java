/*
 * Gives Pulsar producer interceptors a helper that adds key/value properties to a message's
 * metadata before it is sent. Acknowledgement and close are empty by default, so subclasses
 * override only what they need.
 */
package com.ixsadex.pulsar.tracing;

import org.apache.pulsar.client.api.Message;
import org.apache.pulsar.client.api.MessageId;
import org.apache.pulsar.client.api.Producer;
import org.apache.pulsar.client.api.interceptor.ProducerInterceptor;
import org.apache.pulsar.client.impl.MessageImpl;
import org.apache.pulsar.client.impl.TopicMessageImpl;
import org.apache.pulsar.common.api.proto.PulsarApi;

public abstract class TracingProducerInterceptor implements ProducerInterceptor {

    // Adds a property to the message metadata, unwrapping topic messages to reach the underlying MessageImpl.
    protected void put(Message message, String key, String value) {
        MessageImpl<?> msg = null;
        // A plain MessageImpl is used directly, and a TopicMessageImpl is unwrapped to reach the
        // MessageImpl it holds.
        if (message instanceof MessageImpl) {
            msg = (MessageImpl) message;
        } else if (message instanceof TopicMessageImpl) {
            msg = (MessageImpl) ((TopicMessageImpl) message).getMessage();
        }

        // Any other Message type has no builder reachable here, so the property is silently not
        // added.
        if (msg != null) {
            msg.getMessageBuilder().addProperties(PulsarApi.KeyValue.newBuilder().setKey(key).setValue(value));
        }
    }

    @Override
    public void close() {

    }

    @Override
    public void onSendAcknowledgement(Producer producer, Message message, MessageId msgId, Throwable exception) {

    }
}
