/*
 * Holds connector settings that Spring binds at startup. The proxy and Pulsar groups are filled
 * from nested configuration properties, while the plugin path and the optional type suffix are
 * injected from placeholder expressions. The suffix falls back to null when its property is
 * absent, and its getter wraps that in an Optional so callers test for presence instead of
 * checking for null.
 */
package com.ixsadex.connectors.config;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

@ConfigurationProperties
public class RemotePluginConfiguration {

    @NestedConfigurationProperty
    private ProxyConfig proxy;

    @NestedConfigurationProperty
    private PulsarConfig pulsar;

    /**
     * This placeholder has no default, so the context cannot resolve it unless plugin.path is
     * configured.
     */
    @Value("${plugin.path}")
    private String pluginPath;

    @Value("${plugin.type.suffix:#{null}}")
    private String pluginTypeSuffix;

    public ProxyConfig getProxy() {
        return proxy;
    }

    public void setProxy(ProxyConfig proxy) {
        this.proxy = proxy;
    }

    public PulsarConfig getPulsar() {
        return pulsar;
    }

    public void setPulsar(PulsarConfig pulsar) {
        this.pulsar = pulsar;
    }

    public String getPluginPath() {
        return pluginPath;
    }

    public void setPluginPath(String pluginPath) {
        this.pluginPath = pluginPath;
    }

    /**
     * A fresh Optional is built on each call, and it is empty whenever the property was unset or
     * was set to null.
     */
    public Optional<String> getPluginTypeSuffix() {
        return Optional.ofNullable(pluginTypeSuffix);
    }

    public void setPluginTypeSuffix(String pluginTypeSuffix) {
        this.pluginTypeSuffix = pluginTypeSuffix;
    }
}
