package com.ixsadex.apollo.common.models.external;

import java.util.Map;

/**
 * Client of the custom rule types of the rules service.
 * Failed requests throw {@link ServiceException} with the status of the answer.
 */
public interface CustomRuleTypeClient {
  Map<String, Object> getCustomRule(String id);

  void deleteCustomRule(String id);
}
