/*
 * Holds an error body that services exchange as JSON, read and written through its fields (getters
 * are hidden from Jackson), with null fields left out. Constructors, createFrom and
 * ErrorType.createError build instances, and the with-methods then set status, message, service,
 * path, trace id or payload and return an object so calls can chain. Once makeUnmodifiable has
 * been called, each with-method works on a fresh copy instead, and that copy is modifiable, so the
 * rest of a chain updates the copy in place.
 */
package com.ixsadex.cloud.error;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The error body services send and read: the error type, HTTP status, message, the service and
 * path that failed, the trace id and an optional payload. The with-methods change this object,
 * or a copy of it once it is made unmodifiable.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
    getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class ErrorInfo {

  /**
   * May stay null, for example when a body without an error field is read; getError then derives
   * the type from status.
   */
  private ErrorType error;
  private int status;
  private String message;
  private String service;
  private String path;
  private String traceId;
  private Object payload;
  /**
   * Kept out of the JSON, so a body read back is always modifiable.
   */
  @JsonIgnore
  private boolean unmodifiable;

  ErrorInfo() {
  }

  public ErrorInfo(int status, String message) {
    // The type is derived from the status: 404 gives NOT_FOUND, 418 gives CLIENT, and 502 gives
    // SERVICE.
    this(ErrorType.matchToBest(status), status, message);
  }

  ErrorInfo(ErrorType error, int status, String message) {
    this.error = error;
    this.status = status;
    this.message = message;
  }

  /**
   * The error info of a FusionException, else a SERVICE error with the throwable's message.
   */
  public static ErrorInfo createFrom(Throwable t) {
    if (t instanceof FusionException) {
      return ((FusionException) t).getErrorInfo();
    }
    // A throwable without a message, such as a bare NullPointerException, is reported with its
    // class name "java.lang.NullPointerException".
    return ErrorType.SERVICE.createError(t.getMessage() != null ? t.getMessage() : t.getClass().getName());
  }

  public ErrorType getError() {
    return error != null ? error : ErrorType.matchToBest(status);
  }

  public int statusCode() {
    return status;
  }

  public String getMessage() {
    return message;
  }

  public ErrorInfo withMessage(String message) {
    ErrorInfo info = modifiable();
    info.message = message;
    return info;
  }

  public ErrorInfo withStatusCode(int status) {
    ErrorInfo info = modifiable();
    info.status = status;
    return info;
  }

  public ErrorInfo withService(String service, String path) {
    ErrorInfo info = modifiable();
    info.service = service;
    info.path = path;
    return info;
  }

  public ErrorInfo withTraceId(String traceId) {
    ErrorInfo info = modifiable();
    info.traceId = traceId;
    return info;
  }

  public ErrorInfo withPayload(Object payload) {
    ErrorInfo info = modifiable();
    info.payload = payload;
    return info;
  }

  /**
   * Changes this instance itself and returns it, so later with-calls leave this object as it is.
   */
  public ErrorInfo makeUnmodifiable() {
    this.unmodifiable = true;
    return this;
  }

  private ErrorInfo modifiable() {
    if (!unmodifiable) {
      return this;
    }
    // The copy keeps the stored error even when it is null, and its unmodifiable flag is false.
    ErrorInfo copy = new ErrorInfo(error, status, message);
    copy.service = service;
    copy.path = path;
    copy.traceId = traceId;
    copy.payload = payload;
    return copy;
  }

  @Override
  public String toString() {
    return "ErrorInfo{error=" + getError() + ", status=" + status + ", message='" + message + "', service='" + service
        + "', path='" + path + "', traceId='" + traceId + "', payload=" + payload + '}';
  }
}
