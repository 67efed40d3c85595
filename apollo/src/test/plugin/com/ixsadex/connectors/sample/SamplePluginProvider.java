/*
 * Supplies a connector plug-in whose fetcher ignores its config and emits a fixed set of in-memory
 * text files. get returns an anonymous ConnectorPlugin that names SampleConfig as its config type,
 * builds a SampleFetcher on each request, and offers neither a validation nor a security-filter
 * component. The fetcher keeps no state between start, fetch and stop, so each fetch emits the
 * same items.
 */
package com.ixsadex.connectors.sample;

import com.ixsadex.fusion.connector.plugin.api.cache.CacheManager;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.Fetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext.FetchContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext.StartContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext.StopContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Content;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginProvider;
import com.ixsadex.fusion.connector.plugin.api.resource.BlobResourceClient;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilterComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.schema.Model;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * The smallest connector plug-in (the pom zips it with plugin.json into target/plugins/sample.zip): its datasource is
 * four files, which it emits as content for the app to parse.
 */
public class SamplePluginProvider implements ConnectorPluginProvider {

  @Override
  public ConnectorPlugin get() {
    return new ConnectorPlugin() {
      @Override
      public Class<? extends ConnectorConfig> getConfigClass() {
        return SampleConfig.class;
      }

      @Override
      public Fetcher newFetcher(ConnectorConfig config, BlobResourceClient blobResourceClient, CacheManager<String> cacheManager) {
        return new SampleFetcher();
      }

      @Override
      public Optional<ValidationComponent> newValidationComponent(ConnectorConfig config) {
        // Optional.empty tells the app there is no validation step for this connector.
        return Optional.empty();
      }

      @Override
      public Optional<SecurityFilterComponent> newSecurityFilterComponent(ConnectorConfig config) {
        return Optional.empty();
      }
    };
  }

  /**
   * Declares no properties of its own, so a config of this type carries only what ConnectorConfig
   * defines.
   */
  public interface SampleConfig extends ConnectorConfig<SampleConfig.Properties> {
    interface Properties extends Model {
    }
  }

  static class SampleFetcher implements Fetcher {
    /**
     * Map.of gives an immutable map whose iteration order is unspecified, so fetch emits the files
     * in no fixed order.
     */
    private static final Map<String, String> FILES = Map.of(
        "people.csv", "name,age\nAnn,31\nBob,42\n",
        "cities.csv", "id,city,pop\nc1,Oslo,709000\nc2,Bergen,291000\nc3,Tromso,77000\n",
        "page.html", "<html><head><title>Sample page</title></head><body><p>Hello from the sample plug-in</p></body></html>",
        "notes.txt", "Plain notes");

    @Override
    public void start(StartContext context, Consumer<EmittedItem> emitter) {
    }

    @Override
    public void fetch(FetchContext context, Consumer<EmittedItem> emitter) {
      // Each file becomes one Content item named after the file, with source_s set to sample
      // merged into its fields; every call of the supplier opens a new stream over the text's
      // UTF-8 bytes.
      FILES.forEach((name, text) -> emitter.accept(Content.builder(name, () -> new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)))
          .fields(f -> f.merge(Map.of("source_s", "sample"))).build()));
    }

    @Override
    public StopResult stop(StopContext context) {
      // Reports the stop under the id of the connector config taken from the context.
      return new StopResult(context.getConnectorConfig().id());
    }
  }
}
