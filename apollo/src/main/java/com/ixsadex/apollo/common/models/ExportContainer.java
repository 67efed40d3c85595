/*
 * Bundles exported objects into one JSON document under an "objects" key, with one list per kind
 * of object. NON_EMPTY on the inner class drops empty lists when writing, so an export of only
 * collections writes just the collections list inside objects.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.ArrayList;
import java.util.List;

/**
 * Objects exported together (e.g. the objects of an app), grouped by kind.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ExportContainer {

  /**
   * Starts with all lists present and empty, so code building an export can add to any list
   * without a null check.
   */
  public FusionObjects objects = new FusionObjects();

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public static class FusionObjects {
    /**
     * The titles label each list in the generated schema.
     */
    @Annotations.SchemaProperty(title = "Collections")
    public List<Collection> collections = new ArrayList<>();

    @Annotations.SchemaProperty(title = "Apps")
    public List<FusionApp> apps = new ArrayList<>();

    @Annotations.SchemaProperty(title = "Object Groups")
    public List<ObjectGroup> groups = new ArrayList<>();

    @Annotations.SchemaProperty(title = "Tasks")
    public List<Task> tasks = new ArrayList<>();

    @Annotations.SchemaProperty(title = "Blobs")
    public List<Blob> blobs = new ArrayList<>();

    @Annotations.SchemaProperty(title = "Links")
    public List<Link> links = new ArrayList<>();
  }
}
