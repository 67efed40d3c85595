package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A ZooKeeper node in an export: its path, its data (encoded as the export says) and its children.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ZNode {

  @JsonProperty("path")
  public String path;
  @JsonProperty("data")
  public String data;
  @JsonProperty("children")
  public List<ZNode> children;

  @JsonCreator
  public ZNode(@JsonProperty("path") String path, @JsonProperty("data") String data) {
    this.path = path;
    this.data = data;
  }

  public String getPath() {
    return path;
  }

  public String getData() {
    return data;
  }

  public List<ZNode> getChildren() {
    return children;
  }
}
