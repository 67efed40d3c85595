/*
 * Runs the Pulsar producer, consumer and admin examples through their main methods against the
 * servers that PulsarServers starts, and checks what they did by reading their Logback output.
 * settings passes the server addresses to them as system properties before any test runs, and
 * clearSettings removes those properties when the class is done. Each example test attaches an
 * in-memory ListAppender to that example's logger and compares its formatted messages. The last
 * test sends a Context with a null value through the Pulsar ObjectMapper and back with Jackson.
 */
package com.ixsadex.pulsar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.impl.DefaultContext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.ExtendWith;
import org.slf4j.LoggerFactory;

/** The Pulsar examples against Pulsar standalone, with their JWT from the proxy stand-in; what they did shows in their logs. */
@ExtendWith(PulsarServers.class)
@Timeout(value = 2, unit = TimeUnit.MINUTES)
class PulsarExamplesTest {

  @BeforeAll
  static void settings() {
    // The addresses come from PulsarServers, whose beforeAll callback JUnit runs before this
    // method, so the ports are already chosen when these are read.
    System.setProperty("pulsar.serviceUrl", PulsarServers.serviceUrl());
    System.setProperty("pulsar.adminUrl", PulsarServers.adminUrl());
    System.setProperty("proxy.url", PulsarServers.proxyUrl());
  }

  @AfterAll
  static void clearSettings() {
    // System properties are JVM-wide, so they are cleared to keep them from reaching later test
    // classes in the same run.
    System.clearProperty("pulsar.serviceUrl");
    System.clearProperty("pulsar.adminUrl");
    System.clearProperty("proxy.url");
  }

  @Test
  void producersMessagesReachTheConsumer() throws Exception {
    // The producer's main returns before the consumer is attached and started, and the appender is
    // added before the thread starts so the consumer's first log line is caught.
    PulsarProducerExample.main(new String[0]);
    ListAppender<ILoggingEvent> log = log(PulsarConsumerExample.class);
    // the consumer receives for a minute; the test stops watching once the last message is in
    Thread consumer = new Thread(() -> {
      try {
        PulsarConsumerExample.main(new String[0]);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }, "consumer-example");
    // Daemon, so a consumer still receiving when the test ends does not keep the JVM alive.
    consumer.setDaemon(true);
    consumer.start();
    // Polls every 200 ms for up to 30 s and stops early once message 199 is logged; if the
    // deadline passes first, the asserts below fail with the captured lines as their message.
    long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(30);
    while (!messages(log).contains("Received message: hello-pulsar-199") && System.currentTimeMillis() < deadline) {
      Thread.sleep(200);
    }
    // List.contains matches whole lines, so "Received message: hello-pulsar-1" is not satisfied by
    // the line for hello-pulsar-199.
    assertTrue(messages(log).contains("Received message: hello-pulsar-1"), messages(log).toString());
    assertTrue(messages(log).contains("Received message: hello-pulsar-199"), messages(log).toString());
  }

  @Test
  void adminListsTenants() throws Exception {
    // main runs on this thread, so the appender must be attached before the call to see its
    // output.
    ListAppender<ILoggingEvent> log = log(PulsarAdminClientExample.class);
    PulsarAdminClientExample.main(new String[0]);
    // Passes only if one logged line is exactly "public".
    assertTrue(messages(log).contains("public"), messages(log).toString());
  }

  @Test
  void contextWithANullValueGoesThroughThePulsarMapper() throws Exception {
    // The expected map holds only count, so after the write and the read the null-valued note must
    // not appear in the flattened context.
    Context context = DefaultContext.newContext().set("count", 3L).set("note", null);
    ObjectMapper mapper = PipelinePulsarUtils.pulsarObjectMapper();
    assertEquals(Map.of("count", 3L), mapper.readValue(mapper.writeValueAsString(context), Context.class).flatten());
  }

  /**
   * The cast to the Logback Logger requires Logback to be the SLF4J binding; the appender must be
   * started or it drops events.
   */
  private static ListAppender<ILoggingEvent> log(Class<?> example) {
    ListAppender<ILoggingEvent> appender = new ListAppender<>();
    appender.start();
    ((Logger) LoggerFactory.getLogger(example)).addAppender(appender);
    return appender;
  }

  private static List<String> messages(ListAppender<ILoggingEvent> appender) {
    // AppenderBase appends while holding the appender's own monitor, so locking it here gives a
    // consistent copy while the consumer thread is still logging.
    synchronized (appender) {
      return appender.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
    }
  }
}
