package com.ixsadex.apollo.pipeline;

/**
 * Base class for {@link Generator} implementations
 *
 * @param <M> the message type
 * @param <C> the configuration type
 */
public abstract class AbstractGenerator<M, C extends StageConfig> extends AbstractStage<M, C> implements Generator<M, C> {
  private StageOutput<M> stageOutput;
  protected Runnable finishedRunnable;

  public void setStageOutput(StageOutput<M> stageOutput) {
    this.stageOutput = stageOutput;
  }

  protected void finish() {
    if (finishedRunnable != null) { finishedRunnable.run(); }
  }

  @Override
  public void onFinished(Runnable finishedRunnable) {
    this.finishedRunnable = finishedRunnable;
  }

  @Override
  public void send(M message, Context context) {
    stageOutput.send(message, context);
  }
}
