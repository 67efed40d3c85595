package com.ixsadex.pulsar.admin;

import com.google.common.base.Preconditions;

import java.lang.invoke.MethodHandles;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.pulsar.client.admin.PulsarAdmin;
import org.apache.pulsar.client.admin.PulsarAdminException;
import org.apache.pulsar.common.policies.data.SubscriptionStats;
import org.apache.pulsar.common.policies.data.TenantInfo;
import org.apache.pulsar.common.policies.data.TopicStats;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PulsarAdminService {
  private static final Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  private final PulsarAdmin pulsarAdmin;
  /**
   * Default tenant for every topic overload that takes no tenant argument.
   */
  private final String tenant;

  public PulsarAdminService(PulsarAdmin pulsarAdmin, String tenant) {
    this.pulsarAdmin = pulsarAdmin;
    this.tenant = tenant;
  }

  public String topic(String tenant, String topic, String namespace, boolean validate, boolean persistent) {
    if (validate)
      validatePulsarTenantNamespace(tenant, namespace);

    return String.format("%s://%s/%s/%s", persistent ? "persistent":"non-persistent", tenant, namespace, topic);
  }

  public String topic(String topic, String namespace) {
    // Neither validated nor non-persistent, so no admin calls are made.
    return topic(topic, namespace, false, true);
  }

  public String topic(String topic, String namespace, boolean validate, boolean persistent) {
    return topic(tenant, topic, namespace, validate, persistent);
  }

  public String topic(String topic, String namespace, boolean validate) {
    return topic(tenant, topic, namespace, validate, true);
  }

  public TopicStats topicStats(String topicAddress) throws PulsarAdminException {
    return pulsarAdmin.topics().getStats(topicAddress);
  }

  /**
   * Loads the topic's full stats and picks the entry keyed by subscriptionId, throwing
   * PulsarAdminException when the topic has no such subscription.
   */
  public SubscriptionStats subscriptionStats(String topicAddress, String subscriptionId) throws PulsarAdminException {
    return pulsarAdmin
        .topics()
        .getStats(topicAddress)
        .subscriptions
        .entrySet()
        .stream()
        .filter(e -> e.getKey().equals(subscriptionId))
        .map(Map.Entry::getValue)
        .findFirst()
        .orElseThrow(() ->
          new PulsarAdminException(String.format("No subscription with id %s for topic %s",
            subscriptionId, topicAddress)));
  }

  private void validatePulsarTenantNamespace(String tenant, String namespace) {
    Preconditions.checkNotNull(namespace, "namespace must not be null");
    try {
      List<String> tenants = pulsarAdmin.tenants().getTenants();

      if (!tenants.contains(tenant)) {
        log.info("Created pulsar tenant '{}'", tenant);
        // A new tenant gets no admin roles and is allowed on every cluster the admin client
        // reports.
        pulsarAdmin.tenants().createTenant(tenant, new TenantInfo(Collections.emptySet(), new HashSet<>(pulsarAdmin.clusters().getClusters())));
      }

      String namespaceURL = String.format("%s/%s", tenant, namespace);
      // Namespaces come back qualified as "tenant/namespace", so the membership check uses
      // namespaceURL rather than the bare namespace.
      List<String> namespaces = pulsarAdmin.namespaces().getNamespaces(tenant);

      if (!namespaces.contains(namespaceURL)) {
        pulsarAdmin.namespaces().createNamespace(namespaceURL);
        log.info("Created pulsar namespace '{}'", namespaceURL);
      }
    } catch (PulsarAdminException e) {
        // Errors from either the tenant or the namespace step land here and are not rethrown, so
        // callers cannot tell whether either exists.
        log.error("Exception creating namespace '" + namespace + "'", e);
    }
  }

  public PulsarAdmin getPulsarAdmin() {
    return pulsarAdmin;
  }
}
