/*
 * Builds an HttpClientBuilder whose pooled connection manager and request timeouts come from
 * per-name configuration keys, and optionally exposes live pool counts as gauges; the caller still
 * has to call build() and owns the client it produces.
 */
package com.ixsadex.apollo.common;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;

import org.apache.commons.configuration.Configuration;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Creates Apache HTTP client builders with a pooled connection manager. Settings are read from
 * "com.ixsadex.apollo.http.&lt;name&gt;.{maxConnections,maxConnectionsPerRoute,connectTimeout,socketTimeout}"
 * (timeouts in milliseconds); the pool's state is reported as gauges "http.&lt;name&gt;.{leased,available,pending}".
 */
public class HttpClientFactory {

  public static final String PREFIX = "com.ixsadex.apollo.http.";

  private HttpClientFactory() {
  }

  public static HttpClientBuilder createHttpClient(String name, MetricRegistry metricRegistry, Configuration configuration) {
    // For the name "search", the keys read are "com.ixsadex.apollo.http.search.maxConnections" and
    // the like.
    String prefix = PREFIX + name + ".";
    PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
    // With both limits at 10000 by default, a single route can use the whole pool.
    connectionManager.setMaxTotal(getInt(configuration, prefix + "maxConnections", 10000));
    connectionManager.setDefaultMaxPerRoute(getInt(configuration, prefix + "maxConnectionsPerRoute", 10000));

    // Defaults are 15000 ms (15 s) to connect and 600000 ms (10 min) of socket inactivity.
    RequestConfig requestConfig = RequestConfig.custom()
        .setConnectTimeout(getInt(configuration, prefix + "connectTimeout", 15000))
        .setSocketTimeout(getInt(configuration, prefix + "socketTimeout", 600000))
        .build();

    if (metricRegistry != null) {
      String metricPrefix = MetricRegistry.name("http", name);
      // MetricRegistry.register throws if a name is already taken, so the old gauges are removed
      // first; a second call with the same name therefore rebinds the gauges to the newest pool.
      metricRegistry.remove(MetricRegistry.name(metricPrefix, "leased"));
      metricRegistry.remove(MetricRegistry.name(metricPrefix, "available"));
      metricRegistry.remove(MetricRegistry.name(metricPrefix, "pending"));
      // Each gauge reads getTotalStats() whenever it is sampled, so the values are live rather
      // than fixed when the gauge is created.
      metricRegistry.register(MetricRegistry.name(metricPrefix, "leased"), (Gauge<Integer>) () -> connectionManager.getTotalStats().getLeased());
      metricRegistry.register(MetricRegistry.name(metricPrefix, "available"), (Gauge<Integer>) () -> connectionManager.getTotalStats().getAvailable());
      metricRegistry.register(MetricRegistry.name(metricPrefix, "pending"), (Gauge<Integer>) () -> connectionManager.getTotalStats().getPending());
    }

    return HttpClientBuilder.create()
        .setConnectionManager(connectionManager)
        .setDefaultRequestConfig(requestConfig);
  }

  private static int getInt(Configuration configuration, String key, int defaultValue) {
    // A null configuration makes every setting take its default.
    return configuration == null ? defaultValue : configuration.getInt(key, defaultValue);
  }
}
