/*
 * Feeds configuration properties from the children of one ZooKeeper node to the listeners of a
 * watched configuration source. Each child's name is the key, and its trimmed UTF-8 data is the
 * value. A Curator PathChildrenCache mirrors the children. start attaches the event listener and
 * then builds the initial cache. Each added, updated or removed child becomes a one-property
 * incremental update that is passed to every registered listener. getCurrentData reads the cache's
 * snapshot, and close stops the cache.
 */
package com.ixsadex.apollo.component;

import com.netflix.config.WatchedConfigurationSource;
import com.netflix.config.WatchedUpdateListener;
import com.netflix.config.WatchedUpdateResult;

import java.io.Closeable;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.utils.ZKPaths;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration properties kept in ZooKeeper, one child node of the config root per property (node name = key,
 * data = UTF-8 value). Changes to the nodes are passed to the listeners as they happen.
 */
public class ZooKeeperConfigurationSource implements WatchedConfigurationSource, Closeable {
  private static final Logger log = LoggerFactory.getLogger(ZooKeeperConfigurationSource.class);

  private final String configRoot;
  private final PathChildrenCache pathChildrenCache;
  private final List<WatchedUpdateListener> listeners = new CopyOnWriteArrayList<>();

  public ZooKeeperConfigurationSource(CuratorFramework client, String configRoot) {
    this.configRoot = configRoot;
    // The true argument makes the cache keep each node's data, which value reads.
    this.pathChildrenCache = new PathChildrenCache(client, configRoot, true);
  }

  /**
   * Loads the current properties and starts watching the config root
   */
  public void start() throws Exception {
    // The listener is attached before the cache starts, so every event the cache raises after
    // starting reaches it.
    pathChildrenCache.getListenable().addListener((client, event) -> {
      ChildData data = event.getData();
      // Events such as connection changes carry no child data and are ignored.
      if (data == null) {
        return;
      }
      // For example, the child /config/foo with data " bar\n" becomes the property {foo=bar}.
      Map<String, Object> property = Collections.singletonMap(ZKPaths.getNodeFromPath(data.getPath()), value(data));
      Map<String, Object> none = Collections.emptyMap();
      switch (event.getType()) {
        case CHILD_ADDED:
          fireEvent(WatchedUpdateResult.createIncremental(property, none, none));
          break;
        case CHILD_UPDATED:
          fireEvent(WatchedUpdateResult.createIncremental(none, property, none));
          break;
        case CHILD_REMOVED:
          fireEvent(WatchedUpdateResult.createIncremental(none, none, property));
          break;
        default:
          break;
      }
    });
    // BUILD_INITIAL_CACHE loads the current children before start returns, so getCurrentData is
    // filled as soon as start completes.
    pathChildrenCache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
  }

  private static String value(ChildData data) {
    // Null data reads as an empty string, and trimming drops surrounding whitespace and newlines.
    return data.getData() == null ? "" : new String(data.getData(), StandardCharsets.UTF_8).trim();
  }

  private void fireEvent(WatchedUpdateResult result) {
    // Each listener gets its own try, so one failing listener does not keep the update from the
    // rest. The copy-on-write list also lets listeners be added or removed while an update is
    // being sent.
    for (WatchedUpdateListener listener : listeners) {
      try {
        listener.updateConfiguration(result);
      } catch (Throwable t) {
        log.error("Error updating configuration from ZooKeeper path " + configRoot, t);
      }
    }
  }

  @Override
  public Map<String, Object> getCurrentData() throws Exception {
    Map<String, Object> properties = new HashMap<>();
    for (ChildData data : pathChildrenCache.getCurrentData()) {
      properties.put(ZKPaths.getNodeFromPath(data.getPath()), value(data));
    }
    return properties;
  }

  @Override
  public void addUpdateListener(WatchedUpdateListener listener) {
    // Null listeners are dropped, so fireEvent never calls a null listener.
    if (listener != null) {
      listeners.add(listener);
    }
  }

  @Override
  public void removeUpdateListener(WatchedUpdateListener listener) {
    listeners.remove(listener);
  }

  @Override
  public void close() {
    try {
      pathChildrenCache.close();
    } catch (Exception e) {
      log.warn("Error closing the ZooKeeper configuration source at " + configRoot, e);
    }
  }
}
