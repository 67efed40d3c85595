package com.ixsadex.apollo.message;

import java.util.concurrent.CompletableFuture;

/**
 * A message whose handler answers with a result: the poster waits on {@link #getFuture()}, the
 * handler completes it.
 */
public abstract class FutureMessage<T> {

    private final CompletableFuture<T> future = new CompletableFuture<>();

    public CompletableFuture<T> getFuture() {
        return future;
    }
}
