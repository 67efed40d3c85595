/*
 * Builds a SolrSchema for one collection from four read requests on that collection's client:
 * fields and dynamic fields with showDefaults on, the unique key, and the config overlay. Jackson
 * converts each field map into a SolrField, and plain fields are keyed by name. Any failure along
 * the way is logged as a warning and returned as an empty Optional, so callers must handle a
 * missing schema.
 */
package com.ixsadex.apollo.component;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Singleton;
import com.ixsadex.apollo.solr.client.models.SolrField;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.request.GenericSolrRequest;
import org.apache.solr.client.solrj.request.schema.SchemaRequest;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a collection's schema from Solr's Schema API, and whether Solr guesses the fields it does not know (the
 * update.autoCreateFields user property of the config overlay, on unless set to false).
 */
@Singleton
public class DefaultSolrSchemaLoader implements SolrSchemaLoader {
  private static final Logger LOG = LoggerFactory.getLogger(DefaultSolrSchemaLoader.class);
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final SolrClientFactory solrClientFactory;

  @Inject
  public DefaultSolrSchemaLoader(SolrClientFactory solrClientFactory) {
    this.solrClientFactory = solrClientFactory;
  }

  @Override
  public Optional<SolrSchema> getSchemaForCollection(String collectionName) {
    try {
      SolrClient solr = solrClientFactory.getSolrServer(collectionName);
      ModifiableSolrParams showDefaults = new ModifiableSolrParams().set("showDefaults", true);
      Map<String, SolrField> fields = new LinkedHashMap<>();
      // Named fields go into an insertion-ordered map, so schema order is kept and a repeated name
      // keeps its last definition.
      for (Map<String, Object> field : new SchemaRequest.Fields(showDefaults).process(solr).getFields()) {
        fields.put((String) field.get("name"), MAPPER.convertValue(field, SolrField.class));
      }
      List<SolrDynField> dynFields = new SchemaRequest.DynamicFields(showDefaults).process(solr).getDynamicFields().stream()
          .map(field -> new SolrDynField(MAPPER.convertValue(field, SolrField.class))).collect(Collectors.toList());
      String uniqueKey = new SchemaRequest.UniqueKey().process(solr).getUniqueKey();
      // The path is given as a list, so the dotted key update.autoCreateFields is matched whole
      // inside userProps. An unset property gives null, which String.valueOf turns into "null", so
      // only a value that prints exactly as false, such as Boolean false or "false", turns
      // guessing off.
      Object autoCreateFields = Utils.getObjectByPath(new GenericSolrRequest(SolrRequest.METHOD.GET, "/config/overlay", null)
          .process(solr).getResponse(), false, Arrays.asList("overlay", "userProps", "update.autoCreateFields"));
      return Optional.of(new SolrSchema(!"false".equals(String.valueOf(autoCreateFields)), fields, dynFields, uniqueKey));
    } catch (Exception e) {
      LOG.warn("Could not read the schema of collection {}", collectionName, e);
      return Optional.empty();
    }
  }
}
