package com.ixsadex.connectors.plugin;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;

import io.grpc.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Carries named logging values (datasource id, connector type, ...) in the gRPC context.
 */
public class Logging {

  private static final Map<String, Context.Key<String>> KEYS = new ConcurrentHashMap<>();

  private Logging() {}

  static Context.Key<String> key(String name) {
    return KEYS.computeIfAbsent(name, Context::key);
  }

  /**
   * The current context with the value added.
   */
  public static Context with(String key, String value) {
    return with(Context.current(), key, value);
  }

  /**
   * The given context with the values added; keysAndValues alternates names and values.
   */
  public static Context with(Context context, String... keysAndValues) {
    Context result = context;
    for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
      result = result.withValue(key(keysAndValues[i]), keysAndValues[i + 1]);
    }
    return result;
  }

  /**
   * The context that the logging values of a configuration are added to: the caller's current one.
   */
  public static Context getContext(ConnectorConfig config) {
    return Context.current();
  }
}
