package com.ixsadex.apollo.pipeline.schema.validation;

import java.util.ArrayList;
import java.util.List;

public class ValidationResultUtility {

  private ValidationResultUtility() {
  }

  /**
   * @return the value of the first result with the errors of both
   */
  public static ValidationResult merge(ValidationResult first, ValidationResult second) {
    List<ValidationError> errors = new ArrayList<>(first.getErrors());
    errors.addAll(second.getErrors());
    return new ValidationResult(first.getValue(), errors);
  }
}
