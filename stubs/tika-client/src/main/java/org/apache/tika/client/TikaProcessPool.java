// Stand-in for org.apache.tika.client.TikaProcessPool, which is in no Tika release: instead of
// parsing in a pool of forked JVMs, it parses in this process with tika-parsers, in a worker thread
// bounded by the parse timeout.
package org.apache.tika.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.tika.detect.DefaultDetector;
import org.apache.tika.detect.Detector;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TemporaryResources;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.DefaultParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.AbstractRecursiveParserWrapperHandler;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.SecureContentHandler;
import org.apache.tika.sax.WriteOutContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a document, writing its text (UTF-8) to a stream and returning its metadata. The
 * properties "parseContent" (false: metadata only), "zipBombCompressionRatio", "zipBombMaxDepth"
 * and "zipBombMaxPackageEntryDepth" configure the parse.
 */
public class TikaProcessPool {
  private final Detector detector = new DefaultDetector();
  private final Parser parser = new DefaultParser();
  private final Parser embeddedParser = new AutoDetectParser();
  private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
    Thread thread = new Thread(runnable, "tika-process-pool");
    thread.setDaemon(true);
    return thread;
  });

  public Metadata parse(String resourceName, String contentType, Properties config, InputStream in, OutputStream out,
                        long parseTimeoutMs, long maxBytesReturned) throws IOException, TikaException {
    Metadata metadata = new Metadata();
    if (resourceName != null) {
      metadata.set("resourceName", resourceName);
    }
    if (contentType != null) {
      metadata.set(Metadata.CONTENT_TYPE, contentType);
    }
    Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    Future<?> parse = executor.submit(() -> {
      parse(in, writer, metadata, config, maxBytesReturned);
      return null;
    });
    try {
      parse.get(parseTimeoutMs, TimeUnit.MILLISECONDS);
    } catch (TimeoutException e) {
      parse.cancel(true);
      throw new TikaException("Parse of " + resourceName + " timed out after " + parseTimeoutMs + " ms");
    } catch (InterruptedException e) {
      parse.cancel(true);
      Thread.currentThread().interrupt();
      throw new TikaException("Parse of " + resourceName + " was interrupted", e);
    } catch (ExecutionException e) {
      throw new TikaException("Parse of " + resourceName + " failed: " + e.getCause().getMessage(), e.getCause());
    } finally {
      writer.flush();
    }
    return metadata;
  }

  private void parse(InputStream in, Writer writer, Metadata metadata, Properties config, long maxBytesReturned)
      throws IOException, SAXException, TikaException {
    boolean parseContent = Boolean.parseBoolean(config.getProperty("parseContent", "true"));
    // WriteOutContentHandler's limit counts characters, not bytes, so maxBytesReturned caps the
    // characters written. Values above Integer.MAX_VALUE are clamped to it, and -1 turns the limit
    // off. Reaching the limit ends the parse with WRITE_LIMIT_REACHED set rather than with an
    // error.
    WriteOutContentHandler text = new WriteOutContentHandler(writer, (int) Math.min(Integer.MAX_VALUE, maxBytesReturned));
    ContentHandler handler = parseContent ? new BodyContentHandler(text) : new DefaultHandler();
    ParseContext context = new ParseContext();
    context.set(Parser.class, embeddedParser);
    try (TemporaryResources tmp = new TemporaryResources()) {
      TikaInputStream tis = TikaInputStream.get(in, tmp);
      metadata.set(Metadata.CONTENT_TYPE, detector.detect(tis, metadata).toString());
      SecureContentHandler secure = new SecureContentHandler(handler, tis);
      secure.setMaximumCompressionRatio(Long.parseLong(config.getProperty("zipBombCompressionRatio", "100")));
      secure.setMaximumDepth(Integer.parseInt(config.getProperty("zipBombMaxDepth", "100")));
      secure.setMaximumPackageEntryDepth(Integer.parseInt(config.getProperty("zipBombMaxPackageEntryDepth", "10")));
      try {
        parser.parse(tis, secure, metadata, context);
      } catch (SAXException e) {
        if (text.isWriteLimitReached(e)) {
          metadata.set(AbstractRecursiveParserWrapperHandler.WRITE_LIMIT_REACHED, "true");
          return;
        }
        secure.throwIfCauseOf(e);
        throw e;
      }
    }
  }
}
