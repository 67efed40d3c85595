package com.ixsadex.apollo.startup.events;

/**
 * Published once every registered dependency has been satisfied: startup is complete
 */
public class DependencyResolutionCompleteEvent {

    @Override
    public String toString() {
        return "DependencyResolutionCompleteEvent";
    }
}
