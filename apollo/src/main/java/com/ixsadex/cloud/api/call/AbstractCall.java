/*
 * Gates every execute on isAuthorized, so subclasses only supply the permission check and the work
 * in executeInternal.
 */
package com.ixsadex.cloud.api.call;

import com.ixsadex.cloud.error.ErrorType;
import com.ixsadex.cloud.error.FusionException;

import java.util.Map;

public abstract class AbstractCall implements Call {
  public Map<String, Object> execute() {
    if (!isAuthorized()) {
      // Fails before executeInternal is touched.
      throw new FusionException(ErrorType.UNAUTHORIZED, "Insufficient permissions to run this call");
    }
    return executeInternal();
  }

  public abstract boolean isAuthorized();

  protected abstract Map<String, Object> executeInternal();

}
