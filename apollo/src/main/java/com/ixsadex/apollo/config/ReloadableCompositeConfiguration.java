/*
 * Composite configuration that remembers a ConfigurationType for each child name and forwards
 * reload() to each added child that is itself reloadable. It hands out one shared
 * SmarterStringSubstitutor built from this configuration's interpolator.
 */
package com.ixsadex.apollo.config;

import com.netflix.config.ConcurrentCompositeConfiguration;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.lang.text.StrSubstitutor;

public class ReloadableCompositeConfiguration extends ConcurrentCompositeConfiguration implements ReloadableConfiguration {

    /**
     * Children are put here only in addConfigurationAtIndex. The copy-on-write list lets reload
     * iterate while children are being added.
     */
    private List<ReloadableConfiguration> reloadable = new CopyOnWriteArrayList<>();
    private StrSubstitutor substitutor = new SmarterStringSubstitutor(createInterpolator());

    private Map<String, ConfigurationType> configurationNameToType = new ConcurrentHashMap<>();

    public void addConfiguration(AbstractConfiguration config, String name, ConfigurationType type){
        super.addConfiguration(config, name);
        // A repeated name overwrites its earlier type, and a null name or type makes the
        // ConcurrentHashMap throw NullPointerException.
        this.configurationNameToType.put(name, type);
    }

    public Map<String, ConfigurationType> getConfigurationNameToType() {
        // Read-only view that still reflects later additions.
        return Collections.unmodifiableMap(this.configurationNameToType);
    }

    public ConfigurationType getConfigurationType(String name){
        return this.configurationNameToType.get(name);
    }

    @Override
    public void addConfigurationAtIndex(AbstractConfiguration config, String name, int index) throws IndexOutOfBoundsException {
        super.addConfigurationAtIndex(config, name, index);
        if (config instanceof ReloadableConfiguration) reloadable.add((ReloadableConfiguration) config);
    }

    @Override
    public void reload(){
        // Children reload in the order they were added, and an exception from one stops the rest.
        for(ReloadableConfiguration reloadableConfiguration : reloadable){
            reloadableConfiguration.reload();
        }
    }

    @Override
    public synchronized StrSubstitutor getSubstitutor(){
        return substitutor;
    }
}
