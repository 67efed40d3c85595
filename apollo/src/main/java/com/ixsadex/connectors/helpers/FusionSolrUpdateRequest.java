package com.ixsadex.connectors.helpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A batch of Solr updates: documents to add or replace, ids and queries to delete.
 */
public class FusionSolrUpdateRequest {

  private final List<Map<String, Object>> documentsToUpdate = new ArrayList<>();
  private final List<String> deleteByIds = new ArrayList<>();
  private final List<String> deleteByQueries = new ArrayList<>();

  public void add(Map<String, Object> document) {
    documentsToUpdate.add(document);
  }

  public List<Map<String, Object>> getDocumentsToUpdate() {
    return documentsToUpdate;
  }

  public List<String> getDeleteByIds() {
    return deleteByIds;
  }

  public List<String> getDeleteByQueries() {
    return deleteByQueries;
  }
}
