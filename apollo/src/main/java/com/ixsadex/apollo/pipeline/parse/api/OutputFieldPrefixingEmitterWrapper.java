/*
 * Wraps another Emitter. Each document passed to emitDocument has its field names prefixed through
 * PipelineDocumentParserUtils before it reaches the delegate, and every other call is forwarded
 * unchanged.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.PipelineDocumentParserUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Prefixes the field names of every emitted document, then hands it on.
 */
public class OutputFieldPrefixingEmitterWrapper implements Emitter {
  private final String prefix;
  private final Emitter delegate;

  public OutputFieldPrefixingEmitterWrapper(String prefix, Emitter delegate) {
    this.prefix = prefix;
    this.delegate = delegate;
  }

  @Override
  public void emitDocument(PipelineDocument document, ParserContext context) {
    // The prefixing call's result is not used and the same object goes on to the delegate, so the
    // renaming must happen on the document itself.
    PipelineDocumentParserUtils.prefixPipelineDocumentFields(document, prefix);
    delegate.emitDocument(document, context);
  }

  @Override
  public void emitDiagnostic(ParserDiagnostic diagnostic) {
    delegate.emitDiagnostic(diagnostic);
  }

  @Override
  public void emitStream(InputStream stream, ParserContext context) throws IOException {
    delegate.emitStream(stream, context);
  }

  @Override
  public void emitStreamWithDocument(InputStream stream, PipelineDocument document, ParserContext context) throws IOException {
    // The document attached to a nested stream is passed on unprefixed; only documents arriving
    // through emitDocument are renamed here.
    delegate.emitStreamWithDocument(stream, document, context);
  }

  @Override
  public void emitError(IOException parsingException, ParserContext context) {
    delegate.emitError(parsingException, context);
  }
}
