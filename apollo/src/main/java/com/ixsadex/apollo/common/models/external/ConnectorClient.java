package com.ixsadex.apollo.common.models.external;

import java.util.Map;

/**
 * Client of the connectors (datasource) service.
 * Failed requests throw {@link ServiceException} with the status of the answer.
 */
public interface ConnectorClient {
  Map<String, Object> getDataSource(String id);

  void removeDataSource(String id, boolean force, boolean removeOutput);
}
