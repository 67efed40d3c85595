/*
 * Spring configuration that imports the Pulsar, runtime, parser, registry and Hazelcast beans and
 * exposes one bean: a factory that turns a client message handler into a ClientPubSubDispatcher.
 * The factory picks the broadcast and request fluxes by the handler's plugin type. The
 * notification sink, reply sink and fetch providers are taken from PulsarClientSupport without a
 * type, and all of them are bundled into a DefaultClientPubSub.
 */
package com.ixsadex.connectors.client;

import com.ixsadex.connectors.client.pubsub.core.ClientPubSubDispatcher;
import com.ixsadex.connectors.client.pubsub.core.DefaultClientPubSub;
import com.ixsadex.connectors.client.pubsub.pulsar.PulsarClientSupport;
import com.ixsadex.connectors.client.pubsub.pulsar.PulsarConfiguration;
import com.ixsadex.connectors.plugin.RuntimeContext;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos;

import java.util.function.Function;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;
import reactor.core.scheduler.Schedulers;

@Import({
        PulsarConfiguration.class,
        RuntimeContext.class,
        ParserConfig.class,
        ClientConnectorRegistry.class,
        PulsarClientSupport.class,
        HazelcastConfig.class
})
public class PluginClientConfig {

    @Bean
    public Function<ClientMessageHandler, ClientPubSubDispatcher> newPulsarPubSubDispatcherFactory(
            RuntimeContext runtimeContext,
            PulsarClientSupport pulsarClientSupport
    ) {
        return clientMessageDispatcher -> {
            // The plugin type decides which broadcast and request fluxes feed this dispatcher.
            String type = clientMessageDispatcher.getPluginInfo().getType();
            Flux<PluginProtos.ApiCall> broadcasts = pulsarClientSupport.getBroadcasts(type);
            Flux<PluginProtos.ApiCall> requests = pulsarClientSupport.getRequests(type);
            Sinks.Many<PluginProtos.PluginCall> notificationSink = pulsarClientSupport.getNotificationSink();
            Sinks.Many<PluginProtos.PluginCall> replySink = pulsarClientSupport.getReplySink();
            Function<String, Flux<PluginProtos.ApiCall>> fetchInputProvider = pulsarClientSupport.getFetchInputProvider();
            Function<String, Sinks.Many<PluginProtos.PluginCall>> fetchOutputSinkProvider = pulsarClientSupport.getFetchOutputSinkProvider();
            // Each call to the factory builds a new dispatcher with its own bounded elastic
            // scheduler, capped at 20 threads and 20 queued tasks, with thread names prefixed
            // "client".
            return new ClientPubSubDispatcher(
                    clientMessageDispatcher,
                    new DefaultClientPubSub(
                            broadcasts,
                            requests,
                            notificationSink,
                            replySink,
                            fetchInputProvider,
                            fetchOutputSinkProvider
                    ),
                    runtimeContext,
                    Schedulers.newBoundedElastic(20, 20, "client")
            );
        };
    }

}
