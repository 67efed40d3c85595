/*
 * Resolves a service name to backend addresses by polling a ServiceInstancesProvider on a shared
 * scheduled executor and pushing each result to the gRPC listener. start stores the listener,
 * acquires the executor and schedules a Resolver at a fixed rate with no initial delay. refresh
 * queues one extra Resolver on that same executor, so it relies on start having run first. Each
 * Resolver run turns every HostAndPort into its own address group and reports a thrown exception
 * or an empty result as UNAVAILABLE. shutdown cancels the polling and releases the executor
 * exactly once.
 */
package com.ixsadex.fusion.ml.client;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.net.HostAndPort;

import io.grpc.Attributes;
import io.grpc.EquivalentAddressGroup;
import io.grpc.NameResolver;
import io.grpc.Status;
import io.grpc.internal.SharedResourceHolder;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class DelegatingNameResolver extends NameResolver {

  private final static Logger log = Logger.getLogger(DelegatingNameResolver.class.getName());

  private final String name;
  private final String serviceAuthority;

  private final ServiceInstancesProvider serviceInstancesProvider;
  private final SharedResourceHolder.Resource<ScheduledExecutorService> executorResource;

  /**
   * Guarded by the synchronized shutdown method so that a second call returns early instead of
   * cancelling and releasing again.
   */
  private boolean shutdown = false;

  private ScheduledExecutorService executor;
  private ScheduledFuture<?> pollFuture;
  private Listener listener;

  /**
   * Used as the period of the fixed-rate schedule; the first poll runs at once because the initial
   * delay is zero.
   */
  private int pollIntervalInSeconds;

  public DelegatingNameResolver(String name,
                                ServiceInstancesProvider serviceInstancesProvider,
                                SharedResourceHolder.Resource<ScheduledExecutorService> executorResource,
                                int pollIntervalInSeconds) {
    Preconditions.checkNotNull(name);
    Preconditions.checkNotNull(serviceInstancesProvider);
    Preconditions.checkNotNull(executorResource);

    this.name = name;
    // Must prepend a "//" to the name when constructing a URI, otherwise it will be treated as an
    // opaque URI, thus the authority and host of the resulted URI would be null.
    URI nameUri = URI.create("//" + Preconditions.checkNotNull(name, "name"));
    // A name such as "models.svc:50051" parses to host "models.svc" and authority
    // "models.svc:50051"; a name that doesn't parse as host[:port] leaves the host null and is
    // rejected here.
    Preconditions.checkArgument(
        nameUri.getHost() != null, "Invalid DNS name: %s", name);
    // The authority keeps the port, and it appears both in getServiceAuthority and in the error
    // descriptions sent to the listener.
    serviceAuthority = Preconditions.checkNotNull(nameUri.getAuthority(),
        "nameUri (%s) doesn't have an authority", nameUri);
    this.serviceInstancesProvider = serviceInstancesProvider;
    this.executorResource = executorResource;
    this.pollIntervalInSeconds = pollIntervalInSeconds;
  }

  @Override
  public String getServiceAuthority() {
    return serviceAuthority;
  }
/**
 * Main logic for updating the list of servers
 */
class Resolver implements Runnable {
  @Override
  public void run() {
    List<EquivalentAddressGroup> servers = Lists.newArrayList();
    try {
      // The full name, port included, is passed unchanged to the provider.
      List<HostAndPort> serviceInstances = serviceInstancesProvider.getServiceInstances(name);

      // convert HostAndPort entries to address groups
      for (HostAndPort hostPort : serviceInstances) {
        // A HostAndPort without a port makes getPort throw IllegalStateException, which the catch
        // below turns into an error; each instance gets its own group so the round_robin policy
        // treats it as a separate backend.
        servers.add(new EquivalentAddressGroup(new InetSocketAddress(hostPort.getHost(),hostPort.getPort())));
      }
    } catch (RuntimeException e) {
      // Catching here lets run return normally, because a task that throws from
      // scheduleAtFixedRate would get no further runs; the cause is kept on the status.
      listener.onError(Status.UNAVAILABLE.withCause(e).withDescription("Failed to resolve " + serviceAuthority));
      return;
    }

    // An empty provider result is reported as an error rather than handed to the listener as an
    // empty address list.
    if (servers.isEmpty()) {
      listener.onError(Status.UNAVAILABLE.withDescription("No DNS backend or balancer addresses found for " + serviceAuthority));
      return;
    }

    log.fine("Updating available servers: " + servers);

    listener.onAddresses(servers, Attributes.EMPTY);
  }
}

  @Override
  public void start(Listener listener) {
    this.listener = listener;
    executor = SharedResourceHolder.get(executorResource);
    // The Resolver runs on the executor's threads, not the caller's, and polling continues until
    // pollFuture is cancelled.
    pollFuture = executor.scheduleAtFixedRate(new Resolver(), 0, pollIntervalInSeconds, TimeUnit.SECONDS);
  }

  @Override
  public void refresh() {
    log.fine("refresh() in DelegatingNameResolver");
    // A one-off run that leaves the fixed-rate schedule unchanged.
    executor.execute(new Resolver());
  }

  @Override
  public final synchronized void shutdown() {
    if (shutdown) {
      return;
    }
    shutdown = true;
    if (pollFuture != null) {
      // Passing false lets a resolve already in progress finish instead of interrupting it.
      pollFuture.cancel(false);
    }
    if (executor != null) {
      // Storing the returned value means the field no longer holds the released executor.
      executor = SharedResourceHolder.release(executorResource, executor);
    }
  }

}
