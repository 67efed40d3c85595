/*
 * Keeps a snapshot of JVM system properties as a concurrent map configuration. On reload() it
 * takes a fresh snapshot and applies only the differences through clearProperty and setProperty,
 * rather than swapping the map.
 */
package com.ixsadex.apollo.config;

import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.netflix.config.ConcurrentMapConfiguration;

import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReloadableSystemConfiguration extends ConcurrentMapConfiguration implements ReloadableConfiguration {
    private static final Logger log = LoggerFactory.getLogger(ReloadableSystemConfiguration.class);
    public ReloadableSystemConfiguration(){
        super(ReloadableSystemConfiguration.systemPropertiesToMap());
    }

    @Override
    public void reload() {
        // For example, old {a=1, b=2} and new {b=3, c=4} clear a, then set c=4, then set b=3. Keys
        // whose values are equal are left untouched.
        Map<String, Object> old = this.map;
        Map<String, Object> newProps = ReloadableSystemConfiguration.systemPropertiesToMap();
        MapDifference<String, Object> diff = Maps.difference(old, newProps);
        Map<String, Object> removed = diff.entriesOnlyOnLeft();
        Map<String, Object> added = diff.entriesOnlyOnRight();
        Map<String, MapDifference.ValueDifference<Object>> changed = diff.entriesDiffering();

        for (String key : removed.keySet()) {
            this.clearProperty(key);
        }
        for (Map.Entry<String, Object> entry : added.entrySet()) {
            this.setProperty(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, MapDifference.ValueDifference<Object>> entry : changed.entrySet()) {
            // rightValue() is the value from the new snapshot.
            this.setProperty(entry.getKey(), entry.getValue().rightValue());
        }
    }

    /**
     * Clones the Properties before streaming so the copy is what gets iterated, and retries
     * without limit whenever another thread changes them mid-copy. Keys are turned into strings,
     * while values keep their original objects.
     */
    private static Map<String, Object> systemPropertiesToMap() {
        Map<String, Object> map = null;

        while (map == null) {
            try {
                map = ((Properties) System.getProperties().clone()).entrySet().stream().collect(Collectors.toMap(
                        e -> e.getKey().toString(),
                        Map.Entry::getValue
                ));
            } catch (ConcurrentModificationException e) {
                log.warn("Someone modified our system properties while we were loading them; retrying");
            }
        }

        return map;
    }
}
