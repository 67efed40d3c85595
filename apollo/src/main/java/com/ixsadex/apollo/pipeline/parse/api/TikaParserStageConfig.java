/*
 * Describes the settings of a document parser stage: which outputs to produce (images, raw bytes,
 * XML, links), which content types to skip, and limits on nested or highly compressed input.
 * Instances come from JSON through the annotated constructor, which replaces each missing value
 * with a default, and are written back through annotated getters that use the same key constants.
 * The zip-bomb and original-content defaults are string constants shared by the schema annotations
 * and the constructor, so the published and applied defaults stay aligned. Only three flags can
 * change after construction, through setters that Jackson ignores and that are marked for testing.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.parsing.TransportEncoding;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

/**
 * StageConfig for using the Tika parsing stages.
 */
@JsonTypeName(TikaParserStageConfig.TYPE)
@Annotations.Schema(type = TikaParserStageConfig.TYPE, title = "Apache Tika", description = "Parse Office documents (ppt/docx/pdf), " +
                                                                                                          "HTML files, images (jpeg/tiff), and more. " +
                                                                                                          "See \"Supported Formats\" at https://tika.apache.org/ for a full list")
public class TikaParserStageConfig extends ParserStageConfig {

  /**
   * The type name 'tika' identifies this subtype to Jackson and also labels the schema, so one
   * constant drives both.
   */
  public static final String TYPE = "tika";

  /**
   * The two link keys are public so code outside this class can refer to these settings by name.
   */
  public static final String EXTRACT_HTML_LINKS = "extractHtmlLinks";
  public static final String EXTRACT_OTHER_LINKS = "extractOtherLinks";

  private static final String INCLUDE_IMAGES = "includeImages";
  private static final String FLATTEN_COMPOUND = "flattenCompound";
  private static final String ADD_FAILED_DOCS = "addFailedDocs";
  private static final String ADD_ORIGINAL_CONTENT = "addOriginalContent";
  /**
   * The constructor reads this with Boolean.parseBoolean, so it must stay "true" or "false"; any
   * other text would silently become false.
   */
  private static final String ADD_ORIGINAL_CONTENT_DEFAULT_VALUE = "false";
  private static final String CONTENT_ENCODING = "contentEncoding";
  private static final String DEFAULT_CONTENT_FIELD = "_raw_content_";
  private static final String RETURN_XML = "returnXml";
  private static final String KEEP_ORIGINAL_STRUCTURE = "keepOriginalStructure";
  private static final String INCLUDE_CONTENT_TYPES = "includeContentTypes";

  private static final String EXCLUDE_CONTENT_TYPES = "excludeContentTypes";

  private static final String ZIP_BOMB_COMPRESSION_RATIO = "zipBombCompressionRatio";
  /**
   * These are the same limits and defaults as in the forked config, but here the keys are private.
   */
  private static final String ZIP_BOMB_COMPRESSION_RATIO_DEFAULT_VALUE = "200";

  private static final String ZIP_BOMB_MAX_DEPTH = "zipBombMaxDepth";
  private static final String ZIP_BOMB_MAX_DEPTH_DEFAULT_VALUE = "200";

  private static final String ZIP_BOMB_MAX_PACKAGE_ENTRY_DEPTH = "zipBombMaxPackageEntryDepth";
  private static final String ZIP_BOMB_MAX_PACKAGE_ENTRY_DEPTH_DEFAULT_VALUE = "20";

  @Annotations.SchemaProperty(title = "Include images", name = INCLUDE_IMAGES, defaultValue = "false")
  private boolean includeImages;

  @Annotations.SchemaProperty(title = "Flatten compound documents", name = FLATTEN_COMPOUND, defaultValue = "false")
  private boolean flattenCompound;

  @Annotations.SchemaProperty(title = "Add failed documents", name = ADD_FAILED_DOCS, defaultValue = "false")
  private boolean addFailedDocs;

  /**
   * This flag has no setter, so only the constructor can set it.
   */
  @Annotations.SchemaProperty(title = "Add original document content (raw bytes)", name = ADD_ORIGINAL_CONTENT, defaultValue = "false")
  private boolean addOriginalContent;

  /**
   * Stored exactly as passed in, so it is null when the JSON omits it; callers of
   * getContentEncoding must handle null.
   */
  @Annotations.SchemaProperty(title = "Content transport encoding of the content (per RFC1341)", name = CONTENT_ENCODING, defaultValue = "binary")
  private TransportEncoding contentEncoding;

  @Annotations.SchemaProperty(title = "Return parsed content as XML", name = RETURN_XML, defaultValue = "false")
  private boolean returnXml;

  /**
   * Stored independently of returnXml. The constructor does not tie the two together, so true here
   * with returnXml false is accepted as it stands.
   */
  @Annotations.SchemaProperty(title = "Return original XML and HTML instead of Tika XML output (only applies if 'Return parsed content as XML is true')",
                              name = KEEP_ORIGINAL_STRUCTURE, defaultValue = "false")
  private boolean keepOriginalStructure;

  @Annotations.SchemaProperty(title = "Extract XHTML links", name = EXTRACT_HTML_LINKS,
                              description = "Collect links explicitly declared in document structure (e.g. using HTML tags, bookmarks, etc)",
                              defaultValue = "true")
  private boolean extractHtmlLinks;

  /**
   * Defaults to false, while the XHTML link extraction above defaults to true, so absent JSON
   * turns on only the structural link collection.
   */
  @Annotations.SchemaProperty(title = "Extract other links", name = EXTRACT_OTHER_LINKS,
                              description = "Use regex-based heuristic extractor to collect likely links from plain text content in all fields.",
                              defaultValue = "false")
  private boolean extractOtherLinks;

  /**
   * Never null after construction: when absent it becomes an immutable empty list; when supplied,
   * the caller's list is stored by reference.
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

  private static final ObjectMapper mapper = ObjectMapperFactory.create();

  /**
   * Jackson builds instances only through this creator. The parameters are boxed so that a missing
   * key arrives as null instead of false or 0. For example, {"id":"b","returnXml":true} yields
   * returnXml true, extractHtmlLinks true, every other flag false, an empty exclude list and
   * zip-bomb limits of 200, 200 and 20.
   */
  @JsonCreator
  public TikaParserStageConfig(@JsonProperty("id") String id,
                               @JsonProperty(INCLUDE_IMAGES) Boolean includeImages,
                               @JsonProperty(FLATTEN_COMPOUND) Boolean flattenCompound,
                               @JsonProperty(ADD_FAILED_DOCS) Boolean addFailedDocs,
                               @JsonProperty(ADD_ORIGINAL_CONTENT) Boolean addOriginalContent,
                               @JsonProperty(CONTENT_ENCODING) TransportEncoding contentEncoding,
                               @JsonProperty(RETURN_XML) Boolean returnXml,
                               @JsonProperty(KEEP_ORIGINAL_STRUCTURE) Boolean keepOriginalStructure,
                               @JsonProperty(EXTRACT_HTML_LINKS) Boolean extractHtmlLinks,
                               @JsonProperty(EXTRACT_OTHER_LINKS) Boolean extractOtherLinks,
                               @JsonProperty(EXCLUDE_CONTENT_TYPES) List<String> excludeContentTypes,
                               @JsonProperty(ZIP_BOMB_COMPRESSION_RATIO) Long zipBombCompressionRatio,
                               @JsonProperty(ZIP_BOMB_MAX_DEPTH) Long zipBombMaxDepth,
                               @JsonProperty(ZIP_BOMB_MAX_PACKAGE_ENTRY_DEPTH) Long zipBombMaxPackageEntryDepth,
                               @JsonProperty("errorHandling") ParserStageConfig.ErrorHandling errorHandling) {
    // The id and error handling are handed to the parent unchanged; this class stores neither.
    super(id, errorHandling);

    this.includeImages = includeImages == null ? false : includeImages;
    this.flattenCompound = flattenCompound == null ? false : flattenCompound;
    this.addFailedDocs = addFailedDocs == null ? false : addFailedDocs;
    // The default comes from the shared string constant rather than a literal, so the schema
    // default and this fallback cannot drift apart.
    this.addOriginalContent = addOriginalContent == null ? Boolean.parseBoolean(ADD_ORIGINAL_CONTENT_DEFAULT_VALUE) : addOriginalContent;
    this.contentEncoding = contentEncoding;
    this.returnXml = returnXml == null ? false : returnXml;
    this.keepOriginalStructure = keepOriginalStructure == null ? false : keepOriginalStructure;
    // This is the only flag that falls back to true.
    this.extractHtmlLinks = extractHtmlLinks == null ? true : extractHtmlLinks;
    this.extractOtherLinks = extractOtherLinks == null ? false : extractOtherLinks;
    this.excludeContentTypes = excludeContentTypes == null ? Collections.emptyList(): excludeContentTypes;
    // Parsing the same strings the schema publishes keeps these numbers aligned with it. Supplied
    // values are not range-checked, so 0 or negatives are kept.
    this.zipBombCompressionRatio = zipBombCompressionRatio == null ? Long.parseLong(ZIP_BOMB_COMPRESSION_RATIO_DEFAULT_VALUE) : zipBombCompressionRatio;
    this.zipBombMaxDepth = zipBombMaxDepth == null ? Long.parseLong(ZIP_BOMB_MAX_DEPTH_DEFAULT_VALUE) : zipBombMaxDepth;
    this.zipBombMaxPackageEntryDepth = zipBombMaxPackageEntryDepth == null ?
            Long.parseLong(ZIP_BOMB_MAX_PACKAGE_ENTRY_DEPTH_DEFAULT_VALUE) : zipBombMaxPackageEntryDepth;
  }

  /**
   * Each annotated getter writes the key the constructor reads, so serializing and then
   * deserializing restores these settings.
   */
  @JsonProperty(INCLUDE_IMAGES)
  public boolean isIncludeImages() {
    return includeImages;
  }

  /**
   * Hidden from Jackson so JSON cannot reach it; tests use it to change the flag after
   * construction.
   */
  @JsonIgnore
  @VisibleForTesting
  public void setIncludeImages(boolean includeImages) {
    this.includeImages = includeImages;
  }

  @JsonProperty(FLATTEN_COMPOUND)
  public boolean isFlattenCompound() {
    return flattenCompound;
  }

  /**
   * Uses the same test-only pattern as setIncludeImages and overwrites the stored flag directly.
   */
  @JsonIgnore
  @VisibleForTesting
  public void setFlattenCompound(boolean flattenCompound) {
    this.flattenCompound = flattenCompound;
  }

  @JsonProperty(ADD_FAILED_DOCS)
  public boolean isAddFailedDocs() {
    return addFailedDocs;
  }

  @JsonIgnore
  @VisibleForTesting
  public void setAddFailedDocs(boolean addFailedDocs) {
    this.addFailedDocs = addFailedDocs;
  }

  @JsonProperty(ADD_ORIGINAL_CONTENT)
  public boolean isAddOriginalContent() {
    return addOriginalContent;
  }

  @JsonProperty(CONTENT_ENCODING)
  public TransportEncoding getContentEncoding() {
    return contentEncoding;
  }

  @JsonProperty(RETURN_XML)
  public boolean isReturnXml() {
    return returnXml;
  }

  @JsonProperty(KEEP_ORIGINAL_STRUCTURE)
  public boolean isKeepOriginalStructure() {
    return keepOriginalStructure;
  }

  @JsonProperty(EXTRACT_HTML_LINKS)
  public boolean isExtractHtmlLinks() {
    return extractHtmlLinks;
  }

  @JsonProperty(EXTRACT_OTHER_LINKS)
  public boolean isExtractOtherLinks() {
    return extractOtherLinks;
  }

  /**
   * Returns the stored list itself; if it was defaulted, it is immutable and modifying it throws
   * UnsupportedOperationException.
   */
  @JsonProperty(EXCLUDE_CONTENT_TYPES)
  public List<String> getExcludeContentTypes() {
    return excludeContentTypes;
  }

  /**
   * The zip-bomb getters return primitives that always hold either the supplied value or the
   * parsed default.
   */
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
   * Prints only includeImages and addOriginalContent, so log output built from it shows none of
   * the other settings.
   */
  @Override
  public String toString() {
    return "TikaParserConfig{" +
            "includeImages=" + includeImages +
            ", addOriginalContent=" + addOriginalContent +
            '}';
  }
}
