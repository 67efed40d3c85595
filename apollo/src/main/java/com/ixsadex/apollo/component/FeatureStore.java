/*
 * Reads, lists and merges default feature specs kept as JSON in ZooKeeper under /core/features,
 * one child node per feature name. Reads go straight to Curator and turn any failure into a
 * RESTError. Writes take a cluster-wide lock named after this class and then do a
 * read-modify-write. The list operation reuses the single-feature read for each child, so both
 * share the same error mapping.
 */
package com.ixsadex.apollo.component;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.FeatureSpec;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
@Singleton
public class FeatureStore {
  private static final Logger LOG = LoggerFactory.getLogger(FeatureStore.class);

  /**
   * Resolves to /locks/FeatureStore for this class; a subclass would lock on its own simple name
   * instead.
   */
  private final String LOCK_ZNODE = "/locks/" + getClass().getSimpleName();

  private final CuratorComponent curator;
  private final ObjectMapper mapper;
  private final InterProcessLockFactory lockFactory;

  @Inject
  public FeatureStore(CuratorComponent curator, ObjectMapper mapper, InterProcessLockFactory interProcessLockFactory) {
    this.lockFactory = interProcessLockFactory;
    LOG.debug("Initializing {}", FeatureStore.class);
    this.curator = curator;
    this.mapper = mapper;
  }

  /**
   * Checks existence first so an absent node becomes a 404 rather than the generic 500 that a
   * failed getData would produce.
   */
  public FeatureSpec getDefaultFeature (String featureId) throws RESTError {
    URI uri = UriBuilder.fromPath("/core/features/{feature}").build(featureId);
    String path = uri.getPath();
    try {
      if (curator.get().checkExists().forPath(path) == null) {
        throw new RESTError(Response.Status.NOT_FOUND, Errors.General, "No such feature: " + featureId);
      }
      byte[] jsonBytes = curator.get().getData().forPath(path);
      return mapper.readValue(jsonBytes, FeatureSpec.class);
    } catch (RESTError e) {
      throw e;
    } catch (Exception e) {
      throw (new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e));
    }
  }

  public List<FeatureSpec> listDefaultFeatures () throws RESTError {
    URI uri = UriBuilder.fromPath("/core/features").build();
    String path = uri.toString();
    List<String> children;

    try {
      // Creates /core/features if it is missing, so a fresh cluster lists an empty result instead
      // of failing with a missing-node error.
      curator.get().newNamespaceAwareEnsurePath(path).ensure(curator.get().getZookeeperClient());
      children = curator.get().getChildren().forPath("/core/features");
    } catch (Exception e) {
      throw(new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e));
    }

    List<FeatureSpec> features = new LinkedList<>();
    // Children are bare node names, each read separately; if one is deleted between the listing
    // and its read, the whole call fails with NOT_FOUND.
    for (String id: children) {
      features.add(getDefaultFeature(id));
    }
    return features;
  }

  public void putDefaultFeature (FeatureSpec spec) throws Exception {
    // The lock is held across the whole read-merge-write and released by try-with-resources even
    // if the write throws.
    try(InterProcessLockFactory.ClosableLock lock = lockFactory.acquireClosableLock(LOCK_ZNODE)) {
      _putDefaultFeature(spec);
    }
  }

  private void _putDefaultFeature(FeatureSpec spec) throws Exception {
    String path = UriBuilder.fromPath("/core/features/{feature}").build(spec.name).toString();
    Stat stat = curator.get().checkExists().forPath(path);

    if (stat == null) {
      byte[] data = mapper.writeValueAsBytes(spec);
      curator.get().create().creatingParentsIfNeeded().forPath(path, data);
    } else {
      byte[] data = curator.get().getData().forPath(path);
      FeatureSpec existing = mapper.readValue(data, FeatureSpec.class);
      // Only defaults are merged and other fields of the incoming spec are ignored on update; for
      // example, existing {a:1,b:2} plus incoming {b:3,c:4} gives {a:1,b:3,c:4}.
      existing.defaults.putAll(spec.defaults);
      data = mapper.writeValueAsBytes(existing);
      // The version check makes the write fail if the node changed after it was read, for instance
      // by a writer not holding this lock.
      curator.get().setData().withVersion(stat.getVersion()).forPath(path, data);
    }
  }
}
