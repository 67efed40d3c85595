/*
 * Provides the shared request path for Solr HTTP clients built on a JAX-RS Client. Each GET/POST
 * helper ends in doRequest, which calls doRequestOnly to choose a base URI, build the query
 * string, send the call and time it in both a Dropwizard MetricRegistry and Prometheus histograms.
 * doRequest then counts the outcome per host, port and method, and hands any non-2xx response to
 * processError. processError throws SolrAPIException from a parsed Solr error body, or from the
 * raw status and text when the body cannot be parsed. The base URI comes either from a fixed
 * string or from a SolrLoadBalancer, depending on which constructor built the instance.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.solr.client.models.SolrError;
import com.ixsadex.apollo.solr.client.models.SolrErrorResponse;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class BaseSolrAPI {

	private static final Logger logger = LoggerFactory.getLogger(BaseSolrAPI.class);

	/**
	 * Seven exponential buckets starting at 1 ms with factor 4: 0.001, 0.004, 0.016, 0.064, 0.256,
	 * 1.024 and 4.096 seconds, plus the implicit +Inf bucket.
	 */
	public static final Histogram CALL_TIME_SECS = Histogram.build()
			.name("solr_api_call_time_secs").help("Time for Solr API calls in seconds")
			.exponentialBuckets(0.001, 4, 7)
			.labelNames("host", "port", "method")
			.register();

	/**
	 * errorCode is "none" for 2xx responses; otherwise it is the Solr error code or the HTTP
	 * status, as set in processError.
	 */
	public static final Counter CALL_OUTCOME_TOTAL = Counter.build()
			.name("solr_api_call_total").help("Total API calls with outcome for Solr calls")
			.labelNames("host", "port", "method", "errorCode")
			.register();

	/**
	 * Observed only when both collectionId and handler are non-null, so the plain overloads never
	 * feed it.
	 */
	public static final Histogram COLLECTION_CALL_TIME_SECS = Histogram.build()
			.name("solr_api_collection_call_time_secs").help("Time for Solr API collection calls in seconds")
			.exponentialBuckets(0.001, 4, 7)
			.labelNames("host", "port", "collection", "handler")
			.register();

	private final Client client;
	private final MetricRegistry metricRegistry;
	/**
	 * Each constructor sets exactly one of baseUri and loadBalancer; the other stays null, and
	 * getBaseUri(boolean) checks loadBalancer first.
	 */
	private String baseUri;
	private SolrLoadBalancer loadBalancer;

	/**
	 * Static default headers shared by all instances; only doPostRequest sends them, so its POST
	 * bodies are declared as JSON.
	 */
	private static final MultivaluedMap<String,String> headers = new MultivaluedHashMap<String, String>();
	static {
		headers.add("Content-Type", "application/json");
	}

	BaseSolrAPI(Client client, MetricRegistry metricRegistry, String baseUri) {
		this.client = client;
		this.baseUri = baseUri;
		this.metricRegistry = metricRegistry;
	}

	BaseSolrAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer) {
		this.client = client;
		this.loadBalancer = loadBalancer;
		this.metricRegistry = metricRegistry;
	}

	public <T> T doGetRequest(String uri, MultivaluedMap<String, String> params, Class<T> clazz, String handler,
			String collectionId) throws SolrAPIException, IOException {
		// putSingle overwrites any caller value for these keys and modifies the caller's map, so
		// JSON output is forced before mapping the body to clazz.
		params.putSingle("wt", "json");
		params.putSingle("indent", "true");
		params.putSingle("json.nl", "map");
		String resp = doGetRequest(uri, params, handler, collectionId);
		ObjectMapper mapper = new ObjectMapper();
		// A mapping failure surfaces as IOException, separately from the SolrAPIException raised
		// for HTTP errors.
		return mapper.readValue(resp, clazz);
	}

	public <T> T doGetRequest(String uri, MultivaluedMap<String, String> params, Class<T> clazz) throws SolrAPIException,
			IOException {
		return doGetRequest(uri, params, clazz, null, null);
	}

	public Response doGetRequestFullResponse(String uri, MultivaluedMap<String, String> params,
											 MultivaluedMap<String, String> headers) throws SolrAPIException {
		return doGetRequestFullResponse(uri, params, headers, false);
	}

	public Response doGetRequestFullResponse(String uri, MultivaluedMap<String, String> params,
											 MultivaluedMap<String, String> headers, String handler, String collectionId, boolean lb) throws SolrAPIException {
		return doRequest(uri, "GET", params, headers, null, handler,collectionId,lb);
	}

	public Response doGetRequestFullResponse(String uri, MultivaluedMap<String, String> params,
			MultivaluedMap<String, String> headers, boolean lb) throws SolrAPIException {
		return doRequest(uri, "GET", params, headers, null, null, null,lb);
	}

	public Response doPostRequestFullResponse(String uri, MultivaluedMap<String, String> params,
			MultivaluedMap<String, String> headers, Entity entity) throws SolrAPIException {
		return doPostRequestFullResponse(uri,params,headers,entity,false);
	}

	public Response doPostRequestFullResponse(String uri, MultivaluedMap<String, String> params,
											  MultivaluedMap<String, String> headers, Entity entity, String handler, String collectionId, boolean lb) throws SolrAPIException {
		return doRequest(uri, "POST", params, headers, entity, handler,collectionId,lb);
	}

	public Response doPostRequestFullResponse(String uri, MultivaluedMap<String, String> params,
											  MultivaluedMap<String, String> headers, Entity entity, boolean lb) throws SolrAPIException {
		return doRequest(uri, "POST", params, headers, entity, null,null,lb);
	}
	public String doGetRequest(String uri, MultivaluedMap<String, String> params,
							   String handler, String collectionId) throws SolrAPIException {
		// lb is false here, so the primary endpoint is used unless params carry lw.nodeFilter; no
		// extra headers are sent.
		return getResponseEntityAsString(doRequest(uri, "GET", params, null, null, handler, collectionId, false));
	}

	public String doGetRequest(String uri, MultivaluedMap<String, String> params) throws SolrAPIException {
		return doGetRequest(uri, params, (String)null, null);
	}

	String doPostRequest(String uri, MultivaluedMap<String, String> params, Entity entity) throws SolrAPIException {
		return getResponseEntityAsString(doRequest(uri, "POST", params, BaseSolrAPI.headers, entity));
	}

	Response doRequest(String uri, String httpMethod, MultivaluedMap<String, String> params,
					   MultivaluedMap<String, String> headers, Entity entity) throws SolrAPIException {
		return doRequest(uri,httpMethod,params,headers,entity,null,null,false);
	}

	Response doRequest(String uri, String httpMethod, MultivaluedMap<String, String> params,
			MultivaluedMap<String, String> headers, Entity entity, String handler,String collectionId, boolean lb) throws SolrAPIException {

		Pair<Response, URI> responseAndUri = doRequestOnly(uri, httpMethod, params, headers, entity, handler, collectionId, lb, null);
		Response resp = responseAndUri.getLeft();
    URI resourceUri = responseAndUri.getRight();

		// On 2xx the response is returned with its entity unread; on any other status processError
		// throws in both its branches.
		Response.StatusType statusType = resp.getStatusInfo();
		if (statusType.getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
			CALL_OUTCOME_TOTAL.labels(resourceUri.getHost(), Integer.toString(resourceUri.getPort()), httpMethod.toLowerCase(), "none").inc();
			return resp;
		} else {
			processError(resourceUri, httpMethod, resp);
		}
		return resp;
	}

	void processError(URI resourceUri, String httpMethod, Response resp) throws SolrAPIException {
		Response.StatusType statusType = resp.getStatusInfo();
		// The body is read once as a string, so the same text can be parsed as JSON and still
		// serve as the fallback message.
		String respAsString = resp.readEntity(String.class);
		try {
			ObjectMapper mapper = new ObjectMapper();
			SolrErrorResponse error = mapper.readValue(respAsString, SolrErrorResponse.class);
			CALL_OUTCOME_TOTAL.labels(resourceUri.getHost(), Integer.toString(resourceUri.getPort()), httpMethod.toLowerCase(), Integer.toString(error.error.code)).inc();
			throw new SolrAPIException(error.error);
		} catch (IOException e) {
			SolrError error = new SolrError();
			error.code = statusType.getStatusCode();
			error.msg = respAsString;
			CALL_OUTCOME_TOTAL.labels(resourceUri.getHost(), Integer.toString(resourceUri.getPort()), httpMethod.toLowerCase(), Integer.toString(error.code)).inc();
			throw new SolrAPIException(error);
		}
	}

	Pair<Response,URI> doRequestOnly(String uri, String httpMethod, MultivaluedMap<String, String> params,
                            MultivaluedMap<String, String> headers, Entity entity, String handlerName, String collectionId,
                            boolean lb, Map<String, Object> jerseyClientProperties) throws SolrAPIException {
    // lw.nodeFilter is a routing hint: it picks the endpoint through getBaseUri(String) and is
    // removed from the query below.
    String nodeFilter = params.getFirst("lw.nodeFilter");
    String baseUri = nodeFilter != null ? getBaseUri(nodeFilter) : getBaseUri(lb);
    // A missing endpoint raises IllegalStateException rather than SolrAPIException, so callers
    // catching only the latter will not see it.
    if (baseUri == null) {
      throw new IllegalStateException("Could not get root uri for Solr node. Please check if Solr is up and running.");
    }

    String u = baseUri + uri;
    Response resp;

    // The query is built by hand: "?" and then "&key=value" for each value. For example, {q:[*:*],
    // rows:[10]} gives base+uri+"?&q=*%3A*&rows=10", and empty params leave a trailing "?".
    StringBuffer uriBuilder = new StringBuffer();
    uriBuilder.append(u);
    uriBuilder.append("?");
    for (Map.Entry<String,List<String>> entry : params.entrySet()) {
      if ("lw.nodeFilter".equals(entry.getKey())) {
        // do not pass along lw.nodeFilter param
        continue;
      }

      // A key with several values is repeated once per value, and key and value are encoded
      // separately.
      for (String value : entry.getValue()) {
        try {
          uriBuilder.append("&" + URLEncoder.encode(entry.getKey(), "UTF-8") + "=");
          uriBuilder.append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
          // UTF-8 is a charset every JVM must support, so this branch only guards the checked
          // exception.
          throw new RuntimeException("D'oh", e);
        }
      }
    }

    WebTarget resource = client.target(uriBuilder.toString());
    // property() returns the target to use, so it is reassigned on each step; these properties
    // apply to this request only.
    if (jerseyClientProperties != null) {
      for (Map.Entry<String, Object> entry : jerseyClientProperties.entrySet()) {
        resource = resource.property(entry.getKey(), entry.getValue());
      }
    }
    Invocation.Builder b = resource.request();

    if (headers != null) {
      // Each value becomes its own header line through header(), so multi-valued headers are kept.
      for (Map.Entry<String,List<String>> entry : headers.entrySet()) {
        for (String value : entry.getValue()) {
          b = b.header(entry.getKey(), value);
        }
      }
    }

    // Metrics are keyed by the resolved URI, and URI.getPort() is -1 when the base URI has no
    // explicit port.
    URI resourceUri = resource.getUri();
    Timer.Context tc = getTimer(resourceUri, httpMethod).time();
    Histogram.Timer timer = CALL_TIME_SECS.labels(resourceUri.getHost(), Integer.toString(resourceUri.getPort()), httpMethod.toLowerCase()).startTimer();

    Histogram.Timer cTimer = null;
    if (collectionId!=null && handlerName!=null) {
      cTimer = COLLECTION_CALL_TIME_SECS.labels(
              resourceUri.getHost(),
              Integer.toString(resourceUri.getPort()),
              collectionId,
              handlerName
      ).startTimer();
    }

    // The finally block stops all timers even when the call throws, so failed calls are still
    // timed; the outcome counter is not touched on that path.
    try {
      logger.debug("About to make {} request to Solr {}, params={}, headers={}, entity={}", httpMethod, u, params, headers, entity);
      if (entity != null) {
        resp = b.method(httpMethod, entity);
      } else {
        resp = b.method(httpMethod);
      }

    } finally {
      timer.close();
      tc.stop();
      if (cTimer != null) cTimer.close();
    }

    // The status is not checked here; callers using doRequestOnly directly must inspect the
    // response themselves, as doRequest does.
    return Pair.of(resp, resourceUri);
  }

	public static String getResponseEntityAsString(Response response) {
		// readEntity consumes the body, so a response can be turned into a string only once.
		return response.readEntity(String.class);
	}

	private Timer getTimer(URI uri, String httpMethod) {
		return metricRegistry.timer(getName(uri, httpMethod));
	}

	/**
	 * MetricRegistry.name joins the parts with dots; host solr1, port 8983 and GET give
	 * "solr.solr1-8983.get-requests".
	 */
	public static String getName(URI uri, String httpMethod) {
		return MetricRegistry.name("solr", uri.getHost() + "-" + uri.getPort(), methodNameString(httpMethod));
	}

	private static String methodNameString(String httpMethod) {
		return httpMethod.toLowerCase() + "-requests";
	}

	public String getBaseUri() {
		return getBaseUri(false);
	}

	/**
	 * Without a load balancer, or with a null filter, this falls back to getBaseUri(true): a
	 * random endpoint if a balancer exists, otherwise the fixed baseUri.
	 */
	protected String getBaseUri(String nodeFilter) {
		return (nodeFilter != null && loadBalancer != null) ?
            loadBalancer.getEndpoint(nodeFilter) :
            getBaseUri(true);
	}

	public String getBaseUri(boolean lb) {
		String res;
		// lb=true spreads calls across endpoints at random; lb=false asks the balancer for its
		// default endpoint.
		if (loadBalancer != null) {
			if (lb)
				res = loadBalancer.getRandomEndpoint();
			else
				res = loadBalancer.getEndpoint();
		} else {
			res = baseUri;
		}

		logger.trace("Solr base uri = {}", res);

		return res;
	}
}
