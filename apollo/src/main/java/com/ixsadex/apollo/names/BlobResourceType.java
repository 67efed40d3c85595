package com.ixsadex.apollo.names;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The kinds of blobs, sent in the "fusion-blob-type" header and used as the blob type of
 * {@link com.ixsadex.apollo.common.models.Blob}.
 */
public enum BlobResourceType {
    FILE("file"),
    APPKIT_RESOURCE_FILE("file:appkit"),
    UNSPECIFIED("other"),
    NULL("null");

    private final String name;

    BlobResourceType(final String name) {
        this.name = name;
    }

    @JsonValue
    public String getName() {
        return this.name;
    }

    /** The type of the given name: NULL for none, UNSPECIFIED for a type not listed here */
    @JsonCreator
    static BlobResourceType of(final String name) {
        if (name == null) {
            return NULL;
        }
        for (final BlobResourceType type : values()) {
            if (name.equalsIgnoreCase(type.getName())) {
                return type;
            }
        }
        return UNSPECIFIED;
    }
}
