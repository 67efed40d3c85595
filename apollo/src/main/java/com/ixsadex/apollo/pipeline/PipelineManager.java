/*
 * Returns or creates the pipeline for a job id, and finalizes a job.
 */
package com.ixsadex.apollo.pipeline;

import java.util.Map;
import java.util.Optional;

public interface PipelineManager<M> {

  Optional<Pipeline<M>> getPipeline(String jobId);

  Pipeline<M> getOrCreatePipeline(String jobId, Map<String, String> properties);

  void finalizeJob(String jobId);
}
