/*
 * An HttpSolrClient that records an outcome metric for each request passing through request(). A
 * status of 400 or higher, or a remote error code, is recorded as that code. Other failures are
 * recorded through their cause, and successes are recorded as "none" or OK.
 */
package com.ixsadex.cloud.api.solr;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.solr.client.solrj.ResponseParser;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.BaseHttpSolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.common.util.NamedList;

/**
 * This class submits some metrics for executed Solr request.
 */
class MetricHttpSolrClient extends HttpSolrClient {
  protected MetricHttpSolrClient(Builder builder) {
    super(builder);
  }

  @Override
  public NamedList<Object> request(SolrRequest request, ResponseParser processor, String collection) throws SolrServerException, IOException {
    // The collector is created before sending, keyed on the request and its writer path, so that
    // failures can be recorded too.
    SolrMetricsCollector metrics = SolrMetricsFactory.createMetrics(request, requestWriter.getPath(request));

    try {
      NamedList<Object> rsp = super.request(request, processor, collection);

      // The "closeableResponse" entry is read only when present. A 503 records "503", and a 200
      // records "none".
      HttpResponse response = rsp == null ? null : (HttpResponse) rsp.get("closeableResponse");
      if(response != null) {
        int code = response.getStatusLine().getStatusCode();
        metrics.collect(code >= 400 ? String.valueOf(code) : "none");
      } else {
        // With no raw HTTP response available, the request is counted as OK.
        metrics.collectOK();
      }
      return rsp;
    } catch (BaseHttpSolrClient.RemoteSolrException e) {
      // A remote error records its code, for example "404", and is rethrown unchanged.
      metrics.collect(String.valueOf(e.code()));
      throw e;
    } catch (Exception e) {
      // The cause is preferred when present, so wrapped failures are recorded by their underlying
      // exception, while the original exception is still rethrown.
      Throwable ex = e.getCause() != null ? e.getCause() : e;
      metrics.collectError(ex);
      throw e;
    }
  }

  /**
   * The build() override makes this builder produce the metric-recording client instead of a plain
   * HttpSolrClient.
   */
  public static class Builder extends HttpSolrClient.Builder {
    @Override
    public MetricHttpSolrClient build() {
      return new MetricHttpSolrClient(this);
    }
  }
}
