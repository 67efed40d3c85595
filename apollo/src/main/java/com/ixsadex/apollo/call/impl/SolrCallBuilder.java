package com.ixsadex.apollo.call.impl;

import com.ixsadex.apollo.call.Call;
import com.ixsadex.cloud.api.call.CallBuilder;
import com.ixsadex.apollo.common.models.CallMethod;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.cloud.api.call.impl.SolrPayloadRequest;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Map;

import javax.inject.Inject;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.ContentStreamBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton(baseClass = CallBuilder.class, multiple = true)
public class SolrCallBuilder implements CallBuilder {

  private static final Logger LOG = LoggerFactory.getLogger(SolrCallBuilder.class);


  private final SolrClientFactory solrClientFactory;

  @Inject
  public SolrCallBuilder(SolrClientFactory solrClientFactory) {
    this.solrClientFactory = solrClientFactory;
  }

  @Override
  public Call build(CallParams callParams) throws Exception {

    URI uri = new URI(callParams.uri);

    String collection = uri.getHost();
    if (collection == null) {
      collection = uri.getAuthority();
    }
    String path = uri.getPath();
    if (path == null) {
      path = "/";
    }
    LOG.info("-collection=" + collection);
    LOG.info("-path=" + path);

    SolrClient solrServer = solrClientFactory.getSolrServer(collection);

    ModifiableSolrParams solrParams = new ModifiableSolrParams();
    if (callParams.queryParams != null) {
      for (Map.Entry<String, String> entry : callParams.queryParams.entrySet()) {
        solrParams.add(entry.getKey(), entry.getValue());
      }
    }
    // The raw query is split before decoding, so encoded separators stay inside values. For
    // example, q=a%26b&rows=10 gives q="a&b" and rows="10", and a bare "flag" gives flag="".
    // Values are added, so a name given in both places keeps both values.
    String query = uri.getRawQuery();
    if (query != null) {
      String[] pairs = query.split("&");
      if (pairs.length > 0) {
        for (String pair : pairs) {
          String[] kv = pair.split("=", 2);
          if (kv.length > 0) {
            String value = "";
            if (kv.length > 1) {
              value = decodeQueryPart(kv[1]);
            }
            solrParams.add(decodeQueryPart(kv[0]), value);
          }
        }
      }
    }
    // set replaces any wt the caller supplied, because SolrCall's parser reads only XML.
    solrParams.set("wt", "xml");

    CallMethod callMethod = callParams.method;
    // default to GET if method not selected
    if (callMethod == null) {
      callMethod = CallMethod.GET;
    }

    SolrRequest req;
    switch (callMethod) {
    case GET:
      req = new QueryRequest(solrParams, SolrRequest.METHOD.GET);
      break;
    case POST:
      if (callParams.entity != null) {

        // Send the entity as the request body
        req = new SolrPayloadRequest();
        ((ModifiableSolrParams) req.getParams()).add(solrParams);
        // The entity is sent as the POST body; the parameters were copied into the request's own
        // params.
        req.setMethod(SolrRequest.METHOD.POST);

        LOG.debug("Solr call entity: {}", callParams.entity);

        ((SolrPayloadRequest) req).addContentStream(new ContentStreamBase.StringStream(String.valueOf(callParams.entity)));

      } else {
        req = new QueryRequest(solrParams, SolrRequest.METHOD.POST);
      }
      break;
    default:
      // callParams.method cannot be null here, so the message names the rejected method, for
      // example PUT or DELETE.
      throw new Exception("Method " + callParams.method + " not supported, only GET and POST are supported for solr://");
    }

    req.setPath(path);

    LOG.info("Solr request params: " + req.getParams());
    LOG.info("Solr request path: " + req.getPath());
    LOG.info("Solr request method: " + req.getMethod());
    LOG.info("Solr content streams: " + req.getContentStreams());

    return new SolrCall(solrServer, req, collection);
  }

  private static String decodeQueryPart(String part) throws UnsupportedEncodingException {
    // URLDecoder turns '+' into a space, so '+' is escaped first to keep it literal: "a+b" stays
    // "a+b", while "a%20b" becomes "a b".
    return URLDecoder.decode(part.replace("+", "%2B"), "UTF-8");
  }

  @Override
  public String[] getSchemes() {
    return new String[] { "solr" };
  }
}
