package com.ixsadex.apollo.solr.client.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The "error" part of a Solr error response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SolrError {
    public int code;
    public String msg;

    @Override
    public String toString() {
        return "SolrError [code=" + code + ", msg=" + msg + "]";
    }
}
