package com.ixsadex.fusion.connector.plugin.api.fetcher.result;

/**
 * The result of stopping the fetcher of a configuration.
 */
public class StopResult {

  private final String id;

  public StopResult(String id) {
    this.id = id;
  }

  /**
   * The id of the stopped configuration.
   */
  public String getId() {
    return id;
  }
}
