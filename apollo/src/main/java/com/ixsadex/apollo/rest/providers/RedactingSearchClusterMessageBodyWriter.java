/*
 * Registers a JAX-RS provider for JSON output that hands the SearchCluster redactor, the
 * SearchCluster type and the injected ObjectMapper to the generic RedactingMessageBodyWriter base.
 */
package com.ixsadex.apollo.rest.providers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.models.SearchCluster;

import javax.inject.Inject;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

@Provider
@Produces(MediaType.APPLICATION_JSON)
public class RedactingSearchClusterMessageBodyWriter extends RedactingMessageBodyWriter<SearchCluster> {
  @Inject
  public RedactingSearchClusterMessageBodyWriter(final DefaultMessageBodyRedactor.SearchClusterMessageBodyRedactor redactor, final ObjectMapper mapper) {
    super(redactor, SearchCluster.class, mapper);
  }
}
