/*
 * Holds one autocomplete hit as Jackson reads and writes it. The five named JSON properties map to
 * final fields through the annotated constructor. Any other property is collected into
 * additionalProperties by the any-setter and written back at the top level by the any-getter.
 * Equality and hashing cover only the five named values and go through the getters, so an empty
 * snippet and a missing one count as the same.
 */
package com.ixsadex.apollo.common.autocomplete;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * A single Autocomplete Result
 */
public class AutocompleteResult {

    private final String canonicalType;
    private final String canonicalForm;
    private final String canonicalLabel;

    private final Integer surfacePriority;
    private final String surfaceSnippet;

    /**
     * Filled after construction by setAdditionalProperty, which makes it the one mutable part of
     * the object; the getter returns this map itself.
     */
    private final Map<String, Object> additionalProperties = new HashMap<>();

    /**
     * Properties absent from the JSON arrive as null, and surfacePriority is an Integer so that it
     * can hold that null.
     */
    @JsonCreator
    public AutocompleteResult(@JsonProperty("canonicalType") String canonicalType,
                              @JsonProperty("canonicalForm") String canonicalForm,
                              @JsonProperty("canonicalLabel") String canonicalLabel,
                              @JsonProperty("surfacePriority") Integer surfacePriority,
                              @JsonProperty("surfaceSnippet") String surfaceSnippet) {
        this.canonicalType = canonicalType;
        this.canonicalForm = canonicalForm;
        this.canonicalLabel = canonicalLabel;
        this.surfacePriority = surfacePriority;
        this.surfaceSnippet = surfaceSnippet;
    }

    @JsonProperty("canonicalForm")
    public String getCanonicalForm() {
        return canonicalForm;
    }

    @JsonProperty("canonicalType")
    public String getCanonicalType() {
        return canonicalType;
    }

    @JsonProperty("canonicalLabel")
    public String getCanonicalLabel() {
        return canonicalLabel;
    }

    @JsonProperty("surfacePriority")
    public Integer getSurfacePriority() { return surfacePriority; }

    @JsonAnySetter
    public void setAdditionalProperty(String key, Object value) {
        this.additionalProperties.put(key, value);
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() { return this.additionalProperties; }

    @JsonProperty("surfaceSnippet")
    @Nullable
    public String getSurfaceSnippet() {
        // StringUtils.isEmpty is true for both null and "", so both come back as null, and because
        // this is the JSON getter an empty snippet is written as null.
        if (StringUtils.isEmpty(surfaceSnippet)){
            return null;
        }
        return surfaceSnippet;
    }

    @Override
    public String toString() {
        // Prints the raw snippet field, so here "" and null still look different.
        return "AutocompleteResult{" +
                "canonicalType='" + canonicalType + '\'' +
                ", canonicalForm='" + canonicalForm + '\'' +
                ", canonicalLabel='" + canonicalLabel + '\'' +
                ", surfacePriority='" + surfacePriority + '\'' +
                ", surfaceSnippet='" + surfaceSnippet + '\'' +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof AutocompleteResult)) return false;
        final AutocompleteResult that = (AutocompleteResult) o;
        // Compares getSurfaceSnippet rather than the field, so snippets "" and null are equal;
        // additional properties are not compared.
        return Objects.equals(getCanonicalType(), that.getCanonicalType()) &&
                Objects.equals(getCanonicalForm(), that.getCanonicalForm() ) &&
                Objects.equals(getCanonicalLabel(), that.getCanonicalLabel()) &&
                Objects.equals(getSurfacePriority(), that.getSurfacePriority()) &&
                Objects.equals(getSurfaceSnippet(), that.getSurfaceSnippet());
    }

    @Override
    public int hashCode() {
        // Uses the same getters as equals, so two results that are equal through the snippet rule
        // also hash alike.
        return Objects.hash(getCanonicalType(), getCanonicalForm(), getCanonicalLabel(), getSurfacePriority(), getSurfaceSnippet());
    }
}
