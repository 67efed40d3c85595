/*
 * Static helpers that turn a topic string into a Pulsar TopicName, using the admin service for
 * strings that are not already full persistent or non-persistent URIs.
 */
package com.ixsadex.pulsar.crudevents;

import com.ixsadex.pulsar.admin.PulsarAdminService;

import org.apache.commons.lang3.StringUtils;
import org.apache.pulsar.common.naming.TopicName;

public class PulsarUtils {

  private PulsarUtils() {}

  public static TopicName getPulsarTopic(String topicString, PulsarAdminService pulsarAdmin) {
    if (isFullyQualifiedTopicUri(topicString)) {
      return TopicName.get(topicString);
    }

    // not a full topic URI: split into namespace and topic and let the admin service resolve it
    String namespace = StringUtils.substringBeforeLast(topicString, "/");
    // Split at the last slash, "tenant/ns/orders" gives namespace "tenant/ns" and topic "orders";
    // with no slash, the namespace is the whole string and the topic is empty.
    String topic = StringUtils.substringAfterLast(topicString, "/");
    return TopicName.get(pulsarAdmin.topic(topic, namespace, true, true));
  }

  public static boolean isFullyQualifiedTopicUri(String topic) {
    return StringUtils.startsWithAny(topic, "persistent://", "non-persistent://");
  }

  /**
   * True for any string containing a slash, full topic URIs included.
   */
  public static boolean isNamespaceAndTopic(String topic) {
    return StringUtils.contains(topic, "/");
  }
}
