/*
 * Contract for a configuration that refreshes its own contents when reload() is called.
 */
package com.ixsadex.apollo.config;

public interface ReloadableConfiguration {
    void reload();
}
