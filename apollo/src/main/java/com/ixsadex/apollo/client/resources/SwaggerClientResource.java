/*
 * Fetches the API description from the "swagger" service, either combined or per service, in JSON
 * or YAML; each method returns the document as an unparsed String.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@ServiceName("swagger")
@Path("/swagger")
public interface SwaggerClientResource extends AbstractClientResource {

  /**
   * Only this method declares no RESTError.
   */
  @GET
  @Produces("application/json")
  String allJson();

  @GET
  @Path("yaml")
  @Produces("text/yaml")
  String allYaml() throws RESTError;

  @GET
  @Path("multi-json")
  @Produces("application/json")
  String perServiceJson() throws RESTError;

  @GET
  @Path("multi-yaml")
  @Produces("text/yaml")
  String perServiceYaml() throws RESTError;
}
