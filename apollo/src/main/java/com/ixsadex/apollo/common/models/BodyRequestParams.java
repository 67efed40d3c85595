package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Request parameters given in a request body (e.g. of a DELETE), as {"params": [{"name": .., "values": [..]}]}.
 */
public class BodyRequestParams {

  private final List<BodyRequestParam> params;

  @JsonCreator
  public BodyRequestParams(@JsonProperty("params") List<BodyRequestParam> params) {
    this.params = params;
  }

  @JsonProperty("params")
  public List<BodyRequestParam> getParams() {
    return params;
  }
}
