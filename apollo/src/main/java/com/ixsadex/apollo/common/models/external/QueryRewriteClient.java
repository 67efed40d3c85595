package com.ixsadex.apollo.common.models.external;

/**
 * Client of the query rewrite service.
 * Failed requests throw {@link ServiceException} with the status of the answer.
 */
public interface QueryRewriteClient {
  void createDefaultsForApp(String appId);
}
