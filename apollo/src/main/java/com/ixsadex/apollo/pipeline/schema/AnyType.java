/*
 * The base of the JSON schema model. Each field is a schema keyword that Jackson writes under its
 * JSON name, leaving out null ones, and unknown keywords are ignored when reading. The with
 * methods set a keyword and return the concrete subtype through getThis, so calls chain without
 * casts.
 */
package com.ixsadex.apollo.pipeline.schema;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A JSON schema of a value.
 *
 * @param <T> the Java type of the values
 * @param <X> the schema type itself, returned by the "with" methods
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AnyType<T, X extends AnyType<T, X>> {

  @JsonProperty("title")
  protected String title;

  @JsonProperty("description")
  protected String description;

  @JsonProperty("default")
  protected T defaultValue;

  @JsonProperty("enum")
  protected List<T> allowedValues;

  @JsonProperty("hints")
  protected List<String> hints;

  @JsonProperty("oneOf")
  protected List<AnyType> oneOf;

  /**
   * The Java field or getter the property is read from; none for schemas read from JSON.
   */
  @JsonIgnore
  protected AccessibleProperty accessibleProperty;

  /**
   * Subclasses return themselves, typed as X.
   */
  protected abstract X getThis();

  /**
   * Supplied by each subclass and written as the "type" keyword.
   */
  @JsonProperty("type")
  public abstract SchemaTypes getType();

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public T getDefaultValue() {
    return defaultValue;
  }

  public List<T> getAllowedValues() {
    return allowedValues;
  }

  public List<String> getHints() {
    return hints;
  }

  public List<AnyType> getOneOf() {
    return oneOf;
  }

  @JsonIgnore
  public AccessibleProperty getAccessibleProperty() {
    return accessibleProperty;
  }

  public X withTitle(String title) {
    this.title = title;
    return getThis();
  }

  public X withDescription(String description) {
    this.description = description;
    return getThis();
  }

  public X withDefaultValue(T defaultValue) {
    this.defaultValue = defaultValue;
    return getThis();
  }

  public X withAllowedValues(List<T> allowedValues) {
    this.allowedValues = allowedValues;
    return getThis();
  }

  public X withHints(String... hints) {
    // Copied into an ArrayList because the list Arrays.asList returns has a fixed size.
    this.hints = new ArrayList<>(Arrays.asList(hints));
    return getThis();
  }

  /**
   * Not serialized; it only links a schema built from a class back to its field or getter.
   */
  public X withAccessibleProperty(AccessibleProperty accessibleProperty) {
    this.accessibleProperty = accessibleProperty;
    return getThis();
  }

  public X addOneOf(AnyType schema) {
    // oneOf stays null until the first add, so an unused oneOf is left out of the JSON.
    if (oneOf == null) {
      oneOf = new ArrayList<>();
    }
    oneOf.add(schema);
    return getThis();
  }
}
