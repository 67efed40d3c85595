/*
 * Delegates to ModelGenerator to turn a plain map of values into an instance of the given
 * configuration class.
 */
package com.ixsadex.connectors.plugin.api;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.schema.ModelGenerator;

import java.util.Map;

/**
 * Turns plain configuration data into the plugin's configuration model.
 */
public class ConnectorConfigHelper {

  private ConnectorConfigHelper() {}

  /**
   * T is fixed by the class passed in, such as the result of Connector.getSchema.
   */
  public static <T extends ConnectorConfig> T schematize(Class<T> schema, Map<String, Object> data) {
    return ModelGenerator.generate(schema, data);
  }
}
