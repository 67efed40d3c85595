/*
 * Creates a Pulsar Consumer of FusionCrudEvent messages for a given subscription name and type,
 * taking a FusionCrudEventHandler alongside. Failures surface as PulsarClientException.
 */
package com.ixsadex.apollo.message;

import com.ixsadex.apollo.common.models.FusionCrudEvent;

import org.apache.pulsar.client.api.Consumer;
import org.apache.pulsar.client.api.PulsarClientException;
import org.apache.pulsar.client.api.SubscriptionType;

public interface FusionCrudEventSubscriber {
   Consumer<FusionCrudEvent> consumer(String subscriptionName,
                                                          SubscriptionType subscriptionType,
                                                          FusionCrudEventHandler crudEventHandler) throws PulsarClientException;
}
