package com.ixsadex.fusion.connector.plugin.api.fetcher.type;

/**
 * The kind of a fetch phase. The names match the proto FetcherType constants.
 */
public enum FetcherType {
  CONTENT,
  SECURITY
}
