/*
 * An unchecked exception for pipeline failures, built from a message, a cause, or both.
 */
package com.ixsadex.apollo.pipeline;

public class PipelineRuntimeException extends RuntimeException {

  public PipelineRuntimeException(String message) {
    super(message);
  }

  public PipelineRuntimeException(Throwable cause) {
    super(cause);
  }

  public PipelineRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }
}
