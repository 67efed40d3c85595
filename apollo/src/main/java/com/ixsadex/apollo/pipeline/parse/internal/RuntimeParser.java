/*
 * The contract of a parser ready to run. isParseable judges from the first bytes of a stream
 * whether parse should be called. parse reads the stream and hands results to the emitter.
 */
package com.ixsadex.apollo.pipeline.parse.internal;

import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * A parser bound to its stage config.
 */
public interface RuntimeParser {

  String getId();

  boolean isParseable(byte[] peek, ParserContext context);

  boolean parse(InputStream inputStream, ParserContext context, Emitter emitter) throws IOException;

  List<String> getDefaultMediaTypes();

  List<ParserConfig.SyntaxAndPattern> getDefaultPathPatterns();
}
