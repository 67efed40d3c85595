/*
 * Connects connector plugins to Pulsar topics. Request, broadcast and fetch-input topics are read
 * through cached consumers exposed as Reactor Fluxes. Replies, notifications and fetch outputs are
 * written through Reactor sinks that forward to producers. Per-key consumers and producers live in
 * Caffeine loading caches keyed by connector type or configId, and each cache pairs a builder
 * method from this class with a PulsarSupport shutdown method. When a stream ends, it invalidates
 * its key, so the next request for that key builds a new client. start must run before any reply
 * or notification sink is requested, because it creates those two producers; stop invalidates
 * every cache and shuts the two producers down.
 */
package com.ixsadex.connectors.client.pubsub.pulsar;

import com.github.benmanes.caffeine.cache.LoadingCache;
import com.ixsadex.connectors.client.ClientMessageHandler;
import com.ixsadex.connectors.client.pubsub.core.ClientPubSubDispatcher;
import com.ixsadex.connectors.client.pubsub.core.DefaultClientPubSub;
import com.ixsadex.connectors.plugin.RuntimeContext;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.pulsar.client.api.Consumer;
import org.apache.pulsar.client.api.ConsumerBuilder;
import org.apache.pulsar.client.api.KeySharedPolicy;
import org.apache.pulsar.client.api.Producer;
import org.apache.pulsar.client.api.ProducerBuilder;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.PulsarClientException;
import org.apache.pulsar.client.api.SubscriptionInitialPosition;
import org.apache.pulsar.client.api.SubscriptionType;
import org.apache.pulsar.common.naming.TopicName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

public class PulsarClientSupport {

  private static final Logger logger = LoggerFactory.getLogger(PulsarClientSupport.class);

  private final PulsarNameContext nameContext;
  private final RuntimeContext runtimeContext;
  private final PulsarClient pulsarClient;
  private final PulsarConfiguration pulsarConfig;

  /**
   * Both shared producers are created in start rather than cached, so they stay null until start
   * has run.
   */
  private Producer<PluginProtos.PluginCall> repliesProducer;
  private Producer<PluginProtos.PluginCall> notificationsProducer;

  /**
   * Keyed by configId, so each configuration writes through its own producer on its own
   * fetch-output topic.
   */
  private final LoadingCache<String, Producer<PluginProtos.PluginCall>> fetchOutputProducers =
      PulsarSupport.createProducersCache(
          this::createFetchOutputProducerBuilder, PulsarSupport::shutdownProducer);
  /**
   * Keyed by connector type; the loader subscribes with a Shared subscription.
   */
  private final LoadingCache<String, Consumer<PluginProtos.ApiCall>> requestConsumers =
      PulsarSupport.createConsumerCache(this::createRequestConsumerBuilder, PulsarSupport::shutdownConsumer);
  /**
   * Keyed by connector type; the loader builds a per-instance Exclusive subscription.
   */
  private final LoadingCache<String, Consumer<PluginProtos.ApiCall>> broadcastConsumers =
      PulsarSupport.createConsumerCache(this::createBroadcastConsumerBuilder, PulsarSupport::shutdownConsumer);
  /**
   * Keyed by configId; the loader builds a Key_Shared subscription.
   */
  private final LoadingCache<String, Consumer<PluginProtos.ApiCall>> fetchInputConsumers =
      PulsarSupport.createConsumerCache(this::createFetchInputConsumerBuilder, PulsarSupport::shutdownConsumer);

  public PulsarClientSupport(
      PulsarClient pulsarClient,
      RuntimeContext runtimeContext,
      PulsarConfiguration pulsarConfig
  ) {
    this.runtimeContext = runtimeContext;
    this.pulsarClient = pulsarClient;
    // Tenant and connectors namespace are fixed here, so every topic name built by this class
    // falls inside them.
    this.nameContext = new PulsarNameContext(pulsarConfig.getTenant(),pulsarConfig.getConnectorsNamespace());
    this.pulsarConfig= pulsarConfig;
  }

  /**
   * Both producers are created eagerly, so a broker or configuration failure shows up at startup
   * as a RuntimeException that wraps the PulsarClientException.
   */
  @PostConstruct
  public void start() {
    logger.info("Starting");
    try {
      repliesProducer = createReplyProducerBuilder().create();
    } catch (PulsarClientException e) {
      throw new RuntimeException("Error creating replies producer", e);
    }
    try {
      notificationsProducer = createNotificationsProducerBuilder().create();
    } catch (PulsarClientException e) {
      throw new RuntimeException("Error creating notifications producer", e);
    }
  }

  @PreDestroy
  void preDestroy() {
    stop();
  }

  /**
   * invalidateAll removes the entries, and cleanUp asks Caffeine to run its pending maintenance
   * right away instead of on later cache activity. The two shared producers are shut down last,
   * after all cached clients.
   */
  public void stop() {
    logger.info("Stopping");
    fetchOutputProducers.invalidateAll();
    fetchOutputProducers.cleanUp();
    fetchInputConsumers.invalidateAll();
    fetchInputConsumers.cleanUp();
    broadcastConsumers.invalidateAll();
    broadcastConsumers.cleanUp();
    requestConsumers.invalidateAll();
    requestConsumers.cleanUp();
    PulsarSupport.shutdownProducer(repliesProducer);
    PulsarSupport.shutdownProducer(notificationsProducer);
  }


  /**
   * Returns a factory rather than a dispatcher. Each time the function is applied it builds a new
   * DefaultClientPubSub, and it calls getBroadcasts and getRequests again; both fetch the cached
   * consumer for connectorType, so repeated applications read from the same consumer.
   */
  public Function<ClientMessageHandler, ClientPubSubDispatcher> newPulsarClientPubSubDispatcher(String connectorType, Scheduler scheduler) {
    return clientMessageDispatcher -> new ClientPubSubDispatcher(clientMessageDispatcher,
        new DefaultClientPubSub(
            getBroadcasts(connectorType),
            getRequests(connectorType),
            getNotificationSink(),
            getReplySink(),
            getFetchInputProvider(),
            getFetchOutputSinkProvider()),
        runtimeContext,
        scheduler);
  }

  /**
   * The consumer is fetched only when the function is applied to a configId, not when the provider
   * is created. When the Flux completes, errors or is cancelled, doFinally invalidates that
   * configId, so the next call for it builds a new consumer.
   */
  public Function<String, Flux<PluginProtos.ApiCall>> getFetchInputProvider() {
    return configId -> {
      Consumer<PluginProtos.ApiCall> pulsarInputConsumer = getFetchInputConsumer(configId);
      return PulsarSupport.pulsarConsumerToFlux(pulsarInputConsumer, "fetch-inputs." + configId)
          .doOnNext(___ -> logger.debug("Received fetch-input from Pulsar for configId={}", configId))
          .doFinally(__ -> closeFetchInputConsumer(configId));
    };
  }

  /**
   * Broadcasts and requests use complementary filters. This stream keeps only fetcher start,
   * fetcher stop and config-event messages, while getRequests drops exactly those. share()
   * multicasts one consumer Flux to all subscribers, so doFinally runs once: when the upstream
   * terminates or the last subscriber cancels. At that point the broadcast consumer for
   * connectorType is invalidated.
   */
  public Flux<PluginProtos.ApiCall> getBroadcasts(String connectorType) {
    Consumer<PluginProtos.ApiCall> broadcastTopicConsumer = getBroadcastConsumer(connectorType);
    return PulsarSupport.pulsarConsumerToFlux(broadcastTopicConsumer, "broadcasts." + connectorType)
        .filter(apiCall -> apiCall.hasFetcherStartReq()
            ||
            apiCall.hasFetcherStopReq()
            ||
            apiCall.hasConfigEventNotification())
        .doFinally(__ -> closeBroadcastTopicConsumer(connectorType))
        .share();
  }

  /**
   * The first call for a configId builds and connects the producer; later calls return the same
   * producer until the key is invalidated.
   */
  public Producer<PluginProtos.PluginCall> getFetchOutputProducer(String configId) {
    return fetchOutputProducers.get(configId);
  }

  public Flux<PluginProtos.ApiCall> getRequests(String connectorType) {
    Consumer<PluginProtos.ApiCall> requestTopicConsumer = getRequestConsumer(connectorType);
    return PulsarSupport.pulsarConsumerToFlux(requestTopicConsumer, "requests." + connectorType)
        .filter(apiCall -> !(apiCall.hasFetcherStartReq()
            ||
            apiCall.hasFetcherStopReq()
            ||
            apiCall.hasConfigEventNotification()))
        .doFinally(__ -> closeRequestTopicConsumer(connectorType))
        .share();
  }

  /**
   * Each application creates, for one configId, a sink, a dedicated scheduler and an internal
   * subscription that forwards every emitted message to that configId's producer via sendAsync.
   * Sinks.unsafe() skips serialization of concurrent emits, so emits into the returned sink must
   * not overlap across threads.
   */
  public Function<String, Sinks.Many<PluginProtos.PluginCall>> getFetchOutputSinkProvider() {
    return configId -> {
      logger.info("Creating output sink for configId={}", configId);
      Producer<PluginProtos.PluginCall> pulsarOutputProducer = getFetchOutputProducer(configId);
      // The unicast buffer holds at most 1000 messages. Once it is full, further emits fail with
      // an overflow result instead of blocking the caller.
      Sinks.Many<PluginProtos.PluginCall> sink = Sinks.unsafe().many().unicast().onBackpressureBuffer(new ArrayBlockingQueue<>(1000));
      // The scheduler has at most one thread and one queued task. It is created per configId,
      // named after it, and disposed in doFinally below.
      Scheduler scheduler = Schedulers.newBoundedElastic(1, 1, "fetch-output-publisher." + configId);
      sink.asFlux()
          .publishOn(scheduler)
          .flatMap(msg -> Mono.fromCompletionStage(CompletableFuture.completedStage(pulsarOutputProducer))
              .flatMap(producer -> Mono.fromCompletionStage(producer.sendAsync(msg))))
          .doOnError(e -> logger.warn("Error while sending message to Pulsar producer", e))
          .onErrorContinue((e, i) -> logger.warn("Error while sending message to Pulsar producer", e))
          .doFinally(sig -> {
            // The producer entry is invalidated before the scheduler that was running its sends is
            // disposed.
            closeFetchOutputProducer(configId);
            logger.info("Closing scheduler: {}", scheduler);
            scheduler.dispose();
          })
          .subscribe();
      return sink;
    };
  }

  /**
   * Each call wraps the shared reply producer in a new sink. The producer comes from start, so
   * calling this before start hands PulsarSupport a null producer.
   */
  public Sinks.Many<PluginProtos.PluginCall> getReplySink() {
    Producer<PluginProtos.PluginCall> producer = getReplyProducer();
    return PulsarSupport.getPulsarProducerSink(producer, signalType -> logger.debug("Reply sink terminated: {}", signalType));
  }

  /**
   * Like getReplySink, but over the notifications producer that start creates.
   */
  public Sinks.Many<PluginProtos.PluginCall> getNotificationSink() {
    Producer<PluginProtos.PluginCall> producer = getNotificationsProducer();
    return PulsarSupport.getPulsarProducerSink(producer, signalType -> logger.debug("Notification sink terminated: {}", signalType));
  }

  private Producer<PluginProtos.PluginCall> getNotificationsProducer() {
    return notificationsProducer;
  }

  private Producer<PluginProtos.PluginCall> getReplyProducer() {
    return repliesProducer;
  }

  /**
   * After invalidation, the next getRequests call for this connector type builds a new consumer.
   */
  private void closeRequestTopicConsumer(String pluginType) {
    logger.info("Closing request consumer for pluginType={}", pluginType);
    requestConsumers.invalidate(pluginType);
  }

  private Consumer<PluginProtos.ApiCall> getRequestConsumer(String pluginType) {
    return requestConsumers.get(pluginType);
  }

  private Consumer<PluginProtos.ApiCall> getBroadcastConsumer(String pluginType) {
    return broadcastConsumers.get(pluginType);
  }

  private Consumer<PluginProtos.ApiCall> getFetchInputConsumer(String configId) {
    return fetchInputConsumers.get(configId);
  }

    private void closeBroadcastTopicConsumer(String pluginType) {
        logger.info("Closing broadcast consumer for pluginType={}", pluginType);
        broadcastConsumers.invalidate(pluginType);
    }

    /**
     * The subscription name uses only the topic's local name, so every instance joins the same
     * subscription and the Shared type spreads requests across instances. The consumer name adds
     * the runtime id to tell instances apart. Latest means a newly created subscription starts at
     * messages published after it exists.
     */
    private ConsumerBuilder<PluginProtos.ApiCall> createRequestConsumerBuilder(final String pluginType) {
        TopicName topicName = PulsarSupport.createRequestTopicName(nameContext, pluginType);
        logger.info("Creating request consumer for pluginType={}, topicName={}", pluginType, topicName);
        return pulsarClient
                .newConsumer(PulsarSupport.API_CALL_SCHEMA)
                .topic(topicName.toString())
                .consumerName(topicName.getLocalName() + "-request-consumer-" + runtimeContext.getId())
                .subscriptionName(topicName.getLocalName() + "-subscription")
                .subscriptionInitialPosition(SubscriptionInitialPosition.Latest)
                .subscriptionType(SubscriptionType.Shared);
    }

    /**
     * With blockIfQueueFull, once maxPendingMessages sends are outstanding, sendAsync blocks the
     * calling thread (the per-configId publisher thread) instead of failing. The runtime id in the
     * producer name keeps names distinct across instances writing to the same topic.
     */
    private ProducerBuilder<PluginProtos.PluginCall> createFetchOutputProducerBuilder(final String configId) {
        TopicName topicName = PulsarSupport.createFetchOutputTopicName(nameContext, configId);
        logger.info("Creating fetch-output producer for configId={}, topicName={}", configId, topicName);
        return pulsarClient
                .newProducer(PulsarSupport.PLUGIN_CALL_SCHEMA)
                .topic(topicName.toString())
                .producerName(topicName.getLocalName() + "-producer-" + runtimeContext.getId())
                .sendTimeout(10, TimeUnit.MINUTES)
                .blockIfQueueFull(true)
                .maxPendingMessages(pulsarConfig.getMaxPendingMessages());
    }

    /**
     * Unlike the request subscription, the subscription name includes the runtime id. Each
     * instance therefore gets its own Exclusive subscription and receives every broadcast.
     */
    private ConsumerBuilder<PluginProtos.ApiCall> createBroadcastConsumerBuilder(String pluginType) {
        TopicName topicName = PulsarSupport.createBroadcastTopicName(nameContext, pluginType);
        logger.info("Creating broadcast consumer for pluginType={}, topicName={}", pluginType, topicName);
        return pulsarClient
                .newConsumer(PulsarSupport.API_CALL_SCHEMA)
                .topic(topicName.toString())
                .consumerName(topicName.getLocalName() + "-broadcast-consumer-" + runtimeContext.getId())
                .subscriptionName(topicName.getLocalName() + "-subscription-" + runtimeContext.getId())
                .subscriptionInitialPosition(SubscriptionInitialPosition.Latest)
                .subscriptionType(SubscriptionType.Exclusive);
    }

    /**
     * Key_Shared with an auto-split hash range sends messages with the same key to the same
     * consumer among the instances sharing this subscription. Messages left unacknowledged for 30
     * seconds are redelivered.
     */
    private ConsumerBuilder<PluginProtos.ApiCall> createFetchInputConsumerBuilder(final String configId) {
        TopicName topicName = PulsarSupport.createFetchInputTopicName(nameContext, configId);
        logger.info("Creating fetch-input consumer for configId={}, topicName={}", configId, topicName);
        return pulsarClient
                .newConsumer(PulsarSupport.API_CALL_SCHEMA)
                .topic(topicName.toString())
                .consumerName(topicName.getLocalName() + "-consumer-" + runtimeContext.getId())
                .keySharedPolicy(KeySharedPolicy.autoSplitHashRange())
                .subscriptionType(SubscriptionType.Key_Shared)
                .subscriptionName(topicName.getLocalName() + "-subscription")
                .subscriptionInitialPosition(SubscriptionInitialPosition.Latest)
                .ackTimeout(30, TimeUnit.SECONDS);
    }

    /**
     * No sendTimeout is set here, so the client default applies, unlike the 10-minute timeout on
     * fetch-output producers.
     */
    private ProducerBuilder<PluginProtos.PluginCall> createReplyProducerBuilder() {
        TopicName topicName = PulsarSupport.createReplyTopicName(nameContext);
        logger.info("Creating reply producer, topicName={}", topicName);
        return pulsarClient
                .newProducer(PulsarSupport.PLUGIN_CALL_SCHEMA)
                .topic(topicName.toString())
                .producerName(topicName.getLocalName() + "-producer-" + runtimeContext.getId())
                .blockIfQueueFull(true)
                .maxPendingMessages(pulsarConfig.getMaxPendingMessages());
    }

    private ProducerBuilder<PluginProtos.PluginCall> createNotificationsProducerBuilder() {
        TopicName topicName = PulsarSupport.createNotificationsTopicName(nameContext);
        logger.info("Creating notifications producer, topicName={}", topicName);
        return pulsarClient
                .newProducer(PulsarSupport.PLUGIN_CALL_SCHEMA)
                .topic(topicName.toString())
                .producerName(topicName.getLocalName() + "-producer-" + runtimeContext.getId())
                .blockIfQueueFull(true)
                .maxPendingMessages(pulsarConfig.getMaxPendingMessages());
    }

    private void closeFetchInputConsumer(String configId) {
        logger.info("Closing fetch input consumer for configId={}", configId);
        fetchInputConsumers.invalidate(configId);
    }

    /**
     * Removing the entry means the next output sink for this configId builds a new producer.
     */
    private void closeFetchOutputProducer(String configId) {
        logger.info("Closing fetch output producer for configId={}", configId);
        fetchOutputProducers.invalidate(configId);
    }

}
