package com.ixsadex.tracing.util;

import brave.NoopSpanCustomizer;
import brave.Span;
import brave.SpanCustomizer;
import brave.Tracer;
import brave.Tracing;

import java.util.function.Function;

/**
 * Traces a piece of work as a span of the current Brave tracer; without a tracer it does nothing.
 * Either open a scope with {@link #withinScope()} and close it, or run the work with {@link #execute}.
 */
public class TraceHelper implements AutoCloseable {

  private final Tracer tracer = Tracing.currentTracer();
  private final Span span;
  private Tracer.SpanInScope scope;

  public TraceHelper(String name) {
    this.span = tracer == null ? null : tracer.nextSpan().name(name);
  }

  public TraceHelper tag(String key, String value) {
    if (span != null) {
      span.tag(key, value);
    }
    return this;
  }

  /**
   * Starts the span and makes it current until {@link #close()}.
   */
  public TraceHelper withinScope() {
    if (span != null) {
      span.start();
      scope = tracer.withSpanInScope(span);
    }
    return this;
  }

  /**
   * Runs the work within the span, which the work may tag, and finishes the span.
   */
  public <T> T execute(Function<SpanCustomizer, T> work) {
    withinScope();
    try {
      return work.apply(span != null ? span : NoopSpanCustomizer.INSTANCE);
    } catch (RuntimeException e) {
      if (span != null) {
        span.error(e);
      }
      throw e;
    } finally {
      close();
    }
  }

  @Override
  public void close() {
    if (scope != null) {
      scope.close();
      scope = null;
    }
    if (span != null) {
      span.finish();
    }
  }
}
