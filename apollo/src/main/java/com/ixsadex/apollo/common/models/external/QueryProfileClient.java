package com.ixsadex.apollo.common.models.external;

import com.ixsadex.apollo.rest.IfMatchHeader;

import java.util.Map;

/**
 * Client of the query profile service.
 * Failed requests throw {@link ServiceException} with the status of the answer.
 */
public interface QueryProfileClient {
  Map<String, Object> getProfile(String id);

  void deleteProfile(String id, IfMatchHeader ifMatch);
}
