/*
 * Stores pipeline definitions by pipeline id, with operations to register, look up, update, remove
 * and list them.
 */
package com.ixsadex.apollo.pipeline;

import java.util.List;
import java.util.Optional;

public interface PipelineDefinitionRegistry<T extends PipelineDefinition<T>> {

  T register(T pipeline);

  Optional<T> get(String pipelineId);

  Optional<T> getCached(String pipelineId);

  T update(String pipelineId, T pipeline);

  boolean unregister(String pipelineId);

  List<T> list();

}
