package com.ixsadex.apollo.startup.events;

import com.google.common.collect.SetMultimap;

import java.util.Set;

/**
 * Published to indicate that dependency resolution has halted before all dependants were ready. i.e. some required
 * components didn't initialise.
 *
 */
public class DependencyResolutionIncompleteEvent {
    private final SetMultimap<Class<?>, Class<?>> dependencyToDependantMap;

    private final Set<Class<?>> executing;

    private final Set<Class<?>> ready;

    private final Set<Class<?>> failed;

    /**
     * Creates a new instance of {@link DependencyResolutionIncompleteEvent}
     *
     * @param dependencyToDependantMap The map of dependants and their dependencies
     * @param executing                The set of components that reported their status as 'executing'
     * @param failed                   The set of components that reported their status as 'failed'
     * @param ready                    The set of components that reported their status as 'ready'
     */
    public DependencyResolutionIncompleteEvent(final SetMultimap<Class<?>, Class<?>> dependencyToDependantMap,
                                               final Set<Class<?>> executing,
                                               final Set<Class<?>> failed,
                                               final Set<Class<?>> ready) {
        this.dependencyToDependantMap = dependencyToDependantMap;
        this.executing = executing;
        this.failed = failed;
        this.ready = ready;
    }

    /**
     * The map of dependants and their dependencies
     *
     * @return The map of dependants and their dependencies
     */
    public SetMultimap<Class<?>, Class<?>> getDependencyToDependantMap() {
        return this.dependencyToDependantMap;
    }

    /**
     * The set of components that reported their status as 'executing'
     *
     * @return The set of components that reported their status as 'executing'
     */
    public Set<Class<?>> getExecuting() {
        return this.executing;
    }

    /**
     * The set of components that reported their status as 'ready'
     *
     * @return The set of components that reported their status as 'ready'
     */
    public Set<Class<?>> getReady() {
        return this.ready;
    }

    /**
     * The set of components that reported their status as 'failed'
     *
     * @return The set of components that reported their status as 'failed'
     */
    public Set<Class<?>> getFailed() {
        return this.failed;
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) return true;
        if(!(o instanceof DependencyResolutionIncompleteEvent)) return false;
        final DependencyResolutionIncompleteEvent that = (DependencyResolutionIncompleteEvent)o;
        if(!this.dependencyToDependantMap.equals(that.dependencyToDependantMap)) return false;
        if(!this.executing.equals(that.executing)) return false;
        if(!this.ready.equals(that.ready)) return false;
        return this.failed.equals(that.failed);
    }

    @Override
    public int hashCode() {
        int result = this.dependencyToDependantMap.hashCode();
        result = 31 * result + this.executing.hashCode();
        result = 31 * result + this.ready.hashCode();
        result = 31 * result + this.failed.hashCode();
        return result;
    }
}
