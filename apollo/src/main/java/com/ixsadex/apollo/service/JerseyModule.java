package com.ixsadex.apollo.service;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.jersey2.InstrumentedResourceMethodApplicationListener;
import com.google.inject.Injector;
import com.google.inject.name.Names;
import com.google.inject.servlet.ServletModule;
import com.ixsadex.apollo.common.blobs.BlobFilterParams;
import com.ixsadex.apollo.common.blobs.BlobFiltersProvider;
import com.ixsadex.apollo.common.blobs.BlobMetadata;
import com.ixsadex.apollo.common.blobs.BlobMetadataProvider;
import com.ixsadex.apollo.component.crud.CrudHelper;
import com.ixsadex.apollo.component.crud.CrudHelperFactory;
import com.ixsadex.apollo.component.crud.OrchestratorCreateStrategy;
import com.ixsadex.apollo.component.crud.OrchestratorCreateStrategyFactory;
import com.ixsadex.apollo.component.crud.OrchestratorDeleteStrategy;
import com.ixsadex.apollo.component.crud.OrchestratorDeleteStrategyFactory;
import com.ixsadex.apollo.component.crud.OrchestratorUpdateStrategy;
import com.ixsadex.apollo.component.crud.OrchestratorUpdateStrategyFactory;
import com.ixsadex.apollo.license.LicenseCheckFilter;
import com.ixsadex.apollo.rest.ObjectTypesWithIds;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.rest.RequestParamsFactory;
import com.ixsadex.apollo.rest.providers.JsonFeature;
import com.ixsadex.apollo.rest.providers.ObjectTypesWithIdsProvider;
import com.ixsadex.apollo.rest.security.AuthorizationContextProvider;
import com.ixsadex.apollo.rest.security.LegacyAuthorizationContextProvider;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.service.stateful.StatefulInterceptionService;
import com.netflix.config.ConfigurationManager;

import java.util.Set;
import java.util.function.Supplier;

import javax.inject.Singleton;

import org.glassfish.hk2.api.InterceptionService;
import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.api.ServiceLocatorFactory;
import org.glassfish.hk2.api.ServiceLocatorListener;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.jvnet.hk2.guice.bridge.api.GuiceBridge;
import org.jvnet.hk2.guice.bridge.api.GuiceIntoHK2Bridge;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JerseyModule extends ServletModule {

  private static final Logger logger = LoggerFactory.getLogger(JerseyModule.class);

  private final ResourceConfig config;
  /**
   * Held as a Supplier and resolved only inside locatorAdded, so the injector may be created after
   * this module is configured. A null supplier skips the bridge entirely.
   */
  private final Supplier<Injector> injector;
  private String contextPath;
  private final MetricRegistry registry;

  public JerseyModule(ResourceConfig resourceConfig, String contextPath, MetricRegistry registry, Supplier<Injector> injector) {
    this.contextPath = contextPath;
    this.registry = registry;
    this.injector = injector;
    this.config = resourceConfig;
  }

  @Override
  protected void configureServlets() {

    //  Defines a binding so the context path can be injected where needed
    bind(String.class).annotatedWith(Names.named("contextPath")).toInstance(contextPath);

    if (injector != null) {
      // Bridges the Guice injector into HK2 (used by Jersey 2) for every new service locator
      ServiceLocatorFactory.getInstance().addListener(new ServiceLocatorListener() {
        public void initialize(Set<ServiceLocator> initialLocators) {
        }

        public void locatorAdded(ServiceLocator serviceLocator) {
          // Initialising the bridge must come first, because it installs the GuiceIntoHK2Bridge
          // service that the next line looks up.
          GuiceBridge.getGuiceBridge().initializeGuiceBridge(serviceLocator);
          GuiceIntoHK2Bridge guiceBridge = serviceLocator.getService(GuiceIntoHK2Bridge.class);
          // get() is called once for each new locator, so the supplier must return a built
          // injector by the time Jersey creates its locator.
          guiceBridge.bridgeGuiceInjector(injector.get());
        }

        public void locatorDestroyed(ServiceLocator destroyed) {
        }
      });
    }

    // Registering features
    config.register(JsonFeature.class);
    config.register(MultiPartFeature.class);

    config.register(new AbstractBinder() {
      @Override
      protected void configure() {
        // Only the exact string true selects the legacy provider. Any other value, or a missing
        // key, uses AuthorizationContextProvider.
        final String authorizationLegacyMode = ConfigurationManager.getConfigInstance().getString("com.ixsadex.apollo.authorization.legacy");
        // Each bindFactory makes HK2 produce the target type through the named factory whenever a
        // resource asks for it.
        bindFactory(RequestParamsFactory.class).to(RequestParams.class);
        if ("true".equals(authorizationLegacyMode)) {
          bindFactory(LegacyAuthorizationContextProvider.class).to(AuthorizationContext.class);
        } else {
          bindFactory(AuthorizationContextProvider.class).to(AuthorizationContext.class);
        }
        bindFactory(ObjectTypesWithIdsProvider.class).to(ObjectTypesWithIds.class);
        bindFactory(BlobMetadataProvider.class).to(BlobMetadata.class);
        bindFactory(BlobFiltersProvider.class).to(BlobFilterParams.class);

        // Bound as an HK2 singleton, so one StatefulInterceptionService instance serves as the
        // locator's InterceptionService.
        bind(StatefulInterceptionService.class).to(InterceptionService.class).in(Singleton.class);
        bindFactory(OrchestratorCreateStrategyFactory.class).to(OrchestratorCreateStrategy.class);
        bindFactory(OrchestratorUpdateStrategyFactory.class).to(OrchestratorUpdateStrategy.class);
        bindFactory(OrchestratorDeleteStrategyFactory.class).to(OrchestratorDeleteStrategy.class);
        bindFactory(CrudHelperFactory.class).to(CrudHelper.class);
      }
    });

    // Register license check filter
    config.register(LicenseCheckFilter.class);
    // Register a InstrumentedResourceMethodApplicationListener so that every method is instrumented in Jersey
    config.register(new InstrumentedResourceMethodApplicationListener(registry));
    // Registering the Jersey servlet
    ServletContainer servletContainer = new ServletContainer(config);

    serve("/v1", "/v1/*").with(servletContainer);
    logger.info("Registered application's Jersey servlet");
  }

}
