package com.ixsadex.apollo.solr.client;

import com.ixsadex.apollo.solr.client.models.SolrError;

/**
 * A Solr request that Solr answered with an error.
 */
public class SolrAPIException extends Exception {

    public final SolrError error;

    public SolrAPIException(SolrError error) {
        super(error.msg);
        this.error = error;
    }
}
