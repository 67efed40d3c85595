/*
 * Models a collection as a Jackson bean with public fields, a feature map keyed by feature name
 * and a map of unknown properties kept for round-tripping. Every constructor ends in the
 * six-argument one, which supplies an empty CreateCollectionCmd when none is given and copies
 * features into an insertion-ordered map. newId builds a copy under another ID that carries type,
 * related collection and extra properties, but shares the solrParams object and the Feature
 * objects with the source. The ID and type getters are hidden from JSON, so only the annotated
 * fields write those keys.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.ixsadex.apollo.common.objects.PossiblyHiddenEntity;
import com.ixsadex.apollo.solr.client.CollectionsAPI;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * A collection: a named set of documents stored in a Solr collection (solrParams.name, by default
 * the collection ID) of a search cluster, with its features.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Collection implements PossiblyHiddenEntity {

  /**
   * Written to JSON as the lowercase constant name, e.g. SIGNALS_AGGREGATION becomes
   * "signals_aggregation".
   */
  public enum CollectionType {
    DATA, LOGS, METRICS, BLOBS, HISTORY, SIGNALS, SIGNALS_AGGREGATION, JOB_REPORTS, QUERY_REWRITE,
    RECOMMENDATIONS, USER_PREFS, NULL;

    @JsonValue
    public String getName() {
      return name().toLowerCase();
    }
  }

  @JsonProperty("id")
  public String id;
  @JsonProperty("createdAt")
  public Date createdAt;
  @JsonProperty("searchClusterId")
  public String searchClusterId;
  @JsonProperty("commitWithin")
  public Integer commitWithin;
  @JsonProperty("solrParams")
  public CollectionsAPI.CreateCollectionCmd solrParams;
  @JsonProperty("type")
  public CollectionType type = CollectionType.DATA;
  @JsonProperty("relatedCollectionId")
  private String relatedCollectionId;
  /**
   * An insertion-ordered map, so features are listed in the order they were added or read.
   */
  @JsonProperty("features")
  private Map<String, Feature> features = new LinkedHashMap<>();

  private final Map<String, Object> additionalProperties = new HashMap<>();

  /**
   * Package-private no-arg constructor for Jackson; through Collection(String) it stamps createdAt
   * with the current time, which a createdAt in the JSON then replaces.
   */
  Collection() {
    this(null);
  }

  public Collection(String id) {
    this(id, new Date(), null, null, null, null);
  }

  public Collection(String id, Date createdAt, String searchClusterId, Integer commitWithin,
                    CollectionsAPI.CreateCollectionCmd solrParams, Map<String, Feature> features) {
    this.id = id;
    this.createdAt = createdAt;
    this.searchClusterId = searchClusterId;
    this.commitWithin = commitWithin;
    // Supplies an empty command so solrParams is not null after construction and callers can read
    // its fields directly.
    this.solrParams = solrParams == null ? new CollectionsAPI.CreateCollectionCmd() : solrParams;
    if (features != null) {
      this.features.putAll(features);
    }
  }

  /**
   * Hidden from JSON so "id" is written once, from the annotated field.
   */
  @Override
  @JsonIgnore
  public String getId() {
    return id;
  }

  @JsonIgnore
  public CollectionType getType() {
    return type;
  }

  public void setRelatedCollectionId(String relatedCollectionId) {
    this.relatedCollectionId = relatedCollectionId;
  }

  /**
   * A missing name and a name mapped to null both give an empty Optional.
   */
  public Optional<Feature> getFeature(String name) {
    return Optional.ofNullable(features.get(name));
  }

  public void setFeature(String name, Feature feature) {
    features.put(name, feature);
  }

  /** A copy of this collection with the given ID */
  public Collection newId(String newId) {
    // Only the feature map itself is new; the Feature objects and solrParams are shared, so
    // changing a feature's params through the copy also changes the original.
    Collection copy = new Collection(newId, createdAt, searchClusterId, commitWithin, solrParams, features);
    copy.type = type;
    copy.relatedCollectionId = relatedCollectionId;
    copy.additionalProperties.putAll(additionalProperties);
    return copy;
  }

  @Override
  @JsonAnyGetter
  public Map<String, Object> getAdditionalProperties() {
    return additionalProperties;
  }

  /**
   * Receives each JSON property with no matching field; getAdditionalProperties writes them back
   * as top-level keys.
   */
  @JsonAnySetter
  public void setAdditionalProperty(String key, Object value) {
    additionalProperties.put(key, value);
  }

  @Override
  public String toString() {
    return "Collection{id='" + id + "', searchClusterId='" + searchClusterId + "', type=" + type + ", features=" + features.keySet() + '}';
  }
}
