package com.ixsadex.fusion.connector.plugin.api.fetcher.message;

/**
 * An item a fetcher emits during a job run.
 */
public interface EmittedItem {

  String getId();
}
