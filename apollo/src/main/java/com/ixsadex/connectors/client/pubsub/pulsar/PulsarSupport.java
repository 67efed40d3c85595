/*
 * Static helpers shared by the Pulsar client code: protobuf schemas, topic naming under a
 * "connectors." prefix in persistent or non-persistent domains, and adapters between Pulsar and
 * Reactor. A consumer becomes a repeating Flux that acknowledges each message, and a producer is
 * fed from a buffered sink. Caffeine caches create producers and consumers on first access and
 * close them when entries are removed. When a Reactor subscription is cancelled, the pending
 * Pulsar future is cancelled too.
 */
package com.ixsadex.connectors.client.pubsub.pulsar;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.github.benmanes.caffeine.cache.RemovalListener;
import com.google.common.util.concurrent.MoreExecutors;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.ApiCall;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.PluginCall;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.apache.pulsar.client.api.Consumer;
import org.apache.pulsar.client.api.ConsumerBuilder;
import org.apache.pulsar.client.api.Message;
import org.apache.pulsar.client.api.Producer;
import org.apache.pulsar.client.api.ProducerBuilder;
import org.apache.pulsar.client.api.Schema;
import org.apache.pulsar.common.naming.TopicDomain;
import org.apache.pulsar.common.naming.TopicName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.SignalType;
import reactor.core.publisher.Sinks;

public class PulsarSupport {
  private static final Logger logger = LoggerFactory.getLogger(PulsarSupport.class);

  /**
   * Used as the send timeout for fetch-input producers.
   */
  public static final int FETCH_PRODUCER_SEND_TIMEOUT_MINUTES = 10;

  /**
   * Upper bound on waiting for an asynchronous close; after this, the timeout exception is logged
   * like any other failure.
   */
  private static final int PRODUCER_CLOSE_TIMEOUT_SECONDS = 30;
  private static final int CONSUMER_CLOSE_TIMEOUT_SECONDS = 30;

  /**
   * Protobuf schemas used to build producers and consumers and to register topic schemas.
   */
  public static Schema<ApiCall> API_CALL_SCHEMA = Schema.PROTOBUF(ApiCall.class);

  public static Schema<PluginCall> PLUGIN_CALL_SCHEMA = Schema.PROTOBUF(PluginCall.class);

  /**
   * Base names only; createTopicName adds the "connectors." prefix.
   */
  static String NOTIFICATIONS_TOPIC_NAME = "plugin-notifications";
  static String REQUEST_TOPIC_NAME = "server-requests";

  static String REQUEST_TOPIC_PREFIX = REQUEST_TOPIC_NAME + ".";

  static String REPLY_TOPIC_NAME = "plugin-replies";
  static String FETCH_INPUT_TOPIC_NAME = "fetch-inputs";

  static String FETCH_INPUT_TOPIC_PREFIX = FETCH_INPUT_TOPIC_NAME + ".";

  static String FETCH_OUTPUT_TOPIC_NAME = "fetch-outputs";

  static String FETCH_OUTPUT_TOPIC_PREFIX = FETCH_OUTPUT_TOPIC_NAME + ".";


  /**
   * Never throws: any failure, including a close timeout, is only logged, so cache invalidation
   * continues past a bad producer. A null producer fails on the first log call and is reported as
   * a resolution error.
   */
  public static <T> void shutdownProducer(Producer<T> producer) {
    try {
      logger.info("Closing producer: topic={}, name={}", producer.getTopic(), producer.getProducerName());
      producer
          .closeAsync()
          .get(PRODUCER_CLOSE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    } catch (Exception e) {
      if (producer != null) {
        logger.warn("Error closing producer: topic={}, name={}", producer.getTopic(), producer.getProducerName(), e);
      } else {
        logger.warn("Error resolving producer", e);
      }
    }
  }


  /**
   * Same contract as shutdownProducer: waits up to 30 seconds and logs failures instead of
   * throwing.
   */
  public static <T> void shutdownConsumer(Consumer<T> consumer) {
    try {
      logger.info("Closing consumer: topic={}, name={}", consumer.getTopic(), consumer.getConsumerName());
      consumer
          .closeAsync()
          .get(CONSUMER_CLOSE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    } catch (Exception e) {
      if (consumer != null) {
        logger.warn("Error closing consumer: topic={}, name={}", consumer.getTopic(), consumer.getConsumerName(), e);
      } else {
        logger.warn("Error resolving consumer", e);
      }
    }
  }


  static TopicName createTopicName(String domain, String tenant, String namespace, String topicName) {
    TopicName tn = TopicName.get(domain, tenant, namespace, "connectors." + topicName);
    logger.debug(">> Building TopicName: {}", tn);
    return tn;
  }


  static TopicName createNonPersistentTopicName(String tenant, String namespace, String topicName) {
    return createTopicName(TopicDomain.non_persistent.value(), tenant, namespace, topicName);
  }

  static TopicName createPersistentTopicName(String tenant, String namespace, String topicName) {
    return createTopicName(TopicDomain.persistent.value(), tenant, namespace, topicName);
  }

  public static TopicName createNotificationsTopicName(PulsarNameContext nameContext) {
    return PulsarSupport.createNonPersistentTopicName(nameContext.getTenant(), nameContext.getNamespace(), PulsarSupport.NOTIFICATIONS_TOPIC_NAME);
  }

  /**
   * Builds the same name as createRequestTopicName for the same pluginType.
   */
  public static TopicName createBroadcastTopicName(PulsarNameContext nameContext, String pluginType) {
    return PulsarSupport.createNonPersistentTopicName(nameContext.getTenant(), nameContext.getNamespace(), REQUEST_TOPIC_PREFIX + pluginType);
  }

  public static TopicName createRequestTopicName(PulsarNameContext nameContext, String pluginType) {
    return PulsarSupport.createNonPersistentTopicName(nameContext.getTenant(),
        nameContext.getNamespace(),
        PulsarSupport.REQUEST_TOPIC_PREFIX + pluginType);
  }

  public static TopicName createReplyTopicName(PulsarNameContext nameContext) {
    return PulsarSupport.createNonPersistentTopicName(nameContext.getTenant(), nameContext.getNamespace(), PulsarSupport.REPLY_TOPIC_NAME);
  }

  /**
   * Fetch-input and fetch-output topics are persistent; notification, reply and request topics are
   * non-persistent.
   */
  public static TopicName createFetchInputTopicName(PulsarNameContext nameContext, String configId) {
    return PulsarSupport.createPersistentTopicName(nameContext.getTenant(),
        nameContext.getNamespace(),
        PulsarSupport.FETCH_INPUT_TOPIC_PREFIX + configId);
  }

  public static TopicName createFetchOutputTopicName(PulsarNameContext nameContext, String configId) {
    return PulsarSupport.createPersistentTopicName(nameContext.getTenant(),
        nameContext.getNamespace(),
        PulsarSupport.FETCH_OUTPUT_TOPIC_PREFIX + configId);
  }

  /**
   * Each buffered message is sent asynchronously. A failed send is logged and skipped by
   * onErrorContinue, so later messages are still sent; the handler runs once, when the pipeline
   * ends.
   */
  static <T> Sinks.Many<T> getPulsarProducerSink(Producer<T> pulsarProducer, java.util.function.Consumer<SignalType> doFinallyHandler) {
    Sinks.Many<T> sink = Sinks.unsafe().many().unicast().onBackpressureBuffer(new ArrayBlockingQueue<>(1_000));

    sink.asFlux()
        .flatMap(msg ->
            Mono.fromCompletionStage(CompletableFuture.completedStage(pulsarProducer))
                .flatMap(producer -> Mono.fromCompletionStage(producer.sendAsync(msg)))
        )
        .doOnError(e -> logger.warn("Error while sending message to Pulsar producer", e))
        .onErrorContinue((e, i) -> logger.warn("Error while sending message to Pulsar producer", e))
        // run the handler once the sink's flux terminates or is cancelled
        .doFinally(doFinallyHandler)
        .subscribe();

    return sink;
  }

  /**
   * Each subscription receives one message and emits it only after its acknowledgement completes,
   * so a message is acknowledged before downstream code sees it. repeat() then resubscribes for
   * the next message, and receive errors are logged and skipped.
   */
  public static <T> Flux<T> pulsarConsumerToFlux(Consumer<T> consumer, String label) {
    return receive(consumer)
        .log(label, Level.FINE, true)
        .delayUntil(message -> acknowledge(consumer, message))
        .onErrorContinue((e, i) -> logger.warn("Error while receiving message from Pulsar consumer", e))
        // each receive yields a single message, so resubscribe to keep receiving
        .repeat()
        .map(Message::getValue);
  }

  private static <T> Mono<Message<T>> receive(Consumer<T> topicConsumer) {
    return fromFutureWithCancellationPropagation(topicConsumer::receiveAsync);
  }

  private static <T> Mono<Void> acknowledge(Consumer<T> topicConsumer, Message<T> message) {
    return fromFutureWithCancellationPropagation(() -> topicConsumer.acknowledgeAsync(message));
  }

  /**
   * The future is created lazily for each subscription and kept so that a CANCEL signal can cancel
   * it; map(identity) narrows the wildcard type to T.
   */
  public static <T> Mono<T> fromFutureWithCancellationPropagation(final Supplier<? extends CompletableFuture<? extends T>> futureSupplier) {
    AtomicReference<CompletableFuture<? extends T>> futureRef = new AtomicReference<>();
    return Mono.fromFuture(() -> {
      CompletableFuture<? extends T> future = futureSupplier.get();
      futureRef.set(future);
      return future;
    })
        .doFinally(sig -> {
          if (sig == SignalType.CANCEL) {
            cancelIfNotDone(futureRef);
          }
        })
        .map(Function.identity());
  }

  /**
   * The reference is still null when cancellation happens before the supplier ran, and then there
   * is nothing to cancel.
   */
  private static <T> void cancelIfNotDone(AtomicReference<CompletableFuture<? extends T>> futureRef) {
    CompletableFuture<? extends T> future = futureRef.get();
    if (future != null && !future.isDone()) {
      future.cancel(true);
    }
  }

  /**
   * The direct executor runs the removal listener on the thread that invalidates, so closing has
   * finished when invalidate returns. The loader subscribes synchronously, so the first get for a
   * key waits until the subscription is established.
   */
  public static <K, V> LoadingCache<K, Consumer<V>> createConsumerCache(Function<K, ConsumerBuilder<V>> loader, java.util.function.Consumer<Consumer<V>> onRemoval) {
    RemovalListener<K, Consumer<V>> listener = (key, value, cause) -> onRemoval.accept(value);
    return Caffeine.newBuilder()
        .executor(MoreExecutors.directExecutor())
        .removalListener(listener)
        .build(configId -> loader.apply(configId).subscribe());
  }

  /**
   * Same pattern as the consumer cache; create() blocks until the producer is connected.
   */
  public static <K, V> LoadingCache<K, Producer<V>> createProducersCache(Function<K, ProducerBuilder<V>> loader, java.util.function.Consumer<Producer<V>> onRemoval) {
    RemovalListener<K, Producer<V>> listener = (key, value, cause) -> onRemoval.accept(value);
    return Caffeine.newBuilder()
        .executor(MoreExecutors.directExecutor())
        .removalListener(listener)
        .build(configId -> loader.apply(configId).create());
  }
}
