package com.ixsadex.apollo.common.models.external;

import com.ixsadex.apollo.rest.IfMatchHeader;

import java.util.Map;

/**
 * Client of the parser service.
 * Failed requests throw {@link ServiceException} with the status of the answer.
 */
public interface ParserClient {
  Map<String, Object> getParser(String id);

  void deleteParser(String id, IfMatchHeader ifMatch);
}
