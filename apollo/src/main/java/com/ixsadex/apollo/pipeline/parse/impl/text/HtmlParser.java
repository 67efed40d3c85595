/*
 * Parses an HTML stream with Jsoup and turns it into one or more pipeline documents carrying
 * title, body, link, meta tag and article fields. `parse` runs the steps in a fixed order: it may
 * collect links, may keep an unfiltered copy, strips excluded elements, then fills content fields,
 * applies the configured selector mappings and emits. Optional Crux extraction runs first in
 * `processContent` and its `Article` is shared by the title, body and metadata steps. When a
 * record selector is configured, each matched element becomes its own emitted document instead of
 * the whole page.
 */
package com.ixsadex.apollo.pipeline.parse.impl.text;

import com.chimbori.crux.articles.Article;
import com.chimbori.crux.articles.ArticleExtractor;
import com.chimbori.crux.images.ImageUrlExtractor;
import com.chimbori.crux.urls.CruxURL;
import com.ixsadex.apollo.common.models.Link;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.util.StringUtils;
import com.ixsadex.apollo.pipeline.parse.api.DocumentEmitter;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.HtmlParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.api.Parser;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.internal.ParserDiscoveryAnnotation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.core.MediaType;

import org.apache.commons.collections4.CollectionUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParserDiscoveryAnnotation(type = "html")
public class HtmlParser implements Parser<HtmlParserStageConfig> {


  /**
   * Matches a title separator with whitespace on both sides, e.g. " | " in "Storm closes roads |
   * Daily Paper"; `getArticleTitle` uses it to decide whether to split the title.
   */
  public static Pattern TITLE_SEPARATORS_REGEX = Pattern.compile("\\s[|\\-\\\\/>»]\\s");
  /**
   * Same separator characters without surrounding spaces; used only to strip every separator
   * before counting the words of the original title.
   */
  public static Pattern TITLE_SEPARATORS_REGEX_WITHOUT_SPACE = Pattern.compile("[|\\-\\\\/>»]");
  /**
   * The hierarchical subset of separators (backslash, slash, > and »), excluding | and -.
   */
  public static Pattern HIERARCHIAL_SEPARATORS_REGEX = Pattern.compile("\\s[\\\\/>»]\\s");
  /**
   * The greedy `.*` makes group 1 everything before the last separator that is followed by a
   * space.
   */
  public static Pattern TEXT_SEPARATED_FIRST_HALF = Pattern.compile("(.*)[|\\-\\\\/>»]\\s.*");
  /**
   * Group 1 is everything after the first separator character.
   */
  public static Pattern TEXT_SEPARATED_SECOND_HALF = Pattern.compile("[^|\\-\\\\/>»]*[|\\-\\\\/>»](.*)");

  /**
   * Written as the "creator" value on meta tag fields and on fields added through
   * `addFieldIfContentNotEmpty`.
   */
  static final String TYPE = "html-parser";

  public static final String BODY_FIELD = "body";
  public static final String BODY_FORMATTED_FIELD = "body_formatted";
  public static final String TITLE_FIELD = "title";
  /**
   * Link fields are multi-valued; `processLinks` keeps their lists index-aligned, so position i in
   * each list describes the same link.
   */
  public static final String LINK_PARAMS = "body.links.params";
  public static final String LINK_ANCHOR = "body.links.anchor";
  public static final String LINK_TYPE = "body.links.type";
  public static final String LINK_TITLE = "body.links.title";
  public static final String LINK_TARGET_URI = "body.links.targetUri";

  private static final Logger LOG = LoggerFactory.getLogger(HtmlParser.class);
  /**
   * Returned by `getDefaultMediaTypes`; `isParseable` checks the stage config's list rather than
   * this one.
   */
  private static final List<String> MEDIA_TYPES = Arrays.asList(MediaType.TEXT_HTML, MediaType.APPLICATION_XHTML_XML);
  /**
   * Pseudo attribute names for mapping rules; `getValue` maps each to a Jsoup accessor instead of
   * reading an HTML attribute.
   */
  private static final String GET_ALL_TEXT = "_txt";
  private static final String GET_TEXT = ".text";
  private static final String GET_OWN_TEXT = ".ownText";
  private static final String GET_HTML = ".html";
  private static final String GET_OUTER_HTML = ".outerHtml";
  private static final String GET_DATA = ".data";

  // default prefix for <meta> tag fields
  public static final String EXTERNAL_FIELD_META_TAG_PREFIX = "meta_";
  public static final String CONTENT = "content";
  public static final String CHARSET = "charset";
  public static final String HTTP_EQUIV = "http-equiv";
  public static final String NAME = "name";
  public static final String PROPERTY = "property";
  public static final String ID = "id";

  // separator between meta attribute key and value in legacy field names
  private static final String UNDERSCORE = "_";

  /**
   * Meta attributes whose field name is built from the attribute key itself, e.g. `<meta charset>`
   * gives "...charset".
   */
  public static final Set<String> MANDATORY_PREFIXED_METATAG_FIELD_SET = Stream.of(ID, CHARSET)
                                                                                .collect(Collectors.toSet());

  /**
   * Meta attributes whose field name is built from the attribute value, e.g. `<meta
   * name="description">` gives "...description".
   */
  public static final Set<String> OPTIONALLY_NOT_PREFIXED_METATAG_FIELD_SET = Stream.of(NAME, PROPERTY, HTTP_EQUIV)
                                                                                .collect(Collectors.toSet());

  /**
   * When configured as the metatags prefix, `addMTF` builds names as prefix + key + "_" + value.
   */
  public static final String LEGACY_ATTRIBUTE_PREFIX = "_lw_meta_tag_";

  @Override
  public boolean isParseable(byte[] peek, ParserContext context, HtmlParserStageConfig parserConfig) {

    // Without a content type nothing is considered parseable, whatever the peeked bytes contain.
    Optional<String> contentTypeOptional = context.getContentType();
    if (contentTypeOptional.isPresent()) {
      String contentType = contentTypeOptional.get();
      MediaType mediaType = MediaType.valueOf(contentType);
      // The config list needs an exact string match, while `isCompatible` compares only type and
      // subtype. For example, "text/html; charset=utf-8" is accepted through the compatibility
      // check even if only "text/html" is listed.
      return parserConfig.getMediaTypes().contains(contentType) || MediaType.TEXT_HTML_TYPE.isCompatible(mediaType)
             || MediaType.APPLICATION_XHTML_XML_TYPE.isCompatible(mediaType);
    }
    return false;
  }

  @Override
  public boolean parse(InputStream inputStream, ParserContext context, HtmlParserStageConfig parserConfig, Emitter emitter) throws IOException {

    PipelineDocument pipelineDocument = new PipelineDocument();

    // A configured value of "detect" passes a null charset, which lets Jsoup work out the encoding
    // from the document. The empty base URI means relative links cannot be resolved to absolute
    // form later.
    Document soupDoc =
        Jsoup.parse(inputStream, "detect".equals(parserConfig.getCharset()) ? null : parserConfig.getCharset(), "");
    // The charset Jsoup settled on is recorded on the context for later stages.
    context.setCharset(soupDoc.outputSettings().charset().name());

    // Links are taken from the unfiltered page here; otherwise `processContent` extracts them
    // after `filterHtml` has run.
    if (!parserConfig.isFilterBeforeExtractingLinks()) {
      processLinks(pipelineDocument, soupDoc, parserConfig);
    }

    Document unfilteredSoupDoc = null;
    // The clone must be taken before `filterHtml` mutates `soupDoc`, so that mappings can still
    // see the removed elements.
    if (!parserConfig.isFilterBeforeMapping()) {
      unfilteredSoupDoc = soupDoc.clone();
    }
    filterHtml(soupDoc, parserConfig);

    processContent(context, parserConfig, pipelineDocument, soupDoc);

    // mappings use the unfiltered document unless filtering is configured to happen before mapping
    processHtmlMappingsAndEmit(context, parserConfig, pipelineDocument, unfilteredSoupDoc != null
                                                                        ? unfilteredSoupDoc : soupDoc, emitter);

    // Always true once parsing finishes; failures surface only as exceptions.
    return true;
  }

  private void processContent(ParserContext context, HtmlParserStageConfig parserConfig, PipelineDocument pipelineDocument, Document soupDoc) {
    String resourceUrl = context.getResourceName();

    // Stays empty when no Crux config is set; the title, body and metadata steps then fall back to
    // Jsoup values only.
    Optional<Article> article = Optional.empty();
    try {
      if (parserConfig.getCruxConfig() != null) {
        HtmlParserStageConfig.ContentExtractionConfig cruxConfig = parserConfig.getCruxConfig();
        // Extraction works on the already filtered document, so excluded elements never reach the
        // article.
        ArticleExtractor articleExtractor = ArticleExtractor.with(resourceUrl, soupDoc);
        if (cruxConfig.extractContent()) {
          articleExtractor.extractContent().estimateReadingTime();
        }
        if (cruxConfig.extractMetadata()) {
          articleExtractor.extractMetadata();
        }
        // Set before the page-type classification, so an exception from the URL step still leaves
        // the article in place for the later steps.
        article = Optional.of(articleExtractor.article());

        if (resourceUrl != null) {
          // classify the page type from the URL after resolving redirects
          CruxURL cruxURL = CruxURL.parse(resourceUrl).resolveRedirects();

          Optional<String> pageType = Optional.empty();
          // The first matching test wins, in this order, so a URL that looks like both an archive
          // and an article is typed "archive". No field is added when none match.
          if (cruxURL.isLikelyArchive()) {
            pageType = Optional.of("archive");
          } else if (cruxURL.isLikelyArticle()) {
            pageType = Optional.of("article");
          } else if (cruxURL.isLikelyAudio()) {
            pageType = Optional.of("audio");
          } else if (cruxURL.isLikelyBinaryDocument()) {
            pageType = Optional.of("binary");
          } else if (cruxURL.isLikelyImage()) {
            pageType = Optional.of("image");
          } else if (cruxURL.isLikelyVideo()) {
            pageType = Optional.of("video");
          }

          String prefix = cruxConfig.getMetadataPrefix() != null ? cruxConfig.getMetadataPrefix() : "";
          pageType.ifPresent(s -> pipelineDocument.addField(valueWithPrefix(prefix, "page_type"), s, "type_string"));
        }
      }
    } catch (Exception e) {
      LOG.warn("Error parsing document using CRUX", e);
    }

    processTitle(pipelineDocument, soupDoc, parserConfig, article);
    processBody(pipelineDocument, soupDoc, parserConfig, article);
    processMetadata(pipelineDocument, soupDoc, parserConfig);
    // This is the post-filter counterpart of the link step in `parse`, so links are extracted
    // exactly once per document.
    if (parserConfig.isFilterBeforeExtractingLinks()) {
      processLinks(pipelineDocument, soupDoc, parserConfig);
    }
    setContentMetadata(pipelineDocument, article, resourceUrl,  parserConfig.getCruxConfig());
  }

  private void processHtmlMappingsAndEmit(ParserContext context, HtmlParserStageConfig parserConfig, PipelineDocument pipelineDocument, Document soupDoc, Emitter emitter) {
    String recordSelector = parserConfig.getRecordSelector();
    List<HtmlParserStageConfig.HtmlMappingRule> htmlMappings = parserConfig.getMappings();
    // With a record selector, the page's own fields reach the output only through the optional
    // parent emit. Record documents start empty and get mapping fields only.
    if (recordSelector != null) {
      if (parserConfig.isKeepParent()) {
        emitParent(context, emitter, pipelineDocument);
      }
      LOG.debug("Using record selector");

      Elements rootElems = soupDoc.select(recordSelector);
      LOG.debug("got {} records.", rootElems.size());

      for (Element docElem : rootElems) {
        PipelineDocument pd = new PipelineDocument();
        String elemHtml = docElem.toString();

        // Jsoup's HTML parser drops a `<tr>` that appears outside a table, so rows are wrapped in
        // a table to keep their cells selectable.
        if (elemHtml.startsWith("<tr")) {
          // table rows are wrapped in a table so they survive re-parsing
          elemHtml = "<html><head></head><body><table>" + elemHtml + "</table></body></html>";
        } else {
          elemHtml = "<html><head></head><body>" + elemHtml + "</body></html>";
        }

        LOG.debug(" parsing \n{}", elemHtml);

        Document elemDoc = Jsoup.parse(elemHtml);
        updateDoc(elemDoc, pd, htmlMappings);
        LOG.debug("writing Document: {}", pd);
        // Each record increments the record number, whereas the parent emitted above does not.
        emitRecord(emitter, pd, context);
      }

    } else {
      // Without a selector, mapping fields are added to the same document that already holds
      // title, body and links, and it is emitted once.
      updateDoc(soupDoc, pipelineDocument, htmlMappings);
      emitParent(context, emitter, pipelineDocument);
    }
  }

  /**
   * Emits without touching the record counter, unlike `emitRecord`.
   */
  private static void emitParent(ParserContext context, Emitter emitter, PipelineDocument pipelineDocument) {
    emitter.emitDocument(pipelineDocument, context);
  }

  private static void processLinks(PipelineDocument pipelineDocument, Document soupDoc, HtmlParserStageConfig parserConfig) {
    if (!parserConfig.isExtractHtmlLinks()) {
      return;
    }

    // The selectors below gather links from the main HTML tag types. Each call to `buildLink`
    // names the URL attribute, the title attribute and the extra attributes to keep as params.
    List<Link> links = new LinkedList<>();

    Elements aLinks = soupDoc.select("a[href]");
    for (Element aLink : aLinks) {
      links.add(buildLink("a", "href", "title", aLink, false, "id"));
    }

    aLinks = soupDoc.select("img[src]");
    for (Element aLink : aLinks) {
      links.add(buildLink("img", "src", "title", aLink, true, "alt"));
    }

    aLinks = soupDoc.select("input[type=image]");
    for (Element aLink : aLinks) {
      links.add(buildLink("input", "src", "name", aLink, true, "alt"));
    }

    aLinks = soupDoc.select("link[href]");
    for (Element aLink : aLinks) {
      links.add(buildLink("link", "href", "title", aLink, false, "type"));
    }

    aLinks = soupDoc.select("form[action]");
    for (Element aLink : aLinks) {
      // Only forms with no method or method GET are kept, since their action URL can be fetched
      // directly.
      if ("".equals(aLink.attr("method")) || "get".equalsIgnoreCase(aLink.attr("method"))) {
        links.add(buildLink("form", "action", "name", aLink, false, "target"));
      }
    }

    aLinks = soupDoc.select("embed[src]");
    for (Element aLink : aLinks) {
      links.add(buildLink("embed", "src", "name", aLink, false, "type", "height", "width"));
    }

    aLinks = soupDoc.select("source[src]");
    for (Element aLink : aLinks) {
      links.add(buildLink("source", "src", null, aLink, false, "type", "media"));
    }

    aLinks = soupDoc.select("track[src]");
    for (Element aLink : aLinks) {
      links.add(buildLink("track", "src", "label", aLink, false, "kind", "srclang"));
    }

    aLinks = soupDoc.select("object[data]");
    for (Element aLink : aLinks) {
      links.add(buildLink("object", "data", null, aLink, false, "type", "height", "width"));
    }

    aLinks = soupDoc.select("frame[src]");
    for (Element aLink : aLinks) {
      links.add(buildLink("frame", "src", "name", aLink, false));
    }

    aLinks = soupDoc.select("iframe[src]");
    for (Element aLink : aLinks) {
      links.add(buildLink("iframe", "src", "name", aLink, false));
    }

    aLinks = soupDoc.select("area[href]");
    for (Element aLink : aLinks) {
      links.add(buildLink("area", "href", null, aLink, true, "shape", "coords", "alt"));
    }

    aLinks = soupDoc.select("script[src]");
    for (Element aLink : aLinks) {
      links.add(buildLink("script", "src", null, aLink, false, "type"));
    }


    Set<String> knownLinks = new HashSet<>();

    boolean addTargetUris = false;
    boolean addTitles = false;
    boolean addTypes = false;
    boolean addAnchors = false;
    boolean addParams = false;

    // The first pass only decides which link fields occur at all, so that a field absent from
    // every link is never written.
    for (Link lnk : links) {
      if (lnk.targetUri != null && !lnk.targetUri.isEmpty()) {
        knownLinks.add(lnk.targetUri);
        addTargetUris = true;
      }
      if (lnk.title != null && !lnk.title.isEmpty()) {
        addTitles = true;
      }
      if (lnk.type != null && !lnk.type.isEmpty()) {
        addTypes = true;
      }

      if (lnk.anchor != null && !lnk.anchor.isEmpty()) {
        addAnchors = true;
      }

      if (!lnk.params.isEmpty()) {
        addParams = true;
      }
    }

    // The second pass writes one value per link for each field that is present, padding with ""
    // where a link lacks it. For two links where only the first has a title, the result is
    // body.links.title = ["Home", ""], keeping it aligned with targetUri. Params are added for
    // every link, including empty maps, once any link has some.
    for (Link lnk : links) {
      if (addTargetUris) {
        pipelineDocument.addField(LINK_TARGET_URI, (lnk.targetUri != null) ? lnk.targetUri : "");
      }
      if (addTitles) {
        pipelineDocument.addField(LINK_TITLE, (lnk.title != null) ? lnk.title : "");
      }
      if (addTypes) {
        pipelineDocument.addField(LINK_TYPE, (lnk.type != null) ? lnk.type : "");
      }
      if (addAnchors) {
        pipelineDocument.addField(LINK_ANCHOR, (lnk.anchor != null) ? lnk.anchor : "");
      }
      if (addParams) {
        pipelineDocument.addField(LINK_PARAMS, lnk.params);
      }
    }

    if (addTargetUris) {
      pipelineDocument.addHints(LINK_TARGET_URI, "type_string", "field_multi_valued");
    }
    if (addTitles) {
      pipelineDocument.addHints(LINK_TITLE, "type_string", "field_multi_valued");
    }
    if (addTypes) {
      pipelineDocument.addHints(LINK_TYPE, "type_string", "field_multi_valued");
    }
    if (addAnchors) {
      pipelineDocument.addHints(LINK_ANCHOR, "type_string", "field_multi_valued");
    }
    if (addParams) {
      pipelineDocument.addHints(LINK_PARAMS, "type_string", "field_multi_valued");
    }
  }

  /**
   * Plain concatenation; for example ("meta_", "", "description") gives "meta_description".
   */
  private static final String metatagFieldName(final String safetyPrefix, final String metaAttributeKey, final String metaAttributeValue) {
    return String.format("%s%s%s", safetyPrefix, metaAttributeKey, metaAttributeValue);
  }

  /**
   * Builds the field name for one meta tag and stores its content. The branches are tried in
   * order. With an empty prefix, `<meta charset="utf-8">` becomes "meta_charset". With the legacy
   * prefix, name="description" becomes "_lw_meta_tag_name_description". With prefix "m_", it
   * becomes "m_description". An empty prefix with name="author" gives just "author". Keys matching
   * no branch are logged and skipped.
   */
  private static final void addMTF(final String metaAttributeKey, final String metaAttributeValue,
                                   final String content, final PipelineDocument pipelineDocument,
                                   final HtmlParserStageConfig parserConfig) {
    // meta tag field name
    String fieldName;
    String prefix = parserConfig.getMetatagsPrefix();

    // The two mandatory-prefix checks apply only when no prefix is configured, forcing "meta_" so
    // names like "id" or "charset" do not appear bare.
    if (StringUtils.isEmpty(prefix) && MANDATORY_PREFIXED_METATAG_FIELD_SET.contains(metaAttributeKey)) {
      fieldName = metatagFieldName(EXTERNAL_FIELD_META_TAG_PREFIX, metaAttributeKey, "");

    } else if (StringUtils.isEmpty(prefix) && MANDATORY_PREFIXED_METATAG_FIELD_SET.contains(metaAttributeValue)) {
      fieldName = metatagFieldName(EXTERNAL_FIELD_META_TAG_PREFIX, "", metaAttributeValue);

    } else if (LEGACY_ATTRIBUTE_PREFIX.contentEquals(prefix)) {
      // The underscore is left out when there is no attribute value, so a charset-only tag gives
      // "_lw_meta_tag_charset" rather than a trailing "_".
      String optionalUnderscore = StringUtils.isEmpty(metaAttributeValue) ? "" : UNDERSCORE;
      fieldName = metatagFieldName(prefix, valueWithPrefix(metaAttributeKey, optionalUnderscore), metaAttributeValue);

    } else if (MANDATORY_PREFIXED_METATAG_FIELD_SET.contains(metaAttributeKey)) {
      fieldName = metatagFieldName(prefix, metaAttributeKey, "");

    } else if (OPTIONALLY_NOT_PREFIXED_METATAG_FIELD_SET.contains(metaAttributeKey)) {
      fieldName = metatagFieldName(prefix, "", metaAttributeValue);

    } else {
      LOG.warn("Ignoring the meta tag attribute {} with attribute value {} and corresponding content attribute value {}"
      + " for inclusion of pipeline document {}", metaAttributeKey, metaAttributeValue, content, pipelineDocument);
      return;
    }

    pipelineDocument.addField(fieldName, content, "creator", HtmlParser.TYPE);
  }

  /**
   * Each meta tag contributes at most one field.
   */
  private static void processMetadata(PipelineDocument pipelineDocument, Document soupDoc, HtmlParserStageConfig parserConfig) {

    Elements metaTags = soupDoc.getElementsByTag("meta");

    for (Element metaTag : metaTags){
      String content = metaTag.attr(CONTENT);
      // A tag without content is recorded only if it is a bare charset declaration, whose charset
      // value becomes the field content.
      if (StringUtils.isEmpty(content)) {

        String metaChar = metaTag.attr(CHARSET);
        if (!StringUtils.isEmpty(metaChar)){
          addMTF(CHARSET, "", metaChar, pipelineDocument, parserConfig);
        }

      } else {

        // When content is present, http-equiv takes precedence over name, then property, then
        // charset; only the first non-empty one is used.
        String metaEquiv = metaTag.attr(HTTP_EQUIV);
        if (!StringUtils.isEmpty(metaEquiv)) {
          addMTF(HTTP_EQUIV, metaEquiv, content, pipelineDocument, parserConfig);

        } else {

          String metaName = metaTag.attr(NAME);
          if (!StringUtils.isEmpty(metaName)) {
            addMTF(NAME, metaName, content, pipelineDocument, parserConfig);

          } else {

            String metaProperty = metaTag.attr(PROPERTY);
            if (!StringUtils.isEmpty(metaProperty)) {
              addMTF(PROPERTY, metaProperty, content, pipelineDocument, parserConfig);

            } else {

              String metaChar = metaTag.attr(CHARSET);
              if (!StringUtils.isEmpty(metaChar)) {
                addMTF(CHARSET, metaChar, content, pipelineDocument, parserConfig);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Fills the body field from Jsoup's visible body text and, when Crux produced an article
   * element, from that element's text. `resolveContentField` decides which of the two is written.
   */
  private static void processBody(PipelineDocument pipelineDocument, Document soupDoc,
                                  HtmlParserStageConfig parserConfig, Optional<Article> article) {
    if (!parserConfig.isExtractBodyText()) {
      return;
    }

    Element jsoupBodyElement = soupDoc.body();
    String jsoupBodytext;
    // A missing or blank body is turned into null so that `resolveContentField` skips it.
    if (jsoupBodyElement != null && !StringUtils.isEmpty(jsoupBodyElement.text())) {
      jsoupBodytext = jsoupBodyElement.text();
    } else {
      jsoupBodytext = null;
    }

    String cruxPrefix;
    String cruxBodytext;

    if (article.isPresent() && article.get().document != null) {
      Element cruxBodyElement = article.get().document;

      cruxPrefix = parserConfig.getCruxConfig().getMetadataPrefix() != null
                   ? parserConfig.getCruxConfig().getMetadataPrefix() : "";


      // The formatted HTML of the article element is stored under the prefixed "body_formatted"
      // name and marked "not_indexed", independent of which plain body value is chosen.
      if (Boolean.TRUE.equals(parserConfig.getCruxConfig().preserveContentFormat() )) {

        pipelineDocument.addField(valueWithPrefix(cruxPrefix, BODY_FORMATTED_FIELD), cruxBodyElement.html(),
                                  "not_indexed");

      }

      if (cruxBodyElement != null && ! StringUtils.isEmpty(cruxBodyElement.text())){
        cruxBodytext = cruxBodyElement.text();
      } else {
        cruxBodytext = "";
      }
    } else {
      cruxBodytext = "";
      cruxPrefix = "";
    }
    resolveContentField(cruxPrefix, cruxBodytext, jsoupBodytext, BODY_FIELD, pipelineDocument);
  }

  private static String valueWithPrefix(final String prefix, final String value) {
    return new StringBuilder(prefix).append(value).toString();
  }

  /**
   * Joins prefix and field name, then delegates; an empty content adds nothing.
   */
  private static void addFieldIfContentNotEmpty(final String prefix, final String fieldName,
                                                final String content, PipelineDocument document,
                                                final String logMsg) {
    addFieldIfContentNotEmpty(valueWithPrefix(prefix, fieldName), content, document, logMsg);
  }

  /**
   * Nothing is added when the content is empty. The log message is optional, and an empty one
   * suppresses the debug line.
   */
  private static void addFieldIfContentNotEmpty(final String fieldName, final String content, PipelineDocument document,
                                                final String logMsg) {
      if (!StringUtils.isEmpty(content)) {
      document.addField(fieldName, content,
                        "creator", HtmlParser.TYPE);
      if (!StringUtils.isEmpty(logMsg)) {
        LOG.debug("{} regarding field {} with document id {}", logMsg, fieldName, document.getId());
      }
    }
  }

  /**
   * The Jsoup title from `<title>` is always a candidate. A Crux candidate exists only when the
   * article has a title, and even then its value is `getArticleTitle` applied to the Jsoup title.
   */
  private static void processTitle(PipelineDocument pipelineDocument, Document soupDoc, HtmlParserStageConfig parserConfig, Optional<Article> article) {

    String jsoupTitle = soupDoc.title();

    String cruxPrefix;
    String cruxTitle;

    if (article.isPresent() && article.get().title != null) {
      cruxPrefix = parserConfig.getCruxConfig().getMetadataPrefix() != null
                   ? parserConfig.getCruxConfig().getMetadataPrefix() : "";
      cruxTitle = getArticleTitle(jsoupTitle, soupDoc);
    } else {
      cruxPrefix = "";
      cruxTitle = "";
    }
    resolveContentField(cruxPrefix, cruxTitle, jsoupTitle, TITLE_FIELD, pipelineDocument);
  }

  /**
   * With no Crux prefix, a non-empty Crux value replaces the Jsoup value in the plain field;
   * otherwise the Jsoup value is used. With a prefix such as "crux_", both are kept: the Crux
   * value in "crux_body" and the Jsoup value in "body".
   */
  private static void resolveContentField(final String cruxPrefix, final String cruxContent,
                                   final String jsoupContent, final String fieldName,
                                   final PipelineDocument pipelineDocument) {
    if (StringUtils.isEmpty(cruxPrefix)) {
      if (!StringUtils.isEmpty(cruxContent)) {
        addFieldIfContentNotEmpty(cruxPrefix, fieldName, cruxContent, pipelineDocument,"crux was " +
        "configured with no prefix and it detected an article so body was exclusively used");
      } else {
        addFieldIfContentNotEmpty(fieldName, jsoupContent, pipelineDocument,
                                  "crux was configured with no prefix but nothing detected -so using jsoup body");
      }
    } else {
      addFieldIfContentNotEmpty(cruxPrefix, fieldName, cruxContent, pipelineDocument, "");
      addFieldIfContentNotEmpty(fieldName, jsoupContent, pipelineDocument, "");
    }
  }

  /**
   * Adds the article's extra metadata under the Crux prefix; the config argument is non-null
   * whenever an article exists, because articles are created only under a Crux config.
   */
  private static void setContentMetadata(PipelineDocument pipelineDocument, Optional<Article> articleOptional,
                                         String resourceUrl, HtmlParserStageConfig.ContentExtractionConfig contentExtractionConfig) {
    if (articleOptional.isPresent()) {
      Article article = articleOptional.get();

      String prefix = contentExtractionConfig.getMetadataPrefix() != null
                      ? contentExtractionConfig.getMetadataPrefix() : "";


      // A reading time of zero or less, for example when content extraction was not enabled, is
      // left out.
      if (article.estimatedReadingTimeMinutes > 0) {
        pipelineDocument.addField(valueWithPrefix(prefix, "readingTime"),
                                  article.estimatedReadingTimeMinutes, "type_integer");
      }

      if (!StringUtils.isEmpty(article.description)) {
        pipelineDocument.addField(valueWithPrefix(prefix, "description"), article.description, "type_string");
      }

      if (!StringUtils.isEmpty(article.siteName)) {
        pipelineDocument.addField(valueWithPrefix(prefix, "siteName"), article.siteName, "type_string");
      }

      if (!StringUtils.isEmpty(article.ampUrl)) {
        pipelineDocument.addField(valueWithPrefix(prefix, "ampUrl"), article.ampUrl, "type_string");
      }

      if (!StringUtils.isEmpty(article.videoUrl)) {
        pipelineDocument.addField(valueWithPrefix(prefix, "videoUrl"), article.videoUrl, "type_string");
      }

      if (!StringUtils.isEmpty(article.feedUrl)) {
        pipelineDocument.addField(valueWithPrefix(prefix, "feedUrl"), article.feedUrl, "type_string");
      }

      if (!StringUtils.isEmpty(article.faviconUrl)) {
        pipelineDocument.addField(valueWithPrefix(prefix, "faviconUrl"), article.faviconUrl, "type_string");
      }

      if (!CollectionUtils.isEmpty(article.keywords)) {
        pipelineDocument.addField(valueWithPrefix(prefix, "keywords"), article.keywords, "field_multi_valued");
      }

      if (!CollectionUtils.isEmpty(article.images)) {
        // Each image element is resolved against the page URL to a single image URL and added as
        // one value of the multi-valued "images" field.
        for (Article.Image image : article.images) {
          String imageUrl =
              ImageUrlExtractor.with(resourceUrl, image.element).findImage().imageUrl();
          pipelineDocument.addField(valueWithPrefix(prefix, "images"), imageUrl, "field_multi_valued");
        }
      }
    }
  }

  @Override
  public List<String> getDefaultMediaTypes() {
    return MEDIA_TYPES;
  }

  /**
   * The record number is incremented before emitting, so the first record goes out with the
   * counter already advanced once.
   */
  private static void emitRecord(DocumentEmitter emitter, PipelineDocument document, ParserContext context) {
    context.incrementRecordNumber();
    emitter.emitDocument(document, context);
  }

  /**
   * Builds one link from an element. Extra attributes listed in `paramNames` are kept only when
   * non-empty.
   */
  private static Link buildLink(final String type,
                               final String ref,
                               final String title,
                               final Element aLink,
                               final boolean addAlt,
                               final String ... paramNames
  ) {

    Map<String, Object> params = new HashMap<>();
    for (String name : paramNames) {
      if (!StringUtils.isEmpty(aLink.attr(name))) {
        params.put(name, aLink.attr(name));
      }
    }

    // Jsoup returns "" when the URL cannot be made absolute; with the empty base URI used in
    // `parse`, a relative href such as "/about" keeps its raw value.
    String absUrl = aLink.absUrl(ref);

    // The text adds the alt attribute when `addAlt` is set, so `<img src="a.png" alt="logo">` gets
    // "logo". A null title attribute name leaves the title null.
    return new Link(type,
                   null,
                   "".equals(absUrl) ? aLink.attr(ref) : absUrl,
                   title == null ? null : aLink.attr(title),
                   aLink.text() + (addAlt ? aLink.attr("alt"): ""),
                    null,
                   params
    );
  }

  /**
   * Applies each mapping rule in list order. A rule whose selector matches nothing adds no field.
   */
  private void updateDoc(Element soupElem, PipelineDocument pipelineDoc, List<HtmlParserStageConfig.HtmlMappingRule> htmlMappings) {
    LOG.debug("updateDoc: {}", soupElem);

    for (HtmlParserStageConfig.HtmlMappingRule rule : htmlMappings) {

      String field = rule.getField();
      LOG.debug("getting field {}", field);

      Elements elems = soupElem.select(rule.getSelectRule());
      LOG.debug("got {} elements for {}", elems.size(), rule.getSelectRule());

      if (!elems.isEmpty()) {

        // A multi-valued rule adds every match plus a multi-valued hint; otherwise only the first
        // match in document order is used.
        if (rule.getMultivalued()) {
          for (Element elem : elems) {
            String value = getValue(elem, rule);
            LOG.debug("addField {} {}", field, value);
            pipelineDoc.addField(field, value);
          }
          pipelineDoc.addHints(field, "field_multi_valued");
        } else {
          Element elem = elems.get(0);
          String value = getValue(elem, rule);
          LOG.debug("addField {} {}", field, value);
          pipelineDoc.addField(field, value);
        }
      }
    }
  }

  /**
   * Tidies a page title the way readability tools do, using three cases: titles with a spaced
   * separator, titles with ": ", and titles that are very short or long. For example, "Storm
   * closes roads across the north | Daily Paper" keeps the part before the last separator, which
   * has 6 words. A result of 4 words or fewer is usually replaced by the original title at the
   * end.
   */
  public static String getArticleTitle(String origTitle, org.jsoup.nodes.Document doc) {
    String curTitle = origTitle.trim();
    int curTitleWordCount;
    boolean titleHadHierhicalSeparators = false;
    if (TITLE_SEPARATORS_REGEX.matcher(origTitle).find()) {
      titleHadHierhicalSeparators = HIERARCHIAL_SEPARATORS_REGEX.matcher(origTitle).find();
      Matcher firstHalf = TEXT_SEPARATED_FIRST_HALF.matcher(origTitle);
      if (firstHalf.matches()) {
        curTitle = firstHalf.group(1);
      }

      curTitleWordCount = wordCount(curTitle);
      // If the part before the separator is under 3 words, the text after the first separator is
      // used instead.
      if (curTitleWordCount < 3) {
        Matcher secondHalf = TEXT_SEPARATED_SECOND_HALF.matcher(origTitle);
        if (secondHalf.matches()) {
          curTitle = secondHalf.group(1);
        }
      }

    } else if (curTitle.contains(": ")) {
      // check if we have an heading containing this exact string, so we
      // could assume it's the full title
      boolean headingMatch = false;
      // For "Guide: How to bake bread at home", when no h1 or h2 equals the whole title, the text
      // after the last colon, " How to bake bread at home", is kept. It counts 7 pieces, because
      // the leading blank adds one.
      Elements headings = doc.getElementsByTag("h1");

      headings.addAll( doc.getElementsByTag("h2"));
      for (Element e : headings) {
        if (e.text().trim().equalsIgnoreCase(curTitle))
          headingMatch = true;
      }

      // if we don't, let's extract the title out of the original title string
      if (headingMatch) return origTitle;

      curTitle = origTitle.substring(origTitle.lastIndexOf(':') + 1);

      // if the title is now too short, try the first colon instead
      // but make sure we don't end up with a too long title
      if (wordCount(curTitle) < 3) {
        curTitle = origTitle.substring(origTitle.indexOf(':') + 1);
      } else if (wordCount(origTitle.substring(0, origTitle.indexOf(':'))) > 5) {
        curTitle = origTitle;
      }

    } else if (curTitle.length() > 150 || curTitle.length() < 15) {
      Elements headings = doc.getElementsByTag("h1");
      if (headings.size() == 1) {
        curTitle = headings.text();
      }
    }

    curTitle = curTitle.trim();
    // if we now have 4 words or fewer as our title, and either no
    // 'hierarchical' separators (\, /, > or ») existed in the original
    // title or we stripped out the non-hierarchical separators, we probably
    // want to use the original title
    curTitleWordCount = wordCount(curTitle);
    int titleWordCountWithoutSeparators = wordCount(TITLE_SEPARATORS_REGEX_WITHOUT_SPACE.matcher(origTitle).replaceAll(""));
    // The original is kept when the result is 4 words or fewer, unless the title had hierarchical
    // separators and the result is exactly one word shorter than the title with separators
    // removed.
    if (curTitleWordCount <= 4 && (!titleHadHierhicalSeparators || curTitleWordCount != titleWordCountWithoutSeparators - 1)) {
      curTitle = origTitle.trim();
    }

    return curTitle;
  }

  /**
   * Counts whitespace-split pieces. "" gives 1, and a leading blank adds an empty piece, so " a b"
   * gives 3.
   */
  private static int wordCount(String str) {
    return str.split("\\s+").length;
  }

  /**
   * Removes matches in place, filter by filter, so later selectors see the document after earlier
   * removals.
   */
  private void filterHtml(Element soupDoc, HtmlParserStageConfig config) {
    for (String excludeFilter : config.getExcludeFilters()) {
      Elements elements = soupDoc.select(excludeFilter);
      for (Element element : elements) {
        element.remove();
      }
    }
  }

  private String getValue(Element elem, HtmlParserStageConfig.HtmlMappingRule htmlRule) {
    final String attribute = htmlRule.getAttribute();

    // A missing, empty or "_txt" attribute means the element's combined text.
    if ((attribute == null) || (attribute.length() == 0) || (attribute.equals(GET_ALL_TEXT))) {
      return elem.text();
    }

    switch (attribute) {
      case GET_TEXT:
        return elem.text();

      case GET_OWN_TEXT:
        return elem.ownText();

      case GET_HTML:
        return elem.html();

      case GET_OUTER_HTML:
        return elem.outerHtml();

      case GET_DATA:
        return elem.data();

      default:
        // Any other name is read as a real attribute; Jsoup returns "" when the element lacks it.
        return elem.attr(attribute);
    }
  }

}
