package com.ixsadex.apollo.common.models.external;

import java.util.Map;

/**
 * Client of the templates service.
 * Failed requests throw {@link ServiceException} with the status of the answer.
 */
public interface TemplateClient {
  Map<String, Object> getTemplate(String id);

  void forceDeleteTemplate(String id);
}
