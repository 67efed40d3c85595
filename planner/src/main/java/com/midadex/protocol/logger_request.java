package com.midadex.protocol;

@org.apache.avro.specific.AvroGenerated
public class logger_request extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  private static final long serialVersionUID = -6573878049710748976L;
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"logger_request\",\"namespace\":\"com.midadex.protocol\",\"fields\":[{\"name\":\"ranks\",\"type\":{\"type\":\"array\",\"items\":\"int\"}},{\"name\":\"log_info\",\"type\":{\"type\":\"map\",\"values\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"avro.java.string\":\"String\"}},{\"name\":\"options\",\"type\":{\"type\":\"map\",\"values\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"avro.java.string\":\"String\"}}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }

  @Deprecated public java.util.List<java.lang.Integer> ranks;
  @Deprecated public java.util.Map<java.lang.String,java.lang.String> log_info;
  @Deprecated public java.util.Map<java.lang.String,java.lang.String> options;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.
   */
  public logger_request() {}

  /**
   * All-args constructor.
   * @param ranks The value for ranks
   * @param log_info The value for log_info
   * @param options The value for options
   */
  public logger_request(java.util.List<java.lang.Integer> ranks, java.util.Map<java.lang.String,java.lang.String> log_info, java.util.Map<java.lang.String,java.lang.String> options) {
    this.ranks = ranks;
    this.log_info = log_info;
    this.options = options;
  }

  @Override
  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call.
  @Override
  public java.lang.Object get(int field$) {
    switch (field$) {
    case 0: return ranks;
    case 1: return log_info;
    case 2: return options;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  // Used by DatumReader.  Applications should not call.
  @Override
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    case 0: ranks = (java.util.List<java.lang.Integer>)value$; break;
    case 1: log_info = (java.util.Map<java.lang.String,java.lang.String>)value$; break;
    case 2: options = (java.util.Map<java.lang.String,java.lang.String>)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }
}
