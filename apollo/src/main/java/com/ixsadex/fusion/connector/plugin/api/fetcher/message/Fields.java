package com.ixsadex.fusion.connector.plugin.api.fetcher.message;

import java.util.Map;

/**
 * An item carrying fields to index.
 */
public interface Fields {

  Map<String, Object> getFields();
}
