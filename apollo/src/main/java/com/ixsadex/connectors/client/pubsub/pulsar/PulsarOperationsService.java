package com.ixsadex.connectors.client.pubsub.pulsar;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.pulsar.client.admin.PulsarAdmin;
import org.apache.pulsar.client.admin.PulsarAdminException;
import org.apache.pulsar.common.schema.SchemaInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PulsarOperationsService {
  private static final Logger logger = LoggerFactory.getLogger(PulsarOperationsService.class);

  private final PulsarAdmin pulsarAdmin;

  public PulsarOperationsService(PulsarAdmin pulsarAdmin) {
    this.pulsarAdmin = pulsarAdmin;
  }

  /**
   * Get all subscriptions for a Pulsar topic matching a certain condition
   *
   * @param topicName         Full Pulsar topic name
   * @param subNameCondition  Subscription name matcher
   * @return                  List of matching subscription names
   */
  public List<String> getSubscriptions(String topicName, Predicate<String> subNameCondition) {
    try {
      if (!topicExists(topicName)) {
        return Collections.emptyList();
      }
      return pulsarAdmin.topics().getSubscriptions(topicName)
          .stream()
          .filter(subNameCondition)
          .collect(Collectors.toList());
    } catch (PulsarAdminException e) {
      logger.warn("Error while attempting to list subscriptions for topic={}", topicName, e);
      return Collections.emptyList();
    }
  }

  /**
   * Delete all subscriptions for a Pulsar topic
   *
   * @param topicName The full topic name
   */
  public void deleteSubscriptions(String topicName) {
    getSubscriptions(topicName, any -> true).forEach(sub -> deleteSubscription(topicName, sub));
  }

  /**
   * Delete a subscription for a Pulsar topic
   *
   * @param topicName The full topic name
   */
  public void deleteSubscription(String topicName, String subName) {
    deleteSubscriptions(topicName, s -> s.equals(subName));
  }

  /**
   * Delete subscriptions for a Pulsar topic
   *
   * @param topicName The full topic name
   * @param subNameCondition  Determines which subscriptions to delete
   */
  public void deleteSubscriptions(String topicName, Predicate<String> subNameCondition) {
    getSubscriptions(topicName, subNameCondition)
        .forEach(sub -> deleteSubscriptionInternal(topicName, sub));
  }

  public boolean topicExists(String topicName) throws PulsarAdminException {
    int partitionNum = pulsarAdmin.topics().getPartitionedTopicMetadata(topicName).partitions;
    if (partitionNum == 0) {
      try {
        pulsarAdmin.topics().getStats(topicName);
      } catch (PulsarAdminException.NotFoundException e) {
        return false;
      }
    }
    return true;
  }

  /**
   * Delete all subscriptions for multiple Pulsar topics
   *
   * @param topics The full topic names
   */
  public void deleteSubscriptions(String... topics) {
    Arrays.stream(topics).forEach(this::deleteSubscriptions);
  }

  public void createSchema(String topicName, SchemaInfo schemaInfo) {
    try {
      logger.info("Creating schema for topic={}", topicName);
      pulsarAdmin.schemas().createSchema(topicName, schemaInfo);
    } catch (PulsarAdminException e) {
      logger.warn("Error creating schema", e);
    }
  }

  private void deleteSubscriptionInternal(String topicName, String subName) {
    try {
      logger.info("Deleting subscription={} of topic={}", subName, topicName);
      pulsarAdmin.topics().deleteSubscription(topicName, subName, true);
    } catch (PulsarAdminException e) {
      logger.warn("Error while attempting to delete subscription={} from topic={}",
          subName, topicName, e);
    }
  }


}
