/*
 * Holds the descriptor of a connector plugin and reads and writes it as JSON with Jackson, where
 * the JSON property metadata fills buildInfo. Each collection field is created once and never
 * reassigned. Its setter clears it and copies the argument in, so a null argument leaves it empty,
 * and a reference obtained from a getter sees later setter calls. The static JSON methods log a
 * warning and return null, or an empty list, instead of throwing on bad input. getVersion rejects
 * a null or empty version, which also affects serialization.
 */
package com.ixsadex.connectors.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.ixsadex.connectors.plugin.exceptions.PluginManagerExceptions;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keys in the JSON that match no constructor property are skipped rather than failing the whole
 * read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConnectorConfig implements PluginConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(ConnectorConfig.class);
    private String name;
    private String version;
    private String connectorClass;
    private String jobClass;
    private String fetcherClass;
    /**
     * Collections start empty, so getters never return null, even for configs built by the
     * two-argument constructor.
     */
    private Map<String, Object> dbConfig = new HashMap<>();
    private List<String> listeners = new ArrayList<>();
    private List<String> excludes = new ArrayList<>();
    private List<String> depends = new ArrayList<>();
    private List<String> natives = new ArrayList<>();
    private Map<String, String> environment = new HashMap<>();
    private Map<String, String> types = new HashMap<>();
    private Map<String, String> buildInfo = new HashMap<>();

    /**
     * Leaves version null, so getVersion throws and toJSON returns null until setVersion supplies
     * one.
     */
    public ConnectorConfig(String name, String connectorClass) {
        this.name = name;
        this.connectorClass = connectorClass;
    }

    /**
     * Jackson builds instances only through this constructor. Properties absent from the JSON
     * arrive as null, which the setters turn into empty collections, while absent scalar fields
     * stay null.
     */
    @JsonCreator
    public ConnectorConfig(@JsonProperty("name") String name,
                           @JsonProperty("version") String version,
                           @JsonProperty("connectorClass") String connectorClass,
                           @JsonProperty("jobClass") String jobClass,
                           @JsonProperty("fetcherClass") String fetcherClass,
                           @JsonProperty("dbConfig") Map<String, Object> dbConfig,
                           @JsonProperty("listeners") List<String> listeners,
                           @JsonProperty("excludes") List<String> excludes,
                           @JsonProperty("depends") List<String> depends,
                           @JsonProperty("natives") List<String> natives,
                           @JsonProperty("environment") Map<String, String> environment,
                           @JsonProperty("types") Map<String, String> types,
                           @JsonProperty("metadata") Map<String, String> buildInfo) {
        this.name = name;
        this.connectorClass = connectorClass;
        this.jobClass = jobClass;
        this.fetcherClass = fetcherClass;
        setVersion(version);
        setListeners(listeners);
        setDbConfig(dbConfig);
        setExcludes(excludes);
        setDepends(depends);
        setNatives(natives);
        setEnvironment(environment);
        setTypes(types);
        setBuildInfo(buildInfo);
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getVersion() {
        // Empty counts as missing, so a descriptor with "version": "" fails here just as one with
        // no version does.
        if (Strings.isNullOrEmpty(version)) {
            throw PluginManagerExceptions.versionError("Plugin's version can not be null or empty check the plugin zip.");
        }
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getConnectorClass() {
        return connectorClass;
    }

    public void setConnectorClass(String connectorClass) {
        this.connectorClass = connectorClass;
    }

    public String getJobClass() {
        return jobClass;
    }

    public void setJobClass(String jobClass) {
        this.jobClass = jobClass;
    }

    public String getFetcherClass() {
        return fetcherClass;
    }

    public void setFetcherClass(String fetcherClass) {
        this.fetcherClass = fetcherClass;
    }

    public Map<String, String> getTypes() {
        return types;
    }

    public void setTypes(Map<String, String> types) {
        // Clearing first makes the call a full replacement, not a merge. Passing the very map
        // returned by getTypes therefore ends with it empty, because it is cleared before it is
        // copied.
        this.types.clear();
        if (types != null) {
            this.types.putAll(types);
        }
    }

    public Map<String, String> getBuildInfo() {
        return buildInfo;
    }

    public void setBuildInfo(Map<String, String> buildInfo) {
        this.buildInfo.clear();
        if (buildInfo != null) {
            this.buildInfo.putAll(buildInfo);
        }
    }

    /**
     * A second call with the same type replaces the earlier class name.
     */
    public void addType(String type, String typeClass) {
        types.put(type, typeClass);
    }

    public List<String> getExcludes() {
        return excludes;
    }

    public void setExcludes(List<String> excludes) {
        this.excludes.clear();
        if(excludes != null) {
            this.excludes.addAll(excludes);
        }
    }

    public List<String> getNatives() {
        return natives;
    }

    public void setNatives(List<String> natives) {
        this.natives.clear();
        if(natives != null) {
            this.natives.addAll(natives);
        }
    }

    /**
     * Jackson reads the getters, so a missing version makes getVersion throw inside writeValue.
     * That exception is caught here, and the method returns null instead of JSON.
     */
    public static String toJSON(ConnectorConfig cfg) {
        ObjectMapper mapper = new ObjectMapper();
        StringWriter sw = new StringWriter();
        try {
            mapper.writeValue(sw, cfg);
        } catch (Exception e) {
            logger.warn("Unable to serialize config to json", e);
            return null;
        }
        return sw.toString();
    }

    /**
     * Null input and unparseable JSON both yield null, so callers cannot tell them apart.
     */
    public static ConnectorConfig fromJSON(String json) {
        if (json == null) {
            return null;
        }
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.readValue(json, ConnectorConfig.class);
        } catch (Exception e) {
            logger.warn("Invalid config json", e);
            return null;
        }
    }

    /**
     * The concrete subclass carries ConnectorConfig as its element type, which Jackson needs to
     * bind each array entry. A plain List.class would lose this to erasure and yield maps.
     */
    private static class ConfigList extends ArrayList<ConnectorConfig> {

        private static final long serialVersionUID = -6930271541020380389L;
    }

    /**
     * Expects a JSON array of descriptors. A null stream or any read error gives an empty list,
     * never null.
     */
    public static List<ConnectorConfig> listFromJSON(InputStream json) {
        if (json == null) {
            return Collections.emptyList();
        }
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.readValue(json, ConfigList.class);
        } catch (Exception e) {
            logger.warn("Invalid config json: {}",  e);
            return Collections.emptyList();
        }
    }

    /**
     * PluginConfigReader passes the class-path resource stream here, and it is null when the
     * plugin has no plugin.json, so that case returns null.
     */
    public static ConnectorConfig fromJSON(InputStream json) {
        if (json == null) {
            return null;
        }
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.readValue(json, ConnectorConfig.class);
        } catch (Exception e) {
            logger.warn("Invalid config json:, {} ",  e);
            return null;
        }
    }

    public List<String> getDepends() {
        return depends;
    }

    public void setDepends(List<String> depends) {
        this.depends.clear();
        if (depends != null) {
            this.depends.addAll(depends);
        }
    }

    public Map<String, String> getEnvironment() {
        return environment;
    }

    public void setEnvironment(Map<String, String> environment) {
        this.environment.clear();
        if (environment != null) {
            this.environment.putAll(environment);
        }
    }

    public Map<String, Object> getDbConfig() {
        return dbConfig;
    }

    public void setDbConfig(Map<String, Object> dbConfig) {
        this.dbConfig.clear();
        if (dbConfig != null) {
            this.dbConfig.putAll(dbConfig);
        }
    }

    public List<String> getListeners() {
        return listeners;
    }

    public void setListeners(List<String> listeners) {
        this.listeners.clear();
        if (listeners != null) {
            this.listeners.addAll(listeners);
        }
    }

    /**
     * Reads the version field directly, so unlike getVersion it works when the version is missing
     * and prints null.
     */
    @Override
    public String toString() {
        return "ConnectorConfig [name=" + name + ", version=" + version + ", connectorClass=" + connectorClass
                + ", jobClass=" + jobClass + ", fetcherClass=" + fetcherClass + ", dbConfig=" + dbConfig
                + ", listeners=" + listeners + ", excludes=" + excludes + ", depends=" + depends + ", natives="
                + natives + ", environment=" + environment + ", types=" + types + ", buildInfo=" + buildInfo + "]";
    }
}
