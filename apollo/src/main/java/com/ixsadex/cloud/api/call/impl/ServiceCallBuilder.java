/*
 * Creates ServiceCall objects for the service and extservice schemes, reusing the application's
 * bean named restTemplate and an ObjectMapper taken once from the JAX-RS provider.
 */
package com.ixsadex.cloud.api.call.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.rest.ObjectMapperJaxRsProvider;
import com.ixsadex.cloud.api.call.Call;
import com.ixsadex.cloud.api.call.CallBuilder;

import javax.inject.Named;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class ServiceCallBuilder implements CallBuilder {

  private final RestTemplate restTemplate;
  private final ObjectMapper objectMapper;

  @Autowired
  public ServiceCallBuilder(ObjectMapperJaxRsProvider objectMapperProvider,
                            @Named("restTemplate") RestTemplate restTemplate) {
    // Looked up once here, so every ServiceCall built shares whatever mapper this lookup returns.
    this.objectMapper = objectMapperProvider.getContext(ObjectMapper.class);
    this.restTemplate = restTemplate;
  }

  public Call build(CallParams serviceCallParams) {
    // No state is kept per call beyond the new ServiceCall.
    return new ServiceCall(restTemplate, serviceCallParams, objectMapper);
  }

  public String[] getSchemes() {
    return new String[]{"service", "extservice"};
  }
}
