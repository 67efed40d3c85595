/*
 * A Context built from layered key-value maps: each context holds its own ConcurrentHashMap and an
 * optional parent, reads fall through to the parent when a key is missing locally, and writes land
 * only in the local map, so a child can shadow a parent's value without changing it. setShared is
 * the exception and passes writes up toward the root. A signal is kept as two entries, the key
 * "signal" naming a second key that holds the signal's value, and the signal methods synchronize
 * on the context among themselves. Typed getters cast strictly and never convert between types.
 */
package com.ixsadex.apollo.pipeline.impl;

import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.ContextFactory;
import com.ixsadex.apollo.pipeline.StageCallback;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nullable;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

public class DefaultContext implements Context {

    public static final ContextFactory DEFAULT_CONTEXT_FACTORY = new ContextFactory() {
        @Override
        public Context newContext() {
            return DefaultContext.newContext();
        }

        @Override
        public Context newContext(StageCallback<?> callback) {
            return DefaultContext.newContext(callback);
        }
    };

    ///////////////
    // initializers
    ///////////////

    private final Optional<Context> parent;

    /**
     * Not final, so setStageCallback can swap it; a child made by newChildContext() takes the
     * callback at creation and does not see a later swap.
     */
    private StageCallback<?> callback;

    /**
     * Holds only this level's entries and never a null, so a null from it means the key is absent
     * locally.
     */
    private final ConcurrentMap<String, Object> map;

    private DefaultContext(Context parent, StageCallback callback) {
        this.map = new ConcurrentHashMap<>();
        this.parent = Optional.ofNullable(parent);
        this.callback = callback;
    }

    @Override
    public Context copyOf() {
        // The copy keeps the same parent and callback and takes this context's entries into its
        // own map, so later local writes to either stay separate while setShared writes still meet
        // in the common parent.
        DefaultContext newContext = new DefaultContext(parent.orElse(null), callback);
        newContext.putAll(this);
        return newContext;
    }

    /**
     * @return a new empty Context object, setup with a default StageCallback and no parent Context
     */
    public static DefaultContext newContext() {
        return new DefaultContext(null, new DefaultStageCallback<>());
    }

    /**
     * @param callback the StageCallback to set on the new Context object
     * @return a new empty Context object, setup with the provided StageCallback and no parent Context
     */
    public static DefaultContext newContext(StageCallback callback) {
        return new DefaultContext(null, callback);
    }

    @Override
    public DefaultContext newChildContext() {
        return new DefaultContext(this, this.callback);
    }

    @Override
    public DefaultContext newChildContext(StageCallback callback) {
        return new DefaultContext(this, callback);
    }

    @Override
    public Optional<Context> getParentContext() {
        return parent;
    }

    //////////////////
    // signal methods
    //////////////////

    @Override
    public boolean isSignal(String signal) {
        // Matches the signal's name, not its value: after setSignal("stop", "now"),
        // isSignal("stop") is true and isSignal("now") is false.
        Optional<Signal> signalOptional = getSignal();

        if (signalOptional.isPresent()) {
            return signalOptional.get().getSignal().equals(signal);
        }

        return false;
    }

    @Override
    public boolean isSignal() {
        return containsKey("signal");
    }

    @Override
    public synchronized Optional<Signal> getSignal() {
        if (isSignal()) {
            // Both lookups fall through to the parent: "signal" gives the name, and that name is
            // itself the key of the value; a missing value key throws IllegalStateException.
            String signalKey = getString("signal");
            if (signalKey == null) {
                throw new IllegalStateException("If the 'signal' key is set, a key of its value must also exist");
            }

            String signalValue = getString(signalKey);
            if (signalValue == null) {
                throw new IllegalStateException("The signal key's value must be set");
            }

            return Optional.of(new Signal(signalKey, signalValue));
        }

        return Optional.empty();
    }

    /**
     * Writes the name under "signal" and the value under the name itself; a null value removes
     * that second key, which makes a later getSignal throw.
     */
    @Override
    public synchronized void setSignal(String signal, String value) {
        set("signal", signal);
        set(signal, value);
    }

    @Override
    public synchronized void clearSignal() {
        // Removes both entries from this context only; a signal set on a parent stays visible here
        // afterwards.
        String signal = (String) remove("signal");

        if (signal != null) {
            remove(signal);
        }
    }

    /////////////////////
    // convenience casts
    /////////////////////

    @Override
    public MultivaluedMap<String, String> getRequestHeaders() {
        // When absent, returns a new empty map that is not stored, so headers added to it are not
        // kept.
        return getProperty("requestHeaders", new MultivaluedHashMap<>(), MultivaluedMap.class);
    }

    @Override
    public Integer getInt(String key) {
        // No numeric conversion: the stored object must already be an Integer, so a Long stored
        // under the key throws ClassCastException here.
        return getProperty(key, Integer.class);
    }

    @Override
    public Integer getInt(String key, int def) {
        return getProperty(key, def, Integer.class);
    }

    @Override
    public Long getLong(String key) {
        return getProperty(key, Long.class);
    }

    @Override
    public Long getLong(String key, long def) {
        return getProperty(key, def, Long.class);
    }

    @Override
    public Double getDouble(String key) {
        return getProperty(key, Double.class);
    }

    @Override
    public Double getDouble(String key, double def) {
        return getProperty(key, def, Double.class);
    }

    @Override
    public Boolean getBoolean(String key) {
        return getProperty(key, Boolean.class);
    }

    @Override
    public Boolean getBoolean(String key, boolean def) {
        return getProperty(key, def, Boolean.class);
    }

    @Override
    public String getString(String key) {
        return getProperty(key, String.class);
    }

    @Override
    public String getString(String key, String def) {
        return getProperty(key, def, String.class);
    }

    @Override
    public Context set(String key, Object value) {
        // Writes locally only, shadowing any parent value for this context and its children.
        put(key, value);
        return this;
    }

    @Override
    public Context setShared(String key, Object value) {
        // Delegates to the parent's setShared, which with DefaultContext parents climbs to the
        // root and writes there, so every context in the chain sees the value unless it shadows
        // the key.
        if (parent.isPresent()) {
            parent.get().setShared(key, value);
        } else {
            put(key, value);
        }
        return this;
    }

    //////////////////////////////
    // methods from Map interface
    //////////////////////////////

    @Override
    public int size() {
        if (parent.isPresent()) {
            // Counts the merged key set so a key at both levels counts once: child {a} with parent
            // {a, b} gives 2, not 3.
            return keySet().size();
        }

        return map.size();
    }

    @Override
    public boolean isEmpty() {
        if (parent.isPresent()) {
            return map.isEmpty() && parent.get().isEmpty();
        }

        return map.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        if (parent.isPresent()) {
            return map.containsKey(key) || parent.get().containsKey(key);
        }

        return map.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        if (parent.isPresent()) {
            return map.containsValue(value) || parent.get().containsValue(value);
        }

        return map.containsValue(value);
    }

    @Override
    public Object get(Object key) {
        Object value = map.get(key);

        // The local map holds no nulls, so null means absent here and the parent is asked.
        if (value == null && parent.isPresent()) {
            return parent.get().get(key);
        }

        return value;
    }

    @Override
    public Object put(String key, Object value) {
        // the backing map holds no nulls: a null value removes the key
        return value == null ? map.remove(key) : map.put(key, value);
    }

    @Override
    public void putAll(Map<? extends String, ?> m) {
        // Goes through put, so null values remove keys instead of reaching the ConcurrentHashMap,
        // which rejects nulls.
        m.forEach(this::put);
    }

    @Override
    public Object remove(Object key) {
        // Local only: with parent a=1 and child a=2, remove("a") returns 2 and get("a") then
        // returns 1; a key held only by the parent stays and this returns null.
        return map.remove(key);
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public Set<String> keySet() {
        // A new HashSet, so changes to the returned set do not write back into either level.
        Set<String> keys = new HashSet<>(map.keySet());

        if (parent.isPresent()) {
            keys.addAll(parent.get().keySet());
        }

        return keys;
    }

    @Override
    public Collection<Object> values() {
        // Local values first, then parent values whose keys the child does not shadow.
        Set<String> childKeys = map.keySet();
        Collection<Object> values = new ArrayList<>(map.values());

        if (parent.isPresent()) {
            for (Map.Entry<String, Object> entry : parent.get().entrySet()) {
                if (!childKeys.contains(entry.getKey())) {
                    values.add(entry.getValue());
                }
            }
        }

        return values;
    }

    @Override
    public Set<Map.Entry<String, Object>> entrySet() {
        // parent entries whose key is overridden in the child are skipped
        Set<String> childKeys = map.keySet();
        Set<Map.Entry<String, Object>> entries = new HashSet<>(map.entrySet());

        if (parent.isPresent()) {
            for (Map.Entry<String, Object> entry : parent.get().entrySet()) {
                if (!childKeys.contains(entry.getKey())) {
                    entries.add(entry);
                }
            }
        }

        return entries;
    }

    @Override
    public Map<String, Object> flatten() {
        // Child values win for a shared key: parent {a:1, b:2} with child {a:3} flattens to {a:3,
        // b:2}, in a detached HashMap.
        Map<String, Object> newMap = new HashMap<>(size());
        for (Map.Entry<String, Object> entry : entrySet()) {
            newMap.put(entry.getKey(), entry.getValue());
        }
        return newMap;
    }

    //////////
    // getters
    //////////

    @Override
    public Map<String, Object> getProperties() {
        return flatten();
    }

    @Override
    public Object removeProperty(String key) {
        return remove(key);
    }

    @Override
    public <T> T removeProperty(String key, T def) {
        // Removes from the local map only and returns def when the key is absent locally, even if
        // the parent holds it; the cast is unchecked, so a wrong type fails at the caller.
        Object value = remove(key);

        if (value == null) {
            return def;
        }

        return (T) value;
    }

    @Override
    public boolean hasProperty(String key) {
        return containsKey(key);
    }

    @Override
    public Object getProperty(String name) {
        return get(name);
    }

    @Override
    public <T> T getProperty(String name, T def) {
        Object value = get(name);
        if (value == null) {
            return def;
        }
        return (T) value;
    }

    @Override
    public <T> T getProperty(String name, Class<T> clazz) {
        return castFromClass(get(name), clazz);
    }

    @Override
    public <T> T getProperty(String name, TypeLiteral<T> type) {
        return castFromTypeLiteral(get(name), type);
    }

    @Override
    public <T> T getProperty(String name, T def, Class<T> clazz) {
        Object value = get(name);
        if (value == null) {
            return def;
        }
        return castFromClass(value, clazz);
    }

    @Override
    public <T> T getProperty(String name, T def, TypeLiteral<T> type) {
        Object value = get(name);
        if (value == null) {
            return def;
        }
        return castFromTypeLiteral(value, type);
    }

    ///////////
    // setters
    ///////////

    @Override
    public void setProperty(String key, Object value) {
        put(key, value);
    }

    @Override
    public void setProperties(Map<String, Object> props) {
        putAll(props);
    }

    ///////////////////
    // StageCallback methods
    ///////////////////

    @Override
    public StageCallback<?> getStageCallback() {
        return callback;
    }

    @Override
    public void setStageCallback(StageCallback<?> stageCallback) {
        // Affects only this context; children created earlier keep the callback they were given.
        this.callback = stageCallback;
    }

    /////////////////
    // miscellaneous
    /////////////////

    @Override
    public String toString() {
        return flatten().toString();
    }

    /**
     * Safely cast a Map entry to an expected type.  If the value is <b>null</b>
     * this method returns <b>null</b>.
     *
     * @param <T> the target type
     * @param value the value to be cast
     * @param type the Guice TypeLiteral that the property will be cast to
     * @return the cast value of Map.get(key) or <b>null</b> if the value is <b>null</b>
     */
    protected <T> T castFromTypeLiteral(@Nullable Object value, TypeLiteral<T> type) {
        if (value == null) {
            return null;
        }

        Class<T> clazz;

        // if we have ParameterizedType<T>, this will match:
        // Context context = new Context();
        // List<Integer> ints = Arrays.asList(1, 2, 3);
        // context.setProperty("ints", ints);
        // List<Integer> newInts = context.getProperty("ints", new TypeLiteral<List<Integer>() {});
        //
        // if there is a generic parameter:
        if (type.getType() instanceof ParameterizedType) {
            // Only the raw type is checked, so a read with TypeLiteral<List<Integer>> passes for
            // any List, including a List<String>.
            clazz = (Class<T>) ((ParameterizedType) type.getType()).getRawType();
        }
        // otherwise, if there isn't a generic type:
        else {
            clazz = (Class<T>) type.getType();
        }

        return castFromClass(value, clazz);
    }

    /**
     * Safely cast a Map entry to an expected type.  If the value is <b>null</b>
     * this method returns <b>null</b>.
     *
     * @param <T> the target type
     * @param value the value to be cast
     * @param clazz the class that the property will be cast to
     * @return the cast value of Map.get(key) or <b>null</b> if the value is <b>null</b>
     */
    protected <T> T castFromClass(@Nullable Object value, Class<T> clazz) {

        if (value == null) {
            return null;
        }

        // isInstance is false for primitive classes, so clazz must be a boxed type such as
        // Integer.class; int.class fails for every non-null value.
        if (clazz.isInstance(value)) {
            return clazz.cast(value);
        }

        throw new ClassCastException(
                "Cannot cast value " + value
                        + " of type " + value.getClass()
                        + " to target class " + clazz
        );
    }
}
