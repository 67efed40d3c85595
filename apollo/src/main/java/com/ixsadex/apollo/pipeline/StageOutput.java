package com.ixsadex.apollo.pipeline;

public interface StageOutput<M> {

    /**
     * Sends a message to potentially multiple outputs.
     */
    void send(M message, Context executionContext);

}
