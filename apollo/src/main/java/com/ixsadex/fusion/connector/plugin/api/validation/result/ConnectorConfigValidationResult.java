package com.ixsadex.fusion.connector.plugin.api.validation.result;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.schema.ValidationError;

import java.util.List;
import java.util.Set;

/**
 * The outcome of validating a configuration: the (possibly amended) configuration, its errors and
 * warnings. It is valid when there are no errors.
 */
public class ConnectorConfigValidationResult {

  private final ConnectorConfig connectorConfig;
  private final Set<ValidationError> errors;
  private final List<String> warnings;

  public ConnectorConfigValidationResult(ConnectorConfig connectorConfig, Set<ValidationError> errors, List<String> warnings) {
    this.connectorConfig = connectorConfig;
    this.errors = errors;
    this.warnings = warnings;
  }

  public ConnectorConfig getConnectorConfig() {
    return connectorConfig;
  }

  public Set<ValidationError> getErrors() {
    return errors;
  }

  public List<String> getWarnings() {
    return warnings;
  }

  public boolean isValid() {
    return errors.isEmpty();
  }
}
