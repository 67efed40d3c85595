/*
 * Base class of clients for one Solr cluster. Subclasses say whether the cluster is SolrCloud,
 * list its collections, give the base URI and hand out the per-API objects. This class adds the
 * existence check and the version check on top of those. Both checks call the abstract methods
 * each time, so every call makes a fresh request.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.client.Client;

/**
 * Client of one Solr cluster (SolrCloud or a standalone server), talking to Solr's HTTP APIs through Jersey.
 */
public abstract class SolrClient implements Closeable {
    /**
     * Only the first three dot-separated numbers count, so a suffix such as "-SNAPSHOT" is
     * ignored; a version with only two parts, such as "8.11", does not match.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)");

    protected final Client client;
    protected final MetricRegistry metricRegistry;

    protected SolrClient(Client client, MetricRegistry metricRegistry) {
        this.client = client;
        this.metricRegistry = metricRegistry;
    }

    public Client getJerseyClient() {
        return client;
    }

    public abstract boolean isCloud();

    public abstract Collection<String> listCollections() throws Exception;

    /**
     * Fetches the full list through listCollections on every call.
     */
    public boolean collectionExists(String collection) throws Exception {
        return listCollections().contains(collection);
    }

    /**
     * Same as getBaseUri(false).
     */
    public String getBaseUri() {
        return getBaseUri(false);
    }

    public abstract String getBaseUri(boolean lb);

    public abstract CoreAdminAPI getCoreAdminAPI();

    public abstract InfoAPI getInfoAPI();

    public abstract PingAPI getPingAPI();

    public abstract SchemaAPI getSchemaAPI();

    public abstract SearchAPI getSearchAPI();

    public abstract MBeanAPI getMBeanAPI();

    /**
     * Each call fetches /admin/info/system again through the InfoAPI.
     */
    public InfoAPI.Version getServerVersion() throws SolrAPIException, IOException {
        return getInfoAPI().getSystemInfo().version;
    }

    public boolean isServerVersionAtLeast(int major, int minor, int trivial) throws SolrAPIException, IOException {
        String version = getServerVersion().solrSpecVersion;
        Matcher m = VERSION_PATTERN.matcher(version);
        if (!m.find()) {
            throw new IOException("Unrecognized Solr version '" + version + "'");
        }
        // Compares the parts from major down, and the first part that differs decides. A server at
        // 8.6.3 against a wanted 8.7.0 has equal majors, but minor 6 < 7 gives false. If all three
        // parts are equal, the loop ends and the result is true.
        int[] actual = {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))};
        int[] wanted = {major, minor, trivial};
        for (int i = 0; i < actual.length; i++) {
            if (actual[i] != wanted[i]) {
                return actual[i] > wanted[i];
            }
        }
        return true;
    }
}
