package com.ixsadex.apollo.solr.client.models;

/**
 * A dynamic field of a Solr schema; its name is a pattern such as <code>*_txt</code>.
 */
public class SolrDynamicField extends SolrField {

    public SolrDynamicField() {
    }

    public SolrDynamicField(String name, String type, boolean indexed, boolean stored, boolean multiValued) {
        super(name, type, indexed, stored, multiValued);
    }
}
