/*
 * Schema of a text value, with an optional format, pattern, length limits and the resource type
 * whose id it holds, each null when unset. SchemaGenerator fills format with regex for Pattern and
 * date-time for Date, and takes lengths and reference from StringProperty; the secret hint makes
 * isEncrypted true, which the encrypting, decrypting and redacting visitors check.
 */
package com.ixsadex.apollo.pipeline.schema;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class StringType extends AnyType<String, StringType> {

  /**
   * The hint of a string that is stored encrypted and shown redacted
   */
  public static final String SECRET_HINT = "secret";

  @JsonProperty("format")
  protected String format;

  @JsonProperty("pattern")
  protected String pattern;

  @JsonProperty("minLength")
  protected Integer minLength;

  @JsonProperty("maxLength")
  protected Integer maxLength;

  /**
   * The resource type (e.g. "collection") whose id the string holds
   */
  @JsonProperty("reference")
  protected String reference;

  @Override
  protected StringType getThis() {
    return this;
  }

  @Override
  public SchemaTypes getType() {
    return SchemaTypes.String;
  }

  public String getFormat() {
    return format;
  }

  public String getPattern() {
    return pattern;
  }

  public Integer getMinLength() {
    return minLength;
  }

  public Integer getMaxLength() {
    return maxLength;
  }

  public String getReference() {
    return reference;
  }

  @JsonIgnore
  public boolean isEncrypted() {
    // The null check covers a schema whose hints were never set.
    return hints != null && hints.contains(SECRET_HINT);
  }

  public StringType withFormat(String format) {
    this.format = format;
    return this;
  }

  public StringType withMinLength(Integer minLength) {
    this.minLength = minLength;
    return this;
  }

  public StringType withMaxLength(Integer maxLength) {
    this.maxLength = maxLength;
    return this;
  }

  public StringType withReference(String reference) {
    this.reference = reference;
    return this;
  }
}
