/*
 * Gives the plugin side typed access to two incoming ApiCall streams and two outgoing PluginCall
 * sinks. The broadcast stream is split by filtering into start, stop and configuration-event
 * calls, and the request stream into validation and security-filter calls. Each method returns a
 * fresh filtered view, so a subscriber sees only its own kind of call. Fetch inputs and fetch
 * output sinks are looked up per config id through the supplied functions, replies and
 * notifications go out with tryEmitNext, and close completes both outgoing sinks.
 */
package com.ixsadex.connectors.client.pubsub.core;

import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.ApiCall;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.PluginCall;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.logging.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;

public class DefaultClientPubSub implements ClientPubSub {

    private final static Logger logger = LoggerFactory.getLogger(DefaultClientPubSub.class);

    private final Sinks.Many<PluginCall> notificationConsumer;
    private final Sinks.Many<PluginCall> replyConsumer;

    private final Flux<ApiCall> broadcasts;
    private final Flux<ApiCall> requests;

    private final Function<String, Flux<ApiCall>> fetchInputProvider;
    private final Function<String, Sinks.Many<PluginCall>> fetchOutputSinkProvider;

    public DefaultClientPubSub(
        Flux<ApiCall> broadcasts,
        Flux<ApiCall> requests,
        Sinks.Many<PluginCall> notificationConsumer,
        Sinks.Many<PluginCall> replyConsumer,
        Function<String, Flux<ApiCall>> fetchInputProvider,
        Function<String, Sinks.Many<PluginCall>> fetchOutputSinkProvider) {
        // Both streams are wrapped once with log at FINE level, including the operator line, so
        // every filtered view built from these fields logs through the same wrapper.
        this.requests = requests.log("requests", Level.FINE, true);
        this.broadcasts = broadcasts.log("broadcasts", Level.FINE, true);
        this.notificationConsumer = notificationConsumer;
        this.replyConsumer = replyConsumer;
        this.fetchInputProvider = fetchInputProvider;
        this.fetchOutputSinkProvider = fetchOutputSinkProvider;
    }

    @Override
    public Flux<ApiCall> startCalls() {
        return this.broadcasts
            .filter(ApiCall::hasFetcherStartReq)
            .doOnNext(c -> logger.info("Received start request"));
    }

    @Override
    public Flux<ApiCall> stopCalls() {
        return this.broadcasts
            .filter(ApiCall::hasFetcherStopReq)
            .doOnNext(c -> logger.info("Received stop request"));
    }

    @Override
    public Flux<ApiCall> fetchInputs(String configId) {
        // The counter is created on each call and captured by the lambda, so the logged total
        // counts only items of this returned Flux, shared by all of its subscribers.
        AtomicLong count = new AtomicLong();
        return this.fetchInputProvider.apply(configId)
            .doOnNext(c -> logger.debug("Received fetch input, total received = {}", count.incrementAndGet()));
    }

    @Override
    public Sinks.Many<PluginCall> getFetchOutputSink(String configId) {
        return fetchOutputSinkProvider.apply(configId);
    }

    @Override
    public Flux<ApiCall> configValidationRequests() {
        return this.requests
            .filter(ApiCall::hasValidateConfigReq)
            .doOnNext(c -> logger.info("Received validation request"));
    }

    @Override
    public Flux<ApiCall> securityFilterRequests() {
        return this.requests
            .filter(ApiCall::hasSecurityFilterReq)
            .doOnNext(c -> logger.info("Received security filter request"));
    }

    @Override
    public Flux<ApiCall> configurationEvents() {
        return this.broadcasts
            .filter(ApiCall::hasConfigEventNotification)
            .doOnNext(c -> logger.info("Received configuration event"));
    }

    @Override
    public Sinks.EmitResult publishNotification(PluginCall pluginCall) {
        logger.debug("Sending {} notification", pluginCall.getMessageCase());
        return this.notificationConsumer.tryEmitNext(pluginCall);
    }

    @Override
    public Sinks.EmitResult publishReply(PluginCall pluginCall) {
        logger.info("Sending {} reply", pluginCall.getMessageCase());
        return this.replyConsumer.tryEmitNext(pluginCall);
    }

    @Override
    public void close() throws IOException {
        this.replyConsumer.tryEmitComplete();
        this.notificationConsumer.tryEmitComplete();
    }
}
