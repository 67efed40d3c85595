/*
 * Holds connector-side Pulsar settings bound from app.pulsar.* properties with @Value. Tenant and
 * max pending messages are forwarded from the shared PulsarConfigurationProperties, whose binding
 * @EnableConfigurationProperties enables. Keep-alive, connections per broker and TCP no-delay feed
 * PulsarClientConfiguration. Tenant, connectors namespace and max pending messages feed
 * PulsarClientSupport.
 */
package com.ixsadex.connectors.client.pubsub.pulsar;

import com.ixsadex.pulsar.config.PulsarConfigurationProperties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

@EnableConfigurationProperties(PulsarConfigurationProperties.class)
public class PulsarConfiguration {

  /**
   * Neither namespace property has a default, so startup fails if either one is missing.
   */
  @Value("${app.pulsar.namespaces.connectors}")
  private String connectorsNamespace;

  @Value("${app.pulsar.namespaces.system}")
  private String systemNamespace;

  /**
   * Both retention settings default to 0 when unset; their units are not defined by this class.
   */
  @Value("${app.pulsar.retention.time:0}")
  private int retentionTime;

  @Value("${app.pulsar.retention.size:0}")
  private long retentionSize;

  /**
   * Interpreted as seconds, because PulsarClientConfiguration passes it with TimeUnit.SECONDS; the
   * default is 30.
   */
  @Value("${app.pulsar.keep-alive-interval:30}")
  private int keepAliveInterval;

  @Value("${app.pulsar.connections-per-broker:1}")
  private int connectionsPerBroker;

  @Value("${app.pulsar.tcp-no-delay:true}")
  private boolean tcpNoDelay;

  private final PulsarConfigurationProperties fusionPulsarConfigProps;

  public PulsarConfiguration(PulsarConfigurationProperties fusionPulsarConfigProps) {
    this.fusionPulsarConfigProps = fusionPulsarConfigProps;
  }

  public String getTenant() {
    return fusionPulsarConfigProps.getTenantName();
  }

  public String getConnectorsNamespace() {
    return connectorsNamespace;
  }

  public String getSystemNamespace() {
    return systemNamespace;
  }

  public int getRetentionTime() {
    return retentionTime;
  }

  public long getRetentionSize() {
    return retentionSize;
  }

  public int getMaxPendingMessages() {
    return fusionPulsarConfigProps.getMaxPendingMessages();
  }

  public int getKeepAliveInterval() {
    return keepAliveInterval;
  }

  public int getConnectionsPerBroker() {
    return connectionsPerBroker;
  }

  public boolean getTcpNoDelay() {
    return tcpNoDelay;
  }
}
