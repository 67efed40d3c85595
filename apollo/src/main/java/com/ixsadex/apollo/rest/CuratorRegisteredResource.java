/*
 * Base for REST resources that announce themselves in a Curator service registry and record start
 * and stop events in a HistoryStore. The constructor builds a ServiceInstance for the concrete
 * subclass. init runs when the application signals readiness and registers that instance once, and
 * shutdown unregisters it before the object is destroyed. The registered flag ties registration to
 * the status endpoint, which reports starting until init succeeds and ok afterwards, together with
 * any extra properties a subclass supplies.
 */
package com.ixsadex.apollo.rest;

import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.startup.WhenReady;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import javax.annotation.PreDestroy;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.curator.x.discovery.ServiceInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CuratorRegisteredResource {
  protected final Logger log = LoggerFactory.getLogger(getClass());

  protected final CuratorServiceRegistryComponent serviceRegistry;
  protected final ConfigurationComponent config;
  protected final HistoryStore historyStore;

  /**
   * Written under the lock in init but read without it by hasStarted on request threads; volatile
   * makes the write visible to those readers.
   */
  private volatile boolean registered = false;
  /**
   * Built once from the runtime class. Registration, unregistration, URI building and the service
   * name all use this same instance.
   */
  private ServiceInstance<ResourceDescriptor> serviceInstance;

  public CuratorRegisteredResource(CuratorServiceRegistryComponent serviceRegistry,
                                   HistoryStore historyStore,
                                   ConfigurationComponent config,
                                   ServiceInstanceFactory serviceFactory) throws Exception {
    this.serviceRegistry = serviceRegistry;
    this.historyStore = historyStore;
    this.config = config;

    // getClass() returns the concrete subclass, so each resource type gets its own descriptor.
    serviceInstance = serviceFactory.create(this.getClass());
  }

  @WhenReady
  public void init(CuratorServiceRegistryComponent serviceRegistry, HistoryStore ignored) throws Exception {
    // Synchronizing on this lets only one of several concurrent init calls perform the
    // registration.
    synchronized (this) {
      if (!registered) {
        serviceRegistry.register(serviceInstance);
        // set only once register() has succeeded, so that a failed registration is retried by a
        // later call and hasStarted() does not report it as started
        registered = true;
        logStart(serviceInstance.getName());
      }
    }
  }

  @PreDestroy
  public void shutdown() throws Exception {
    // This runs whether or not init ever registered the instance.
    serviceRegistry.unregister(serviceInstance);
    logStop(serviceInstance.getName());
  }

  public String getUri() throws URISyntaxException {
    return serviceInstance.buildUriSpec();
  }

  protected void logStart(String serviceName) {
    // Start and end are both the current time, marking an instant. A storage failure is only
    // logged so that startup continues.
    HistoryEvent he = new HistoryEvent(new Date(), new Date(), serviceName, "start", "ok", null, null);
    try {
      historyStore.addServiceHistory(serviceName, he);
    } catch (IOException e) {
      log.warn("Exception when storing service history", e);
    }
  }

  protected void logStop(String serviceName) {
    // Recorded the same way as a start event but with the "shutdown" action. A storage failure is
    // logged and does not stop the unregistration.
    HistoryEvent he = new HistoryEvent(new Date(), new Date(), serviceName, "shutdown", "ok", null, null);
    try {
      historyStore.addServiceHistory(serviceName, he);
    } catch (IOException e) {
      log.warn("Exception when storing service history", e);
    }
  }

  protected String getServiceName() {
    return serviceInstance.getName();
  }

  @GET
  @Path("status")
  @Stateful(collectAll = true)
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public ServiceStatus.ServiceStatusSet getStatus() {

    // This endpoint always returns a set holding exactly one status, the one for this resource.
    ServiceStatus.ServiceStatusSet set = new ServiceStatus.ServiceStatusSet();
    ServiceStatus status = createServiceStatus();
    set.add(status);
    return set;
  }

  protected ServiceStatus createServiceStatus() {
    ServiceStatus status;
    try {
      // Before init succeeds the status is starting with an explanatory message; after that it is
      // ok. Both cases include this resource's URI.
      if(hasStarted()) {
        status = new ServiceStatus(ServiceStatus.Status.ok, getUri(), null);
      } else {
        status = new ServiceStatus(ServiceStatus.Status.starting, getUri(), Collections.singletonList(new ServiceStatus
                .StatusMessage("Service not yet started")));
      }
    } catch (URISyntaxException e) {
      // If the URI cannot be built, the status becomes error with "unknown" as its URI, whatever
      // the registration state.
      status = new ServiceStatus(ServiceStatus.Status.error, "unknown", Collections.singletonList(new ServiceStatus
              .StatusMessage("error getting local URI: " + e.getMessage())));
    }

    Map<String,Object> additionalProperties = addAdditionalProperties();
    // A null map from a subclass adds nothing instead of failing.
    if (additionalProperties != null) {
      for(Map.Entry<String,Object> entry: additionalProperties.entrySet()) {
        status.addAdditionalProperty(entry.getKey(),entry.getValue());
      }
    }
    return status;
  }

  protected boolean hasStarted() {
    return registered;
  }

  /**
   * Subclass hook for extra status fields. Each entry is added to the status as an additional
   * property, and the default adds none.
   */
  protected Map<String, Object> addAdditionalProperties() {
    return Collections.emptyMap();
  }
}
