package com.ixsadex.apollo.component;

import com.google.common.base.Optional;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.security.AuthorizationContext;

import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

import net.jodah.failsafe.ExecutionContext;

public interface ClientFactory {
    <T> Optional<T> getResourceClient(final Class<T> clazz);

    <T> Optional<T> getResourceClientWithQueryParams(final Class<T> clazz,
                                                     final MultivaluedMap<String, String> queryParams);

    <T> Optional<T> getResourceClient(Class<T> clazz, AuthorizationContext authorizationContext);

    <T> Optional<T> getResourceClient(final Class<T> clazz, MultivaluedMap<String, String> headers);

    /**
     * Allows a much looser and untyped way to get clients. Generally using the function that accepts a class
     * is safer and better
     *
     * @param className full name of the class that will be instantiated into a client from the resource factory
     * @param <T> Don't be fooled by this. You are not getting type safety by using this interface, just efficiency. If
     *            you don't know the type, you will cast it to something wrong. If you do know the type, why not use
     *            the class based interface?
     */
    <T> Optional<T> getResourceClient(String className) throws RESTError;

    <T> Optional<List<T>> getAllResourceClients(Class<T> clazz);

    <T> Optional<List<T>> getAllResourceClients(Class<T> clazz, MultivaluedMap<String, String> headers);

    <T> List<T> getAllResourceClients(String className) throws RESTError;

    <T> Optional<T> getResourceClient(String className, MultivaluedMap<String, String> headers) throws RESTError;

    @FunctionalInterface
    interface ContextAwareRESTErrorListener {
        void onRetry(RESTError restError, ExecutionContext ctx);
    }

    @FunctionalInterface
    interface RemoteRunnable<T> {
        void run(T resource) throws RESTError;
    }

    @FunctionalInterface
    interface RemoteFunction<T, R> {
        public R apply(T restResource) throws RESTError;
    }

    @Deprecated
    <T> void executeWithRetries(
            Class<T> clientResourceClass,
            RemoteRunnable<T> toExecute)
            throws RESTError;

    @Deprecated
    <T, R> R getWithRetries(
            Class<T> clientResourceClass,
            RemoteFunction<T, R> toExecute)
            throws RESTError;


}
