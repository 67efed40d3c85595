/*
 * Bootstraps a connector plugin into the client runtime. newConnectorRegistry starts a non-web
 * Spring context from the Pulsar and plugin client configuration and returns its
 * ClientConnectorRegistry bean. newConnector wraps a plugin, given directly or through a provider
 * class, in a Connector. registerConnector chains the two and registers the result.
 */
package com.ixsadex.connectors.client;

import com.ixsadex.connectors.client.pubsub.pulsar.PulsarClientConfiguration;
import com.ixsadex.connectors.client.pubsub.pulsar.PulsarConfiguration;
import com.ixsadex.connectors.plugin.PluginConfigReader;
import com.ixsadex.connectors.plugin.api.Connector;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginProvider;
import com.ixsadex.fusion.connector.plugin.api.resource.BlobResource;
import com.ixsadex.fusion.connector.plugin.api.resource.BlobResourceClient;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Optional;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

public class PluginRunner {

    /**
     * The registry comes from a fresh Spring context started on every call, and exactly one
     * connector is registered into it.
     */
    public static void registerConnector(final ConnectorPlugin plugin,
                                         final String pluginId,
                                         final String sdkVersion,
                                         final String pluginVersion) {
        ConnectorRegistry<Connector> connectorRegistry = newConnectorRegistry();
        Connector connector = newConnector(plugin, pluginId, sdkVersion, pluginVersion);
        connectorRegistry.register(connector);
    }

    /**
     * Plugin configuration is found through PluginRunner's class loader, while the Connector gets
     * the calling thread's context class loader; blob access goes to the stub client below.
     */
    public static Connector newConnector(final ConnectorPlugin plugin, final String pluginId, final String sdkVersion, final String pluginVersion) {
        return new Connector(
                plugin,
                pluginId,
                sdkVersion,
                pluginVersion,
                PluginConfigReader.getPluginConfig(PluginRunner.class.getClassLoader()),
                new MockFeignBlobResourceClient(),
                Thread.currentThread().getContextClassLoader()
        );
    }

    /**
     * The provider class needs an accessible no-argument constructor, and the plugin is whatever
     * its get() returns. Reflection failures, including an exception thrown by the constructor,
     * are rethrown unchecked.
     */
    public static Connector newConnector(final Class<? extends ConnectorPluginProvider> klass, final String pluginId, final String sdkVersion, final String pluginVersion) {
        try {
            ConnectorPlugin plugin = klass.getConstructor().newInstance().get();
            return newConnector(plugin, pluginId, sdkVersion, pluginVersion);
        } catch (InstantiationException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only the three listed configuration classes seed the context; their imports bring in the
     * rest.
     */
    public static ConnectorRegistry<Connector> newConnectorRegistry() {
        ConfigurableApplicationContext ctx = new SpringApplicationBuilder()
                .sources(PulsarConfiguration.class, PulsarClientConfiguration.class, PluginClientConfig.class)
                .web(WebApplicationType.NONE)
                .build()
                .run();

        ConnectorRegistry<Connector> connectorRegistry = ctx.getBean(ClientConnectorRegistry.class);
        return connectorRegistry;
    }

    /**
     * Blob client with no resources: lookups by id and input streams are always empty, and
     * getByType returns null rather than an empty list.
     */
    public static class MockFeignBlobResourceClient implements BlobResourceClient {
        @Override
        public List<BlobResource> getByType(String type) {
            return null;
        }

        @Override
        public Optional<BlobResource> getById(String id) {
            return Optional.empty();
        }

        @Override
        public Optional<InputStream> getInputStream(String id) {
            return Optional.empty();
        }
    }
}
