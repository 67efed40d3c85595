/*
 * Reports where a property is defined inside an Archaius AggregatedConfiguration. It walks the
 * child configurations in index order and descends depth-first into nested aggregates. Each leaf
 * that holds the key is recorded with its value and a display name. The other helpers reduce that
 * search to the first match's name or top-level index, or build a flat MapConfiguration from
 * alternating key and value strings.
 */
package com.ixsadex.apollo.config;

import com.netflix.config.AggregatedConfiguration;
import com.netflix.config.DynamicConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.MapConfiguration;

public class PropertyFinder {

    /**
     * Matches come in child index order, with a nested aggregate's matches spliced in at that
     * aggregate's position. The list is empty when nothing holds the key.
     */
    public static List<PropertyLocation> getPropertyLocations(String key, AggregatedConfiguration aggregatedConfiguration) {
        List<PropertyLocation> list = new ArrayList<>(aggregatedConfiguration.getNumberOfConfigurations());
        List<String> nameList = aggregatedConfiguration.getConfigurationNameList();
        for (int i = 0; i < aggregatedConfiguration.getNumberOfConfigurations(); i++) {
            Configuration c = aggregatedConfiguration.getConfiguration(i);
            if (c.containsKey(key)) {
                if (c instanceof AggregatedConfiguration) {
                    list.addAll(getPropertyLocations(key, (AggregatedConfiguration) c));
                } else {
                    // The name is read at the same index as the child, so leaves inside a nested
                    // aggregate use that aggregate's own name list.
                    list.add(new PropertyLocation(c.getProperty(key), getName(nameList.get(i), c)));
                }
            }
        }
        return list;
    }

    public static String getSourceForProperty(String key, AggregatedConfiguration configuration) {
        List<PropertyLocation> locations = getPropertyLocations(key, configuration);
        // Null when nothing holds the key; otherwise the name of the first match in depth-first
        // order.
        if (locations == null || locations.isEmpty()) return null;
        return locations.get(0).getLocation();
    }

    /**
     * Uses the registered name when present. Otherwise a DynamicConfiguration is named by its
     * polled source's toString(), and anything else by its own toString().
     */
    private static String getName(String officialName, Configuration configuration) {
        if (officialName != null) return officialName;
        if (configuration instanceof DynamicConfiguration) return ((DynamicConfiguration) configuration).getSource().toString();
        return configuration.toString();
    }

    /*
     * Returns the index where the key is first defined
     */
    public static int getConfigIndexWherePropertyIsDefined(String key, AggregatedConfiguration aggregatedConfiguration) {
        // Only top-level children are checked: a nested aggregate holding the key reports its own
        // index, and -1 means no child holds it.
        for (int i = 0; i < aggregatedConfiguration.getNumberOfConfigurations(); i++) {
            Configuration c = aggregatedConfiguration.getConfiguration(i);
            if (c.containsKey(key)) {
                return i;
            }
        }
        return -1;
    }

    /*
    Creates a commons Configuration from pairs of strings, treating the first argument as key and the next as value.
    Then the next two, and so on. It fails if it has an odd number of arguments (missing key or value)
     */
    public static Configuration createConfiguration(String...pairs){
        Map<String, Object> m = new HashMap<>();
        if(pairs == null){ //a null array yields an empty configuration
            MapConfiguration mapConfiguration = new MapConfiguration(m);
            mapConfiguration.setDelimiterParsingDisabled(true);
            return mapConfiguration;
        }
        if(pairs.length % 2 == 1) throw new IllegalArgumentException("createConfiguration requires an even number of arguments");
        String key = null;
        // Pairs alternate by whether a key is pending, so ("a","1","b","2") gives {a=1, b=2}. A
        // repeated key keeps its last value, and a null in a key position makes the next element
        // the key.
        for(String s: pairs){
            if(key == null) key = s;
            else{
                m.put(key, s);
                key = null;
            }
        }
        MapConfiguration mapConfiguration = new MapConfiguration(m);
        // With delimiter parsing off, a value like "x,y" stays one string rather than becoming a
        // list.
        mapConfiguration.setDelimiterParsingDisabled(true);
        return mapConfiguration;
    }

    /**
     * Value/location pair whose equality and hash both use the two fields.
     */
    public static class PropertyLocation {
        private final Object value;
        private final String location;

        public PropertyLocation(Object value, String location) {
            this.value = value;
            this.location = location;
        }

        public Object getValue() {
            return value;
        }

        public String getLocation() {
            return location;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PropertyLocation)) return false;
            PropertyLocation that = (PropertyLocation) o;
            return Objects.equals(value, that.value) &&
                    Objects.equals(location, that.location);
        }

        @Override
        public int hashCode() {

            return Objects.hash(value, location);
        }

        @Override
        public String toString() {
            return "PropertyLocation{" +
                    "value=" + value +
                    ", location='" + location + '\'' +
                    '}';
        }
    }
}
