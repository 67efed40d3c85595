/*
 * Parses documents by sending them to a remote Tika server through TikaServerClient. init must run
 * before parse: it loads the shared Tika media type list into a set used by isParseable, stores
 * the image flag, and builds the client with a retry policy and either the custom endpoints or the
 * single injected address. parse spools the stream to a uniquely named temp file, sends that file
 * with the stage's size, count and timeout limits, and turns the returned metadata and text into
 * one PipelineDocument for the emitter. The temp file is deleted whether or not the call succeeds.
 * When the client throws a runtime exception, a failure document may be emitted and the error is
 * rethrown as TikaServerClientException.
 */
package com.ixsadex.apollo.pipeline.parse.impl.tika;

import com.codahale.metrics.MetricRegistry;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.Parser;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParserContextLoggingUtility;
import com.ixsadex.apollo.pipeline.parse.api.TikaServerParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.internal.ParserDiscoveryAnnotation;
import com.ixsadex.apollo.pipeline.parse.internal.ParserUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import net.jodah.failsafe.RetryPolicy;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.RestClientResponseException;
import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.DefaultHandler;

@ParserDiscoveryAnnotation(type = "tikaserver")
public class TikaServerParser implements Parser<TikaServerParserStageConfig> {

  private static final Logger log = LoggerFactory.getLogger(TikaServerParser.class);
  protected final ContentHandler dummy = new DefaultHandler();
  private final MetricRegistry metricRegistry;

  @VisibleForTesting
  protected TikaServerClient tikaServerClient;
  /**
   * Both stay empty until init, so isParseable rejects every type before then.
   */
  private List<String> mediaTypeList = Collections.emptyList();
  private Set<String> mediaTypeSet = Collections.emptySet();
  /**
   * Copied from the stage config in init and read by skipImage.
   */
  private boolean images;

  /**
   * Used only when the stage config lists no custom endpoints.
   */
  @Value("${tika.address:http://tikaserver:9998}")
  private String tikaAddress;
  private TikaServerParserStageConfig parserConfig;

  @Inject
  public TikaServerParser(MetricRegistry metricRegistry) {
    this.metricRegistry = metricRegistry;
  }

  /**
   * Temp files live in this subdirectory of java.io.tmpdir, or of /tmp when that property is
   * unset; FileUtils.copyInputStreamToFile creates missing parent directories.
   */
  private static File getTikaWorkDir() {
    // grab the environment's temporary directory
    File tikaWorkDir = new File(System.getProperty("java.io.tmpdir", "/tmp"), "tika-server-parser");
    return tikaWorkDir;
  }

  @Override
  public void init(TikaServerParserStageConfig parserConfig) {
    mediaTypeList = TikaParser.getMediaTypesSingleton();
    mediaTypeSet = new HashSet<>(mediaTypeList);
    images = parserConfig.isIncludeImages();

    // Backoff starts at the delay and multiplies by the factor up to the maximum delay; for
    // example 100 ms, factor 2 and maximum 1000 ms waits 100, 200, 400, 800, 1000 ms. Retrying
    // also stops once the overall maximum duration is reached.
    RetryPolicy retryPolicy = new RetryPolicy()
        .withMaxRetries((int) parserConfig.getTikaServerClientMaxRetries())
        .withBackoff(parserConfig.getTikaServerClientBackOffDelayMs(), parserConfig.getTikaServerClientBackOffMaxDelayMs(), TimeUnit.MILLISECONDS, parserConfig.getTikaServerClientBackOffDelayFactor())
        .withMaxDuration(parserConfig.getTikaServerClientRetryMaxDurationMs(), TimeUnit.MILLISECONDS)
        .retryOn(e -> !(e instanceof RestClientResponseException)); // don't retry on HTTP error responses
    // A null or empty custom endpoint list falls back to the single configured address.
    tikaServerClient = new
        TikaServerClient(parserConfig.getCustomTikaServerEndpoints() != null && !parserConfig.getCustomTikaServerEndpoints().isEmpty() ?
        parserConfig.getCustomTikaServerEndpoints() : Collections.singletonList(tikaAddress), retryPolicy);
  }

  @Override
  public boolean isParseable(byte[] peek, ParserContext context, TikaServerParserStageConfig parserConfig) {
    // Detecting the charset here writes it into the context, so later stages see it as well.
    if (!context.getCharset().isPresent()) {
      context.setCharset(ParserUtils.detectCharset(peek, context));
    }
    MediaType mt;
    // A content type already on the context wins over sniffing the peeked bytes.
    if (!context.getContentType().isPresent()) {
      mt = ParserUtils.detectMediaType(peek, context, true);
    } else {
      mt = MediaType.parse(context.getContentType().get());
    }

    // No detectable media type means the document is rejected.
    if (mt == null)
      return false;

    List<String> excludeTypes = parserConfig.getExcludeContentTypes();
    // Exclusions are checked before inclusion, so an excluded type is rejected even when it is in
    // the supported set.
    if (!excludeTypes.isEmpty()) {
      if (ignoreContentType(excludeTypes, mt))
        return false;
    }

    // Matches on the base type, which drops parameters: "text/html; charset=UTF-8" is looked up as
    // "text/html".
    return mediaTypeSet.contains(mt.getBaseType().toString());
  }

  private boolean ignoreContentType(List<String> excludedTypes, MediaType mt) {
    javax.ws.rs.core.MediaType mediaType = javax.ws.rs.core.MediaType.valueOf(mt.getBaseType().toString());
    if (!excludedTypes.isEmpty()) {
      for (String excludedType : excludedTypes) {
        javax.ws.rs.core.MediaType excludedMediaType = javax.ws.rs.core.MediaType.valueOf(excludedType);
        if (mediaType.isCompatible(excludedMediaType))
          return true;
      }
    }
    return false;
  }

  @Override
  public boolean parse(InputStream inputStream, ParserContext context, TikaServerParserStageConfig parserConfig, Emitter emitter) throws IOException {
    Metadata metadata = getMetadata(context);
    // getMetadata maps the context's charset to Content-Encoding; that entry is removed before the
    // metadata is sent.
    metadata.remove("Content-Encoding");

    if (inputStream.available() <= 0) {
      metadata.add("no_raw_data", "true");
    }
    // Receives the extracted text from the server.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    String absoluteResourceName = context.getAbsoluteResourceName();

    log.info("Parsing resourceName={}, maxBytesReturned={}, maxMetadataFieldBytes={}, maxEmbeddedDocs={}",
        absoluteResourceName,
        parserConfig.getMaxBytesReturned(),
        parserConfig.getMaxMetadataFieldBytes(),
        parserConfig.getMaxEmbeddedDocs());

    // A random UUID name keeps concurrent parses from overwriting each other's files.
    File saveToFile = new File(getTikaWorkDir(), UUID.randomUUID().toString());
    try {
      // Consumes the whole stream; an IOException here is not caught below and propagates without
      // a failure document.
      FileUtils.copyInputStreamToFile(inputStream, saveToFile);
      tikaServerClient
          .parse(absoluteResourceName, context.getContentType(), saveToFile, metadata, baos, parserConfig.getMaxBytesReturned(), parserConfig.getMaxMetadataFieldBytes(),
              parserConfig.getMaxEmbeddedDocs(), parserConfig.getParseTimeoutMs(), parserConfig.isCleanNonAsciiText());
    } catch (RuntimeException e) {
      // Runs before the finally block deletes the file, so the failure document can still read the
      // original bytes.
      handleFailure(parserConfig, e, saveToFile, emitter, context);
      throw new TikaServerClientException(e.getMessage(), e);
    } finally {
      FileUtils.deleteQuietly(saveToFile);
    }

    // The server reports its own exceptions in the returned metadata; a zero-byte error is only
    // logged, and a document is still emitted.
    String tikaRuntimeException = metadata.get("X-TIKA:EXCEPTION:runtime");
    if (StringUtils.startsWith(tikaRuntimeException,
        "org.apache.tika.exception.ZeroByteFileException: InputStream must have > 0 bytes")) {
      log.error("Tika remote server received no bytes to parse."
              + " Note: In order to use the 'Local file path optimization' the tika server must have '-Dtika.ALLOW_LOCAL_FILE_OPTIMIZATION=true' in its jvmOptions."
              + " Error from tika: {}",
          tikaRuntimeException);
    }

    log.info("Successfully parsed {} - numMetadataFields={}, numBytesOfTextExtracted={}",
        absoluteResourceName, metadata.size(), baos.size());

    // Emits a single document with status "ok" and the current time as parsing_time.
    addDocument(metadata, baos.toByteArray(),
        System.currentTimeMillis(), "ok", emitter, context);

    ParserContextLoggingUtility.logParserHistoryAnyType(context, "application/xml", TikaServerParser.class, parserConfig);

    return true;
  }

  /**
   * Emits a document only when failed docs are enabled; its content is the temp file's bytes only
   * when original content is enabled, and if reading fails the document goes out without content.
   */
  private void handleFailure(TikaServerParserStageConfig config, RuntimeException e, File originalContent,
                             Emitter emitter, ParserContext context) {
    if (config.isAddFailedDocs()) {
      PipelineDocument doc = new PipelineDocument();
      if (config.isAddOriginalContent()) {
        try (FileInputStream inputStream = new FileInputStream(originalContent)) {
          doc.setContent(StreamUtils.copyToByteArray(inputStream));
        } catch (IOException ex) {
          log.warn("Couldn't read the temp tika file", ex);
        }

      }
      doc.addField("parsing", "failed: " + e.getMessage(), "creator", "tika-parser");
      emitter.emitDocument(doc, context);
    }
  }

  /**
   * Maps context keys to Tika names: resource_name becomes resourceName, content_length becomes
   * Content-Length, charset becomes Content-Encoding and last_modified becomes the Tika
   * last-modified name. Keys starting with "field_", "id-field" and content_type are skipped, and
   * all other keys pass unchanged. Each value is added as its toString(), so a key with several
   * values becomes multi-valued.
   */
  protected Metadata getMetadata(ParserContext context) {
    Metadata metadata = new Metadata();

    for (Map.Entry<String, List<Object>> e : context.entrySet()) {
      String key = e.getKey();
      if (key.equals("resource_name")) {
        key = "resourceName";
      } else if (key.equals("content_length")) {
        key = "Content-Length";
      } else if (!key.startsWith("field_") && !key.equals("id-field")) {
        if (key.equals("content_type")) {
          continue; // resource attributes do not hold the REAL Content-Type.
        } else if (key.equals("charset")) {
          key = "Content-Encoding";
        } else if (key.equals("last_modified")) {
          key = Metadata.LAST_MODIFIED.getName();
        }
      } else {
        continue;
      }

      for (Object val : e.getValue()) {
        metadata.add(key, val.toString());
      }
    }

    // set replaces any mapped values, so the context's own resource name always wins.
    if (context.getResourceName() != null) {
      metadata.set("resourceName", context.getResourceName());
      metadata.set("absolute_resource_name", context.getAbsoluteResourceName());
    }

    Optional<String> contentType = context.getContentType();

    if (contentType.isPresent()) {
      metadata.set("Content-Type", contentType.get());
    }

    return metadata;
  }

  /**
   * Copies single values with set and multi-valued names value by value, so the edits in
   * addDocument leave the caller's metadata untouched.
   */
  private Metadata deepCopy(Metadata m) {
    Metadata clone = new Metadata();
    for (String n : m.names()) {
      if (!m.isMultiValued(n)) {
        clone.set(n, m.get(n));
      } else {
        String vals[] = m.getValues(n);
        for (int i = 0; i < vals.length; ++i) {
          clone.add(n, vals[i]);
        }
      }
    }
    return clone;
  }

  /**
   * Any type starting with "image" is dropped when images are disabled, and each drop marks the
   * skipped.image meter.
   */
  private boolean skipImage(String contentType) {
    if (contentType.startsWith("image") && !images) {
      metricRegistry.meter("skipped.image").mark();
      return true;
    }
    return false;
  }

  /**
   * Creates an FTS document, populates the fields from the metadata along with the provided text and other parameters
   * , including the associated metadata.
   * Passes the document to the consumer.
   * The metadata could contain multiple Content-Type values, the first one that is different to the requested MIME is
   * used.
   */
  private void addDocument(
      Metadata metadata,
      byte[] content,
      long statusTime,
      String msg,
      Emitter emitter,
      ParserContext pctx) {
    PipelineDocument doc = new PipelineDocument();

    // Metadata.get returns the first Content-Type value, which serves as the reference the loop
    // below compares against.
    String contentType = metadata.get("Content-Type");
    if (contentType == null) {
      contentType = "application/octet-stream"; // fallback to something if the parser didn't return anything
    }

    metadata = deepCopy(metadata);
    // tika may return multiple Content-Type values, so pick the first one that differs from
    // what was originally advertised
    String mime = null;
    // Example: values "text/html" and "text/html; charset=UTF-8" give "text/html; charset=UTF-8";
    // if every value equals the first, or there are none, the reference value is used.
    String mimes[] = metadata.getValues("Content-Type");
    metadata.remove("Content-Type");
    if (mimes != null && mimes.length > 0) {
      for (String mn : mimes) {
        if (!mn.equals(contentType)) {
          mime = mn;
          break;
        }
      }
    }

    if (mime == null) {
      mime = contentType;
    }

    // A skipped image returns before anything is emitted, so no document is produced for it.
    if (skipImage(mime)) {
      return;
    }

    metadata.set("Content-Type", mime);

    MediaType.parse(mime);

    String body = null;
    // Empty server output leaves the document without a body field.
    if (content.length > 0) {
      try {
        body = new String(content, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        body = new String(content, Charsets.UTF_8);
      }
      log.trace("---\nExtracted content body length: {} extracted content body: <<{}>>", body.length(), body);
    }

    if (body != null) {
      doc.setField("body", body);
    }

    // The fallback length is the body's character count, not a byte count, and it is added only
    // when the server returned no Content-Length.
    String length = metadata.get("Content-Length");
    if (length == null && body != null) {
      doc.addField("Content-Length", body.length());
      doc.addHint("Content-Length", "type_string");
    }

    // The value is parsed as an int, so it must be numeric when present.
    String savedBodyLength = metadata.get("TIKA:saved_body_length");
    if (StringUtils.isNotBlank(savedBodyLength)) {
      doc.addField("tika_saved_body_length_i", Integer.parseInt(savedBodyLength));
    }

    // A missing last-modified value, or one equal to the fixed placeholder checked here, is
    // replaced by the creation date.
    String lastModificationDate = metadata.get(Metadata.LAST_MODIFIED);
    if (lastModificationDate == null || lastModificationDate.equals("0002-11-30T00:00:00Z")) {
      metadata.set(Metadata.LAST_MODIFIED, metadata.get(TikaCoreProperties.CREATED));
    }

    // Every remaining metadata name becomes a string-typed field, with a multi-valued hint when it
    // has more than one value; resourceName is skipped here and added below.
    for (String name : metadata.names()) {
      if ("resourceName".equals(name))
        continue;

      String[] fieldValues = metadata.getValues(name);
      for (String value : fieldValues) {
        doc.addField(name, value, "creator", "tika-parser");
      }
      doc.addHint(name, "type_string");
      if (fieldValues.length > 1) {
        doc.addHint(name, "field_multi_valued");
      }
    }

    String containerName = metadata.get("container");
    if (containerName != null) {
      // setField replaces the value the loop added for container.
      doc.setField("container", containerName, "creator", "tika-parser");
      doc.addHint("container", "type_string");
    }

    String resourceName = metadata.get("resourceName");
    // absolute_resource_name is written only together with resourceName, and only when the
    // document does not already have that field.
    if (resourceName != null && !doc.hasField("resourceName")) {
      doc.setField("absolute_resource_name", metadata.get("absolute_resource_name"));
      doc.addHint("absolute_resource_name", "type_string");

      doc.addField("resourceName", resourceName, "creator", "tika-parser");
      doc.addHint("resourceName", "type_string");
    }

    doc.setField("parsing", msg, "creator", "tika-parser");
    doc.addHint("parsing", "type_string");

    doc.setField("parsing_time", statusTime, "creator", "tika-parser");
    doc.addHint("parsing_time", "type_long");

    // The id is cleared, so the document has no id when it reaches the emitter.
    doc.setId(null);

    emitter.emitDocument(doc, pctx);
  }

  @Override
  public List<String> getDefaultMediaTypes() {
    return mediaTypeList;
  }

  private byte[] copyContent(InputStream inputStream) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    IOUtils.copy(inputStream, baos);
    return baos.toByteArray();
  }
}
