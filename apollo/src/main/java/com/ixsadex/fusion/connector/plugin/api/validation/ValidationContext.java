package com.ixsadex.fusion.connector.plugin.api.validation;

/**
 * Why a configuration is validated: the name of the operation on it (e.g. CREATE, UPDATE).
 */
public class ValidationContext {

  private final String operation;

  private ValidationContext(String operation) {
    this.operation = operation;
  }

  public static ValidationContext createValidationContext(String operation) {
    return new ValidationContext(operation);
  }

  public String getOperation() {
    return operation;
  }
}
