/*
 * Carries the connection and write settings of one search cluster as an immutable value. Jackson
 * reads it through the annotated constructor and writes it through the annotated getters, and it
 * leaves out null values when writing. Boxed settings stay null when not given, so callers can
 * tell an unset value from a set one. Only cloud is primitive, so it reads as false when missing.
 * The credentials are never null after construction, because a missing auth config becomes a
 * no-auth config, and newId copies every setting under a new ID.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.models.auth.AuthConfig;
import com.ixsadex.apollo.common.objects.Entity;

/**
 * A Solr cluster that collections live in: a SolrCloud cluster (connect string is the ZooKeeper
 * connect string) or a standalone Solr (connect string is its base URL), with the settings of the
 * clients and buffers that write to it and its credentials.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SearchCluster implements Entity {

  private final String id;
  private final String connectString;
  private final Integer zkClientTimeout;
  private final Integer zkConnectTimeout;
  /**
   * Primitive, so a JSON document without "cloud" yields false, and the connect string is then
   * taken as a standalone base URL, as the class comment describes.
   */
  private final boolean cloud;
  private final Integer bufferFlushInterval;
  private final Integer bufferSize;
  private final Integer concurrency;
  /**
   * Boxed, so null means the document did not set it, which is different from an explicit false.
   */
  private final Boolean validateCluster;
  private final AuthConfig authConfig;

  @JsonCreator
  public SearchCluster(@JsonProperty("id") String id,
                       @JsonProperty("connectString") String connectString,
                       @JsonProperty("zkClientTimeout") Integer zkClientTimeout,
                       @JsonProperty("zkConnectTimeout") Integer zkConnectTimeout,
                       @JsonProperty("cloud") boolean cloud,
                       @JsonProperty("bufferFlushInterval") Integer bufferFlushInterval,
                       @JsonProperty("bufferSize") Integer bufferSize,
                       @JsonProperty("concurrency") Integer concurrency,
                       @JsonProperty("validateCluster") Boolean validateCluster,
                       @JsonProperty("authConfig") AuthConfig authConfig) {
    this.id = id;
    this.connectString = connectString;
    this.zkClientTimeout = zkClientTimeout;
    this.zkConnectTimeout = zkConnectTimeout;
    this.cloud = cloud;
    this.bufferFlushInterval = bufferFlushInterval;
    this.bufferSize = bufferSize;
    this.concurrency = concurrency;
    this.validateCluster = validateCluster;
    // Null is replaced with no-auth so callers of getAuthConfig need not check for null. A
    // document without authConfig therefore still writes one out, with authType NONE.
    this.authConfig = authConfig == null ? AuthConfig.noAuth() : authConfig;
  }

  /** A copy of this search cluster with the given ID */
  public SearchCluster newId(String newId) {
    // Passes the auth config that was already defaulted, so the copy shares the same AuthConfig
    // instance instead of building a new one.
    return new SearchCluster(newId, connectString, zkClientTimeout, zkConnectTimeout, cloud, bufferFlushInterval,
                             bufferSize, concurrency, validateCluster, authConfig);
  }

  @Override
  @JsonProperty("id")
  public String getId() {
    return id;
  }

  @JsonProperty("connectString")
  public String getConnectString() {
    return connectString;
  }

  @JsonProperty("zkClientTimeout")
  public Integer getZkClientTimeout() {
    return zkClientTimeout;
  }

  @JsonProperty("zkConnectTimeout")
  public Integer getZkConnectTimeout() {
    return zkConnectTimeout;
  }

  @JsonProperty("cloud")
  public boolean isCloud() {
    return cloud;
  }

  @JsonProperty("bufferFlushInterval")
  public Integer getBufferFlushInterval() {
    return bufferFlushInterval;
  }

  @JsonProperty("bufferSize")
  public Integer getBufferSize() {
    return bufferSize;
  }

  @JsonProperty("concurrency")
  public Integer getConcurrency() {
    return concurrency;
  }

  @JsonProperty("validateCluster")
  public Boolean getValidateCluster() {
    return validateCluster;
  }

  @JsonProperty("authConfig")
  public AuthConfig getAuthConfig() {
    return authConfig;
  }

  @Override
  public String toString() {
    // The auth config appears through its own toString, which shows only the type, username and
    // principal.
    return "SearchCluster{id='" + id + "', connectString='" + connectString + "', cloud=" + cloud +
           ", zkClientTimeout=" + zkClientTimeout + ", zkConnectTimeout=" + zkConnectTimeout +
           ", bufferFlushInterval=" + bufferFlushInterval + ", bufferSize=" + bufferSize +
           ", concurrency=" + concurrency + ", validateCluster=" + validateCluster + ", authConfig=" + authConfig + '}';
  }
}
