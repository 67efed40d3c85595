/*
 * Represents one page of directory items, built by Jackson through the static factory, which reads
 * the next-page token from "nextPageToken". Class-level NON_EMPTY leaves out a null or empty token
 * and item list when writing. The field-level @JsonInclude on limit restores the default
 * inclusion, so limit is written even when it is 0.
 */
package com.ixsadex.connectors.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class DirectoryItemResults {
    private final String nextPage;
    @JsonInclude
    private final int limit;
    private final List<DirectoryItem> directoryItems;

    private DirectoryItemResults(String nextPage, int limit, List<DirectoryItem> directoryItems){
        this.nextPage = nextPage;
        this.limit = limit;
        this.directoryItems = directoryItems;

    }

    /**
     * A missing "limit" in the input arrives as 0, because the parameter is a primitive int.
     */
    @JsonCreator
    public static DirectoryItemResults directoryItemsResponse(
            @JsonProperty("nextPageToken") String nextPage,
            @JsonProperty("limit") int limit,
            @JsonProperty("directoryItems") List<DirectoryItem> directoryItems) {
        return new DirectoryItemResults(nextPage, limit, directoryItems);
    }

    public String getNextPage() {
        return nextPage;
    }

    public int getLimit() {
        return limit;
    }

    public List<DirectoryItem> getDirectoryItems() {
        return directoryItems;
    }
}
