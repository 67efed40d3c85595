/*
 * Runs a prepared SolrJ request against one collection and returns the raw XML response text
 * instead of a parsed result. executeInternal installs a buffering parser that keeps the response
 * body as a string, sends the request, and maps the outcome to a result: the body as an XML
 * entity, a 204 status when nothing came back, or a 500 status with the error. isAuthorized asks
 * the authorization context whether proxying to this collection and request path is allowed.
 */
package com.ixsadex.cloud.api.call.impl;

import com.ixsadex.apollo.resources.SolrProxyResource;
import com.ixsadex.cloud.api.call.AbstractCall;
import com.ixsadex.cloud.api.security.AuthzSupport;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.solr.client.solrj.ResponseParser;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrCall extends AbstractCall {
  private static final Logger LOG = LoggerFactory.getLogger(SolrCall.class);

  final SolrClient server;
  private final String collection;
  /**
   * The request's response parser is replaced on every execution, so the same request object is
   * reused across calls.
   */
  SolrRequest req;
  private AuthzSupport authzSupport;

  public SolrCall(SolrClient server, SolrRequest req, String collection, AuthzSupport authzSupport) {
    this.server = server;
    this.req = req;
    this.collection = collection;
    this.authzSupport = authzSupport;
  }

  @Override
  protected Map<String, Object> executeInternal() {
    Throwable error = null;
    // A fresh parser per execution keeps a body read by an earlier call from leaking into this
    // result.
    BufferingXMLResponseParser buf = new BufferingXMLResponseParser();
    req.setResponseParser(buf);
    // Every Throwable is caught and kept rather than rethrown, so the result map is the only place
    // a failure shows up.
    try {
      server.request(req);
    } catch (Throwable e) {
      error = e;
      LOG.debug("Solr call to collection {} failed", collection, e);
    }

    Map<String, Object> map = new HashMap<>();
    // A captured body wins even if an error was also raised; the map then has mimeType and entity
    // but no status key.
    if (buf.body != null) {
      LOG.debug("Solr call response: {}", buf.body);
      map.put("mimeType", "application/xml");
      map.put("entity", buf.body);
    } else {
      if (error == null) {
        map.put("status", 204);
      }
      else {
        map.put("status", 500);
        map.put("error", error);
      }
    }

    return map;
  }

  @Override
  public boolean isAuthorized() {
    // Permission is checked as if calling proxyRequestToSolr on SolrProxyResource, with the
    // collection name and the request path as arguments.
    return authzSupport.getAuthorizationContext().isAuthorized(SolrProxyResource.class, "proxyRequestToSolr", collection, req.getPath());
  }

  /** Keeps the raw Solr response body instead of parsing it. */
  private static class BufferingXMLResponseParser extends ResponseParser {
    /**
     * Null until a response has been read, which executeInternal treats as "no body".
     */
    String body = null;

    @Override
    public String getWriterType() {
      // Reporting "xml" makes SolrJ request the XML writer, which matches the raw body kept here.
      return "xml";
    }

    @Override
    public NamedList<Object> processResponse(InputStream body, String encoding) {
      // The whole stream is read as text in the given encoding; returning null means no parsed
      // NamedList is produced.
      try {
        this.body = org.apache.commons.io.IOUtils.toString(body, encoding);
      } catch (IOException e) {
        this.body = null;
        LOG.warn("Error processing Solr response", e);
        throw new UncheckedIOException(e);
      }
      return null;
    }

    @Override
    public NamedList<Object> processResponse(Reader reader) {
      try {
        this.body = IOUtils.toString(reader);
      } catch (IOException e) {
        this.body = null;
        LOG.warn("Error processing Solr response", e);
      }
      return null;
    }
  }
}
