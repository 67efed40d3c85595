package com.ixsadex.apollo.pipeline;

import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.ixsadex.cloud.error.ErrorType;
import com.ixsadex.cloud.error.FusionException;

import java.util.Collections;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of the BasePipelineComponent
 * 
 * @param <T> the type of pipeline definition
 * @param <M> the type of message for the stage
 */
public abstract class DefaultBasePipelineComponent<T extends PipelineDefinition<T>, M>
  implements BasePipelineComponent<T, M>
{
  private static final Logger log = LoggerFactory.getLogger(DefaultBasePipelineComponent.class);

  private final PipelineManager<M> pipelineManager;
  private final ItemReadWriteStore<T> pipelineDefinitionRegistry;
  private final ConfigurationComponent configurationComponent;


  /**
   * Instantiates a new Pipeline component with the given registry and manager
   *
   * @param pipelineDefinitionRegistry the definition registry
   * @param pipelineManager            the pipeline manager
   */
  protected DefaultBasePipelineComponent(ItemReadWriteStore<T> pipelineDefinitionRegistry,
                                         PipelineManager<M> pipelineManager,
                                         ConfigurationComponent configurationComponent)
  {
    this.pipelineDefinitionRegistry = pipelineDefinitionRegistry;
    this.pipelineManager = pipelineManager;
    this.configurationComponent = configurationComponent;
  }

  @Override
  public ItemReadStore.ItemAndVersion<T> getPipeline(String pipelineId) {
    ItemReadStore.ItemAndVersion<T> pipeline = pipelineDefinitionRegistry.getItem(pipelineId);
    if (pipeline.isPresent()) {
      return pipeline;
    }
    throw new FusionException(ErrorType.NOT_FOUND, "Pipeline '" + pipelineId + "' does not exist");
  }

  @Override
  public ItemReadWriteStore<T> getPipelineDefinitionRegistry() {
    return pipelineDefinitionRegistry;
  }

  @NotNull
  protected ItemReadStore.ItemAndVersion<T> getPipelineOrFail(String pipelineId) {
    ItemReadStore.ItemAndVersion<T> pipeline = pipelineDefinitionRegistry.getItem(pipelineId);
    if (!pipeline.isPresent()) {
      throw new FusionException(ErrorType.NOT_FOUND, "Unknown pipeline " + pipelineId);
    }
    if(managedModeEnabled() && pipeline.get().isUnsafe()) {
      T pipelineDefinition = pipeline.get();
      String unsafePipelineStages =
        pipelineDefinition.
        getStageConfigurations().
        stream().
        map(StageConfig::getId).
        collect(Collectors.joining(","));
      throw new FusionException(ErrorType.FORBIDDEN, String.format("Unsafe pipeline %s had the following unsafe stages: %s ", pipelineId, unsafePipelineStages));
    }
    return pipeline;
  }

  @Override
  public void refreshPipeline(String pipelineId) {
    getPipelineOrFail(pipelineId);

    // stop the currently running pipeline
    stopAndFinalizePipelineJob(pipelineId);

    // Don't need the return value. The refreshed pipeline will now be the current
    // until it gets refreshed again.
    pipelineManager.getOrCreatePipeline(pipelineId, Collections.emptyMap());
  }

  @Override
  public void stopAndFinalizePipelineJob(String pipelineId) {
    Optional<Pipeline<M>> pipeline = pipelineManager.getPipeline(pipelineId);
    if (pipeline.isPresent()) {
      if (pipeline.get().getState().equals(Pipeline.State.RUNNING)) {
        pipeline.get().maybeStop();
      } else {
        pipelineManager.finalizeJob(pipelineId);

      }
    }
  }


  /**
   * Get the underlying pipeline manager
   *
   * @return the pipeline manager
   */
  @Override
  public PipelineManager<M> getPipelineManager() {
    return pipelineManager;
  }

  @Override
  public boolean managedModeEnabled() {
    return this.configurationComponent.
                    managedModeEnabled();
  }
}
