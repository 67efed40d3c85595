/*
 * Runs an extservice call by rewriting the URI to a real protocol. It passes the query params,
 * headers, method and JSON-serialized entity to the external integration component and returns
 * that component's map. The protocol is read once per instance from the system property
 * fusion.protocol, which defaults to http.
 */
package com.ixsadex.apollo.call.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.call.Call;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.models.external.ExternalIntegrationComponent;

import java.util.Map;

public class ExtServiceCall implements Call {
    private final ExternalIntegrationComponent externalIntegrationComponent;
    private final CallParams callParams;
    private final ObjectMapper objectMapper;
    private final String serviceProtocol;

    public ExtServiceCall(ExternalIntegrationComponent externalIntegrationComponent, CallParams callParams, ObjectMapper objectMapper) {
        this.externalIntegrationComponent = externalIntegrationComponent;
        this.objectMapper = objectMapper;
        this.callParams = callParams;
        this.serviceProtocol = System.getProperty("fusion.protocol", "http");
    }

    @Override
    public Map<String, Object> execute() throws Exception {
        String url = callParams.uri.replace("extservice://", serviceProtocol + "://");
        return externalIntegrationComponent.call(url, callParams.queryParams, callParams.headers, callParams.method,
                                    objectMapper.writeValueAsString(callParams.entity));
    }

    @Override
    public boolean isAuthorized() {
        return true;
    }
}
