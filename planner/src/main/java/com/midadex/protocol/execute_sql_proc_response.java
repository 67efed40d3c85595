package com.midadex.protocol;

import org.apache.avro.message.BinaryMessageDecoder;
import org.apache.avro.message.BinaryMessageEncoder;
import org.apache.avro.message.SchemaStore;
import org.apache.avro.specific.SpecificData;

/**
 * This class is a specific Avro record, so field positions, the Java field types and SCHEMA$ must
 * stay in step. get, put, the Builder flags and build all address fields by index 0 to 6, in
 * schema order.
 */
@SuppressWarnings("all")
@org.apache.avro.specific.AvroGenerated
public class execute_sql_proc_response extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  /**
   * Only used by Java serialization via writeExternal and readExternal. The payload itself is Avro
   * binary, so changing the schema breaks stored objects even if this number stays the same.
   */
  private static final long serialVersionUID = -6896529077004544115L;

  /**
   * The "avro.java.string":"String" properties make Avro decode strings and map entries as
   * java.lang.String rather than Utf8. The casts in put and build rely on that. No field is
   * nullable and none declares a default.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"execute_sql_proc_response\",\"namespace\":\"com.midadex.protocol\",\"doc\":\"Internal: response from executing a procedural SQL procedure.\",\"fields\":[{\"name\":\"count_affected\",\"type\":\"long\",\"doc\":\"Number of records affected\"},{\"name\":\"response_schema_str\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"doc\":\"Avro schema string for the result data\"},{\"name\":\"binary_encoded_response\",\"type\":\"bytes\",\"doc\":\"Binary-encoded result data\"},{\"name\":\"json_encoded_response\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"doc\":\"JSON-encoded result data\"},{\"name\":\"total_number_of_records\",\"type\":\"long\",\"doc\":\"Total record count\"},{\"name\":\"has_more_records\",\"type\":\"boolean\",\"doc\":\"True if results were truncated\"},{\"name\":\"info\",\"type\":{\"type\":\"map\",\"values\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"avro.java.string\":\"String\"},\"doc\":\"Additional info\"}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }
  /**
   * Shared by the encoder, decoder, reader and writer below, so they all resolve this class the
   * same way.
   */
  private static SpecificData MODEL$ = new SpecificData();

  /**
   * Writes Avro single-object encoding, which puts a header and schema fingerprint before the
   * record body. It is not plain Avro binary.
   */
  private static final BinaryMessageEncoder<execute_sql_proc_response> ENCODER =
      new BinaryMessageEncoder<execute_sql_proc_response>(MODEL$, SCHEMA$);

  /**
   * Decodes only single-object messages whose fingerprint matches SCHEMA$. Use createDecoder with
   * a SchemaStore to read messages written with other schemas.
   */
  private static final BinaryMessageDecoder<execute_sql_proc_response> DECODER =
      new BinaryMessageDecoder<execute_sql_proc_response>(MODEL$, SCHEMA$);

  /**
   * Return the BinaryMessageDecoder instance used by this class.
   * @return the message decoder used by this class
   */
  public static BinaryMessageDecoder<execute_sql_proc_response> getDecoder() {
    return DECODER;
  }

  /**
   * Create a new BinaryMessageDecoder instance for this class that uses the specified {@link SchemaStore}.
   * @param resolver a {@link SchemaStore} used to find schemas by fingerprint
   * @return a BinaryMessageDecoder instance for this class backed by the given SchemaStore
   */
  public static BinaryMessageDecoder<execute_sql_proc_response> createDecoder(SchemaStore resolver) {
    // The resolver lets this decoder look up writer schemas by fingerprint and resolve them
    // against SCHEMA$. Messages whose fingerprint the store cannot find still fail.
    return new BinaryMessageDecoder<execute_sql_proc_response>(MODEL$, SCHEMA$, resolver);
  }

  /**
   * Serializes this execute_sql_proc_response to a ByteBuffer.
   * @return a buffer holding the serialized data for this instance
   * @throws java.io.IOException if this instance could not be serialized
   */
  public java.nio.ByteBuffer toByteBuffer() throws java.io.IOException {
    // Fails if a reference field is still null, as after the default constructor, because no field
    // in the schema accepts null.
    return ENCODER.encode(this);
  }

  /**
   * Deserializes a execute_sql_proc_response from a ByteBuffer.
   * @param b a byte buffer holding serialized data for an instance of this class
   * @return a execute_sql_proc_response instance decoded from the given buffer
   * @throws java.io.IOException if the given bytes could not be deserialized into an instance of this class
   */
  public static execute_sql_proc_response fromByteBuffer(
      java.nio.ByteBuffer b) throws java.io.IOException {
    // Expects the single-object format from toByteBuffer, not raw binary from writeExternal.
    return DECODER.decode(b);
  }

   /**
    * Three fields are primitives, so they cannot hold null. Unset values read as 0 or false, not
    * as absent.
    */
   @Deprecated public long count_affected;
   @Deprecated public String response_schema_str;
   /**
    * The buffer is stored and returned as is, so its position and limit are shared with whoever
    * passed it in.
    */
   @Deprecated public java.nio.ByteBuffer binary_encoded_response;
   @Deprecated public String json_encoded_response;
   @Deprecated public long total_number_of_records;
   @Deprecated public boolean has_more_records;
   /**
    * The map is held by reference. Changes the caller makes after setting it show up in this
    * record.
    */
   @Deprecated public java.util.Map<String,String> info;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.  If that is desired then
   * one should use <code>newBuilder()</code>.
   */
  public execute_sql_proc_response() {}

  /**
   * All-args constructor.
   * @param count_affected Number of records affected
   * @param response_schema_str Avro schema string for the result data
   * @param binary_encoded_response Binary-encoded result data
   * @param json_encoded_response JSON-encoded result data
   * @param total_number_of_records Total record count
   * @param has_more_records True if results were truncated
   * @param info Additional info
   */
  public execute_sql_proc_response(Long count_affected, String response_schema_str, java.nio.ByteBuffer binary_encoded_response, String json_encoded_response, Long total_number_of_records, Boolean has_more_records, java.util.Map<String,String> info) {
    // count_affected, total_number_of_records and has_more_records are unboxed here. Passing null
    // for any of them throws NullPointerException.
    this.count_affected = count_affected;
    this.response_schema_str = response_schema_str;
    this.binary_encoded_response = binary_encoded_response;
    this.json_encoded_response = json_encoded_response;
    this.total_number_of_records = total_number_of_records;
    this.has_more_records = has_more_records;
    this.info = info;
  }

  @Override
  public org.apache.avro.Schema getSchema() { return SCHEMA$; }

  // Used by DatumWriter.  Applications should not call.
  @Override
  public Object get(int field$) {
    // Index order must match the schema field order. For example, index 4 is
    // total_number_of_records, returned boxed as a Long.
    switch (field$) {
    case 0: return count_affected;
    case 1: return response_schema_str;
    case 2: return binary_encoded_response;
    case 3: return json_encoded_response;
    case 4: return total_number_of_records;
    case 5: return has_more_records;
    case 6: return info;
    // Any index outside 0 to 6 is rejected rather than ignored.
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  // Used by DatumReader.  Applications should not call.
  @Override
  @SuppressWarnings(value="unchecked")
  public void put(int field$, Object value$) {
    // Casts assume the decoded types. A null at index 0, 4 or 5 fails on unboxing, and a wrong
    // type throws ClassCastException.
    switch (field$) {
    case 0: count_affected = (Long)value$; break;
    case 1: response_schema_str = (String)value$; break;
    case 2: binary_encoded_response = (java.nio.ByteBuffer)value$; break;
    case 3: json_encoded_response = (String)value$; break;
    case 4: total_number_of_records = (Long)value$; break;
    case 5: has_more_records = (Boolean)value$; break;
    case 6: info = (java.util.Map<String,String>)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * Gets the value of the 'count_affected' field.
   * @return Number of records affected
   */
  public Long getCountAffected() {
    // Never null, because the field is a primitive that is boxed on return.
    return count_affected;
  }

  /**
   * Sets the value of the 'count_affected' field.
   * Number of records affected
   * @param value the value to set.
   */
  public void setCountAffected(Long value) {
    // Unboxes, so a null value throws NullPointerException.
    this.count_affected = value;
  }

  /**
   * Gets the value of the 'response_schema_str' field.
   * @return Avro schema string for the result data
   */
  public String getResponseSchemaStr() {
    return response_schema_str;
  }

  /**
   * Sets the value of the 'response_schema_str' field.
   * Avro schema string for the result data
   * @param value the value to set.
   */
  public void setResponseSchemaStr(String value) {
    this.response_schema_str = value;
  }

  /**
   * Gets the value of the 'binary_encoded_response' field.
   * @return Binary-encoded result data
   */
  public java.nio.ByteBuffer getBinaryEncodedResponse() {
    return binary_encoded_response;
  }

  /**
   * Sets the value of the 'binary_encoded_response' field.
   * Binary-encoded result data
   * @param value the value to set.
   */
  public void setBinaryEncodedResponse(java.nio.ByteBuffer value) {
    this.binary_encoded_response = value;
  }

  /**
   * Gets the value of the 'json_encoded_response' field.
   * @return JSON-encoded result data
   */
  public String getJsonEncodedResponse() {
    return json_encoded_response;
  }

  /**
   * Sets the value of the 'json_encoded_response' field.
   * JSON-encoded result data
   * @param value the value to set.
   */
  public void setJsonEncodedResponse(String value) {
    this.json_encoded_response = value;
  }

  /**
   * Gets the value of the 'total_number_of_records' field.
   * @return Total record count
   */
  public Long getTotalNumberOfRecords() {
    return total_number_of_records;
  }

  /**
   * Sets the value of the 'total_number_of_records' field.
   * Total record count
   * @param value the value to set.
   */
  public void setTotalNumberOfRecords(Long value) {
    // Unboxes, so a null value throws NullPointerException.
    this.total_number_of_records = value;
  }

  /**
   * Gets the value of the 'has_more_records' field.
   * @return True if results were truncated
   */
  public Boolean getHasMoreRecords() {
    return has_more_records;
  }

  /**
   * Sets the value of the 'has_more_records' field.
   * True if results were truncated
   * @param value the value to set.
   */
  public void setHasMoreRecords(Boolean value) {
    // Unboxes, so a null value throws NullPointerException.
    this.has_more_records = value;
  }

  /**
   * Gets the value of the 'info' field.
   * @return Additional info
   */
  public java.util.Map<String,String> getInfo() {
    // Returns the live map, not a copy.
    return info;
  }

  /**
   * Sets the value of the 'info' field.
   * Additional info
   * @param value the value to set.
   */
  public void setInfo(java.util.Map<String,String> value) {
    this.info = value;
  }

  /**
   * Creates a new execute_sql_proc_response RecordBuilder.
   * @return A new execute_sql_proc_response RecordBuilder
   */
  public static com.midadex.protocol.execute_sql_proc_response.Builder newBuilder() {
    return new com.midadex.protocol.execute_sql_proc_response.Builder();
  }

  /**
   * Creates a new execute_sql_proc_response RecordBuilder by copying an existing Builder.
   * @param other The existing builder to copy.
   * @return A new execute_sql_proc_response RecordBuilder
   */
  public static com.midadex.protocol.execute_sql_proc_response.Builder newBuilder(com.midadex.protocol.execute_sql_proc_response.Builder other) {
    return new com.midadex.protocol.execute_sql_proc_response.Builder(other);
  }

  /**
   * Creates a new execute_sql_proc_response RecordBuilder by copying an existing execute_sql_proc_response instance.
   * @param other The existing instance to copy.
   * @return A new execute_sql_proc_response RecordBuilder
   */
  public static com.midadex.protocol.execute_sql_proc_response.Builder newBuilder(com.midadex.protocol.execute_sql_proc_response other) {
    return new com.midadex.protocol.execute_sql_proc_response.Builder(other);
  }

  /**
   * RecordBuilder for execute_sql_proc_response instances.
   */
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<execute_sql_proc_response>
    implements org.apache.avro.data.RecordBuilder<execute_sql_proc_response> {

    /**
     * Primitive builder fields keep their last value after a clear. Only the set flag decides what
     * build uses.
     */
    private long count_affected;
    private String response_schema_str;
    private java.nio.ByteBuffer binary_encoded_response;
    private String json_encoded_response;
    private long total_number_of_records;
    private boolean has_more_records;
    private java.util.Map<String,String> info;

    /** Creates a new Builder */
    private Builder() {
      super(SCHEMA$);
    }

    /**
     * Creates a Builder by copying an existing Builder.
     * @param other The existing Builder to copy.
     */
    private Builder(com.midadex.protocol.execute_sql_proc_response.Builder other) {
      // Copies the other builder's set flags along with its schema.
      super(other);
      // isValidValue rejects null for these non-nullable fields, so a null field in the source
      // stays unset here.
      if (isValidValue(fields()[0], other.count_affected)) {
        // deepCopy gives this builder its own copies of buffers, strings and maps, so later
        // changes to the source do not leak in.
        this.count_affected = data().deepCopy(fields()[0].schema(), other.count_affected);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.response_schema_str)) {
        this.response_schema_str = data().deepCopy(fields()[1].schema(), other.response_schema_str);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.binary_encoded_response)) {
        this.binary_encoded_response = data().deepCopy(fields()[2].schema(), other.binary_encoded_response);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.json_encoded_response)) {
        this.json_encoded_response = data().deepCopy(fields()[3].schema(), other.json_encoded_response);
        fieldSetFlags()[3] = true;
      }
      if (isValidValue(fields()[4], other.total_number_of_records)) {
        this.total_number_of_records = data().deepCopy(fields()[4].schema(), other.total_number_of_records);
        fieldSetFlags()[4] = true;
      }
      if (isValidValue(fields()[5], other.has_more_records)) {
        this.has_more_records = data().deepCopy(fields()[5].schema(), other.has_more_records);
        fieldSetFlags()[5] = true;
      }
      if (isValidValue(fields()[6], other.info)) {
        this.info = data().deepCopy(fields()[6].schema(), other.info);
        fieldSetFlags()[6] = true;
      }
    }

    /**
     * Creates a Builder by copying an existing execute_sql_proc_response instance
     * @param other The existing instance to copy.
     */
    private Builder(com.midadex.protocol.execute_sql_proc_response other) {
            // Starts with all flags clear, so only fields the record holds validly are marked set.
            super(SCHEMA$);
      if (isValidValue(fields()[0], other.count_affected)) {
        this.count_affected = data().deepCopy(fields()[0].schema(), other.count_affected);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.response_schema_str)) {
        this.response_schema_str = data().deepCopy(fields()[1].schema(), other.response_schema_str);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.binary_encoded_response)) {
        this.binary_encoded_response = data().deepCopy(fields()[2].schema(), other.binary_encoded_response);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.json_encoded_response)) {
        this.json_encoded_response = data().deepCopy(fields()[3].schema(), other.json_encoded_response);
        fieldSetFlags()[3] = true;
      }
      if (isValidValue(fields()[4], other.total_number_of_records)) {
        this.total_number_of_records = data().deepCopy(fields()[4].schema(), other.total_number_of_records);
        fieldSetFlags()[4] = true;
      }
      if (isValidValue(fields()[5], other.has_more_records)) {
        this.has_more_records = data().deepCopy(fields()[5].schema(), other.has_more_records);
        fieldSetFlags()[5] = true;
      }
      // A record whose info is null yields a builder with info unset, and build will then fail.
      if (isValidValue(fields()[6], other.info)) {
        // The map is copied entry by entry. The builder and the source record no longer share it.
        this.info = data().deepCopy(fields()[6].schema(), other.info);
        fieldSetFlags()[6] = true;
      }
    }

    /**
      * Gets the value of the 'count_affected' field.
      * Number of records affected
      * @return The value.
      */
    public Long getCountAffected() {
      return count_affected;
    }

    /**
      * Sets the value of the 'count_affected' field.
      * Number of records affected
      * @param value The value of 'count_affected'.
      * @return This builder.
      */
    public com.midadex.protocol.execute_sql_proc_response.Builder setCountAffected(long value) {
      // Checks the value against the field schema. A primitive can never be null, so this always
      // passes.
      validate(fields()[0], value);
      this.count_affected = value;
      fieldSetFlags()[0] = true;
      return this;
    }

    /**
      * Checks whether the 'count_affected' field has been set.
      * Number of records affected
      * @return True if the 'count_affected' field has been set, false otherwise.
      */
    public boolean hasCountAffected() {
      return fieldSetFlags()[0];
    }


    /**
      * Clears the value of the 'count_affected' field.
      * Number of records affected
      * @return This builder.
      */
    public com.midadex.protocol.execute_sql_proc_response.Builder clearCountAffected() {
      // Leaves the old value in place. Only the flag is reset, and build then looks for a schema
      // default.
      fieldSetFlags()[0] = false;
      return this;
    }

    /**
      * Gets the value of the 'response_schema_str' field.
      * Avro schema string for the result data
      * @return The value.
      */
    public String getResponseSchemaStr() {
      return response_schema_str;
    }

    /**
      * Sets the value of the 'response_schema_str' field.
      * Avro schema string for the result data
      * @param value The value of 'response_schema_str'.
      * @return This builder.
      */
    public com.midadex.protocol.execute_sql_proc_response.Builder setResponseSchemaStr(String value) {
      // Throws if value is null, because the field schema does not allow null.
      validate(fields()[1], value);
      this.response_schema_str = value;
      fieldSetFlags()[1] = true;
      return this;
    }

    /**
      * Checks whether the 'response_schema_str' field has been set.
      * Avro schema string for the result data
      * @return True if the 'response_schema_str' field has been set, false otherwise.
      */
    public boolean hasResponseSchemaStr() {
      return fieldSetFlags()[1];
    }


    /**
      * Clears the value of the 'response_schema_str' field.
      * Avro schema string for the result data
      * @return This builder.
      */
    public com.midadex.protocol.execute_sql_proc_response.Builder clearResponseSchemaStr() {
      // Clearing a reference field also drops the value, unlike the primitive fields.
      response_schema_str = null;
      fieldSetFlags()[1] = false;
      return this;
    }

    /**
      * Gets the value of the 'binary_encoded_response' field.
      * Binary-encoded result data
      * @return The value.
      */
    public java.nio.ByteBuffer getBinaryEncodedResponse() {
      return binary_encoded_response;
    }

    /**
      * Sets the value of the 'binary_encoded_response' field.
      * Binary-encoded result data
      * @param value The value of 'binary_encoded_response'.
      * @return This builder.
      */
    public com.midadex.protocol.execute_sql_proc_response.Builder setBinaryEncodedResponse(java.nio.ByteBuffer value) {
      // Throws if value is null. The buffer is kept by reference, not copied.
      validate(fields()[2], value);
      this.binary_encoded_response = value;
      fieldSetFlags()[2] = true;
      return this;
    }

    /**
      * Checks whether the 'binary_encoded_response' field has been set.
      * Binary-encoded result data
      * @return True if the 'binary_encoded_response' field has been set, false otherwise.
      */
    public boolean hasBinaryEncodedResponse() {
      return fieldSetFlags()[2];
    }


    /**
      * Clears the value of the 'binary_encoded_response' field.
      * Binary-encoded result data
      * @return This builder.
      */
    public com.midadex.protocol.execute_sql_proc_response.Builder clearBinaryEncodedResponse() {
      binary_encoded_response = null;
      fieldSetFlags()[2] = false;
      return this;
    }

    /**
      * Gets the value of the 'json_encoded_response' field.
      * JSON-encoded result data
      * @return The value.
      */
    public String getJsonEncodedResponse() {
      return json_encoded_response;
    }

    /**
      * Sets the value of the 'json_encoded_response' field.
      * JSON-encoded result data
      * @param value The value of 'json_encoded_response'.
      * @return This builder.
      */
    public com.midadex.protocol.execute_sql_proc_response.Builder setJsonEncodedResponse(String value) {
      // Throws if value is null.
      validate(fields()[3], value);
      this.json_encoded_response = value;
      fieldSetFlags()[3] = true;
      return this;
    }

    /**
      * Checks whether the 'json_encoded_response' field has been set.
      * JSON-encoded result data
      * @return True if the 'json_encoded_response' field has been set, false otherwise.
      */
    public boolean hasJsonEncodedResponse() {
      return fieldSetFlags()[3];
    }


    /**
      * Clears the value of the 'json_encoded_response' field.
      * JSON-encoded result data
      * @return This builder.
      */
    public com.midadex.protocol.execute_sql_proc_response.Builder clearJsonEncodedResponse() {
      json_encoded_response = null;
      fieldSetFlags()[3] = false;
      return this;
    }

    /**
      * Gets the value of the 'total_number_of_records' field.
      * Total record count
      * @return The value.
      */
    public Long getTotalNumberOfRecords() {
      return total_number_of_records;
    }

    /**
      * Sets the value of the 'total_number_of_records' field.
      * Total record count
      * @param value The value of 'total_number_of_records'.
      * @return This builder.
      */
    public com.midadex.protocol.execute_sql_proc_response.Builder setTotalNumberOfRecords(long value) {
      validate(fields()[4], value);
      this.total_number_of_records = value;
      fieldSetFlags()[4] = true;
      return this;
    }

    /**
      * Checks whether the 'total_number_of_records' field has been set.
      * Total record count
      * @return True if the 'total_number_of_records' field has been set, false otherwise.
      */
    public boolean hasTotalNumberOfRecords() {
      return fieldSetFlags()[4];
    }


    /**
      * Clears the value of the 'total_number_of_records' field.
      * Total record count
      * @return This builder.
      */
    public com.midadex.protocol.execute_sql_proc_response.Builder clearTotalNumberOfRecords() {
      // The stored number is kept, but build ignores it until the setter is called again.
      fieldSetFlags()[4] = false;
      return this;
    }

    /**
      * Gets the value of the 'has_more_records' field.
      * True if results were truncated
      * @return The value.
      */
    public Boolean getHasMoreRecords() {
      return has_more_records;
    }

    /**
      * Sets the value of the 'has_more_records' field.
      * True if results were truncated
      * @param value The value of 'has_more_records'.
      * @return This builder.
      */
    public com.midadex.protocol.execute_sql_proc_response.Builder setHasMoreRecords(boolean value) {
      validate(fields()[5], value);
      this.has_more_records = value;
      fieldSetFlags()[5] = true;
      return this;
    }

    /**
      * Checks whether the 'has_more_records' field has been set.
      * True if results were truncated
      * @return True if the 'has_more_records' field has been set, false otherwise.
      */
    public boolean hasHasMoreRecords() {
      return fieldSetFlags()[5];
    }


    /**
      * Clears the value of the 'has_more_records' field.
      * True if results were truncated
      * @return This builder.
      */
    public com.midadex.protocol.execute_sql_proc_response.Builder clearHasMoreRecords() {
      // The stored flag value is kept, but build ignores it until the setter is called again.
      fieldSetFlags()[5] = false;
      return this;
    }

    /**
      * Gets the value of the 'info' field.
      * Additional info
      * @return The value.
      */
    public java.util.Map<String,String> getInfo() {
      return info;
    }

    /**
      * Sets the value of the 'info' field.
      * Additional info
      * @param value The value of 'info'.
      * @return This builder.
      */
    public com.midadex.protocol.execute_sql_proc_response.Builder setInfo(java.util.Map<String,String> value) {
      // Throws if value is null. The map is kept by reference.
      validate(fields()[6], value);
      this.info = value;
      fieldSetFlags()[6] = true;
      return this;
    }

    /**
      * Checks whether the 'info' field has been set.
      * Additional info
      * @return True if the 'info' field has been set, false otherwise.
      */
    public boolean hasInfo() {
      return fieldSetFlags()[6];
    }


    /**
      * Clears the value of the 'info' field.
      * Additional info
      * @return This builder.
      */
    public com.midadex.protocol.execute_sql_proc_response.Builder clearInfo() {
      info = null;
      fieldSetFlags()[6] = false;
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public execute_sql_proc_response build() {
      try {
        execute_sql_proc_response record = new execute_sql_proc_response();
        // The schema declares no default for this field, so an unset field makes defaultValue
        // fail. build reports that as AvroRuntimeException.
        record.count_affected = fieldSetFlags()[0] ? this.count_affected : (Long) defaultValue(fields()[0]);
        record.response_schema_str = fieldSetFlags()[1] ? this.response_schema_str : (String) defaultValue(fields()[1]);
        record.binary_encoded_response = fieldSetFlags()[2] ? this.binary_encoded_response : (java.nio.ByteBuffer) defaultValue(fields()[2]);
        record.json_encoded_response = fieldSetFlags()[3] ? this.json_encoded_response : (String) defaultValue(fields()[3]);
        // Same rule as count_affected: this field must be set, or build fails.
        record.total_number_of_records = fieldSetFlags()[4] ? this.total_number_of_records : (Long) defaultValue(fields()[4]);
        record.has_more_records = fieldSetFlags()[5] ? this.has_more_records : (Boolean) defaultValue(fields()[5]);
        // The record shares this map with the builder. Later changes through the builder's map
        // show up in the built record.
        record.info = fieldSetFlags()[6] ? this.info : (java.util.Map<String,String>) defaultValue(fields()[6]);
        return record;
      } catch (Exception e) {
        // Wraps any failure, including a missing default, so callers see an unchecked Avro
        // exception.
        throw new org.apache.avro.AvroRuntimeException(e);
      }
    }
  }

  /**
   * Writer for Java Externalizable. It writes plain Avro binary with no single-object header.
   */
  @SuppressWarnings("unchecked")
  private static final org.apache.avro.io.DatumWriter<execute_sql_proc_response>
    WRITER$ = (org.apache.avro.io.DatumWriter<execute_sql_proc_response>)MODEL$.createDatumWriter(SCHEMA$);

  @Override public void writeExternal(java.io.ObjectOutput out)
    throws java.io.IOException {
    // Uses the same binary layout as READER$. Both sides must use this exact SCHEMA$.
    WRITER$.write(this, SpecificData.getEncoder(out));
  }

  /**
   * The reader schema equals the writer schema, so no schema resolution happens here.
   */
  @SuppressWarnings("unchecked")
  private static final org.apache.avro.io.DatumReader<execute_sql_proc_response>
    READER$ = (org.apache.avro.io.DatumReader<execute_sql_proc_response>)MODEL$.createDatumReader(SCHEMA$);

  @Override public void readExternal(java.io.ObjectInput in)
    throws java.io.IOException {
    // Fills this existing instance in place, overwriting every field in schema order.
    READER$.read(this, SpecificData.getDecoder(in));
  }

}
