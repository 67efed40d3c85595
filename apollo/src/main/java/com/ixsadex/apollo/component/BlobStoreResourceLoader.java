/*
 * Serves resources out of the blob service through a REST client resource looked up from
 * ClientComponent. get streams one blob by name, listResources lists blob ids from the manifests,
 * and exists checks a cleaned path against that list. REST failures surface as IOException, and an
 * unavailable blob client as IllegalStateException.
 */
package com.ixsadex.apollo.component;

import com.google.common.base.Optional;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.blobs.BlobFilterParams;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.util.BlobPathUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class BlobStoreResourceLoader implements ResourceLoader {

    private final ClientComponent clientComponent;

    @Inject
    public BlobStoreResourceLoader(ClientComponent clientComponent) {
        this.clientComponent = clientComponent;
    }

    protected BlobClientResource getBlobClient() {
        // The client is looked up on every call rather than held in a field, so its availability
        // is checked each time.
        Optional<BlobClientResource> clientResourceOptional = clientComponent.getResourceClient(BlobClientResource.class);
        if(clientResourceOptional.isPresent()) {
            return clientResourceOptional.get();
        } else throw new IllegalStateException("Blob service is not available");
    }

    @Override
    public InputStream get(String name) throws IOException {
        try {
            return getBlobClient().getBlob(name).readEntity(InputStream.class);
        } catch (RESTError e) {
            // A 404 becomes a not-found IOException without the cause attached; other REST errors
            // keep theirs.
            if(e.getHttpStatus() == 404) {
                throw new IOException("No resource named '" + name + "' exists in Blob store");
            }
            throw new IOException("Could not get resource's InputStream from Blob store", e);
        }
    }

    @Override
    public boolean exists(String name) throws IOException {
        // Fetches the whole manifest list on each check. The name is cleaned first so it matches
        // the stored path form.
        return listResources().contains(BlobPathUtils.cleanPath(name));
    }

    @Override
    public List<String> listResources() throws IOException {
        Collection<Blob> blobs;
        try {
            // The empty BlobFilterParams adds no filtering of its own.
            blobs = getBlobClient().listBlobManifests(null, false, false, new BlobFilterParams());
        } catch (RESTError e) {
            throw new IOException("Could not list resources in Blob store", e);
        } catch (Exception e) {
            throw new IOException("Could not list resources in Blob store", e);
        }
        // Sized to the blob count, since each blob yields exactly one name.
        List<String> names = new ArrayList<>(blobs.size());
        for(Blob blob : blobs) {
            // Blob IDs are the full blob path
            names.add(blob.getId());
        }
        return names;
    }
}
