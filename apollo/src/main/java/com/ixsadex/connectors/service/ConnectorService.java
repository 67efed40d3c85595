/*
 * Declares the lifecycle contract of one connector service. It covers starting and stopping,
 * reading the start and stop times and any failure cause, checking the state or blocking until
 * running or terminated, and registering listeners for transitions. State marks IDLE, FINISHED,
 * STOPPED and FAILED as terminal, and all other states as transitional.
 */
package com.ixsadex.connectors.service;

import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Interface for a single service.
 */
public interface ConnectorService {

    void start();
    void stop();

    Optional<Long> getStartTime();
    Optional<Long> getStopTime();

    boolean isStarting();
    boolean isRunning();
    boolean isIdle();
    boolean isFailed();
    boolean isTerminated();
    boolean isStopping();

    Optional<Throwable> getFailureCause();

    void awaitRunning();
    void awaitRunning(long timeout, TimeUnit unit) throws TimeoutException;

    void awaitTerminated();
    void awaitTerminated(long timeout, TimeUnit unit) throws TimeoutException;

    State getState();

    void addListener(Listener listener);

    enum State {
        IDLE(true),
        STARTING,
        RUNNING,
        FINISHING,
        FINISHED(true),
        STOPPING,
        STOPPED(true),
        FAILING,
        FAILED(true);

        boolean isTerminal;

        State(boolean isTerminal) {
            this.isTerminal = isTerminal;
        }

        /**
         * Constants declared without an argument use this constructor, so STARTING, RUNNING,
         * FINISHING, STOPPING and FAILING are non-terminal.
         */
        State() {
            this.isTerminal = false;
        }

        public boolean isTerminal() {
            return isTerminal;
        }
    }

    /**
     * Every callback has an empty default, so an implementer overrides only the events it needs.
     * The stopping, terminated and failed callbacks receive the state the service was in before
     * the event.
     */
    interface Listener {
        default void starting() {}
        default void running() {}
        default void stopping(State from) {}
        default void terminated(State from) {}
        default void failed(State from, Throwable failure) {}
    }
}
