/*
 * Carries the settings of the HTML parser stage: the charset, which parts of the page to extract,
 * CSS selectors that remove elements, select records or fill fields, and optional article content
 * extraction. It extends ParserStageConfig directly rather than the text base, so it declares its
 * own charset with the same 'detect' fallback and has no byte order mark setting. Two nested value
 * types are deserialized as elements of mappings and as the cruxConfig property. Absent flags and
 * lists get defaults in the constructors; the record selector, cruxConfig and most strings of the
 * nested types stay null when absent.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

@JsonTypeName(HtmlParserStageConfig.TYPE)
@Annotations.Schema(type = HtmlParserStageConfig.TYPE, title = "HTML", description = "Parse HTML: title, body text, meta tags, links, " +
                                                                                      "CSS-selected fields and records, and optionally the article content")
public class HtmlParserStageConfig extends ParserStageConfig {

  public static final String TYPE = "html";

  /**
   * A separate field from the one in AbstractTextParserStageConfig; its fallback literal is
   * written out in the constructor instead of taken from DETECT_CHARSET.
   */
  @Annotations.SchemaProperty(title = "Character set", description = "Character set of the page, or 'detect' to take it from the page",
                              defaultValue = "detect")
  private final String charset;

  @Annotations.SchemaProperty(title = "Extract body text", defaultValue = "true")
  private final boolean extractBodyText;

  @Annotations.SchemaProperty(title = "Extract HTML links", defaultValue = "true")
  private final boolean extractHtmlLinks;

  @Annotations.SchemaProperty(title = "Filter before extracting links", description = "Remove the excluded elements before links are extracted",
                              defaultValue = "false")
  private final boolean filterBeforeExtractingLinks;

  @Annotations.SchemaProperty(title = "Filter before mapping", description = "Remove the excluded elements before the mappings are applied",
                              defaultValue = "false")
  private final boolean filterBeforeMapping;

  @Annotations.SchemaProperty(title = "Exclude filters", description = "CSS selectors of the elements to remove")
  private final List<String> excludeFilters;

  /**
   * Null when unset; keepParent is only described as having an effect together with this selector.
   */
  @Annotations.SchemaProperty(title = "Record selector", description = "CSS selector of the elements that each become a document")
  private final String recordSelector;

  @Annotations.SchemaProperty(title = "Keep parent", description = "With a record selector, also emit the document of the whole page",
                              defaultValue = "false")
  private final boolean keepParent;

  @Annotations.SchemaProperty(title = "Mappings", description = "CSS-selected values to put in fields")
  private final List<HtmlMappingRule> mappings;

  @Annotations.SchemaProperty(title = "Meta tag field prefix", defaultValue = "meta_")
  private final String metatagsPrefix;

  /**
   * Stays null when the property is missing, because the constructor builds no default
   * ContentExtractionConfig.
   */
  @Annotations.SchemaProperty(title = "Article content extraction", description = "Extract the article content and metadata of the page")
  private final ContentExtractionConfig cruxConfig;

  @JsonCreator
  public HtmlParserStageConfig(@JsonProperty("id") String id,
                               @JsonProperty("errorHandling") ErrorHandling errorHandling,
                               @JsonProperty("charset") String charset,
                               @JsonProperty("extractBodyText") Boolean extractBodyText,
                               @JsonProperty("extractHtmlLinks") Boolean extractHtmlLinks,
                               @JsonProperty("filterBeforeExtractingLinks") Boolean filterBeforeExtractingLinks,
                               @JsonProperty("filterBeforeMapping") Boolean filterBeforeMapping,
                               @JsonProperty("excludeFilters") List<String> excludeFilters,
                               @JsonProperty("recordSelector") String recordSelector,
                               @JsonProperty("keepParent") Boolean keepParent,
                               @JsonProperty("mappings") List<HtmlMappingRule> mappings,
                               @JsonProperty("metatagsPrefix") String metatagsPrefix,
                               @JsonProperty("cruxConfig") ContentExtractionConfig cruxConfig) {
    // Error handling goes to the base class; every other setting is resolved in this constructor.
    super(id, errorHandling);
    // Null and empty both become "detect". For example, charset "" gives "detect", while "UTF-8"
    // is kept as written.
    this.charset = charset == null || charset.isEmpty() ? "detect" : charset;
    // Body text and link extraction default to true; the two filter-ordering flags and keepParent
    // default to false.
    this.extractBodyText = extractBodyText == null || extractBodyText;
    this.extractHtmlLinks = extractHtmlLinks == null || extractHtmlLinks;
    this.filterBeforeExtractingLinks = filterBeforeExtractingLinks != null && filterBeforeExtractingLinks;
    this.filterBeforeMapping = filterBeforeMapping != null && filterBeforeMapping;
    // Missing lists become Collections.emptyList(), so the getters never return null; supplied
    // lists are stored by reference.
    this.excludeFilters = excludeFilters == null ? Collections.emptyList() : excludeFilters;
    this.recordSelector = recordSelector;
    this.keepParent = keepParent != null && keepParent;
    this.mappings = mappings == null ? Collections.emptyList() : mappings;
    // Only null gets "meta_"; an explicit empty string is kept as it is.
    this.metatagsPrefix = metatagsPrefix == null ? "meta_" : metatagsPrefix;
    this.cruxConfig = cruxConfig;
  }

  @JsonProperty("charset")
  public String getCharset() {
    return charset;
  }

  @JsonProperty("extractBodyText")
  public boolean isExtractBodyText() {
    return extractBodyText;
  }

  @JsonProperty("extractHtmlLinks")
  public boolean isExtractHtmlLinks() {
    return extractHtmlLinks;
  }

  @JsonProperty("filterBeforeExtractingLinks")
  public boolean isFilterBeforeExtractingLinks() {
    return filterBeforeExtractingLinks;
  }

  @JsonProperty("filterBeforeMapping")
  public boolean isFilterBeforeMapping() {
    return filterBeforeMapping;
  }

  @JsonProperty("excludeFilters")
  public List<String> getExcludeFilters() {
    return excludeFilters;
  }

  @JsonProperty("recordSelector")
  public String getRecordSelector() {
    return recordSelector;
  }

  @JsonProperty("keepParent")
  public boolean isKeepParent() {
    return keepParent;
  }

  @JsonProperty("mappings")
  public List<HtmlMappingRule> getMappings() {
    return mappings;
  }

  @JsonProperty("metatagsPrefix")
  public String getMetatagsPrefix() {
    return metatagsPrefix;
  }

  @JsonProperty("cruxConfig")
  public ContentExtractionConfig getCruxConfig() {
    return cruxConfig;
  }

  /**
   * Puts the text (or the attribute, or one of ".text", ".ownText", ".html", ".outerHtml", ".data")
   * of the elements a CSS selector selects in a field.
   */
  public static class HtmlMappingRule {
    /**
     * Required only in the schema; the constructor stores null for a missing selector, as it does
     * for field.
     */
    @Annotations.SchemaProperty(title = "CSS selector", required = true)
    private final String selectRule;

    /**
     * Null and the empty string are both stored unchanged; the constructor does not normalise one
     * into the other.
     */
    @Annotations.SchemaProperty(title = "Attribute", description = "Attribute to take; the text if empty")
    private final String attribute;

    @Annotations.SchemaProperty(title = "Field", required = true)
    private final String field;

    /**
     * An absent or null multivalued property becomes false in the constructor.
     */
    @Annotations.SchemaProperty(title = "Multivalued", description = "Take all selected elements, not only the first", defaultValue = "false")
    private final boolean multivalued;

    @JsonCreator
    public HtmlMappingRule(@JsonProperty("selectRule") String selectRule,
                           @JsonProperty("attribute") String attribute,
                           @JsonProperty("field") String field,
                           @JsonProperty("multivalued") Boolean multivalued) {
      this.selectRule = selectRule;
      this.attribute = attribute;
      this.field = field;
      this.multivalued = multivalued != null && multivalued;
    }

    @JsonProperty("selectRule")
    public String getSelectRule() {
      return selectRule;
    }

    @JsonProperty("attribute")
    public String getAttribute() {
      return attribute;
    }

    @JsonProperty("field")
    public String getField() {
      return field;
    }

    @JsonProperty("multivalued")
    public boolean getMultivalued() {
      return multivalued;
    }
  }

  /**
   * Settings of the article content extraction.
   */
  public static class ContentExtractionConfig {
    @Annotations.SchemaProperty(title = "Extract content", defaultValue = "true")
    private final boolean extractContent;

    @Annotations.SchemaProperty(title = "Extract metadata", defaultValue = "true")
    private final boolean extractMetadata;

    /**
     * A nullable Boolean stored unchanged, so preserveContentFormat() returns null when the
     * property is absent, unlike the two primitive flags above.
     */
    @Annotations.SchemaProperty(title = "Preserve content format", description = "Also keep the HTML of the article content", defaultValue = "false")
    private final Boolean preserveContentFormat;

    @Annotations.SchemaProperty(title = "Metadata prefix", description = "Prefix of the fields of the extracted content")
    private final String metadataPrefix;

    @JsonCreator
    public ContentExtractionConfig(@JsonProperty("extractContent") Boolean extractContent,
                                   @JsonProperty("extractMetadata") Boolean extractMetadata,
                                   @JsonProperty("preserveContentFormat") Boolean preserveContentFormat,
                                   @JsonProperty("metadataPrefix") String metadataPrefix) {
      // Both extraction flags default to true when the JSON leaves them out.
      this.extractContent = extractContent == null || extractContent;
      this.extractMetadata = extractMetadata == null || extractMetadata;
      this.preserveContentFormat = preserveContentFormat;
      // No default prefix is applied; null stays null.
      this.metadataPrefix = metadataPrefix;
    }

    /**
     * The accessor names here lack a get or is prefix, so the JsonProperty annotations are what
     * make Jackson treat them as properties.
     */
    @JsonProperty("extractContent")
    public boolean extractContent() {
      return extractContent;
    }

    @JsonProperty("extractMetadata")
    public boolean extractMetadata() {
      return extractMetadata;
    }

    @JsonProperty("preserveContentFormat")
    public Boolean preserveContentFormat() {
      return preserveContentFormat;
    }

    @JsonProperty("metadataPrefix")
    public String getMetadataPrefix() {
      return metadataPrefix;
    }
  }
}
