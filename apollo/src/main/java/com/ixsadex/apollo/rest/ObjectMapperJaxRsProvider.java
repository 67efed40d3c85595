package com.ixsadex.apollo.rest;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.inject.Inject;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

/**
 * Hands the service's ObjectMapper to JAX-RS, so JSON bodies are read and written with it
 */
@Provider
public class ObjectMapperJaxRsProvider implements ContextResolver<ObjectMapper> {
  private final ObjectMapper mapper;

  @Inject
  public ObjectMapperJaxRsProvider(ObjectMapper mapper) {
    this.mapper = mapper;
  }

  @Override
  public ObjectMapper getContext(Class<?> type) {
    return mapper;
  }
}
