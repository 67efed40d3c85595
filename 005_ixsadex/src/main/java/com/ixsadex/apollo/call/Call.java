package com.ixsadex.apollo.call;

import java.util.Map;

public interface Call {
    Map<String, Object> execute() throws Exception;
    boolean isAuthorized() throws Exception;
}
