/*
 * Models a failed item: its id, an error message, optional retry settings and metadata, built
 * through the nested Builder. getRetryProperties is empty unless retryPolicy was called, and
 * metadata stays an empty map unless it is set through a MapBuilder callback.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Metadata;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Reports that an item could not be fetched; with retry properties the item is tried again.
 */
public class Error implements EmittedItem, Metadata {

  private final String id;
  private final String error;
  private final RetryProperties retryProperties;
  private final Map<String, Object> metadata;

  private Error(Builder b) {
    this.id = b.id;
    this.error = b.error;
    this.retryProperties = b.retryProperties;
    this.metadata = b.metadata;
  }

  public static Builder builder(String id, String error) {
    return new Builder(id, error);
  }

  @Override
  public String getId() {
    return id;
  }

  public String getError() {
    return error;
  }

  /**
   * Wraps the nullable field, so callers get an empty Optional rather than null when no policy was
   * set.
   */
  public Optional<RetryProperties> getRetryProperties() {
    return Optional.ofNullable(retryProperties);
  }

  /**
   * Has no null check: the builder default and MapBuilder.build both supply a map, so this is
   * false only for an empty map.
   */
  public boolean hasMetadata() {
    return !metadata.isEmpty();
  }

  @Override
  public Map<String, Object> getMetadata() {
    return metadata;
  }

  @Override
  public String toString() {
    return "Error{id='" + id + "', error='" + error + "', metadata=" + metadata + '}';
  }

  public static class Builder {

    private final String id;
    private final String error;
    private RetryProperties retryProperties;
    private Map<String, Object> metadata = Collections.emptyMap();

    private Builder(String id, String error) {
      this.id = id;
      this.error = error;
    }

    /**
     * Each call creates a new RetryProperties with all values at zero before the callback sets
     * them, so an earlier policy is discarded; a callback that sets nothing still yields a present
     * policy of zeros.
     */
    public Builder retryPolicy(Consumer<RetryProperties> consumer) {
      this.retryProperties = new RetryProperties();
      consumer.accept(retryProperties);
      return this;
    }

    public Builder metadata(Consumer<MapBuilder> consumer) {
      MapBuilder builder = new MapBuilder();
      consumer.accept(builder);
      this.metadata = builder.build();
      return this;
    }

    public Error build() {
      return new Error(this);
    }
  }
}
