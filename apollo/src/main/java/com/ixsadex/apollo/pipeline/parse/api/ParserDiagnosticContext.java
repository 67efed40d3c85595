/*
 * Collects parser diagnostics under one random id per instance. Each add call turns a diagnostic
 * type, with optional message arguments, into a ParserDiagnostic. That diagnostic is tagged with
 * the current stage config's id and type, handed to the consumer and logged at debug level.
 * setParserStageConfig must be called before any add, because the private add reads that config.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import java.util.UUID;
import java.util.function.Consumer;

public class ParserDiagnosticContext {

  private final Consumer<ParserDiagnostic> diagnosticConsumer;
  /**
   * This is generated once per instance, so every diagnostic from this context carries the same
   * id.
   */
  private final String diagnosticId = UUID.randomUUID().toString();

  private ParserStageConfig currentParserConfig;

  public ParserDiagnosticContext(Consumer<ParserDiagnostic> diagnosticConsumer) {
    this.diagnosticConsumer = diagnosticConsumer;
  }

  public String getDiagnosticId() {
    return diagnosticId;
  }

  public void setParserStageConfig(ParserStageConfig parserStageConfig) {
    this.currentParserConfig = parserStageConfig;
  }

  public void add(final ParserDiagnosticType type) {
    add(type.getFilterType().getType(),
        type.isExpectedResult(),
        type.getMessageFormat(),
        type.getHashCode()
    );
  }

  public void add(final ParserDiagnosticType type, final String...msgArgs) {
    add(type.getFilterType().getType(),
        type.isExpectedResult(),
        String.format(type.getMessageFormat(), (Object[]) msgArgs),
        type.getHashCode()
    );
  }

  private void add(final String filter, final boolean result, final String cause, final int code) {
    final ParserDiagnostic parserDiagnostic =
      new ParserDiagnostic(diagnosticId,
          currentParserConfig.getId(),
          currentParserConfig.getType(),
          filter,
          result,
          cause,
          code
        );
    diagnosticConsumer.accept(parserDiagnostic);
    ParsingComponent.LOG.debug(cause);
  }

} // class
