/*
 * Hands out one ObjectMapper built by ObjectMapperFactory when the class loads. Every get returns
 * that same instance, so any configuration change made through one caller is seen by all.
 */
package com.ixsadex.apollo.component;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.netflix.governator.annotations.AutoBindSingleton;

import javax.inject.Provider;

/**
 * Use this in dependency injection to obtain an ObjectMapper.
 */
@AutoBindSingleton
public class ObjectMapperProvider implements Provider<ObjectMapper> {

  private static final ObjectMapper objectMapper = ObjectMapperFactory.create();

  @Override
  public ObjectMapper get() {
    return objectMapper;
  }

}
