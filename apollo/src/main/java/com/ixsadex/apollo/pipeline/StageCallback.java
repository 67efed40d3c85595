package com.ixsadex.apollo.pipeline;

/**
 * Told about each message a stage passes on or fails on.
 *
 * @param <M> the message type
 */
public interface StageCallback<M> {

  /**
   * @param isLast true if the stage was the last of the pipeline
   */
  void onStageEmit(M message, Context context, String stageId, StageConfig stageConfig, boolean isLast);

  void onStageError(M message, Context context, String stageId, StageConfig stageConfig, Throwable error);
}
