/*
 * Keeps at most one live Pipeline per pipeline id, building it from the registered
 * PipelineDefinition on first request and caching it in a concurrent map. Subclasses supply the
 * concrete Pipeline through newPipeline, and each build gets a fresh random instance id. Every
 * pipeline built here gets a state listener, so when it stops, finishes or fails it is dropped
 * from the live map and a status snapshot is added to a per-id history that getHistoricalJobs
 * reads. The next request for that id then builds a new instance.
 */
package com.ixsadex.apollo.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.cloud.error.ErrorType;
import com.ixsadex.cloud.error.FusionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public abstract class AbstractPipelineManager<M> implements PipelineManager<M> {
  private static final Logger LOG = LoggerFactory.getLogger(AbstractPipelineManager.class);

  private final PipelineDefinitionRegistry pipelineDefinitionRegistry;
  private final MetricRegistry metricRegistry;
  /**
   * Live pipelines keyed by pipeline id; entries are added only through putIfAbsent and removed on
   * finalization or when found without stages.
   */
  private final ConcurrentMap<String, Pipeline<M>> currentPipelines;
  private final StageFactory<M> stageFactory;
  private final ConfigurationComponent configurationComponent;
  public AbstractPipelineManager(PipelineDefinitionRegistry pipelineDefinitionRegistry,
                                    MetricRegistry metricRegistry,
                                    StageFactory<M> stageFactory,
                                    ConfigurationComponent configurationComponent) {
    this.pipelineDefinitionRegistry = pipelineDefinitionRegistry;
    this.metricRegistry = metricRegistry;
    this.currentPipelines = new ConcurrentHashMap<>();
    this.stageFactory = stageFactory;
    this.configurationComponent = configurationComponent;
  }

  @Override
  public Optional<Pipeline<M>> getPipeline(String pipelineId) {
    return Optional.ofNullable(currentPipelines.get(pipelineId));
  }

  @VisibleForTesting
  Collection<Pipeline<M>> getPipelines() {
    return Lists.newArrayList(currentPipelines.values());
  }

  @VisibleForTesting
  Pipeline<M> createPipeline(String pipelineId, Map<String, String> initialProperties) {
    return getOrCreatePipeline(pipelineId, initialProperties, true);
  }

  @Override
  public Pipeline<M> getOrCreatePipeline(String pipelineId, Map<String, String> initialProperties) {
    return getOrCreatePipeline(pipelineId, initialProperties, false);
  }

  public ConfigurationComponent getConfigurationComponent() {
    return configurationComponent;
  }

  protected abstract Pipeline<M> newPipeline(String pipelineInstanceId,
                                   final String pipelineId,
                                   List<StageConfig> stageConfigs,
                                   StageFactory<M> stageFactory,
                                   MetricRegistry metricRegistry,
                                   Map<String, String> initialProperties);

  private Pipeline<M> createPipeline(final PipelineDefinition definition, Map<String, String> initialProperties) {
    // The pipeline id sits in the logging context only while the subclass builds the pipeline, so
    // log lines written during construction carry it.
    MDC.put(Context.PipelineId, definition.getId());
    LOG.debug("Creating Pipeline " + definition.getId());

    List<StageConfig> definedStageConfigs = definition.getStageConfigurations();
    List<StageConfig> resolvedStageConfigs = new ArrayList<>(definedStageConfigs.size());

    // Gives newPipeline its own list, separate from the definition's list, though the StageConfig
    // objects are shared.
    for (StageConfig stageConfig : definedStageConfigs) {
      resolvedStageConfigs.add(stageConfig);
    }

    final String nextId = UUID.randomUUID().toString();

    final Pipeline<M> pipeline = newPipeline(nextId,
                                             definition.getId(),
                                             resolvedStageConfigs,
                                             stageFactory,
                                             metricRegistry,
                                             initialProperties);

    MDC.remove(Context.PipelineId);


    // Reaching STOPPED, FINISHED or FAILED calls finalizeJob, which takes the pipeline out of the
    // live map and records its history.
    pipeline.addStateListener(new Runnable() {
      @Override
      public void run() {
        finalizeJob(pipeline.getPipelineId());
      }
    }, Pipeline.State.STOPPED, Pipeline.State.FINISHED, Pipeline.State.FAILED);
    return pipeline;
  }

  /**
   * Two callers can race to build; putIfAbsent lets one win and the other's freshly built pipeline
   * is discarded for the cached one. With failIfExists set, finding any instance, cached or won by
   * another thread, throws CONFLICT; an id missing from the registry throws NOT_FOUND.
   */
  private Pipeline<M> getOrCreatePipelineImpl(String pipelineId, Map<String, String> initialProperties, boolean failIfExists) {
    Pipeline<M> existingPipeline = currentPipelines.get(pipelineId);
    if (existingPipeline == null ) {
      Optional<PipelineDefinition> definition = pipelineDefinitionRegistry.get(pipelineId);
      if (!definition.isPresent()) {
        throw new FusionException(ErrorType.NOT_FOUND, "No such pipeline: " + pipelineId);
      }

      Pipeline<M> newPipeline = createPipeline(definition.get(), initialProperties);
      // Stored under the definition's own id rather than the requested id.
      existingPipeline = currentPipelines.putIfAbsent(definition.get().getId(), newPipeline);

      if (existingPipeline == null) {
        return newPipeline;
      }
    }
    if (failIfExists) {
      throw new FusionException(ErrorType.CONFLICT, "An instance of pipeline '" + pipelineId + "' already exists");
    }

    return existingPipeline;
  }
  private Pipeline<M> getOrCreatePipeline(String pipelineId, Map<String, String> initialProperties, boolean failIfExists) {
    // ToDo: get rid of this bad code

    Pipeline<M> res = getOrCreatePipelineImpl(pipelineId, initialProperties, failIfExists);
    // A pipeline with null or empty stages is evicted and rebuilt once; the second result is
    // returned as it is.
    if (res.getStages() == null || res.getStages().isEmpty()) {
      currentPipelines.remove(pipelineId);
      res = getOrCreatePipelineImpl(pipelineId, initialProperties, failIfExists);
    }
    return res;
  }

  @Override
  public void finalizeJob(String pipelineId)
  {
    LOG.info("Finalizing Pipeline " + pipelineId);

    // Removal makes finalization happen once per instance: a second call finds nothing and only
    // logs a warning, so history gets one entry.
    Pipeline<M> pipeline = currentPipelines.remove(pipelineId);

    if (pipeline != null) {
      writePipelineToHistory(pipeline);
    } else {
      LOG.warn("We have already finalized Pipeline " + pipelineId);
    }

  }

  /**
   * histories is a plain HashMap, so writing here and reading in getHistoricalJobs are both
   * synchronized on this manager.
   */
  private synchronized void writePipelineToHistory(Pipeline<M> pipeline) {
    List<PipelineStatus> history = histories.get(pipeline.getPipelineId());
    if (history == null) {
      history = new ArrayList<>();
      histories.put(pipeline.getPipelineId(), history);
    }

    history.add(PipelineStatus.create(pipeline));
  }

  public synchronized List<PipelineStatus> getHistoricalJobs(String pipelineId) {
    List<PipelineStatus> jobs = histories.get(pipelineId);
    if (jobs == null) {
      return Collections.emptyList();
    }
    // A copy, so callers can iterate while entries are added; an id never finalized gives an empty
    // list.
    return new ArrayList<>(jobs);
  }

  Map<String, List<PipelineStatus>> histories = new HashMap<>();

}
