/*
 * Carries the five values a StageAssistFactory needs to build one stage: an id, a context factory,
 * a metric registry, the stage's config and a configuration component. All are set once in the
 * constructor and only read through getters, so a built instance cannot be changed through this
 * class. No value is checked, so any of them may be null.
 */
package com.ixsadex.apollo.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.component.ConfigurationComponent;

public class StageAssistFactoryParams {
    private final String id;
    private final ContextFactory contextFactory;
    private final MetricRegistry metricRegistry;
    /**
     * The config here is typed as the base StageConfig; a factory that needs its own subtype has
     * to cast it.
     */
    private final StageConfig stageConfig;
    private final ConfigurationComponent configurationComponent;

    public StageAssistFactoryParams(String id,
                                    ContextFactory contextFactory,
                                    MetricRegistry metricRegistry,
                                    StageConfig stageConfig,
                                    ConfigurationComponent configurationComponent) {
        this.id = id;
        this.contextFactory = contextFactory;
        this.metricRegistry = metricRegistry;
        this.stageConfig = stageConfig;
        this.configurationComponent = configurationComponent;
    }

    public ContextFactory getContextFactory() {
        return contextFactory;
    }

    public String getId() {
        return id;
    }

    public MetricRegistry getMetricRegistry() {
        return metricRegistry;
    }

    public StageConfig getStageConfig() {
        return stageConfig;
    }

    public ConfigurationComponent getConfigurationComponent() {
        return configurationComponent;
    }
}
