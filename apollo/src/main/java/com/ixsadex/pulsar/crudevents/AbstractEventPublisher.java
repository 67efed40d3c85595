/*
 * Publishes events of one type to a Pulsar topic that is built from a namespace and a topic name.
 * The constructor turns the event class into a JSON schema with the given object mapper. On each
 * publish, the namespace and topic are joined and resolved to a TopicName. The event then passes
 * through decorateEvent and is sent synchronously through the producer client with that schema.
 */
package com.ixsadex.pulsar.crudevents;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.pulsar.admin.PulsarAdminService;
import com.ixsadex.pulsar.producer.PulsarProducerClient;
import com.ixsadex.pulsar.schema.JSONSchema;

import java.lang.invoke.MethodHandles;
import java.util.concurrent.ExecutionException;

import org.apache.pulsar.client.api.PulsarClientException;
import org.apache.pulsar.client.api.Schema;
import org.apache.pulsar.common.naming.TopicName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractEventPublisher<T> implements EventPublisher<T> {
  private static final Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  private final PulsarProducerClient pulsarProducerClient;
  private final PulsarAdminService pulsarAdmin;
  private final String topic;
  private final String namespace;
  private final Schema<T> schema;


  public AbstractEventPublisher(
      PulsarProducerClient pulsarProducerClient,
      PulsarAdminService pulsarAdmin,
      String topic,
      String namespace,
      ObjectMapper pulsarObjectMapper,
      Class<T> typeClass
  ) {
    this.pulsarProducerClient = pulsarProducerClient;
    this.pulsarAdmin = pulsarAdmin;
    this.topic = topic;
    this.namespace = namespace;
    this.schema = JSONSchema.of(typeClass, pulsarObjectMapper);
  }

  @Override
  public void publishEvent(T event) {
    String topicString = String.join("/", namespace, topic);
    // Resolution happens on every publish and nothing is cached here, so a string that is not a
    // full URI goes through the admin service each time.
    TopicName pulsarTopic = PulsarUtils.getPulsarTopic(topicString, pulsarAdmin);

    T fusionEvent = decorateEvent(event);
    log.info("Publishing Fusion CRUD event {} to Pulsar topic {}", fusionEvent, topic);

    try {
      pulsarProducerClient.sendMessage(fusionEvent, pulsarTopic.toString(), schema);
    } catch (ExecutionException | PulsarClientException ex) {
      // The error is only logged, so publishEvent returns normally even when the message was not
      // sent.
      log.error("Unable to publish Fusion CRUD event {} to Pulsar topic {}", fusionEvent, topic, ex);
    }
  }

  /**
   * Hook that runs before sending; the default passes the event through unchanged, and subclasses
   * can override it to return an enriched or different event.
   */
  protected T decorateEvent(T event) {
    return event;
  }
}
