/*
 * Parses one input stream per call with an in-process Tika parser, wrapping the inherited default
 * parser in a CollectingParser that is given the emitter, stage config and context, so documents
 * leave through the emitter and not through the return value. init must run first to hand the
 * zip-bomb limits to the base class, and isParseable forwards to the base check with the stage's
 * media types, exclusions and image flag. After parsing, a thrown exception or error goes to the
 * configured error handling. A run that produced nothing, discarded nothing and reported no error
 * is treated as an unrecognized format. The full Tika media type list is built once here and also
 * read by the server-based parser.
 */
package com.ixsadex.apollo.pipeline.parse.impl.tika;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.Parser;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParserContextLoggingUtility;
import com.ixsadex.apollo.pipeline.parse.api.TikaParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.internal.ParserDiscoveryAnnotation;
import com.ixsadex.apollo.pipeline.parse.internal.ParserUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MimeTypes;
import org.apache.tika.parser.ParseContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.DefaultHandler;

@ParserDiscoveryAnnotation(type = "tika")
public class TikaParser extends AbstractTikaParser implements Parser<TikaParserStageConfig> {

  private static final Logger log = LoggerFactory.getLogger(TikaParser.class);
  protected final ContentHandler dummy = new DefaultHandler();
  private final MetricRegistry metricRegistry;
  /**
   * Lazily filled by getMediaTypesSingleton and shared by every instance of both Tika parsers.
   */
  private static List<String> allMediaTypesSingleton;

  @Inject
  public TikaParser(MetricRegistry metricRegistry) {
    this.metricRegistry = metricRegistry;
  }

  /**
   * Builds the list on the first call and returns the same list afterwards; the three text types
   * are appended after the registry's types, and the result is unmodifiable so callers sharing it
   * cannot change it.
   */
  static List<String> getMediaTypesSingleton() {
    if (allMediaTypesSingleton == null) {
      List<String> types = MimeTypes.getDefaultMimeTypes().getMediaTypeRegistry().getTypes().stream()
          .map(MediaType::toString).collect(Collectors.toList());
      types.add("text/plain");
      types.add("text/xml");
      types.add("text/csv");
      allMediaTypesSingleton = Collections.unmodifiableList(types);
    }
    return allMediaTypesSingleton;
  }

  @Override
  public void init(TikaParserStageConfig parserConfig) {
    // Passes the compression ratio, maximum depth and maximum package entry depth, in that order,
    // to the base class before any parse.
    super.init(parserConfig.getZipBombCompressionRatio(), parserConfig.getZipBombMaxDepth(), parserConfig.getZipBombMaxPackageEntryDepth());
  }

  @Override
  public boolean isParseable(byte[] peek, ParserContext context, TikaParserStageConfig parserConfig) {
    return isParseable(peek, context, parserConfig.getMediaTypes(), parserConfig.getExcludeContentTypes(), parserConfig.isIncludeImages());
  }

  @Override
  public boolean parse(InputStream inputStream, ParserContext context, TikaParserStageConfig parserConfig, Emitter emitter) throws IOException {
    Metadata metadata = getMetadata(context);
    String absoluteResourceName = context.getAbsoluteResourceName();
    String resourceName = context.getResourceName();
    if (resourceName == null) {
      resourceName = ""; // propagate null as empty string
    }

    // A fresh ParseContext per call, carrying the stage config, so settings never leak between
    // documents.
    ParseContext tikaParseContext = getParseContext(parserConfig);

    boolean extractHtmlLinks = parserConfig.isExtractHtmlLinks();
    boolean extractOtherLinks = parserConfig.isExtractOtherLinks();
    CollectingParser parser = new CollectingParser(defaultParser, emitter, parserConfig, context, metadata, resourceName,
        parserConfig.isIncludeImages(), parserConfig.isFlattenCompound(), parserConfig.isAddOriginalContent(), parserConfig.isAddFailedDocs(),
        extractHtmlLinks, extractOtherLinks, metricRegistry);
    // Tika looks up the Parser entry in the ParseContext when it recurses into embedded documents,
    // so nested content also goes through the collecting parser.
    tikaParseContext.set(org.apache.tika.parser.Parser.class, parser);

    // available() only counts bytes readable without blocking, so a zero result just flags the
    // metadata and the parse still runs.
    if (inputStream.available() <= 0) {
      metadata.add("no_raw_data", "true");
    }

    // Errors as well as exceptions are wrapped into an IOException, so a failing parser never
    // escapes this method and always reaches the configured error handling.
    IOException err = null;
    try {
      parser.parse(inputStream, dummy, metadata, tikaParseContext);
    } catch (Exception e) {
      err = new IOException(e);
    } catch (Error e) {
      err = new IOException(e);
    }

    if (err != null) {
      log.debug("Error while parsing {} :", absoluteResourceName, err);
      ParserUtils.handleError(parserConfig.getErrorHandling(), context, emitter, metricRegistry, err);
    }

    // Zero documents counts as a failure only when the main document was not deliberately
    // discarded and no error was already reported, so one failure is never reported twice.
    if (parser.getCount() == 0 && !parser.isMainDiscarded() && !parser.hadError()) {
      String msg = "parsing failed: No documents produced (invalid/unrecognized format?)";
      ParserUtils.handleError(parserConfig.getErrorHandling(), context, emitter, metricRegistry, new IOException(msg));
    }

    ParserContextLoggingUtility.logParserHistoryAnyType(context, "application/xml", TikaParser.class, parserConfig);

    // Returns true in every case, including failed parses; failures surface only through error
    // handling.
    return true;
  }

  /**
   * Create and populate the {@link org.apache.tika.parser.ParseContext} to be used for the parsing operations.
   *
   * @param parserConfig The stage's configuration.
   * @return The context.
   */
  private ParseContext getParseContext(TikaParserStageConfig parserConfig) {
    ParseContext tikaParseContext = new ParseContext();
    tikaParseContext.set(TikaParserStageConfig.class, parserConfig);
    return tikaParseContext;
  }

  @Override
  public List<String> getDefaultMediaTypes() {
    // Returns the list held by the base class.
    return mediaTypeList;
  }
}
