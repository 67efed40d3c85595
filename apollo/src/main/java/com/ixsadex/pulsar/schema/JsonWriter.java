/*
 * Serializes each message to JSON bytes with the ObjectMapper given at construction, rethrowing
 * Jackson's checked failures as Pulsar's unchecked SchemaSerializationException.
 */
package com.ixsadex.pulsar.schema;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.pulsar.client.api.SchemaSerializationException;
import org.apache.pulsar.client.api.schema.SchemaWriter;

/**
 * Writes messages as JSON with the given {@link ObjectMapper}.
 */
public class JsonWriter<T> implements SchemaWriter<T> {

  private final ObjectMapper objectMapper;

  public JsonWriter(ObjectMapper objectMapper) {
    this.objectMapper = objectMapper;
  }

  @Override
  public byte[] write(T message) {
    try {
      // The mapper's own settings decide the output, such as field naming and null handling.
      return objectMapper.writeValueAsBytes(message);
    } catch (JsonProcessingException e) {
      throw new SchemaSerializationException(e);
    }
  }
}
