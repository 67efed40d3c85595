package com.ixsadex.apollo.startup.events;

/**
 * Published when an object is ready to be used by the objects that depend on it
 */
public class ReadyEvent {
    private final Object readyObject;

    public ReadyEvent(Object readyObject) {
        this.readyObject = readyObject;
    }

    public Object getReadyObject() {
        return this.readyObject;
    }

    @Override
    public String toString() {
        return "ReadyEvent{readyObject=" + readyObject.getClass().getSimpleName() + '}';
    }
}
