/*
 * Carries the settings of the delimited-text parser stage as an immutable object that Jackson
 * builds through the annotated constructor and writes back through the annotated getters. The
 * constructor gives each absent Boolean, Integer, list or enum a fixed default. The format
 * characters (delimiter, line separator, quote, escape, comment) and the null, empty and fill
 * values stay null when absent. Charset, byte order mark and error handling go to the text parser
 * base, which sets their defaults.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

/**
 * Format characters left empty are resolved by the parser from the media type or by auto-detection.
 */
@JsonTypeName(CsvParserStageConfig.TYPE)
@Annotations.Schema(type = CsvParserStageConfig.TYPE, title = "CSV", description = "Parse delimited text (CSV, TSV), one document per row")
public class CsvParserStageConfig extends AbstractTextParserStageConfig {

  public static final String TYPE = "csv";

  /**
   * Comments are dropped, added to the document of the next row, or emitted as documents of their own.
   */
  public enum CsvCommentHandling { IGNORE, AS_FIELD, AS_DOCUMENT }

  /**
   * Rows with an unexpected number of columns are kept as they are, aligned to the expected number, or rejected.
   */
  public enum CsvColumnHandling { DEFAULT, ALIGN, ERROR }

  @Annotations.SchemaProperty(title = "Auto-detect the format", defaultValue = "false")
  private final boolean autoDetect;

  /**
   * Stored as given, escape sequences such as \t included; this class does no unescaping.
   */
  @Annotations.SchemaProperty(title = "Field delimiter", description = "May be escaped, e.g. \\t")
  private final String delimiter;

  @Annotations.SchemaProperty(title = "Line separator", description = "May be escaped, e.g. \\r\\n")
  private final String lineSeparator;

  @Annotations.SchemaProperty(title = "Has a header row", defaultValue = "true")
  private final boolean hasHeaders;

  /**
   * Never null: the constructor puts an empty list here when the property is absent.
   */
  @Annotations.SchemaProperty(title = "Headers", description = "Field names of the columns; replace those of the header row")
  private final List<String> headers;

  @Annotations.SchemaProperty(title = "Quote character")
  private final String quote;

  @Annotations.SchemaProperty(title = "Quote escape character")
  private final String quoteEscape;

  @Annotations.SchemaProperty(title = "Comment character")
  private final String comment;

  /**
   * The null, empty and fill values get no constructor default, so their getters return null when
   * the JSON omits them.
   */
  @Annotations.SchemaProperty(title = "Null value", description = "Value of null columns")
  private final String nullValue;

  @Annotations.SchemaProperty(title = "Empty value", description = "Value of empty quoted columns")
  private final String emptyValue;

  @Annotations.SchemaProperty(title = "Fill value", description = "Value of the columns added when aligning a row")
  private final String fillValue;

  @Annotations.SchemaProperty(title = "Trim whitespace", defaultValue = "false")
  private final boolean trimWhitespace;

  @Annotations.SchemaProperty(title = "Skip empty lines", defaultValue = "true")
  private final boolean skipEmptyLines;

  @Annotations.SchemaProperty(title = "Include row number", defaultValue = "false")
  private final boolean includeRowNumber;

  @Annotations.SchemaProperty(title = "Comment handling", description = "IGNORE, AS_FIELD or AS_DOCUMENT", defaultValue = "ignore")
  private final CsvCommentHandling commentHandling;

  /**
   * Only a missing value takes the default for this and the two limits below; an explicit value,
   * zero or negative included, is stored unchanged.
   */
  @Annotations.SchemaProperty(title = "Maximum row length", defaultValue = "100000")
  private final int maxRowLength;

  @Annotations.SchemaProperty(title = "Maximum number of columns", defaultValue = "512")
  private final int maxNumColumns;

  @Annotations.SchemaProperty(title = "Maximum characters of a column", defaultValue = "100000")
  private final int maxColumnChars;

  /**
   * Going by its description, fillValue only comes into play for rows padded under ALIGN.
   */
  @Annotations.SchemaProperty(title = "Column handling", description = "DEFAULT, ALIGN or ERROR", defaultValue = "default")
  private final CsvColumnHandling columnHandling;

  /**
   * Jackson passes null for each property missing from the JSON. Wrapper types let the constructor
   * tell absence apart from false or zero and apply a default only for absence.
   */
  @JsonCreator
  public CsvParserStageConfig(@JsonProperty("id") String id,
                              @JsonProperty("charset") String charset,
                              @JsonProperty("ignoreBOM") Boolean ignoreBOM,
                              @JsonProperty("errorHandling") ErrorHandling errorHandling,
                              @JsonProperty("autoDetect") Boolean autoDetect,
                              @JsonProperty("delimiter") String delimiter,
                              @JsonProperty("lineSeparator") String lineSeparator,
                              @JsonProperty("hasHeaders") Boolean hasHeaders,
                              @JsonProperty("headers") List<String> headers,
                              @JsonProperty("quote") String quote,
                              @JsonProperty("quoteEscape") String quoteEscape,
                              @JsonProperty("comment") String comment,
                              @JsonProperty("nullValue") String nullValue,
                              @JsonProperty("emptyValue") String emptyValue,
                              @JsonProperty("fillValue") String fillValue,
                              @JsonProperty("trimWhitespace") Boolean trimWhitespace,
                              @JsonProperty("skipEmptyLines") Boolean skipEmptyLines,
                              @JsonProperty("includeRowNumber") Boolean includeRowNumber,
                              @JsonProperty("commentHandling") CsvCommentHandling commentHandling,
                              @JsonProperty("maxRowLength") Integer maxRowLength,
                              @JsonProperty("maxNumColumns") Integer maxNumColumns,
                              @JsonProperty("maxColumnChars") Integer maxColumnChars,
                              @JsonProperty("columnHandling") CsvColumnHandling columnHandling) {
    super(id, charset, ignoreBOM, errorHandling);
    // Flags use two patterns. "x != null && x" defaults to false (autoDetect, trimWhitespace,
    // includeRowNumber). "x == null || x" defaults to true (hasHeaders, skipEmptyLines). For
    // example, JSON without hasHeaders gives true, and hasHeaders false gives false.
    this.autoDetect = autoDetect != null && autoDetect;
    // Not defaulted, so a consumer can tell an unset character from a configured one by checking
    // for null.
    this.delimiter = delimiter;
    this.lineSeparator = lineSeparator;
    this.hasHeaders = hasHeaders == null || hasHeaders;
    // A supplied list is kept by reference, not copied, so later changes to it show through
    // getHeaders.
    this.headers = headers == null ? Collections.emptyList() : headers;
    this.quote = quote;
    this.quoteEscape = quoteEscape;
    this.comment = comment;
    this.nullValue = nullValue;
    this.emptyValue = emptyValue;
    this.fillValue = fillValue;
    this.trimWhitespace = trimWhitespace != null && trimWhitespace;
    this.skipEmptyLines = skipEmptyLines == null || skipEmptyLines;
    this.includeRowNumber = includeRowNumber != null && includeRowNumber;
    // Null falls back to IGNORE here and to DEFAULT for column handling, so neither enum getter
    // returns null.
    this.commentHandling = commentHandling == null ? CsvCommentHandling.IGNORE : commentHandling;
    // For example, a missing maxRowLength gives 100000, while maxRowLength 0 stays 0.
    this.maxRowLength = maxRowLength == null ? 100_000 : maxRowLength;
    this.maxNumColumns = maxNumColumns == null ? 512 : maxNumColumns;
    this.maxColumnChars = maxColumnChars == null ? 100_000 : maxColumnChars;
    this.columnHandling = columnHandling == null ? CsvColumnHandling.DEFAULT : columnHandling;
  }

  @JsonProperty("autoDetect")
  public boolean isAutoDetect() {
    return autoDetect;
  }

  @JsonProperty("delimiter")
  public String getDelimiter() {
    return delimiter;
  }

  @JsonProperty("lineSeparator")
  public String getLineSeparator() {
    return lineSeparator;
  }

  @JsonProperty("hasHeaders")
  public boolean isHasHeaders() {
    return hasHeaders;
  }

  @JsonProperty("headers")
  public List<String> getHeaders() {
    return headers;
  }

  @JsonProperty("quote")
  public String getQuote() {
    return quote;
  }

  @JsonProperty("quoteEscape")
  public String getQuoteEscape() {
    return quoteEscape;
  }

  @JsonProperty("comment")
  public String getComment() {
    return comment;
  }

  @JsonProperty("nullValue")
  public String getNullValue() {
    return nullValue;
  }

  @JsonProperty("emptyValue")
  public String getEmptyValue() {
    return emptyValue;
  }

  @JsonProperty("fillValue")
  public String getFillValue() {
    return fillValue;
  }

  @JsonProperty("trimWhitespace")
  public boolean isTrimWhitespace() {
    return trimWhitespace;
  }

  @JsonProperty("skipEmptyLines")
  public boolean isSkipEmptyLines() {
    return skipEmptyLines;
  }

  @JsonProperty("includeRowNumber")
  public boolean getIncludeRowNumber() {
    return includeRowNumber;
  }

  @JsonProperty("commentHandling")
  public CsvCommentHandling getCommentHandling() {
    return commentHandling;
  }

  @JsonProperty("maxRowLength")
  public int getMaxRowLength() {
    return maxRowLength;
  }

  @JsonProperty("maxNumColumns")
  public int getMaxNumColumns() {
    return maxNumColumns;
  }

  @JsonProperty("maxColumnChars")
  public int getMaxColumnChars() {
    return maxColumnChars;
  }

  @JsonProperty("columnHandling")
  public CsvColumnHandling getColumnHandling() {
    return columnHandling;
  }
}
