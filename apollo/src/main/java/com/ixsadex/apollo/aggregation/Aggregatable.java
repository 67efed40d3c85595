/*
 * Declares a record of named fields, each holding a list of values that can be read whole or by
 * its first value; every mutator returns an Aggregatable.
 */
package com.ixsadex.apollo.aggregation;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A record of named, possibly multi-valued, fields.
 */
public interface Aggregatable {

  Set<String> getFieldNames();

  Aggregatable addField(String name, Object value);

  Aggregatable addFields(String name, Collection<?> values);

  Aggregatable setField(String name, Object value);

  Aggregatable setFields(String name, Collection<?> values);

  Aggregatable removeFields(String name);

  List<Object> getFieldValues(String name);

  Object getFirstFieldValue(String name);

  Aggregatable clear();
}
