package com.ixsadex.apollo.common.jackson;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.util.ISO8601DateFormat;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * Creates the ObjectMappers of the service: unknown properties are ignored, dates are written as
 * ISO-8601 UTC strings (the form Solr date fields take), Optional and java.time types are supported.
 */
public class ObjectMapperFactory {

  private ObjectMapperFactory() {
  }

  public static ObjectMapper create() {
    return create(null);
  }

  /** @param jsonFactory the factory of the data format (e.g. YAML, Smile), or null for JSON */
  @SuppressWarnings("deprecation")
  public static ObjectMapper create(JsonFactory jsonFactory) {
    ObjectMapper mapper = new ObjectMapper(jsonFactory);
    mapper.registerModule(new Jdk8Module());
    mapper.registerModule(new JavaTimeModule());
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
    mapper.setDateFormat(new ISO8601DateFormat());
    return mapper;
  }
}
