/*
 * An operation that returns its result as a map and checks its own authorization.
 */
package com.ixsadex.cloud.api.call;

import java.util.Map;

public interface Call {
  Map<String, Object> execute() throws Exception;

  boolean isAuthorized() throws Exception;
}
