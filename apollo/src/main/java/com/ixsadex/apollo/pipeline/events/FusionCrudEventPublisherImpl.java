/*
 * Spring component that publishes FusionCrudEvent messages through AbstractEventPublisher. It
 * fixes the topic to _fusion_crud_events_external in the _system namespace and hands the
 * pulsarObjectMapper bean to the base class.
 */
package com.ixsadex.apollo.pipeline.events;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.models.FusionCrudEvent;
import com.ixsadex.pulsar.admin.PulsarAdminService;
import com.ixsadex.pulsar.crudevents.AbstractEventPublisher;
import com.ixsadex.pulsar.producer.PulsarProducerClient;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class FusionCrudEventPublisherImpl extends AbstractEventPublisher<FusionCrudEvent> {

  public static final String FUSION_CRUD_EVENTS_NAMESPACE = "_system";

  @Autowired
  public FusionCrudEventPublisherImpl(PulsarProducerClient pulsarProducerClient, PulsarAdminService pulsarAdmin, @Qualifier("pulsarObjectMapper") ObjectMapper pulsarObjectMapper) {
    // This topic name differs from FusionCrudEventSubscriberImpl's _fusion_crud_events, although
    // both classes use the _system namespace.
    super(pulsarProducerClient, pulsarAdmin, "_fusion_crud_events_external", FUSION_CRUD_EVENTS_NAMESPACE, pulsarObjectMapper, FusionCrudEvent.class);
  }
}
