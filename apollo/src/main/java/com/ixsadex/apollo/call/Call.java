/*
 * Adds map-returning execution and an authorization check to the base call.
 */
package com.ixsadex.apollo.call;

import java.util.Map;

public interface Call extends com.ixsadex.cloud.api.call.Call {
    Map<String, Object> execute() throws Exception;
    boolean isAuthorized() throws Exception;
}
