/*
 * Adapts ReadyNotifier to the Guava event bus: ready posts a ReadyEvent, which a subscribed
 * EventBusDependencyManager turns into isReady.
 */
package com.ixsadex.apollo.startup;

import com.google.common.eventbus.EventBus;
import com.ixsadex.apollo.startup.events.ReadyEvent;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class EventBusReadyNotifier implements ReadyNotifier {

  public final EventBus eventBus;

  @Inject
  public EventBusReadyNotifier(EventBus eventBus) {
    this.eventBus = eventBus;
  }

  @Override
  public void ready(Object o) {
    eventBus.post(new ReadyEvent(o));
  }
}
