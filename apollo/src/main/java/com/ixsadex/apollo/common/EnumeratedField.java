package com.ixsadex.apollo.common;

/**
 * A field of a fixed set of document fields: its field name, a name for messages and whether
 * documents must have it.
 */
public interface EnumeratedField {

  String getFieldName();

  String getPrettyName();

  boolean isRequired();
}
