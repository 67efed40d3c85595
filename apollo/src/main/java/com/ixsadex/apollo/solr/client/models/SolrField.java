/*
 * Carries one schema field's name, type and flags between JSON and the XML schema code.
 */
package com.ixsadex.apollo.solr.client.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A field of a Solr schema, as the Schema API reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SolrField {
    public String name;
    public String type;
    /**
     * Primitive flags are false when never set and are always written to JSON, since NON_NULL
     * cannot drop a primitive.
     */
    public boolean indexed;
    public boolean stored;
    public boolean multiValued;
    /**
     * Null means unset: Jackson leaves these out of JSON, and the XML writer leaves out the
     * attribute.
     */
    public Boolean omitNorms;
    public Boolean required;
    public Boolean termVectors;
    public Boolean termPositions;
    public Boolean termOffsets;

    public SolrField() {
    }

    public SolrField(String name, String type, boolean indexed, boolean stored, boolean multiValued) {
        this.name = name;
        this.type = type;
        this.indexed = indexed;
        this.stored = stored;
        this.multiValued = multiValued;
    }

    @Override
    public String toString() {
        // Only the core properties are printed; the optional flags are left out.
        return "SolrField [name=" + name + ", type=" + type + ", indexed=" + indexed + ", stored=" + stored +
                ", multiValued=" + multiValued + "]";
    }
}
