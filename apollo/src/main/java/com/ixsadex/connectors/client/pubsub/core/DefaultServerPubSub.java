/*
 * Sends ApiCalls from the server to plugin clients through per-connector-type broadcast sinks, and
 * matches replies to them by request id on one shared reply stream. broadcast fills in a missing
 * request id and server id before sending. validateConfig and getSecurityFilter build complete
 * calls, pass them through broadcast, fail on a non-OK status and reduce the replies to one
 * result. newJobRun binds a per-config fetch input sink and an output stream, resolved on first
 * use, into a ServerJobRunContext, which sends its start and stop calls back through broadcast.
 */
package com.ixsadex.connectors.client.pubsub.core;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.rpc.Code;
import com.ixsadex.connectors.plugin.RuntimeContext;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.ApiCall;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.PluginCall;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.SecurityFilterReq;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.SecurityFilterRes;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.ValidateConfigReq;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.ValidateConfigRes;
import com.ixsadex.fusion.schema.ModelGenerator;

import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.ConnectableFlux;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;

public class DefaultServerPubSub implements ServerPubSub {

    private final static Logger logger = LoggerFactory.getLogger(DefaultServerPubSub.class);

    private final RuntimeContext runtimeContext;

    private final Flux<PluginCall> notifications;

    private final Flux<PluginCall> replies;

    private final Function<String, Sinks.Many<ApiCall>> broadcastSinkProvider;

    private final Function<String, Sinks.Many<ApiCall>> fetchInputSinkProvider;

    private final Function<String, Flux<PluginCall>> fetchOutputProvider;

    public DefaultServerPubSub(
        RuntimeContext runtimeContext,
        Flux<PluginCall> notifications,
        Flux<PluginCall> replies,
        Function<String, Sinks.Many<ApiCall>> broadcastSinkProvider,
        Function<String, Sinks.Many<ApiCall>> fetchInputSinkProvider,
        Function<String, Flux<PluginCall>> fetchOutputProvider) {
        this.runtimeContext = runtimeContext;
        this.notifications = notifications;
        // Share one connected stream of replies among all broadcasts
        ConnectableFlux<PluginCall> r = replies.publish();
        // connect subscribes to the reply source once, here in the constructor, so every broadcast
        // filters this one upstream subscription instead of opening its own.
        r.connect();
        this.replies = r;
        this.broadcastSinkProvider = broadcastSinkProvider;
        this.fetchInputSinkProvider = fetchInputSinkProvider;
        this.fetchOutputProvider = fetchOutputProvider;
    }

    @Override
    public Flux<PluginCall> notifications() {
        return this.notifications;
    }

    @Override
    public Flux<PluginCall> broadcast(ApiCall apiCall) {
        // The connector type selects the sink, so an unset or empty type throws
        // IllegalArgumentException before anything is sent.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(apiCall.getConnectorType()));
        ApiCall.Builder apiCallBuilder = apiCall.toBuilder();
        // Without a request id no reply could be matched, so a random one is set; the filter below
        // compares against the id in the built call, not the original.
        if (Strings.isNullOrEmpty(apiCall.getRequestId())) {
            apiCallBuilder.setRequestId(ModelGenerator.randomId());
            logger.warn("ApiCall did not have a requestId, generated and applying new value: {}", apiCallBuilder.getRequestId());
        }
        if (Strings.isNullOrEmpty(apiCall.getServerId())) {
            apiCallBuilder.setServerId(runtimeContext.getId());
            logger.warn("ApiCall did not have a serverId, applying value: {}", apiCallBuilder.getServerId());
        }

        ApiCall finalApiCall = apiCallBuilder.build();

        String requestId = finalApiCall.getRequestId();
        logger.info("Sending ApiCall.messageCase={}, requestId={}", apiCall.getMessageCase(), requestId);

        // Only clients reached through this connector type's sink receive the call.
        Sinks.Many<ApiCall> sink = broadcastSinkProvider.apply(apiCall.getConnectorType());

        // Every reply is logged before filtering; only replies whose request id equals this call's
        // pass. For example, with requestId "b", replies with ids "a" and "b" yield just "b". The
        // stream ends only when the shared reply source ends, so callers have to bound it
        // themselves, as validateConfig does with take(1).
        Flux<PluginCall> matchingReplies = this.replies
            .doOnNext(pluginCall -> logger
                .info("Received reply: pluginCall.messageCase={}, pluginCall.requestId={}, requestId={}",
                    pluginCall.getMessageCase(), pluginCall.getRequestId(), requestId))
            .filter(m -> requestId.equals(m.getRequestId()))
            .doOnNext(pluginCall -> logger.info("Received matching reply: pluginCall.messageCase={}, pluginCall.requestId={}, requestId={}",
            pluginCall.getMessageCase(), pluginCall.getRequestId(), requestId))
            ;
        // The request goes out once the caller has subscribed to the replies, so that no reply is missed; a request
        // that cannot be sent fails the returned stream
        return matchingReplies.mergeWith(Mono.fromRunnable(() -> sink.tryEmitNext(finalApiCall).orThrow()));
    }

    @Override
    public Mono<ValidateConfigRes> validateConfig(ValidateConfigReq validateConfigReq) {
        // The config's type becomes the connector type; an empty type fails the precondition check
        // in broadcast.
        String type = validateConfigReq.getConnectorConfig().getType();
        ApiCall apiCall = ApiCall.newBuilder()
            .setConnectorType(type)
            .setServerId(runtimeContext.getId())
            .setRequestId(ModelGenerator.randomId())
            .setValidateConfigReq(validateConfigReq)
            .build();
        // A non-OK reply turns into an error through throwIfNotOk. take(1) keeps only the first
        // matching reply even when several clients answer, and single errors with
        // NoSuchElementException if the stream completes without any reply.
        return broadcast(apiCall)
            .map(throwIfNotOk(apiCall))
            .map(PluginCall::getValidateConfigRes)
            .take(1)
            .single();
    }

    @Override
    public Mono<SecurityFilterRes> getSecurityFilter(SecurityFilterReq securityFilterReq) {
        final String type = securityFilterReq.getConnectorConfig().getType();
        ApiCall apiCall = ApiCall.newBuilder()
            .setConnectorType(type)
            .setServerId(runtimeContext.getId())
            .setRequestId(ModelGenerator.randomId())
            .setSecurityFilterReq(securityFilterReq)
            .build();
        // Works like validateConfig: the first matching OK reply becomes the result, and a non-OK
        // reply fails it.
        return broadcast(apiCall)
            .map(throwIfNotOk(apiCall))
            .map(PluginCall::getSecurityFilterRes)
            .take(1)
            .single();
    }

    @Override
    public ServerJobRunContext newJobRun(ConnectorConfig<?> connectorConfig, List<String> allClientIds, Set<String> selectedClientIds) {
        // The input sink is looked up now, while the output stream is only looked up when the
        // context first asks for it in getFetchOutputs.
        final Sinks.Many<ApiCall> fetchInputSink = this.fetchInputSinkProvider.apply(connectorConfig.id());
        return new ServerJobRunContext(allClientIds, selectedClientIds, connectorConfig, runtimeContext, this, fetchInputSink,
            () -> fetchOutputProvider.apply(connectorConfig.id()));
    }

    /**
     * Compares the numeric status code with the google.rpc OK code, which is zero. A reply with
     * code 3 and message "bad field" throws a RuntimeException ending in "code=3, message=bad
     * field"; because it is thrown inside map, Reactor turns it into an error signal on the
     * stream.
     */
    private Function<PluginCall, PluginCall> throwIfNotOk(ApiCall apiCall) {
        return pluginCall -> {
            if (pluginCall.getStatus().getCode() == Code.OK.getNumber()) {
                return pluginCall;
            }
            throw new RuntimeException("PluginCall error result from ApiCall=" + apiCall.getMessageCase()
                + ", code=" + pluginCall.getStatus().getCode()
                + ", message=" + pluginCall.getStatus().getMessage());
        };
    }
}
