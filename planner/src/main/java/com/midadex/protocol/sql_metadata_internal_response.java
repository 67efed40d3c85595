/*
 * Avro specific record holding a list of byte buffers and a message string, with its schema parsed
 * once into SCHEMA$. DatumWriter reads fields through get and DatumReader fills them through put,
 * both by position, so indices 0 and 1 must follow the schema's field order. The no-arg
 * constructor sets nothing, so both fields start null.
 */
package com.midadex.protocol;

@org.apache.avro.specific.AvroGenerated
public class sql_metadata_internal_response extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  private static final long serialVersionUID = 3050188447318648621L;
  /**
   * The "avro.java.string":"String" property makes Avro decode message as java.lang.String rather
   * than Utf8, which the cast in put relies on.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"sql_metadata_internal_response\",\"namespace\":\"com.midadex.protocol\",\"fields\":[{\"name\":\"responses\",\"type\":{\"type\":\"array\",\"items\":\"bytes\"}},{\"name\":\"message\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }

  @Deprecated public java.util.List<java.nio.ByteBuffer> responses;
  @Deprecated public java.lang.String message;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.
   */
  public sql_metadata_internal_response() {}

  @Override
  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call.
  @Override
  public java.lang.Object get(int field$) {
    // Index 0 is responses and 1 is message; any other index throws.
    switch (field$) {
    case 0: return responses;
    case 1: return message;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  // Used by DatumReader.  Applications should not call.
  @Override
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    // The unchecked cast passes without a check on the list's elements; a value that is not a List
    // fails here with ClassCastException.
    case 0: responses = (java.util.List<java.nio.ByteBuffer>)value$; break;
    case 1: message = (java.lang.String)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }
}
