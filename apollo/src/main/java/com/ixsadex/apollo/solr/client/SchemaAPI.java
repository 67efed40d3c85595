/*
 * Declares reading and changing a collection's schema. Fields and dynamic fields are read as maps
 * and added one at a time. Copy fields are read as a list and added or deleted one entry at a
 * time. Every method names the collection and may throw any Exception.
 */
package com.ixsadex.apollo.solr.client;

import com.ixsadex.apollo.solr.client.models.SolrCopyField;
import com.ixsadex.apollo.solr.client.models.SolrDynamicField;
import com.ixsadex.apollo.solr.client.models.SolrField;

import java.util.List;
import java.util.Map;

/**
 * Reads and changes the schema of a collection.
 */
public interface SchemaAPI {

    Map<String, SolrField> getFieldsAsMap(String collection) throws Exception;

    void addField(String collection, SolrField field) throws Exception;

    Map<String, SolrDynamicField> getDynamicFieldsAsMap(String collection) throws Exception;

    void addDynamicField(String collection, SolrDynamicField field) throws Exception;

    List<SolrCopyField> getCopyFields(String collection) throws Exception;

    void addCopyField(String collection, SolrCopyField copyField) throws Exception;

    void deleteCopyField(String collection, SolrCopyField copyField) throws Exception;
}
