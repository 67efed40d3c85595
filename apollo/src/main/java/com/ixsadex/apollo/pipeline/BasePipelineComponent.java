package com.ixsadex.apollo.pipeline;

import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReadWriteStore;

/**
 * Base interface for Pipeline Components; intended to be used to
 * implement functionality common to both PipelineComponent
 * and IndexPipelineComponent.
 * 
 * @param <T> the type of the PipelineDefinition
 * @param <M> the message type
 */
public interface BasePipelineComponent<T extends PipelineDefinition<T>, M> {
  /**
   * Get the Pipeline Definition for the given pipeline id.
   *
   * @param pipelineId the pipeline id
   * @return the definition matching the id
   */
  ItemReadStore.ItemAndVersion<T> getPipeline(String pipelineId);
  
  /**
   * Provides direct access to the underlying registry for pipelines.
   *
   * @return a read-write store of pipeline definitions
   */
  ItemReadWriteStore<T> getPipelineDefinitionRegistry();

  /**
   * Refreshes (or attempts to refresh) the pipeline with the given id.
   *
   * @param pipelineId the pipeline id
   */
  void refreshPipeline(String pipelineId);


  void stopAndFinalizePipelineJob(String pipelineId);

  /**
   * Get a reference to the underlying pipeline manager.
   *
   * @return the manager
   */
  PipelineManager<M> getPipelineManager();

  boolean managedModeEnabled();
}
