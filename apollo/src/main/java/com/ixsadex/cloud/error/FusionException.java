package com.ixsadex.cloud.error;

import java.util.Arrays;
import java.util.function.Supplier;

/**
 * An error carrying the {@link ErrorInfo} that is reported to the caller.
 */
public class FusionException extends RuntimeException {

  private final ErrorInfo errorInfo;

  public FusionException(ErrorInfo errorInfo) {
    this(errorInfo, null);
  }

  public FusionException(ErrorInfo errorInfo, Throwable cause) {
    super(errorInfo.getMessage(), cause);
    this.errorInfo = errorInfo;
  }

  public FusionException(Throwable cause) {
    this(ErrorInfo.createFrom(cause), cause);
  }

  public FusionException(String message) {
    this(ErrorType.SERVICE, message);
  }

  public FusionException(String message, Throwable cause) {
    this(ErrorType.SERVICE, message, cause);
  }

  public FusionException(ErrorType type, String message) {
    this(type.createError(message));
  }

  public FusionException(ErrorType type, String message, Throwable cause) {
    this(type.createError(message), cause);
  }

  public ErrorInfo getErrorInfo() {
    return errorInfo;
  }

  /**
   * The supplier's value if this error is of one of the types, else this error is thrown.
   */
  public <T> T returnOnTypeOrRethrow(Supplier<T> supplier, ErrorType... types) {
    if (Arrays.asList(types).contains(errorInfo.getError())) {
      return supplier.get();
    }
    throw this;
  }
}
