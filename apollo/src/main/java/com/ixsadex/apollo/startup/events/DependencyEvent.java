/*
 * Pairs an object with the dependency callbacks it waits on; both are held exactly as passed in.
 */
package com.ixsadex.apollo.startup.events;

import com.ixsadex.apollo.startup.DependencyManager;

import java.util.Collection;

/**
 * Published when an object declares the dependencies it waits for
 */
public class DependencyEvent {
    private final Object dependentObject;
    /**
     * This is the caller's own collection, so later changes the caller makes to it show through
     * getDependencies.
     */
    private final Collection<DependencyManager.DependencyCallback> dependencies;

    public DependencyEvent(Object dependentObject, Collection<DependencyManager.DependencyCallback> dependencies) {
        this.dependentObject = dependentObject;
        this.dependencies = dependencies;
    }

    public Object getDependentObject() {
        return this.dependentObject;
    }

    public Collection<DependencyManager.DependencyCallback> getDependencies() {
        return this.dependencies;
    }

    @Override
    public String toString() {
        // Prints only the dependent object's simple class name; a null dependent object throws
        // NullPointerException here.
        return "DependencyEvent{dependentObject=" + dependentObject.getClass().getSimpleName() + ", dependencies=" + dependencies + '}';
    }
}
