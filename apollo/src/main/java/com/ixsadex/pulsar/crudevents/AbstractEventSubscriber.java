/*
 * Reads events of one type from a Pulsar topic built from a namespace and a topic name, decoding
 * them with a JSON schema made from the event class and object mapper. The reader and the consumer
 * resolve the same namespace/topic string through PulsarUtils before building their client object.
 * A reader just passes each message to the handler. A consumer acknowledges each message the
 * handler accepts and negatively acknowledges each one it throws on.
 */
package com.ixsadex.pulsar.crudevents;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.pulsar.admin.PulsarAdminService;
import com.ixsadex.pulsar.schema.JSONSchema;

import org.apache.pulsar.client.api.Consumer;
import org.apache.pulsar.client.api.DeadLetterPolicy;
import org.apache.pulsar.client.api.MessageId;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.PulsarClientException;
import org.apache.pulsar.client.api.Reader;
import org.apache.pulsar.client.api.Schema;
import org.apache.pulsar.client.api.SubscriptionType;
import org.apache.pulsar.common.naming.TopicName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractEventSubscriber<T> implements EventSubscriber<T> {
  private static final Logger LOG = LoggerFactory.getLogger(AbstractEventSubscriber.class);


  private final PulsarAdminService pulsarAdmin;
  private final PulsarClient pulsarClient;
  private final Schema<T> schema;
  private final String topic;
  private final String namespace;

  public AbstractEventSubscriber(
      PulsarClient pulsarClient,
      PulsarAdminService pulsarAdmin,
      String topic,
      String namespace,
      ObjectMapper pulsarObjectMapper,
      Class<T> typeClass
  ) {
    this.pulsarClient = pulsarClient;
    this.pulsarAdmin = pulsarAdmin;
    this.topic = topic;
    this.namespace = namespace;
    this.schema = JSONSchema.of(typeClass, pulsarObjectMapper);
  }

  @Override
  public Reader<T> reader(EventHandler<T> listener) throws PulsarClientException {
    String topicString = String.join("/", namespace, topic);
    TopicName pulsarTopic = PulsarUtils.getPulsarTopic(topicString, pulsarAdmin);

    // Starting at MessageId.latest means only messages published after creation are seen, and a
    // reader keeps no subscription, so nothing is acknowledged.
    return pulsarClient.newReader(schema)
        .topic(pulsarTopic.toString())
        .startMessageId(MessageId.latest)
        .readerListener((reader, msg) -> listener.onMessageReceived(msg))
        .create();
  }

  @Override
  public Consumer<T> consumer(String subscriptionName, SubscriptionType subscriptionType, EventHandler<T> listener) throws PulsarClientException {
    String topicString = String.join("/", namespace, topic);
    TopicName pulsarTopic = PulsarUtils.getPulsarTopic(topicString, pulsarAdmin);

    // Each call creates a new subscribed consumer; the caller owns it and must close it.
    return pulsarClient.newConsumer(schema)
        .topic(pulsarTopic.toString())
        .subscriptionName(subscriptionName)
        .subscriptionType(subscriptionType)
        .messageListener((consumer, msg) -> {
          // The acknowledgement comes after the handler returns, so a message whose handling
          // throws is never acknowledged.
          try {
            listener.onMessageReceived(msg);
            consumer.acknowledge(msg);
          } catch (Exception e) {
            LOG.error("Failed to process a message {} {}", msg, e); // log and NACK
            // A negative acknowledgement makes Pulsar redeliver the message later; with the
            // dead-letter policy's maxRedeliverCount of 3, a message that keeps failing goes to
            // Pulsar's default dead-letter topic instead of coming back again.
            consumer.negativeAcknowledge(msg);
          }
        })
        .deadLetterPolicy(
            DeadLetterPolicy.builder()
                .maxRedeliverCount(3)
                .build()
            )
        .subscribe();
  }

}
