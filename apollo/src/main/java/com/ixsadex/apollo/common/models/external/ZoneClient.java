package com.ixsadex.apollo.common.models.external;

import java.util.Map;

/**
 * Client of the zones of the templates service.
 * Failed requests throw {@link ServiceException} with the status of the answer.
 */
public interface ZoneClient {
  Map<String, Object> getZone(String id);

  void forceDeleteZone(String id);
}
