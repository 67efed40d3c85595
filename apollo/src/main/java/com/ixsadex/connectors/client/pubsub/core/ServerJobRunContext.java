/*
 * Runs one fetch job for a single connector config. start and stop broadcast fetcher requests
 * through ServerPubSub and map the matching replies, fetch pushes fetch requests into the
 * per-config input sink, getFetchOutputs reads the per-config output stream created on first use,
 * and close completes the input sink. Every outgoing call is built by newApiCallBuilder, so each
 * carries the connector type, this server's id and a fresh request id. Nothing here enforces an
 * order between these calls.
 */
package com.ixsadex.connectors.client.pubsub.core;

import com.ixsadex.connectors.plugin.RuntimeContext;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.ApiCall;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.FetcherFetchReq;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.FetcherStartReq;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.FetcherStartRes;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.FetcherStopReq;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.FetcherStopRes;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.PluginCall;
import com.ixsadex.fusion.schema.ModelGenerator;

import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;

public class ServerJobRunContext {

    private final static Logger logger = LoggerFactory.getLogger(ServerJobRunContext.class);
    private final Sinks.Many<ApiCall> fetchInputSink;
    private final ConnectorConfig connectorConfig;
    private final RuntimeContext runtimeContext;

    private final Supplier<Flux<PluginCall>> fetchOutputSupplier;

    private final ServerPubSub pubSub;

    /**
     * Both id collections are copied only into start requests.
     */
    private final List<String> allClientIds;
    private final Set<String> selectedClientIds;

    public ServerJobRunContext(List<String> allClientIds,
                               Set<String> selectedClientIds,
                               ConnectorConfig connectorConfig,
                               RuntimeContext runtimeContext,
                               ServerPubSub pubSub,
                               Sinks.Many<ApiCall> fetchInputSink,
                               Supplier<Flux<PluginCall>> fetchOutputSupplier) {
        this.allClientIds = allClientIds;
        this.selectedClientIds = selectedClientIds;
        this.connectorConfig = connectorConfig;
        this.runtimeContext = runtimeContext;
        this.pubSub = pubSub;
        this.fetchInputSink = fetchInputSink;
        this.fetchOutputSupplier = fetchOutputSupplier;
    }

    public Flux<FetcherStartRes> start(FetcherStartReq startReq) {
        // addAll appends to any ids already in startReq, so ids the caller already set are kept
        // and may be repeated. Replies are not checked for an OK status here: each matching reply
        // becomes one FetcherStartRes.
        ApiCall apiCall = newApiCallBuilder()
            .setFetcherStartReq(startReq.toBuilder()
                .addAllAllClientIds(this.allClientIds)
                .addAllSelectedClientIds(this.selectedClientIds))
            .build();
        return pubSub.broadcast(apiCall)
            .map(PluginCall::getFetcherStartRes)
            ;
    }

    public Mono<Void> fetch(FetcherFetchReq fetcherFetchReq) {
        ApiCall apiCall = newApiCallBuilder()
            .setFetcherFetchReq(fetcherFetchReq)
            .build();
        // Retry the emission while the sink is busy or full
        Sinks.EmitFailureHandler fetchOutputSinkErrorHandler = (signalType, emitResult) -> {
            if (emitResult.isFailure()) {
                logger.trace("Server sink failure: signalType={}, emitResult={}", signalType, emitResult);
            }
            return emitResult == Sinks.EmitResult.FAIL_NON_SERIALIZED
                || emitResult == Sinks.EmitResult.FAIL_OVERFLOW;
        };
        logger.debug("Sending fetch request, inputId={}", fetcherFetchReq.getInput().getId());
        fetchInputSink.emitNext(apiCall, fetchOutputSinkErrorHandler);
        // The request was already emitted above, when fetch was called, so it goes out even if
        // nobody subscribes; the empty Mono only signals that the call returned.
        return Mono.empty();
    }

    public Flux<FetcherStopRes> stop(FetcherStopReq stopReq) {
        ApiCall apiCall = newApiCallBuilder()
            .setFetcherStopReq(stopReq)
            .build();
        // As with start, each matching reply maps to one FetcherStopRes without a status check.
        return pubSub.broadcast(apiCall)
            .map(PluginCall::getFetcherStopRes);
    }

    private final Object fetchOutputsLock = new Object();
    /**
     * Guarded by the lock, the supplier runs at most once per context, and every caller shares the
     * same output stream.
     */
    private volatile Flux<PluginCall> fetchOutputs;

    public Flux<PluginCall> getFetchOutputs() {
        synchronized (fetchOutputsLock) {
            if (fetchOutputs == null) {
                fetchOutputs = fetchOutputSupplier.get();
            }
        }
        // The log takes the input id from FetchItemRes when present and otherwise from FetchRes.
        // Each call wraps the shared stream in its own logging step.
        return fetchOutputs.doOnNext(pluginCall -> logger.debug("Received fetch result, inputId={}", pluginCall.hasFetchItemRes() ? pluginCall.getFetchItemRes().getInputId() : pluginCall.getFetchRes().getInputId()));
    }

    public void close() {
        logger.debug("Closing the fetch input sink");
        // Once the sink is complete, later fetch calls get FAIL_TERMINATED, which the retry
        // handler in fetch does not retry.
        this.fetchInputSink.tryEmitComplete();
    }

    /**
     * A new random request id per builder keeps start and stop replies apart when broadcast
     * matches them.
     */
    ApiCall.Builder newApiCallBuilder() {
        return ApiCall.newBuilder()
            .setConnectorType(connectorConfig.type())
            .setServerId(runtimeContext.getId())
            .setRequestId(ModelGenerator.randomId());
    }
}
