package com.ixsadex.fusion.ml.client;

import java.util.Map;

/**
 * Information that can be added to the header of requests
 */
public interface MetadataHeaderProvider {

  /**
   * Returns a map of headers (names and values)
   */
  Map<String, String> getMetadataHeader();
}
