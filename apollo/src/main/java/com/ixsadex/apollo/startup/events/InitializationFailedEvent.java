package com.ixsadex.apollo.startup.events;

import com.ixsadex.apollo.startup.ReadyCallback;

import java.util.List;

/**
 * Published when the ready callback of an object failed, so the object did not initialise
 */
public class InitializationFailedEvent {
    private final Object object;
    private final List<Class<?>> dependencies;
    private final ReadyCallback callback;

    public InitializationFailedEvent(Object object, List<Class<?>> dependencies, ReadyCallback callback) {
        this.object = object;
        this.dependencies = dependencies;
        this.callback = callback;
    }

    public Object getObject() {
        return this.object;
    }

    @Override
    public String toString() {
        return "InitializationFailedEvent{callback=" + callback + ", dependencies=" + dependencies + '}';
    }
}
