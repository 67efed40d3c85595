/*
 * Request filter that puts trace identifiers into the SLF4J MDC so that log lines written on the
 * request thread carry them. RequestIdResponseFilter later reads them back from the MDC into
 * response headers.
 */
package com.ixsadex.apollo.rest;

import com.ixsadex.apollo.common.util.UUIDUtils;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang.StringUtils;
import org.slf4j.MDC;

@Provider
public class RequestIdRequestFilter implements ContainerRequestFilter {

  @Override
  public void filter(ContainerRequestContext requestContext) {
    String requestId = requestContext.getHeaders().getFirst("X-B3-TraceId");
    String spanId = requestContext.getHeaders().getFirst("X-B3-SpanId");
    String parentSpanId = requestContext.getHeaders().getFirst("X-B3-ParentSpanId");

    // Without a B3 trace id, the fusion-request-id header supplies the trace id and is also used
    // as the span id.
    if (requestId == null) {
      requestId = requestContext.getHeaders().getFirst("fusion-request-id");
      spanId = requestId;
    }

    // If both sources are missing or blank, a new short alphanumeric id serves as both the trace
    // id and the span id.
    if (StringUtils.isBlank(requestId)) {
      requestId = spanId = UUIDUtils.shortAlphanumeric();
    }

    MDC.put("traceId", requestId);
    MDC.put("spanId", spanId);
    if (parentSpanId != null) {
      MDC.put("parentSpanId", parentSpanId);
    } else {
      // The removal keeps a parentSpanId left on this pooled thread by an earlier request from
      // being attached to this one.
      MDC.remove("parentSpanId");
    }
  }
}
