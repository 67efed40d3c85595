package com.ixsadex.cloud.api.call;

import java.util.Map;

public interface Call {
  Map<String, Object> execute();

  boolean isAuthorized();
}
