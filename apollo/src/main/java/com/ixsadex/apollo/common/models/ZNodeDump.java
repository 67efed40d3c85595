/*
 * Wraps a ZooKeeper export for JSON. The request part records when the export ran and with which
 * parameters, and the response part holds the root of the node tree. Jackson builds each level
 * through its annotated constructor and writes it back through annotated getters, so the JSON keys
 * are request and response, not the field names. The request's public constructor takes a Joda
 * DateTime and stores its string form, while the package-private creator takes that string back
 * from JSON unchanged.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.joda.time.DateTime;

/**
 * An export of a ZooKeeper tree: the request that made it and the root node.
 */
public class ZNodeDump {

  private final ZNodeDumpRequest request;
  /**
   * Read from and written to the "response" key, not "zNode".
   */
  private final ZNode zNode;

  @JsonCreator
  public ZNodeDump(@JsonProperty("request") ZNodeDumpRequest request, @JsonProperty("response") ZNode zNode) {
    this.request = request;
    this.zNode = zNode;
  }

  @JsonProperty("request")
  public ZNodeDumpRequest getZnodeExportRequest() {
    return request;
  }

  /**
   * The annotation keeps the JSON key "response" even though the getter is named after the node.
   */
  @JsonProperty("response")
  public ZNode getzNode() {
    return zNode;
  }

  /** When the export was made, and with which parameters */
  public static class ZNodeDumpRequest {
    private final String timestamp;
    private final Params params;

    public ZNodeDumpRequest(DateTime timestamp, Params params) {
      // Stores the DateTime's ISO 8601 string, so a dump that is read back keeps that exact string
      // without parsing it. A null timestamp throws a NullPointerException here.
      this(timestamp.toString(), params);
    }

    @JsonCreator
    ZNodeDumpRequest(@JsonProperty("timestamp") String timestamp, @JsonProperty("params") Params params) {
      this.timestamp = timestamp;
      this.params = params;
    }

    @JsonProperty("timestamp")
    public String getTimestamp() {
      return timestamp;
    }

    @JsonProperty("params")
    public Params getParams() {
      return params;
    }

    public static class Params {
      private final String zkHost;
      private final String path;
      /**
       * Kept as the raw string given, and nothing here checks its value.
       */
      private final String encodeValues;
      private final List<String> includePaths;
      private final List<String> excludePaths;
      /**
       * Boxed, like ephemeral, so null marks an option the request left unset.
       */
      private final Boolean recursive;
      private final Boolean ephemeral;

      @JsonCreator
      public Params(@JsonProperty("zkHost") String zkHost,
                    @JsonProperty("path") String path,
                    @JsonProperty("encodeValues") String encodeValues,
                    @JsonProperty("includePaths") List<String> includePaths,
                    @JsonProperty("excludePaths") List<String> excludePaths,
                    @JsonProperty("recursive") Boolean recursive,
                    @JsonProperty("ephemeral") Boolean ephemeral) {
        this.zkHost = zkHost;
        this.path = path;
        this.encodeValues = encodeValues;
        this.includePaths = includePaths;
        this.excludePaths = excludePaths;
        this.recursive = recursive;
        this.ephemeral = ephemeral;
      }

      @JsonProperty("zkHost")
      public String getZkHost() {
        return zkHost;
      }

      @JsonProperty("path")
      public String getPath() {
        return path;
      }

      @JsonProperty("encodeValues")
      public String getEncodeValues() {
        return encodeValues;
      }

      @JsonProperty("includePaths")
      public List<String> getIncludePaths() {
        return includePaths;
      }

      @JsonProperty("excludePaths")
      public List<String> getExcludePaths() {
        return excludePaths;
      }

      @JsonProperty("recursive")
      public Boolean getRecursive() {
        return recursive;
      }

      @JsonProperty("ephemeral")
      public Boolean getEphemeral() {
        return ephemeral;
      }
    }
  }
}
