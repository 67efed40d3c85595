package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;

import java.util.Date;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * The licence service: what the licence allows, and until when.
 */
@ServiceName("license")
@Path("/license")
@Produces(MediaType.APPLICATION_JSON)
public interface LicenseClientResource extends AbstractClientResource {

  /**
   * @return the capability's properties, e.g. its "scope"; a capability that is not licensed answers an error
   */
  @GET
  @Path("capabilities/{capability}")
  Map<String, String> getCapability(@PathParam("capability") String capability) throws RESTError;

  @GET
  @Path("expirationDate")
  Date getExpirationDate() throws RESTError;
}
