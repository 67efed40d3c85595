/*
 * Builds a stage from the values held in StageAssistFactoryParams.
 */
package com.ixsadex.apollo.pipeline;

public interface StageAssistFactory<M, T extends Stage<M, ? extends StageConfig>> {
    T create(StageAssistFactoryParams params);
}
