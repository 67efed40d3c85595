package com.ixsadex.connectors.service;

import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A manager for services. Managers are responsible for starting all services it manages.
 */
public interface ConnectorServiceManager {

    /**
     * Test: process in a healthy state?
     * @return true if healthy otherwise false
     */
    boolean isHealthy();

    /**
     * start: kick off all the services.
     */
    void start();

    /**
     * Shut down all running services
     */
    void stop();

    /**
     * Await a healthy state;
     */
    void awaitHealthy();

    /**
     * Await a healthy state with timeout
     */
    void awaitHealthy(long timeout, TimeUnit unit) throws TimeoutException;

    /**
     * Await a stopped state.
     */
    void awaitStopped();

    /**
     * Await a stopped state with timeout
     */
    void awaitStopped(long timeout, TimeUnit unit) throws TimeoutException;

    /**
     * Add a listener
     */
    void addListener(Listener listener);

    /**
     * Get the start time
     * @return epoch seconds
     */
    Optional<Long> getStartTime();

    /**
     * Gets the stop time
     * @return epoch seconds
     */
    Optional<Long> getStopTime();

    /**
     * A listener that responds to failure, healthiness, and stopped state events.
     */
    class Listener {
        public void healthy() {
        }

        public void stopped() {
        }

        public void failure(ConnectorService service) {
        }
    }

    /**
     * Get the cause for the failure, if this manager is in a failure state. Otherwise, returns empty.
     * @return failure cause if failed, otherwise empty.
     */
    Optional<Throwable> getFailureCause();

}
