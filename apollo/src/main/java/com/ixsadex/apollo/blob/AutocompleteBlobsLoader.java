/*
 * Registers the autocomplete documentation and UI panel JSON files as blobs under the
 * "autocomplete" prefix, reading them from the resource parent path "/". Each newly uploaded blob
 * gets an InContextOf link from the blob to the "_system" app, and init only forwards to the
 * FusionClient path of the base class.
 */
package com.ixsadex.apollo.blob;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;

import java.util.Map;
import java.util.Optional;

public class AutocompleteBlobsLoader extends AbstractBlobsRegistrar {

    public AutocompleteBlobsLoader() {
        super();
    }

    @Override
    public void init(FusionClient fusionClient, LinkManager linkManager) throws RESTError {
        super.init(fusionClient, linkManager);
    }

    @Override
    public Optional<Link> getBlobLink(AbstractBlobsRegistrar.BlobToUpload blob) {
        return Optional.of(
                Link.create(
                        FusionResource.blob(blob.id),
                        FusionResource.app("_system"),
                        LinkType.InContextOf));
    }
    /**
     * Keys are resource names, also used as the id suffix after the prefix; values are the content
     * types sent with each upload.
     */
    private static Map<String, String> BLOBS =
            ImmutableMap.of(
                    "autocomplete_documentation.json", "application/json",
                    "autocomplete_ui-panel.json", "application/json"
            );

    @Override
    public Map<String, String> getBlobData() {
        return BLOBS;
    }

    @Override
    protected String getResourceParentPath() {
        return "/";
    }

    @Override
    protected String getBlobPrefix() {
        return "autocomplete";
    }
}
