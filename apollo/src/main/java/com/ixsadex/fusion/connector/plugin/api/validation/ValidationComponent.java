package com.ixsadex.fusion.connector.plugin.api.validation;

import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;

/**
 * Validates the configuration the component was created for.
 */
public interface ValidationComponent {

  ConnectorConfigValidationResult validateConfig(ValidationContext context);
}
