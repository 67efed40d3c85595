package com.midadex.protocol;

@org.apache.avro.specific.AvroGenerated
public class execute_sql_execute_endpoint_request extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  private static final long serialVersionUID = -8274219761765512009L;
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"execute_sql_execute_endpoint_request\",\"namespace\":\"com.midadex.protocol\",\"fields\":[{\"name\":\"endpoint_name\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"endpoint_json\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"options\",\"type\":{\"type\":\"map\",\"values\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"avro.java.string\":\"String\"}}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }

  @Deprecated public java.lang.String endpoint_name;
  @Deprecated public java.lang.String endpoint_json;
  @Deprecated public java.util.Map<java.lang.String,java.lang.String> options;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.
   */
  public execute_sql_execute_endpoint_request() {}

  @Override
  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call.
  @Override
  public java.lang.Object get(int field$) {
    switch (field$) {
    case 0: return endpoint_name;
    case 1: return endpoint_json;
    case 2: return options;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  // Used by DatumReader.  Applications should not call.
  @Override
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    case 0: endpoint_name = (java.lang.String)value$; break;
    case 1: endpoint_json = (java.lang.String)value$; break;
    case 2: options = (java.util.Map<java.lang.String,java.lang.String>)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * Sets the value of the 'endpoint_name' field.
   * @param value the value to set.
   */
  public void setEndpointName(java.lang.String value) {
    this.endpoint_name = value;
  }

  /**
   * Sets the value of the 'endpoint_json' field.
   * @param value the value to set.
   */
  public void setEndpointJson(java.lang.String value) {
    this.endpoint_json = value;
  }

  /**
   * Sets the value of the 'options' field.
   * @param value the value to set.
   */
  public void setOptions(java.util.Map<java.lang.String,java.lang.String> value) {
    this.options = value;
  }
}
