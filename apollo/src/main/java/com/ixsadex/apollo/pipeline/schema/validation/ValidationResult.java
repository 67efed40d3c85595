/*
 * Pairs the checked value with its error list; the result counts as valid only when the list is
 * empty, and throwIfNotValid turns the errors into a RESTValidationError.
 */
package com.ixsadex.apollo.pipeline.schema.validation;

import java.util.List;

/**
 * The validated value (with defaults filled in) and the errors found.
 */
public class ValidationResult {
  private final Object value;
  private final List<ValidationError> errors;

  public ValidationResult(Object value, List<ValidationError> errors) {
    this.value = value;
    this.errors = errors;
  }

  public Object getValue() {
    return value;
  }

  public List<ValidationError> getErrors() {
    return errors;
  }

  /**
   * errors must be non-null, since isEmpty is called on it.
   */
  public boolean isValid() {
    return errors.isEmpty();
  }

  public void throwIfNotValid() throws RESTValidationError {
    if (!isValid()) {
      throw new RESTValidationError(errors);
    }
  }
}
