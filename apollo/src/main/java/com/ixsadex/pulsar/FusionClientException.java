/*
 * Unchecked exception that FusionClientJwtSupport.getJwt throws, wrapping any failure to obtain or
 * parse a JWT.
 */
package com.ixsadex.pulsar;

public class FusionClientException extends RuntimeException {

  public FusionClientException() {
  }

  public FusionClientException(String message) {
    super(message);
  }

  public FusionClientException(String message, Throwable cause) {
    super(message, cause);
  }

  public FusionClientException(Throwable cause) {
    super(cause);
  }
}
