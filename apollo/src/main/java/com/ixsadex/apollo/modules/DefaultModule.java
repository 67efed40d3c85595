/*
 * Wires the core services of the application for Guice, and Governator's auto-binding picks the
 * module up. configure maps service interfaces to their default implementations. It also creates
 * one shared message bus and two item stores, one for groups and one for apps, each rooted at its
 * own store path. The provider methods build the crypto objects in dependency order: a key ring
 * from the ZooKeeper key store, then a string encryptor and a string decryptor for the configured
 * key, and an authorization processor that reads request headers against that key ring. keyId and
 * keyPassword read the key settings from configuration, so all of them use the same key.
 */
package com.ixsadex.apollo.modules;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.common.models.external.ExternalIntegrationComponent;
import com.ixsadex.apollo.common.models.FusionApp;
import com.ixsadex.apollo.common.models.ObjectGroup;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.ClientFactory;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.DefaultExternalIntegrationComponent;
import com.ixsadex.apollo.component.DefaultExecutorComponent;
import com.ixsadex.apollo.component.DefaultInterProcessLockFactory;
import com.ixsadex.apollo.component.DefaultSolrSchemaLoader;
import com.ixsadex.apollo.component.ExecutorComponent;
import com.ixsadex.apollo.component.FusionClientProvider;
import com.ixsadex.apollo.component.InterProcessLockFactory;
import com.ixsadex.apollo.component.SolrSchemaLoader;
import com.ixsadex.apollo.message.DefaultMessageBus;
import com.ixsadex.apollo.message.MessageBus;
import com.ixsadex.apollo.pipeline.schema.DefaultSchemaProcessorFactory;
import com.ixsadex.apollo.pipeline.schema.SchemaProcessorFactory;
import com.ixsadex.apollo.rest.security.AuthorizationProcessor;
import com.ixsadex.apollo.rest.security.LegacyAuthorizationContextProvider;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;
import com.ixsadex.apollo.service.DefaultServiceInstanceFactory;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.ixsadex.apollo.store.ItemReadWriteStoreProvider;
import com.ixsadex.cloud.security.crypto.KeyRingProvider;
import com.ixsadex.cloud.security.crypto.KeyStoreProvider;
import com.netflix.governator.annotations.AutoBindSingleton;

import javax.inject.Singleton;

@AutoBindSingleton
public class DefaultModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(ClientFactory.class).to(ClientComponent.class);
        bind(FusionClient.class).toProvider(FusionClientProvider.class);
        bind(ServiceInstanceFactory.class).to(DefaultServiceInstanceFactory.class);
        // The EventBus is created once, when the module is configured, so every injection of
        // MessageBus gets this same bus and its subscribers.
        bind(MessageBus.class).toInstance(new DefaultMessageBus(new EventBus()));

        // asEagerSingleton builds the executor component when the injector starts, not on first
        // use.
        bind(ExecutorComponent.class).to(DefaultExecutorComponent.class).asEagerSingleton();
        bind(SchemaProcessorFactory.class).to(DefaultSchemaProcessorFactory.class).in(Scopes.SINGLETON);
        // The anonymous TypeLiteral subclass keeps the generic argument, so
        // ItemReadWriteStore<ObjectGroup> and ItemReadWriteStore<FusionApp> are bound separately;
        // each provider instance is tied to its own class and path.
        bind(new TypeLiteral<ItemReadWriteStore<ObjectGroup>>() {
        }).toProvider(new ItemReadWriteStoreProvider(ObjectGroup.class, "/core/groups"));

        bind(new TypeLiteral<ItemReadWriteStore<FusionApp>>() {
        }).toProvider(new ItemReadWriteStoreProvider(FusionApp.class, "/core/apps"));
        // No scope is given for these three bindings here, so Guice builds a new instance for each
        // injection unless the implementing class declares a scope.
        bind(InterProcessLockFactory.class).to(DefaultInterProcessLockFactory.class);
        bind(ExternalIntegrationComponent.class).to(DefaultExternalIntegrationComponent.class);
        bind(SolrSchemaLoader.class).to(DefaultSolrSchemaLoader.class);

    }

    // the default crypto key in ZooKeeper's key store, set up as the Spring services' CryptoConfiguration does
    @Provides @Singleton
    KeyRingProvider keyRingProvider(CuratorComponent curator, ObjectMapper mapper, ConfigurationComponent config) throws Exception {
        // KeyStoreProvider loads the key store through the Curator client with the injected
        // ObjectMapper, and KeyRingProvider wraps it with the configured key id and password; any
        // failure is thrown from here and stops the injection.
        return new KeyRingProvider(new KeyStoreProvider(curator.get(), mapper).get(), curator.get(), keyId(config), keyPassword(config));
    }

    @Provides @Singleton
    StringEncryptor stringEncryptor(KeyRingProvider keyRingProvider, ConfigurationComponent config) {
        // Depends on the singleton KeyRingProvider above, so the encryptor and decryptor are built
        // from the same key ring and key settings.
        return keyRingProvider.get().newEncryptorForKey(keyId(config), keyPassword(config));
    }

    @Provides @Singleton
    StringDecryptor stringDecryptor(KeyRingProvider keyRingProvider, ConfigurationComponent config) {
        return keyRingProvider.get().newDecryptorForKey(keyId(config), keyPassword(config));
    }

    @Provides
    AuthorizationProcessor authorizationProcessor(KeyRingProvider keyRingProvider) {
        // Not a singleton, so each injection gets a new lambda; each call builds an authorization
        // context from the given headers using the shared key ring.
        return headers -> LegacyAuthorizationContextProvider.buildAuthorizationContext(keyRingProvider, headers);
    }

    private static String keyId(ConfigurationComponent config) {
        // The key id falls back to "default" when the configuration has no value for it.
        return config.getString("security.crypto.default.key-id", "default");
    }

    private static String keyPassword(ConfigurationComponent config) {
        // The password is read from configuration and falls back to a built-in default when the
        // setting is missing.
        return config.getString("security.crypto.default.key-password", "CHANGE_ME_KEY_PASSWORD");
    }
}
