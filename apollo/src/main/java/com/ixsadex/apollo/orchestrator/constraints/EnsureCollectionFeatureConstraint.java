/*
 * Constraint asking that a named feature be enabled on a collection, optionally with a payload and
 * a request to run the feature's callback. Jackson builds it through the annotated constructor,
 * which passes the ID and query parameters to Constraint and normalizes the payload. The getters
 * expose each field under the same JSON property names it is read from, and getType supplies the
 * subtype name listed in Constraint's subtype list.
 */
package com.ixsadex.apollo.orchestrator.constraints;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;
import java.util.Map;

@Annotations.Schema(type = EnsureCollectionFeatureConstraint.TYPE, title = "Ensure Collection Feature", description = "Ensure that a Collection feature is enabled")
public class EnsureCollectionFeatureConstraint extends Constraint {

	/**
	 * Used by Constraint's subtype list, by the schema annotation and by getType, so this one
	 * constant sets the JSON "type" value for all three.
	 */
	public static final String TYPE = "ensure-feature";

	@Annotations.SchemaProperty(title = "Collection to enable a feature for", required = true)
	@Annotations.StringProperty(reference = FusionResourceType.RESOURCE)
	final private FusionResource collection;

	@Annotations.SchemaProperty(title = "Feature to enable", required = true)
	final private String feature;

	@Annotations.SchemaProperty(title = "Feature payload")
	final private Map<String, Object> payload;

	@Annotations.SchemaProperty(title = "Run the feature's callback")
	final private Boolean doCallback; // set to "true" to run callback for feature if provided

	@JsonCreator
	public EnsureCollectionFeatureConstraint(@JsonProperty("id") String id,
											 @JsonProperty("queryParams") List<QueryParam> queryParams,
											 @JsonProperty("collection") FusionResource collection,
											 @JsonProperty("feature") String feature,
											 @JsonProperty("payload") Map<String, Object> payload,
											 @JsonProperty("doCallback") Boolean doCallback) {
		super(id, queryParams);
		this.collection = collection;
		this.feature = feature;
		// A null payload becomes an empty map and any other map is copied into an ImmutableMap, so
		// getPayload never returns null and the caller's map cannot change it later;
		// ImmutableMap.copyOf throws on null keys or values.
		if (payload == null) {
			this.payload = Collections.emptyMap();
		} else {
			this.payload = ImmutableMap.copyOf(payload);
		}
		this.doCallback = doCallback;
	}

	@Override
	public String getType() { return TYPE; }

	@JsonProperty("collection")
	public FusionResource getCollection() {
		return collection;
	}

	@JsonProperty("feature")
	public String getFeature() {
		return feature;
	}

	@JsonProperty("payload")
	public Map<String, Object> getPayload() {
		return payload;
	}

	@JsonProperty("doCallback")
	public Boolean isDoCallback() {
		return doCallback;
	}

	@Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof EnsureCollectionFeatureConstraint)) return false;

        EnsureCollectionFeatureConstraint that = (EnsureCollectionFeatureConstraint) o;

        // Compares the four fields declared in this class, each one null-safe, without calling
        // Constraint.equals.
        if (getCollection() != null ? !getCollection().equals(that.getCollection()) : that.getCollection() != null)
            return false;
        if (getFeature() != null ? !getFeature().equals(that.getFeature()) : that.getFeature() != null) return false;
        if (getPayload() != null ? !getPayload().equals(that.getPayload()) : that.getPayload() != null) return false;
        return doCallback != null ? doCallback.equals(that.doCallback) : that.doCallback == null;

    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so objects that are equal also hash
        // alike.
        int result = getCollection() != null ? getCollection().hashCode() : 0;
        result = 31 * result + (getFeature() != null ? getFeature().hashCode() : 0);
        result = 31 * result + (getPayload() != null ? getPayload().hashCode() : 0);
        result = 31 * result + (doCallback != null ? doCallback.hashCode() : 0);
        return result;
    }
}
