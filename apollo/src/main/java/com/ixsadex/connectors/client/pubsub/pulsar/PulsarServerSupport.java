/*
 * Manages the Pulsar producers and consumers the server uses and hands them out as Reactor
 * streams. On startup it registers the PluginCall schema on the notification and reply topics,
 * removes any leftover per-instance subscriptions, then builds four Caffeine caches that create a
 * producer or consumer the first time a key is requested. The provider methods wrap cached
 * resources in Fluxes or sinks, and when such a stream terminates the matching cache entry is
 * invalidated, which closes the Pulsar resource through the cache's removal listener. The cache
 * fields are assigned only in start(), so stop() and every provider depend on start() having run.
 */
package com.ixsadex.connectors.client.pubsub.pulsar;

import com.github.benmanes.caffeine.cache.LoadingCache;
import com.google.common.base.Strings;
import com.ixsadex.connectors.plugin.RuntimeContext;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos.FetchItem;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.ApiCall;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.PluginCall;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.pulsar.client.api.BatcherBuilder;
import org.apache.pulsar.client.api.Consumer;
import org.apache.pulsar.client.api.ConsumerBuilder;
import org.apache.pulsar.client.api.HashingScheme;
import org.apache.pulsar.client.api.MessageId;
import org.apache.pulsar.client.api.Producer;
import org.apache.pulsar.client.api.ProducerBuilder;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.SubscriptionInitialPosition;
import org.apache.pulsar.client.api.SubscriptionType;
import org.apache.pulsar.client.api.TypedMessageBuilder;
import org.apache.pulsar.common.naming.TopicName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;
import reactor.core.publisher.Sinks.Many;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

public class PulsarServerSupport {

  private static final Logger logger = LoggerFactory.getLogger(PulsarServerSupport.class);

  private final RuntimeContext runtimeContext;

  private final PulsarClient pulsarClient;

  private final PulsarNameContext nameContext;

  private final PulsarOperationsService pulsarOps;

  private final PulsarConfiguration pulsarConfig;

  /**
   * Keyed by REPLIES or NOTIFICATIONS; getPluginCallConsumer picks the builder for each key.
   */
  private LoadingCache<PluginCallConsumerTypes, Consumer<PluginCall>> pluginCallConsumers;

  /**
   * One fetch-input producer per configId; the entry is invalidated when that configId's sink
   * publisher terminates.
   */
  private LoadingCache<String, Producer<ApiCall>> fetchInputProducers;

  private LoadingCache<String, Consumer<PluginCall>> fetchOutputConsumers;

  private LoadingCache<String, Producer<ApiCall>> requestProducers;

  public PulsarServerSupport(PulsarOperationsService pulsarOps, PulsarClient pulsarClient, RuntimeContext runtimeContext, PulsarConfiguration pulsarConfig) {
    this.pulsarOps = pulsarOps;
    this.pulsarClient = pulsarClient;
    this.runtimeContext = runtimeContext;
    this.nameContext = new PulsarNameContext(pulsarConfig.getTenant(), pulsarConfig.getConnectorsNamespace());
    this.pulsarConfig = pulsarConfig;
  }

  /**
   * Subscription names include the runtime id, so a subscription left over from an earlier run
   * under the same id is deleted before the exclusive consumers are created; a new subscription
   * then starts at the latest message instead of resuming the old cursor.
   */
  @PostConstruct
  public void start() {
    logger.info("Starting");
    createSchemas();
    deleteLongLivedSubscriptions();
    initProducersAndConsumers();
  }

  /**
   * Producers and consumers are closed first so the per-instance subscriptions no longer have
   * attached consumers when they are deleted.
   */
  @PreDestroy
  public void stop() {
    logger.info("Stopping");
    shutdownProducersAndConsumers();
    deleteLongLivedSubscriptions();
  }

  /**
   * Both topics are non-persistent, and both carry PluginCall messages.
   */
  private void createSchemas() {
    Stream.of(PulsarSupport.createNotificationsTopicName(nameContext), PulsarSupport.createReplyTopicName(nameContext))
        .map(TopicName::toString)
        .forEach(tn -> pulsarOps.createSchema(tn, PulsarSupport.PLUGIN_CALL_SCHEMA.getSchemaInfo()));
  }


  /**
   * Only the reply and notification subscriptions are per instance; fetch-output subscriptions
   * share one name across instances and are left in place.
   */
  private void deleteLongLivedSubscriptions() {
    TopicName replyTopicName = PulsarSupport.createReplyTopicName(nameContext);
    final TopicName notificationsTopicName = PulsarSupport.createNotificationsTopicName(nameContext);

    pulsarOps.deleteSubscription(replyTopicName.toString(), getSubscriptionName(replyTopicName));
    pulsarOps.deleteSubscription(notificationsTopicName.toString(), getSubscriptionName(notificationsTopicName));
  }

  /**
   * Nothing connects to Pulsar here; each cache builds its producer or consumer on the first get
   * for a key.
   */
  private void initProducersAndConsumers() {
    this.fetchInputProducers = PulsarSupport.createProducersCache(this::createFetchInputProducerBuilder, PulsarSupport::shutdownProducer);
    this.requestProducers = PulsarSupport.createProducersCache(this::createRequestProducerBuilder, PulsarSupport::shutdownProducer);
    this.pluginCallConsumers = PulsarSupport.createConsumerCache(this::getPluginCallConsumer, PulsarSupport::shutdownConsumer);
    this.fetchOutputConsumers = PulsarSupport.createConsumerCache(this::createFetchOutputConsumerBuilder, PulsarSupport::shutdownConsumer);
  }


  /**
   * The removal listeners run on a direct executor, so each invalidateAll closes every cached
   * resource before the next cache is processed.
   */
  private void shutdownProducersAndConsumers() {
    requestProducers.invalidateAll();
    requestProducers.cleanUp();

    fetchInputProducers.invalidateAll();
    fetchInputProducers.cleanUp();

    fetchOutputConsumers.invalidateAll();
    fetchOutputConsumers.cleanUp();

    pluginCallConsumers.invalidateAll();
    pluginCallConsumers.cleanUp();
  }


  /**
   * Repeated calls with the same configId get the same cached consumer; once the returned Flux
   * completes, errors or is cancelled, the entry is invalidated and the consumer closed, and a
   * later call builds a new one.
   */
  public Function<String, Flux<PluginCall>> getFetchOutputProvider() {
    return (configId) -> {
      Consumer<PluginCall> fetchOutputTopicConsumer = fetchOutputTopicConsumer(configId);
      return PulsarSupport.pulsarConsumerToFlux(fetchOutputTopicConsumer, "fetch-outputs." + configId)
          .doFinally(__ -> closeFetchOutputConsumer(configId));
    };
  }

  public Function<String, Many<ApiCall>> getFetchInputSinkProvider() {
    return (configId) -> {
      Producer<ApiCall> fetchInputsProducer = fetchInputTopicProducer(configId);
      // The unicast sink accepts a single subscriber (the publisher pipeline below) and buffers up
      // to 1000 calls; as an unsafe sink it does not serialize concurrent emits, so callers must
      // emit from one thread at a time.
      Sinks.Many<ApiCall> fetchInputSink = Sinks.unsafe().many().unicast().onBackpressureBuffer(new ArrayBlockingQueue<>(1000));
      // One worker thread per configId, so this configId's sends run off the emitting thread, and
      // a blocking send stalls only this configId.
      Scheduler scheduler = Schedulers
          .newBoundedElastic(1, 1, "fetch-input-publisher." + configId);

      // Whenever this pipeline ends, the producer is closed through its cache and the scheduler is
      // disposed, so each returned sink owns both.
      fetchInputSink.asFlux()
          .publishOn(scheduler)
          .flatMap(apiCall -> enrichAndSend(fetchInputsProducer, apiCall))
          .doFinally(__ -> {
            closeFetchInputProducer(configId);
            logger.info("Closing scheduler: {}", scheduler);
            scheduler.dispose();
          })
          .subscribe();

      return fetchInputSink;
    };
  }

  /**
   * Builds up a message from the producer and sends it.
   *
   * Returning Mono allows to propagate backpressure.
   */
  private Mono<MessageId> enrichAndSend(Producer<ApiCall> fetchInputsProducer, ApiCall apiCall) {
    // Calls without a fetch input produce an empty Mono, so flatMap simply skips them.
    if (apiCall.hasFetcherFetchReq() && apiCall.getFetcherFetchReq().hasInput()) {
      TypedMessageBuilder<ApiCall> msg = buildMessage(fetchInputsProducer, apiCall);
      return Mono.fromCompletionStage(msg.sendAsync());
    } else {
      logger.warn("Received ApiCall without a FetchInput; this shouldn't happen.");
    }
    return Mono.empty();
  }

  /**
   * The ordering key works with the producer's key-based batching, so messages with the same key
   * are batched together.
   */
  private TypedMessageBuilder<ApiCall> buildMessage(Producer<ApiCall> fetchInputsProducer, ApiCall apiCall) {
    FetchItem.Input input = apiCall.getFetcherFetchReq().getInput();
    TypedMessageBuilder<ApiCall> msg = fetchInputsProducer.newMessage()
        .value(apiCall)
        .orderingKey(getOrderingKey(input));

    // With retry enabled, delivery is postponed; for example a delay of 30 makes the message
    // available to consumers 30 seconds after it is sent.
    if (input.getRetryEnabled()) {
      msg.deliverAfter(input.getRetryPolicy().getDelayInSeconds(), TimeUnit.SECONDS);
    }
    return msg;
  }

  /**
   * A non-empty fetch group wins, so every input in a group shares one key; with fetchGroup "" and
   * id "a1", the key is the UTF-8 bytes of "a1".
   */
  private byte[] getOrderingKey(FetchItem.Input input) {
    String fetchGroup = input.getFetchGroup();
    byte[] orderingKey;
    if (!Strings.isNullOrEmpty(fetchGroup)) {
      logger.debug("fetchGroup={} for id={}", fetchGroup, input.getId());
      orderingKey = fetchGroup.getBytes(StandardCharsets.UTF_8);
    } else {
      orderingKey = input.getId().getBytes(StandardCharsets.UTF_8);
    }
    return orderingKey;
  }

  /**
   * Uses the cached request producer for the connector type; the finally handler only logs, so the
   * producer stays cached until stop().
   */
  public Function<String, Many<ApiCall>> getBroadcastSinkProvider() {
    return (connectorType) -> {
      Producer<ApiCall> producer = getRequestProducer(connectorType);
      return PulsarSupport.getPulsarProducerSink(producer, signalType -> logger.warn("broadcast sink is shutdown"));
    };
  }

  /**
   * share() lets concurrent subscribers read from one consumer; when the shared stream ends, the
   * NOTIFICATIONS entry is invalidated and the consumer closed, and the next call recreates it.
   */
  public Flux<PluginCall> getNotifications() {
    final Consumer<PluginCall> notificationsTopicConsumer = pluginCallConsumers.get(PluginCallConsumerTypes.NOTIFICATIONS);
    return PulsarSupport.pulsarConsumerToFlux(notificationsTopicConsumer, "notifications")
        .doFinally(__ -> pluginCallConsumers.invalidate(PluginCallConsumerTypes.NOTIFICATIONS)).share();
  }

  /**
   * Unlike notifications, ending this stream does not invalidate the cache entry, so the replies
   * consumer stays open until stop().
   */
  public Flux<PluginCall> getReplies() {
    final Consumer<PluginCall> repliesTopicConsumer = pluginCallConsumers.get(PluginCallConsumerTypes.REPLIES);
    return PulsarSupport.pulsarConsumerToFlux(repliesTopicConsumer, "replies")
        .share();
  }

  public PulsarNameContext getNameContext() {
    return nameContext;
  }

  private void closeFetchInputProducer(String configId) {
    logger.info("Closing fetch input producer for configId={}", configId);
    fetchInputProducers.invalidate(configId);
  }

  private void closeFetchOutputConsumer(String configId) {
    logger.info("Closing fetch output consumer for configId={}", configId);
    fetchOutputConsumers.invalidate(configId);
  }

  private Producer<ApiCall> getRequestProducer(String pluginType) {
    return requestProducers.get(pluginType);
  }

  enum PluginCallConsumerTypes {
    REPLIES, NOTIFICATIONS
  }

  /**
   * Each server instance has its own exclusive subscription, so every instance receives every
   * reply published after it subscribes.
   */
  private ConsumerBuilder<PluginCall> createReplyConsumerBuilder() {
    TopicName topicName = PulsarSupport.createReplyTopicName(nameContext);
    logger.info("Creating reply consumer, topicName={}", topicName);
    return pulsarClient.newConsumer(PulsarSupport.PLUGIN_CALL_SCHEMA)
        .topic(topicName.toString())
        .consumerName(topicName.getLocalName() + "-consumer-" + runtimeContext.getId())
        .subscriptionName(getSubscriptionName(topicName))
        .subscriptionInitialPosition(SubscriptionInitialPosition.Latest)
        .subscriptionType(SubscriptionType.Exclusive);
  }

  private ConsumerBuilder<PluginCall> createNotificationsConsumerBuilder() {
    TopicName topicName = PulsarSupport.createNotificationsTopicName(nameContext);
    logger.info("Creating notifications consumer, topicName={}", topicName);
    return pulsarClient.newConsumer(PulsarSupport.PLUGIN_CALL_SCHEMA)
        .topic(topicName.toString())
        .consumerName(topicName.getLocalName() + "-consumer-" + runtimeContext.getId())
        .subscriptionName(getSubscriptionName(topicName))
        .subscriptionInitialPosition(SubscriptionInitialPosition.Latest)
        .subscriptionType(SubscriptionType.Exclusive);
  }

  /**
   * Key-based batching groups messages by ordering key. With blockIfQueueFull, a send waits once
   * maxPendingMessages are outstanding instead of failing, and that wait happens on the per-config
   * scheduler thread.
   */
  private ProducerBuilder<ApiCall> createFetchInputProducerBuilder(String configId) {
    TopicName topicName = PulsarSupport.createFetchInputTopicName(nameContext, configId);
    logger.info("Creating fetch-input producer for configId={}, topicName={}", configId, topicName);
    return pulsarClient.newProducer(PulsarSupport.API_CALL_SCHEMA)
        .topic(topicName.toString())
        .producerName(topicName.getLocalName() + "-producer-" + runtimeContext.getId())
        .batcherBuilder(BatcherBuilder.KEY_BASED)
        .hashingScheme(HashingScheme.Murmur3_32Hash)
        .sendTimeout(PulsarSupport.FETCH_PRODUCER_SEND_TIMEOUT_MINUTES, TimeUnit.MINUTES)
        .blockIfQueueFull(true)
        .maxPendingMessages(pulsarConfig.getMaxPendingMessages());
  }

  /**
   * The subscription name has no runtime id and the type is Shared, so all instances split one
   * configId's outputs between them; a message not acknowledged within 30 seconds is redelivered.
   */
  private ConsumerBuilder<PluginCall> createFetchOutputConsumerBuilder(String configId) {
    TopicName topicName = PulsarSupport.createFetchOutputTopicName(nameContext, configId);
    logger.info("Creating fetch-output consumer for configId={}, topicName={}", configId, topicName);
    return pulsarClient.newConsumer(PulsarSupport.PLUGIN_CALL_SCHEMA)
        .topic(topicName.toString())
        .consumerName(topicName.getLocalName() + "-consumer-" + runtimeContext.getId())
        .subscriptionName(topicName.getLocalName() + "-subscription")
        .subscriptionInitialPosition(SubscriptionInitialPosition.Latest)
        .subscriptionType(SubscriptionType.Shared)
        .ackTimeout(30L, TimeUnit.SECONDS);
  }

  private ProducerBuilder<ApiCall> createRequestProducerBuilder(String pluginType) {
    TopicName topicName = PulsarSupport.createRequestTopicName(nameContext, pluginType);
    logger.info("Creating request producer for pluginType={}, topicName={}", pluginType, topicName);
    return pulsarClient.newProducer(PulsarSupport.API_CALL_SCHEMA)
        .topic(topicName.toString())
        .producerName(topicName.getLocalName() + "-request-producer-" + runtimeContext.getId())
        .blockIfQueueFull(true)
        .maxPendingMessages(pulsarConfig.getMaxPendingMessages());
  }

  private Consumer<PluginCall> fetchOutputTopicConsumer(String configId) {
    return fetchOutputConsumers.get(configId);
  }

  private Producer<ApiCall> fetchInputTopicProducer(String configId) {
    return fetchInputProducers.get(configId);
  }

  /**
   * Maps each cache key to its consumer builder, and throws for any other key.
   */
  private ConsumerBuilder<PluginCall> getPluginCallConsumer(PluginCallConsumerTypes key) {
    if (key == PluginCallConsumerTypes.NOTIFICATIONS) {
      return createNotificationsConsumerBuilder();
    } else if (key == PluginCallConsumerTypes.REPLIES) {
      return createReplyConsumerBuilder();
    } else {
      throw new RuntimeException("Unknown PluginCallConsumerType: " + key);
    }
  }


  /**
   * For a local name "connectors.plugin-replies" and runtime id "7", this gives
   * "connectors.plugin-replies-subscription-7".
   */
  private String getSubscriptionName(TopicName topicName) {
    return topicName.getLocalName() + "-subscription-" + runtimeContext.getId();
  }
}
