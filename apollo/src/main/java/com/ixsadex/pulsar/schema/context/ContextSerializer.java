/*
 * Writes a Context as JSON in two steps. It first converts the Context into a tree of
 * ContextValueMap, ContextValueList and ContextValue wrappers. Jackson's serializer for
 * ContextValueMap then writes that tree.
 */
package com.ixsadex.pulsar.schema.context;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.ixsadex.apollo.pipeline.Context;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

public class ContextSerializer extends JsonSerializer<Context> {
  @Override
  public void serialize(Context value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
    var contextProperties = convertToContextProperties(value);
    // The serializer is looked up for ContextValueMap, not Context, so this serializer is not
    // invoked again on the converted value.
    serializers.findTypedValueSerializer(ContextValueMap.class, true, null).serialize(contextProperties, gen,
                                                                                      serializers);
  }

  private ContextValueMap convertToContextProperties(Map<String, ?> map) {
    // Collectors.toMap rejects null values, but every value here is a new ContextValue, so a null
    // entry is wrapped and not rejected.
    return new ContextValueMap(map.entrySet().stream().collect(Collectors.toMap(
        Map.Entry::getKey,
        e -> convertToContextValue(e.getValue())
    )));
  }

  private ContextValueList convertToContextValues(Collection<?> collection) {
    return collection.stream().map(this::convertToContextValue)
        .collect(ContextValueList::new, ContextValueList::add, ContextValueList::addAll);
  }

  /**
   * Maps become ContextValueMaps and collections become ContextValueLists, each inside a
   * ContextValue; a List of two strings becomes a ContextValue holding a list of two
   * ContextValues.
   */
  private ContextValue convertToContextValue(Object value) {
    if (value instanceof Map) {
      return new ContextValue(convertToContextProperties((Map<String, ?>) value));
    }

    if (value instanceof Collection<?>) {
      return new ContextValue(convertToContextValues((Collection<?>) value));
    }

    return new ContextValue(value);
  }
}
