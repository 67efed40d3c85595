package com.ixsadex.apollo.common.models.external;

import java.util.Map;

/**
 * Client of the indexing subscriptions service.
 * Failed requests throw {@link ServiceException} with the status of the answer.
 */
public interface SubscriptionClient {
  Map<String, Object> getSubscription(String id);

  void deleteSubscription(String id);
}
