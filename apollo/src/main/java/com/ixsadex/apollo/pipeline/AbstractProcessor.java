/*
 * Processor base adding nothing beyond AbstractStage's defaults.
 */
package com.ixsadex.apollo.pipeline;

public abstract class AbstractProcessor<M, C extends StageConfig> extends AbstractStage<M, C> implements Processor<M> {
  protected AbstractProcessor() {
  }
}
