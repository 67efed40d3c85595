/*
 * Traces Pulsar sends with Brave producer spans. beforeSend starts a span, tags it, writes its
 * trace and span ids into the message properties, and keeps it in a map keyed by the message.
 * onSendAcknowledgement removes that entry and finishes the span. The map is the only state shared
 * between the two calls.
 */
package com.ixsadex.pulsar.tracing;

import brave.Span;
import brave.Tracer;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.pulsar.client.api.Message;
import org.apache.pulsar.client.api.MessageId;
import org.apache.pulsar.client.api.Producer;
import org.apache.pulsar.common.naming.TopicName;

public class BraveTracingProducerInterceptor extends TracingProducerInterceptor {

    private Tracer tracer;

    /**
     * Holds spans from beforeSend until the acknowledgement; the ConcurrentHashMap allows the two
     * callbacks to run on different threads.
     */
    private final Map<Message, Span> spans = new ConcurrentHashMap<>();

    public BraveTracingProducerInterceptor(Tracer tracer) {
        this.tracer = tracer;
    }

    @Override
    public boolean eligible(Message message) {
        // Returning false when there is no tracer means Pulsar skips beforeSend, so that method
        // can use tracer without a null check.
        return !Objects.isNull(tracer);
    }

    @Override
    public Message beforeSend(Producer producer, Message message) {
        Span span = tracer.nextSpan().name(producer.getTopic()).kind(Span.Kind.PRODUCER);
        onSend(message, producer, span);
        span.start();
        // Writes the B3 trace and span ids so that a consuming interceptor's B3 extractor can
        // continue the same trace.
        put(message, "X-B3-TraceId", span.context().traceIdString());
        put(message, "X-B3-SpanId", span.context().spanIdString());
        spans.put(message, span);
        return message;
    }

    void onSend(Message<?> message, Producer<?> producer, Span span) {
        final String topicName = producer.getTopic();
        span.tag("destination", topicName)
                .tag("producer", producer.getProducerName())
                .tag("partition", String.valueOf(TopicName.get(topicName).getPartitionIndex()))
                .tag("sequenceId", String.valueOf(message.getSequenceId()));
    }

    @Override
    public void onSendAcknowledgement(Producer producer, Message message, MessageId msgId, Throwable exception) {
        if (tracer != null) {
            // Removing the entry keeps the map from growing; the span finishes whether the send
            // succeeded or failed.
            final Span span = spans.remove(message);
            if (span != null) {
                span.finish();
            }
        }
    }
}
