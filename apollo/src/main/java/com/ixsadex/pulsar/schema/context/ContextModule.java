/*
 * Jackson module that registers the Context serializer and deserializer, so an ObjectMapper using
 * it reads and writes Context in the wrapped form.
 */
package com.ixsadex.pulsar.schema.context;

import com.fasterxml.jackson.databind.module.SimpleModule;
import com.ixsadex.apollo.pipeline.Context;

public class ContextModule extends SimpleModule {
  public ContextModule() {
    this.addSerializer(Context.class, new ContextSerializer());
    this.addDeserializer(Context.class, new ContextDeserializer());
  }
}
