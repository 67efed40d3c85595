package com.ixsadex.apollo.pipeline.parse.impl.tika;

import org.apache.tika.sax.AbstractRecursiveParserWrapperHandler;

/**
 * Metadata keys the Tika parsers set.
 */
public final class TikaConstants {

  /** The path of an embedded resource within its container, e.g. "report.docx#image1.png" */
  public static final String EMBEDDED_RESOURCE_PATH = AbstractRecursiveParserWrapperHandler.EMBEDDED_RESOURCE_PATH.getName();

  /** Set when more text was produced than the handler may write */
  public static final String WRITE_LIMIT_REACHED = AbstractRecursiveParserWrapperHandler.WRITE_LIMIT_REACHED.getName();

  /** Set when more embedded resources were found than are parsed */
  public static final String EMBEDDED_RESOURCE_LIMIT_REACHED = AbstractRecursiveParserWrapperHandler.EMBEDDED_RESOURCE_LIMIT_REACHED.getName();

  private TikaConstants() {
  }
}
