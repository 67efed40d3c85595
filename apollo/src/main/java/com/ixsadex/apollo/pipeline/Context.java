package com.ixsadex.apollo.pipeline;

import java.util.Map;
import java.util.Optional;

import javax.ws.rs.core.MultivaluedMap;

/**
 * A Context associated with a message flowing through a Pipeline.
 *
 * A Context will be created and sent along as the associated message enters each stage, implying
 * the execution of the stage by the given Thread.
 *
 * NOTE: This interface currently extends a Map for backwards compatibility.
 */
public interface Context extends PropertyContext, DeprecatedContext, Map<String, Object> {

  String PipelineId = "pipelineId";
  String PipeLineInstanceId = "pipelineInstanceId";

  String JobId = "jobId";

  String Simulate = "simulate";

  /**
   * A key to a property for sending signals to stages
   */
  String Signal = "signal";

  /**
   * Indicates that this signal that this Context was initiated from should be thrown as
   * an Exception by the thread that initiated it.  This implies that this thread will
   * wait for the signal to propagate.
   */
  String ThrowOnError = "throwOnError";

  /**
   * Set if a signal was sent with 'echo' property. Then after processing the stage,
   * but prior to running <code>maybeSplit</code>, a signal propagates the same result.
   */
  String Echo = "echo";

  /**
   * When using the 'echo' signal, you may optionally set the maxCount for the number of messages to echo/capture.
   */
  String EchoMaxCount = "echoMaxCount";

  /**
   * When using the 'echo' or 'echoSolr' signal, you may optionally send stats along with the echoed documents
   * to help debugging pipeline parameter issues.
   */
  String Stats = "stats";

  String COLLECTION_PROPERTY = "collection";

  /**
   * @deprecated use {@link #REQUEST_HEADERS} context instead
   */
  @Deprecated
  String HTTP_METHOD = "httpMethod";

  /**
   * @deprecated use {@link #REQUEST_HEADERS} context instead
   */
  @Deprecated
  String ASYNC = "async";

  /**
   * @deprecated use {@link #REQUEST_HEADERS} context instead
   */
  @Deprecated
  String REQUEST_HANDLER = "requestHandler";

  /**
   * @deprecated use {@link #REQUEST_HEADERS} context instead
   */
  @Deprecated
  String EXCLUDE_EXTENSIONS = "exclude_extensions";

  /**
   * @deprecated use {@link ContextConstants#IsSimulator} instead
   */
  @Deprecated
  String SIMULATE = "simulate";

  String STAGE_INDEX = "stageIndex";

  /**
   * @deprecated use {@link #REQUEST_HEADERS} context instead
   */
  @Deprecated
  String REQUEST_PARAMS = "solrParams";

  String RESPONSE_TRANSFORMER = "responseTransformer";

  /**
   * @deprecated use {@link #REQUEST_HEADERS} context instead
   */
  @Deprecated
  String AUTHZ_CONTEXT = "authorizationContext";

  String DEBUG = "DEBUG";

  String INNER_PIPELINE = "innerPipeline";

  String REQUEST_CONTENT_TYPE = "requestContentType";

  String REQUEST_HEADERS = "requestHeaders";

  String EndOfBatchSignal = "endOfBatch";
  String SolrCommitSignal = "commit";
  String SolrDeleteByIdSignal = "deleteById";
  String SolrDeleteByQuerySignal = "deleteByQuery";

  /**
   * Set during A/B testing to identify the experiment
   */
  String EXPERIMENT_ID = "fusionExperimentId";

  /**
   * Set during A/B testing to identify the variant (A or B)
   */
  String EXPERIMENT_VARIANT = "fusionExperimentVariant";

  /**
   * Set during A/B testing to the collection storing the signals for the experiment (not necessarily the same as the search collection)
   */
  String EXPERIMENT_COLLECTION_FOR_SIGNALS = "fusionExperimentSignalsCollection";

  String ANNOTATED_QUERY = "annotatedQuery";

  Context copyOf();

  Context newChildContext();

  Context newChildContext(StageCallback<?> stageCallback);

  Optional<Context> getParentContext();

  /**
   * @return if true, this context was created due to a signal.
   */
  boolean isSignal();

  /**
   * @return if true, this context was created due to the given signal
   */
  boolean isSignal(String id);

  /**
   * @return if present, then this context was the result of a signal
   */
  Optional<Signal> getSignal();

  /**
   * Convenience method for initiating a Signal on the next
   * stage indicated by <code>id</code>
   *
   * @param nextId the stage id to initiate the Signal
   * @param signal a string for indicating which signal this is
   */
  void setSignal(String nextId, String signal);

  /**
   * Convenience method for clearing any existing signal from this Context.
   */
  void clearSignal();

  @Override
  Context set(String property, Object value);

  Context setShared(String name, Object value);

  MultivaluedMap<String, String> getRequestHeaders();

  Map<String, Object> flatten();

  <M> StageCallback<M> getStageCallback();

  void setStageCallback(StageCallback<?> callback);

  class Signal {

    private final String signal;
    private final String value;

    public Signal(String signal, String value) {
      this.signal = signal;
      this.value = value;
    }

    public String getSignal() {
      return signal;
    }

    public String getValue() {
      return value;
    }
  }
}
