/*
 * Lets implementing objects receive each BlobResourceMessage posted to a Guava EventBus they are
 * registered on.
 */
package com.ixsadex.apollo.message.resources.blobs;

import com.google.common.eventbus.Subscribe;

public interface BlobResourceMessageHandler {

    @Subscribe
    void handleBlobResourceEvent(BlobResourceMessage blobResourceMessage);
}
