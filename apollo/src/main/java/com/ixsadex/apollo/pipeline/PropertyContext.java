/*
 * Typed getters for context properties by key, each with a variant that takes a default. The
 * setter returns a PropertyContext, which lets calls be chained.
 */
package com.ixsadex.apollo.pipeline;

/**
 * Typed access to the properties of a context.
 */
public interface PropertyContext {

  Integer getInt(String key);

  Integer getInt(String key, int def);

  Long getLong(String key);

  Long getLong(String key, long def);

  Double getDouble(String key);

  Double getDouble(String key, double def);

  Boolean getBoolean(String key);

  Boolean getBoolean(String key, boolean def);

  String getString(String key);

  String getString(String key, String def);

  PropertyContext set(String property, Object value);
}
