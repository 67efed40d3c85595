package org.apache.calcite.schema.lookup;

import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;

import org.apache.calcite.util.LazyReference;
import org.apache.calcite.util.NameMap;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Case-insensitive lookup.
 *
 * <p>In addition to the methods defined in {@code Lookup}, it lets you retrieve names
 * ignoring their case via the {@code *IgnoreCase} methods, and maintains a cache for this purpose.</p>
 *
 * @param <T> The type of the elements retrieved from the lookup.
 */
public abstract class IgnoreCaseLookup<T> implements Lookup<T> {

    private LazyReference<NameMap<String>> nameMap = new LazyReference<>();

    @Override
    public abstract @Nullable T get(String name);

    @Override
    public @Nullable Named<T> getIgnoreCase(final String name) {
        // Runs at most twice. The second pass happens only after the name cache is reset because
        // the first pass found no match.
        for (int i = 0;;i++) {
            final NameMap<String> mapHolder = nameMap.getOrCompute(this::loadNames);
            final NavigableMap<String, String> map = mapHolder.map();
            final String exactValueId = map.get(name);
            // An exact-case key is preferred. It still falls through to the case-insensitive scan
            // if get returns null for it.
            if (exactValueId != null) {
                final T exactResult = get(exactValueId);
                if (exactResult != null) {
                    return new Named<>(name, exactResult);
                }
            }
            Map.Entry<String, String> candidate = null;
            // Takes the first key that matches ignoring case, in the map's iteration order. Other
            // matches are never looked at.
            for(Map.Entry<String, String> e: map.entrySet()){
                if(e.getKey().equalsIgnoreCase(name)){
                    candidate = e;
                    break;
                }
            }
            if (candidate != null) {
                final T result = get(candidate.getValue());
                // A case-insensitive hit whose get returns null gives null at once, without
                // reloading the names.
                return result == null ? null : new Named<>(candidate.getKey(), result);
            }
            if (i > 0) { // reload the names once before giving up
                return null;
            }
            nameMap.reset();
        }
    }

    @Override
    public abstract Set<String> getNames(LikePattern pattern);

    /**
     * Each name is stored as its own value, so the value passed to get is the name exactly as
     * getNames reported it.
     */
    private NameMap<String> loadNames() {
        final NameMap<String> result = new NameMap<>();
        for (String name : getNames(LikePattern.any())) {
            result.put(name, name);
        }
        return result;
    }
}
