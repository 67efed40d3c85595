/*
 * Base for pipeline stages: preInit stores the id, context factory, metric registry, config and
 * configuration component from the factory's parameters, and the getters return them afterwards.
 * The default process forwards the message unchanged to the given output, and signals are ignored.
 */
package com.ixsadex.apollo.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.component.ConfigurationComponent;

public abstract class AbstractStage<M, C extends StageConfig> implements Stage<M, C> {
  public static final String NOW_KEY = "_NOW_";

  private String id;

  private ContextFactory contextFactory;

  private MetricRegistry metricRegistry;

  private C configuration;

  private ConfigurationComponent configurationComponent;

  /**
   * Set only by preInit, letting subclasses tell whether the stage parameters have arrived.
   */
  protected boolean paramsInited = false;

  protected AbstractStage() {
    //NOOP
  }

  @Override
  public void preInit(StageAssistFactoryParams params) {
    this.id = params.getId();
    this.contextFactory = params.getContextFactory();
    this.metricRegistry = params.getMetricRegistry();
    // Unchecked cast: the params' config must be of the stage's own config type C, or a
    // ClassCastException appears later where C is used.
    this.configuration = (C) params.getStageConfig();
    this.configurationComponent = params.getConfigurationComponent();
    this.paramsInited = true;
  }

  @Override
  public C getConfiguration() {
    return configuration;
  }

  @Override
  public void init() {
    //NOOP
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public ContextFactory getContextFactory() {
    return contextFactory;
  }

  @Override
  public MetricRegistry getMetricRegistry() {
    return metricRegistry;
  }

  @Override
  public void process(M message, Context context, StageOutput<M> output) throws Exception {
    output.send(message, context);
  }

  @Override
  public void handleSignal(String signal, String value, Context context) {
    // No implementation
  }

  protected String escapeKey(String key) {
    // "fieldname.maxValue()" to "fieldname_maxValue()"
    return key.replace('.', '_');
  }

  protected abstract String getConditionScriptFuncWrapper();

  protected abstract Object[] getConditionScriptFuncArguments(M message, Context context);

  public ConfigurationComponent getConfigurationComponent() {
    return configurationComponent;
  }

  /**
   * Needs preInit to have run first, since configurationComponent is null until then.
   */
  @Override
  public boolean managedModeEnabled() {
    return configurationComponent.managedModeEnabled();
  }
}
