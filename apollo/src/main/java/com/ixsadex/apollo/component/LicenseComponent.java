/*
 * Answers license capability questions from a cache whose entries expire ten minutes after being
 * written, loading misses from the license server client. The constructor seeds fusion.server with
 * "*". init, run when the application is ready, stores the client and starts a ZooKeeper watcher
 * on the license node, and any change to that node clears the cache and the stored expiration
 * date. Until init supplies a client, every capability loaded from the server reads as "*", so it
 * counts as licensed. close stops the watcher that init started.
 */
package com.ixsadex.apollo.component;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ixsadex.apollo.client.resources.LicenseClientResource;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Date;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
public class LicenseComponent {

  public static final String FUSION_SERVER = "fusion.server";
  public static final String FUSION_AI = "fusion.ai";
  public static final String FUSION_AI_QA = "fusion.ai.qa";
  public static final String EXPIRATION_DATE = "expiration_date";

  private final Logger logger = LoggerFactory.getLogger(LicenseComponent.class);

  static final String LICENSE_NODE_PATH = "/core/license/license-props";

  private Optional<LicenseClientResource> licenseClientResourceMaybe = Optional.empty();
  private Optional<Date> licenseExpirationDateMaybe = Optional.empty();
  /**
   * An empty Optional is cached like any other value, so a "not licensed" answer is remembered for
   * up to ten minutes rather than asked again on each call; only expiry or invalidateCached forces
   * a reload.
   */
  private LoadingCache<String, Optional<String>> licenseCapabilitiesCache = CacheBuilder.newBuilder()
      .expireAfterWrite(10L, TimeUnit.MINUTES)
      .build(new CacheLoader<String, Optional<String>>() {
        @Override
        public Optional<String> load(String key) throws Exception {
          return getCapabilityFromLicenseServer(key);
        }
      });

  private NodeCache licenseNodeCache;

  public LicenseComponent() {
    // The seeded entry expires like any other; after ten minutes the next lookup asks the server,
    // or yields "*" if init has not yet set a client.
    licenseCapabilitiesCache.put(FUSION_SERVER, Optional.of("*"));
  }

  @WhenReady
  public void init(LicenseClientResource licenseClientResource, CuratorComponent curatorComponent) {
    logger.info("Initializing LicenseComponent");

    licenseClientResourceMaybe = Optional.of(licenseClientResource);
    licenseNodeCache = new NodeCache(curatorComponent.get(), LICENSE_NODE_PATH);
    // Each change to the license node empties the whole cache, so the next lookup of any
    // capability goes back to the server.
    licenseNodeCache.getListenable().addListener((NodeCacheListener) this::invalidateCached);

    try {
      licenseNodeCache.start();
      logger.info("Started ZK node watcher for path {}.", licenseNodeCache.getPath());
    } catch (Exception e) {
      // A failed start is only logged; cached answers then refresh through the ten-minute expiry
      // alone.
      logger.error("Cannot start ZK node watcher for path {}, continue without it.", licenseNodeCache.getPath(), e);
    }
  }

  public Optional<String> getCapability(String capability) {
    try {
      return licenseCapabilitiesCache.get(capability);
    } catch (ExecutionException e) {
      logger.warn("Exception while obtaining the capability {} from the cache: ", capability, e);
    }
    // Reached only when the loader fails with a checked exception; the value is then fetched
    // directly and not cached.
    return getCapabilityFromLicenseServer(capability);
  }

  private Optional<String> getCapabilityFromLicenseServer(String key) {
    Optional<String> result = Optional.empty();
    if (!licenseClientResourceMaybe.isPresent()) {
      logger.warn("License client resource is not present, cannot update license capability from the server");
      result = Optional.of("*");
    } else {
      try {
        // The result is the "scope" entry of the server's reply; any RESTError leaves result
        // empty, meaning not licensed, and NotLicensed versus other errors only changes the log
        // level.
        result = Optional.of(licenseClientResourceMaybe.get().getCapability(key).get("scope"));
        logger.info("License data obtained from the server: Capability {} is {}", key, result.get());
      } catch (RESTError re) {
        if (Errors.NotLicensed.equals(re.getErrorType())) {
          logger.warn("License data obtained from the server: Capability {} is not licensed", key);
        } else {
          logger.error("Error while obtaining capability {} from the server", key, re);
        }
      }
    }
    return result;
  }

  /**
   * Returns the stored date if one is present, otherwise asks the server on each call; no client
   * or a RESTError gives empty.
   */
  public Optional<Date> getExpirationDate() {
    if (licenseExpirationDateMaybe.isPresent())
      return licenseExpirationDateMaybe;
    if (licenseClientResourceMaybe.isPresent()) {
      try {
        return Optional.of(licenseClientResourceMaybe.get().getExpirationDate());
      } catch (RESTError re) {
        logger.warn("Error while obtaining the License expiration date from the server", re);
      }
    }
    return Optional.empty();
  }

  private void invalidateCached() {
    logger.info("License ZK node is changed, invalidating cached License data.");
    licenseCapabilitiesCache.invalidateAll();
    licenseExpirationDateMaybe = Optional.empty();
  }

  /**
   * Any scope value counts as licensed, including "*"; only an empty Optional means not licensed.
   */
  public boolean isCapabilityLicensed(String capability) {
    return getCapability(capability).isPresent();
  }

  public boolean isFusionServerCapabilityLicensed() {
    return isCapabilityLicensed(LicenseComponent.FUSION_SERVER);
  }

  @PreDestroy
  public void close() {
    try {
      licenseNodeCache.close();
      logger.info("Stopped ZK node watcher for path {}.", licenseNodeCache.getPath());
    } catch (Exception e) {
    }
  }
}
