package com.ixsadex.apollo.pipeline.parse.impl.tika;

import java.io.IOException;
import java.io.InputStream;

import org.apache.tika.detect.Detector;
import org.apache.tika.exception.TikaException;
import org.apache.tika.exception.ZeroByteFileException;
import org.apache.tika.io.TemporaryResources;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MediaTypeRegistry;
import org.apache.tika.parser.CompositeParser;
import org.apache.tika.parser.DefaultParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.SecureContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Detects the type of a stream and parses it with the parser of that type, like Tika's
 * AutoDetectParser, with configurable limits of the zip bomb protection: the ratio of output
 * characters to input bytes, the XML nesting depth and the package entry nesting depth.
 */
public class ConfigurableAutoDetectParser extends CompositeParser {
  private static final long serialVersionUID = 1L;

  private final Detector detector;
  private final long maxCompressionRatio;
  private final long maxDepth;
  private final long maxPackageEntryDepth;

  public ConfigurableAutoDetectParser(Detector detector, long maxCompressionRatio, long maxDepth, long maxPackageEntryDepth) {
    super(MediaTypeRegistry.getDefaultRegistry(), new DefaultParser(MediaTypeRegistry.getDefaultRegistry()));
    this.detector = detector;
    this.maxCompressionRatio = maxCompressionRatio;
    this.maxDepth = maxDepth;
    this.maxPackageEntryDepth = maxPackageEntryDepth;
  }

  @Override
  public void parse(InputStream stream, ContentHandler handler, Metadata metadata, ParseContext context)
      throws IOException, SAXException, TikaException {
    TemporaryResources tmp = new TemporaryResources();
    try {
      TikaInputStream tis = TikaInputStream.get(stream, tmp);
      MediaType type = detector.detect(tis, metadata);
      metadata.set(Metadata.CONTENT_TYPE, type.toString());
      if (tis.getOpenContainer() == null) {
        tis.mark(1);
        if (tis.read() == -1) {
          throw new ZeroByteFileException("InputStream must have > 0 bytes");
        }
        tis.reset();
      }
      SecureContentHandler secure = new SecureContentHandler(handler, tis);
      secure.setMaximumCompressionRatio(maxCompressionRatio);
      secure.setMaximumDepth((int) maxDepth);
      secure.setMaximumPackageEntryDepth((int) maxPackageEntryDepth);
      // embedded documents are parsed by this parser unless the caller set another
      if (context.get(Parser.class) == null) {
        context.set(Parser.class, this);
      }
      try {
        super.parse(tis, secure, metadata, context);
      } catch (SAXException e) {
        secure.throwIfCauseOf(e);
        throw e;
      }
    } finally {
      tmp.dispose();
    }
  }
}
