package com.midadex.protocol;

@org.apache.avro.specific.AvroGenerated
public class drop_object_internal_request extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  private static final long serialVersionUID = 2968385237860714992L;
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"drop_object_internal_request\",\"namespace\":\"com.midadex.protocol\",\"fields\":[{\"name\":\"object_name\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"object_type\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"options\",\"type\":{\"type\":\"map\",\"values\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"avro.java.string\":\"String\"}}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }

  @Deprecated public java.lang.String object_name;
  @Deprecated public java.lang.String object_type;
  @Deprecated public java.util.Map<java.lang.String,java.lang.String> options;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.
   */
  public drop_object_internal_request() {}

  /**
   * All-args constructor.
   * @param object_name The value for object_name
   * @param object_type The value for object_type
   * @param options The value for options
   */
  public drop_object_internal_request(java.lang.String object_name, java.lang.String object_type, java.util.Map<java.lang.String,java.lang.String> options) {
    this.object_name = object_name;
    this.object_type = object_type;
    this.options = options;
  }

  @Override
  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call.
  @Override
  public java.lang.Object get(int field$) {
    switch (field$) {
    case 0: return object_name;
    case 1: return object_type;
    case 2: return options;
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
    case 2: options = (java.util.Map<java.lang.String,java.lang.String>)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }
}
