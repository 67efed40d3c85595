/*
 * Contract to register and unregister subscriber objects and post event objects of any type.
 */
package com.ixsadex.apollo.message;

public interface MessageBus {
   void register(Object subscriber);
   void unregister(Object subscriber);
   void post(Object eventToPost);
}
