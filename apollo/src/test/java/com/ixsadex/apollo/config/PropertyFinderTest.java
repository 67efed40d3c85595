/*
 * Checks how a property's source is looked up in a composite configuration: the key is searched
 * through the added configurations in order, giving the zero-based position of the first one that
 * defines it or -1, and the name that configuration was added under.
 */
package com.ixsadex.apollo.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.netflix.config.ConcurrentCompositeConfiguration;
import org.apache.commons.configuration.MapConfiguration;
import org.junit.jupiter.api.Test;

import java.util.Map;

class PropertyFinderTest {

    @Test
    void findsFirstConfigurationThatDefinesKey() {
        ConcurrentCompositeConfiguration all = new ConcurrentCompositeConfiguration();
        all.addConfiguration(new MapConfiguration(Map.of("a", "1")), "first");
        all.addConfiguration(new MapConfiguration(Map.of("b", "2")), "second");
        // "b" is defined only by the configuration added second, so its position is 1; "c" is in
        // neither, so the lookup gives -1.
        assertEquals(1, PropertyFinder.getConfigIndexWherePropertyIsDefined("b", all));
        assertEquals("second", PropertyFinder.getSourceForProperty("b", all));
        assertEquals(-1, PropertyFinder.getConfigIndexWherePropertyIsDefined("c", all));
    }
}
