/*
 * Describes the settings of a parser stage: output size and parse time limits, which content types
 * to skip, and limits on nested or highly compressed input. Instances are built from JSON through
 * the annotated constructor and written back through annotated getters, and both sides use the
 * same key constants. The constructor is the only place defaults are applied: each missing
 * boolean, number or list arrives as null and is replaced by a fixed value. Several of those
 * values come from parsing the same default strings the schema annotations publish. After
 * construction only two flags can change, through setters that Jackson ignores.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.annotations.VisibleForTesting;
import com.ixsadex.apollo.parsing.TransportEncoding;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

/**
 * The type name 'tikafork' identifies this subtype to Jackson, and the same constant labels the
 * schema, so changing TYPE renames both at once.
 */
@JsonTypeName(TikaForkParserStageConfig.TYPE)
@Annotations.Schema(type = TikaForkParserStageConfig.TYPE, title = "Forked Apache Tika", description = "A simplified Apache Tika parser more geared" +
                                                                                                " towards an Enterprise Search crawl where all documents" +
                                                                                                " are parsed in a forked Java Virtual Machine." +
                                                                                                " If memory issues occur during the parse, such as an" +
                                                                                                " Out Of Memory condition, the connector job will be unaffected.")
public class TikaForkParserStageConfig extends ParserStageConfig {

  public static final String TYPE = "tikafork";

  /**
   * Public, unlike most keys here, so code outside this class can refer to this setting by name;
   * it is also the JSON key the constructor and getter use.
   */
  public static final String EXTRACT_HTML_LINKS = "extractHtmlLinks";

  private static final String MAX_BYTES_RETURNED = "maxBytesReturned";
  /**
   * Kept as a String because an annotation defaultValue must be a constant string; the constructor
   * parses this same text, so 100000000 bytes (about 100 MB) is both the published and the applied
   * default.
   */
  private static final String MAX_BYTES_RETURNED_DEFAULT_VALUE = "100000000";

  private static final String PARSE_TIMEOUT_MS = "parseTimeoutMs";
  /**
   * 60000 ms is one minute, parsed by the constructor whenever no timeout is supplied.
   */
  private static final String PARSE_TIMEOUT_MS_DEFAULT_VALUE = "60000";

  private static final String INCLUDE_IMAGES = "includeImages";
  private static final String ADD_FAILED_DOCS = "addFailedDocs";
  private static final String CONTENT_ENCODING = "contentEncoding";

  private static final String EXCLUDE_CONTENT_TYPES = "excludeContentTypes";

  public static final String ZIP_BOMB_COMPRESSION_RATIO = "zipBombCompressionRatio";
  /**
   * Per the schema text, a ratio of 200 allows up to 200 output bytes per input byte, so a
   * 1,000-byte input may yield up to 200,000 bytes.
   */
  public static final String ZIP_BOMB_COMPRESSION_RATIO_DEFAULT_VALUE = "200";

  public static final String ZIP_BOMB_MAX_DEPTH = "zipBombMaxDepth";
  public static final String ZIP_BOMB_MAX_DEPTH_DEFAULT_VALUE = "200";

  public static final String ZIP_BOMB_MAX_PACKAGE_ENTRY_DEPTH = "zipBombMaxPackageEntryDepth";
  public static final String ZIP_BOMB_MAX_PACKAGE_ENTRY_DEPTH_DEFAULT_VALUE = "20";

  @Annotations.SchemaProperty(title = "Include images", name = INCLUDE_IMAGES, defaultValue = "false")
  private boolean includeImages;

  @Annotations.SchemaProperty(title = "Add failed documents", name = ADD_FAILED_DOCS, defaultValue = "false")
  private boolean addFailedDocs;

  /**
   * Stored exactly as passed in, so it is null whenever the JSON omits it; readers of
   * getContentEncoding must handle null.
   */
  @Annotations.SchemaProperty(title = "Content transport encoding of the content (per RFC1341)", name = CONTENT_ENCODING, defaultValue = "binary")
  private TransportEncoding contentEncoding;

  @Annotations.SchemaProperty(title = "Extract XHTML links", name = EXTRACT_HTML_LINKS,
                              description = "Collect links explicitly declared in document structure (e.g. using HTML tags, bookmarks, etc)",
                              defaultValue = "true")
  private boolean extractHtmlLinks;

  @Annotations.SchemaProperty(title = "Max bytes returned", name = MAX_BYTES_RETURNED,
                              description = "Sets the maximum amount of bytes that can be returned from the parser.",
                              defaultValue = MAX_BYTES_RETURNED_DEFAULT_VALUE)
  private long maxBytesReturned;

  @Annotations.SchemaProperty(title = "Parse timeout (ms)", name = PARSE_TIMEOUT_MS,
                              description = "The maximum amount of time in milliseconds that a single parse can take.",
                              defaultValue = PARSE_TIMEOUT_MS_DEFAULT_VALUE)
  private long parseTimeoutMs;

  /**
   * Never null after construction: an absent list becomes an immutable empty list, and a supplied
   * list is kept by reference rather than copied.
   */
  @Annotations.SchemaProperty(title = "Content types to exclude", name = EXCLUDE_CONTENT_TYPES,
                              description = "List of content types to exclude from parsing")
  @Annotations.StringProperty(minLength = 1)
  private List<String> excludeContentTypes;

  @Annotations.SchemaProperty(title = "Maximum input-to-output byte ratio",
                              name = ZIP_BOMB_COMPRESSION_RATIO,
                              description = "Maximum number of output bytes fusion will generate per input byte. If you are indexing highly compressed files, you may increase this value to avoid triggering 'Zip Bomb' detection",
                              defaultValue = ZIP_BOMB_COMPRESSION_RATIO_DEFAULT_VALUE)
  private long zipBombCompressionRatio;

  @Annotations.SchemaProperty(title = "Maximum nesting depth",
                              name = ZIP_BOMB_MAX_DEPTH,
                              description = "Returns the maximum XML element nesting level. If you are indexing highly nested files, you may increase this value to avoid triggering 'Zip Bomb' detection",
                              defaultValue = ZIP_BOMB_MAX_DEPTH_DEFAULT_VALUE)
  private long zipBombMaxDepth;

  @Annotations.SchemaProperty(title = "Maximum package entry depth",
                              name = ZIP_BOMB_MAX_PACKAGE_ENTRY_DEPTH,
                              description = "Sets the maximum package entry nesting level. If you are indexing highly nested files, you may increase this value to avoid triggering 'Zip Bomb' detection",
                              defaultValue = ZIP_BOMB_MAX_PACKAGE_ENTRY_DEPTH_DEFAULT_VALUE)
  private long zipBombMaxPackageEntryDepth;

  /**
   * Jackson builds instances only through this creator. The parameters are boxed so that a missing
   * key arrives as null and can be told apart from an explicit false or 0. For example, {"id":"a"}
   * yields includeImages false, addFailedDocs false, extractHtmlLinks true, maxBytesReturned
   * 100000000, parseTimeoutMs 60000 and zip-bomb limits of 200, 200 and 20.
   */
  @JsonCreator
  public TikaForkParserStageConfig(@JsonProperty("id") String id,
                                   @JsonProperty(INCLUDE_IMAGES) Boolean includeImages,
                                   @JsonProperty(ADD_FAILED_DOCS) Boolean addFailedDocs,
                                   @JsonProperty(CONTENT_ENCODING) TransportEncoding contentEncoding,
                                   @JsonProperty(EXTRACT_HTML_LINKS) Boolean extractHtmlLinks,
                                   @JsonProperty(MAX_BYTES_RETURNED) Long maxBytesReturned,
                                   @JsonProperty(PARSE_TIMEOUT_MS) Long parseTimeoutMs,
                                   @JsonProperty(EXCLUDE_CONTENT_TYPES) List<String> excludeContentTypes,
                                   @JsonProperty(ZIP_BOMB_COMPRESSION_RATIO) Long zipBombCompressionRatio,
                                   @JsonProperty(ZIP_BOMB_MAX_DEPTH) Long zipBombMaxDepth,
                                   @JsonProperty(ZIP_BOMB_MAX_PACKAGE_ENTRY_DEPTH) Long zipBombMaxPackageEntryDepth,
                                   @JsonProperty("errorHandling") ParserStageConfig.ErrorHandling errorHandling) {
    // The id and error handling go to the parent unchanged; this class keeps no copy of either.
    super(id, errorHandling);

    this.includeImages = includeImages == null ? false : includeImages;
    this.addFailedDocs = addFailedDocs == null ? false : addFailedDocs;
    this.contentEncoding = contentEncoding;
    // Link extraction is the only flag here that defaults to true, matching its schema default.
    this.extractHtmlLinks = extractHtmlLinks == null ? true: extractHtmlLinks;
    this.excludeContentTypes = excludeContentTypes == null ? Collections.emptyList(): excludeContentTypes;
    // Parsing the shared default strings keeps these values equal to what the schema publishes. A
    // default string that is not numeric would throw NumberFormatException on every construction
    // that omits the value.
    this.zipBombCompressionRatio = zipBombCompressionRatio == null ? Long.parseLong(ZIP_BOMB_COMPRESSION_RATIO_DEFAULT_VALUE) : zipBombCompressionRatio;
    this.zipBombMaxDepth = zipBombMaxDepth == null ? Long.parseLong(ZIP_BOMB_MAX_DEPTH_DEFAULT_VALUE) : zipBombMaxDepth;
    this.zipBombMaxPackageEntryDepth = zipBombMaxPackageEntryDepth == null ?
            Long.parseLong(ZIP_BOMB_MAX_PACKAGE_ENTRY_DEPTH_DEFAULT_VALUE) : zipBombMaxPackageEntryDepth;
    // Supplied numbers are taken as they are, with no range check, so 0 or negative values pass
    // through unchanged.
    this.maxBytesReturned = maxBytesReturned == null ? Long.parseLong(MAX_BYTES_RETURNED_DEFAULT_VALUE) : maxBytesReturned;
    this.parseTimeoutMs = parseTimeoutMs == null ? Long.parseLong(PARSE_TIMEOUT_MS_DEFAULT_VALUE) : parseTimeoutMs;
  }

  /**
   * Each annotated getter writes the same key the constructor reads, so a serialized config
   * deserializes back to the same settings for the fields of this class.
   */
  @JsonProperty(INCLUDE_IMAGES)
  public boolean isIncludeImages() {
    return includeImages;
  }

  /**
   * Hidden from Jackson, so JSON sets this only through the constructor; tests can change it after
   * construction, which makes the object mutable.
   */
  @JsonIgnore
  @VisibleForTesting
  public void setIncludeImages(boolean includeImages) {
    this.includeImages = includeImages;
  }

  @JsonProperty(ADD_FAILED_DOCS)
  public boolean isAddFailedDocs() {
    return addFailedDocs;
  }

  /**
   * Follows the same pattern as setIncludeImages: Jackson ignores it, and it overwrites the stored
   * flag directly.
   */
  @JsonIgnore
  @VisibleForTesting
  public void setAddFailedDocs(boolean addFailedDocs) {
    this.addFailedDocs = addFailedDocs;
  }

  @JsonProperty(CONTENT_ENCODING)
  public TransportEncoding getContentEncoding() {
    return contentEncoding;
  }

  @JsonProperty(EXTRACT_HTML_LINKS)
  public boolean isExtractHtmlLinks() {
    return extractHtmlLinks;
  }

  /**
   * Returns the stored list itself. When the list was defaulted it is immutable, and any add or
   * remove throws UnsupportedOperationException.
   */
  @JsonProperty(EXCLUDE_CONTENT_TYPES)
  public List<String> getExcludeContentTypes() {
    return excludeContentTypes;
  }

  @JsonProperty(ZIP_BOMB_COMPRESSION_RATIO)
  public long getZipBombCompressionRatio() {
    return zipBombCompressionRatio;
  }

  @JsonProperty(ZIP_BOMB_MAX_DEPTH)
  public long getZipBombMaxDepth() {
    return zipBombMaxDepth;
  }

  @JsonProperty(ZIP_BOMB_MAX_PACKAGE_ENTRY_DEPTH)
  public long getZipBombMaxPackageEntryDepth() {
    return zipBombMaxPackageEntryDepth;
  }

  /**
   * Returns a primitive, so after construction callers always get either a number or the parsed
   * default, never null.
   */
  @JsonProperty(MAX_BYTES_RETURNED)
  public long getMaxBytesReturned() {
    return maxBytesReturned;
  }

  @JsonProperty(PARSE_TIMEOUT_MS)
  public long getParseTimeoutMs() {
    return parseTimeoutMs;
  }

  /**
   * Lists every setting held by this class, but not the id or error handling kept by the parent.
   */
  @Override
  public String toString() {
    return "TikaForkParserStageConfig{" +
            "includeImages=" + includeImages +
            ", addFailedDocs=" + addFailedDocs +
            ", contentEncoding=" + contentEncoding +
            ", extractHtmlLinks=" + extractHtmlLinks +
            ", maxBytesReturned=" + maxBytesReturned +
            ", parseTimeoutMs=" + parseTimeoutMs +
            ", excludeContentTypes=" + excludeContentTypes +
            ", zipBombCompressionRatio=" + zipBombCompressionRatio +
            ", zipBombMaxDepth=" + zipBombMaxDepth +
            ", zipBombMaxPackageEntryDepth=" + zipBombMaxPackageEntryDepth +
            '}';
  }
}
