/*
 * Holds the character set and byte order mark settings shared by the text parser stage configs.
 * Subclasses pass both through this constructor, which turns a missing or empty charset into the
 * detect marker and a missing ignoreBOM flag into false.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations;

/**
 * Base of the configurations of the parsers that read a stream as text.
 */
public abstract class AbstractTextParserStageConfig extends ParserStageConfig {

  public static final String DETECT_CHARSET = "detect";

  @Annotations.SchemaProperty(title = "Character set", description = "Character set of the text, or 'detect' to detect it",
                              defaultValue = DETECT_CHARSET)
  private final String charset;

  @Annotations.SchemaProperty(title = "Ignore the byte order mark", description = "Ignore the character set a byte order mark declares",
                              defaultValue = "false")
  private final boolean ignoreBOM;

  protected AbstractTextParserStageConfig(String id, String charset, Boolean ignoreBOM, ErrorHandling errorHandling) {
    super(id, errorHandling);
    // Null and the empty string both map to DETECT_CHARSET, so getCharset never returns null or an
    // empty value.
    this.charset = charset == null || charset.isEmpty() ? DETECT_CHARSET : charset;
    this.ignoreBOM = ignoreBOM != null && ignoreBOM;
  }

  @JsonProperty("charset")
  public String getCharset() {
    return charset;
  }

  @JsonProperty("ignoreBOM")
  public boolean getIgnoreBOM() {
    return ignoreBOM;
  }
}
