/*
 * Rebuilds a Context from JSON. It first reads the whole object as a ContextValueMap, then strips
 * the ContextValue wrappers recursively. Nested maps and lists become plain HashMaps and Lists, so
 * the Context holds ordinary Java values.
 */
package com.ixsadex.pulsar.schema.context;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.impl.DefaultContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ContextDeserializer extends JsonDeserializer<Context> {

  @Override
  public Context deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
    Context context = DefaultContext.newContext();
    // Uses Jackson's own deserializer for ContextValueMap, so both the contextProperties field and
    // any unknown top-level keys are captured.
    ContextValueMap result = (ContextValueMap) ctxt.findContextualValueDeserializer(ctxt.constructType(
        ContextValueMap.class), null).deserialize(p, ctxt);
    context.putAll(unwrapValueMap(result));
    // For JSON such as {"a":1}, no contextProperties are read, so the Context gets a mapped to 1
    // from the additional properties.
    if (context.isEmpty()) {
      // Fallback for when the serialized data does not use the annotation based Context serialization mechanism
      context.putAll(result.getAdditionalProperties());
    }
    return context;
  }

  /**
   * A ContextValue yields its inner value, which is unwrapped again; anything that is not a
   * wrapper is returned unchanged.
   */
  private Object convertToValue(Object contextObject) {
    if (contextObject instanceof ContextValueMap) {
      return unwrapValueMap((ContextValueMap) contextObject);
    }

    if (contextObject instanceof ContextValueList) {
      return unwrapValueList((ContextValueList) contextObject);
    }

    if (contextObject instanceof ContextValue) {
      return convertToValue(((ContextValue) contextObject).getValue());
    }

    return contextObject;
  }

  private Map<String, Object> unwrapValueMap(ContextValueMap properties) {
    Map<String, Object> map = new HashMap<>(properties.size());
    properties.getContextProperties().forEach((key, value) -> map.put(key, convertToValue(value)));
    return map;
  }

  /**
   * The inner value of each element is unwrapped, so maps nested inside lists also become plain
   * maps.
   */
  private List<Object> unwrapValueList(ContextValueList values) {
    return values.getContextValues().stream()
        .map(value -> convertToValue(value.getValue()))
        .collect(Collectors.toList());
  }
}
