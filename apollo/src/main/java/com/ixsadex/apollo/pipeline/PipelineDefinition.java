package com.ixsadex.apollo.pipeline;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ixsadex.apollo.common.objects.Entity;

import java.util.List;
import java.util.Map;

/**
 * A stored pipeline: its id, its stages in order, its properties and the factory that makes new
 * definitions of the same kind.
 *
 * @param <T> the definition type itself
 */
public interface PipelineDefinition<T extends PipelineDefinition<T>> extends Entity {

  @Override
  String getId();

  List<StageConfig> getStageConfigurations();

  Map<String, String> getProperties();

  @Override
  Map<String, Object> getAdditionalProperties();

  /**
   * @return true if the pipeline has stages that may not run in managed mode
   */
  @JsonIgnore
  boolean isUnsafe();

  @JsonIgnore
  Factory<T> getFactory();

  interface Factory<T extends PipelineDefinition<T>> {
    T newPipelineDefinition(String id, List<StageConfig> stageConfigurations, Map<String, String> properties,
                            Map<String, Object> additionalProperties);
  }
}
