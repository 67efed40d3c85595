/*
 * Contract for sending a FusionCrudEvent through whatever implementation backs it.
 */
package com.ixsadex.apollo.message;

import com.ixsadex.apollo.common.models.FusionCrudEvent;

public interface FusionCrudEventPublisher {
   void publishEvent(FusionCrudEvent event);
}
