package com.ixsadex.apollo.common.models.external;

import java.util.Map;

/**
 * Client of the experiments service.
 * Failed requests throw {@link ServiceException} with the status of the answer.
 */
public interface ExperimentClient {
  Map<String, Object> getExperiment(String id);

  void deleteExperiment(String id);
}
