package com.ixsadex.apollo.rest.error;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used for Exception mappers (which should be providers) so they can Log the exception
 *
 */
public class LoggingExceptionMapper
{
  @Context
  private HttpServletRequest request;
  
  private final Logger LOG = LoggerFactory.getLogger(getClass());
  
  public void log(Throwable t)
  {
    LOG.warn("Endpoint {} is sending exception to rs client", request.getRequestURI(), t);
  }
  
  public void log(String message)
  {
    LOG.warn(message);
  }

}
