package com.ixsadex.apollo.pipeline.parse.impl.tika;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.tika.exception.TikaException;
import org.apache.tika.io.CloseShieldInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AbstractParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.OfflineContentHandler;
import org.apache.tika.utils.XMLReaderUtils;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Passes the elements, attributes, text and processing instructions of an XML document to the
 * handler as they are, instead of the XHTML text that Tika's XML parser makes of them. External
 * entities are not resolved.
 */
public class XMLTagParser extends AbstractParser {
  private static final long serialVersionUID = 1L;

  private static final Set<MediaType> SUPPORTED_TYPES =
      Collections.unmodifiableSet(new HashSet<>(Arrays.asList(MediaType.application("xml"), MediaType.text("xml"))));

  @Override
  public Set<MediaType> getSupportedTypes(ParseContext context) {
    return SUPPORTED_TYPES;
  }

  @Override
  public void parse(InputStream stream, ContentHandler handler, Metadata metadata, ParseContext context)
      throws IOException, SAXException, TikaException {
    if (metadata.get(Metadata.CONTENT_TYPE) == null) {
      metadata.set(Metadata.CONTENT_TYPE, "application/xml");
    }
    XMLReaderUtils.parseSAX(new CloseShieldInputStream(stream), new OfflineContentHandler(handler), context);
  }
}
