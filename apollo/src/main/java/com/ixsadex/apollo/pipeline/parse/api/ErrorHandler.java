package com.ixsadex.apollo.pipeline.parse.api;

import java.io.IOException;

/**
 * Receives the errors that parsers report.
 */
@FunctionalInterface
public interface ErrorHandler {

  void emitError(IOException parsingException, ParserContext context);
}
