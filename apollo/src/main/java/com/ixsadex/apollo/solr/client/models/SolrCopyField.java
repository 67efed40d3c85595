/*
 * Holds one source-to-dest copy rule; the no-argument constructor and public fields let Jackson
 * build it, and unknown JSON properties are ignored.
 */
package com.ixsadex.apollo.solr.client.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A copy field rule of a Solr schema.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SolrCopyField {
    public String source;
    public String dest;

    public SolrCopyField() {
    }

    public SolrCopyField(String source, String dest) {
        this.source = source;
        this.dest = dest;
    }

    @Override
    public String toString() {
        return "SolrCopyField [source=" + source + ", dest=" + dest + "]";
    }
}
