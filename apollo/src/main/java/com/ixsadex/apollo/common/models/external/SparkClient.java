package com.ixsadex.apollo.common.models.external;

import java.util.Map;

/**
 * Client of the Spark jobs service.
 * Failed requests throw {@link ServiceException} with the status of the answer.
 */
public interface SparkClient {
  Map<String, Object> getJobConfig(String id);

  void deleteJobConfig(String id);

  void createJobConfigurations(String appId);
}
