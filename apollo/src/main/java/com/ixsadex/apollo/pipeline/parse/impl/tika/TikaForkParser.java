/*
 * Parses a stream in a separate Tika process taken from an injected TikaProcessPool and emits one
 * document built from the text written back and the returned metadata. init only sets up the
 * in-process parser, with fixed limits, that supplies the media type list and backs isParseable.
 * The per-stage zip bomb limits and link extraction travel to the forked process as properties on
 * each parse call. Errors from the pool go to the configured error handling, and a document is
 * still emitted afterwards.
 */
package com.ixsadex.apollo.pipeline.parse.impl.tika;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.Parser;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParserContextLoggingUtility;
import com.ixsadex.apollo.pipeline.parse.api.TikaForkParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.internal.ParserDiscoveryAnnotation;
import com.ixsadex.apollo.pipeline.parse.internal.ParserUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import javax.inject.Inject;

import org.apache.tika.client.TikaProcessPool;
import org.apache.tika.metadata.Metadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParserDiscoveryAnnotation(type="tikafork")
public class TikaForkParser extends AbstractTikaParser implements Parser<TikaForkParserStageConfig>{

  private static final Logger log = LoggerFactory.getLogger(TikaForkParser.class);

  private final MetricRegistry metricRegistry;
  private final TikaProcessPool tikaProcessPool;

  @Inject
  public TikaForkParser(MetricRegistry metricRegistry, TikaProcessPool tikaProcessPool) {
    this.metricRegistry = metricRegistry;
    this.tikaProcessPool = tikaProcessPool;
  }

  @Override
  public void init(TikaForkParserStageConfig parserConfig) {
    // These limits are fixed values (compression ratio 200, depth 200, package entry depth 20) for
    // the local parser and do not read parserConfig.
    super.init(Long.parseLong("200"), Long.parseLong("200"), Long.parseLong("20"));
  }

  @Override
  public boolean isParseable(byte[] peek, ParserContext context, TikaForkParserStageConfig parserConfig) {
    return super.isParseable(peek, context, parserConfig.getMediaTypes(), parserConfig.getExcludeContentTypes(),
            parserConfig.isIncludeImages());
  }

  @Override
  public boolean parse(InputStream inputStream, ParserContext context, TikaForkParserStageConfig parserConfig,
          Emitter emitter) throws IOException {

    // Properties carry the stage's settings to the forked process, each converted to a string.
    Properties parseConfigProperties = new Properties();
    parseConfigProperties.setProperty("zipBombCompressionRatio", String.valueOf(parserConfig.getZipBombCompressionRatio()));
    parseConfigProperties.setProperty("zipBombMaxDepth", String.valueOf(parserConfig.getZipBombMaxDepth()));
    parseConfigProperties
            .setProperty("zipBombMaxPackageEntryDepth", String.valueOf(parserConfig.getZipBombMaxPackageEntryDepth()));
    parseConfigProperties.setProperty("extractHtmlLinks", String.valueOf(parserConfig.isExtractHtmlLinks()));
    parseConfigProperties.setProperty("parseContent", "true");

    // Built from the context, then replaced by the metadata the pool returns; it is kept only when
    // the pool call throws.
    Metadata metadata = getMetadata(context);
    String absoluteResourceName = context.getAbsoluteResourceName();
    boolean noRawData = false;

    // An available() value of zero or less is taken as an empty stream, and the document is then
    // emitted with status no_raw_data.
    if (inputStream.available() <= 0) {
      noRawData = true;
      metadata.add("no_raw_data", "true");
    }

    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    IOException err = null;
    try {
      // parse in the forked Tika process, writing the content to baos and returning the metadata
      metadata = tikaProcessPool
              .parse(context.getAbsoluteResourceName(), context.getContentType().orElse(null), parseConfigProperties, inputStream,
                      baos, parserConfig.getParseTimeoutMs(), parserConfig.getMaxBytesReturned());
    } catch (Throwable e) {
      // Any Throwable from the pool, including errors and runtime exceptions, is wrapped as an
      // IOException so that one error path handles it.
      err = new IOException(e);
    }

    if (err != null) {
      log.debug("Error while parsing " + absoluteResourceName + ":", err);

      // Handling depends on the stage's error setting; unless that call throws, execution
      // continues and a document is still emitted.
      ParserUtils.handleError(parserConfig.getErrorHandling(), context, emitter, metricRegistry, err);
    }

    // add document
    if (noRawData) {
      // The marker is removed from the metadata before the document is built, since the status
      // argument carries it instead.
      metadata.remove("no_raw_data");
      addDocument(metadata, baos.toByteArray(), "no_raw_data", emitter, context);
    } else {
      addDocument(metadata, baos.toByteArray(), "ok", emitter, context);
    }

    ParserContextLoggingUtility.logParserHistoryAnyType(context, "application/xml", TikaForkParser.class, parserConfig);
    return true;
  }

  private void addDocument(Metadata metadata, byte[] content, String parseStatus, Emitter emitter, ParserContext pctx) {

    // The captured bytes are handed over through a supplier; a null result means no document is
    // emitted.
    PipelineDocument doc = CollectingParser
            .newDocument(() -> content, () -> null, null, metadata, null, true, false, parseStatus);
    if (doc != null) {
      emitter.emitDocument(doc, pctx);
    }
  }


  @Override
  public List<String> getDefaultMediaTypes() {
    // Returns the list filled by init, so this is null until init has run.
    return mediaTypeList;
  }
}
