/*
 * Runs the fetch side of one connector job. Once begun, it subscribes to the job's fetch-input
 * stream and processes each fetch request in parallel on a dedicated bounded scheduler through the
 * local message handler. Every resulting plugin call is pushed into the job's output sink.
 * jobRunBegin and jobRunEnd share one atomic flag, so a second begin without an end does nothing,
 * and end acts only after a begin. End completes the output sink before disposing the input
 * subscription, and that disposal in turn shuts down the scheduler.
 */
package com.ixsadex.connectors.client.pubsub.core;

import com.ixsadex.connectors.client.ClientMessageHandler;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.SignalType;
import reactor.core.publisher.Sinks;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

public class ClientJobRunContext {

    private static final Logger logger = LoggerFactory.getLogger(ClientJobRunContext.class);
    /**
     * Upper bound in milliseconds for retrying a failed emit; the default of 0 means retrying
     * without any time limit.
     */
    private static final int MAX_EMIT_RETRY_TIME_MS = Integer.parseInt(
            System.getProperty("com.ixsadex.connectors.plugins.emitRetryMaxTimeMs", "0")
    );
    /**
     * When false, no failed emit is retried, whatever the time limit.
     */
    private static final boolean SHOULD_RETRY = Boolean.parseBoolean(
            System.getProperty("com.ixsadex.connectors.plugins.emitRetry", "true")
    );
    private final ConnectorConfig connectorConfig;
    private final ClientMessageHandler localMessageHandler;
    private final ClientPubSub clientPubSub;
    /**
     * Set in jobRunBegin; disposing it cancels the fetch pipeline, which triggers the scheduler
     * shutdown in doFinally.
     */
    private Disposable inputSubscription;
    private Sinks.Many<PluginProtos.PluginCall> outputSink;

    public ClientJobRunContext(
            ConnectorConfig connectorConfig,
            ClientMessageHandler localMessageHandler,
            ClientPubSub clientPubSub) {
        this.connectorConfig = connectorConfig;
        this.localMessageHandler = localMessageHandler;
        this.clientPubSub = clientPubSub;
    }

    /**
     * Guards begin and end: compareAndSet lets exactly one caller start the job and exactly one
     * caller stop it.
     */
    AtomicBoolean initialized = new AtomicBoolean();

    /**
     * Returns null until jobRunBegin has run.
     */
    Sinks.Many<PluginProtos.PluginCall> getFetchOutputSink() {
        return outputSink;
    }

    public void jobRunBegin() throws ExecutionException {
        if (initialized.compareAndSet(false, true)) {
            final Flux<PluginProtos.ApiCall> inputs = clientPubSub.fetchInputs(connectorConfig.id());
            this.outputSink = clientPubSub.getFetchOutputSink(connectorConfig.id());

            final int numFetchThreads = connectorConfig.coreProperties().fetchSettings().numFetchThreads();
            // The scheduler's thread cap matches the parallel rail count below, so 4 fetch threads
            // give 4 rails served by at most 4 threads; the queued-task cap is 1.
            final int queuedTaskCap = 1;
            final Scheduler scheduler = Schedulers.newBoundedElastic(numFetchThreads, queuedTaskCap, "fetch-input-receiver." + connectorConfig.id());

            // Shared by all rails, hence atomic; it counts successful emits across the whole job
            // for the debug log.
            final AtomicLong outputEmitCount = new AtomicLong();
            this.inputSubscription =
                    inputs
                            .doOnNext(apiCall -> logger.debug("Received fetch request, inputId={}", apiCall.getFetcherFetchReq().getInput().getId()))
                            .flatMap(apiCall -> {
                                // Only fetch requests are accepted. Any other message type becomes
                                // an error that ends the whole input stream, which then runs
                                // doFinally and disposes the scheduler.
                                if (apiCall.hasFetcherFetchReq()) {
                                    return Mono.just(apiCall);
                                } else {
                                    return Flux.error(new RuntimeException(
                                            "Unrecognized input type: " + apiCall.getMessageCase()
                                    ));
                                }
                            }).parallel(numFetchThreads).runOn(scheduler)
                            .doOnNext(apiCall -> localMessageHandler.handleFetchReq(apiCall, pluginCall -> {
                                // Runs for each plugin call the handler produces for this request.
                                // The start time is taken per call, so the retry window below
                                // restarts for every output item.
                                final Instant startTime = Instant.now();
                                // Returning true makes the sink retry the emit at once; returning
                                // false hands the failure back to the sink's default handling for
                                // that result.
                                final Sinks.EmitFailureHandler fetchOutputSinkErrorHandler = new Sinks.EmitFailureHandler() {
                                    @Override
                                    public boolean onEmitFailure(SignalType signalType, Sinks.EmitResult emitResult) {
                                        if (emitResult.isFailure()) {
                                            logger.trace("Client sink failure: signalType={}, emitResult={}", signalType, emitResult);
                                        }

                                        // Only contention from a concurrent emitter
                                        // (FAIL_NON_SERIALIZED) and a full buffer (FAIL_OVERFLOW)
                                        // are retried; results such as a terminated or cancelled
                                        // sink are not.
                                        boolean performRetry =
                                                SHOULD_RETRY
                                                        && (emitResult == Sinks.EmitResult.FAIL_NON_SERIALIZED ||
                                                        emitResult == Sinks.EmitResult.FAIL_OVERFLOW);
                                        if (performRetry) {
                                            // With the default limit of 0, the retry loops without
                                            // pause until the emit succeeds.
                                            if (MAX_EMIT_RETRY_TIME_MS == 0) {
                                                return true;
                                            }
                                            //retry emits for configurable time
                                            long elapsed = Duration.between(startTime, Instant.now()).toMillis();
                                            // Each retry sleeps 1 ms, so a limit of 500 allows
                                            // roughly 500 attempts before giving up on this item.
                                            if (elapsed < MAX_EMIT_RETRY_TIME_MS) {
                                                try {
                                                    Thread.sleep(1);
                                                    return true;
                                                } catch (InterruptedException e1) {
                                                    // Restores the interrupt flag so the interrupt is
                                                    // not lost, and stops retrying.
                                                    Thread.currentThread().interrupt();
                                                    return false;
                                                }
                                            } else {
                                                logger.warn("Stopped trying to emit for item: {}", apiCall.getFetcherFetchReq().getInput().getId());
                                            }
                                        }
                                        return false;
                                    }
                                };

                                try {
                                    if (pluginCall.hasFetchRes()) {
                                        logger.debug("Sending fetch completion for inputId={}", apiCall.getFetcherFetchReq().getInput().getId());
                                    } else {
                                        logger.debug("Sending fetch item type={} for inputId={}", pluginCall.getFetchItemRes().getItem().getMessageCase(), apiCall.getFetcherFetchReq().getInput().getId());
                                    }

                                    // Emits from several rails can race here; the failure handler
                                    // above absorbs that contention.
                                    this.outputSink.emitNext(pluginCall, fetchOutputSinkErrorHandler);
                                    final long emitTime = Duration.between(startTime, Instant.now()).toMillis();
                                    logger.debug("Emit operation took {} ms, total emits={}", emitTime, outputEmitCount.incrementAndGet());
                                } catch (Exception e) {
                                    logger.warn("Error while attempting to publish PluginCall=" + pluginCall, e);
                                    // A failed item emit is replaced by an error item with the
                                    // same inputId, so the receiver still gets a result for that
                                    // input; a failed completion is only logged. The error text
                                    // falls back to toString() when the exception has no message.
                                    if (pluginCall.hasFetchItemRes()) {
                                        this.outputSink.emitNext(
                                                PluginProtos.PluginCall.newBuilder()
                                                        .setFetchItemRes(
                                                                PluginProtos.FetcherFetchItemRes.newBuilder()
                                                                        .setItem(
                                                                                CommonProtos.FetchItem.newBuilder()
                                                                                        .setError(
                                                                                                CommonProtos.FetchItem.Error.newBuilder()
                                                                                                        .setError(e.getMessage() != null ? e.getMessage() : e.toString())
                                                                                        )
                                                                        ).setInputId(pluginCall.getFetchItemRes().getInputId())
                                                        ).build(),
                                                fetchOutputSinkErrorHandler
                                        );
                                    }
                                }
                            }))
                            .doOnError(e -> logger.warn("Error while processing output", e))
                            .sequential()
                            .doFinally(signal -> {
                                logger.debug("Shutting down input scheduler");
                                // Runs on complete, error or cancel, so the scheduler is released
                                // however the pipeline ends.
                                scheduler.dispose();
                            })
                            .subscribe();
        }
    }

    public void jobRunEnd() {
        // Only a context that was begun gets ended, and only once, even if several callers tear it
        // down concurrently.
        if (initialized.compareAndSet(true, false)) {
            if (outputSink != null) {
                try {
                    // The output sink is completed first, so its subscriber sees the end of output
                    // before input processing is cancelled. orThrow turns a failed completion into
                    // an exception, which is only logged.
                    outputSink.tryEmitComplete().orThrow();
                } catch (Exception e) {
                    logger.warn("Failed to close output sink: ", e);
                }
            }
            if (inputSubscription != null) {
                try {
                    // Cancels the fetch pipeline, which triggers doFinally and disposes the
                    // scheduler.
                    inputSubscription.dispose();
                } catch (Exception e) {
                    logger.warn("Error disposing fetch-input subscription", e);
                }
            }
        }
    }
}
