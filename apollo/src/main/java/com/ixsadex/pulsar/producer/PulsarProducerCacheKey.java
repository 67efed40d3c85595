/*
 * Cache key that pairs a topic string with a schema, so one producer can be kept for each topic
 * and schema combination.
 */
package com.ixsadex.pulsar.producer;

import java.util.Objects;

import org.apache.pulsar.client.api.Schema;

public class PulsarProducerCacheKey {

  private final String topic;
  private final Schema schema;

  public PulsarProducerCacheKey(String topic, Schema schema) {
    this.topic = topic;
    this.schema = schema;
  }

  /**
   * Equality and hash both use the two fields null-safely, so keys match only when the topic
   * strings are equal and the schemas are equal by their own equals.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    PulsarProducerCacheKey that = (PulsarProducerCacheKey) o;
    return Objects.equals(topic, that.topic) &&
        Objects.equals(schema, that.schema);
  }

  @Override
  public int hashCode() {
    return Objects.hash(topic, schema);
  }

  public String getTopic() {
    return topic;
  }

  public Schema getSchema() {
    return schema;
  }
}
