/*
 * Declares the REST contract shared by the CRUD services: each subinterface fixes the entity type
 * E and a root path, and the methods below map schema, list, read, create, update and delete
 * requests onto that path, with entities sent and answered as JSON.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.BodyRequestParams;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.rest.IfMatchHeader;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Create, read, update and delete of the entities of a service.
 */
public interface AbstractCrudClientResource<E> extends AbstractClientResource {

  /**
   * Literal segments outrank templates in JAX-RS matching, so GET "_schema" reaches this method
   * rather than getEntity; the qs factors make the server prefer application/schema+json when a
   * client accepts both types equally.
   */
  @GET
  @Path("_schema")
  @Produces({"application/schema+json; qs=1.0", MediaType.APPLICATION_JSON + "; qs=0.9"})
  ObjectType getEntitySchema();

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  List<E> getAllEntities() throws RESTError;

  @GET
  @Path("{id}")
  @Produces(MediaType.APPLICATION_JSON)
  E getEntity(@PathParam("id") String id) throws RESTError;

  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  E createEntity(E entity) throws RESTError;

  /**
   * When the request carries no If-Match header, ifMatch is built from the default string instead
   * of being null.
   */
  @PUT
  @Path("{id}")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  E updateEntity(@PathParam("id") String id, @HeaderParam("If-Match") @DefaultValue("\"-1\"") IfMatchHeader ifMatch, E entity) throws RESTError;

  @DELETE
  @Path("{id}")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  void deleteEntityWithBody(@PathParam("id") String id, @HeaderParam("If-Match") @DefaultValue("\"-1\"") IfMatchHeader ifMatch,
                            BodyRequestParams additionalRequestParams) throws RESTError;

  /**
   * A DELETE on {id} goes to deleteEntityWithBody; this variant sends no body and is reached only
   * through the separate "_backcompat/{id}" path.
   */
  @DELETE
  @Path("_backcompat/{id}")
  @Produces(MediaType.APPLICATION_JSON)
  void deleteEntity(@PathParam("id") String id, @HeaderParam("If-Match") @DefaultValue("\"-1\"") IfMatchHeader ifMatch) throws RESTError;
}
