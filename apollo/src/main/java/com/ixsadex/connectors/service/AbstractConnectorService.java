/*
 * Adapts a Guava AbstractIdleService to the ConnectorService interface. start and stop only
 * request a transition, and Guava runs startUp and shutDown on a separate thread, while the await
 * methods block until the transition ends. Start and stop times are taken just before the subclass
 * hooks run and are reported in epoch seconds. Guava states map to ConnectorService states with
 * NEW as IDLE and TERMINATED as STOPPED, and listener events are translated the same way.
 */
package com.ixsadex.connectors.service;

import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.Service;

import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A connector service run as a Guava service: subclasses implement the start-up and shut-down work.
 */
public abstract class AbstractConnectorService implements ConnectorService {

    private volatile Instant startTime;
    private volatile Instant stopTime;

    private final Service service = new AbstractIdleService() {
        @Override
        protected void startUp() throws Exception {
            // Recorded before the hook, so getStartTime has a value even when startUp fails.
            startTime = Instant.now();
            AbstractConnectorService.this.startUp();
        }

        @Override
        protected void shutDown() throws Exception {
            // Recorded before the hook. Stopping a service that never started skips shutDown, so
            // this time then stays empty.
            stopTime = Instant.now();
            AbstractConnectorService.this.shutDown();
        }

        @Override
        protected String serviceName() {
            return AbstractConnectorService.this.getClass().getSimpleName();
        }
    };

    protected abstract void startUp() throws Exception;

    protected abstract void shutDown() throws Exception;

    public Service getService() {
        return service;
    }

    @Override
    public void start() {
        // Guava throws IllegalStateException if the service has already left the NEW state, so a
        // service starts at most once.
        service.startAsync();
    }

    @Override
    public void stop() {
        // On a NEW service this goes straight to TERMINATED without calling startUp or shutDown.
        service.stopAsync();
    }

    @Override
    public Optional<Long> getStartTime() {
        // Seconds, not milliseconds. For example, a start at 1.9 seconds past an epoch second
        // reports that whole second.
        return Optional.ofNullable(startTime).map(Instant::getEpochSecond);
    }

    @Override
    public Optional<Long> getStopTime() {
        return Optional.ofNullable(stopTime).map(Instant::getEpochSecond);
    }

    @Override
    public boolean isStarting() {
        return service.state() == Service.State.STARTING;
    }

    @Override
    public boolean isRunning() {
        return service.isRunning();
    }

    @Override
    public boolean isIdle() {
        return service.state() == Service.State.NEW;
    }

    @Override
    public boolean isFailed() {
        return service.state() == Service.State.FAILED;
    }

    @Override
    public boolean isTerminated() {
        return service.state() == Service.State.TERMINATED;
    }

    @Override
    public boolean isStopping() {
        return service.state() == Service.State.STOPPING;
    }

    @Override
    public Optional<Throwable> getFailureCause() {
        // Guava's failureCause throws unless the state is FAILED, hence the check, and FAILED is
        // terminal, so the state cannot change in between.
        return isFailed() ? Optional.of(service.failureCause()) : Optional.empty();
    }

    @Override
    public void awaitRunning() {
        service.awaitRunning();
    }

    @Override
    public void awaitRunning(long timeout, TimeUnit unit) throws TimeoutException {
        service.awaitRunning(timeout, unit);
    }

    @Override
    public void awaitTerminated() {
        service.awaitTerminated();
    }

    @Override
    public void awaitTerminated(long timeout, TimeUnit unit) throws TimeoutException {
        service.awaitTerminated(timeout, unit);
    }

    @Override
    public State getState() {
        return toState(service.state());
    }

    @Override
    public void addListener(Listener listener) {
        // directExecutor runs the callbacks on the thread making the transition, so a slow
        // listener delays it.
        service.addListener(new Service.Listener() {
            @Override
            public void starting() {
                listener.starting();
            }

            @Override
            public void running() {
                listener.running();
            }

            @Override
            public void stopping(Service.State from) {
                listener.stopping(toState(from));
            }

            @Override
            public void terminated(Service.State from) {
                listener.terminated(toState(from));
            }

            @Override
            public void failed(Service.State from, Throwable failure) {
                listener.failed(toState(from), failure);
            }
        }, MoreExecutors.directExecutor());
    }

    private static State toState(Service.State state) {
        switch (state) {
            case NEW:
                return State.IDLE;
            case STARTING:
                return State.STARTING;
            case RUNNING:
                return State.RUNNING;
            case STOPPING:
                return State.STOPPING;
            case TERMINATED:
                return State.STOPPED;
            // Only FAILED remains among Guava's states here.
            default:
                return State.FAILED;
        }
    }
}
