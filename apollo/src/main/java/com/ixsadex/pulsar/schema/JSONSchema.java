package com.ixsadex.pulsar.schema;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.apache.pulsar.client.api.schema.SchemaDefinition;
import org.apache.pulsar.client.api.schema.SchemaReader;
import org.apache.pulsar.client.impl.schema.StructSchema;
import org.apache.pulsar.common.protocol.schema.BytesSchemaVersion;
import org.apache.pulsar.common.schema.SchemaInfo;
import org.apache.pulsar.common.schema.SchemaType;

/**
 * A JSON schema whose writer and reader use the {@link ObjectMapper} given at schema creation.
 * {@link StructSchema#loadReader(BytesSchemaVersion)} throws {@link UnsupportedOperationException},
 * as schema versioning is not supported.
 *
 * @param <T> pojo type used to create the schema
 *
 * @see JsonWriter
 * @see JsonReader
 */
public class JSONSchema<T> extends StructSchema<T> {
  private JSONSchema(SchemaInfo schemaInfo, Class<T> pojo, ObjectMapper objectMapper) {
    super(schemaInfo);
    setWriter(new JsonWriter<>(objectMapper));
    setReader(new JsonReader<>(objectMapper, pojo));
  }

  protected SchemaReader<T> loadReader(BytesSchemaVersion schemaVersion) {
    throw new UnsupportedOperationException("JSONSchema does not support schema versioning");
  }

  public static <T> JSONSchema<T> of(SchemaDefinition<T> schemaDefinition, ObjectMapper objectMapper) {
    return new JSONSchema<>(parseSchemaInfo(schemaDefinition, SchemaType.JSON), schemaDefinition.getPojo(), objectMapper);
  }

  public static <T> JSONSchema<T> of(Class<T> pojo, ObjectMapper objectMapper) {
    return of(SchemaDefinition.<T>builder().withPojo(pojo).build(), objectMapper);
  }

  public static <T> JSONSchema<T> of(Class<T> pojo, Map<String, String> properties, ObjectMapper objectMapper) {
    return of(SchemaDefinition.<T>builder().withPojo(pojo).withProperties(properties).build(), objectMapper);
  }
}
