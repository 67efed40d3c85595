/*
 * Request filter that builds an AuthorizationContext from the request headers through the injected
 * AuthorizationProcessor and stores it in a thread-local for code that runs later on the request
 * thread. A null context, or any exception from the processor, aborts the request with a 401
 * UNAUTHORIZED error response.
 */
package com.ixsadex.apollo.rest;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.rest.security.AuthorizationProcessor;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.AuthorizationContextThreadLocal;

import javax.inject.Inject;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class AuthorizationContextFilter implements ContainerRequestFilter {
  private static final Logger LOG = LoggerFactory.getLogger(AuthorizationContextFilter.class);

  private AuthorizationProcessor processor;

  @Inject
  public AuthorizationContextFilter(AuthorizationProcessor processor) {
    this.processor = processor;
  }

  @Override
  public void filter(ContainerRequestContext requestContext) {
    try {
      AuthorizationContext context = processor.process(requestContext.getHeaders());
      if (null == context) {
        LOG.debug("Authorization context has not been created");
        // abortWith only marks the request as aborted and does not leave this method. Execution
        // therefore continues to the thread-local assignment below with the null context.
        requestContext.abortWith(RESTError.create(Response.Status.UNAUTHORIZED.getStatusCode(),"UNAUTHORIZED", null,null,null).toResponse());
      }

      // This overwrites whatever context an earlier request left on this pooled thread.
      AuthorizationContextThreadLocal.set(context);
    } catch (Exception e) {
      LOG.debug("Authorization failed {}",e.getMessage());
      // The exception message is carried into the 401 error body.
      requestContext.abortWith(RESTError.create(Response.Status.UNAUTHORIZED.getStatusCode(),"UNAUTHORIZED", e.getMessage(),null,null).toResponse());
    }
  }
}
