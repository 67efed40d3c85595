/*
 * Registers one Solr collection of type BLOBS, named by the blob configuration, through the shared
 * registrar base, then fits it for binary storage. When afterCreation receives a present item it
 * disables the document cache, adds a binary raw-data field, removes the catch-all copy into
 * _text_, and reloads the collection. When the item is absent it only compares the existing
 * collection's search cluster with the configured one and logs a warning on mismatch. Failures
 * while configuring, and errors passed to afterError, surface as a 500 RESTError with the
 * BlobCollectionNotCreated code.
 */
package com.ixsadex.apollo.component;

import com.google.inject.Singleton;
import com.ixsadex.apollo.common.error.BlobErrors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.ixsadex.apollo.solr.client.models.SolrCopyField;
import com.ixsadex.apollo.solr.client.models.SolrField;
import com.ixsadex.apollo.store.ItemReadStore;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Collections;
import java.util.Optional;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

@Singleton
@AutoBindSingleton
public class BlobCollectionRegistrar extends AbstractCollectionRegistrar {
    private final ConfigurationComponent configurationComponent;
    private final BlobConfiguration blobConfig;


    @Inject
    public BlobCollectionRegistrar(CollectionManager collectionManager, InterProcessLockFactory lockFactory, ConfigurationComponent configurationComponent, BlobConfiguration blobConfig) {
        // The single collection spec has commitWithin -1, no features and no pipelines, and its
        // shouldCreate check returns true on every call. Both prefixes point into the blob
        // configuration subsets.
        super(collectionManager, lockFactory, Collections.singletonList(
                new CollectionToCreate(blobConfig.solrCollection,                     // name
                        Collection.CollectionType.BLOBS,         // type
                        -1,                               // commitWithin
                        "com.ixsadex.apollo.blobs",                  // searchClusterConfigPrefix
                        "com.ixsadex.apollo.blobs.solr",             // configPrefix
                        Collections.emptyList(),                     // features
                        false,                           // createPipelines
                        () -> true                                    // shouldCreate
                )
        ));

        this.configurationComponent = configurationComponent;
        this.blobConfig = blobConfig;
    }

    @Override
    protected void afterCreation(ItemReadStore.ItemAndVersion<Collection> itemAndVersion) throws RESTError {
        // Reads clusterName from the com.ixsadex.apollo.blobs subset, passing "default" as the
        // fallback argument.
        String searchClusterName = ConfigurationComponent.getPropertyFromConfigurations(
                "clusterName", "default", configurationComponent.getConfiguration().subset("com.ixsadex.apollo.blobs"));

        if (itemAndVersion.isPresent()) {
            try {
                String collectionName = itemAndVersion.get().id;
                // The cast expects a SolrCloud client; any other client type throws
                // ClassCastException, which the catch below turns into a RESTError.
                SolrCloudClient solrClient = (SolrCloudClient) searchClusterComponent.getSolrClientForCollection(collectionName);
                solrClient.getSolrConfigAPI().disableDocumentCache(collectionName);
                // Adds the field named by BlobConfiguration.Field.RAWDATA with Solr type binary,
                // so chunk bytes have somewhere to be stored.
                solrClient.getSchemaAPI().addField(collectionName, new SolrField(BlobConfiguration.Field.RAWDATA.fieldName, "binary", false, true, false));
                // Dropping the copy rule from every field ("*") into _text_ keeps blob fields out
                // of the catch-all text field.
                solrClient.getSchemaAPI().deleteCopyField(collectionName, new SolrCopyField("*", "_text_"));
                // The reload runs last so that the config and schema edits above take effect
                // together.
                solrClient.reloadCollection(collectionName);
            }
            catch (Exception exception) {
                // The message names the configured collection, not the id taken from the item.
                throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, BlobErrors.BlobCollectionNotCreated,
                        "Error while creating file store collection '" + blobConfig.solrCollection + "': ", exception);
            }
        } else {
            // If it already exists
            String collectionName = blobConfig.solrCollection;
            Optional<Collection> coll = collectionComponent.getCollection(collectionName);
            // Warns only when both cluster ids are known and differ; the collection stays where it
            // is.
            if(coll.isPresent() && coll.get().searchClusterId != null && searchClusterName != null && !coll.get().searchClusterId.equals(searchClusterName)) {
                log.warn("File store collection '" + collectionName + "' is supposed to be on search cluster '" + searchClusterName + "' but " +
                        "it is on '" + coll.get().searchClusterId + "'. Collection moving is not yet implemented; " +
                        "delete the collection via the collection API and recreate.");
            }
        }
    }

    @Override
    protected void afterError(RESTError error) throws RESTError {
        // Rewraps the base class's error, so callers see a 500 with the blob-specific code
        // whatever the original status was.
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, BlobErrors.BlobCollectionNotCreated,
                "Error while creating file store collection '" + blobConfig.solrCollection + "'", error);
    }
}
