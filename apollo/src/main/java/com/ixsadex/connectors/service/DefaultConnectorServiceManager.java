/*
 * Adapts a collection of connector services to Guava's ServiceManager, which does the actual
 * starting, stopping, health tracking and waiting. Each connector must be an
 * AbstractConnectorService, and its wrapped Guava Service is what the ServiceManager controls.
 * Listener failure callbacks map a failed Guava Service back to its connector by identity. This
 * class itself records only the instants of the start and stop requests, and it builds a combined
 * failure cause by polling every connector's own state.
 */
package com.ixsadex.connectors.service;

import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.Service;
import com.google.common.util.concurrent.ServiceManager;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultConnectorServiceManager implements ConnectorServiceManager {

    private static final Logger logger = LoggerFactory.getLogger(DefaultConnectorServiceManager.class);

    private final ServiceManager serviceManager;
    private final Collection<ConnectorService> services;

    private Instant startTime;
    private Instant stopTime;

    /**
     * Casts each element to AbstractConnectorService, so any other ConnectorService implementation
     * fails here with ClassCastException. Guava's ServiceManager also rejects wrapped services
     * that are not in their NEW state.
     */
    protected DefaultConnectorServiceManager(Collection<ConnectorService> services) {
        logger.info("Components in service manager: {}", services);
        this.services = services;
        serviceManager = new ServiceManager(services.stream().map(s -> ((AbstractConnectorService)s).getService()).collect(Collectors.toList()));
    }

    @Override
    public boolean isHealthy() {
        return serviceManager.isHealthy();
    }

    @Override
    public void start() {
        // The time is taken before the asynchronous start, so it marks when start was requested,
        // not when the services became healthy. A later call overwrites it.
        startTime = Instant.now();
        serviceManager.startAsync();
    }

    @Override
    public void stop() {
        // Like startTime, this marks the stop request, not the moment the services reached a
        // terminal state.
        stopTime = Instant.now();
        serviceManager.stopAsync();
    }

    @Override
    public void awaitHealthy() {
        serviceManager.awaitHealthy();
    }

    @Override
    public void awaitHealthy(long timeout, TimeUnit unit) throws TimeoutException {
        serviceManager.awaitHealthy(timeout, unit);
    }

    @Override
    public void awaitStopped() {
        serviceManager.awaitStopped();
    }

    @Override
    public void awaitStopped(long timeout, TimeUnit unit) throws TimeoutException {
        serviceManager.awaitStopped(timeout, unit);
    }

    @Override
    public void addListener(Listener listener) {
        // With the direct executor, callbacks run on whichever thread caused the transition, so a
        // slow listener delays that thread.
        serviceManager.addListener(new ServiceManager.Listener() {
            @Override
            public void healthy() {
                listener.healthy();
            }

            @Override
            public void stopped() {
                listener.stopped();
            }

            @Override
            public void failure(Service service) {
                // Finds the connector whose wrapped service is the very same instance as the
                // failed one. If none matches, it throws instead of notifying the listener.
                Optional<AbstractConnectorService> match = services.stream().map(cs -> (AbstractConnectorService)cs)
                        .filter(s -> s.getService() == service).findFirst();
                if (match.isEmpty()) {
                    throw new RuntimeException("Unknown service failed: " + service);
                }
                listener.failure(match.get());
            }
        }, MoreExecutors.directExecutor());
    }

    @Override
    public Optional<Long> getStartTime() {
        // Truncates to whole epoch seconds. The result stays empty until start has been called.
        return startTime == null ? Optional.empty() : Optional.of(startTime.getEpochSecond());
    }

    @Override
    public Optional<Long> getStopTime() {
        return stopTime == null ? Optional.empty() : Optional.of(stopTime.getEpochSecond());
    }

    @Override
    public Optional<Throwable> getFailureCause() {
        // Uses each connector's isFailed rather than Guava's own record, and returns empty when
        // none report failure. For example, two failed connectors give one RuntimeException whose
        // message lists "<class> : <message>" for each. "Unknown" appears when a connector has no
        // cause or its cause has a null message.
        List<ConnectorService> failedServices = services.stream().filter(ConnectorService::isFailed).collect(Collectors.toList());
        if (failedServices.isEmpty()) {
            return Optional.empty();
        }

        List<String> failures = failedServices.stream().map(service -> String.format("%s : %s", service.getClass(),
                service.getFailureCause().map(Throwable::getMessage).orElse("Unknown"))).collect(Collectors.toList());
        String msg = "The following components failed: " + failures;
        return Optional.of(new RuntimeException(msg));
    }
}
