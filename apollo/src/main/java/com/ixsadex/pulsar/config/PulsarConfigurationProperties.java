/*
 * Binds settings under the "pulsar" prefix for PulsarAutoConfiguration, with defaults for
 * everything except the three connection settings. Because the class is @Validated, startup fails
 * if serviceUrl, adminUrl or tenantName is not set.
 */
package com.ixsadex.pulsar.config;

import javax.validation.constraints.NotNull;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

@Validated
@ConfigurationProperties("pulsar")
public class PulsarConfigurationProperties {
  @NotNull
  private String serviceUrl;
  /**
   * Seconds, as PulsarAutoConfiguration applies it with TimeUnit.SECONDS.
   */
  private int operationTimeout = 30;
  /**
   * Passed straight to the client builder as its listener thread count.
   */
  private int listenerThreads = 1;
  @NotNull
  private String adminUrl;
  /**
   * Becomes the default tenant of PulsarAdminService topic addresses.
   */
  @NotNull
  private String tenantName;
  /**
   * Fixed wait between RetryTemplate attempts.
   */
  private int retryBackOffPeriod = 5000; //ms
  /**
   * Total attempts allowed by the retry template, including the first one.
   */
  private int retryMaxAttempts = 20;
  /**
   * Per-producer cap on messages sent but not yet acknowledged.
   */
  private int maxPendingMessages = 1000;
  private int statsIntervalInSeconds = 3600;
  /**
   * When true, a send blocks once maxPendingMessages are outstanding instead of failing.
   */
  private boolean blockIfQueueFull = true;

  public String getServiceUrl() {
    return serviceUrl;
  }

  public int getOperationTimeout() {
    return operationTimeout;
  }

  public int getListenerThreads() {
    return listenerThreads;
  }

  public String getAdminUrl() {
    return adminUrl;
  }

  public String getTenantName() {
    return tenantName;
  }

  public int getRetryBackOffPeriod() {
    return retryBackOffPeriod;
  }

  public int getRetryMaxAttempts() {
    return retryMaxAttempts;
  }

  public int getMaxPendingMessages() {
    return maxPendingMessages;
  }

  public boolean isBlockIfQueueFull() {
    return blockIfQueueFull;
  }

  public void setServiceUrl(String serviceUrl) {
    this.serviceUrl = serviceUrl;
  }

  public void setOperationTimeout(int operationTimeout) {
    this.operationTimeout = operationTimeout;
  }

  public void setListenerThreads(int listenerThreads) {
    this.listenerThreads = listenerThreads;
  }

  public void setAdminUrl(String adminUrl) {
    this.adminUrl = adminUrl;
  }

  public void setTenantName(String tenantName) {
    this.tenantName = tenantName;
  }

  public void setRetryBackOffPeriod(int retryBackOffPeriod) {
    this.retryBackOffPeriod = retryBackOffPeriod;
  }

  public void setRetryMaxAttempts(int retryMaxAttempts) {
    this.retryMaxAttempts = retryMaxAttempts;
  }

  public void setMaxPendingMessages(int maxPendingMessages) {
    this.maxPendingMessages = maxPendingMessages;
  }

  public void setBlockIfQueueFull(boolean blockIfQueueFull) {
    this.blockIfQueueFull = blockIfQueueFull;
  }

  public int getStatsIntervalInSeconds() {
    return statsIntervalInSeconds;
  }

  public void setStatsIntervalInSeconds(int statsIntervalInSeconds) {
    this.statsIntervalInSeconds = statsIntervalInSeconds;
  }
}
