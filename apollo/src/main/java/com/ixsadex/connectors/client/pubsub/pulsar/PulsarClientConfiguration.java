/*
 * Builds the Pulsar client and the Pulsar admin client as Spring beans. Broker address, operation
 * timeout, listener threads and stats interval come from the shared PulsarConfigurationProperties.
 * Keep-alive, connections per broker and TCP no-delay come from PulsarConfiguration. IO threads
 * come from a JVM system property. Each bean reads its settings once, when it is built.
 */
package com.ixsadex.connectors.client.pubsub.pulsar;

import com.ixsadex.pulsar.config.PulsarConfigurationProperties;

import java.util.concurrent.TimeUnit;

import org.apache.pulsar.client.admin.PulsarAdmin;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.PulsarClientException;
import org.springframework.context.annotation.Bean;

public class PulsarClientConfiguration {
  /**
   * The system property is read once per instance and defaults to 1 IO thread. A non-numeric value
   * makes Integer.parseInt throw NumberFormatException, so this configuration object cannot be
   * constructed.
   */
  private final int IO_THREADS =
      Integer.parseInt(System.getProperty("com.ixsadex.plugins.pulsarIoThreads", "1"));

  private final PulsarConfiguration pulsarConfiguration;
  private final PulsarConfigurationProperties fusionPulsarConfigProps;

  public PulsarClientConfiguration(
      PulsarConfiguration pulsarConfiguration,
      PulsarConfigurationProperties pulsarConfigurationProperties) {
    this.pulsarConfiguration = pulsarConfiguration;
    this.fusionPulsarConfigProps = pulsarConfigurationProperties;
  }

  @Bean
  public PulsarClient pulsarClient() throws PulsarClientException {
    // Operation timeout, stats interval and keep-alive are all interpreted in seconds. If build()
    // throws PulsarClientException, it propagates and the client bean is not created.
    return PulsarClient.builder()
        .serviceUrl(fusionPulsarConfigProps.getServiceUrl())
        .operationTimeout(fusionPulsarConfigProps.getOperationTimeout(), TimeUnit.SECONDS)
        .listenerThreads(fusionPulsarConfigProps.getListenerThreads())
        .statsInterval(fusionPulsarConfigProps.getStatsIntervalInSeconds(), TimeUnit.SECONDS)
        .keepAliveInterval(pulsarConfiguration.getKeepAliveInterval(), TimeUnit.SECONDS)
        .connectionsPerBroker(pulsarConfiguration.getConnectionsPerBroker())
        .enableTcpNoDelay(pulsarConfiguration.getTcpNoDelay())
        .ioThreads(IO_THREADS)
        .build();
  }

  @Bean
  public PulsarAdmin pulsarAdmin() throws PulsarClientException {
    // The admin client uses the HTTP admin URL, which is a different setting from the service URL
    // used by pulsarClient.
    return PulsarAdmin.builder().serviceHttpUrl(fusionPulsarConfigProps.getAdminUrl()).build();
  }
}
