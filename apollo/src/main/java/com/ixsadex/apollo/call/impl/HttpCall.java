/*
 * Sends one HTTP request built from CallParams through a JAX-RS client and turns the response into
 * a plain map instead of returning the Response. executeInternal adds query parameters and
 * headers, lets subclasses amend the builder through customBuilderSteps, and sends the request
 * with GET as the default method. It then fills the map with status, headers, mime type and either
 * an entity or an error, closing the response in a finally block. isAuthorized checks the method
 * against a path built from the URI's host and path.
 */
package com.ixsadex.apollo.call.impl;

import com.ixsadex.apollo.call.AbstractCall;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.CallMethod;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.rest.StatusHelper;
import com.ixsadex.apollo.security.AuthorizationContextThreadLocal;
import com.ixsadex.apollo.security.HttpMethod;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Implements an HTTP call which is sent to the service specified.
 *
 */
public class HttpCall extends AbstractCall {
    private final Client client;
    private final CallParams callParams;

    public HttpCall(Client client, CallParams params){
        this.client = client;
        this.callParams = params;
    }

    @Override
    protected Map<String, Object> executeInternal() throws Exception {
        // queryParam on a WebTarget returns a new target, so the loop must reassign resource or
        // the parameters would be lost.
        WebTarget resource = client.target(callParams.uri);

        if (callParams.queryParams != null){
            for (String key : callParams.queryParams.keySet())
                resource = resource.queryParam(key, callParams.queryParams.get(key));
        }
        Invocation.Builder builder = resource.request();
        if (callParams.headers != null){
            for (String key : callParams.headers.keySet())
                builder = builder.header(key, callParams.headers.get(key));
        }

        // hook for subclasses to add extra request settings
        builder = customBuilderSteps(builder);

        Response resp = null;
        CallMethod m = callParams.method;
        if (m == null) {
            m = CallMethod.GET;
        }

        Map<String,Object> respMap;
        try {
            if (callParams.entity != null) {
                // When headers are given, the entity's media type is their Content-Type entry;
                // JSON is the default only when headers is null.
                resp = builder.method(m.toHttpString(), Entity.entity(callParams.entity, callParams.headers != null ? callParams.headers.get("Content-Type") : MediaType.APPLICATION_JSON), Response.class);
            } else {
                resp = builder.method(m.toHttpString(), Response.class);
            }

            // generate the call response map
            respMap = new HashMap<>();
            respMap.put("status", resp.getStatus());
            respMap.put("headers", resp.getHeaders());
            String mimeType = null;
            // The parsed media type is preferred and the raw Content-Type header is the fallback;
            // with neither, the map has no mimeType key.
            if (resp.getMediaType() != null) {
                mimeType = resp.getMediaType().toString();
            } else if (resp.getHeaders().containsKey("Content-Type")) {
                mimeType = resp.getHeaderString("Content-Type");
            }
            if (mimeType != null) {
                respMap.put("mimeType", mimeType);
            }

            // The family and code decide the keys: 200 with a body gives entity, 204 gives neither
            // entity nor error, 302 gives error only, and 404 gives errorEntity and error.
            Response.StatusType respStatus = StatusHelper.fromStatusCode(resp.getStatus());
            if (respStatus.getFamily().equals(Response.Status.Family.SUCCESSFUL) && resp.hasEntity() && respStatus.getStatusCode() != Response.Status.NO_CONTENT.getStatusCode()) {
                // only successful responses carry an entity
                respMap.put("entity", resp.readEntity(String.class));
            }

            if (respStatus.getFamily().equals(Response.Status.Family.REDIRECTION)) {
                // report redirects as errors instead of following them
                respMap.put("error", new RESTError(respStatus, Errors.General, "Redirect is not allowed: " + resp.toString()));
            } else if (!respStatus.getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
                // Buffering lets the body be read more than once: first as the raw string here,
                // then again as a RESTError or inside the fallback message.
                if (resp.bufferEntity()) {
                    respMap.put("errorEntity", resp.readEntity(String.class));
                }
                // request failed but we got something back, try to reflect it in an error message
                boolean isJsonResponse = mimeType != null && mimeType.contains("application/json");
                RESTError e = null;
                try {
                    // Only JSON bodies are mapped to RESTError; any other body, or a mapping that
                    // yields null, falls through to the generic message.
                    if (isJsonResponse && resp.bufferEntity()) {
                        e = resp.readEntity(RESTError.class);
                    }
                    if (e == null) {
                        e = new RESTError(respStatus, Errors.General, "Not successful response: " + resp.toString() + " " + resp.readEntity(String.class));
                    }
                } catch (ProcessingException | IllegalStateException ex) {
                    // When reading or mapping the body throws, the message carries only the
                    // response's toString, without the body.
                    e = new RESTError(respStatus, Errors.General, "Not successful response: " + resp.toString());
                }
                respMap.put("error", e);
            }
        } finally {
            if (resp != null)
                resp.close();
        }

        return respMap;
    }

    /**
     * Hook that returns the builder unchanged; subclasses override it to add headers before the
     * request is sent.
     */
    protected Invocation.Builder customBuilderSteps(Invocation.Builder builder) {
        return builder;
    }

    @Override
    public boolean isAuthorized() throws Exception {
        URI uri = new URI(callParams.uri);
        CallMethod m = callParams.method != null ? callParams.method : CallMethod.GET;
        return AuthorizationContextThreadLocal.getOrDefault().isAuthorized(HttpMethod.valueOf(m.toHttpString()),
                "/http-call/" + uri.getHost() + "/" + uri.getPath());
    }
}
