package com.ixsadex.apollo.message.resources.blobs;

/**
 * The answer of a {@link BlobResourceMessageHandler}: whether the action on the blob succeeded,
 * with a message.
 */
public class BlobResourceMessageResult {

    private final boolean successful;
    private final String message;

    public BlobResourceMessageResult(boolean successful, String message) {
        this.successful = successful;
        this.message = message;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String getMessage() {
        return message;
    }
}
