/*
 * Serves ObjectGroup entities under /groups with the generic CRUD behaviour of
 * DefaultCrudResource, backed by an injected ObjectGroup store. It adds no endpoints and overrides
 * nothing.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.client.resources.ObjectGroupClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.models.ObjectGroup;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import javax.inject.Inject;
import javax.ws.rs.Path;

@ServiceName("groups")
@Path("/groups")
public class ObjectGroupResource extends DefaultCrudResource<ObjectGroup> implements ObjectGroupClientResource {

    @Inject
    ObjectGroupResource(ItemReadWriteStore<ObjectGroup> itemStoreProvider, ServiceInstanceFactory serviceFactory, LinkManager linkManager) {
        super(ObjectGroup.class, itemStoreProvider, serviceFactory, linkManager);
    }

}
