/*
 * Carries a blob and a free-form action string as a message whose future completes with a
 * BlobResourceMessageResult; both values are fixed when the message is built.
 */
package com.ixsadex.apollo.message.resources.blobs;

import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.message.FutureMessage;

public class BlobResourceMessage extends FutureMessage<BlobResourceMessageResult> {

    private final Blob blob;
    private final String action;

    public BlobResourceMessage(Blob blob, String action) {
        this.blob = blob;
        this.action = action;
    }

    public Blob getBlob() {
        return blob;
    }

    public String getAction() {
        return action;
    }
}
