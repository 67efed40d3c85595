/*
 * Answers a stateful resource call by running it locally and on every other discovered instance of
 * the same resource, then merging the results into one answer. invokeMaybe finds the peers through
 * the client resource factory, gets one Future per peer from dispatchRemotely, runs the local
 * invocation, and then waits on the futures under one shared 30-second budget. Each peer outcome
 * becomes a RemoteResponse holding either an entity or an error, plus a derived HTTP status.
 * combineResponses keeps the highest status and folds entities and errors into the local entity
 * through combine and combineError. A request marked as already forwarded skips all of this and
 * returns absent.
 */
package com.ixsadex.apollo.service.stateful;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.ixsadex.apollo.client.ClientResourceFactory;
import com.ixsadex.apollo.client.ClientResourceProxy;
import com.ixsadex.apollo.common.Combinable;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.error.RemoteException;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.rest.StatusHelper;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;

import org.apache.curator.x.discovery.ServiceInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BroadcastingStatefulDispatcher extends AbstractStatefulDispatcher {

    private static final Logger LOG = LoggerFactory.getLogger(BroadcastingStatefulDispatcher.class);
    private final ServiceInstanceFactory serviceInstanceFactory;
    private final Meter collectAllRequestMeter;

    @Inject
    public BroadcastingStatefulDispatcher(ClientComponent clientComponent,
                                          MetricRegistry metricRegistry,
                                          ServiceInstanceFactory serviceInstanceFactory,
                                          StatefulMessageDispatchPool dispatcher,
                                          HttpServletRequest request,
                                          HttpServletResponse response) {
        super(clientComponent, metricRegistry, dispatcher, request, response);
        this.serviceInstanceFactory = serviceInstanceFactory;
        // The meter is registered under the runtime class name, so a subclass gets its own meter.
        // Without a registry the meter still counts, but nothing reports it.
        if (metricRegistry != null) {
            this.collectAllRequestMeter = metricRegistry.meter(MetricRegistry.name(getClass(), "collectAll.request.meter"));
        } else {
            this.collectAllRequestMeter = new Meter();
        }
    }

    /**
     * Returns absent only for a forwarded request. Every other path returns a present value, with
     * a null entity replaced by NULL_MARKER so it cannot be confused with that case.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Optional<Object> invokeMaybe(final StatefulDispatchContext dispatchContext) throws Exception {
        if ("true".equals(dispatchContext.getRequest().getHeader("fusion-remote-dispatch"))) { // someone else dispatched due to a "collectAll=true". We should respect this, and treat this request like any other, and just execute it locally
            LOG.trace("Got a collectAll that was sent from someone else. Just dispatching locally");
            collectAllRequestMeter.mark();
            return Optional.absent();
        }

        // Find instances of this resource, excluding the local one
        String localResourceURI = serviceInstanceFactory.getUri(dispatchContext.getResourceClass());
        Class iface = getResourceInterface(dispatchContext.getResourceClass());

        // Drops only an instance whose URI spec string equals the local URI exactly; an instance
        // whose spec differs in any way stays in the list.
        Predicate<ServiceInstance<ResourceDescriptor>> everyoneButMeFilter = new Predicate<ServiceInstance<ResourceDescriptor>>() {
            @Override
            public boolean apply(ServiceInstance<ResourceDescriptor> input) {
                return !input.buildUriSpec().equals(localResourceURI);
            }
        };
        List otherServiceInstances;
        try {
            otherServiceInstances = clientComponent.getResourceFactory().newResources(
                iface,
                addHeaders(getHeaders(dispatchContext.getRequest())),
                new MultivaluedHashMap<String, String>(),
                new MultivaluedHashMap<String, String>(),
                everyoneButMeFilter
            );
        } catch ( ClientResourceFactory.ServiceNotAvailableException e ) {
            // Discovery failure is not fatal: with an empty list no calls are made, and
            // combineResponses hands back the local response untouched.
            LOG.warn(e.toString() + ". Dispatching locally.");
            otherServiceInstances = Collections.emptyList();
        }

        // Futures for all peers are obtained before the local invocation runs. List order also
        // fixes the order in which results are merged later.
        List<RemoteCall> futures = this.buildRemoteCalls(otherServiceInstances, getMethod(iface, dispatchContext.getMethod()), dispatchContext.getMethodInvocation().getArguments());

        List<RemoteResponse> remoteResponses = new ArrayList<RemoteResponse>(futures.size());

        Object localEntity;
        try {
            // Runs the intercepted resource method. Guava's propagate rethrows unchecked
            // throwables as they are and wraps checked ones in a RuntimeException, so a local
            // failure ends the whole call.
            localEntity = dispatchContext.getMethodInvocation().proceed();
        } catch ( Throwable throwable ) {
            throw Throwables.propagate(throwable);
        }

        // The local part always counts as 200, matching the status combineResponses adds for it.
        // Headers the resource already set on the servlet response are copied in, so they survive
        // when this response is returned unchanged.
        Response.ResponseBuilder builder = Response.ok(localEntity);
        for ( String headerName : dispatchContext.getResponse().getHeaderNames() ) {
            for ( String headerValue : dispatchContext.getResponse().getHeaders(headerName) ) {
                builder.header(headerName, headerValue);
            }
        }
        Response localResponse = builder.build();

        long start = System.currentTimeMillis();
        long timeout = TimeUnit.SECONDS.toMillis(30);
        for ( RemoteCall remoteCall : futures ) {
            try {
                // One 30-second budget is shared by all peers, not given to each one. If the first
                // get takes 25 s, the next may wait only 5 s. Once the budget is spent, every
                // remaining peer gets 1 ms, because a zero or negative wait is clamped up.
                long remainingTimeout = timeout - (System.currentTimeMillis() - start);
                remainingTimeout = remainingTimeout <= 0 ? 1 : remainingTimeout;
                remoteResponses.add(new RemoteResponse(
                        remoteCall.service,
                        remoteCall.future.get(remainingTimeout, TimeUnit.MILLISECONDS)
                ));
            } catch ( TimeoutException e ) {
                LOG.warn("Timed out waiting for a response from " + ClientResourceProxy.getUrlFromProxyInstance(remoteCall.service) + ". Excluding it.");
                // Cancelling with interruption asks the peer's task to stop. The TimeoutException
                // is kept so this response maps to status 503.
                remoteCall.future.cancel(true);
                remoteResponses.add(new RemoteResponse(remoteCall.service, e));
            } catch ( ExecutionException e ) {
                LOG.warn("Error receiving result from " + ClientResourceProxy.getUrlFromProxyInstance(remoteCall.service) + ". Its result will be excluded. Error was: " + e.getMessage(), e);
                // Unwraps one level of InvocationTargetException to reach the peer's own error,
                // which may be a RESTError whose HTTP status is then used. When there is no cause,
                // the ExecutionException itself is recorded.
                Throwable cause = e.getCause() instanceof InvocationTargetException ? ((InvocationTargetException) e.getCause()).getTargetException() : e.getCause();
                remoteResponses.add(new RemoteResponse(remoteCall.service, cause != null ? cause : e));
            } catch ( InterruptedException e ) {
                LOG.warn("Interrupted while waiting for a response from " + ClientResourceProxy.getUrlFromProxyInstance(remoteCall.service) + ". Excluding it.");
                // Restores the interrupt flag that catching InterruptedException cleared, so code
                // further up can still see it.
                Thread.currentThread().interrupt();
                remoteCall.future.cancel(true);
                remoteResponses.add(new RemoteResponse(remoteCall.service, e));
            }
        }

        Response response = combineResponses(localResponse, remoteResponses);
        LOG.trace(" Combined response from {} servers: {}", remoteResponses.size(), remoteResponses);

        // When peers answered, the combined Response carries only status and entity, so this loop
        // writes headers only in the local-only case. For each name the first value replaces any
        // existing one and the rest are appended.
        for ( Map.Entry<String, List<Object>> entry : response.getHeaders().entrySet() ) {
            boolean first = true;
            for ( Object value : entry.getValue() ) {
                if ( first )
                    dispatchContext.getResponse().setHeader(entry.getKey(), value.toString());
                else
                    dispatchContext.getResponse().addHeader(entry.getKey(), value.toString());
                first = false;
            }
        }
        // A null combined entity becomes NULL_MARKER, for example when the local entity was null
        // and every peer failed.
        Object o = response.getEntity();
        if (o == null)
            return Optional.of(NULL_MARKER);
        return Optional.fromNullable(response.getEntity());
    }

    /**
     * Calls dispatchRemotely once per peer, in list order, and pairs each Future with the peer
     * proxy so failures can be reported by URL.
     */
    private List<RemoteCall> buildRemoteCalls(List otherServiceInstances, Method method, Object[] arguments) {
        List<RemoteCall> calls = new ArrayList<RemoteCall>(otherServiceInstances.size());
        for ( Object otherServiceInstance : otherServiceInstances ) {
            Future<Object> future = this.dispatchRemotely(method, otherServiceInstance, arguments);
            calls.add(new RemoteCall(future, otherServiceInstance));
        }
        return calls;
    }

    /**
     * Returns the local response untouched when there are no peers. Otherwise it builds a fresh
     * Response with the highest status seen and the merged entity, and no headers.
     */
    private Response combineResponses(Response localResponse, List<RemoteResponse> remoteResponses) {
        if ( remoteResponses.isEmpty() )
            return localResponse;

        List<Integer> statuses = new ArrayList<Integer>(remoteResponses.size() + 1);
        statuses.add(200);
        for ( RemoteResponse response : remoteResponses ) {
            if ( response == null )
                statuses.add(500);
            else
                statuses.add(response.getStatus());
        }
        LOG.debug(" - status codes were " + statuses);

        Response.StatusType statusType = combineStatuses(statuses);
        Object combinedEntity = combineEntities(localResponse, remoteResponses);

        if ( combinedEntity == null )
            return Response.status(statusType).build();

        return Response.status(statusType).entity(combinedEntity).build();
        // don't close here, it is not our responsibility. The caller should handle that
    }

    /**
     * Sorts the statuses into a descending set and takes the first, so the highest code wins: 200,
     * 204 and 503 give 503, and 404 with 500 gives 500. Duplicates collapse. An empty list would
     * make first() throw, which combineResponses avoids by always adding 200.
     */
    @VisibleForTesting
    protected Response.StatusType combineStatuses(List<Integer> s) {
        SortedSet<Integer> statuses = Sets.newTreeSet(new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return o2.compareTo(o1);
            }
        });
        statuses.addAll(s);
        return StatusHelper.fromStatusCode(statuses.first());
    }

    /**
     * Folds peer results into the local entity in list order, skipping 204 results. An error met
     * while the running value is null or not Combinable is parked in unhandledErrors. Parked
     * errors reach a result only when a later error meets a Combinable value; any still parked
     * when the loop ends are not part of the returned object. An exception thrown while merging an
     * entity is treated as that peer's error.
     */
    @VisibleForTesting
    @SuppressWarnings("unchecked")
    protected Object combineEntities(final Response localResponse, final Iterable<RemoteResponse> remoteResponses) {
        // The local entity is used as it is, not copied, so a modifiable local Collection or Map
        // receives the peer entries in place.
        Object prev = localResponse.getEntity();
        List<Throwable> unhandledErrors = new ArrayList<Throwable>();
        for ( RemoteResponse response : remoteResponses ) {
            if (response.getRemoteException() != null) {
                prev = combineError(prev, unhandledErrors, response.getUrl(), response.getRemoteException());
            } else {
                if (Response.Status.NO_CONTENT.getStatusCode() == response.getStatus()) continue;
                try {
                    Object entity = response.getClientResponse();
                    if (entity != null) { // this is not necessarily a 204, e.g what if the body was deleted by a plugin
                        prev = combine(prev, entity);
                    }
                } catch ( Exception e ) {
                    LOG.error("Error while extracting response from " + response.getUrl() + ": ", e);
                    prev = combineError(prev, unhandledErrors, response.getUrl(), e);
                }
            }
        }

        return prev;
    }

    private RemoteException toRemoteException(String url, Throwable exception){
        if (exception instanceof RemoteException) return (RemoteException)exception;
        return new RemoteException(url, exception);
    }

    /**
     * With a null running value, the error is parked, wrapped as a RemoteException, and null is
     * returned. With a Combinable value, parked errors are attached first, in arrival order, and
     * the list is cleared; then this error is attached, wrapped with the peer URL unless it
     * already is a RemoteException. For any other value the raw error is parked and the value
     * returned unchanged.
     */
    private Object combineError(Object prev, List<Throwable> unhandledErrors, String url, Throwable error) {
        if (prev == null){
            unhandledErrors.add(toRemoteException(url, error));
            return null;
        } else if (prev instanceof Combinable) {
            if (unhandledErrors != null && !unhandledErrors.isEmpty()){
                for (Throwable unhandledError : unhandledErrors){
                    prev = ((Combinable) prev).combineError(unhandledError);
                }
                unhandledErrors.clear();
            }
            if (error instanceof RemoteException) {
                return ((Combinable) prev).combineError(error);
            } else {
                return ((Combinable)prev).combineError(new RemoteException(url, error));
            }
        } else {
            unhandledErrors.add(error);
            return prev;
        }
    }

    /**
     * Merges one peer entity into the running value and returns the new running value, which may
     * be the same object changed in place.
     */
    @VisibleForTesting
    @SuppressWarnings("unchecked")
    protected Object combine(Object prev, Object entity) {
        // Seeding copies lists, sets, maps and other collections into a HashMap, HashSet or
        // ArrayList, so a later addAll or putAll works on read-only inputs and leaves the peer's
        // object alone. A plain value becomes a one-element list: null then "a" gives [a].
        if ( prev == null ) {
            if ( entity == null )
                return null;
            else if ( entity instanceof Combinable )
                return entity;
            else if ( entity instanceof List )
                return new ArrayList((List) entity);
            else if ( entity instanceof Set )
                return new HashSet((Set) entity);
            else if ( entity instanceof Map )
                return new HashMap((Map)entity);
            else if ( entity instanceof Collection ) {
                List<Object> list = new ArrayList<Object>();
                list.addAll((Collection) entity);
                return list;
            }
            else if ( entity instanceof Iterable )
                return entity;

            List<Object> list = new ArrayList<Object>();
            list.add(entity);
            return list;
        }

        if (entity == null) {
            return prev;
        }

        if ( prev instanceof Combinable )
            return ((Combinable) prev).combine(entity);
        else if ( prev instanceof Collection ) {
            // Collection into Collection appends in place. After a read-only copy a Set stays a
            // Set, so duplicates are dropped there but kept in a List.
            if ( entity instanceof Collection ) {
                try {
                    ((Collection) prev).addAll((Collection) entity);
                } catch (UnsupportedOperationException e) { // Some collections such as a Collections.singleton are read-only, are we have to copy it instead to a new list
                    if ( prev instanceof Set )
                        prev = new HashSet((Collection) prev);
                    else
                        prev = new ArrayList((Collection) prev);
                    ((Collection) prev).addAll((Collection) entity);
                }
                return prev;
            }
            ((Collection) prev).add(entity);
            return prev;
        } else if ( prev instanceof Map && entity instanceof Map ) {
            ((Map) prev).putAll((Map) entity);
            return prev;
        } else if ( prev instanceof Iterable ) {
            if ( entity instanceof Iterable ) {
                return Iterables.concat((Iterable) prev, (Iterable) entity);
            }
            return Iterables.concat((Iterable) prev, Collections.singleton(entity));
        } else {
            // Two plain values become a list: 5 then 7 gives [5, 7]. A third value 9 then takes
            // the Collection branch and gives [5, 7, 9].
            List<Object> list = new ArrayList<Object>();
            list.add(prev);
            list.add(entity);
            return list;
        }
    }

    /**
     * Pairs a peer's Future with its proxy object, which is needed to name the peer by URL in logs
     * and errors.
     */
    private static class RemoteCall {
        final Future<Object> future;
        final Object service;

        private RemoteCall(Future<Object> future, Object service) {
            this.future = future;
            this.service = service;
        }
    }

    /**
     * Holds one peer's outcome, either its result or the error it raised, with an HTTP status
     * derived once at construction for combineStatuses.
     */
    private class RemoteResponse {
        private final int status;
        private final Object clientResponse;
        private final Throwable remoteException;
        private final Object service;

        /**
         * The overload is chosen by static type: future.get returns Object, so every successful
         * result uses this constructor. A null result counts as 204 and is skipped during merging.
         */
        private RemoteResponse(Object service, Object clientResponse) {
            this.clientResponse = clientResponse;
            this.service = service;
            this.remoteException = null;

            if (clientResponse == null)
                this.status = Response.Status.NO_CONTENT.getStatusCode();
            else
                this.status = Response.Status.OK.getStatusCode();
        }

        /**
         * Timeouts map to 503 and a RESTError keeps its own HTTP status. Every other error,
         * including interruption, maps to 500.
         */
        private RemoteResponse(Object service, Throwable remoteException) {
            this.remoteException = remoteException;
            this.service = service;
            this.clientResponse = null;

            if (remoteException instanceof TimeoutException) this.status = Response.Status.SERVICE_UNAVAILABLE.getStatusCode();
            else if (remoteException instanceof RESTError) this.status = ((RESTError)remoteException).getHttpStatus();
            else this.status = Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
        }

        public Object getClientResponse() {
            return clientResponse;
        }

        public Throwable getRemoteException(){
            return remoteException;
        }

        public int getStatus() {
            return status;
        }

        public String getUrl(){
            // TODO: find a way of ensuring this happens via proxy interface
            return ClientResourceProxy.getUrlFromProxyInstance(service);
        }
    }
}
