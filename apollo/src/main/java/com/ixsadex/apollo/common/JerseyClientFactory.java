/*
 * Builds one configured JAX-RS client: Jackson JSON support bound to the given ObjectMapper,
 * connect and read timeouts from configuration, and a response filter that feeds two shared
 * meters.
 */
package com.ixsadex.apollo.common;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.rest.ObjectMapperJaxRsProvider;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.core.Response;

import org.apache.commons.configuration.Configuration;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.jackson.JacksonFeature;

/**
 * Creates JAX-RS clients that read and write JSON with the service's ObjectMapper. Timeouts (in
 * milliseconds) are read from "com.ixsadex.apollo.jersey.{connectTimeout,readTimeout}"; responses
 * are counted in the meters "jersey.client.responses" and "jersey.client.errors".
 */
public class JerseyClientFactory {

  public static final String PREFIX = "com.ixsadex.apollo.jersey.";

  private JerseyClientFactory() {
  }

  public static Client create(MetricRegistry metricRegistry, ObjectMapper objectMapper, Configuration configuration) {
    // metricRegistry must be non-null here; meter() returns the existing meter for a name, so
    // every client made by this factory marks the same two meters.
    Meter responses = metricRegistry.meter("jersey.client.responses");
    Meter errors = metricRegistry.meter("jersey.client.errors");
    // Default timeouts are 15000 ms to connect and 600000 ms to read; a null configuration uses
    // both defaults.
    return ClientBuilder.newBuilder()
        .register(JacksonFeature.class)
        .register(new ObjectMapperJaxRsProvider(objectMapper))
        .register((ClientResponseFilter) (request, response) -> countResponse(response, responses, errors))
        .property(ClientProperties.CONNECT_TIMEOUT, getInt(configuration, PREFIX + "connectTimeout", 15000))
        .property(ClientProperties.READ_TIMEOUT, getInt(configuration, PREFIX + "readTimeout", 600000))
        .build();
  }

  /**
   * Runs once for each received response; a failure that produces no response, such as a connect
   * timeout, marks neither meter.
   */
  private static void countResponse(ClientResponseContext response, Meter responses, Meter errors) {
    responses.mark();
    // Only 5xx statuses count as errors: a 503 marks both meters, while a 404 marks only
    // responses.
    if (response.getStatusInfo().getFamily() == Response.Status.Family.SERVER_ERROR) {
      errors.mark();
    }
  }

  private static int getInt(Configuration configuration, String key, int defaultValue) {
    return configuration == null ? defaultValue : configuration.getInt(key, defaultValue);
  }
}
