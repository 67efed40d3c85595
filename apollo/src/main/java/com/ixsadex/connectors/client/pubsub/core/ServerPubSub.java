/*
 * Declares the server-side operations for talking to plugin clients: reading their notifications,
 * sending a request and receiving its replies, two single-answer requests for config validation
 * and security filters, and creating the context for one fetch job run. broadcast is the
 * request/reply primitive that the other requests and the job run context use.
 */
package com.ixsadex.connectors.client.pubsub.core;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.ApiCall;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.PluginCall;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.SecurityFilterReq;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.SecurityFilterRes;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.ValidateConfigReq;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.ValidateConfigRes;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface ServerPubSub {
    /**
     * Provides a Flux of PluginCall's received from the ClientPubSub.
     */
    Flux<PluginCall> notifications();

    /**
     * Sends an ApiCall request to the clients of its connector type and returns the matching replies.
     */
    Flux<PluginCall> broadcast(ApiCall apiCall);

    /**
     * In DefaultServerPubSub this resolves to the first OK reply and fails when a reply is not OK
     * or no reply comes.
     */
    Mono<ValidateConfigRes> validateConfig(ValidateConfigReq validateConfigReq);

    Mono<SecurityFilterRes> getSecurityFilter(SecurityFilterReq securityFilterReq);

    /**
     * allClientIds and selectedClientIds are copied into the job's start requests.
     */
    ServerJobRunContext newJobRun(ConnectorConfig<?> connectorConfig, List<String> allClientIds,
                                  Set<String> selectedClientIds);

    /**
     * Interface fields are implicitly public static final, so this sixty-second duration is a
     * shared constant.
     */
    Duration DEFAULT_REQUEST_TIMEOUT_DURATION = Duration.ofSeconds(60);
}
