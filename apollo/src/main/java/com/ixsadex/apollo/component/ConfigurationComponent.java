/*
 * Central access point for application settings. Fields marked @Configuration are filled by
 * Governator from the configuration and keep their in-code defaults otherwise. The get* helpers
 * read the current value through Archaius' DynamicPropertyFactory on each call, so several boolean
 * accessors check the live key first and use the injected field only as its default. Naming
 * helpers build signal, aggregate and search-log collection names by appending configurable
 * suffixes. The default search cluster is held in an atomic reference that is filled once when a
 * registrar becomes ready; before that, a cluster is built from the Solr ZooKeeper fields.
 * Overrides are written through the ZooKeeper configuration component, and listeners are attached
 * to the aggregated configuration that ConfigurationManager returns.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Lists;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.VersionMarker;
import com.ixsadex.apollo.common.classpath.ClasspathScanner;
import com.ixsadex.apollo.common.classpath.ClasspathScannerFactory;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.config.AuthInitBootstrapProps;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.config.AggregatedConfiguration;
import com.netflix.config.ConfigurationManager;
import com.netflix.config.DynamicBooleanProperty;
import com.netflix.config.DynamicDoubleProperty;
import com.netflix.config.DynamicFloatProperty;
import com.netflix.config.DynamicIntProperty;
import com.netflix.config.DynamicLongProperty;
import com.netflix.config.DynamicPropertyFactory;
import com.netflix.config.DynamicStringProperty;
import com.netflix.governator.annotations.Configuration;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.commons.configuration.event.ConfigurationListener;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ConfigurationComponent
{
    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationComponent.class);
    public static final int DEFAULT_APP_PORT = 8080;
    /**
     * A regular expression matching a single comma or semicolon, so both "a,b" and "a;b" separate
     * two items.
     */
    protected static final String DEFAULT_DELIMITER = "[,;]";
    private final ZooKeeperConfigurationComponent zkComponent;
    protected final MetricRegistry metricRegistry;
    private final Map<String, String> componentVersions;
    /**
     * Empty pieces are dropped and each piece is trimmed, so " a, ;b " yields [a, b] rather than
     * four entries.
     */
    protected final static Splitter defaultSplitter = Splitter.onPattern(DEFAULT_DELIMITER).omitEmptyStrings().trimResults();
    /**
     * Stays null until init runs; because init uses compareAndSet, the first registered cluster is
     * kept for the life of the component.
     */
    private final AtomicReference<SearchCluster> defSCRef = new AtomicReference<>();

    public static final String APP_VERSION = "app.version";
    @Configuration(value = APP_VERSION)
    String appVersion;

    public static final String GIT_COMMIT = "git.commit";
    @Configuration(value = GIT_COMMIT)
    String gitCommit;

    public static final String BUILD_NUMBER = "build.number";
    @Configuration(value = BUILD_NUMBER)
    String buildNumber;

    @Configuration(value = "com.ixsadex.apollo.app.hostname")
    String appHostname;

    /**
     * Memoized, so the local-address lookup and its log line happen at most once; every later call
     * returns the cached address or "localhost".
     */
    Supplier<String> defaultAppHostname = Suppliers.memoize(new Supplier<String>() {
        @Override
        public String get() {
            try {
                // Returns the IP address text, not a resolved host name.
                final String hostAddress = InetAddress.getLocalHost().getHostAddress();
                LOG.info("No 'com.ixsadex.apollo.app.hostname' system property provided, falling back to {}",
                        hostAddress);
                return hostAddress;
            } catch (UnknownHostException e) {
                LOG.warn("Could not determine hostname; assuming localhost: " + e.getMessage());
                return "localhost";
            }
        }
    });

    /**
     * Holds one or more names separated by commas or semicolons; getRegisterNames splits them into
     * a list.
     */
    @Configuration(value = "com.ixsadex.apollo.app.register.names")
    String registerNames = "api";

    @Configuration(value = "com.ixsadex.apollo.app.port")
    int appPort = DEFAULT_APP_PORT;

    @Configuration(value = "com.ixsadex.apollo.app.ssl")
    boolean ssl = false;

    public static final String SOLR_ZK_CONNECT = "com.ixsadex.apollo.solr.zk.connect";
    @Configuration(value = SOLR_ZK_CONNECT)
    public String solrZkConnect;

    public static final String SOLR_ZK_CLIENT_TIMEOUT = "com.ixsadex.apollo.solr.zk.client.timeout";
    @Configuration(value = SOLR_ZK_CLIENT_TIMEOUT)
    public int solrZKClientTimeout = 30000;

    public static final String SOLR_ZK_CONNECT_TIMEOUT = "com.ixsadex.apollo.solr.zk.connect.timeout";
    @Configuration(value = SOLR_ZK_CONNECT_TIMEOUT)
    public int solrZkConnectTimeout = 60000;

    public static final String SOLR_BUFFER_SIZE = "com.ixsadex.apollo.solr.buffer.size";
    @Configuration(value = SOLR_BUFFER_SIZE)
    public int solrBufferSize = 1000;

    public static final String SOLR_BUFFER_FLUSH_INTERVAL = "com.ixsadex.apollo.solr.buffer.flushInterval";
    @Configuration(value = SOLR_BUFFER_FLUSH_INTERVAL)
    public int solrBufferFlushInterval = 1000;

    public static final String SOLR_COMMIT_WITHIN = "com.ixsadex.apollo.solr.commitWithin";
    @Configuration(value = SOLR_COMMIT_WITHIN)
    public int solrCommitWithin = 10000;

    public static final String SOLR_BUFFER_CONCURRENCY = "com.ixsadex.apollo.solr.buffer.concurrency";
    @Configuration(value = SOLR_BUFFER_CONCURRENCY)
    public int solrBufferConcurrency = 10;

    @Configuration(value = "com.ixsadex.apollo.solr.signal.suffix")
    String solrSignalSuffix = "_signals";

    @Configuration(value = "com.ixsadex.apollo.solr.signal.aggr.suffix")
    String solrSignalAggrSuffix = "_aggr";

    public static final String DEFAULT_SEARCH_LOGS_COLLECTION_SUFFIX = "_logs";

    @Configuration(value = "com.ixsadex.apollo.solr.searchlogs.suffix")
    String searchLogsSuffix = DEFAULT_SEARCH_LOGS_COLLECTION_SUFFIX;

    public static final String searchLogsClusterNameKeyPrefix = "com.ixsadex.apollo.solr.searchlogs.";

    /**
     * With the default suffix, "products" becomes "products_logs".
     */
    public String getSearchLogsCollectionName(String collection) {
        return collection + searchLogsSuffix;
    }

    /**
     * Used as the fallback cluster name when a collection has no cluster key of its own.
     */
    @Configuration(value = "com.ixsadex.apollo.solr.searchlogs.default.clusterName")
    String searchLogsDefaultSearchClusterName = "default";

    public static final String LOG_KEY_PREFIX = "com.ixsadex.apollo.logs";
    public static final String JOB_HISTORY_COLLECTION_PREFIX = "com.ixsadex.apollo.jobs";
    public static final String MONITOR_KEY_PREFIX = "com.ixsadex.apollo.monitor";

    public static final String USAGE_MONITOR = "usageMonitor";

    /**
     * For collectionId "products" this reads
     * "com.ixsadex.apollo.solr.searchlogs.products.clusterName" and falls back to
     * searchLogsDefaultSearchClusterName.
     */
    public String getSearchLogsClusterName(String collectionId) {
        return getString(searchLogsClusterNameKeyPrefix + collectionId +".clusterName", searchLogsDefaultSearchClusterName);
    }

    @Configuration(value = USAGE_MONITOR)
    boolean usageMonitorEnabled = false;
    public static final String USAGE_MONITOR_TEST_MODE = "usageMonitor.testMode";

    public boolean usageMonitorEnabled() {
        // The live property wins; the injected field is returned only when the key is unset.
        return getBoolean(USAGE_MONITOR, usageMonitorEnabled);
    }
    @Configuration(value = USAGE_MONITOR_TEST_MODE)
    boolean usageMonitorTestMode = false;

    public static final String metricsKeyPrefix = "com.ixsadex.apollo.metrics";
    public static final String historyKeyPrefix = "com.ixsadex.apollo.history";

    public static final String METRICS_INDEXING_ENABLED = "com.ixsadex.apollo.metrics.enabled";

    public boolean usageMonitorTestMode() {
        return getBoolean(USAGE_MONITOR_TEST_MODE, usageMonitorTestMode);
    }

    @Configuration(value = METRICS_INDEXING_ENABLED)
    boolean metricsIndexingEnabled = false;

    public static final String QUICKSTART_ENABLED = "quickstart.enabled";

    public boolean metricsIndexingEnabled() {
        return getBoolean(METRICS_INDEXING_ENABLED, metricsIndexingEnabled);
    }

    @Configuration(value = QUICKSTART_ENABLED)
    boolean quickstartEnabled = true;

    public boolean isQuickstartEnabled() {
        return getBoolean(QUICKSTART_ENABLED, quickstartEnabled);
    }

    @Configuration(value = "initial-bootstrap-properties-path")
    String initialBootstrapPropertiesPath = "";

    /**
     * No field backs this flag, so it is false unless the key is set.
     */
    public boolean managedModeEnabled() {
        return getBoolean("com.ixsadex.fusion.managed", false);
    }

    @Inject
    public ConfigurationComponent(ZooKeeperConfigurationComponent zkComponent,
                                  MetricRegistry metricRegistry) {
        this.zkComponent = zkComponent;
        this.metricRegistry = metricRegistry;
        // Versions are scanned only once, here in the constructor, so the map reflects the
        // classpath as it is at construction time.
        this.componentVersions = loadComponentVersions();
    }

    private Map<String, String> loadComponentVersions() {
        final Map<String, String> map = new HashMap<>();
        // With no configuration instance the scan is skipped and the map stays empty.
        if (getConfiguration() != null) {
            final ClasspathScanner classpathScanner = ClasspathScannerFactory.getClasspathScanner(getConfiguration(), Thread.currentThread().getContextClassLoader());
            final Set<Class<?>> classes = classpathScanner.getClassesWithAnnotation(Arrays.asList(VersionMarker.class, ServiceName.class));
            for (Class<?> aClass : classes) {
                // Reads the implementation version from the package's jar manifest, which can be
                // null when the manifest does not declare one.
                final String version = aClass.getPackage().getImplementationVersion();
                // A class that carries both annotations is recorded only under its VersionMarker
                // value; if two classes share a key, the one seen later in the scan overwrites the
                // earlier one.
                if (aClass.isAnnotationPresent(VersionMarker.class)) {
                    map.put(aClass.getAnnotation(VersionMarker.class).value(), version);
                } else if (aClass.isAnnotationPresent(ServiceName.class)) {
                    map.put(aClass.getAnnotation(ServiceName.class).value(), version);
                }
            }
        }
        return map;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public Map<String, String> getComponentVersions() {
        // Returns the internal map itself, so any change made by one caller is visible to all
        // others.
        return this.componentVersions;
    }

    public String getGitCommit() {
        return gitCommit;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public String getAppHostname() {
        // A null, empty or whitespace-only configured hostname falls through to the memoized local
        // address.
        if (StringUtils.isNotBlank(appHostname)) {
            return appHostname;
        }
        return defaultAppHostname.get();
    }

    public String getBindAddress() {
        String address = getString("com.ixsadex.apollo.app.bindAddress", null);
        if (address == null || address.isEmpty()) {
            address = "0.0.0.0";
        }
        return address;
    }

    public int getAppPort() {
        // Unlike hasSsl, this returns the injected field and does not re-read the live property.
        return appPort;
    }

    public List<String> getRegisterNames() {
        // A null setting yields an empty list because split treats null as "".
        return split(registerNames);
    }

    public boolean hasSsl() {
        // Reads the same key that fills the ssl field, so a changed live value takes effect
        // without reinjection.
        return getBoolean("com.ixsadex.apollo.app.ssl", ssl);
    }

    public String getAppHome() {
        // Looks up apollo.home first, then FUSION_HOME, and returns null only when neither is set.
        return getString("apollo.home", getString("FUSION_HOME", null));
    }

    public File getAppHomeDirectory() {
        String fileName = getAppHome();
        // With no home configured, the process working directory is used.
        if (fileName == null)
            return Paths.get("").toAbsolutePath().normalize().toFile();

        return Paths.get(fileName).toAbsolutePath().normalize().toFile();
    }

    public String getSolrSignalCollection(String collection) {
        return collection + solrSignalSuffix;
    }

    public String getSolrSignalAggrCollection(String collection) {
        // This check prevents a doubled suffix: with the defaults, "products" becomes
        // "products_signals_aggr", and "products_signals" also becomes "products_signals_aggr".
        if (collection.endsWith(solrSignalSuffix)) {
            return collection + solrSignalAggrSuffix;
        } else {
            return collection + solrSignalSuffix + solrSignalAggrSuffix;
        }
    }

    public String getCollectionFromSignalsCollection(String signalsCollection) {
        // Expects an aggregate name to end in both suffixes, because both lengths are removed:
        // "products_signals_aggr" (21 chars) minus 8 and 5 gives "products".
        if (signalsCollection.endsWith(solrSignalAggrSuffix)) {
            return signalsCollection.substring(0,
                    signalsCollection.length() - solrSignalSuffix.length() - solrSignalAggrSuffix.length());
        }

        if (signalsCollection.endsWith(solrSignalSuffix)) {
            return signalsCollection.substring(0,
                    signalsCollection.length() - solrSignalSuffix.length());
        }

        // A name with neither suffix is returned unchanged.
        return signalsCollection;
    }

    @WhenReady
    public void init(DefaultSearchClusterRegistrar.DefaultSearchCluster defaultSearchCluster) {
        // Only the first call stores a cluster; a later call leaves the earlier value in place.
        defSCRef.compareAndSet(null, defaultSearchCluster.getDefaultSearchCluster());
    }

    public SearchCluster getDefaultSearchCluster() {
        SearchCluster defSC = defSCRef.get();

        if (defSC != null) {
            return defSC;
        } else {
            // Fallback path: a new SearchCluster is built on every call from the injected Solr
            // fields and the auth config read from the bootstrap properties path, so callers get a
            // new object each time.
            return new SearchCluster("default",
                    solrZkConnect,
                    solrZKClientTimeout,
                    solrZkConnectTimeout,
                    true,
                    solrBufferFlushInterval,
                    solrBufferSize,
                    solrBufferConcurrency,
                    true,
                    AuthInitBootstrapProps.getAuthConfig(initialBootstrapPropertiesPath));
        }
    }

    public String getSearchLogDocIdFieldName(String collection) {
        // For "products" the key is "com.ixsadex.apollo.searchlog.products.docId.fieldName", with
        // "id" as the default.
        final String docIdNameConfig = String.format("com.ixsadex.apollo.searchlog.%s.docId.fieldName", collection);
        return getString(docIdNameConfig, "id");
    }

    public Integer getSearchLogDocIdLimit(String collection) {
        final String docIdLimitConfig = String.format("com.ixsadex.apollo.searchlog.%s.docId.limit", collection);
        // The per-collection limit defaults to 20 when the key is unset.
        return getInt(docIdLimitConfig, 20);
    }

    /**
     * Each typed getter asks DynamicPropertyFactory for the key on every call and returns its
     * current value, or the given default when the key has no value.
     */
    public String getString(String key, String defaultValue) {
        DynamicStringProperty property = DynamicPropertyFactory.getInstance()
                .getStringProperty(key, defaultValue);

        return property.get();
    }

    public int getInt(String key, int defaultValue) {
        DynamicIntProperty property = DynamicPropertyFactory.getInstance()
                .getIntProperty(key, defaultValue);

        return property.get();
    }

    public long getLong(String key, long defaultValue) {
        DynamicLongProperty property = DynamicPropertyFactory.getInstance()
                .getLongProperty(key, defaultValue);

        return property.get();
    }

    public float getFloat(String key, float defaultValue) {
        DynamicFloatProperty property = DynamicPropertyFactory.getInstance()
                .getFloatProperty(key, defaultValue);

        return property.get();
    }

    public double getDouble(String key, double defaultValue) {
        DynamicDoubleProperty property = DynamicPropertyFactory.getInstance()
                .getDoubleProperty(key, defaultValue);

        return property.get();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        DynamicBooleanProperty property = DynamicPropertyFactory.getInstance()
                .getBooleanProperty(key, defaultValue);

        return property.get();
    }

    public void setOverrideProperty(String key, Object value) {
        // Writes go through the ZooKeeper configuration component instead of the local
        // configuration object.
        zkComponent.setProperty(key, value);
    }

    // Register callbacks here
    public void setCallback(final String key, final ConfigurationListener listener) {
        ((AbstractConfiguration)getConfiguration()).addConfigurationListener(new ConfigurationListener() {
            @Override
            public void configurationChanged(ConfigurationEvent event) {
                // Only after-update events for exactly this key reach the listener, and a null key
                // never matches; every call adds another wrapper, so registering the same listener
                // twice makes it fire twice.
                if (!event.isBeforeUpdate() && key != null && key.equals(event.getPropertyName())) {
                    listener.configurationChanged(event);
                }
            }
        });
    }

    public AggregatedConfiguration getConfiguration() {
        // The cast expects ConfigurationManager's instance to be an AggregatedConfiguration.
        return (AggregatedConfiguration) ConfigurationManager.getConfigInstance();
    }

    public static List<String> split(String value) {
        // Null input is treated as "", and the result is a new mutable ArrayList.
        return Lists.newArrayList(defaultSplitter.split(Strings.nullToEmpty(value)));
    }

    public static <T> T getPropertyFromConfigurations(String key, T defValue,
                                                      @Nullable org.apache.commons.configuration.Configuration... configs) {
        // Checks the configurations in argument order and returns the first non-null value; a null
        // or empty array returns defValue.
        if (configs != null) {
            for (org.apache.commons.configuration.Configuration configuration : configs) {
                Object o = configuration.getProperty(key);
                if (o != null)
                    return (T) o;
            }
        }
        return defValue;
    }
}
