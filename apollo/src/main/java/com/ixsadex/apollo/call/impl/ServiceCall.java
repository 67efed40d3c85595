/*
 * Sends an HTTP call to another service. Each request gets the headers of the current thread's
 * authorization context, plus the B3 trace headers read from the logging MDC. It holds two sets of
 * CallParams: the ones passed to HttpCall drive the request, and serviceCallParams drive only the
 * authorization check.
 */
package com.ixsadex.apollo.call.impl;

import com.ixsadex.apollo.common.models.CallMethod;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.AuthorizationContextThreadLocal;
import com.ixsadex.apollo.security.HttpMethod;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MultivaluedMap;

import org.slf4j.MDC;

public class ServiceCall extends HttpCall {
    private final CallParams serviceCallParams;

    public ServiceCall(Client client, CallParams serviceCallParams, CallParams params) {
        super(client, params);
        this.serviceCallParams = serviceCallParams;
    }

    @Override
    protected Invocation.Builder customBuilderSteps(Invocation.Builder builder) {
        Invocation.Builder res = builder;

        AuthorizationContext authzContext = AuthorizationContextThreadLocal.getOrDefault();
        MultivaluedMap<String, String> authzHeaders = authzContext.toStringHeaders();
        // A multi-valued authorization header is added once per value, so each value reaches the
        // request.
        for (Map.Entry<String, List<String>> header : authzHeaders.entrySet()) {
            for (String val : header.getValue()) {
                res = res.header(header.getKey(), val);
            }
        }

        String requestId = MDC.get("traceId");
        String spanId = MDC.get("spanId");
        String parentSpanId = MDC.get("parentSpanId");
        // Only the MDC keys that are set on this thread produce a trace header.
        if (requestId != null)
            res.header("X-B3-TraceId", requestId);
        if (spanId != null)
            res.header("X-B3-SpanId", spanId);
        if (parentSpanId != null)
            res.header("X-B3-ParentSpanId", parentSpanId);

        return res;
    }

    @Override
    public boolean isAuthorized() throws Exception {
        CallMethod m = serviceCallParams.method != null ? serviceCallParams.method : CallMethod.GET;
        return AuthorizationContextThreadLocal.getOrDefault().isAuthorized(HttpMethod.valueOf(m.toHttpString()),
                serviceCallParams.uri.replace("service://", "/"));
    }
}
