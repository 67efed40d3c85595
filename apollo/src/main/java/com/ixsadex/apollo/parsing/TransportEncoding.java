/*
 * Maps each content transfer encoding to its lowercase token, which Jackson writes and reads back
 * through fromValue.
 */
package com.ixsadex.apollo.parsing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The content transfer encoding of a document's content, per RFC 1341
 */
public enum TransportEncoding {
  SEVEN_BIT("7bit"),
  EIGHT_BIT("8bit"),
  BINARY("binary"),
  QUOTED_PRINTABLE("quoted-printable"),
  BASE64("base64");

  private final String value;

  TransportEncoding(String value) {
    this.value = value;
  }

  @JsonValue
  public String getValue() {
    return value;
  }

  @JsonCreator
  public static TransportEncoding fromValue(String value) {
    for (TransportEncoding encoding : values()) {
      // Either the token or the constant name matches, in any case, so "BASE64" and
      // "Quoted_Printable" both work. A null value matches nothing and reaches the exception.
      if (encoding.value.equalsIgnoreCase(value) || encoding.name().equalsIgnoreCase(value)) {
        return encoding;
      }
    }
    throw new IllegalArgumentException("Unknown transport encoding '" + value + "'");
  }
}
