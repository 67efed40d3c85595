/*
 * Represents a stored parser as an Entity identified by id, which Jackson builds from the
 * annotated constructor and writes back through the getters. It keeps the parser stage configs in
 * the order they are tried, plus the parse options: nesting depth, field length, two media type
 * detection switches and the id field. Absent stages become an empty list, and an absent depth
 * falls back to ParserContext.MAX_DEFAULT_PARSER_DEPTH. The other options are nullable and stored
 * unchanged, so their getters can return null. SyntaxAndPattern is the pattern type that
 * Parser.getDefaultPathPatterns returns.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

/**
 * A stored parser: the parser stages tried in order on each stream, and the settings of the parse.
 */
public class ParserConfig implements Entity {

  @Annotations.SchemaProperty(title = "Parser ID", required = true)
  private final String id;

  @Annotations.SchemaProperty(title = "Parser stages", description = "The stages tried in order; the first that accepts a stream parses it")
  private final List<ParserStageConfig> parserStages;

  @Annotations.SchemaProperty(title = "Maximum parser depth", description = "How deep nested content (e.g. archives in archives) is parsed",
                              defaultValue = "16")
  private final int maxParserDepth;

  /**
   * A nullable Integer with no constructor default, so getMaxFieldLength returns null when the
   * JSON leaves it out.
   */
  @Annotations.SchemaProperty(title = "Maximum field length", description = "Longer field values are truncated; unset or negative for no limit")
  private final Integer maxFieldLength;

  /**
   * This switch and the next are nullable Booleans stored unchanged; the constructor applies no
   * default, so their getters return null when the JSON omits them.
   */
  @Annotations.SchemaProperty(title = "Enable automatic media type detection", defaultValue = "true")
  private final Boolean enableMediaTypeDetection;

  @Annotations.SchemaProperty(title = "Detect media type based on file extension", defaultValue = "true")
  private final Boolean detectMediaTypeBasedOnExtension;

  @Annotations.SchemaProperty(title = "ID field", description = "Field whose value becomes the id of the parsed documents")
  private final String idField;

  @JsonCreator
  public ParserConfig(@JsonProperty("id") String id,
                      @JsonProperty("parserStages") List<ParserStageConfig> parserStages,
                      @JsonProperty("maxParserDepth") Integer maxParserDepth,
                      @JsonProperty("maxFieldLength") Integer maxFieldLength,
                      @JsonProperty("enableMediaTypeDetection") Boolean enableMediaTypeDetection,
                      @JsonProperty("detectMediaTypeBasedOnExtension") Boolean detectMediaTypeBasedOnExtension,
                      @JsonProperty("idField") String idField) {
    this.id = id;
    this.parserStages = parserStages == null ? Collections.emptyList() : parserStages;
    // Only null takes the ParserContext constant; a given value, zero or negative included, is
    // kept as is.
    this.maxParserDepth = maxParserDepth == null ? ParserContext.MAX_DEFAULT_PARSER_DEPTH : maxParserDepth;
    this.maxFieldLength = maxFieldLength;
    this.enableMediaTypeDetection = enableMediaTypeDetection;
    this.detectMediaTypeBasedOnExtension = detectMediaTypeBasedOnExtension;
    this.idField = idField;
  }

  @Override
  @JsonProperty("id")
  public String getId() {
    return id;
  }

  @JsonProperty("parserStages")
  public List<ParserStageConfig> getParserStages() {
    return parserStages;
  }

  @JsonProperty("maxParserDepth")
  public int getMaxParserDepth() {
    return maxParserDepth;
  }

  @JsonProperty("maxFieldLength")
  public Integer getMaxFieldLength() {
    return maxFieldLength;
  }

  @JsonProperty("enableMediaTypeDetection")
  public Boolean isEnableMediaTypeDetection() {
    return enableMediaTypeDetection;
  }

  @JsonProperty("detectMediaTypeBasedOnExtension")
  public Boolean isDetectMediaTypeBasedOnExtension() {
    return detectMediaTypeBasedOnExtension;
  }

  @JsonProperty("idField")
  public String getIdField() {
    return idField;
  }

  @Override
  public String toString() {
    // The stage list is rendered through each element's toString, and a null id or idField prints
    // as 'null' inside the quotes.
    return "ParserConfig{id='" + id + "', parserStages=" + parserStages + ", maxParserDepth=" + maxParserDepth +
           ", maxFieldLength=" + maxFieldLength + ", enableMediaTypeDetection=" + enableMediaTypeDetection +
           ", detectMediaTypeBasedOnExtension=" + detectMediaTypeBasedOnExtension + ", idField='" + idField + "'}";
  }

  /**
   * A resource name pattern in the syntax of {@link java.nio.file.FileSystem#getPathMatcher}
   */
  public static class SyntaxAndPattern {
    /**
     * The two syntaxes FileSystem.getPathMatcher names, glob and regex, written as enum constants.
     */
    public enum Syntax { GLOB, REGEX }

    private final Syntax syntax;
    private final String pattern;

    @JsonCreator
    public SyntaxAndPattern(@JsonProperty("syntax") Syntax syntax, @JsonProperty("pattern") String pattern) {
      this.syntax = syntax;
      this.pattern = pattern;
    }

    @JsonProperty("syntax")
    public Syntax getSyntax() {
      return syntax;
    }

    @JsonProperty("pattern")
    public String getPattern() {
      return pattern;
    }

    @Override
    public String toString() {
      // For example, GLOB with "*.csv" gives "GLOB:*.csv", the syntax:pattern shape that
      // FileSystem.getPathMatcher takes as its argument.
      return syntax + ":" + pattern;
    }
  }
}
