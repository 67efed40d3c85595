package com.ixsadex.apollo.pipeline;

/**
 * Creates the contexts that messages carry through a pipeline.
 */
public interface ContextFactory {

  Context newContext();

  Context newContext(StageCallback<?> callback);
}
