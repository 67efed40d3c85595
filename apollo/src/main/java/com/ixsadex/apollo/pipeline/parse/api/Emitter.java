package com.ixsadex.apollo.pipeline.parse.api;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.io.IOException;
import java.io.InputStream;

/**
 * What a parser hands its output to: documents, errors, and nested streams (e.g. the entries of an
 * archive) that are parsed in turn.
 */
public interface Emitter extends DocumentEmitter, ErrorHandler {

  void emitStream(InputStream stream, ParserContext context) throws IOException;

  /**
   * Parses a nested stream; the fields of the given document are added to each document parsed from it.
   */
  void emitStreamWithDocument(InputStream stream, PipelineDocument document, ParserContext context) throws IOException;
}
