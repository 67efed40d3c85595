package com.ixsadex.connectors.client.pubsub.core;

import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos;

import java.io.Closeable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;

/**
 * The communication layer between a client and Fusion: incoming API calls as fluxes,
 * outgoing plugin calls as replies, notifications and fetch output.
 */
public interface ClientPubSub extends Closeable {

    Logger logger = LoggerFactory.getLogger(ClientPubSub.class);

    Flux<PluginProtos.ApiCall> configValidationRequests();

    Flux<PluginProtos.ApiCall> securityFilterRequests();

    Flux<PluginProtos.ApiCall> configurationEvents();

    Flux<PluginProtos.ApiCall> startCalls();

    Flux<PluginProtos.ApiCall> stopCalls();

    Flux<PluginProtos.ApiCall> fetchInputs(String connectorId);

    Sinks.Many<PluginProtos.PluginCall> getFetchOutputSink(String connectorId);

    Sinks.EmitResult publishNotification(final PluginProtos.PluginCall pluginCall);

    Sinks.EmitResult publishReply(PluginProtos.PluginCall call);
}
