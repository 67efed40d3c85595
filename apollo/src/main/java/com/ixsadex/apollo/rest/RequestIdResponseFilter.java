/*
 * Copies the trace, span and parent span ids that RequestIdRequestFilter stored in the MDC into B3
 * response headers. Because the MDC is thread-local, this works only when the response filter runs
 * on the same thread as the request filter.
 */
package com.ixsadex.apollo.rest;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.ext.Provider;

import org.slf4j.MDC;

@Provider
public class RequestIdResponseFilter implements ContainerResponseFilter {

  @Override
  public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
    String requestId = MDC.get("traceId");
    String spanId = MDC.get("spanId");
    String parentSpanId = MDC.get("parentSpanId");

    // Each header is written only if its value is present. putSingle replaces any value the
    // resource already set.
    if (requestId != null) {
      responseContext.getHeaders().putSingle("X-B3-TraceId", requestId);
    }

    if (spanId != null) {
      responseContext.getHeaders().putSingle("X-B3-SpanId", spanId);
    }

    if (parentSpanId != null) {
      responseContext.getHeaders().putSingle("X-B3-ParentSpanId", parentSpanId);
    }
  }
}
