/*
 * Example program that consumes strings from one topic through a Pulsar proxy for about a minute,
 * authenticating with a JWT from FusionClientJwtSupport. The token supplier calls getJwt on each
 * request, so the cached token is refreshed as it nears expiry without rebuilding the client.
 */
package com.ixsadex.pulsar;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.pulsar.client.api.AuthenticationFactory;
import org.apache.pulsar.client.api.Consumer;
import org.apache.pulsar.client.api.Message;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.PulsarClientException;
import org.apache.pulsar.client.api.Schema;
import org.apache.pulsar.client.api.SubscriptionInitialPosition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PulsarConsumerExample {
  private static final Logger log = LoggerFactory.getLogger(PulsarConsumerExample.class);

  // pulsar-proxy
  private static final String SERVICE_URL = System.getProperty("pulsar.serviceUrl", "pulsar+ssl://pulsar-proxy-IP:6651");
  private static final String TOPIC_NAME = "example-topic";

  public static void main(String[] args) throws IOException {
    // Create a Fusion Client support class that will create JWT
    String fusionProxyUrl = System.getProperty("proxy.url", "https://some-fusion-proxy");
    String user = "some_user";
    String pw = "some_pw";
    FusionClientJwtSupport fusionClientJwtSupport =
        new FusionClientJwtSupport(fusionProxyUrl, user, pw);

    // Create a Pulsar client with Pulsar proxy service address and JWT auth config
    PulsarClient client =
        PulsarClient.builder()
            .serviceUrl(SERVICE_URL)
            .authentication(AuthenticationFactory.token(() -> fusionClientJwtSupport.getJwt().serialize()))
            .build();

    // Create a Pulsar consumer
    Consumer<String> consumer =
        client
            .newConsumer(Schema.STRING)
            .topic(TOPIC_NAME)
            .subscriptionName("my-subscription")
            .subscriptionInitialPosition(SubscriptionInitialPosition.Earliest)
            .subscribe();
    log.info("Created consumer for the topic {}", TOPIC_NAME);

    long startTime = System.currentTimeMillis();
    // The deadline is 1 * 60 * 1000 = 60000 ms after start. It is checked before each receive, so
    // the run can overshoot by up to one 5-second wait.
    while (System.currentTimeMillis() < (startTime + (1 * 60 * 1000))) {
      Message<String> message = null;
      // If receive or acknowledge throws, the handler negatively acknowledges a message that was
      // already received, so it is redelivered later.
      try {
        // Returns null after 5 seconds with no message, which just loops back to the deadline
        // check.
        message = consumer.receive(5, TimeUnit.SECONDS);
        if (message != null) {
          log.info("Received message: {}", message.getValue());
          // Acknowledging removes the message from this subscription's backlog.
          consumer.acknowledge(message);
        }
      } catch (PulsarClientException ex) {
        // Message failed to process, redeliver later
        if (message != null) consumer.negativeAcknowledge(message);
      }
    }

    client.close();
  }
}
