/*
 * Static helpers for Pulsar pipelines: a preconfigured Jackson mapper, resolution of topic strings
 * into a TopicName through PulsarAdminService, and checks that a topic's tenant and namespace
 * exist. The getPulsarTopic overloads all funnel into the four-argument form, defaulting to no
 * namespace supplier and no auto-creation.
 */
package com.ixsadex.pulsar;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.pulsar.admin.PulsarAdminService;
import com.ixsadex.pulsar.schema.context.ContextModule;

import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.pulsar.client.admin.PulsarAdminException;
import org.apache.pulsar.common.naming.TopicName;

public class PipelinePulsarUtils {

  private PipelinePulsarUtils() {
  }

  public static ObjectMapper pulsarObjectMapper() {
    ObjectMapper mapper = ObjectMapperFactory.create(null);
    // Serializing an object with no serializable properties throws instead of writing an empty
    // object.
    mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, true);

    mapper.registerModule(new ContextModule());

    return mapper;
  }

  public static TopicName getPulsarTopic(
      String topicString, PulsarAdminService pulsarAdmin, boolean autoCreate) {
    return getPulsarTopic(topicString, pulsarAdmin, null, autoCreate);
  }

  public static TopicName getPulsarTopic(String topicString, PulsarAdminService pulsarAdmin) {
    return getPulsarTopic(topicString, pulsarAdmin, null);
  }

  public static TopicName getPulsarTopic(
      String topicString,
      PulsarAdminService pulsarAdmin,
      Supplier<String> defaultNamespace) {
    return getPulsarTopic(topicString, pulsarAdmin, defaultNamespace, false);
  }

  public static TopicName getPulsarTopic(
      String topicString,
      PulsarAdminService pulsarAdmin,
      Supplier<String> defaultNamespace,
      boolean autoCreate) {
    if (isFullyQualifiedTopicUri(topicString)) {
      return TopicName.get(topicString);
    }
    if (isNamespaceAndTopic(topicString)) {
      String namespace = StringUtils.substringBeforeLast(topicString, "/");
      String topic = StringUtils.substringAfterLast(topicString, "/");
      return TopicName.get(pulsarAdmin.topic(topic, namespace, autoCreate));
    }
    if (defaultNamespace == null) {
      throw new IllegalStateException(
          "Unable to determine namespace from the topic name: " + topicString);
    } else {
      return TopicName.get(pulsarAdmin.topic(topicString, defaultNamespace.get(), autoCreate));
    }
  }

  /**
   * Queries the admin API for the tenant list and then for the tenant's namespaces, throwing
   * IllegalArgumentException at the first one missing.
   */
  public static void ensureTopicValid(TopicName topicName, PulsarAdminService pulsarAdminService)
      throws PulsarAdminException {
    if (!pulsarAdminService
        .getPulsarAdmin()
        .tenants()
        .getTenants()
        .contains(topicName.getTenant())) {
      throw new IllegalArgumentException(
          String.format("Tenant '%s' doesn't exist.", topicName.getTenant()));
    }

    if (!pulsarAdminService
        .getPulsarAdmin()
        .namespaces()
        .getNamespaces(topicName.getTenant())
        .contains(topicName.getNamespace())) {
      throw new IllegalArgumentException(
          String.format(
              "Tenant '%s' doesn't have namespace '%s'.",
              topicName.getTenant(), topicName.getNamespacePortion()));
    }
  }

  public static boolean isFullyQualifiedTopicUri(String topic) {
    return StringUtils.startsWithAny(topic, "persistent://", "non-persistent://");
  }

  public static boolean isNamespaceAndTopic(String topic) {
    // Any slash counts, so getPulsarTopic must test the full URI form first, since that form also
    // contains slashes.
    return StringUtils.contains(topic, "/");
  }
}
