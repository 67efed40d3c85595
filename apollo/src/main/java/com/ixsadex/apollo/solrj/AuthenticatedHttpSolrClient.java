/*
 * Extends SolrJ's HttpSolrClient so every request carries an authentication header from an
 * AuthContext and is retried once with refreshed credentials after an unauthorized reply. The
 * Builder collects the AuthContext and an optional response parser, and the constructor applies
 * both. The two-argument request picks the parser and calls the four-argument request with refresh
 * false. On a 401 it calls it again with refresh true, and that overload builds the HTTP method,
 * sets the header and runs it.
 */
package com.ixsadex.apollo.solrj;

import com.ixsadex.apollo.common.auth.AuthContext;

import java.io.IOException;

import org.apache.hadoop.security.authentication.client.AuthenticationException;
import org.apache.http.Header;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.solr.client.solrj.ResponseParser;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.request.V2Request;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticatedHttpSolrClient extends HttpSolrClient {

	private static Logger LOG = LoggerFactory.getLogger(AuthenticatedHttpSolrClient.class);

	private AuthContext authContext;

	protected AuthenticatedHttpSolrClient(AuthenticatedHttpSolrClient.Builder builder) {
		super(builder);
		this.authContext = builder.authContext;
    // The overridden withResponseParser keeps the parser in this builder rather than the parent's,
    // so it is installed here after the parent constructor runs.
    if (builder.responseParser != null)
      this.setParser(builder.responseParser);
	}

	@Override
	public NamedList<Object> request(SolrRequest request, String collection) throws SolrServerException, IOException {
		// A parser set on the request takes precedence over the client default.
		ResponseParser responseParser = request.getResponseParser();
		if (responseParser == null)
			responseParser = this.parser;

		try {
			return this.request(request, responseParser, collection, false);
		} catch (SolrException ex) {
			// Retry request with refreshed credentials if unauthorized
			if (SolrException.ErrorCode.UNAUTHORIZED.equals(SolrException.ErrorCode.getErrorCode(ex.code()))) {
				LOG.warn("Unauthorized error; retrying last request");
				return this.request(request, responseParser, collection, true);
			} else {
				throw ex;
			}
		}

	}

	public NamedList<Object> request(final SolrRequest request, final ResponseParser processor,
                                   String collection, boolean refresh) throws SolrServerException, IOException {
		HttpRequestBase method = createMethod(request, collection);
		setAuthenticationHeader(method, refresh);

    // A request counts as V2 if it is a V2Request or its path contains the "/____v2" marker, which
    // executeMethod is told so it can handle the response that way.
    boolean isV2Api = request instanceof V2Request || request.getPath().contains("/____v2");
    return executeMethod(method, request.getUserPrincipal(), processor, isV2Api);
	}

	/**
	 * Credentials are looked up for the full request URI. With refresh true the AuthContext is
	 * asked for fresh ones. A null header, or a lookup failing with IOException or
	 * AuthenticationException, leaves the request without the header after logging.
	 */
	private void setAuthenticationHeader(HttpRequestBase method, boolean refresh) throws SolrServerException {
		try {
			Header authHeader = authContext.getAuthenticationHeader(method.getURI().toString(), refresh);
			if (authHeader != null) {
				method.setHeader(authHeader);
			}
		} catch (IOException | AuthenticationException e) {
			LOG.error("Error while getting Solr credentials", e);
		}
	}

	public static class Builder extends HttpSolrClient.Builder {
		private AuthContext authContext;
		private ResponseParser responseParser;

		@Override
		public AuthenticatedHttpSolrClient.Builder withResponseParser(ResponseParser responseParser) {
      this.responseParser = responseParser;
      return this;
    }

		public AuthenticatedHttpSolrClient.Builder withAuthContext(AuthContext authContext) {
			this.authContext = authContext;
			return this;
		}

		@Override
		public AuthenticatedHttpSolrClient build() {
			return new AuthenticatedHttpSolrClient(this);
		}
	}
}
