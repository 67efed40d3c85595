package com.ixsadex.fusion.connector.plugin.api.fetcher.message;

import java.util.Map;

/**
 * An item carrying metadata kept for the next job runs.
 */
public interface Metadata {

  Map<String, Object> getMetadata();
}
