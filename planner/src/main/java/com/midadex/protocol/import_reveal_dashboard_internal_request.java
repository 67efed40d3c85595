package com.midadex.protocol;

@org.apache.avro.specific.AvroGenerated
public class import_reveal_dashboard_internal_request extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  private static final long serialVersionUID = 6424152539884039615L;
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"import_reveal_dashboard_internal_request\",\"namespace\":\"com.midadex.protocol\",\"fields\":[{\"name\":\"dashboard_name\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"file_path\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"options\",\"type\":{\"type\":\"map\",\"values\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"avro.java.string\":\"String\"}}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }

  @Deprecated public java.lang.String dashboard_name;
  @Deprecated public java.lang.String file_path;
  @Deprecated public java.util.Map<java.lang.String,java.lang.String> options;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.
   */
  public import_reveal_dashboard_internal_request() {}

  /**
   * All-args constructor.
   * @param dashboard_name The value for dashboard_name
   * @param file_path The value for file_path
   * @param options The value for options
   */
  public import_reveal_dashboard_internal_request(java.lang.String dashboard_name, java.lang.String file_path, java.util.Map<java.lang.String,java.lang.String> options) {
    this.dashboard_name = dashboard_name;
    this.file_path = file_path;
    this.options = options;
  }

  @Override
  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call.
  @Override
  public java.lang.Object get(int field$) {
    switch (field$) {
    case 0: return dashboard_name;
    case 1: return file_path;
    case 2: return options;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  // Used by DatumReader.  Applications should not call.
  @Override
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    case 0: dashboard_name = (java.lang.String)value$; break;
    case 1: file_path = (java.lang.String)value$; break;
    case 2: options = (java.util.Map<java.lang.String,java.lang.String>)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }
}
