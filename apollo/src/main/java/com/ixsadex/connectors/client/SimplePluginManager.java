/*
 * Loads connector plugins from plugin zips and hands each resulting Connector to the registry.
 * start takes the zips of a directory, sorted by path, or the single path given, and calls load
 * for each. load unpacks a zip into a new temporary directory, builds a class loader over that
 * directory and every jar inside it, reads the plugin config through that loader and instantiates
 * the provider class the config names. The class loader goes to the Connector on success, and it
 * is closed when the config is missing or the provider cannot be created.
 */
package com.ixsadex.connectors.client;

import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.plugin.PluginConfigReader;
import com.ixsadex.connectors.plugin.api.Connector;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginProvider;
import com.ixsadex.fusion.connector.plugin.api.resource.BlobResourceClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads connector plugins from plugin zips and registers them. A plugin zip holds the plugin's
 * descriptor (plugin.json, whose connectorClass names the ConnectorPluginProvider) and its jars.
 * The path is a plugin zip or a directory of them.
 */
public class SimplePluginManager {

  private static final Logger logger = LoggerFactory.getLogger(SimplePluginManager.class);

  public static final String SDK_VERSION_KEY = "sdkVersion";

  private final Path path;
  private final ConnectorRegistry<Connector> registry;
  private final BlobResourceClient blobResourceClient;

  public SimplePluginManager(Path path, ConnectorRegistry<Connector> registry, BlobResourceClient blobResourceClient) {
    this.path = path;
    this.registry = registry;
    this.blobResourceClient = blobResourceClient;
  }

  public void start() {
    try {
      List<Path> zips;
      if (Files.isDirectory(path)) {
        try (Stream<Path> files = Files.list(path)) {
          // Only files ending in .zip are taken, and sorting fixes the load and registration
          // order, so a.zip is loaded before b.zip.
          zips = files.filter(p -> p.toString().endsWith(".zip")).sorted().collect(Collectors.toList());
        }
      } else {
        // A path that is not a directory, including one that does not exist, is treated as a
        // single zip; a missing file fails in unzip and is wrapped by the catch below.
        zips = List.of(path);
      }
      for (Path zip : zips) {
        // Registration stops at the first plugin that fails to load, and the plugins registered
        // before it stay registered; an IllegalStateException from load passes through unwrapped.
        registry.register(load(zip));
      }
    } catch (IOException e) {
      throw new UncheckedIOException("Error loading plugins from " + path, e);
    }
  }

  Connector load(Path zip) throws IOException {
    logger.info("Loading plugin {}", zip);
    Path dir = unzip(zip);
    List<URL> urls = new ArrayList<>();
    // The unpacked directory itself is on the class path, so files at the zip's root are visible
    // as resources to the loader.
    urls.add(toUrl(dir));
    try (Stream<Path> files = Files.walk(dir)) {
      for (Path jar : files.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList())) {
        urls.add(toUrl(jar));
      }
    }
    // The parent is this class's loader, and URLClassLoader asks its parent first, so API classes
    // such as ConnectorPluginProvider resolve to the host's copies, which the cast below needs.
    URLClassLoader classLoader = new URLClassLoader(urls.toArray(new URL[0]), getClass().getClassLoader());
    ConnectorConfig config = (ConnectorConfig) PluginConfigReader.getPluginConfig(classLoader);
    if (config == null) {
      classLoader.close();
      throw new IllegalStateException("Plugin " + zip + " has no " + PluginConfigReader.PLUGIN_CONFIG_FILE);
    }
    try {
      // The named class must have a public no-argument constructor, or a NoSuchMethodException is
      // raised and reported below.
      ConnectorPluginProvider provider = classLoader.loadClass(config.getConnectorClass())
          .asSubclass(ConnectorPluginProvider.class).getConstructor().newInstance();
      // The SDK version is looked up in the config's build info under the sdkVersion key.
      return new Connector(provider.get(), config.getName(), config.getBuildInfo().get(SDK_VERSION_KEY),
          config.getVersion(), config, blobResourceClient, classLoader);
    } catch (ReflectiveOperationException e) {
      classLoader.close();
      throw new IllegalStateException("Cannot create the plugin " + config.getConnectorClass() + " of " + zip, e);
    } catch (RuntimeException e) {
      classLoader.close();
      throw e;
    }
  }

  private static Path unzip(Path zip) throws IOException {
    // Each call unpacks into a new directory with the plugin- prefix, so loading the same zip
    // twice gives separate copies.
    Path dir = Files.createTempDirectory("plugin-");
    try (InputStream in = Files.newInputStream(zip); ZipInputStream zin = new ZipInputStream(in)) {
      for (ZipEntry entry; (entry = zin.getNextEntry()) != null; ) {
        // Normalizing before the startsWith check rejects an entry name such as ../x.jar that
        // would resolve outside dir.
        Path target = dir.resolve(entry.getName()).normalize();
        if (!target.startsWith(dir)) {
          throw new IOException("Entry " + entry.getName() + " of " + zip + " lies outside the plugin folder");
        }
        if (entry.isDirectory()) {
          Files.createDirectories(target);
        } else {
          // A zip need not contain directory entries, so the parent directories are created before
          // each file is written.
          Files.createDirectories(target.getParent());
          // Copying reads only the current entry's bytes, because ZipInputStream signals end of
          // stream at the end of each entry.
          Files.copy(zin, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
    return dir;
  }

  private static URL toUrl(Path p) throws MalformedURLException {
    return p.toUri().toURL();
  }
}
