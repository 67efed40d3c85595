package com.ixsadex.apollo.pipeline.parse.impl.tika;

import java.io.ByteArrayOutputStream;

import org.apache.tika.sax.TeeContentHandler;
import org.xml.sax.ContentHandler;

/**
 * The handler of one parse: passes the events to the handler writing the output and, if links are
 * extracted, to the link handler.
 */
public class TikaParsingHandler extends TeeContentHandler {
  private final String location;
  private final ByteArrayOutputStream output;
  private final TikaLinkContentHandler linkHandler;

  public TikaParsingHandler(String location, ByteArrayOutputStream output, ContentHandler main, TikaLinkContentHandler linkHandler) {
    super(linkHandler == null ? new ContentHandler[]{main} : new ContentHandler[]{main, linkHandler});
    this.location = location;
    this.output = output;
    this.linkHandler = linkHandler;
  }

  public String getLocation() {
    return location;
  }

  /**
   * @return the buffer the main handler writes to
   */
  public ByteArrayOutputStream getOutput() {
    return output;
  }

  /**
   * @return the link handler, or null if links are not extracted
   */
  public TikaLinkContentHandler getLinkHandler() {
    return linkHandler;
  }
}
