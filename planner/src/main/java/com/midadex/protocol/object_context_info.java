package com.midadex.protocol;

@org.apache.avro.specific.AvroGenerated
public class object_context_info extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  private static final long serialVersionUID = -2677089987233718416L;
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"object_context_info\",\"namespace\":\"com.midadex.protocol\",\"fields\":[{\"name\":\"object_name\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"object_type\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"object_description\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"object_rules\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}},{\"name\":\"object_comments\",\"type\":{\"type\":\"map\",\"values\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"avro.java.string\":\"String\"}},{\"name\":\"object_samples\",\"type\":{\"type\":\"map\",\"values\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"avro.java.string\":\"String\"}},{\"name\":\"object_options\",\"type\":{\"type\":\"map\",\"values\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"avro.java.string\":\"String\"}}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }

  @Deprecated public java.lang.String object_name;
  @Deprecated public java.lang.String object_type;
  @Deprecated public java.lang.String object_description;
  @Deprecated public java.util.List<java.lang.String> object_rules;
  @Deprecated public java.util.Map<java.lang.String,java.lang.String> object_comments;
  @Deprecated public java.util.Map<java.lang.String,java.lang.String> object_samples;
  @Deprecated public java.util.Map<java.lang.String,java.lang.String> object_options;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.
   */
  public object_context_info() {}

  /**
   * All-args constructor.
   * @param object_name The value for object_name
   * @param object_type The value for object_type
   * @param object_description The value for object_description
   * @param object_rules The value for object_rules
   * @param object_comments The value for object_comments
   * @param object_samples The value for object_samples
   * @param object_options The value for object_options
   */
  public object_context_info(java.lang.String object_name, java.lang.String object_type, java.lang.String object_description, java.util.List<java.lang.String> object_rules, java.util.Map<java.lang.String,java.lang.String> object_comments, java.util.Map<java.lang.String,java.lang.String> object_samples, java.util.Map<java.lang.String,java.lang.String> object_options) {
    this.object_name = object_name;
    this.object_type = object_type;
    this.object_description = object_description;
    this.object_rules = object_rules;
    this.object_comments = object_comments;
    this.object_samples = object_samples;
    this.object_options = object_options;
  }

  @Override
  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call.
  @Override
  public java.lang.Object get(int field$) {
    switch (field$) {
    case 0: return object_name;
    case 1: return object_type;
    case 2: return object_description;
    case 3: return object_rules;
    case 4: return object_comments;
    case 5: return object_samples;
    case 6: return object_options;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  // Used by DatumReader.  Applications should not call.
  @Override
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    case 0: object_name = (java.lang.String)value$; break;
    case 1: object_type = (java.lang.String)value$; break;
    case 2: object_description = (java.lang.String)value$; break;
    case 3: object_rules = (java.util.List<java.lang.String>)value$; break;
    case 4: object_comments = (java.util.Map<java.lang.String,java.lang.String>)value$; break;
    case 5: object_samples = (java.util.Map<java.lang.String,java.lang.String>)value$; break;
    case 6: object_options = (java.util.Map<java.lang.String,java.lang.String>)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * Gets the value of the 'object_name' field.
   * @return The value of the 'object_name' field.
   */
  public java.lang.String getObjectName() {
    return object_name;
  }

  /**
   * Sets the value of the 'object_name' field.
   * @param value the value to set.
   */
  public void setObjectName(java.lang.String value) {
    this.object_name = value;
  }

  /**
   * Gets the value of the 'object_type' field.
   * @return The value of the 'object_type' field.
   */
  public java.lang.String getObjectType() {
    return object_type;
  }
}
