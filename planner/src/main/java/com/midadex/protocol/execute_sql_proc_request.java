package com.midadex.protocol;

@org.apache.avro.specific.AvroGenerated
public class execute_sql_proc_request extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  private static final long serialVersionUID = -7034982652853287239L;
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"execute_sql_proc_request\",\"namespace\":\"com.midadex.protocol\",\"fields\":[{\"name\":\"procedure_ast\",\"type\":\"bytes\"},{\"name\":\"param_names\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"options\",\"type\":{\"type\":\"map\",\"values\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"avro.java.string\":\"String\"}}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }

  @Deprecated public java.nio.ByteBuffer procedure_ast;
  @Deprecated public java.lang.String param_names;
  @Deprecated public java.util.Map<java.lang.String,java.lang.String> options;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.
   */
  public execute_sql_proc_request() {}

  @Override
  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call.
  @Override
  public java.lang.Object get(int field$) {
    switch (field$) {
    case 0: return procedure_ast;
    case 1: return param_names;
    case 2: return options;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  // Used by DatumReader.  Applications should not call.
  @Override
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    case 0: procedure_ast = (java.nio.ByteBuffer)value$; break;
    case 1: param_names = (java.lang.String)value$; break;
    case 2: options = (java.util.Map<java.lang.String,java.lang.String>)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * Sets the value of the 'procedure_ast' field.
   * @param value the value to set.
   */
  public void setProcedureAst(java.nio.ByteBuffer value) {
    this.procedure_ast = value;
  }

  /**
   * Sets the value of the 'param_names' field.
   * @param value the value to set.
   */
  public void setParamNames(java.lang.String value) {
    this.param_names = value;
  }

  /**
   * Sets the value of the 'options' field.
   * @param value the value to set.
   */
  public void setOptions(java.util.Map<java.lang.String,java.lang.String> value) {
    this.options = value;
  }
}
