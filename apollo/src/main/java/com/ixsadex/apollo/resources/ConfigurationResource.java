/*
 * REST access at /configurations to the running configuration: read one key, search all keys, or
 * write a key. Reads go through ConfigurationComponent and its aggregated configuration. Writes go
 * to zkComponent, and each write records a HistoryEvent in HistoryStore. Secret values are
 * encrypted with StringEncryptor before storage, and a second setProperty call then writes a
 * companion "<key>.encrypted" key set to "true". POST create follows the same path as PUT.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Predicates;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.ixsadex.apollo.client.resources.ConfigurationClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.apollo.config.PropertyFinder.PropertyLocation;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.ixsadex.apollo.config.PropertyFinder;
import com.ixsadex.apollo.security.crypto.StringEncryptor;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.netflix.config.AggregatedConfiguration;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.MapConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName("configurations")
@Path("/configurations")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ConfigurationResource extends AbstractResource implements ConfigurationClientResource {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationResource.class);

    private final ZooKeeperConfigurationComponent zkComponent;
    private final ConfigurationComponent config;
    private final HistoryStore historyStore;
    private final StringEncryptor stringEncryptor;

    @Inject
    public ConfigurationResource(ZooKeeperConfigurationComponent zkComponent,
                                 ConfigurationComponent config,
                                 HistoryStore historyStore,
                                 ServiceInstanceFactory serviceInstanceFactory,
                                 StringEncryptor stringEncryptor) {
        super(serviceInstanceFactory);
        this.zkComponent = zkComponent;
        this.config = config;
        this.historyStore = historyStore;
        this.stringEncryptor = stringEncryptor;
    }


    @Override
    @GET
    @Path("{key}")
    @Timed
    public String getProperty(@PathParam("key") String key) throws RESTError {

        // A key that is not set gives null.
        return config.getString(key, null);
    }

    @Override
    @GET
    @Timed
    public Map<String, Object> find(@QueryParam("pattern") String pattern,
                                    @QueryParam("prefix") String prefix,
                                    @QueryParam("verbose") boolean verbose) throws RESTError {
        AggregatedConfiguration aggregatedConfiguration = config.getConfiguration();
        Map<String, Object> conf = asMap(aggregatedConfiguration);

        if (pattern != null && !pattern.isEmpty()) {
            conf = filterByPattern(conf, pattern);
        }

        if (prefix != null && !prefix.isEmpty()) {
            conf = filterByPattern(conf, "^" + Pattern.quote(prefix) + ".*");
        }

        if (verbose) {
            conf = addLocations(conf, aggregatedConfiguration);
        }

        return conf;

    }

    /**
     * The original values are dropped. Each key maps to the PropertyLocation (value, location)
     * entries that PropertyFinder reports across the aggregated sources.
     */
    private Map<String, Object> addLocations(Map<String, Object> conf, AggregatedConfiguration aggregatedConfiguration) {
        Map<String, Object> newConf = new HashMap<>(conf.size());
        for (String key : conf.keySet()) {
            newConf.put(key, PropertyFinder.getPropertyLocations(key,aggregatedConfiguration).stream().map(pl -> new PropertyLocation(pl.getValue(), pl.getLocation())).collect(Collectors.toList()));
        }
        return newConf;
    }

    /**
     * Copies every key with its raw property value, which may be a list rather than a string.
     */
    private Map<String, Object> asMap(Configuration conf) {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = conf.getKeys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, conf.getProperty(key));
        }
        return map;
    }

    /**
     * Maps.filterKeys returns a live filtered view over conf, not a copy. The pattern is compiled
     * on each call, so an invalid regex throws PatternSyntaxException.
     */
    private Map<String, Object> filterByPattern(Map<String, Object> conf, String pattern) {
        Pattern p = Pattern.compile(pattern);
        return Maps.filterKeys(conf, Predicates.contains(p));

    }

    @Override
    @PUT
    @Path("{key}")
    @Timed
    public void setProperty(@PathParam("key") String key,
                            String value,
                            @QueryParam("secret") Boolean secret) throws RESTError {

        // If it's a secret, encrypt it.
        boolean isEncrypted = false;
        // The query parameter is a boxed Boolean and is null when absent, so it is null-checked
        // before unboxing.
        if (secret != null && secret) {
            try {
                value = stringEncryptor.encrypt(value);
                isEncrypted = true;
            } catch (Exception e) {
                // Throwables.propagate always throws, rethrowing the error unchecked, so a failed
                // encryption aborts the write before anything is stored.
                Throwables.propagate(e);
            }
        }

        HistoryEvent he = new HistoryEvent(new Date(), null, "configurations", "setProperty", null, null, null);
        // For a secret, the detail recorded is the already encrypted value.
        he.addDetail(key, value);


        // A standalone MapConfiguration parses the value (including list delimiters)
        // without involving any other configuration source.
        MapConfiguration mapConfiguration = new MapConfiguration(new HashMap());
        // With delimiter parsing on and the default ',' delimiter, a value such as "a,b" comes
        // back as a two-element list, while "a" comes back as a string.
        mapConfiguration.setDelimiterParsingDisabled(false);
        mapConfiguration.setProperty(key, value);
        Object newValue = mapConfiguration.getProperty(key);

        zkComponent.setProperty(key, newValue);
        // The end time is set after the write, so the event spans it.
        he.end = new Date();

        try {
            historyStore.addItemHistory("configurations", key, he);
        } catch (IOException e) {
            // A failed history save is only logged; the property has already been written.
            LOG.warn("Could not save history item", e);
        }

        // Mark the property as encrypted so it can be decrypted when read
        if (isEncrypted) {
            // The marker write passes false for secret, so the recursion stops after one level. It
            // also records its own history event.
            setProperty(key+".encrypted", "true", false);
        }

    }

    @Override
    @POST
    @Path("{key}")
    @Consumes({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
    @Timed
    public void createProperty(@PathParam("key") String key,
                               String value,
                               @QueryParam("secret") Boolean secret) throws RESTError {
        setProperty(key, value, secret);
    }

}
