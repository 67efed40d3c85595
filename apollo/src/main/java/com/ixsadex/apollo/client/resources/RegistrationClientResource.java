/*
 * Reads and replaces the installation's registration data on the "registration" service as a
 * single JSON object.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;

import java.util.LinkedHashMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ServiceName("registration")
@Path("/registration")
public interface RegistrationClientResource extends AbstractClientResource {

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  RegistrationData get() throws RESTError;

  /**
   * PUT sends the whole RegistrationData map; because it is a LinkedHashMap, its keys are written
   * in insertion order.
   */
  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  void update(RegistrationData data) throws RESTError;

  /**
   * The registration details of the installation, as the JSON object the user gave.
   */
  class RegistrationData extends LinkedHashMap<String, Object> {
  }
}
