/*
 * An error answered as HTTP 400 that carries the list of validation errors, with its message built
 * from them. When it is written to JSON, the listed status, code and message properties are still
 * output but are ignored on reading, so only validationErrors rebuilds the error through create.
 */
package com.ixsadex.apollo.pipeline.schema.validation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.Response;

/**
 * A request rejected because its content failed validation; answered as 400 with the errors. Read
 * back from JSON, it is made again from the errors.
 */
@JsonIgnoreProperties(value = {"httpStatusCode", "httpStatusMessage", "code", "details", "message", "cause"}, allowGetters = true)
public class RESTValidationError extends RESTError {
  private final List<ValidationError> validationErrors;

  public RESTValidationError(List<ValidationError> validationErrors) {
    // The message lists each error through ValidationError.toString, for example "Validation
    // failed: [title: value.required (value: null)]".
    super(Response.Status.BAD_REQUEST, Errors.General, "Validation failed: " + validationErrors);
    this.validationErrors = validationErrors;
  }

  public RESTValidationError(ValidationError... validationErrors) {
    // Arrays.asList gives a fixed-size list backed by the passed array.
    this(Arrays.asList(validationErrors));
  }

  @JsonCreator
  public static RESTValidationError create(@JsonProperty("validationErrors") List<ValidationError> validationErrors) {
    // JSON without validationErrors gives an empty list rather than null.
    return new RESTValidationError(validationErrors == null ? Collections.emptyList() : validationErrors);
  }

  @JsonProperty("validationErrors")
  public List<ValidationError> getValidationErrors() {
    return validationErrors;
  }
}
