/*
 * Stage that emits messages itself, with start/stop lifecycle and completion callback.
 */
package com.ixsadex.apollo.pipeline;

public interface Generator<M, C extends StageConfig> extends Stage<M, C>, StageOutput<M>, Lifecycle {
  void onFinished(Runnable task);
}
