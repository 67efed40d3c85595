package com.ixsadex.apollo.service;

import com.ixsadex.apollo.rest.ServiceStatus;
import com.ixsadex.apollo.rest.Stateful;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Base class for REST resources: reports the status of the resource on every instance of the service.
 * The resources are registered in the service registry by their service (see {@link AbstractService}).
 */
public abstract class AbstractResource {
  protected final ServiceInstanceFactory serviceInstanceFactory;

  protected AbstractResource(ServiceInstanceFactory serviceInstanceFactory) {
    this.serviceInstanceFactory = serviceInstanceFactory;
  }

  @GET
  @Path("status")
  @Stateful(collectAll = true)
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public ServiceStatus.ServiceStatusSet getStatus() {
    ServiceStatus.ServiceStatusSet set = new ServiceStatus.ServiceStatusSet();
    set.add(createServiceStatus());
    return set;
  }

  protected ServiceStatus createServiceStatus() {
    try {
      return new ServiceStatus(ServiceStatus.Status.ok, serviceInstanceFactory.getUri(getResourceClass()), null);
    } catch (Exception e) {
      ServiceStatus status = new ServiceStatus(ServiceStatus.Status.error, "unknown", null);
      status.addMessage("error getting local URI: " + e.getMessage());
      return status;
    }
  }

  /**
   * The JAX-RS resource class (the first class in the hierarchy with a @Path; this object may be a proxy subclass)
   */
  private Class<?> getResourceClass() {
    Class<?> clazz = getClass();
    while (clazz.getSuperclass() != null && !clazz.isAnnotationPresent(Path.class)) {
      clazz = clazz.getSuperclass();
    }
    return clazz;
  }
}
