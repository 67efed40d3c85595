package com.ixsadex.cloud.api.call.impl;

import com.ixsadex.apollo.common.models.CallMethod;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.cloud.api.call.Call;
import com.ixsadex.cloud.api.call.CallBuilder;
import com.ixsadex.cloud.api.security.AuthzSupport;
import com.ixsadex.cloud.api.solr.SolrClusterComponent;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Map;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.common.params.CommonParams;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.ContentStreamBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Builds a solr call of the form: solr://collection/path?params */
@Component
public class SolrCallBuilder implements CallBuilder {
  private static final Logger LOG = LoggerFactory.getLogger(SolrCallBuilder.class);

  private final SolrClusterComponent solrClusterComponent;
  private AuthzSupport authzSupport;

  @Autowired
  public SolrCallBuilder(SolrClusterComponent solrClusterComponent, AuthzSupport authzSupport) {
    this.solrClusterComponent = solrClusterComponent;
    this.authzSupport = authzSupport;
  }

  public Call build(CallParams callParams) throws Exception {
    URI u = new URI(callParams.uri);

    // java.net.URI leaves the host null for names it cannot parse as a hostname, such as one
    // containing an underscore, so the authority is used instead.
    String collection = u.getHost();
    if (collection == null) {
      collection = u.getAuthority();
    }
    String path = u.getPath();
    if (path == null) {
      path = "/";
    }

    LOG.info("-collection=" + collection);
    LOG.info("-path=" + path);

    SolrClient solrServer = solrClusterComponent.getSolrClient(collection);

    // Caller parameters are added first and URI parameters after; both use add, so a key present
    // in both keeps all values.
    ModifiableSolrParams solrParams = new ModifiableSolrParams();
    if (callParams.queryParams != null) {
      for (Map.Entry<String,String> e : callParams.queryParams.entrySet()) {
        solrParams.add(e.getKey(), e.getValue());
      }
    }

    String query = u.getRawQuery();
    if (query != null) {
      String[] pars = query.split("&");
      if (pars.length > 0) {
        for (String par : pars) {
          // The split limit of 2 keeps later '=' signs in the value: "a=b=c" gives key a and value
          // "b=c", while a bare "flag" gives an empty value.
          String[] kv = par.split("=", 2);
          if (kv.length > 0) {
            String v;
            if (kv.length > 1) {
              v = decodeQueryPart(kv[1]);
            } else {
              v = "";
            }
            solrParams.add(decodeQueryPart(kv[0]), v);
          }
        }
      }
    }
    // set overwrites any wt given by the caller, since SolrCall buffers the body as XML.
    solrParams.set(CommonParams.WT, "xml");
    CallMethod m = callParams.method;
    if (m == null) {
      m = CallMethod.GET;
    }
    SolrRequest req;
    // A null method means GET; POST without an entity sends the params in a POST query, POST with
    // an entity sends the entity text as a content stream, and any other method is rejected.
    switch (m) {
      case GET:
        req = new QueryRequest(solrParams, SolrRequest.METHOD.GET);
        break;
      case POST:
        if (callParams.entity == null) {
          req = new QueryRequest(solrParams, SolrRequest.METHOD.POST);
        } else {
          req = new SolrPayloadRequest();
          ((ModifiableSolrParams) req.getParams()).add(solrParams);
          req.setMethod(SolrRequest.METHOD.POST);
          LOG.debug("Solr call entity: {}", callParams.entity);
          ((SolrPayloadRequest)req).addContentStream(new ContentStreamBase.StringStream(String.valueOf(callParams.entity)));
        }
        break;
      default:
        throw new Exception("Method " + callParams.method + " not supported, only GET and POST are supported for solr://");
    }
    // The path from the URI applies to every branch, including the payload request.
    req.setPath(path);

    LOG.info("Solr request params: " + req.getParams());
    LOG.info("Solr request path: " + req.getPath());
    LOG.info("Solr request method: " + req.getMethod());
    LOG.info("Solr content streams: " + req.getContentStreams());

    return new SolrCall(solrServer, req, collection, authzSupport);
  }

  private static String decodeQueryPart(String part) throws UnsupportedEncodingException {
    // Escaping '+' first keeps it as a literal plus instead of a space, so "a+b%20c" decodes to
    // "a+b c".
    return URLDecoder.decode(part.replace("+", "%2B"), "UTF-8");
  }

  public String[] getSchemes() {
    return new String[]{"solr"};
  }
}
