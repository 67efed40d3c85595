package com.ixsadex.apollo.pipeline;

import com.codahale.metrics.MetricRegistry;

public interface Stage<M,C extends StageConfig> extends Processor<M>, Configurable<C> {
    // The unique identifier for this stage.
    String getId();

    // Get the message class this stage deals with
    Class<M> getMessageClass();

    ContextFactory getContextFactory();
    MetricRegistry getMetricRegistry();

    /**
     * <p>
     * Whether this stage runs in managed mode; conditional scripts are not used then.
     * </p>
     * @return true if managed mode is enabled for this stage
     */
    boolean managedModeEnabled();

    /**
     * <p>
     * The type name of this stage; defaults to the simple class name.
     * </p>
     * @return the stage type
     */
    default String getStageType() {
        return this.getClass().getSimpleName();
    }

    /**
     * <p>
     * Hook to customize the stage from its factory parameters; does nothing by default.
     * </p>
     * @param params the factory parameters
     */
    default void preInit(StageAssistFactoryParams params) {}
}
