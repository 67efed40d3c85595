package com.ixsadex.apollo.pipeline;

/**
 * Contract for handling signals and processing messages
 */
public interface Processor<M> {
    void process(M m, Context context, StageOutput<M> output) throws Exception;
    void handleSignal(String signal, String value, Context context);
}
