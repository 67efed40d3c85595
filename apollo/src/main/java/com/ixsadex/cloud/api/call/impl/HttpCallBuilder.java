/*
 * Builds one RestTemplate at construction, with a five-second connect timeout and a read timeout
 * from stage.call.http.readTimeout defaulting to 10s. That shared template and the authorization
 * support go to every HttpCall it creates for http and https URIs.
 */
package com.ixsadex.cloud.api.call.impl;

import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.cloud.api.call.Call;
import com.ixsadex.cloud.api.call.CallBuilder;
import com.ixsadex.cloud.api.security.AuthzSupport;

import java.time.Duration;

import javax.inject.Named;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.boot.web.client.RestTemplateCustomizer;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class HttpCallBuilder implements CallBuilder {
  private final AuthzSupport authzSupport;
  private RestTemplate restTemplate;

  /**
   * The customizer bean is optional, so it arrives as null when no bean named
   * stageCallHttpClientCustomizer exists.
   */
  @Autowired
  public HttpCallBuilder(@Named("stageCallHttpClientCustomizer") @Autowired(required = false) RestTemplateCustomizer customizer,
                         @Value("${stage.call.http.readTimeout:10s}") Duration readTimeout,
                         AuthzSupport authzSupport) {
    this.authzSupport = authzSupport;
    // By default create a client that has reasonable timeout settings.
    RestTemplateBuilder restTemplateBuilder = new RestTemplateBuilder()
      .setConnectTimeout(Duration.ofSeconds(5))
      .setReadTimeout(readTimeout);
    // If an HTTP client customizer is provided, apply it as well
    if (customizer != null) {
      // Appended to the builder's customizers, so it is applied when build runs below.
      restTemplateBuilder = restTemplateBuilder.additionalCustomizers(customizer);
    }
    this.restTemplate = restTemplateBuilder.build();
  }

  public Call build(CallParams callParams) {
    // A new HttpCall per request, all sharing one template.
    return new HttpCall(restTemplate, callParams, authzSupport);
  }

  public String[] getSchemes() {
    return new String[]{"http", "https"};
  }
}
