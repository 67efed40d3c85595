package com.ixsadex.connectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.connectors.client.pubsub.pulsar.PulsarNameContext;
import com.ixsadex.connectors.client.pubsub.pulsar.PulsarSupport;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.PluginCall;
import com.ixsadex.pulsar.PulsarServers;

import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;

import org.apache.pulsar.client.api.Consumer;
import org.apache.pulsar.client.api.Message;
import org.apache.pulsar.client.api.PulsarClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The connector app, with the shipped example-config.yaml pointed at the test's servers, loads the sample plug-in
 * (target/plugins/sample.zip, built from src/test/plugin by the pom) and tells the server over Pulsar that the
 * plug-in is available.
 */
@ExtendWith(PulsarServers.class)
@Timeout(value = 2, unit = TimeUnit.MINUTES)
class ConnectorPluginStandaloneAppTest {
  private static final Path PLUGINS = Paths.get("target", "plugins").toAbsolutePath();

  @Test
  void startsAndLoadsThePlugin() throws Exception {
    String notifications = PulsarSupport.createNotificationsTopicName(new PulsarNameContext("public", "default")).toString();
    try (PulsarClient client = PulsarClient.builder().serviceUrl(PulsarServers.serviceUrl()).build();
         Consumer<PluginCall> consumer = client.newConsumer(PulsarSupport.PLUGIN_CALL_SCHEMA).topic(notifications)
             .subscriptionName("test").subscribe()) {
      ConnectorPluginStandaloneApp.main(new String[] {"classpath:example-config.yaml", "--plugin.path=" + PLUGINS,
          "--proxy.url=" + PulsarServers.proxyUrl(), "--pulsar.service-url=" + PulsarServers.serviceUrl(),
          "--pulsar.admin-url=" + PulsarServers.adminUrl(), "--spring.application.admin.enabled=true"});
      try {
        Message<PluginCall> message = consumer.receive(30, TimeUnit.SECONDS);
        assertNotNull(message);
        assertEquals("sample", message.getValue().getConnectorType());
        assertTrue(message.getValue().getAvailability().getIsAvailable());
        assertEquals("1.0.0", message.getValue().getAvailability().getPluginInfo().getPluginVersion());
      } finally {
        ManagementFactory.getPlatformMBeanServer().invoke(
            new ObjectName("org.springframework.boot:type=Admin,name=SpringApplication"), "shutdown", null, null);
      }
    }
  }
}
