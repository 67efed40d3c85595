package com.ixsadex.apollo.common.error;

import java.util.List;
import java.util.Map;

/**
 * An error whose response body is passed on as received (e.g. from a proxied server), with its
 * status, MIME type and headers.
 */
public class HttpErrorWithRawPayload extends RuntimeException {

  private final int statusCode;
  private final Object payload;
  private final String mimeType;
  private final Map<String, List<Object>> headers;

  public HttpErrorWithRawPayload(int statusCode, Object payload, String mimeType, Map<String, List<Object>> headers) {
    super("HTTP error " + statusCode);
    this.statusCode = statusCode;
    this.payload = payload;
    this.mimeType = mimeType;
    this.headers = headers;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public Object getPayload() {
    return payload;
  }

  public String getMimeType() {
    return mimeType;
  }

  public Map<String, List<Object>> getHeaders() {
    return headers;
  }
}
