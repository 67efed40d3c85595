package com.ixsadex.apollo.pipeline.parse.api;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import org.slf4j.LoggerFactory;

/**
 * Receives the documents a parser produces.
 */
@FunctionalInterface
public interface DocumentEmitter {

  void emitDocument(PipelineDocument document, ParserContext context);

  /**
   * Receives the diagnostics of the parser selection; they are logged unless an emitter keeps them.
   */
  default void emitDiagnostic(ParserDiagnostic diagnostic) {
    LoggerFactory.getLogger(DocumentEmitter.class).debug("Parser diagnostic: {}", diagnostic);
  }
}
