/*
 * Lists the autocomplete index fields, pairing a readable name with the stored field name and a
 * flag for whether the field is required; six constants are required and four are optional, and
 * the EnumeratedField getters return these values unchanged.
 */
package com.ixsadex.apollo.autocomplete.impl;

import com.ixsadex.apollo.common.EnumeratedField;

public enum AutocompleteSolrFields implements EnumeratedField {
    /**
     * Each constant is (readable name, stored field name, required flag); the stored name is what
     * the index sees, so changing it changes which field is read or written.
     */
    CANONICAL_TYPE("canonical type", "canonical_type_s", true), CANONICAL_FORM("canonical form", "canonical_form_s", true),
    CANONICAL_LABEL("canonical label", "canonical_label_t", true), SURFACE_FORM("surface form", "surface_form_t", true),
    SURFACE_TYPE("surface type", "surface_type_s", false), SURFACE_PRIORITY("surface priority", "surface_priority_l", true),
    ADDITIONAL_TEXT("additional text", "additional_text_t", false), ALL_TEXT("all text", "all_text_t", false),
    AUTOCOMPLETE("autocomplete text", "autocomplete", false), AUTOCOMPLETE_TITLE("autocomplete title only", "autocomplete_title", true);

    private final String prettyName;
    private final String fieldName;
    private final boolean isRequired;

    AutocompleteSolrFields(String prettyName, String fieldName, boolean isRequired) {
        this.fieldName = fieldName;
        this.prettyName = prettyName;
        this.isRequired = isRequired;
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    @Override
    public String getPrettyName() {
        return prettyName;
    }

    @Override
    public boolean isRequired() {
        return isRequired;
    }
}
