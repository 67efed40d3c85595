package com.ixsadex.apollo.pipeline.parse.impl.tika;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import org.apache.tika.sax.BodyContentHandler;

/**
 * Writes the text of the body of a parsed document to a stream in the given encoding; the text is
 * flushed at the end of the document.
 */
public class TikaBodyContentHandler extends BodyContentHandler {

  public TikaBodyContentHandler(OutputStream out, String encoding) throws UnsupportedEncodingException {
    super(new OutputStreamWriter(out, encoding));
  }
}
