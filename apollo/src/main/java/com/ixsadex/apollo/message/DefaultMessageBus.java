package com.ixsadex.apollo.message;

import com.google.common.eventbus.EventBus;

/**
 * {@link MessageBus} on a Guava {@link EventBus}: subscribers' @Subscribe methods get the posted
 * messages.
 */
public class DefaultMessageBus implements MessageBus {

   private final EventBus eventBus;

   public DefaultMessageBus(EventBus eventBus) {
      this.eventBus = eventBus;
   }

   @Override
   public void register(Object subscriber) {
      eventBus.register(subscriber);
   }

   @Override
   public void unregister(Object subscriber) {
      eventBus.unregister(subscriber);
   }

   @Override
   public void post(Object eventToPost) {
      eventBus.post(eventToPost);
   }
}
