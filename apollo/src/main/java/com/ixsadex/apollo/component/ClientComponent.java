/*
 * Hands out typed REST client proxies for remote resources by delegating to a
 * ClientResourceFactory. That factory is built once in the constructor from the Curator
 * connection, the "/core/services" path, a LocalStrategy aimed at this app's own hostname and
 * port, and a shared system Jersey client. Every single-resource lookup ends in one private
 * overload that wraps the factory call in a Failsafe retry policy. List lookups call the factory
 * with no retry, and name-based lookups resolve the class by reflection first. Jersey clients live
 * in a cache keyed by client id, and evicting an entry closes its client, so shutdown closes the
 * factory and then empties the cache.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.inject.Singleton;
import com.ixsadex.apollo.client.ClientResourceFactory;
import com.ixsadex.apollo.client.LocalStrategy;
import com.ixsadex.apollo.common.JerseyClientFactory;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.security.AuthorizationContext;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;
import net.jodah.failsafe.SyncFailsafe;

import org.apache.curator.x.discovery.ProviderStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ClientComponent implements ClientFactory {

    private static final Logger log = LoggerFactory.getLogger(ClientComponent.class);

    /**
     * Counts retries after the first attempt, so one lookup can call the factory up to four times.
     */
    public static final int MAX_RETRIES = 3;

    /**
     * Assigned first in the constructor because initializeFactory reads it back through
     * getProviderStrategy.
     */
    private final ProviderStrategy<ResourceDescriptor> providerStrategy;

    /**
     * Set once in the constructor from initializeFactory; every lookup, listener registration and
     * shutdown goes through this instance.
     */
    private ClientResourceFactory factory;

    private final MetricRegistry metricRegistry;

    private final ConfigurationComponent configurationComponent;

    private final ObjectMapper objectMapper;

    private final CuratorConfiguration curatorConfiguration;

    /**
     * An empty map shared by every overload that takes no headers of its own.
     */
    private final static MultivaluedMap<String, String> DEFAULT_OUTBOUND_HEADERS = new MultivaluedHashMap<>();

    /**
     * Only ServiceNotAvailableException is retried; any other exception from the factory fails the
     * lookup on the first attempt. The delay starts at 1 second and doubles up to a 5 second cap,
     * so three retries wait about 1, 2 and 4 seconds, each varied by up to 25 percent.
     */
    RetryPolicy retryPolicy = new RetryPolicy()
            .retryOn(ClientResourceFactory.ServiceNotAvailableException.class)
            .withBackoff(1, 5, TimeUnit.SECONDS)
            .withJitter(0.25)
            .withMaxRetries(MAX_RETRIES);

    /**
     * Has no size or expiry limit, so a client stays cached until its key is invalidated or the
     * whole cache is cleared in shutdown.
     */
    private final Cache<String, Client> jerseyClientCache = CacheBuilder.newBuilder()
            .removalListener(notification -> {
                if (notification != null && notification.getValue() != null) {
                    // A failed close is logged and not thrown, so invalidate and invalidateAll
                    // still finish for the remaining entries.
                    try {
                        ((Client) notification.getValue()).close();
                    } catch (Exception e) {
                        log.error("Error shutting down Client instance ['" + notification.getKey() + "']", e);
                    }
                }
            })
            .build();

    @Inject
    public ClientComponent(ConfigurationComponent configurationComponent,
                           MetricRegistry metricRegistry,
                           ObjectMapper objectMapper,
                           CuratorConfiguration curatorConfiguration,
                           CuratorComponent curator) throws Exception {
        providerStrategy = new LocalStrategy(configurationComponent.getAppHostname(), configurationComponent.getAppPort());
        this.metricRegistry = metricRegistry;
        this.curatorConfiguration = curatorConfiguration;
        this.configurationComponent = configurationComponent;
        this.objectMapper = objectMapper;

        // Runs last because initializeFactory calls getOrCreateSystemClient, which needs
        // metricRegistry, objectMapper and configurationComponent to be set already.
        factory = initializeFactory(curator);
    }

    /**
     * Hook for subclasses to override how the resource factory is created.
     */
    protected ClientResourceFactory initializeFactory(CuratorComponent curator) {
        log.info("Initializing ClientComponent");
        // The system client comes from the shared cache, so the factory uses the same Jersey
        // client that the cache closes when it is invalidated.
        return new ClientResourceFactory(curator.get(), "/core/services", getProviderStrategy(), getOrCreateSystemClient());
    }

    @Override
    public <T> Optional<T> getResourceClient(final Class<T> clazz) {
        return getResourceClient(clazz, DEFAULT_OUTBOUND_HEADERS);
    }

    @Override
    public <T> Optional<T> getResourceClientWithQueryParams(final Class<T> clazz,
                                                            final MultivaluedMap<String, String> queryParams) {
        // Passes a fresh empty header map and no authorization context, so only the query
        // parameters vary.
        return getResourceClient(clazz, new MultivaluedHashMap<>(), null, queryParams);
    }

    @Override
    public <T> Optional<T> getResourceClient(Class<T> clazz, AuthorizationContext authorizationContext) {
        return getResourceClient(clazz, DEFAULT_OUTBOUND_HEADERS, authorizationContext, new MultivaluedHashMap<>());
    }

    @Override
    public <T> Optional<T> getResourceClient(final Class<T> clazz,
                                             MultivaluedMap<String, String> headers) {
        return getResourceClient(clazz, headers, null, new MultivaluedHashMap<>());
    }

    private <T> Optional<T> _getResourceClient(final Class<T> clazz,
                                              MultivaluedMap<String, String> headers,
                                              AuthorizationContext authorizationContext,
                                              MultivaluedMap<String, String> queryParams) {
        // The result is always a present Optional: a new empty map goes in as the third argument
        // on each call, and Guava's Optional.of throws NullPointerException if the factory returns
        // null.
        return Optional.of(factory.newResource(clazz, headers, new MultivaluedHashMap<>(), authorizationContext, queryParams));
    }

    private <T> Optional<T> getResourceClient(final Class<T> clazz,
                                             final MultivaluedMap<String, String> headers,
                                             final AuthorizationContext authorizationContext,
                                             final MultivaluedMap<String, String> queryParams) {
        // Each attempt builds the resource anew; once the three retries are used up, the last
        // failure reaches the caller as an exception.
        SyncFailsafe<T> fs = Failsafe.with(retryPolicy);
        return fs.get(ctx -> {
            return _getResourceClient(clazz, headers, authorizationContext, queryParams);
        });
    }

    @Override
    public <T> Optional<T> getResourceClient(String className) throws RESTError {
        return getResourceClient(className, DEFAULT_OUTBOUND_HEADERS);
    }

    @Override
    public <T> Optional<List<T>> getAllResourceClients(Class<T> clazz) {
        return getAllResourceClients(clazz, DEFAULT_OUTBOUND_HEADERS);
    }

    @Override
    public <T> Optional<List<T>> getAllResourceClients(Class<T> clazz, MultivaluedMap<String, String> headers) {
        // Not wrapped in the retry policy, so any factory failure reaches the caller on the first
        // attempt.
        return Optional.of(factory.newResources(clazz, headers));
    }

    @Override
    public <T> List<T> getAllResourceClients(String className) throws RESTError {
        Class<T> clazz;
        try {
            // The cast is unchecked, so a class name that loads but doesn't match T fails only
            // where the caller uses the result.
            clazz = (Class<T>) Class.forName(className);
        } catch(Exception e) {
            // A missing class or any other loading failure is reported as a 500 RESTError with the
            // general error code.
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
        return factory.newResources(clazz, DEFAULT_OUTBOUND_HEADERS);
    }

    @Override
    public <T> Optional<T> getResourceClient(String className, MultivaluedMap<String, String> headers) throws RESTError {
        Class<T> clazz;
        try {
            clazz = (Class<T>) Class.forName(className);
        } catch(Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
        // Goes through the header overload, so lookups by class name get the same retry behaviour
        // as lookups by class.
        return getResourceClient(clazz, headers);
    }

    public <T> void onResourceAvailable(Class<T> clazz, ClientResourceFactory.ResourceAvailableCallback<T> callback) {
        log.info("Adding listener for (b) " + clazz.getSimpleName());
        factory.addListener(clazz, callback);
    }

    /**
     * Uses a system clientId to reference the jersey client instance
     */
    public Client getOrCreateSystemClient() {
        // Invalidating the "system-client" key would close the client that the factory was given
        // in initializeFactory.
        return getOrCreateJerseyClient("system-client");
    }

    /**
     * Fetches or creates a Jersey Client instance that will live for the lifetime of the client.
     *
     * The caller is responsible for shutting down the jersey instance with invalidateClient method
     */
    public Client getOrCreateJerseyClient(String clientId) {
        try {
            // Guava loads each key at most once even under concurrent calls, so all callers with
            // the same id share one client. ExecutionException carries checked loader failures;
            // its cause is rethrown, wrapped if it is checked.
            return jerseyClientCache.get(clientId, () ->
                    JerseyClientFactory.create(metricRegistry, objectMapper, configurationComponent.getConfiguration()));
        } catch (ExecutionException e) {
            throw Throwables.propagate(e.getCause());
        }
    }

    public MetricRegistry getMetricRegistry() {
        return metricRegistry;
    }

    public ClientResourceFactory getResourceFactory() {
        return factory;
    }

    public CuratorConfiguration getCuratorConfiguration() {
        return curatorConfiguration;
    }

    /**
     * Pairs a resource class with its availability callback.
     */
    private static class Listener {
        Class clz;
        ClientResourceFactory.ResourceAvailableCallback callback;
        private Listener(Class clz, ClientResourceFactory.ResourceAvailableCallback callback) {
            this.clz = clz;
            this.callback = callback;
        }
    }

    @PreDestroy
    public void shutdown() throws Exception {
        // The factory is closed while its Jersey client is still open. invalidateAll then fires
        // the removal listener for each entry and closes every cached client.
        factory.close();
        jerseyClientCache.invalidateAll();
    }

    @Deprecated
    @Override
    public <T> void executeWithRetries(Class<T> clientResourceClass, ClientFactory.RemoteRunnable<T> toExecute) throws RESTError {
        // The runnable is adapted to a function whose true result is thrown away.
        getWithRetries(clientResourceClass, c -> {
            toExecute.run(c);
            return true;
        });
    }

    @SuppressWarnings("unchecked")
    @Deprecated
    @Override
    public <T, R> R getWithRetries(Class<T> clientResourceClass, ClientFactory.RemoteFunction<T, R> toExecute) throws RESTError {
        // Only the lookup goes through the retry policy; toExecute runs once, and its RESTError
        // goes straight to the caller.
        Optional<T> maybeClientResource = getResourceClient(clientResourceClass);
        if (maybeClientResource.isPresent()) {
            return toExecute.apply(maybeClientResource.get());
        } else {
            throw new IllegalStateException("No " + clientResourceClass.getSimpleName() + " returned in optional");
        }
    }

    public void invalidateClient(String key) {
        // The removal listener closes the client. A later getOrCreateJerseyClient with the same
        // key builds a new one.
        jerseyClientCache.invalidate(key);
    }

    public ProviderStrategy<ResourceDescriptor> getProviderStrategy() {
        return providerStrategy;
    }
}
