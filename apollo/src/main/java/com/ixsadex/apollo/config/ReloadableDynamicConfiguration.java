/*
 * Archaius DynamicConfiguration whose polling can also be triggered synchronously. It keeps the
 * source and scheduler it was built with, and reload() runs the scheduler's polling task once, on
 * the caller's thread, against itself.
 */
package com.ixsadex.apollo.config;

import com.netflix.config.DynamicConfiguration;
import com.netflix.config.FixedDelayPollingScheduler;
import com.netflix.config.PolledConfigurationSource;

import org.apache.commons.configuration.Configuration;

/**
 * A DynamicConfiguration that can be reloaded on demand. It wraps the DynamicConfigurations and gets the internals to
 * create a reloader.
 */
public class ReloadableDynamicConfiguration extends DynamicConfiguration implements ReloadableConfiguration {
    private final PolledConfigurationSource source;
    private final CustomFixedDelayPollingScheduler scheduler;

    public ReloadableDynamicConfiguration(PolledConfigurationSource source){
        this(source, new CustomFixedDelayPollingScheduler());
    }

    /**
     * The private constructor lets one scheduler instance go both to the superclass and into the
     * field that reload() uses.
     */
    private ReloadableDynamicConfiguration(PolledConfigurationSource source, CustomFixedDelayPollingScheduler scheduler){
        super(source, scheduler);
        this.scheduler = scheduler;
        this.source = source;
    }

    @Override
    public void reload(){
        scheduler.getRunnable(source, this).run();
    }

    private static class CustomFixedDelayPollingScheduler extends FixedDelayPollingScheduler {

        /**
         * Exposes the protected getPollingRunnable so reload() can run a poll outside the
         * schedule.
         */
        public Runnable getRunnable(PolledConfigurationSource source, Configuration config){
            return this.getPollingRunnable(source, config);
        }
    }

}
