/*
 * Checks authorization before any call runs: execute throws AccessDeniedException when
 * isAuthorized is false, and otherwise returns the subclass's executeInternal result.
 */
package com.ixsadex.apollo.call;

import com.ixsadex.apollo.security.AccessDeniedException;

import java.util.Map;

public abstract class AbstractCall implements Call {

    @Override
    public Map<String, Object> execute() throws Exception {
        if (!isAuthorized()) {
            throw new AccessDeniedException("Insufficient permissions to run this call");
        }
        return executeInternal();
    }

    protected abstract Map<String, Object> executeInternal() throws Exception;
}
