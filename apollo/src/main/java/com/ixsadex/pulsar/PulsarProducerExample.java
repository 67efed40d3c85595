/*
 * Example program that sends numbered strings to one topic through a Pulsar proxy with LZ4
 * compression, using a JWT supplied by FusionClientJwtSupport. The token supplier calls getJwt
 * each time the client needs credentials, so refreshes happen lazily.
 */
package com.ixsadex.pulsar;

import java.io.IOException;
import java.util.stream.IntStream;

import org.apache.pulsar.client.api.AuthenticationFactory;
import org.apache.pulsar.client.api.CompressionType;
import org.apache.pulsar.client.api.MessageId;
import org.apache.pulsar.client.api.Producer;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.PulsarClientException;
import org.apache.pulsar.client.api.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PulsarProducerExample {
  private static final Logger log = LoggerFactory.getLogger(PulsarProducerExample.class);

  private static final String SERVICE_URL = System.getProperty("pulsar.serviceUrl", "pulsar://pulsar-proxy-IP:6650");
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

    // Create a Pulsar producer
    Producer<String> producer =
        client.newProducer(Schema.STRING).topic(TOPIC_NAME).compressionType(CompressionType.LZ4).create();
    log.info("Created producer for the topic {}", TOPIC_NAME);

    // range excludes its end, so 199 messages are sent, "hello-pulsar-1" through
    // "hello-pulsar-199".
    IntStream.range(1, 200)
        .forEach(
            i -> {
              String content = String.format("hello-pulsar-%d", i);
              try {
                // send blocks until the broker returns the message ID, so messages go out one at a
                // time.
                MessageId msgId = producer.send(content);
                log.info("Published message '{}' with the ID {}", content, msgId);
              } catch (PulsarClientException e) {
                // A failed send is logged and the loop moves on to the next number; nothing is
                // retried.
                log.error(e.getMessage());
              }
            });

    // The producer is closed before the client that created it.
    producer.close();
    client.close();
  }
}
