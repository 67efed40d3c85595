/*
 * Callback contract that receives a FusionCrudEvent.
 */
package com.ixsadex.apollo.message;

import com.ixsadex.apollo.common.models.FusionCrudEvent;

public interface FusionCrudEventHandler {
   void onFusionCrudEventReceived(FusionCrudEvent event);
}
