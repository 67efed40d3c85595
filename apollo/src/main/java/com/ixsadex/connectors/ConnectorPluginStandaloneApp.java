/*
 * Runs the connector plugin host as a non-web Spring Boot command-line application. main checks
 * the arguments, puts the bundled application.yaml ahead of the user's YAML file and starts the
 * context. When Spring hands this bean the context, setApplicationContext builds a
 * SimplePluginManager over the configured plugin directory, the ClientConnectorRegistry bean and a
 * blob resource client, then starts it. Blob calls go through a Feign client aimed at the proxy's
 * /api/blobs endpoint with basic auth from the proxy settings. Pulsar auto-configuration is
 * excluded; the Pulsar beans come from the imported RemotePulsarClientConfiguration.
 */
package com.ixsadex.connectors;

import com.ixsadex.connectors.client.ClientConnectorRegistry;
import com.ixsadex.connectors.client.PluginClientConfig;
import com.ixsadex.connectors.client.SimplePluginManager;
import com.ixsadex.connectors.client.core.FeignBlobsClient;
import com.ixsadex.connectors.client.feign.FeignBlobsClientDriver;
import com.ixsadex.connectors.client.resource.FeignBlobResourceClient;
import com.ixsadex.connectors.config.RemotePluginConfiguration;
import com.ixsadex.pulsar.config.PulsarAutoConfiguration;

import feign.Contract;
import feign.Feign;
import feign.auth.BasicAuthRequestInterceptor;
import feign.codec.Decoder;
import feign.codec.Encoder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.openfeign.FeignClientsConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Import;

@SpringBootApplication
@EnableAutoConfiguration(exclude = {
    PulsarAutoConfiguration.class})
@ComponentScan(basePackages = {"com.ixsadex.connectors"}, excludeFilters = {
    @ComponentScan.Filter(type = FilterType.ASPECTJ, pattern = "com.ixsadex.connectors.client.core.*")
})
@Import({RemotePluginConfiguration.class,
    RemotePulsarClientConfiguration.class,
    PluginClientConfig.class,
    FeignClientsConfiguration.class})
public class ConnectorPluginStandaloneApp implements ApplicationContextAware {

  private static final Logger logger = LoggerFactory.getLogger(ConnectorPluginStandaloneApp.class);

  // Constructor-injected settings for the proxy, Pulsar and plugins, read by the Feign bean and by
  // plugin manager startup.
  RemotePluginConfiguration remotePluginConfiguration;

  ConnectorPluginStandaloneApp(RemotePluginConfiguration remotePluginConfiguration) {
    this.remotePluginConfiguration = remotePluginConfiguration;
  }

  public static void main(String[] args) {
    System.out.println("For help use: 'java -jar connector-plugin-standalone.jar --help'");
    // validateArgs exits with usage text when there are no arguments, so args[0] exists below;
    // with args[0] = "config.yaml" Spring sees
    // --spring.config.location=classpath:/application.yaml,config.yaml, and values in the user
    // file win because later locations take precedence.
    validateArgs(args);
    // add yaml configuration input file to spring boot config
    args[0] = "--spring.config.location=classpath:/application.yaml," + args[0];

    // No embedded web server is started.
    new SpringApplicationBuilder(ConnectorPluginStandaloneApp.class)
        .web(WebApplicationType.NONE)
        .run(args);
  }

  public static void validateArgs(String[] args) {
    if (args.length == 0) {
      showUsage();
    }

    Arrays.stream(args).forEach(arg -> {
      // Matches by substring, so any argument containing --help, in any position, shows usage and
      // exits.
      if (arg.contains("--help")) {
        showUsage();
      }
    });
  }

  private static void showUsage() {
    System.out.println("USAGE: java -jar connector-plugin-standalone.jar [YAML_CONFIG_FILE] \n" +
        " YAML_CONFIG_FILE = Config yaml file.\n" +
        " e.g. java -jar connector-plugin-standalone.jar config.yaml");
    System.out.println("-------------------------------------");
    System.out.println("Example yaml config file:");
    System.out.println("-------------------------------------");
    System.out.println(fileToString("example-config.yaml"));
    System.out.println("-------------------------------------");
    System.out.println("\nYAML specification:");
    System.out.println("-------------------------------------");
    System.out.println(fileToString("META-INF/spring-configuration-metadata.json"));
    // Exit status 1 is used for both the help and the missing-argument paths.
    System.exit(1);
  }

  private static String fileToString(String fileName) {
    try (InputStream is = ConnectorPluginStandaloneApp.class
        .getClassLoader()
        .getResourceAsStream(fileName)) {
      // The assert only fires when assertions are enabled; otherwise a missing resource fails in
      // the InputStreamReader constructor and is wrapped in the RuntimeException below.
      assert is != null;
      // Lines are rejoined with \n, so original line endings and any final newline are dropped.
      return new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8)).lines()
          .collect(Collectors.joining("\n"));
    } catch (Exception ex) {
      throw new RuntimeException("error reading file " + fileName, ex);
    }
  }

  @Bean
  public FeignBlobsClientDriver feignBlobsClientDriver(final Decoder decoder,
                                                       final Encoder encoder,
                                                       final Contract contract) {
    // Builds the Feign proxy by hand from the context's encoder, decoder and contract. Requests
    // carry basic auth with the proxy user and password, and the target is the proxy URL with
    // /api/blobs appended.
    return Feign.builder()
        .encoder(encoder)
        .decoder(decoder)
        .contract(contract)
        .requestInterceptor(new BasicAuthRequestInterceptor(remotePluginConfiguration.getProxy().getUser(),
            remotePluginConfiguration.getProxy().getPassword()))
        .target(FeignBlobsClientDriver.class, remotePluginConfiguration.getProxy().getUrl() + "/api/blobs");
  }

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {

    // start plugin manager
    remotePluginConfiguration.getPluginTypeSuffix().ifPresent(s -> System.setProperty("plugin.type.suffix",
        s));
    // The suffix property above is set only when a suffix is configured, and before the plugin
    // manager is built.
    Path path = Paths.get(remotePluginConfiguration.getPluginPath());

    // Fetched from the context rather than injected; this is the bean defined by
    // feignBlobsClientDriver above.
    FeignBlobsClientDriver blobsClientDriver = applicationContext.getBean(FeignBlobsClientDriver.class);

    final SimplePluginManager pluginManager = new SimplePluginManager(
        path,
        applicationContext.getBean(ClientConnectorRegistry.class),
        new FeignBlobResourceClient(new FeignBlobsClient(blobsClientDriver)));
    // start() runs inside Spring's context-aware callback, so plugins start while the context is
    // still being initialised.
    pluginManager.start();
    logger.info("Started!");
  }
}
