/*
 * Adapts Jackson to Pulsar's schema reader. Both read overloads deserialize into the pojo class
 * given at construction, one from a byte slice and one from a stream. Any IOException, including
 * malformed JSON, is rethrown as Pulsar's unchecked SchemaSerializationException.
 */
package com.ixsadex.pulsar.schema;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

import org.apache.pulsar.client.api.SchemaSerializationException;
import org.apache.pulsar.client.api.schema.SchemaReader;

/**
 * Reads JSON messages into the pojo type with the given {@link ObjectMapper}.
 */
public class JsonReader<T> implements SchemaReader<T> {

  private final ObjectMapper objectMapper;
  private final Class<T> pojo;

  public JsonReader(ObjectMapper objectMapper, Class<T> pojo) {
    this.objectMapper = objectMapper;
    this.pojo = pojo;
  }

  @Override
  public T read(byte[] bytes, int offset, int length) {
    try {
      // Only the slice from offset of the given length is parsed; for example, offset 4 and length
      // 10 read bytes 4 to 13.
      return objectMapper.readValue(bytes, offset, length, pojo);
    } catch (IOException e) {
      throw new SchemaSerializationException(e);
    }
  }

  @Override
  public T read(InputStream inputStream) {
    try {
      return objectMapper.readValue(inputStream, pojo);
    } catch (IOException e) {
      throw new SchemaSerializationException(e);
    }
  }
}
