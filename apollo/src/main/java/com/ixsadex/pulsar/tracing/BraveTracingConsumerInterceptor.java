/*
 * Starts a Brave consumer span for each Pulsar message just before the application receives it.
 * The trace context is read from the message properties, the span is tagged with consumer and
 * message details, and then it is finished at once, so the span covers only the interceptor call
 * and not the application's processing.
 */
package com.ixsadex.pulsar.tracing;

import brave.Span;
import brave.Tracer;
import brave.propagation.Propagation;
import brave.propagation.TraceContextOrSamplingFlags;

import org.apache.pulsar.client.api.Consumer;
import org.apache.pulsar.client.api.Message;
import org.apache.pulsar.common.naming.TopicName;

public class BraveTracingConsumerInterceptor<T> extends TracingConsumerInterceptor<T> {

    private Tracer tracer;

    public BraveTracingConsumerInterceptor(Tracer tracer) {
        this.tracer = tracer;
    }

    @Override
    public Message<T> beforeConsume(Consumer<T> consumer, Message<T> message) {
        if (this.tracer != null) {
            // Reads the B3 trace context from the message properties; when none is present, the
            // returned flags make nextSpan start a new trace.
            final TraceContextOrSamplingFlags contextOrFlags = Propagation.B3_STRING.<Message<T>>extractor(Message::getProperty).extract(message);
            final Span span = tracer.nextSpan(contextOrFlags);
            span.name("consumePulsarMessage").kind(Span.Kind.CONSUMER);
            onReceive(message, consumer, span);
            span.start();
            // Opening the scope and closing it straight away leaves no span current on this thread
            // after the method returns.
            tracer.withSpanInScope(span).close();
            span.finish();
        }
        return message;
    }

    void onReceive(Message<?> message, Consumer<?> consumer, Span span) {
        final String topicName = consumer.getTopic();
        span.tag("destination", topicName)
                .tag("consumer", consumer.getConsumerName())
                .tag("partition", String.valueOf(TopicName.get(topicName).getPartitionIndex()))
                .tag("sequenceId", String.valueOf(message.getSequenceId()))
                .tag("messageId", message.getMessageId().toString())
                .tag("subscription", consumer.getSubscription());
    }
}
