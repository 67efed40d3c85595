/*
 * Builds a chain of stages from stage configs, pushes messages and signals through it, and keeps a
 * lifecycle state machine. The constructor creates each stage through the factory and links them
 * into RuntimeStages, each holding the one after it. It then calls start, so a constructed
 * pipeline is already running or has thrown. Every send builds a request context under the shared
 * initial context and hands the message to the first stage while timing the run. start, finish and
 * stop move the state only through transitionState, which checks the allowed-transition table and
 * runs listeners registered for the new state.
 */
package com.ixsadex.apollo.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.pipeline.impl.DefaultContext;
import com.ixsadex.apollo.pipeline.impl.DefaultStageCallback;

import io.prometheus.client.Histogram;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class Pipeline<M> {

  private static final Logger LOG = LoggerFactory.getLogger(Pipeline.class);

  /**
   * Static, so one histogram serves every Pipeline in the JVM, split by the pipelineId label. A
   * run of 0.12 s is counted in the 0.15 bucket and in every larger one.
   */
  public static final Histogram PIPELINE_EXECUTION_DURATION_SECS = Histogram.build().name("pipeline_execution_duration_secs").help("Pipeline execution time in seconds").labelNames("pipelineId").buckets(0.001,0.005,0.01,0.02,0.05,0.1,0.15,0.2,0.25,0.3,0.35,0.4,0.5,0.6,0.7,0.8,0.9,1.0,1.1,1.2,1.3,1.4,1.5,2.0,2.5,3.0,4.0,5.0,10.0).register();
  
  private final String instanceId;
  protected final String pipelineId;
  private final List<RuntimeStage<M>> stages;
  private final List<StageConfig> stageConfigs;
  private final Context initialContext;
  private final MetricRegistry metricRegistry;
  /**
   * Volatile so getState and isInState see changes from other threads without locking; writes
   * happen only inside transitionState.
   */
  private volatile State state = State.READY;

  /**
   * Stays null until start completes, which getStartTime and getRunningTimeMs treat as not
   * started.
   */
  private volatile Date startTime;
  /**
   * Opened at the end of start and stopped by finish or stop.
   */
  private volatile com.codahale.metrics.Timer.Context runningTimer;
  private volatile com.codahale.metrics.Timer timer;
 
  
  /**
   * Order matters here. initialContext must exist before createStages, because the context
   * factories given to stages read it. Stages must be wrapped before start runs. A failure during
   * start leaves the state FAILED and propagates out of the constructor.
   */
  protected Pipeline(String instanceId, String pipelineId, List<StageConfig> stageConfigs, StageFactory<M> stageFactory, MetricRegistry globalMetricRegistry, MetricRegistry metricRegistry, ConfigurationComponent configurationComponent, Map<String, String> initialProperties) {
    this.instanceId = instanceId;
    this.pipelineId = pipelineId;
    this.metricRegistry = metricRegistry;

    // Set up our initial context.  All requests will inherit from it
    this.initialContext = DefaultContext.newContext(newStageCallback());
    this.initialContext.putAll(initialProperties);
    // Set after putAll, so a "pipelineId" key in initialProperties is replaced by the real id.
    this.initialContext.set("pipelineId", pipelineId);

    // Instantiate the stage implementations
    this.stageConfigs = ImmutableList.copyOf(stageConfigs);
    // Returns one stage per config in the same order, which wrapStageInstances relies on to pair
    // them by index.
    List<Stage> stageInstances = createStages(stageFactory, stageConfigs, configurationComponent);

    // Wrap stages in the runtime wrapper, and autowire them
    this.stages = wrapStageInstances(stageInstances, stageConfigs);

    // Named after the runtime class in the global registry, so pipelines of the same class share
    // this timer.
    timer = globalMetricRegistry.timer(MetricRegistry.name(getClass().getName(), "timer"));
    this.start();
  }

  public String getInstanceId() {
    return instanceId;
  }

  public String getPipelineId() {
    return pipelineId;
  }

  public State getState() {
    return this.state;
  }

  public MetricRegistry getMetrics() {
    return metricRegistry;
  }

  public Optional<Date> getStartTime() {
    return Optional.ofNullable(startTime);
  }

  @VisibleForTesting
  public Map<String, Object> getProperties() {
    return initialContext.flatten();
  }

  @VisibleForTesting
  public List<RuntimeStage<M>> getStages() {
    return stages;
  }

  /**
   * Wall-clock difference, e.g. if start completed 2500 ms ago this returns 2500; it returns 0
   * before start completes.
   */
  public long getRunningTimeMs() {
    if (startTime != null) {
      return new Date().getTime() - startTime.getTime();
    }
    return 0;
  }

  /**
   * Keyed by stage id, so if two stages share an id only the later stage's errors remain.
   */
  public Map<String,Collection<RuntimeStage.ThrowableAndMessage<M>>> getErrors() {
    Map<String, Collection<RuntimeStage.ThrowableAndMessage<M>>> errors = new HashMap<>();
    for (int i = 0; i < stages.size(); i++) {
      RuntimeStage<M> stage = stages.get(i);
      errors.put(stage.getId(), stage.getRecentErrors());
    }
    return errors;
  }

  /**
   * Each stage gets a context factory whose contexts are children of initialContext, a metric view
   * prefixed "stage.<id>", its own config and the configuration component.
   */
  private List<Stage> createStages(StageFactory stageFactory, List<StageConfig> stageConfigs, ConfigurationComponent configurationComponent) {
    //instantiate delegate stages
    List<Stage> stageInstances = new ArrayList<>(stageConfigs.size());

    for (StageConfig stageConfig: stageConfigs) {
      Stage stage = stageFactory.createStage(stageConfig.getType(), new StageAssistFactoryParams(stageConfig.getId(),
              new ContextFactory() {
                @Override
                public Context newContext() {
                  return initialContext.newChildContext();
                }

                @Override
                public Context newContext(StageCallback<?> callback) {
                  return initialContext.newChildContext(callback);
                }
              },
              new MetricRegistryView(metricRegistry, "stage." + stageConfig.getId()),
              stageConfig, configurationComponent));

      stageInstances.add(stage);
    }

    return stageInstances;
  }

  /**
   * Builds from the last stage backwards so each RuntimeStage can be handed its already-built
   * successor. For A,B,C: C gets Optional.empty(), B gets C, A gets B. Reversing back gives
   * [A,B,C] with A at the head.
   */
  private List<RuntimeStage<M>> wrapStageInstances(List<Stage> stages, List<StageConfig> stageConfigs) {
    // First create all the RuntimeStages, in reverse order
    List<Stage> reversedStages = Lists.reverse(stages);
    List<StageConfig> reversedConfigs = Lists.reverse(stageConfigs);
    List<RuntimeStage<M>> reversedRuntimeStages = new ArrayList<>(reversedStages.size());
    RuntimeStage<M> lastRuntimeStage = null;
    for (int i = 0; i < reversedStages.size(); i++) {
      lastRuntimeStage = new RuntimeStage<>(pipelineId, reversedStages.get(i), reversedConfigs.get(i), Optional.ofNullable(lastRuntimeStage), metricRegistry);
      reversedRuntimeStages.add(lastRuntimeStage);
    }

    //autowire stages
    return ImmutableList.copyOf(Lists.reverse(reversedRuntimeStages));
  }

  /**
   * The steps must run in this order: generators get their output stage, every stage runs init,
   * the first-stage generator is hooked to finish, then Lifecycle stages start from last to first.
   * Starting in that order means downstream stages run before upstream ones feed them. The MDC
   * keys tag startup logs and are removed on both the failure and the success path.
   */
  private void start() {
    if (state.equals(State.RUNNING)) {
      return;
    }
    MDC.put("pipelineId", pipelineId);
    MDC.put("instanceId", instanceId);
    LOG.debug("Starting pipeline");

    transitionState(State.STARTING);

    //prepare the pipeline for initialization
    com.codahale.metrics.Timer.Context startTimer = metricRegistry.timer("startup").time();

    try {
      for (int i = 0; i < stages.size(); i++) {
        RuntimeStage<M> stage = stages.get(i);

        // Any generator, not only the first, is given its own RuntimeStage wrapper as output.
        if (stage.getDelegate() instanceof AbstractGenerator) {
          ((AbstractGenerator)stage.getDelegate()).setStageOutput(stage);
        }
      }

      for (int i = 0; i < stages.size(); i++) {
        RuntimeStage<M> stage = stages.get(i);

        stage.init();
      }


      // Only a generator at the head gets the finish hook; when it reports completion the pipeline
      // goes RUNNING to FINISHING to FINISHED.
      if (stages.size() > 0 && stages.get(0).getDelegate() instanceof AbstractGenerator) {
        AbstractGenerator<M,?> generator = (AbstractGenerator<M, ?>) stages.get(0).getDelegate();
        generator.setStageOutput(stages.get(0));
        generator.onFinished(new Runnable() {
          @Override
          public void run() {
            finish();
          }
        });
      }

      // Checks the RuntimeStage wrappers themselves for Lifecycle, not their delegates.
      for (Stage stage : Lists.reverse(stages)) {
        if (stage instanceof Lifecycle) {
          ((Lifecycle) stage).start();
        }
      }

    } catch (Throwable t) {
      LOG.error("Encountered an onError when starting pipeline", t);
      MDC.remove("pipelineId");
      MDC.remove("instanceId");
      // FAILED is accepted from any state, so this transition itself cannot throw.
      transitionState(State.FAILED);
      throw t;
    } finally {
      startTimer.stop();
    }

    // Set before the move to RUNNING, so RUNNING listeners and later stop or finish calls find
    // them.
    this.startTime = new Date();
    this.runningTimer = metricRegistry.timer("running").time();

    transitionState(State.RUNNING);
    LOG.debug("Started pipeline");
    
    MDC.remove("pipelineId");
    MDC.remove("instanceId");
  }


  /**
   * Reached through the head generator's finish callback and legal only from RUNNING. A repeat
   * call after FINISHED returns early. After STOPPED, the move to FINISHING throws
   * IllegalStateException. Stages are stopped first to last.
   */
  private synchronized void finish() {
    if (state.equals(State.FINISHED)) {
      return;
    }
    LOG.debug("Finishing pipeline");
    transitionState(State.FINISHING);

    try {
      for (Stage stage : stages) {
        if (stage instanceof Lifecycle) {
          ((Lifecycle) stage).stop();
        }
      }
    } catch (Throwable t) {
      LOG.error("Encountered an onError when stopping pipeline", t);
      transitionState(State.FAILED);
      throw t;
    }

    runningTimer.stop();
    transitionState(State.FINISHED);
    LOG.debug("Finished pipeline");
  }

  /**
   * Legal from RUNNING or PAUSED; a repeat call after STOPPED does nothing. From FINISHED or
   * FAILED the move to STOPPING throws IllegalStateException.
   */
  public synchronized void stop() {
    if (state.equals(State.STOPPED)) {
      return;
    }
    LOG.debug("Stopping pipeline");
    transitionState(State.STOPPING);

    try {
      for (Stage stage : stages) {
        if (stage instanceof Lifecycle) {
          ((Lifecycle) stage).stop();
        }
      }
    } catch (Throwable t) {
      LOG.error("Encountered an onError when stopping pipeline", t);
      transitionState(State.FAILED);
      throw t;
    }

    runningTimer.stop();
    transitionState(State.STOPPED);
    LOG.debug("Stopped pipeline");
  }

  /**
   * Returns false when stop throws IllegalStateException, e.g. on a FINISHED pipeline; any other
   * throwable still propagates.
   */
  public boolean maybeStop() {
    try {
      stop();
    } catch (IllegalStateException e) {
      LOG.warn("Tried to stop, but got a state exception", e);
      return false;
    }
    return true;
  }

  public void send(M message, Map<String, String> requestProperties) {
    send(message, requestProperties, newStageCallback());
  }

  public void send(M message, Map<String, String> requestProperties, StageCallback<M> callback) {
    // The request context is a child of initialContext carrying this callback, with the request
    // properties written on top.
    Context requestContext = initialContext.newChildContext(callback);

    requestContext.putAll(requestProperties);

    sendToStage(message, requestContext);
  }

  /**
   * flatten snapshots the caller's values first, then initialContext is copied in, then the
   * snapshot is reapplied. The caller's value therefore wins on any shared key.
   */
  public void send(M message, Context requestContext) {
    Map<String, Object> map = requestContext.flatten();
    requestContext.putAll(initialContext);
    requestContext.putAll(map);


    sendToStage(message, requestContext);
  }

  /**
   * Gives every message its own child of one batch context, then sends a single endOfBatch signal.
   * The batch context carries a random batchId, also placed in the MDC for logs during the batch.
   * The returned count includes null messages, which sendToStage drops.
   */
  public long send(Iterator<M> messages, Context requestContext) {
    Context _requestContext = initialContext.newChildContext(requestContext.getStageCallback());

    _requestContext.putAll(requestContext);


    long cnt = 0L;
    String batchId = UUID.randomUUID().toString();
    _requestContext.put("batchId",batchId);
    MDC.put("batchId",batchId);
    while (messages.hasNext()) {
      sendToStage(messages.next(), _requestContext.newChildContext());
      ++cnt;
    }

    sendSignalToStage("endOfBatch","true",requestContext.newChildContext());
    LOG.debug("End of batch "+batchId);
    MDC.remove("batchId");
    return cnt;
  }

  public void sendEndOfBatch(Context requestContext) {
    sendSignalToStage("endOfBatch","true",requestContext);
  }

  /**
   * Signals go through the same stage chain with a null message and the signal set on the context.
   * With no stages, the callback gets an immediate success emit.
   */
  private void sendSignalToStage(String signal, String value, Context requestContext) {
    M dummy = null;
    requestContext.setSignal(signal,value);

    // Kick things off
    if (stages.size() > 0) {
      stages.get(0).process(dummy, requestContext, null);
    } else {
      // Nothing to do, so just default success
      requestContext.getStageCallback().onStageEmit(dummy, requestContext, "null", null, true);
    }

  }

  private void sendToStage(M message, Context requestContext) {
    // Null messages are dropped before zerothStage and before any callback fires.
    if (message == null) {
      return;
    }
    // Allow subclasses to do something with this message before the first stage in the pipeline
    // (for example, keep track of fields of the message)
    zerothStage(message, requestContext);

    // Kick things off
    if (stages.size() > 0) {
      // Both the per-pipelineId histogram and the per-class timer are closed even if the first
      // stage throws.
      Histogram.Timer pTimer = PIPELINE_EXECUTION_DURATION_SECS.labels(pipelineId).startTimer();
      try {
        try (com.codahale.metrics.Timer.Context timerContext = this.timer.time()) {
          stages.get(0).process(message, requestContext, null);
        }
      } finally {
        pTimer.close();
      }
    } else {
      // Nothing to do, so just default success
      requestContext.getStageCallback().onStageEmit(message, requestContext, "null", null, true);
    }
  }

  /**
   * Runs for every non-null message, even when there are no stages.
   */
  protected void zerothStage(M message, Context requestContext) {}

  public enum State {READY, STARTING, RUNNING, PAUSING, PAUSED, FINISHING, FINISHED, STOPPING, STOPPED, FAILED}


  /**
   * Keyed by target state. A runnable registered for several states runs on each, and one added
   * twice runs twice.
   */
  private Map<State, List<Runnable>> stateListeners = new HashMap<>();
  public synchronized void addStateListener(Runnable runnable, State ... states) {
    for (State state : states) {
      List<Runnable> runnables = stateListeners.get(state);
      if (runnables == null) {
        runnables = new ArrayList<>();
        stateListeners.put(state, runnables);
      }
      runnables.add(runnable);
    }
  }

  /**
   * Listeners run synchronously after the state is set, while the pipeline's monitor is held; an
   * exception from a listener propagates to the caller.
   */
  private synchronized void transitionState(State newState)
          throws IllegalStateException {
    if (checkStateTransition(newState)) {
      state = newState;
      List<Runnable> runnables = stateListeners.get(newState);
      if (runnables != null) {
        for (Runnable runnable : runnables) {
          runnable.run();
        }
      }
      return;
    }

    throw new IllegalStateException(
            "Cannot transition from " + state + " to " + newState);
  }

  /**
   * Allowed moves: READY to STARTING to RUNNING; RUNNING to PAUSING to PAUSED; RUNNING to
   * FINISHING to FINISHED; RUNNING or PAUSED to STOPPING to STOPPED. Any state may move to FAILED.
   * READY is never a target, so nothing returns to it.
   */
  private boolean checkStateTransition(State newState) {
    switch (newState) {
      default:
      case READY:
        return false;
      case STARTING:
        return (this.state == State.READY);
      case RUNNING:
        return (this.state == State.STARTING);
      case PAUSING:
        return (this.state == State.RUNNING);
      case PAUSED:
        return (this.state == State.PAUSING);
      case FINISHING:
        return (this.state == State.RUNNING);
      case FINISHED:
        return (this.state == State.FINISHING);
      case STOPPING:
        return (this.state == State.RUNNING ||
                this.state == State.PAUSED);
      case STOPPED:
        return (this.state == State.STOPPING);
      case FAILED:
        return true;
    }
  }

  public boolean isInState(State ... states) {
    // Called with no arguments, this returns false.
    return Sets.newHashSet(states).contains(state);
  }

  public boolean isTerminalState() {
    return this.state == State.FINISHED ||
            this.state == State.STOPPED ||
            this.state == State.FAILED;
  }

  /**
   * Called once to build the callback for initialContext and again for each send without an
   * explicit callback.
   */
  protected StageCallback<M> newStageCallback() {
    return new DefaultStageCallback<>();
  }
}
