package com.ixsadex.apollo.service;

import com.google.inject.Injector;
import com.google.inject.servlet.GuiceFilter;
import com.ixsadex.apollo.common.CloseableRegistry;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.config.ApolloConfigurationFactory;
import com.ixsadex.apollo.config.ConfigurationConstants;
import com.ixsadex.apollo.rest.CharsetResponseFilter;
import com.ixsadex.apollo.service.metrics.CodaHaleMetricsModule;
import com.netflix.config.ConfigurationManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.DispatcherType;

import org.apache.commons.configuration.AbstractConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the REST service: the configuration from the properties file named as the argument, the injector with the
 * service's modules, and its Jersey application at /v1 in an embedded Jetty behind the GuiceFilter. The modules
 * annotated with @AutoBindSingleton (DefaultModule, LinkModule, OrchestratorModule) come in through the classpath
 * scan and the WhenReadyModule through the factory's bootstrap module; BaseService registers the resources in
 * service discovery once they are ready. Stops on Ctrl-C.
 */
public class ApolloServer {
  private static final Logger log = LoggerFactory.getLogger(ApolloServer.class);

  public static void main(String[] args) throws Exception {
    if (args.length != 1) {
      System.err.println("Usage: ApolloServer <properties file>");
      System.exit(1);
    }
    Path file = Paths.get(args[0]).toAbsolutePath();
    if (System.getProperty(ConfigurationConstants.FUSION_HOME_KEY) == null) {
      System.setProperty(ConfigurationConstants.FUSION_HOME_KEY, file.getParent().getParent().toString());
    }
    System.setProperty("apollo.conf.dir", file.getParent().toString());
    AbstractConfiguration config = new ApolloConfigurationFactory().createConfiguration(
        ApolloConfigurationFactory.DEFAULT_CONF_DIR, file.getFileName().toString().replaceFirst("\\.properties$", ""));
    ConfigurationManager.install(config);

    CodaHaleMetricsModule metrics = new CodaHaleMetricsModule();
    AtomicReference<Injector> injector = new AtomicReference<>();
    ResourceConfig application = new ResourceConfig()
        .packages("com.ixsadex.apollo.resources", "com.ixsadex.apollo.rest")
        .register(CharsetResponseFilter.class);
    FusionFactory.FusionSystem system = new DefaultFusionFactory().createSystem(config, Arrays.asList(metrics,
        new ConfigurationModule(), new HistoryModule(), new JerseyModule(application, "", metrics.getRegistry(), injector::get)));
    injector.set(system.getInjector());
    system.getLifecycleManager().start();

    ConfigurationComponent settings = system.getInjector().getInstance(ConfigurationComponent.class);
    Server jetty = new Server(new InetSocketAddress(settings.getBindAddress(), settings.getAppPort()));
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
    context.addFilter(new FilterHolder(system.getInjector().getInstance(GuiceFilter.class)), "/*", EnumSet.of(DispatcherType.REQUEST));
    context.addServlet(DefaultServlet.class, "/");
    jetty.setHandler(context);
    // closed before the clients the components registered earlier
    CloseableRegistry.register(() -> {
      try {
        jetty.stop();
      } catch (Exception e) {
        throw new IOException("Could not stop Jetty", e);
      } finally {
        system.getLifecycleManager().close();
      }
    });
    jetty.start();
    log.info("Serving the REST API at http://{}:{}/v1", settings.getAppHostname(), settings.getAppPort());
    jetty.join();
  }
}
