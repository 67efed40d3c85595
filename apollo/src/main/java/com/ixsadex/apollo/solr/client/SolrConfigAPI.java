package com.ixsadex.apollo.solr.client;

/**
 * Reads and changes the solrconfig.xml of a collection.
 */
public interface SolrConfigAPI {

    /**
     * @return the name of the collection's schema file in its config set
     */
    String getSchemaResourceName(String collection) throws Exception;

    void disableDocumentCache(String collection) throws Exception;
}
