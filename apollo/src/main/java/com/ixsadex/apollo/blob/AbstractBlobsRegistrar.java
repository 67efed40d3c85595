/*
 * Uploads a fixed set of classpath resources into the blob store, skipping blobs that already
 * exist and linking each new one. Subclasses name the resources and their content types through
 * getBlobData, the resource folder through getResourceParentPath, and the blob id prefix through
 * getBlobPrefix. Both init overloads build a supplier of existing file-blob ids and an upload
 * consumer for the same blob API, then hand them to uploadBlobs. uploadBlobs opens every resource
 * stream, asks loadingDecider whether to proceed, uploads only missing ids and closes all streams
 * at the end.
 */
package com.ixsadex.apollo.blob;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.blobs.BlobFilterParams;
import com.ixsadex.apollo.common.blobs.BlobMetadata;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.InterProcessLockFactory;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.util.BlobPathUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractBlobsRegistrar {

    private final Logger LOG = LoggerFactory.getLogger(AbstractBlobsRegistrar.class);

    /**
     * The base throws UnsupportedOperationException, so the lock-based init works only in
     * subclasses that override this with a lock path.
     */
    public String getLockZnode() {
        throw new UnsupportedOperationException();
    }

    public void init(CuratorComponent curatorComponent,
                     BlobClientResource blobClientResource,
                     LinkManager linkManager,
                     InterProcessLockFactory lockFactory) throws Exception, RESTError {
        // The lock is held for the whole list-and-upload run and is released by try-with-resources
        // even when uploadBlobs throws.
        try (AutoCloseable lock = lockFactory.acquireClosableLock(getLockZnode())) {
            uploadBlobs(blobIdListSupplier(blobClientResource), blobToUploadInputStreamConsumer(blobClientResource), linkManager);
        }
    }

    /**
     * Lists only blobs of type FILE under getBlobPrefix and keeps just their ids; the upload
     * checks compare against these ids, which include the prefix.
     */
    protected Supplier<Set<String>> blobIdListSupplier(BlobClientResource blobClientResource) {
        return () -> {
            BlobFilterParams filterParams = new BlobFilterParams();
            filterParams.setBlobType(BlobResourceType.FILE.getName());
            return blobClientResource.listBlobManifests(getBlobPrefix(), false, false, filterParams)
                    .stream()
                    .map(b -> b.getId())
                    .collect(Collectors.toSet());
        };
    }

    protected BiConsumer<BlobToUpload, InputStream> blobToUploadInputStreamConsumer(BlobClientResource blobClientResource) {
        return (blob, inputStream) -> {
            blobClientResource.putBlob(blob.id, IfMatchHeader.BLOB_DEFAULT, blob.contentType, BlobResourceType.FILE.getName(), blob.metadata, true, "both", inputStream);
        };
    }

    /**
     * Same flow as the lock-based init but without a lock, sending each call through the
     * FusionClient target instead of a direct resource.
     */
    public void init(FusionClient fusionClient, LinkManager linkManager) throws RESTError {
        Supplier<Set<String>> blobIdListSupplier = () -> {
            BlobFilterParams filterParams = new BlobFilterParams();
            filterParams.setBlobType(BlobResourceType.FILE.getName());
            return fusionClient.target(BlobClientResource.class).get(resource -> resource.listBlobManifests(getBlobPrefix(), false, false, filterParams)).get()
                    .stream()
                    .map(blob -> blob.getId())
                    .collect(Collectors.toSet());
        };

        BiConsumer<BlobToUpload, InputStream> blobInputStreamBiConsumer = (blob, inputStream) -> {
            fusionClient.target(BlobClientResource.class).get(resource -> resource.putBlob(blob.id, IfMatchHeader.BLOB_DEFAULT, blob.contentType, BlobResourceType.FILE.getName(), blob.metadata, true, "both", inputStream));
        };

        uploadBlobs(blobIdListSupplier, blobInputStreamBiConsumer, linkManager);

    }

    /**
     * Hook for subclasses: given the ids already stored and the ids about to load, return false to
     * skip the whole upload. The default always loads.
     */
    protected boolean loadingDecider(Set<String> currentBlobIdentifiers, Set<String> blobsToLoadIdentifiers) {
        return true;
    }

    /**
     * Streams are opened by blobsToUpload before the try block. A RESTError from listing or
     * uploading is rethrown as a 500 RESTError wrapping the cause, and the finally block closes
     * every stream whether or not it was uploaded.
     */
    protected void uploadBlobs(Supplier<Set<String>> blobListSupplier, BiConsumer<BlobToUpload, InputStream> blobInputStreamBiConsumer, LinkManager linkManager) throws RESTError {
        List<BlobToUpload> blobToUploadList = blobsToUpload();
        try {
            Set<String> currentBlobIdentifiers = blobListSupplier.get();
            Set<String> blobsToLoadIdentifiers = blobToUploadList.stream()
                    .map(blob -> blob.id)
                    .collect(Collectors.toSet());
            if (!loadingDecider(currentBlobIdentifiers, blobsToLoadIdentifiers)) {
                LOG.info(String.format("Not loading into the blob store %s", blobsToLoadIdentifiers.stream().collect(Collectors.joining(","))));
                return;
            }
            for (BlobToUpload blob : blobToUploadList) {
                // Existence is decided by id alone, so a blob whose content changed but whose id
                // did not is not replaced. The link is added only after the upload call returns.
                if (!currentBlobIdentifiers.contains(blob.id)) {
                    LOG.info("Uploading blob '" + blob.id + "'");
                    blobInputStreamBiConsumer.accept(blob, blob.is);
                    Optional<Link> maybeBlobLink = getBlobLink(blob);
                    if (maybeBlobLink.isPresent()) {
                        linkManager.addLinkIfNotExists(maybeBlobLink.get());
                    }
                } else {
                    LOG.info("Blob '" + blob.id + "' already exists, not uploading");
                }
            }
        } catch (RESTError e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not upload blobs", e);
        } finally {
            blobToUploadList.stream().forEach(b -> b.close());
        }
    }

    public abstract Optional<Link> getBlobLink(AbstractBlobsRegistrar.BlobToUpload blob);

    public abstract Map<String, String> getBlobData();

    protected Optional<InputStream> getBlobToUploadInputStream(String blobToUploadResourceName) {
        // Class.getResourceAsStream returns null when the resource is absent, which becomes an
        // empty Optional; subclasses can override this to read from elsewhere.
        return Optional.ofNullable(getClass().getResourceAsStream(blobToUploadResourceName));
    }

    /**
     * For each getBlobData entry, the resource path is the parent path, a slash and the key,
     * cleaned by BlobPathUtils; the blob id is the prefix, the path separator and the key. A
     * missing resource aborts with IllegalStateException.
     */
    private List<BlobToUpload> blobsToUpload() {
        List<BlobToUpload> result = new LinkedList<>();
        for (Map.Entry<String, String> entry : getBlobData().entrySet()) {
            String resource = BlobPathUtils.cleanPath(
                    getResourceParentPath() + "/" + entry.getKey());

            Optional<InputStream> maybeIs = getBlobToUploadInputStream(resource);
            if (!maybeIs.isPresent())
                throw new IllegalStateException("Could not find blob " + resource);

            LOG.info(String.format("Found the blob %s", resource));
            result.add(new BlobToUpload(getBlobPrefix() + BlobPathUtils.PATH_SEPARATOR_STRING_VALUE + entry.getKey(),
                    entry.getValue(), new BlobMetadata(),
                    maybeIs.get()));
        }
        return result;
    }

    protected abstract String getResourceParentPath();

    protected abstract String getBlobPrefix();

    /**
     * Holds one pending upload with its open stream; the stream belongs to this object and is
     * released by close().
     */
    protected static class BlobToUpload {
        final String id;
        final String contentType;
        final BlobMetadata metadata;
        final InputStream is;

        public BlobToUpload(String id, String contentType, BlobMetadata metadata, InputStream is) {
            this.id = id;
            this.contentType = contentType;
            this.metadata = metadata;
            this.is = is;
        }

        public String getId() {
            return id;
        }

        public String getContentType() {
            return contentType;
        }

        public BlobMetadata getMetadata() {
            return metadata;
        }

        public InputStream getIs() {
            return is;
        }

        /**
         * Closing errors are swallowed so that one failing stream does not stop the others from
         * closing in the finally block of uploadBlobs.
         */
        public void close() {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        @Override
        public String toString() {
            return "BlobToUpload{" +
                    "id='" + id + '\'' +
                    ", contentType='" + contentType + '\'' +
                    ", metadata=" + metadata +
                    '}';
        }
    }

    /**
     * Mirrors java.util.function.BiConsumer but may throw the checked RESTError, so upload lambdas
     * can call the blob client directly.
     */
    @FunctionalInterface
    public interface BiConsumer<T, U> {

        void accept(T t, U u) throws RESTError;
    }

    /**
     * Like java.util.function.Supplier, but get() may throw RESTError.
     */
    @FunctionalInterface
    public interface Supplier<T> {

        T get() throws RESTError;
    }

}
