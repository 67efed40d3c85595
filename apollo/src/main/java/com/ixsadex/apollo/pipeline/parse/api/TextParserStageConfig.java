/*
 * Configuration of the plain text parser stage, type "text", which adds output, line splitting,
 * comment and length settings to those held by AbstractTextParserStageConfig. The id, charset, BOM
 * flag and error handling go to the superclass constructor. Every setting here is fixed in the
 * constructor, where each property missing from the JSON is replaced by its default, and is
 * exposed read-only through a getter with the same JSON name.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.schema.Annotations;

@JsonTypeName(TextParserStageConfig.TYPE)
@Annotations.Schema(type = TextParserStageConfig.TYPE, title = "Text", description = "Parse plain text, as one document or one document per line")
public class TextParserStageConfig extends AbstractTextParserStageConfig {

  public static final String TYPE = "text";

  /**
   * Comment lines are kept as text, skipped, or collected into the comment field.
   */
  public enum CommentHandling { AS_TEXT, IGNORE, AS_FIELD }

  @Annotations.SchemaProperty(title = "Output field", defaultValue = "body")
  private final String outputField;

  @Annotations.SchemaProperty(title = "Split lines", description = "Emit each line as a document", defaultValue = "false")
  private final boolean splitLines;

  @Annotations.SchemaProperty(title = "Header lines to skip", defaultValue = "0")
  private final int skipHeaderLines;

  @Annotations.SchemaProperty(title = "Skip empty lines", defaultValue = "false")
  private final boolean skipEmptyLines;

  @Annotations.SchemaProperty(title = "Trim whitespace", defaultValue = "false")
  private final boolean trimWhitespace;

  @Annotations.SchemaProperty(title = "Comment prefix", defaultValue = "#")
  private final String comment;

  @Annotations.SchemaProperty(title = "Comment handling", description = "as_text, ignore or as_field", defaultValue = "as_text")
  private final CommentHandling commentHandling;

  @Annotations.SchemaProperty(title = "Comment field", defaultValue = "comment")
  private final String commentField;

  @Annotations.SchemaProperty(title = "Maximum length", description = "Maximum number of characters of a document", defaultValue = "10000000")
  private final int maxLength;

  @Annotations.SchemaProperty(title = "Maximum line length", description = "Longer lines are truncated", defaultValue = "1000000")
  private final int maxLineLength;

  @JsonCreator
  public TextParserStageConfig(@JsonProperty("id") String id,
                               @JsonProperty("charset") String charset,
                               @JsonProperty("ignoreBOM") Boolean ignoreBOM,
                               @JsonProperty("errorHandling") ErrorHandling errorHandling,
                               @JsonProperty("outputField") String outputField,
                               @JsonProperty("splitLines") Boolean splitLines,
                               @JsonProperty("skipHeaderLines") Integer skipHeaderLines,
                               @JsonProperty("skipEmptyLines") Boolean skipEmptyLines,
                               @JsonProperty("trimWhitespace") Boolean trimWhitespace,
                               @JsonProperty("comment") String comment,
                               @JsonProperty("commentHandling") CommentHandling commentHandling,
                               @JsonProperty("commentField") String commentField,
                               @JsonProperty("maxLength") Integer maxLength,
                               @JsonProperty("maxLineLength") Integer maxLineLength) {
    super(id, charset, ignoreBOM, errorHandling);
    // A null output field becomes "body", but an empty string is kept as given, unlike the comment
    // prefix below.
    this.outputField = outputField == null ? "body" : outputField;
    // These flags default to false: only an explicit true turns on line splitting, empty-line
    // skipping or trimming, the reverse of the Solr update stage's flags.
    this.splitLines = splitLines != null && splitLines;
    // A missing count becomes 0. Any given value, including a negative one, is stored without a
    // range check here.
    this.skipHeaderLines = skipHeaderLines == null ? 0 : skipHeaderLines;
    this.skipEmptyLines = skipEmptyLines != null && skipEmptyLines;
    this.trimWhitespace = trimWhitespace != null && trimWhitespace;
    // An empty prefix is treated like a missing one, so the stored prefix is never empty: null and
    // "" both give "#", while "//" is kept.
    this.comment = comment == null || comment.isEmpty() ? "#" : comment;
    // Missing handling falls back to AS_TEXT, and a missing comment field name falls back to
    // "comment" on the next line.
    this.commentHandling = commentHandling == null ? CommentHandling.AS_TEXT : commentHandling;
    this.commentField = commentField == null ? "comment" : commentField;
    // A null maxLength gives 10,000,000 characters and a null maxLineLength gives 1,000,000,
    // matching the schema defaults. Explicit values, zero and negatives included, are kept
    // unchanged.
    this.maxLength = maxLength == null ? 10_000_000 : maxLength;
    this.maxLineLength = maxLineLength == null ? 1_000_000 : maxLineLength;
  }

  @JsonProperty("outputField")
  public String getOutputField() {
    return outputField;
  }

  @JsonProperty("splitLines")
  public boolean getSplitLines() {
    return splitLines;
  }

  @JsonProperty("skipHeaderLines")
  public int getSkipHeaderLines() {
    return skipHeaderLines;
  }

  @JsonProperty("skipEmptyLines")
  public boolean getSkipEmptyLines() {
    return skipEmptyLines;
  }

  @JsonProperty("trimWhitespace")
  public boolean getTrimWhitespace() {
    return trimWhitespace;
  }

  @JsonProperty("comment")
  public String getComment() {
    return comment;
  }

  @JsonProperty("commentHandling")
  public CommentHandling getCommentHandling() {
    return commentHandling;
  }

  @JsonProperty("commentField")
  public String getCommentField() {
    return commentField;
  }

  @JsonProperty("maxLength")
  public int getMaxLength() {
    return maxLength;
  }

  @JsonProperty("maxLineLength")
  public int getMaxLineLength() {
    return maxLineLength;
  }
}
