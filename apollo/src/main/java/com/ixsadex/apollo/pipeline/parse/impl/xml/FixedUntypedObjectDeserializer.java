package com.ixsadex.apollo.pipeline.parse.impl.xml;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.UntypedObjectDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads untyped objects keeping repeated keys: the values of a key that occurs more than once (as
 * repeated XML elements do, e.g. {@code <a><b>1</b><b>2</b></a>}) are collected in a list instead
 * of the last one winning.
 */
public class FixedUntypedObjectDeserializer extends UntypedObjectDeserializer {
  private static final long serialVersionUID = 1L;

  public FixedUntypedObjectDeserializer() {
    super(null, null);
  }

  @Override
  @SuppressWarnings("unchecked")
  protected Object mapObject(JsonParser p, DeserializationContext ctxt) throws IOException {
    Map<String, Object> result = new LinkedHashMap<>();
    Set<String> repeated = new HashSet<>();
    JsonToken token = p.currentToken();
    String key = token == JsonToken.START_OBJECT ? p.nextFieldName() : token == JsonToken.FIELD_NAME ? p.currentName() : null;
    for (; key != null; key = p.nextFieldName()) {
      p.nextToken();
      Object value = deserialize(p, ctxt);
      if (!result.containsKey(key)) {
        result.put(key, value);
      } else {
        if (repeated.add(key)) {
          List<Object> values = new ArrayList<>();
          values.add(result.get(key));
          result.put(key, values);
        }
        ((List<Object>) result.get(key)).add(value);
      }
    }
    return result;
  }
}
