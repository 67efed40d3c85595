/*
 * Wires the Pulsar beans when Pulsar is enabled: a PulsarClient and PulsarAdmin built from
 * PulsarConfigurationProperties, a PulsarAdminService bound to the configured tenant, a
 * RetryTemplate, and a producer cache behind PulsarProducerClient. Producers are created lazily
 * per cache key from the shared PulsarClient, with a tracing interceptor attached only when one is
 * registered. Spring resolves bean parameters first, so the client exists before the cache and the
 * cache before the producer client.
 */
package com.ixsadex.pulsar.config;

import brave.Tracer;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.ixsadex.pulsar.admin.PulsarAdminService;
import com.ixsadex.pulsar.producer.PulsarProducerCacheKey;
import com.ixsadex.pulsar.producer.PulsarProducerClient;
import com.ixsadex.pulsar.tracing.BraveTracingConsumerInterceptor;
import com.ixsadex.pulsar.tracing.BraveTracingProducerInterceptor;
import com.ixsadex.pulsar.tracing.TracingConsumerInterceptor;
import com.ixsadex.pulsar.tracing.TracingProducerInterceptor;

import java.util.concurrent.TimeUnit;

import org.apache.pulsar.client.admin.PulsarAdmin;
import org.apache.pulsar.client.api.Producer;
import org.apache.pulsar.client.api.ProducerBuilder;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.PulsarClientException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.retry.backoff.FixedBackOffPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;

@ConditionalOnPulsarEnabled
@Configuration
@EnableConfigurationProperties(PulsarConfigurationProperties.class)
public class PulsarAutoConfiguration {

  private static final Logger log = LoggerFactory.getLogger(PulsarAutoConfiguration.class);

  @Autowired
  private PulsarConfigurationProperties config;

  /**
   * With no havingValue this matches when spring.sleuth.enabled is set to anything but "false"; if
   * absent, no interceptor bean exists and producers are built without one, and when present a
   * Tracer bean is required.
   */
  @Bean
  @ConditionalOnProperty(name = "spring.sleuth.enabled")
  public TracingProducerInterceptor tracingProducerInterceptor(Tracer tracer) {
    return new BraveTracingProducerInterceptor(tracer);
  }

  /**
   * Consumer-side counterpart under the same condition; nothing in this class injects it.
   */
  @Bean
  @ConditionalOnProperty(name = "spring.sleuth.enabled")
  public TracingConsumerInterceptor tracingConsumerInterceptor(Tracer tracer) {
    return new BraveTracingConsumerInterceptor(tracer);
  }

  @Bean
  public PulsarClient pulsarClient() throws PulsarClientException {
    // Both intervals are read as seconds: with defaults the operation timeout is 30 seconds and
    // client stats are reported every 3600 seconds, once an hour.
    return PulsarClient.builder()
        .serviceUrl(config.getServiceUrl())
        .operationTimeout(config.getOperationTimeout(), TimeUnit.SECONDS)
        .listenerThreads(config.getListenerThreads())
        .statsInterval(config.getStatsIntervalInSeconds(), TimeUnit.SECONDS)
        .build();
  }

  @Bean
  public PulsarAdmin pulsarAdmin() throws PulsarClientException {
    // Admin calls go to adminUrl over HTTP, separate from the serviceUrl the client uses.
    return PulsarAdmin.builder()
        .serviceHttpUrl(config.getAdminUrl())
        .build();
  }

  @Bean
  public PulsarAdminService pulsarAdminService(PulsarAdmin pulsarAdmin) {
    return new PulsarAdminService(pulsarAdmin, config.getTenantName());
  }

  @Bean
  public RetryTemplate retryTemplate() {
    RetryTemplate retryTemplate = new RetryTemplate();

    FixedBackOffPolicy fixedBackOffPolicy = new FixedBackOffPolicy();
    // The period is in milliseconds; with defaults the template waits 5000 ms between attempts and
    // stops after 20, so 19 waits add up to about 95 seconds before giving up.
    fixedBackOffPolicy.setBackOffPeriod(config.getRetryBackOffPeriod());
    retryTemplate.setBackOffPolicy(fixedBackOffPolicy);

    SimpleRetryPolicy retryPolicy = new SimpleRetryPolicy();
    retryPolicy.setMaxAttempts(config.getRetryMaxAttempts());
    retryTemplate.setRetryPolicy(retryPolicy);

    return retryTemplate;
  }

  @Bean
  public LoadingCache<PulsarProducerCacheKey, Producer> pulsarProducerCache(
      PulsarClient pulsarClient,
      @Autowired(required = false) TracingProducerInterceptor tracer) {
    // Runs whenever an entry leaves the cache, including expiry, so each evicted producer is
    // closed; close errors are only logged.
    RemovalListener<PulsarProducerCacheKey, Producer> listener = notification -> {
      try {
        notification.getValue().close();
      } catch (PulsarClientException e) {
        log.error("Exception occurred when closing pulsar producer", e);
      }
    };

    // Producers unused for 30 minutes expire; Guava applies expiry during later cache operations
    // rather than on a timer, so the removal listener runs on a caller's thread.
    return CacheBuilder.newBuilder()
        .expireAfterAccess(30, TimeUnit.MINUTES)
        .removalListener(listener)
        .build(new CacheLoader<PulsarProducerCacheKey, Producer>() {
          @Override
          public Producer load(PulsarProducerCacheKey key) throws Exception {
            // Each distinct key gets its own producer, typed by the key's schema and bound to the
            // key's topic.
            ProducerBuilder builder = pulsarClient.newProducer(key.getSchema());
            // tracer is null when no TracingProducerInterceptor bean exists, because the parameter
            // is optional.
            if (tracer != null) builder = builder.intercept(tracer);
            // Queue limits come from configuration, and any exception from create propagates to
            // whoever asked the cache for this key.
            return builder.topic(key.getTopic())
                .blockIfQueueFull(config.isBlockIfQueueFull())
                .maxPendingMessages(config.getMaxPendingMessages())
                .create();
          }
        });
  }

  @Bean
  public PulsarProducerClient pulsarProducerClient(LoadingCache<PulsarProducerCacheKey, Producer> pulsarProducerCache) {
    return new PulsarProducerClient(pulsarProducerCache);
  }
}
