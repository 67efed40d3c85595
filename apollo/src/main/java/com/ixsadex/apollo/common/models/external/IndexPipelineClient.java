package com.ixsadex.apollo.common.models.external;

import com.ixsadex.apollo.rest.IfMatchHeader;

import java.util.Map;

/**
 * Client of the index pipeline service.
 * Failed requests throw {@link ServiceException} with the status of the answer.
 */
public interface IndexPipelineClient {
  Map<String, Object> getPipeline(String id);

  void deletePipeline(String id, IfMatchHeader ifMatch, boolean deleteOwnedStages);

  void createDefaultsForApp(String appId);
}
