/*
 * Immutable entry of a directory listing that Jackson builds through the annotated constructor and
 * writes from the getters, omitting null or empty id and name.
 */
package com.ixsadex.connectors.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An entry of a directory listing: a file or a directory of a datasource.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class DirectoryItem {
    private final String id;
    private final String name;
    /**
     * This field-level default inclusion overrides the class's NON_EMPTY rule, so directory is
     * written in every case, including false.
     */
    @JsonInclude
    private final boolean directory;

    @JsonCreator
    public DirectoryItem(@JsonProperty("id") String id,
                         @JsonProperty("name") String name,
                         @JsonProperty("directory") boolean directory) {
        this.id = id;
        this.name = name;
        this.directory = directory;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }
}
