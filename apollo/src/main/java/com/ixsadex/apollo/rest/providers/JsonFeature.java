/*
 * Registers Jersey's Jackson support together with the resolver that supplies the service's
 * ObjectMapper, so JSON bodies use that mapper; returning true tells the runtime the feature is
 * on.
 */
package com.ixsadex.apollo.rest.providers;

import com.ixsadex.apollo.rest.ObjectMapperJaxRsProvider;

import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;

import org.glassfish.jersey.jackson.JacksonFeature;

/**
 * JSON bodies through Jackson, with the service's ObjectMapper
 */
public class JsonFeature implements Feature {
  @Override
  public boolean configure(FeatureContext context) {
    context.register(JacksonFeature.class);
    context.register(ObjectMapperJaxRsProvider.class);
    return true;
  }
}
