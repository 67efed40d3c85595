/*
 * Checked exception carrying an ErrorType alongside its message and optional cause, which callers
 * read back through getError.
 */
package com.ixsadex.apollo.solr;

import com.ixsadex.apollo.common.error.ErrorType;

public class SolrStoredFusionException extends Exception {

  private final ErrorType error;

  public SolrStoredFusionException(ErrorType error, String msg) {
    super(msg);
    this.error = error;
  }

  public SolrStoredFusionException(ErrorType error, String msg, Throwable cause) {
    super(msg, cause);
    this.error = error;
  }

  public ErrorType getError() { return error; }
}
