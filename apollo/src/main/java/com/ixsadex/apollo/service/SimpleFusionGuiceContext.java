/*
 * Builds and runs a Governator lifecycle injector from a list of Guice modules. Its bootstrap
 * stage binds an Archaius configuration provider over `config` and installs `WhenReadyModule`.
 * `init()` must run before `start()`, `stop()` or `close()`, because those methods use
 * `lifecycleManager`, which only `init()` assigns; before that it is null. `close()` shuts the
 * lifecycle down first and then stops background loading in the configuration, including every
 * source nested in aggregated configurations.
 */
package com.ixsadex.apollo.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Binder;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.ixsadex.apollo.config.ApolloConfigurationFactory;
import com.netflix.config.AggregatedConfiguration;
import com.netflix.config.DynamicConfiguration;
import com.netflix.governator.configuration.ArchaiusConfigurationProvider;
import com.netflix.governator.guice.BootstrapBinder;
import com.netflix.governator.guice.BootstrapModule;
import com.netflix.governator.guice.LifecycleInjector;
import com.netflix.governator.lifecycle.LifecycleManager;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;

public class SimpleFusionGuiceContext implements Closeable {
    /**
     * Either the list given by the caller or `defaultModules()`; it is passed unchanged to the
     * injector builder in `init()`.
     */
    final List<? extends Module> modules;
    protected Injector injector;
    protected LifecycleManager lifecycleManager;

    public SimpleFusionGuiceContext(final List<? extends Module> modules) {
        this.modules = modules;
    }

    public SimpleFusionGuiceContext() {
        this.modules = defaultModules();
    }

    /**
     * Field initializers run before either constructor body, so `config` already exists when
     * `getBootstrapModule()` or `getConfiguration()` reads it.
     */
    protected AbstractConfiguration config = new ApolloConfigurationFactory().createConfiguration();

    /**
     * `asEagerSingleton` makes Guice create these components while the injector is built, not on
     * first use. `ObjectMapper` is bound to a single instance made here, so every injection point
     * shares it.
     */
    public static List< ? extends Module> defaultModules() {
        List<Module> list = new ArrayList<>();
        list.add(new Module() {
            @Override
            public void configure(final Binder binder) {
                binder.bind(ZooKeeperConfigurationComponent.class).asEagerSingleton();
                binder.bind(CuratorComponent.class).asEagerSingleton();
                binder.bind(ObjectMapper.class).toInstance(ObjectMapperFactory.create());
                binder.bind(ConfigurationComponent.class).asEagerSingleton();
            }
        });

        return list;
    }

    /**
     * Wraps `config` in an Archaius provider, so Governator resolves configuration values from the
     * same object that `getConfiguration()` returns and `close()` later stops.
     */
    protected BootstrapModule getBootstrapModule() {
        final ArchaiusConfigurationProvider provider = ArchaiusConfigurationProvider
                .builder()
                .withConfigurationManager(config)
                .build();


        return new BootstrapModule() {
            @Override
            public void configure(final BootstrapBinder binder) {
                binder.bindConfigurationProvider().toInstance(provider);
                binder.install(new WhenReadyModule());
            }
        };
    }
    /**
     * `lifecycleManager` is taken from the same `LifecycleInjector` that creates the injector, so
     * `start()` and `close()` act on the objects this injector built.
     */
    public Injector init() {
        final LifecycleInjector li =
                LifecycleInjector.builder()
                        .withBootstrapModule(getBootstrapModule()).withModules(modules)
                        .build();

        lifecycleManager = li.getLifecycleManager();
        injector = li.createInjector();

        return injector;
    }

    public void start() throws Exception {
        lifecycleManager.start();
    }

    public void stop() {
        close();
    }

    /**
     * The lifecycle is closed while configuration sources are still loading; only after that are
     * their pollers stopped.
     */
    public void close() {
        lifecycleManager.close();
        stopConfiguration(config);

    }

    /**
     * The two `instanceof` checks are independent, so an object of both kinds is stopped and also
     * recursed into. Aggregates are walked to any depth. Any other configuration type is left
     * alone.
     */
    private void stopConfiguration(final Configuration config) {
        if(config instanceof DynamicConfiguration) {
            ((DynamicConfiguration) config).stopLoading();
        }
        if(config instanceof AggregatedConfiguration) {
            for (AbstractConfiguration configuration : ((AggregatedConfiguration) config).getConfigurations()) {
                stopConfiguration(configuration);
            }
        }
    }

    public AbstractConfiguration getConfiguration() {
        return config;
    }
}
