/*
 * Configuration of the XML parser stage, type "xml". Root paths choose which elements become
 * documents, maxSize bounds a document's size, and listHandling, reused from
 * JsonParserStageConfig, sets how repeated values are stored. All three are fixed at construction,
 * with defaults for missing values.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

@JsonTypeName(XmlParserStageConfig.TYPE)
@Annotations.Schema(type = XmlParserStageConfig.TYPE, title = "XML", description = "Parse XML, one document per element at the given root paths")
public class XmlParserStageConfig extends ParserStageConfig {

  public static final String TYPE = "xml";

  @Annotations.SchemaProperty(title = "Root paths", description = "Paths of the elements that become documents, e.g. /root/record; '/' for the whole document",
                              defaultValue = "/")
  private final List<String> rootPaths;

  @Annotations.SchemaProperty(title = "Maximum size", description = "Maximum size in characters of a document; the rest is ignored",
                              defaultValue = "10000000")
  private final int maxSize;

  @Annotations.SchemaProperty(title = "List handling", description = "multi_valued or index_numbered", defaultValue = "multi_valued")
  private final JsonParserStageConfig.ListHandling listHandling;

  @JsonCreator
  public XmlParserStageConfig(@JsonProperty("id") String id,
                              @JsonProperty("errorHandling") ErrorHandling errorHandling,
                              @JsonProperty("rootPaths") List<String> rootPaths,
                              @JsonProperty("maxSize") Integer maxSize,
                              @JsonProperty("listHandling") JsonParserStageConfig.ListHandling listHandling) {
    super(id, errorHandling);
    // Both a missing and an empty list fall back to ["/"], so there is at least one root path. The
    // fallback list cannot be modified, while a given list is stored as is.
    this.rootPaths = rootPaths == null || rootPaths.isEmpty() ? Collections.singletonList("/") : rootPaths;
    // A null size gives the schema default of 10,000,000; a given value is stored without a range
    // check.
    this.maxSize = maxSize == null ? 10_000_000 : maxSize;
    // A missing value falls back to MULTI_VALUED, the schema default.
    this.listHandling = listHandling == null ? JsonParserStageConfig.ListHandling.MULTI_VALUED : listHandling;
  }

  @JsonProperty("rootPaths")
  public List<String> getRootPaths() {
    return rootPaths;
  }

  @JsonProperty("maxSize")
  public int getMaxSize() {
    return maxSize;
  }

  @JsonProperty("listHandling")
  public JsonParserStageConfig.ListHandling getListHandling() {
    return listHandling;
  }
}
