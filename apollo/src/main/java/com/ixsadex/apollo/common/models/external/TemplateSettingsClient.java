package com.ixsadex.apollo.common.models.external;

import java.util.Map;

/**
 * Client of the template settings of the templates service.
 * Failed requests throw {@link ServiceException} with the status of the answer.
 */
public interface TemplateSettingsClient {
  Map<String, Object> get(String id);

  void delete(String id);
}
