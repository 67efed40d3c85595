/*
 * Logs each stage emission at trace level, marking when the last stage emitted, and each stage
 * error at error level; the context and the stage config are not used.
 */
package com.ixsadex.apollo.pipeline.impl;

import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.StageConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs what the stages emit and the errors they report.
 */
public class DefaultStageCallback<M> implements StageCallback<M> {
  private static final Logger LOG = LoggerFactory.getLogger(DefaultStageCallback.class);

  @Override
  public void onStageEmit(M message, Context context, String stageId, StageConfig stageConfig, boolean isLast) {
    // The third placeholder gets " (end of pipeline)" when isLast is true, and an empty string
    // otherwise.
    LOG.trace("Stage {} emitted {}{}", stageId, message, isLast ? " (end of pipeline)" : "");
  }

  @Override
  public void onStageError(M message, Context context, String stageId, StageConfig stageConfig, Throwable error) {
    // SLF4J takes a trailing Throwable with no placeholder of its own as the exception, so the
    // stack trace is logged too.
    LOG.error("Stage {} failed on {}", stageId, message, error);
  }
}
