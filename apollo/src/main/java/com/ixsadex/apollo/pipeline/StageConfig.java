/*
 * Base for stage settings, read from and written to JSON by Jackson. The "type" property both
 * holds the subclass's type name and picks the subclass when reading. Jackson reads values through
 * public getters and writes them through setters of any visibility, never through fields directly.
 * Unknown JSON properties are collected into a map and written back out flat, so they survive a
 * round trip. Identity is the id and type alone, which newId uses to copy a config under a new id.
 */
package com.ixsadex.apollo.pipeline;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.annotations.VisibleForTesting;
import com.ixsadex.apollo.common.JsonConfig;
import com.ixsadex.apollo.common.WithAdditionalProperties;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Base class for all pipeline stage configurations.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "type"
)
@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY,
        setterVisibility = JsonAutoDetect.Visibility.ANY,
        creatorVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY
)
public abstract class StageConfig implements JsonConfig, WithAdditionalProperties {
    /**
     * Derived from the concrete class in the constructor and never set from JSON, so a subclass
     * always reports its own type.
     */
    private final String type;
    /**
     * Has no setter; a value read from JSON has to reach the constructor through a subclass's
     * creator.
     */
    private final String id;

    @Annotations.SchemaProperty(title = "Skip This Stage",
            description = "Set to true to skip this stage.",
            hints = "advanced",
            defaultValue = "false")
    private boolean skip;

    @Annotations.SchemaProperty(title = "Label",
            description = "A unique label for this stage.",
            hints = "advanced")
    @Annotations.StringProperty(maxLength = 255)
    private String label;

    /**
     * Read by the runtime wrapper at init; a null or empty value means the stage has no condition.
     */
    @Annotations.SchemaProperty(title = "Condition",
            description = "Define a conditional script that must result in true or false. This can be used to determine if the stage should process or not.",
            hints = {"code", "code/javascript", "advanced"})
    private String condition;

    public static class Category {
        public static final String SET_UP = "Set Up";
        public static final String RELEVANCY = "Results Relevancy";
        public static final String FETCH_DATA = "Fetch Data";
        public static final String DOC_TRANSFORMATION = "Document Transformation";
        public static final String DOC_FILTERING_AND_ENRICHMENT = "Document Filtering and Enrichment";
        public static final String FIELD_TRANSFORMATION = "Field Transformation";
        public static final String NLP = "Natural Language Processing";
        public static final String INDEXING = "Indexing";
        public static final String TROUBLESHOOTING = "Troubleshooting";
        public static final String ADVANCED = "Advanced";
        public static final String OTHER = "Other";
        public static final String DEPRECATED = "Deprecated";
        public static final String CUSTOM = "Custom";
        public static final String RESPONSES = "Responses";
        public static final int SET_UP_PRIORITY = 8;
        public static final int RELEVANCY_PRIORITY = 7;
        public static final int FETCH_DATA_PRIORITY = 6;
        public static final int RESPONSES_PRIORITY = 5;
        public static final int DOC_TRANSFORMATION_PRIORITY = 9;
        public static final int DOC_FILTERING_AND_ENRICHMENT_PRIORITY = 8;
        public static final int FIELD_TRANSFORMATION_PRIORITY = 7;
        public static final int NLP_PRIORITY = 6;
        public static final int INDEXING_PRIORITY = 5;
        public static final int TROUBLESHOOTING_PRIORITY = 4;
        public static final int ADVANCED_PRIORITY = 3;
        public static final int CUSTOM_PRIORITY = 2;
        public static final int OTHER_PRIORITY = 1;
    }

    /**
     * Filled by setAdditionalProperty for every JSON key with no matching setter, and written back
     * as top-level keys by getAdditionalProperties.
     */
    private final Map<String, Object> additionalProperties = new HashMap<>();

    protected StageConfig(String id) {
        // Interned because the same few type names repeat across many configs.
        this.type = JsonConfig.getType(this.getClass()).intern();
        // A null id gets a fresh random UUID, so two configs built without ids never collide.
        if (id == null) {
            this.id = UUID.randomUUID().toString();
        } else {
            this.id = id;
        }
    }

    @Override
    @JsonProperty("type")
    public String getType() {
        return type;
    }

    @Override
    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("skip")
    public boolean isSkip() {
        return skip;
    }

    @JsonProperty("condition")
    public String getCondition() {
        return condition;
    }

    @JsonProperty("label")
    public String getLabel() {
        return label;
    }

    /**
     * The live map is returned, so callers that change it change what this config serializes.
     */
    @Override
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    @JsonProperty("condition")
    @VisibleForTesting
    public void setCondition(String condition) {
        this.condition = condition;
    }

    @JsonProperty("label")
    @VisibleForTesting
    protected void setLabel(String label) {
        this.label = label;
    }

    @JsonProperty("skip")
    public void setSkip(boolean skip) {
        this.skip = skip;
    }

    @JsonAnySetter
    @VisibleForTesting
    protected void setAdditionalProperty(String key, Object value) {
        additionalProperties.put(key, value);
    }

    /**
     * For assigning a new id to a specific instance
     */
    public static <T> T newId(ObjectMapper mapper, T obj, String id) throws IOException {
        // Round-trips obj through a JSON tree with "id" replaced. The result is a new instance of
        // obj's own class, and obj is left unchanged. Any other property that fails to serialize
        // or deserialize makes this throw IOException.
        final ObjectNode existing = mapper.valueToTree(obj);
        existing.put("id", id);
        return mapper.treeToValue(existing, (Class<T>) obj.getClass());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class must match, so instances of two subclasses are never equal even with the
        // same id.
        if (o == null || getClass() != o.getClass()) return false;

        StageConfig that = (StageConfig) o;

        // Skip, label, condition and extra properties are ignored: two configs with the same id
        // and type are equal even if their conditions differ.
        if (!id.equals(that.id)) return false;
        if (!type.equals(that.type)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal configs hash alike. Example: id "a" has
        // hash 97, so with type "t" (hash 116) the result is 31 * 97 + 116 = 3123.
        int result = id.hashCode();
        result = 31 * result + type.hashCode();
        return result;
    }
}
