/*
 * Avro specific record for a create-context request: a context name, a request-wide options map
 * and seven object_ lists, each holding one kind of per-object value as strings, string lists or
 * string maps. Avro's datum writer and reader reach the nine fields through get and put by
 * position, in schema order from 0 context_name to 8 options. Nothing in the class checks that the
 * seven lists have the same length. The schema is parsed once when the class loads and returned by
 * both schema getters.
 */
package com.midadex.protocol;

@org.apache.avro.specific.AvroGenerated
public class create_context_internal_request extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  /**
   * Java serialization compares this value, so instances serialized under another value do not
   * deserialize.
   */
  private static final long serialVersionUID = 2790493942188812592L;
  /**
   * Element types nest: object_rules is an array of string arrays, and the comments, samples and
   * options lists are arrays of string-to-string maps; every string is a java.lang.String.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"create_context_internal_request\",\"namespace\":\"com.midadex.protocol\",\"fields\":[{\"name\":\"context_name\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"object_names\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}},{\"name\":\"object_types\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}},{\"name\":\"object_descriptions\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}},{\"name\":\"object_rules\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"array\",\"items\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}}},{\"name\":\"object_comments\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"map\",\"values\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"avro.java.string\":\"String\"}}},{\"name\":\"object_samples\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"map\",\"values\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"avro.java.string\":\"String\"}}},{\"name\":\"object_options\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"map\",\"values\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"avro.java.string\":\"String\"}}},{\"name\":\"options\",\"type\":{\"type\":\"map\",\"values\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"avro.java.string\":\"String\"}}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }

  /**
   * No field is a union with null, so each must be set before writing; the no-arg constructor
   * leaves all nine null.
   */
  @Deprecated public java.lang.String context_name;
  @Deprecated public java.util.List<java.lang.String> object_names;
  @Deprecated public java.util.List<java.lang.String> object_types;
  @Deprecated public java.util.List<java.lang.String> object_descriptions;
  /**
   * An inner list may be empty: [["a","b"],[]] is a valid value with two entries.
   */
  @Deprecated public java.util.List<java.util.List<java.lang.String>> object_rules;
  /**
   * Each entry is a whole map, and an empty map is a valid entry.
   */
  @Deprecated public java.util.List<java.util.Map<java.lang.String,java.lang.String>> object_comments;
  @Deprecated public java.util.List<java.util.Map<java.lang.String,java.lang.String>> object_samples;
  @Deprecated public java.util.List<java.util.Map<java.lang.String,java.lang.String>> object_options;
  @Deprecated public java.util.Map<java.lang.String,java.lang.String> options;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.
   */
  public create_context_internal_request() {}

  /**
   * All-args constructor.
   * @param context_name The value for context_name
   * @param object_names The value for object_names
   * @param object_types The value for object_types
   * @param object_descriptions The value for object_descriptions
   * @param object_rules The value for object_rules
   * @param object_comments The value for object_comments
   * @param object_samples The value for object_samples
   * @param object_options The value for object_options
   * @param options The value for options
   */
  public create_context_internal_request(java.lang.String context_name, java.util.List<java.lang.String> object_names, java.util.List<java.lang.String> object_types, java.util.List<java.lang.String> object_descriptions, java.util.List<java.util.List<java.lang.String>> object_rules, java.util.List<java.util.Map<java.lang.String,java.lang.String>> object_comments, java.util.List<java.util.Map<java.lang.String,java.lang.String>> object_samples, java.util.List<java.util.Map<java.lang.String,java.lang.String>> object_options, java.util.Map<java.lang.String,java.lang.String> options) {
    // Each argument is stored as given, so the record shares the caller's lists and maps.
    this.context_name = context_name;
    this.object_names = object_names;
    this.object_types = object_types;
    this.object_descriptions = object_descriptions;
    this.object_rules = object_rules;
    this.object_comments = object_comments;
    this.object_samples = object_samples;
    this.object_options = object_options;
    this.options = options;
  }

  @Override
  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call.
  @Override
  public java.lang.Object get(int field$) {
    // The index is the field's position in SCHEMA$, so 0 is context_name and 8 is options; 9 or
    // more, or a negative index, throws AvroRuntimeException.
    switch (field$) {
    case 0: return context_name;
    case 1: return object_names;
    case 2: return object_types;
    case 3: return object_descriptions;
    case 4: return object_rules;
    case 5: return object_comments;
    case 6: return object_samples;
    case 7: return object_options;
    case 8: return options;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  // Used by DatumReader.  Applications should not call.
  @Override
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    // Uses the same positions as get; changing the order of these cases or of the schema fields
    // without the other would put values into the wrong fields.
    switch (field$) {
    case 0: context_name = (java.lang.String)value$; break;
    case 1: object_names = (java.util.List<java.lang.String>)value$; break;
    case 2: object_types = (java.util.List<java.lang.String>)value$; break;
    case 3: object_descriptions = (java.util.List<java.lang.String>)value$; break;
    // Only the outer List cast is checked at runtime; a wrongly typed inner element fails later,
    // when it is read as a String.
    case 4: object_rules = (java.util.List<java.util.List<java.lang.String>>)value$; break;
    case 5: object_comments = (java.util.List<java.util.Map<java.lang.String,java.lang.String>>)value$; break;
    case 6: object_samples = (java.util.List<java.util.Map<java.lang.String,java.lang.String>>)value$; break;
    case 7: object_options = (java.util.List<java.util.Map<java.lang.String,java.lang.String>>)value$; break;
    // options applies to the whole request and is separate from the per-entry object_options.
    case 8: options = (java.util.Map<java.lang.String,java.lang.String>)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }
}
