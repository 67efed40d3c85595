/*
 * Declares the operations on indexing subscriptions: listing them all, looking one up by id,
 * creating one (optionally under an app context), updating and deleting.
 */
package com.ixsadex.connectors.client;

import com.ixsadex.connectors.models.IndexingSubscription;

import java.util.List;
import java.util.Optional;

/**
 * Manages the subscriptions through which index pipelines consume the topics connectors write to.
 */
public interface IndexingSubscriptionsClient {

  List<IndexingSubscription> getAll();

  Optional<IndexingSubscription> get(String id);

  IndexingSubscription create(String indexPipelineId, String topicNamespace, String topicName, int numThreads, int maxRetries);

  /**
   * Works like create, but the subscription is created under the given app context.
   */
  IndexingSubscription createWithAppContext(String appContext, String indexPipelineId, String topicNamespace, String topicName, int numThreads, int maxRetries);

  /**
   * Delete and update address a subscription by its index pipeline, topic namespace and topic name
   * rather than by id.
   */
  void delete(String indexPipelineId, String topicNamespace, String topicName);

  IndexingSubscription update(String indexPipelineId, String topicNamespace, String topicName, int numThreads, int numRetries);
}
