package com.ixsadex.apollo.pipeline.parse.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/**
 * A parser of one kind of content, configured by its stage config.
 *
 * @param <T> the stage config type
 */
public interface Parser<T extends ParserStageConfig> {

  /**
   * Called once with the stage config before the parser is used.
   */
  default void init(T parserConfig) {
  }

  /**
   * @param peek the first bytes of the stream
   * @return true if this parser can parse the stream
   */
  boolean isParseable(byte[] peek, ParserContext context, T parserConfig);

  /**
   * Parses the stream, handing the documents to the emitter.
   *
   * @return true if the stream was parsed
   */
  boolean parse(InputStream inputStream, ParserContext context, T parserConfig, Emitter emitter) throws IOException;

  /**
   * @return the media types this parser accepts unless the stage config says otherwise
   */
  List<String> getDefaultMediaTypes();

  /**
   * @return the resource name patterns this parser accepts whatever the media type
   */
  default List<ParserConfig.SyntaxAndPattern> getDefaultPathPatterns() {
    return Collections.emptyList();
  }
}
