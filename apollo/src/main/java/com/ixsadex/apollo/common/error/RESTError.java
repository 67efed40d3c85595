/*
 * An error that travels both ways over REST. On the server it becomes a response whose JSON body
 * is the error itself, and on a client that JSON is read back through create. Field and getter
 * auto-detection is off, so only the getters marked @JsonProperty are written, and null values are
 * left out.
 */
package com.ixsadex.apollo.common.error;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.message.internal.Statuses;

/**
 * An error answered by a REST resource: an HTTP status, an {@link ErrorType} and a message. It is
 * written as the JSON body of the error response and read back by clients.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
    getterVisibility = JsonAutoDetect.Visibility.NONE,
    isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RESTError extends RuntimeException {

  public final Response.StatusType httpStatus;
  private final ErrorType errorType;
  private final String causeText;
  /**
   * Sent only as response headers by toResponse; they are not in the JSON body and create does not
   * restore them.
   */
  private final MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();

  public RESTError(Response.StatusType httpStatus, ErrorType errorType) {
    this(httpStatus, errorType, errorType.message);
  }

  public RESTError(Response.StatusType httpStatus, ErrorType errorType, String message) {
    this(httpStatus, errorType, message, (Throwable) null);
  }

  public RESTError(Response.StatusType httpStatus, ErrorType errorType, Throwable cause) {
    this(httpStatus, errorType, cause.getMessage() != null ? cause.getMessage() : errorType.message, cause);
  }

  public RESTError(Response.StatusType httpStatus, ErrorType errorType, String message, Throwable cause) {
    // The cause is kept as text so it can be written as "cause" and still exist on a client, where
    // create passes no Throwable.
    this(httpStatus, errorType, message, cause, cause == null ? null : cause.toString());
  }

  public RESTError(ComponentError error) {
    this(error.getRecommendedHttpStatus(), error.getErrorType(), error.getMessage(), error.getCause());
  }

  private RESTError(Response.StatusType httpStatus, ErrorType errorType, String message, Throwable cause, String causeText) {
    super(message, cause);
    this.httpStatus = httpStatus;
    this.errorType = errorType;
    this.causeText = causeText;
  }

  @JsonCreator
  public static RESTError create(@JsonProperty("httpStatusCode") int httpStatusCode,
                                 @JsonProperty("code") String code,
                                 @JsonProperty("message") String message,
                                 @JsonProperty("details") String details,
                                 @JsonProperty("cause") String cause) {
    // A code registered on this node maps to its registered type; any other code gets a new
    // unregistered type with details as its message, so unknown codes still round-trip.
    ErrorType type = ErrorType.forId(code, details);
    // A missing message falls back to the type's message, and the numeric status is turned back
    // into a status type.
    return new RESTError(Statuses.from(httpStatusCode), type, message != null ? message : type.message, null, cause);
  }

  @JsonProperty("type")
  public String getType() {
    // Written as "type", the runtime class's simple name, so a subclass reports its own name.
    return getClass().getSimpleName();
  }

  @JsonProperty("httpStatusCode")
  public int getHttpStatus() {
    return httpStatus.getStatusCode();
  }

  @JsonProperty("httpStatusMessage")
  public String getHttpStatusMessage() {
    return httpStatus.getReasonPhrase();
  }

  public ErrorType getErrorType() {
    return errorType;
  }

  @JsonProperty("code")
  public String getCode() {
    return errorType.id;
  }

  @JsonProperty("details")
  public String getDetails() {
    return errorType.message;
  }

  @Override
  @JsonProperty("message")
  public String getMessage() {
    // Overridden only to give it the JSON name "message".
    return super.getMessage();
  }

  @JsonProperty("cause")
  public String getCauseText() {
    return causeText;
  }

  /** Headers sent with the error response */
  public MultivaluedMap<String, Object> getHeaders() {
    return headers;
  }

  public Response toResponse() {
    // The entity is this error, so the body is the JSON of the getters above. Each value is added
    // separately so that multi-valued headers keep all their values.
    Response.ResponseBuilder builder = Response.status(httpStatus).entity(this).type(MediaType.APPLICATION_JSON_TYPE);
    headers.forEach((name, values) -> {
      // the body is this error, so the headers describing the original body are not copied
      if (!HttpHeaders.CONTENT_TYPE.equalsIgnoreCase(name) && !HttpHeaders.CONTENT_LENGTH.equalsIgnoreCase(name)) {
        values.forEach(value -> builder.header(name, value));
      }
    });
    return builder.build();
  }
}
