/*
 * Carries SolrJ failures as FusionException. createErrorInfo maps a SolrException onto the best
 * matching ErrorType and tags the result with the "solr" service.
 */
package com.ixsadex.cloud.api.solr;

import com.ixsadex.cloud.error.ErrorInfo;
import com.ixsadex.cloud.error.ErrorType;
import com.ixsadex.cloud.error.FusionException;

import java.util.LinkedHashMap;

import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.SolrException;

public class FusionSolrWrapperException extends FusionException {
  /**
   * Creates exception from SolrException.
   */
  @Deprecated
  public FusionSolrWrapperException(SolrException e) {
    // The error info is derived from the Solr code, message and metadata before being handed to
    // the parent.
    super(createErrorInfo(e), e);
  }

  /**
   * Creates exception from SolrServerException.
   */
  @Deprecated
  public FusionSolrWrapperException(SolrServerException e) {
    super(e);
  }

  public static ErrorInfo createErrorInfo(Throwable ex) {
    if(ex instanceof SolrException) {
      SolrException e = (SolrException)ex;
      // A code of 0 or below gives status 500, and null metadata gives a null payload. The result
      // is made unmodifiable.
      return ErrorType.matchToBest(e.code())
          .createError(e.getMessage())
          .withService("solr", "")
          .withStatusCode(e.code() > 0 ? e.code() : 500)
          .withPayload(e.getMetadata() != null ? e.getMetadata().toMap(new LinkedHashMap<>()) : null)
          .makeUnmodifiable();
    }

    // Any throwable that is not a SolrException uses the generic conversion.
    return ErrorInfo.createFrom(ex);
  }
}
