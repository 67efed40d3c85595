package com.ixsadex.apollo.solr.client.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Body of a failed Solr request: {"responseHeader": {...}, "error": {"msg": ..., "code": ...}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SolrErrorResponse {
    public SolrError error;
}
