/*
 * Runs the connector app against the Pulsar servers of the PulsarServers extension and plays the
 * server side over Pulsar topics. The test waits for the availability notice, starts a job with a
 * CSV and HTML parser config, sends one fetch, and reads output messages until the fetch response
 * arrives. It then checks each emitted item by its id. Two further tests call DefaultServerPubSub
 * directly over in-memory Reactor sinks: one with a plugin side that answers at once, one where no
 * plugin takes the request. The whole class must finish within two minutes.
 */
package com.ixsadex.connectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.connectors.client.pubsub.core.DefaultServerPubSub;
import com.ixsadex.connectors.client.pubsub.core.ServerPubSub;
import com.ixsadex.connectors.client.pubsub.pulsar.PulsarNameContext;
import com.ixsadex.connectors.client.pubsub.pulsar.PulsarSupport;
import com.ixsadex.connectors.grpc.connector.ConfigConverter;
import com.ixsadex.connectors.grpc.connector.ObjectProtosConverter;
import com.ixsadex.connectors.plugin.RuntimeContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Document;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Error;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.ApiCall;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.FetcherFetchReq;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.FetcherStartReq;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.PluginCall;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.ValidateConfigReq;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.ValidateConfigRes;
import com.ixsadex.pulsar.PulsarServers;

import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;

import org.apache.pulsar.client.api.Consumer;
import org.apache.pulsar.client.api.Message;
import org.apache.pulsar.client.api.Producer;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.SubscriptionInitialPosition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.ExtendWith;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;

/**
 * The connector app, with the shipped example-config.yaml pointed at the test's servers, loads the sample plug-in
 * (target/plugins/sample.zip, built from src/test/plugin by the pom) and tells the server over Pulsar that the
 * plug-in is available. The test then acts as the server: it starts a job whose parser config has a CSV and an HTML
 * stage, asks for a fetch, and gets back the documents the parser made of the plug-in's content.
 */
@ExtendWith(PulsarServers.class)
@Timeout(value = 2, unit = TimeUnit.MINUTES)
class ConnectorPluginStandaloneAppTest {
  /**
   * Resolved against the working directory, so the plugin archive must already be built under
   * target/plugins.
   */
  private static final Path PLUGINS = Paths.get("target", "plugins").toAbsolutePath();
  /**
   * All topic names are built within this tenant and namespace.
   */
  private static final PulsarNameContext NAMES = new PulsarNameContext("public", "default");
  /**
   * A config validation request for a job of type "sample", shared by the two sink-based tests.
   */
  private static final ValidateConfigReq VALIDATE_SAMPLE = ValidateConfigReq.newBuilder()
      .setConnectorConfig(CommonProtos.ConnectorConfig.newBuilder().setId("job").setType("sample")).build();

  @Test
  void loadsThePluginAndParsesWhatItFetches() throws Exception {
    // Every consumer and producer is created before the app starts. With subscriptions starting at
    // Earliest, no message the app sends early can be missed.
    try (PulsarClient client = PulsarClient.builder().serviceUrl(PulsarServers.serviceUrl()).build();
         Consumer<PluginCall> notifications = subscribe(client, PulsarSupport.createNotificationsTopicName(NAMES).toString());
         Consumer<PluginCall> replies = subscribe(client, PulsarSupport.createReplyTopicName(NAMES).toString());
         Consumer<PluginCall> outputs = subscribe(client, PulsarSupport.createFetchOutputTopicName(NAMES, "job").toString());
         Producer<ApiCall> requests = client.newProducer(PulsarSupport.API_CALL_SCHEMA)
             .topic(PulsarSupport.createBroadcastTopicName(NAMES, "sample").toString()).create();
         Producer<ApiCall> inputs = client.newProducer(PulsarSupport.API_CALL_SCHEMA)
             .topic(PulsarSupport.createFetchInputTopicName(NAMES, "job").toString()).create()) {
      // Command-line options override the bundled example config with the addresses of the test's
      // servers. Enabling the Spring application admin MBean is what lets the finally block shut
      // the app down.
      ConnectorPluginStandaloneApp.main(new String[] {"classpath:example-config.yaml", "--plugin.path=" + PLUGINS,
          "--proxy.url=" + PulsarServers.proxyUrl(), "--pulsar.service-url=" + PulsarServers.serviceUrl(),
          "--pulsar.admin-url=" + PulsarServers.adminUrl(), "--spring.application.admin.enabled=true"});
      try {
        // receive returns null after 30 seconds with no message, which the next assertion reports.
        Message<PluginCall> message = notifications.receive(30, TimeUnit.SECONDS);
        assertNotNull(message);
        assertEquals("sample", message.getValue().getConnectorType());
        assertTrue(message.getValue().getAvailability().getIsAvailable());
        assertEquals("1.0.0", message.getValue().getAvailability().getPluginInfo().getPluginVersion());

        // Only csv and html stages are configured, so content that is neither finds no stage.
        Map<String, Object> parserConfig = Map.of("id", "sample-parser",
            "parserStages", List.of(Map.of("type", "csv", "id", "csv"), Map.of("type", "html", "id", "html")));
        // The start request goes to the broadcast topic for type "sample", and its answer arrives
        // on the reply topic.
        requests.send(ApiCall.newBuilder().setRequestId("start").setConnectorType("sample")
            .setFetcherStartReq(FetcherStartReq.newBuilder()
                .setConfig(CommonProtos.ConnectorConfig.newBuilder().setId("job").setType("sample"))
                .setParserConfig(ObjectProtosConverter.toValue(parserConfig).getObjectValue()))
            .build());
        assertEquals("job", replies.receive(30, TimeUnit.SECONDS).getValue().getFetcherStartRes().getConfigId());

        // Fetch requests go to the job's own input topic, keyed by the id of the item to fetch.
        inputs.newMessage().key("root").value(ApiCall.newBuilder().setRequestId("fetch").setConnectorType("sample")
            .setFetcherFetchReq(FetcherFetchReq.newBuilder().setConfigId("job")
                .setInput(CommonProtos.FetchItem.Input.newBuilder().setId("root")))
            .build()).send();
        List<EmittedItem> items = new ArrayList<>();
        // Each output message before the fetch response carries one emitted item. The message with
        // a fetch response ends the fetch and adds no item.
        for (PluginCall call = outputs.receive(30, TimeUnit.SECONDS).getValue(); !call.hasFetchRes();
             call = outputs.receive(30, TimeUnit.SECONDS).getValue()) {
          items.add(ConfigConverter.toEmittedItem(call.getFetchItemRes().getItem()));
        }

        // 2 CSV rows + 1 HTML page + 3 city rows + 1 error for notes.txt make 7 items.
        assertEquals(7, items.size(), items.toString());
        List<Map<String, Object>> rows = new ArrayList<>();
        List<String> cities = new ArrayList<>();
        for (EmittedItem item : items) {
          // Every row of people.csv keeps the file name as its id, while the cities rows get ids
          // with a "#" suffix.
          if (item.getId().equals("people.csv")) {
            rows.add(assertInstanceOf(Document.class, item).getFields());
          } else if (item.getId().equals("page.html")) {
            Map<String, Object> page = assertInstanceOf(Document.class, item).getFields();
            assertEquals("Sample page", page.get("title"));
            assertTrue(String.valueOf(page.get("body")).contains("Hello from the sample plug-in"), page.toString());
            // source_s appears on both the page and the rows, so the job adds it to every parsed
            // document.
            assertEquals("sample", page.get("source_s"));
          } else if (item.getId().startsWith("cities.csv#")) {
            cities.add(assertInstanceOf(Document.class, item).getId());
          } else {
            // Any item not matched above must be the error for notes.txt, which neither stage can
            // parse.
            assertEquals("notes.txt", item.getId());
            assertTrue(assertInstanceOf(Error.class, item).getError().contains("Could not find a parser stage"), item.toString());
          }
        }
        assertEquals(2, rows.size());
        // The city rows must arrive in this order.
        assertEquals(List.of("cities.csv#c1", "cities.csv#c2", "cities.csv#c3"), cities);
        assertEquals(List.of("Ann", "31", "sample"), List.of(rows.get(0).get("name"), rows.get(0).get("age"), rows.get(0).get("source_s")));
        assertEquals(List.of("Bob", "42"), List.of(rows.get(1).get("name"), rows.get(1).get("age")));
      } finally {
        // The SpringApplication admin MBean shuts the app down even when an assertion has failed,
        // so it does not outlive the test.
        ManagementFactory.getPlatformMBeanServer().invoke(
            new ObjectName("org.springframework.boot:type=Admin,name=SpringApplication"), "shutdown", null, null);
      }
    }
  }

  @Test
  void serverGetsTheReplyOfAPluginThatAnswersAtOnce() {
    // With directBestEffort, an item emitted while there is no subscriber is dropped instead of
    // buffered.
    Sinks.Many<ApiCall> requests = Sinks.many().multicast().directBestEffort();
    Sinks.Many<PluginCall> replies = Sinks.many().multicast().directBestEffort();
    // Every request is answered at once with a reply carrying the same request id. This only works
    // if the reply subscriber is already attached when the reply is emitted.
    requests.asFlux().subscribe(call -> replies.tryEmitNext(PluginCall.newBuilder().setRequestId(call.getRequestId())
        .setValidateConfigRes(ValidateConfigRes.getDefaultInstance()).build()));
    // The lambda maps every connector type to the same request sink.
    ServerPubSub server = new DefaultServerPubSub(new RuntimeContext(), Flux.never(), replies.asFlux(), type -> requests, null, null);
    // block returns the reply, or fails after 5 seconds if none has arrived.
    assertNotNull(server.validateConfig(VALIDATE_SAMPLE).block(Duration.ofSeconds(5)));
  }

  @Test
  void serverCallFailsWhenNoPluginTakesTheRequest() {
    // A new sink with no subscriber is returned for each type, and replies never arrive.
    ServerPubSub server = new DefaultServerPubSub(new RuntimeContext(), Flux.never(), Flux.never(),
        type -> Sinks.many().multicast().directBestEffort(), null, null);
    // A multicast sink with no subscriber cannot take the request. The resulting
    // Sinks.EmissionException comes out of block instead of a timeout.
    assertThrows(Sinks.EmissionException.class, () -> server.validateConfig(VALIDATE_SAMPLE).block(Duration.ofSeconds(5)));
  }

  private static Consumer<PluginCall> subscribe(PulsarClient client, String topic) throws Exception {
    // All consumers share the subscription name "test" and start from the earliest message on
    // their topic.
    return client.newConsumer(PulsarSupport.PLUGIN_CALL_SCHEMA).topic(topic).subscriptionName("test")
        .subscriptionInitialPosition(SubscriptionInitialPosition.Earliest).subscribe();
  }
}
