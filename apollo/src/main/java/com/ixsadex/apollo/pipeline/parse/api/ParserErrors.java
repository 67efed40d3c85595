/*
 * Registers the parser component's three error types when the class initializes, each under
 * component "PARSER" with a fixed code from 1 to 3 and a message, so callers can share the
 * returned constants.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import com.ixsadex.apollo.common.error.ErrorType;

public class ParserErrors {
  public static final String COMPONENT = "PARSER";

  public static final ErrorType NoMediaTypeFound = register(1, "No media type was declared or detected for the stream");
  public static final ErrorType CouldNotFindParserForStream = register(2, "Could not find a parser stage for the stream");
  public static final ErrorType ErrorDuringParsing = register(3, "Error during parsing");

  private static ErrorType register(int code, String message) {
    return ErrorType.register(COMPONENT, code, message);
  }
}
