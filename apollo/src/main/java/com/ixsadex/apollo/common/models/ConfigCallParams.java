package com.ixsadex.apollo.common.models;

import java.util.HashMap;
import java.util.Map;

/**
 * {@link CallParams} given as configuration (e.g. the call a scheduled task makes), with a string
 * entity.
 */
public class ConfigCallParams extends CallParams {

  public ConfigCallParams() {
  }

  public ConfigCallParams(String uri, CallMethod method, Map<String, String> queryParams,
                          Map<String, String> headers, String entity) {
    this.uri = uri;
    this.method = method;
    this.queryParams = new HashMap<>(queryParams);
    this.headers = new HashMap<>(headers);
    this.entity = entity;
  }
}
