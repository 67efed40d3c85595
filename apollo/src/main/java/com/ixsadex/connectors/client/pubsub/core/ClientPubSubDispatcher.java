/*
 * Routes the pub/sub input streams to the local plugin handler and publishes each result back as a
 * reply. start subscribes one pipeline per stream, all moved onto the injected scheduler, plus a
 * once-per-second availability notification. stop flips a shared flag, sends an unavailable
 * notice, disposes those subscriptions, and closes the pub/sub and the scheduler, so it is meant
 * to follow start. Start calls create a per-config ClientJobRunContext held in a cache keyed by
 * config id, while stop calls and start failures remove and end it. Handler failures become error
 * replies instead of ending a stream.
 */
package com.ixsadex.connectors.client.pubsub.core;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.base.Throwables;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.Timestamp;
import com.google.rpc.Code;
import com.google.rpc.Status;
import com.ixsadex.connectors.client.ClientMessageHandler;
import com.ixsadex.connectors.grpc.connector.ConfigConverter;
import com.ixsadex.connectors.plugin.RuntimeContext;
import com.ixsadex.connectors.plugin.api.ConnectorConfigHelper;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos;
import com.ixsadex.fusion.schema.ModelGenerator;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.Disposable;
import reactor.core.publisher.Mono;
import reactor.core.publisher.SignalType;
import reactor.core.publisher.Sinks;
import reactor.core.scheduler.Scheduler;

/**
 * Sets up reactive wiring from remote pub/sub queues to the local plugin message handler.
 */
public class ClientPubSubDispatcher {

    private static final Logger logger = LoggerFactory.getLogger(ClientPubSubDispatcher.class);
    /**
     * Period between availability notifications, in milliseconds.
     */
    public static final int AVAILABILITY_NOTIFICATION_RATE_MS = 1000;
    private final ClientMessageHandler localMessageHandler;
    private final ClientPubSub clientPubSub;
    private final RuntimeContext runtimeContext;
    private final Scheduler scheduler;
    /**
     * Built in start and reused as-is for each periodic notification. stop derives the unavailable
     * notice from it, so it stays null if start never ran.
     */
    private PluginProtos.PluginCall pluginCallNotification;
    /**
     * Set by stop; the availability loop checks it before publishing.
     */
    private final AtomicBoolean stopCalled = new AtomicBoolean();

    /**
     * Keyed by connector config id; holds the running job context for each started config so that
     * stop calls and failures can find and end it.
     */
    private final Cache<String, ClientJobRunContext> clientJobRunContexts = Caffeine.newBuilder()
            .recordStats()
            .build();

    private Disposable configurationEventsSubscription;
    private Disposable configValidationSubscription;
    private Disposable securityFilterSubscription;
    private Disposable startCallSubscription;
    private Disposable stopCallSubscription;
    private Disposable notificationSubscription;

    public ClientPubSubDispatcher(
            ClientMessageHandler localMessageHandler,
            ClientPubSub clientPubSub,
            RuntimeContext runtimeContext,
            Scheduler scheduler) {
        this.localMessageHandler = localMessageHandler;
        this.clientPubSub = clientPubSub;
        this.runtimeContext = runtimeContext;
        this.scheduler = scheduler;
    }

    public void start(){

        logger.info("Starting client PubSub dispatcher");

        this.configurationEventsSubscription = clientPubSub.configurationEvents()
                .publishOn(scheduler)
                .log("configuration-events", Level.FINE, true)
                .doOnNext(apiCall -> {
                    // Configuration events get an immediate reply built from the call itself,
                    // without going through the local handler.
                    PluginProtos.PluginCall call = ClientMessageHandler.pluginCallFromApiCall(apiCall, runtimeContext).build();
                    clientPubSub.publishReply(call);
                })
                .subscribe();

        this.configValidationSubscription = clientPubSub.configValidationRequests()
                .publishOn(scheduler)
                .log("config-validation-req", Level.FINE, true)
                .flatMap(serverCall -> wrapOnErrorResume(serverCall,()->localMessageHandler.handleValidateConfigReq(serverCall)))
                .log("config-validation-res", Level.FINE, true)
                .doOnNext(clientPubSub::publishReply)
                .subscribe()
        ;

        this.securityFilterSubscription = clientPubSub.securityFilterRequests()
                .publishOn(scheduler)
                .log("security-filter-req", Level.FINE, true)
                .flatMap(apiCall -> wrapOnErrorResume(apiCall, ()->localMessageHandler.handleSecurityFilterReq(apiCall)))
                .log("security-filter-res", Level.FINE, true)
                .doOnNext(clientPubSub::publishReply)
                .subscribe()
        ;

        this.startCallSubscription = clientPubSub.startCalls()
                .publishOn(scheduler)
                .doOnNext(apiCall -> {
                    logger.info("start-requests: {}", apiCall.getMessageCase());

                         PluginProtos.FetcherStartReq startReq = apiCall.getFetcherStartReq();
                         ProtocolStringList selectedClientIds = startReq.getSelectedClientIdsList();
                         // An empty selection list means every client handles the start; otherwise
                         // only a listed client does, so with the list [a, b], client c skips
                         // setup.
                         if (selectedClientIds.isEmpty() || selectedClientIds.contains(runtimeContext.getId())) {
                             logger.info("load balance enabled={} across nodes={}", selectedClientIds.size() > 0, selectedClientIds);
                             try {
                                 // Creates or reuses the cached context for this config id and
                                 // begins its fetch pipeline.
                                 setupJobRunContext(apiCall.getFetcherStartReq().getConfig());
                                 logger.info("Job context successfully setup");
                             } catch (Exception e) {
                                 logger.warn("Error while setting up job context", e);
                                 // On failure the half-built context is removed and an error start
                                 // reply is published directly. The flatMap below then finds no
                                 // context and adds nothing.
                                 tearDownJobRunContext(apiCall.getFetcherStartReq().getConfig().getId());
                                 newFetcherStartError(apiCall).subscribe(clientPubSub::publishReply);
                             }
                         }
                })
                .flatMap(apiCall -> {

                    // Only a client that set up the context for this config passes the start call
                    // on to the handler; every other client returns empty and sends no reply.
                    ClientJobRunContext jobRunContext = clientJobRunContexts
                            .getIfPresent(apiCall.getFetcherStartReq().getConfig().getId());
                    if (jobRunContext == null) {
                        return Mono.empty();
                    }

                    // Each plugin call the handler emits during the start goes into the job's
                    // fetch output sink, not the reply stream; only the returned start reply is
                    // published.
                    return localMessageHandler.handleFetcherStartReq(apiCall,
                            pluginCall -> jobRunContext
                                    .getFetchOutputSink()
                                    .emitNext(
                                            pluginCall,
                                            new Sinks.EmitFailureHandler() {
                                                @Override
                                                public boolean onEmitFailure(SignalType signalType, Sinks.EmitResult emitResult) {
                                                    // Contention and overflow are retried without limit
                                                    // or pause; other failures are not retried.
                                                    return emitResult == Sinks.EmitResult.FAIL_NON_SERIALIZED ||
                                                            emitResult == Sinks.EmitResult.FAIL_OVERFLOW;
                                                }
                                            }
                                    )
                    ).onErrorResume(e -> {
                        logger.warn("Error message received while sending start request to plugin", e);
                        // A failing start ends the job context and is answered with a start error
                        // reply instead of an exception.
                        tearDownJobRunContext(apiCall.getFetcherStartReq().getConfig().getId());
                        return newFetcherStartError(apiCall);
                    });
                })
                .doOnError(e -> logger.warn("Error during start request processing", e))
                .log("start-res-error", Level.WARNING, true, SignalType.ON_ERROR)
                .log("start-res", Level.FINE, true)
                .doOnNext(clientPubSub::publishReply)
                .subscribe()
        ;


        this.stopCallSubscription = clientPubSub.stopCalls()
                .publishOn(scheduler)
                .log("stop-req", Level.FINE, true)
                .flatMap(apiCall ->
                        wrapOnErrorResume(apiCall,()->
                                localMessageHandler.handleFetcherStopReq(apiCall)
                        )
                                .doOnNext(pluginCall -> {
                                        // Runs for the handler's reply and for the error reply
                                        // from wrapOnErrorResume alike, so the job context is torn
                                        // down even when the handler fails. An exception thrown
                                        // during teardown also becomes an error reply.
                                        String configId = apiCall.getFetcherStopReq().getConfigId();
                                        tearDownJobRunContext(configId);
                                    }).onErrorResume(e -> newPluginCallError(apiCall, e))
                )
                .doOnNext(clientPubSub::publishReply)
                .log("stop-res", Level.FINE, true)
                .subscribe()
        ;

        // Captured once, so every availability notification carries the same start time.
        Instant started = Instant.now();
        Timestamp.Builder startedTimestamp = Timestamp.newBuilder()
                .setSeconds(started.getEpochSecond())
                .setNanos(started.getNano());

        PluginProtos.Availability.Builder availability = PluginProtos.Availability.newBuilder()
                .setIsAvailable(true)
                .setStartedAt(startedTimestamp)
                .setPluginInfo(localMessageHandler.getPluginInfo());

        this.pluginCallNotification = PluginProtos.PluginCall.newBuilder()
                .setClientId(runtimeContext.getId())
                .setRequestId(ModelGenerator.randomId())
                .setConnectorType(localMessageHandler.getPluginInfo().getType())
                .setAvailability(availability)
                .build();

        // One notification goes out right away; the loop below repeats it after each delay.
        clientPubSub.publishNotification(this.pluginCallNotification);

        // Each cycle waits AVAILABILITY_NOTIFICATION_RATE_MS, publishes unless stop has set the
        // flag, then resubscribes; a stop at 2.5 s leaves notifications at 0, 1 and 2 s.
        // onErrorContinue keeps the loop alive after a failed publish, and stop also disposes this
        // subscription.
        this.notificationSubscription = Mono
                .delay(Duration.ofMillis(AVAILABILITY_NOTIFICATION_RATE_MS))
                .publishOn(scheduler)
                .log("availability-publisher" , Level.FINE, true)
                .filter(__ -> !stopCalled.get())
                .doOnNext(i -> clientPubSub.publishNotification(this.pluginCallNotification))
                .onErrorContinue((e, i) -> {
                    logger.warn("Error while sending availability notification", e);
                })
                .repeat()
                .takeWhile(__ -> !stopCalled.get())
                .subscribe()
        ;

    }

    public void stop() {
        // Set first so the availability loop publishes nothing more while the unavailable notice
        // goes out.
        stopCalled.set(true);
        System.err.println("Attempting to send unavailable notification");
        try {
            if (pluginCallNotification != null) {
                logger.warn("Stopping plugin; sending un-available notification for type={}", localMessageHandler.getPluginInfo().getType());
                // A copy of the availability notification with isAvailable false, keeping the same
                // client id, request id and start time.
                PluginProtos.PluginCall unavailableNotice = pluginCallNotification.toBuilder()
                        .setAvailability(pluginCallNotification.getAvailability().toBuilder()
                                .setIsAvailable(false)
                        )
                        .build();
                System.err.println("Sending unavailable notification");
                clientPubSub.publishNotification(unavailableNotice);
                System.err.println("Unavailable notification sent");
                logger.info("Un-available notification sent for type={}", localMessageHandler.getPluginInfo().getType());
                System.err.println("Un-available notification sent!");
            }
        }catch (Exception e){
            logger.warn("Error while publishing unavailable notification", e);
        }
        logger.info("Disposing subscriptions...");
        // Subscriptions are disposed only after the notice was attempted; a failure to send it is
        // logged and does not stop shutdown.
        notificationSubscription.dispose();
        configurationEventsSubscription.dispose();
        configValidationSubscription.dispose();
        securityFilterSubscription.dispose();
        startCallSubscription.dispose();
        stopCallSubscription.dispose();
        try {
            clientPubSub.close();
        } catch (IOException e) {
            throw new RuntimeException("Error while closing ClientPubSub", e);
        }finally {
            // The scheduler is disposed even if closing the pub/sub throws.
            this.scheduler.dispose();
        }
    }

    private ClientJobRunContext getJobRunContext(CommonProtos.ConnectorConfig connectorConfig) {
        // Caffeine computes the entry only when it is absent, so repeated start calls for one
        // config id share a context. The config is converted to a map and schematized against the
        // connector's schema before the context is built.
        return clientJobRunContexts.get(
                connectorConfig.getId(),
                k -> {
                    return new ClientJobRunContext(
                            ConnectorConfigHelper.schematize(
                                    localMessageHandler.getConnector().getSchema(),
                                    ConfigConverter.protoConnectorConfigToMap(connectorConfig)
                            ),
                            localMessageHandler,
                            clientPubSub
                    );
                }
        );
    }

    private void setupJobRunContext(CommonProtos.ConnectorConfig config) {
        try {
            final ClientJobRunContext ctx = getJobRunContext(config);
            ctx.jobRunBegin();
        } catch (ExecutionException e) {
            // The checked exception from jobRunBegin is wrapped so the caller's catch treats it
            // like any other setup failure.
            throw new RuntimeException("Error while setting up ClientJobRunContext", e);
        }
    }

    private void tearDownJobRunContext(String configId) {
        ClientJobRunContext ctx = clientJobRunContexts.getIfPresent(configId);
        if (ctx == null) {
            logger.warn("Job context was not registered for configId={}", configId);
        } else {
            // The entry is removed before the context is ended, so a later start for the same id
            // builds a fresh context instead of reusing this one.
            clientJobRunContexts.invalidate(configId);
            clientJobRunContexts.cleanUp();
            ctx.jobRunEnd();
        }
    }


    Mono<PluginProtos.PluginCall> wrapOnErrorResume(PluginProtos.ApiCall apiCall,
                                                    Supplier<Mono<PluginProtos.PluginCall>> handler){
        // Covers both a supplier that throws while building its Mono and a Mono that later signals
        // an error; either way the caller gets an error reply for the same call.
        try {
            return handler
                    .get()
                    .onErrorResume(e1 -> newPluginCallError(apiCall, e1));
        } catch (Exception e) {
            logger.warn("Plugin call error", e);
            return newPluginCallError(apiCall, e);
        }
    }

    private Mono<PluginProtos.PluginCall> newFetcherStartError(PluginProtos.ApiCall apiCall) {
        // Builds the start reply for a failed start, addressed by the start request's config id.
        return Mono.just(ClientMessageHandler.pluginCallFromApiCall(apiCall, runtimeContext)
                .setFetcherStartRes(
                        PluginProtos.FetcherStartRes.newBuilder()
                                .setConfigId(apiCall.getFetcherStartReq().getConfig().getId())
                                .setState(CommonProtos.JobState.valueOf(10)))
                .build());
    }


    Mono<PluginProtos.PluginCall> newPluginCallError(PluginProtos.ApiCall serverCall, Throwable e) {
        // Replies with ABORTED. The message is the root cause's message, else this exception's
        // message, else its toString, so a RuntimeException wrapping an IOException("disk")
        // reports "disk".
        return Mono.just(ClientMessageHandler.pluginCallFromApiCall(serverCall, runtimeContext)
                .setStatus(Status.newBuilder()
                        .setCode(Code.ABORTED.getNumber())
                        .setMessage(
                                Optional.ofNullable(Throwables.getRootCause(e).getMessage())
                                        .orElseGet(() -> Optional.ofNullable(e.getMessage()).orElse(e.toString()))
                        )
                )
                .build()
        );

    }
}
