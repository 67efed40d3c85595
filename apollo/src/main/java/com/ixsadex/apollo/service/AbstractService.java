/*
 * Registers a fixed set of service instances with the Curator registry when the readiness hook
 * fires, and unregisters them on shutdown. Each change adds a history event. A lock on this object
 * and the registered flag make init and shutdown idempotent and keep them from interleaving. The
 * instance set is computed once at construction by the subclass.
 */
package com.ixsadex.apollo.service;

import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.startup.WhenReady;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import javax.annotation.PreDestroy;

import org.apache.curator.x.discovery.ServiceInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service: registers the service instances of its resources in the Curator service registry once the registry
 * is ready, and removes them on shutdown. Starts and stops are recorded in the service history.
 */
public abstract class AbstractService {
  protected final Logger log = LoggerFactory.getLogger(getClass());

  protected final CuratorServiceRegistryComponent serviceRegistry;
  protected final ConfigurationComponent config;
  protected final HistoryStore historyStore;

  /**
   * Built once and reused, so shutdown unregisters the same instances that init registered.
   */
  private final Set<ServiceInstance<ResourceDescriptor>> serviceInstances;
  /**
   * True only between a completed init and the next shutdown.
   */
  private volatile boolean registered = false;

  protected AbstractService(CuratorServiceRegistryComponent serviceRegistry, ConfigurationComponent config,
                            HistoryStore historyStore, ServiceInstanceFactory serviceFactory) throws Exception {
    this.serviceRegistry = serviceRegistry;
    this.config = config;
    this.historyStore = historyStore;
    // This abstract method runs during this constructor, before any subclass constructor body, so
    // it can rely only on its argument and not on subclass fields.
    this.serviceInstances = getServiceInstances(serviceFactory);
  }

  /**
   * Provides the service instances to register; may throw to abort construction.
   */
  protected abstract Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory) throws Exception;

  @WhenReady
  public void init(CuratorServiceRegistryComponent serviceRegistry, HistoryStore ignored) throws Exception {
    synchronized (this) {
      if (!registered) {
        for (ServiceInstance<ResourceDescriptor> instance : serviceInstances) {
          serviceRegistry.register(instance);
          logHistory(instance.getName(), "start");
        }
        registered = true;
      }
    }
  }

  @PreDestroy
  public void shutdown() throws Exception {
    synchronized (this) {
      // Does nothing if init never completed, so shutdown can be called before or after readiness.
      if (registered) {
        for (ServiceInstance<ResourceDescriptor> instance : serviceInstances) {
          serviceRegistry.unregister(instance);
          logHistory(instance.getName(), "shutdown");
        }
        registered = false;
      }
    }
  }

  /**
   * A failure to record history is logged and ignored, so it never blocks startup or shutdown.
   */
  private void logHistory(String serviceName, String action) {
    // The start and end times are both the current time, and the status is always "ok".
    HistoryEvent he = new HistoryEvent(new Date(), new Date(), serviceName, action, "ok", null, null);
    try {
      historyStore.addServiceHistory(serviceName, he);
    } catch (IOException e) {
      log.warn("Exception when storing service history", e);
    }
  }
}
