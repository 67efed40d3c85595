package com.ixsadex.apollo.component;

import com.ixsadex.apollo.solr.client.models.SolrField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface SolrSchemaLoader {
  /**
   * Get the schema for a Solr collection, specified by its name.
   *
   * @param collectionName Solr collection name.
   * @return an {@link Optional<SolrSchema>} that represents the retrieved schema (can be empty).
   */
  Optional<SolrSchema> getSchemaForCollection(String collectionName);


  class SolrSchema {
    /**
     * If the Solr index is schemaless.
     */
    public final boolean isSchemaless;

    /**
     * Static (not dynamic) Solr fields, by name.
     */
    public final Map<String, SolrField> fields;

    /**
     * Dynamic Solr fields, longest pattern first.
     */
    public final List<SolrDynField> dynFields;

    /**
     * Unique key field name.
     */
    public final String uniqueKey;

    public SolrSchema(boolean isSchemaless, Map<String, SolrField> fields, List<SolrDynField> dynFields, String uniqueKey) {
      this.isSchemaless = isSchemaless;
      this.fields = fields;
      this.uniqueKey = uniqueKey;
      this.dynFields = new ArrayList<>(dynFields);
      Collections.sort(this.dynFields);
    }
  }

  class SolrDynField extends SolrField implements Comparable<SolrDynField> {

    final boolean ending;
    final String token;


    public SolrDynField(SolrField sf) {
      super(sf.name, sf.type, sf.indexed, sf.stored, sf.multiValued);
      this.omitNorms = sf.omitNorms;
      this.required = sf.required;
      this.termOffsets = sf.termOffsets;
      this.termPositions = sf.termPositions;
      this.termVectors = sf.termVectors;
      if (name.endsWith("*")) {
        ending = true;
        token = name.substring(0, name.length() - 1);
      } else if (name.startsWith("*")) {
        ending = false;
        token = name.substring(1);
      } else {
        throw new IllegalArgumentException("invalid dynamic field pattern '" + name + "'");
      }
    }

    public boolean matches(String field) {
      if (ending) {
        return field.startsWith(token);
      } else {
        return field.endsWith(token);
      }
    }

    @Override
    public int compareTo(SolrDynField o) {
      return o.token.length() - this.token.length();
    }
  }
}
