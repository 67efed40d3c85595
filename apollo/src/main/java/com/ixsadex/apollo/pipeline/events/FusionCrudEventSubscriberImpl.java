/*
 * Spring component that reads FusionCrudEvent messages from the _fusion_crud_events topic in the
 * _system namespace through AbstractEventSubscriber. It passes the pulsarObjectMapper bean and the
 * event class to the base class.
 */
package com.ixsadex.apollo.pipeline.events;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.models.FusionCrudEvent;
import com.ixsadex.pulsar.admin.PulsarAdminService;
import com.ixsadex.pulsar.crudevents.AbstractEventSubscriber;

import org.apache.pulsar.client.api.PulsarClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class FusionCrudEventSubscriberImpl extends AbstractEventSubscriber<FusionCrudEvent> {

  public static final String FUSION_CRUD_EVENTS_NAMESPACE = "_system";
  /**
   * Public so other code can refer to it. The publisher writes to a separately named external
   * topic, not this one.
   */
  public static final String FUSION_CRUD_EVENTS_TOPIC = "_fusion_crud_events";

  @Autowired
  public FusionCrudEventSubscriberImpl(PulsarClient pulsarClient, PulsarAdminService pulsarAdmin, @Qualifier("pulsarObjectMapper") ObjectMapper pulsarObjectMapper) {
    super(pulsarClient, pulsarAdmin, FUSION_CRUD_EVENTS_TOPIC, FUSION_CRUD_EVENTS_NAMESPACE, pulsarObjectMapper, FusionCrudEvent.class);
  }
}
