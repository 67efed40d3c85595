/*
 * A Solr GET request with an empty path whose parameters and content streams the caller fills in
 * before sending; createResponse sends the request through the given client and wraps the raw
 * result with its elapsed time.
 */
package com.ixsadex.cloud.api.call.impl;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrResponse;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.SolrResponseBase;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.ContentStream;

public class SolrPayloadRequest extends SolrRequest {

  private static final long serialVersionUID = -5783999826139227687L;
  /**
   * Transient, so Java serialization skips the attached streams.
   */
  transient Collection<ContentStream> streams = new LinkedList<>();
  private ModifiableSolrParams params = new ModifiableSolrParams();

  public SolrPayloadRequest() {
    super(METHOD.GET, "");
  }

  @Override
  public SolrParams getParams() {
    // Returned live, so callers can add parameters to it directly.
    return params;
  }

  public void addContentStream(ContentStream stream) {
    streams.add(stream);
  }

  @Override
  public Collection<ContentStream> getContentStreams() throws IOException {
    return streams;
  }

  @Override
  protected SolrResponse createResponse(SolrClient server) {
    long startTime = System.currentTimeMillis();
    SolrResponseBase res = new SolrResponseBase();
    try {
      res.setResponse(server.request(this));
      // Elapsed time is wall-clock milliseconds around the client request.
      res.setElapsedTime(System.currentTimeMillis() - startTime);
      return res;
    } catch (SolrServerException | IOException e) {
      // createResponse cannot declare checked exceptions, so failures surface unchecked with the
      // cause kept.
      throw new RuntimeException(e);
    }
  }
}
