/*
 * Abstract base of every parser stage configuration read from and written to JSON. Jackson picks
 * the concrete subclass from the existing "type" property, matched against the @JsonSubTypes list,
 * so a new stage type must be listed there. The constructor fixes type, id and error handling. The
 * enabled flag, media type lists, path patterns and output prefix are set afterwards through
 * setters, which replace a null list with an empty one so that the list getters never return null.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonValue;
import com.ixsadex.apollo.common.JsonConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Base of the configurations of the parser stages; its "type" names the parser.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes({
    // With EXISTING_PROPERTY, Jackson reads "type" to choose the class on input and leaves writing
    // it to getType on output; the shown subclasses declare their names with @JsonTypeName.
    @JsonSubTypes.Type(TikaParserStageConfig.class),
    @JsonSubTypes.Type(TikaForkParserStageConfig.class),
    @JsonSubTypes.Type(TikaServerParserStageConfig.class),
    @JsonSubTypes.Type(TextParserStageConfig.class),
    @JsonSubTypes.Type(CsvParserStageConfig.class),
    @JsonSubTypes.Type(GrokParserStageConfig.class),
    @JsonSubTypes.Type(HtmlParserStageConfig.class),
    @JsonSubTypes.Type(XmlParserStageConfig.class),
    @JsonSubTypes.Type(SolrUpdateParserStageConfig.class)
})
public abstract class ParserStageConfig implements JsonConfig {

  /**
   * What happens when a stream fails to parse: nothing, a log entry, the parse is aborted, or a
   * document marked with the error is emitted.
   */
  public enum ErrorHandling {
    IGNORE, LOG, FAIL, MARK;

    @JsonCreator
    public static ErrorHandling create(String value) {
      // The value is upper-cased before valueOf, so "log", "Log" and "LOG" all give LOG. An
      // unknown name throws IllegalArgumentException, and a null argument throws
      // NullPointerException.
      return valueOf(value.toUpperCase());
    }

    @Override
    @JsonValue
    public String toString() {
      // The name is written back in lower case, so a value read as "fail" is written as "fail"
      // again.
      return name().toLowerCase();
    }
  }

  private final String type;
  private final String id;

  @Annotations.SchemaProperty(title = "Enabled", defaultValue = "true")
  private boolean enabled = true;

  @Annotations.SchemaProperty(title = "Supported media types", description = "Media types this stage parses, besides those of the parser")
  private List<String> mediaTypes = new ArrayList<>();

  @Annotations.SchemaProperty(title = "Ignored media types", description = "Media types this stage never parses")
  private List<String> ignoredMediaTypes = new ArrayList<>();

  @Annotations.SchemaProperty(title = "Inherit media types", description = "Also parse the media types the parser supports", defaultValue = "true")
  private boolean inheritMediaTypes = true;

  @Annotations.SchemaProperty(title = "Path patterns", description = "Resource names this stage parses whatever their media type")
  private List<ParserConfig.SyntaxAndPattern> pathPatterns = new ArrayList<>();

  @Annotations.SchemaProperty(title = "Error handling", description = "What to do when a stream fails to parse: ignore, log, fail or mark",
                              defaultValue = "log")
  private final ErrorHandling errorHandling;

  @Annotations.SchemaProperty(title = "Output field prefix", description = "Prefix for the names of the fields this stage produces")
  private String outputFieldPrefix;

  protected ParserStageConfig(String id, ErrorHandling errorHandling) {
    // The type is taken from the runtime class, so each subclass gets its own name without passing
    // it in.
    this.type = JsonConfig.getType(getClass());
    // A missing id becomes a random UUID, so reading the same id-less JSON twice yields two
    // configurations with different ids.
    this.id = id == null ? UUID.randomUUID().toString() : id;
    // A missing value falls back to LOG, matching the "log" default declared in the schema.
    this.errorHandling = errorHandling == null ? ErrorHandling.LOG : errorHandling;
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

  @JsonProperty("enabled")
  public boolean getEnabled() {
    return enabled;
  }

  @JsonProperty("enabled")
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  @JsonProperty("mediaTypes")
  public List<String> getMediaTypes() {
    return mediaTypes;
  }

  @JsonProperty("mediaTypes")
  public void setMediaTypes(List<String> mediaTypes) {
    // A null list from JSON becomes a fresh empty list; any other list is stored by reference, not
    // copied, and the same rule applies to the ignored types and path patterns.
    this.mediaTypes = mediaTypes == null ? new ArrayList<>() : mediaTypes;
  }

  @JsonProperty("ignoredMediaTypes")
  public List<String> getIgnoredMediaTypes() {
    return ignoredMediaTypes;
  }

  @JsonProperty("ignoredMediaTypes")
  public void setIgnoredMediaTypes(List<String> ignoredMediaTypes) {
    this.ignoredMediaTypes = ignoredMediaTypes == null ? new ArrayList<>() : ignoredMediaTypes;
  }

  @JsonProperty("inheritMediaTypes")
  public boolean isInheritMediaTypes() {
    return inheritMediaTypes;
  }

  @JsonProperty("inheritMediaTypes")
  public void setInheritMediaTypes(boolean inheritMediaTypes) {
    this.inheritMediaTypes = inheritMediaTypes;
  }

  @JsonProperty("pathPatterns")
  public List<ParserConfig.SyntaxAndPattern> getPathPatterns() {
    return pathPatterns;
  }

  @JsonProperty("pathPatterns")
  public void setPathPatterns(List<ParserConfig.SyntaxAndPattern> pathPatterns) {
    this.pathPatterns = pathPatterns == null ? new ArrayList<>() : pathPatterns;
  }

  @JsonProperty("errorHandling")
  public ErrorHandling getErrorHandling() {
    return errorHandling;
  }

  @JsonProperty("outputFieldPrefix")
  public String getOutputFieldPrefix() {
    return outputFieldPrefix;
  }

  @JsonProperty("outputFieldPrefix")
  public void setOutputFieldPrefix(String outputFieldPrefix) {
    this.outputFieldPrefix = outputFieldPrefix;
  }
}
