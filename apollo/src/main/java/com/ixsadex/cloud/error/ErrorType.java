package com.ixsadex.cloud.error;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * The kinds of errors services report, each with its HTTP status.
 */
public enum ErrorType {
  CLIENT(400),
  UNAUTHORIZED(401),
  FORBIDDEN(403),
  NOT_FOUND(404),
  CONFLICT(409),
  SERVICE(500),
  SERVICE_UNAVAILABLE(503);

  private final int status;

  ErrorType(int status) {
    this.status = status;
  }

  public int getStatus() {
    return status;
  }

  public boolean is4xx() {
    return status >= 400 && status < 500;
  }

  /**
   * The type with exactly this status, if any.
   */
  public static Optional<ErrorType> matchToStatus(int status) {
    return Arrays.stream(values()).filter(t -> t.status == status).findFirst();
  }

  /**
   * The type with this status, else CLIENT for other 4xx statuses and SERVICE for the rest.
   */
  public static ErrorType matchToBest(int status) {
    return matchToStatus(status).orElse(status >= 400 && status < 500 ? CLIENT : SERVICE);
  }

  public ErrorInfo createError(String message) {
    return new ErrorInfo(this, status, message);
  }

  public ErrorInfo createError(List<String> messages) {
    return createError(String.join("; ", messages));
  }
}
