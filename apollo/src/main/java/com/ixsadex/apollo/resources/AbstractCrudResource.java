/*
 * Exposes schema, list, read, create, update and delete REST endpoints for one entity type. Each
 * endpoint wraps a backend hook (doGetAllEntities, doGetEntity, doCreateEntity, doUpdateEntity or
 * doDeleteEntity) in a lambda and passes it to a builder. The injected CrudHelper then adds its
 * default strategies around the hook, and the built function is applied. A ComponentError thrown
 * anywhere in that chain is converted to a RESTError. Items travel as ItemAndVersion: create
 * starts with version -1, while update and delete take the version from the If-Match header, which
 * defaults to "-1" when absent.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.client.resources.AbstractCrudClientResource;
import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.BodyRequestParams;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.component.crud.CrudHelper;
import com.ixsadex.apollo.component.crud.DeleteBuilder;
import com.ixsadex.apollo.component.crud.DeleteFunction;
import com.ixsadex.apollo.component.crud.ListBuilder;
import com.ixsadex.apollo.component.crud.ListFunction;
import com.ixsadex.apollo.component.crud.ReadBuilder;
import com.ixsadex.apollo.component.crud.ReadFunction;
import com.ixsadex.apollo.component.crud.UpdateBuilder;
import com.ixsadex.apollo.component.crud.UpdateFunction;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.resources.validators.AbstractCrudEntityValidator;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.store.ItemReadStore.ItemAndVersion;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public abstract class AbstractCrudResource<E extends Entity> extends AbstractResource implements AbstractCrudClientResource<E> {

    /**
     * Injected per request by JAX-RS. Every CRUD endpoint needs it to build its function, so an
     * instance created outside the container leaves it null.
     */
    @Context CrudHelper crudHelper;

    /**
     * Used both to generate the schema and to build the FusionResource identifiers for read and
     * delete.
     */
    private final Class<E> entityClazz;

    public AbstractCrudResource(Class<E> entityClazz, ServiceInstanceFactory serviceFactory) {
        super(serviceFactory);
        this.entityClazz = entityClazz;
    }

    /**
     * Content negotiation prefers application/schema+json (qs 1.0) over plain JSON (qs 0.9). The
     * method is final, so subclasses customise the schema through doGetEntitySchema.
     */
    @Override
    @GET
    @Path("_schema")
    @Produces({"application/schema+json; qs=1.0", MediaType.APPLICATION_JSON + "; qs=0.9"})
    public final ObjectType getEntitySchema() {
        return doGetEntitySchema();
    }

    /**
     * The default schema is generated from the entity class alone. Overrides can call this method
     * and adjust the returned object.
     */
    protected ObjectType doGetEntitySchema() {
        return SchemaGenerator.processObject(entityClazz);
    }

    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public final List<E> getAllEntities() throws RESTError {

        // The backend call is wrapped in a lambda rather than made here, so it runs inside the
        // function that the list strategies wrap.
        ListBuilder<E> builder = ListBuilder.newBuilder(() -> doGetAllEntities().stream());
        builder = crudHelper.addDefaultListStrategies(builder);
        ListFunction<E> listFunction = builder.build();
        try {
            // The stream produced by the strategies is fully collected here, inside the try, so
            // errors raised while it is consumed are still converted.
            return listFunction.apply().collect(Collectors.toList());
        } catch (ComponentError componentError) {
            // Each ComponentError, whether from a strategy or the backend, is rethrown as the
            // RESTError it maps to.
            throw componentError.toRESTError();
        }

    }

    /**
     * Backend specific way to get all entities.
     */
    protected abstract List<E> doGetAllEntities() throws RESTError;

    @Override
    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public final E getEntity(@PathParam("id") String id) throws RESTError {

        // The read lambda uses only the id of the FusionResource it receives.
        ReadBuilder<E> builder = ReadBuilder.newBuilder(resourceToRead -> doGetEntity(resourceToRead.getId()));
        builder = crudHelper.addDefaultReadStrategies(builder);
        ReadFunction<E> reader = builder.build();
        try {
            FusionResource entityResource = FusionResource.of(entityClazz, id);
            ItemAndVersion<E> entityAndVersion = reader.apply(entityResource);
            // A 404 RESTError naming the type's pretty name and the requested id is passed to
            // orThrow, for the case where no item comes back.
            return entityAndVersion.orThrow(new RESTError(Response.Status.NOT_FOUND, Errors.WebApplication,
                    "The " + entityResource.getType().getPrettyName() + " with id '" + id + "' does not exist"));
        } catch (ComponentError componentError) {
            throw componentError.toRESTError();
        }
    }

    /**
     * Backend hook for a single read, returning the item together with its version.
     */
    protected abstract ItemAndVersion<E> doGetEntity(String id) throws RESTError;

    /**
     * The validator, if any, is handed to both the create and the update strategies. Empty means
     * no validator is passed.
     */
    protected abstract Optional<AbstractCrudEntityValidator<E>> getResourceValidator();

    @Override
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public final E createEntity(E entity) throws RESTError {

        Optional<AbstractCrudEntityValidator<E>> resourceValidator = getResourceValidator();

        // Only the entity reaches the backend; the version paired with it is not used by the
        // create hook.
        UpdateBuilder<E> builder = UpdateBuilder.newBuilder( entityAndVersion -> doCreateEntity(entityAndVersion.get()));
        UpdateFunction<E> creator = crudHelper.addDefaultCreateStrategies(builder,
                                                                          resourceValidator)
                .build();

        try {
            // A new entity has no stored version yet, so it is paired with -1 before the create
            // strategies run.
            ItemAndVersion<E> itemAndVersion = creator.apply(ItemAndVersion.of(entity, -1));
            return itemAndVersion.get();
        } catch (ComponentError componentError) {
            throw componentError.toRESTError();
        }
    }

    protected abstract ItemAndVersion<E> doCreateEntity(E entity) throws RESTError;

    @Override
    @PUT
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public final E updateEntity(@PathParam("id") String id,
                            @HeaderParam("If-Match") @DefaultValue("\"-1\"") IfMatchHeader ifMatch,
                            E entity) throws RESTError {
        Optional<AbstractCrudEntityValidator<E>> resourceValidator = getResourceValidator();

        // The id given to the backend is read from the entity carried through the strategies, not
        // from the path. The version comes from the same ItemAndVersion.
        UpdateBuilder<E> builder = UpdateBuilder.newBuilder( entityAndVersion -> doUpdateEntity(entityAndVersion.get().getId(),
                                                                                      entityAndVersion.get(),
                                                                                      entityAndVersion.version()));
        // The path id is passed to the update strategies separately, along with the validator and
        // a false flag.
        UpdateFunction<E> updater = crudHelper.addDefaultUpdateStrategies(builder,
                                                                          id,
                                                                          resourceValidator,
                                                                          false)
                .build();

        try {
            // With no If-Match header the default "\"-1\"" is used, so the update proceeds with
            // version -1.
            ItemAndVersion<E> itemAndVersion = updater.apply(ItemAndVersion.of(entity, ifMatch.toInt()));
            return itemAndVersion.get();
        } catch (ComponentError componentError) {
            throw componentError.toRESTError();
        }
    }

    protected abstract ItemAndVersion<E> doUpdateEntity(String id, E entity, int version) throws RESTError;

    @Override
    @DELETE
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public final void deleteEntityWithBody(@PathParam("id") String id,
                                           @HeaderParam("If-Match") @DefaultValue("\"-1\"") IfMatchHeader ifMatch,
                                           BodyRequestParams additionalRequestParams) throws RESTError {

        // The body parameters are registered with crudHelper before the delete function is built
        // and applied. The _backcompat route passes null here.
        crudHelper.addParameters(additionalRequestParams);
        // The boolean returned by doDeleteEntity is not returned to the client, since this
        // endpoint is void.
        DeleteBuilder builder = DeleteBuilder.newBuilder((resourceToDelete, version) -> doDeleteEntity(resourceToDelete.getId(),
                                                                                                      version));
        DeleteFunction deleter = crudHelper.addDefaultDeleteStrategies(builder).build();

        try {
            deleter.apply(FusionResource.of(entityClazz, id), ifMatch.toInt());
        } catch (ComponentError componentError) {
            throw componentError.toRESTError();
        }
    }

    /**
     * Older route for delete without a body, under _backcompat/{id}. It runs the same delete path
     * with null body parameters.
     */
    @Override
    @DELETE
    @Path("_backcompat/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public final void deleteEntity(@PathParam("id") String id,
                                           @HeaderParam("If-Match") @DefaultValue("\"-1\"") IfMatchHeader ifMatch) throws RESTError {

        deleteEntityWithBody(id, ifMatch, null);
    }

    /**
     * Backend hook that deletes by id and expected version.
     */
    protected abstract boolean doDeleteEntity(String id, int version) throws RESTError;

}
