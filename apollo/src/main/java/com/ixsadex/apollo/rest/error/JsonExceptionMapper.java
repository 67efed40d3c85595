/*
 * Logs a Jackson JsonProcessingException with the request URI and turns it into an error response.
 * The status and error code depend on the exception's subtype, and Jackson's own message becomes
 * the error text.
 */
package com.ixsadex.apollo.rest.error;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class JsonExceptionMapper extends LoggingExceptionMapper implements ExceptionMapper<JsonProcessingException>
{

  @Override
  public Response toResponse(JsonProcessingException e)
  {
    log(e);
    RESTError error;
    // A parse or mapping failure gets 400 with JsonParse or JsonMapping. A generation failure gets
    // 500 with JsonGenerate, and any other subtype falls through to 500 with JsonUnknown.
    if (e instanceof JsonParseException) {
      error = new RESTError(Response.Status.BAD_REQUEST, Errors.JsonParse, e.getMessage());
    } else if (e instanceof JsonMappingException) {
      error = new RESTError(Response.Status.BAD_REQUEST, Errors.JsonMapping, e.getMessage());
    } else if (e instanceof JsonGenerationException) {
      error = new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.JsonGenerate, e.getMessage());      
    } else {
      error = new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.JsonUnknown, e.getMessage());
    }
    
    return error.toResponse();
  }
}
