package com.ixsadex.apollo.pipeline.parse.impl.tika;

import java.io.IOException;

/**
 * A document could not be parsed by the Tika server.
 */
public class TikaServerClientException extends IOException {

  public TikaServerClientException(String message, Throwable cause) {
    super(message, cause);
  }
}
