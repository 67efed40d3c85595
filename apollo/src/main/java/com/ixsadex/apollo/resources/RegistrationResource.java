/*
 * Keeps a single registration record as JSON bytes in one ZooKeeper node, reached through the
 * Curator client that CuratorComponent provides. update serializes the data with the injected
 * ObjectMapper and then overwrites the node or creates it. get reads the node back and
 * deserializes it, and returns an empty RegistrationData when the node doesn't exist. Both methods
 * report failures as 500 RESTErrors.
 */
package com.ixsadex.apollo.resources;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.client.resources.RegistrationClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.startup.WhenReady;

import java.io.IOException;

import javax.inject.Inject;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

@Path("/registration")
@ServiceName("registration")
public class RegistrationResource extends AbstractResource implements RegistrationClientResource {

    /**
     * The one node path that update and get both read and write.
     */
    private String REGISTRATION_ZK_PATH = "/registration";

    private final CuratorComponent curatorComponent;
    private final ObjectMapper mapper;

    @Inject
    public RegistrationResource(CuratorComponent curatorComponent, ObjectMapper mapper, ServiceInstanceFactory serviceFactory) throws Exception {
        super(serviceFactory);
        this.curatorComponent = curatorComponent;
        this.mapper = mapper;
    }

    @WhenReady
    public void init(CuratorComponent curatorComponent) {
    }

    public void update(RegistrationClientResource.RegistrationData data) throws RESTError {

        byte[] bytes;
        try {
            // Serializing before any ZooKeeper call means a data object that can't be written as
            // JSON leaves the stored node untouched.
            bytes = mapper.writeValueAsBytes(data);
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.JsonGenerate, e);
        }

        try {
            // Existence decides between setData, which overwrites an existing node, and create,
            // which adds a new one. A failure in any of these calls becomes Errors.ZKPersistence.
            if (curatorComponent.get().checkExists().forPath(REGISTRATION_ZK_PATH) != null) {
                curatorComponent.get().setData().forPath(REGISTRATION_ZK_PATH, bytes);
            } else {
                curatorComponent.get().create().forPath(REGISTRATION_ZK_PATH, bytes);
            }
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.ZKPersistence, "Could not update registration info", e);
        }

    }

    public RegistrationClientResource.RegistrationData get() throws RESTError {
        try {
            if (curatorComponent.get().checkExists().forPath(REGISTRATION_ZK_PATH) != null) {
                byte[] bytes = curatorComponent.get().getData().forPath(REGISTRATION_ZK_PATH);
                try {
                    // Deserializes the stored bytes back into RegistrationData with the same
                    // mapper used by update.
                    return mapper.readValue(bytes, RegistrationData.class);
                } catch (IOException e) {
                    throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.JsonParse, e);
                }
            }
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.ZKPersistence, "Could not read registration info", e);
        }

        // A missing node yields a new empty RegistrationData rather than an error.
        return new RegistrationData();

    }

}
