package com.midadex.protocol;

@org.apache.avro.specific.AvroGenerated
public class alter_context_info extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  private static final long serialVersionUID = -7044260089675249898L;
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"alter_context_info\",\"namespace\":\"com.midadex.protocol\",\"fields\":[{\"name\":\"action\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"value\",\"type\":{\"type\":\"record\",\"name\":\"object_context_info\",\"namespace\":\"com.midadex.protocol\",\"fields\":[{\"name\":\"object_name\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"object_type\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"object_description\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"object_rules\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}},{\"name\":\"object_comments\",\"type\":{\"type\":\"map\",\"values\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"avro.java.string\":\"String\"}},{\"name\":\"object_samples\",\"type\":{\"type\":\"map\",\"values\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"avro.java.string\":\"String\"}},{\"name\":\"object_options\",\"type\":{\"type\":\"map\",\"values\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"avro.java.string\":\"String\"}}]}}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }

  @Deprecated public java.lang.String action;
  @Deprecated public com.midadex.protocol.object_context_info value;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.
   */
  public alter_context_info() {}

  /**
   * All-args constructor.
   * @param action The value for action
   * @param value The value for value
   */
  public alter_context_info(java.lang.String action, com.midadex.protocol.object_context_info value) {
    this.action = action;
    this.value = value;
  }

  @Override
  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call.
  @Override
  public java.lang.Object get(int field$) {
    switch (field$) {
    case 0: return action;
    case 1: return value;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  // Used by DatumReader.  Applications should not call.
  @Override
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    case 0: action = (java.lang.String)value$; break;
    case 1: value = (com.midadex.protocol.object_context_info)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * Gets the value of the 'value' field.
   * @return The value of the 'value' field.
   */
  public com.midadex.protocol.object_context_info getValue() {
    return value;
  }
}
