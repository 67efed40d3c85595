/*
 * Immutable snapshot of a collection's document count, request count and total request time, bound
 * from and to JSON through the constructor and getters. All three numbers are primitives, so under
 * Jackson's default settings a document missing one of them reads it as 0.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Statistics of a collection: its number of documents and the search requests it served, with
 * their total time in milliseconds.
 */
public class CollectionMetrics {

  private final String collectionId;
  private final long documentCount;
  private final long requests;
  private final double totalTime;

  @JsonCreator
  public CollectionMetrics(@JsonProperty("collectionId") String collectionId,
                           @JsonProperty("documentCount") long documentCount,
                           @JsonProperty("requests") long requests,
                           @JsonProperty("totalTime") double totalTime) {
    this.collectionId = collectionId;
    this.documentCount = documentCount;
    this.requests = requests;
    this.totalTime = totalTime;
  }

  @JsonProperty("collectionId")
  public String getCollectionId() {
    return collectionId;
  }

  @JsonProperty("documentCount")
  public long getDocumentCount() {
    return documentCount;
  }

  @JsonProperty("requests")
  public long getRequests() {
    return requests;
  }

  @JsonProperty("totalTime")
  public double getTotalTime() {
    return totalTime;
  }
}
