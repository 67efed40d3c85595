package com.midadex.protocol;

import org.apache.avro.message.BinaryMessageDecoder;
import org.apache.avro.message.BinaryMessageEncoder;
import org.apache.avro.message.SchemaStore;
import org.apache.avro.specific.SpecificData;

@org.apache.avro.specific.AvroGenerated
public class cursor_operations_internal_request extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  private static final long serialVersionUID = -5505554042127668302L;
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"cursor_operations_internal_request\",\"namespace\":\"com.midadex.protocol\",\"fields\":[{\"name\":\"cursor_name\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"cursor_operation\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"value\":{\"valid_choices\":{\"declare\":{\"value\":{}},\"open\":{\"value\":{}},\"fetch\":{\"value\":{}},\"close\":{\"value\":{}}}}},{\"name\":\"output_column_names\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}},{\"name\":\"output_column_types\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}},{\"name\":\"output_column_nullable\",\"type\":\"bytes\"},{\"name\":\"options\",\"type\":{\"type\":\"map\",\"values\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"avro.java.string\":\"String\"},\"doc\":\"Optional parameters.\",\"value\":{\"default\":{},\"valid_keys\":{\"is_scrollable\":{\"doc\":\"\",\"value\":{}},\"is_binary_transport\":{\"doc\":\"\",\"value\":{}},\"query\":{\"doc\":\"\",\"value\":{}},\"fetch_type\":{\"doc\":\"\",\"value\":{}},\"fetch_count\":{\"doc\":\"\",\"value\":{}},\"order_by\":{\"doc\":\"\",\"value\":{}},\"parent_connection_id\":{\"doc\":\"<DEVELOPER>\",\"value\":{\"default\":\"\",\"internal_option\":true}},\"withhold_cursor\":{\"doc\":\"\",\"value\":{}}}}}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }

	private static SpecificData MODEL$ = new SpecificData();

	private static final BinaryMessageEncoder<cursor_operations_internal_request> ENCODER =
			new BinaryMessageEncoder<>(MODEL$, SCHEMA$);
	private static final BinaryMessageDecoder<cursor_operations_internal_request> DECODER =
			new BinaryMessageDecoder<>(MODEL$, SCHEMA$);

	public static BinaryMessageDecoder<cursor_operations_internal_request> getDecoder() {
		return DECODER;
	}

/**
   * Create a new BinaryMessageDecoder instance for this class that uses the specified {@link SchemaStore}.
   * @param resolver a {@link SchemaStore} used to find schemas by fingerprint
   * @return a BinaryMessageDecoder instance for this class backed by the given SchemaStore
   */
  public static BinaryMessageDecoder<cursor_operations_internal_request> createDecoder(SchemaStore resolver) {
    return new BinaryMessageDecoder<>(MODEL$, SCHEMA$, resolver);
  }

	/**
   * Serializes this cursor_operations_internal_request to a ByteBuffer.
   * @return a buffer holding the serialized data for this instance
   * @throws java.io.IOException if this instance could not be serialized
   */
  public java.nio.ByteBuffer toByteBuffer() throws java.io.IOException {
    return ENCODER.encode(this);
  }

  /**
   * Deserializes a cursor_operations_internal_request from a ByteBuffer.
   * @param b a byte buffer holding serialized data for an instance of this class
   * @return a cursor_operations_internal_request instance decoded from the given buffer
   * @throws java.io.IOException if the given bytes could not be deserialized into an instance of this class
   */
  public static cursor_operations_internal_request fromByteBuffer(
      java.nio.ByteBuffer b) throws java.io.IOException {
    return DECODER.decode(b);
  }

  @Deprecated public java.lang.String cursor_name;
   @Deprecated public java.lang.String cursor_operation;
  @Deprecated public java.util.List<java.lang.String> output_column_names;
   @Deprecated public java.util.List<java.lang.String> output_column_types;
   @Deprecated public java.nio.ByteBuffer output_column_nullable;
   @Deprecated public java.util.Map<java.lang.String,java.lang.String> options;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.  If that is desired then
   * one should use <code>newBuilder()</code>.
   */
  public cursor_operations_internal_request() {}

  /**
   * All-args constructor.
   * @param cursor_name The value for the new field
   * @param cursor_operation The value for the new field
   * @param output_column_names The value for the new field
   * @param output_column_types The value for the new field
   * @param output_column_nullable The value for the new field
   * @param options The value for the new field
   */
  public cursor_operations_internal_request(java.lang.String cursor_name, java.lang.String cursor_operation, java.util.List<java.lang.String> output_column_names, java.util.List<java.lang.String> output_column_types, java.nio.ByteBuffer output_column_nullable, java.util.Map<java.lang.String,java.lang.String> options) {
    this.cursor_name = cursor_name;
    this.cursor_operation = cursor_operation;
    this.output_column_names = output_column_names;
    this.output_column_types = output_column_types;
    this.output_column_nullable = output_column_nullable;
    this.options = options;
  }

  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call.
  public java.lang.Object get(int field$) {
    switch (field$) {
    case 0: return cursor_name;
    case 1: return cursor_operation;
    case 2: return output_column_names;
    case 3: return output_column_types;
    case 4: return output_column_nullable;
    case 5: return options;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  // Used by DatumReader.  Applications should not call.
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    case 0: cursor_name = (java.lang.String)value$; break;
    case 1: cursor_operation = (java.lang.String)value$; break;
    case 2: output_column_names = (java.util.List<java.lang.String>)value$; break;
    case 3: output_column_types = (java.util.List<java.lang.String>)value$; break;
    case 4: output_column_nullable = (java.nio.ByteBuffer)value$; break;
    case 5: options = (java.util.Map<java.lang.String,java.lang.String>)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * Gets the value of the 'cursor_name' field.
   * @return The value of the 'cursor_name' field.
   */
  public java.lang.String getCursorName() {
    return cursor_name;
  }

  /**
   * Sets the value of the 'cursor_name' field.
   * @param value the value to set.
   */
  public void setCursorName(java.lang.String value) {
    this.cursor_name = value;
  }

  /**
   * Gets the value of the 'cursor_operation' field.
   * @return The value of the 'cursor_operation' field.
   */
  public java.lang.String getCursorOperation() {
    return cursor_operation;
  }

  /**
   * Sets the value of the 'cursor_operation' field.
   * @param value the value to set.
   */
  public void setCursorOperation(java.lang.String value) {
    this.cursor_operation = value;
  }

  /**
   * Gets the value of the 'output_column_names' field.
   * @return The value of the 'output_column_names' field.
   */
  public java.util.List<java.lang.String> getOutputColumnNames() {
    return output_column_names;
  }

  /**
   * Sets the value of the 'output_column_names' field.
   * @param value the value to set.
   */
  public void setOutputColumnNames(java.util.List<java.lang.String> value) {
    this.output_column_names = value;
  }

  /**
   * Gets the value of the 'output_column_types' field.
   * @return The value of the 'output_column_types' field.
   */
  public java.util.List<java.lang.String> getOutputColumnTypes() {
    return output_column_types;
  }

  /**
   * Sets the value of the 'output_column_types' field.
   * @param value the value to set.
   */
  public void setOutputColumnTypes(java.util.List<java.lang.String> value) {
    this.output_column_types = value;
  }

  /**
   * Gets the value of the 'output_column_nullable' field.
   * @return The value of the 'output_column_nullable' field.
   */
  public java.nio.ByteBuffer getOutputColumnNullable() {
    return output_column_nullable;
  }

  /**
   * Sets the value of the 'output_column_nullable' field.
   * @param value the value to set.
   */
  public void setOutputColumnNullable(java.nio.ByteBuffer value) {
    this.output_column_nullable = value;
  }

  /**
   * Gets the value of the 'options' field.
   * @return The value of the 'options' field.
   */
  public java.util.Map<java.lang.String,java.lang.String> getOptions() {
    return options;
  }

  /**
   * Sets the value of the 'options' field.
   * @param value the value to set.
   */
  public void setOptions(java.util.Map<java.lang.String,java.lang.String> value) {
    this.options = value;
  }

  /**
   * Creates a new cursor_operations_internal_request RecordBuilder.
   * @return A new cursor_operations_internal_request RecordBuilder
   */
  public static com.midadex.protocol.cursor_operations_internal_request.Builder newBuilder() {
    return new com.midadex.protocol.cursor_operations_internal_request.Builder();
  }

  /**
   * Creates a new cursor_operations_internal_request RecordBuilder by copying an existing Builder.
   * @param other The existing builder to copy.
   * @return A new cursor_operations_internal_request RecordBuilder
   */
  public static com.midadex.protocol.cursor_operations_internal_request.Builder newBuilder(com.midadex.protocol.cursor_operations_internal_request.Builder other) {
    return new com.midadex.protocol.cursor_operations_internal_request.Builder(other);
  }

  /**
   * Creates a new cursor_operations_internal_request RecordBuilder by copying an existing cursor_operations_internal_request instance.
   * @param other The existing instance to copy.
   * @return A new cursor_operations_internal_request RecordBuilder
   */
  public static com.midadex.protocol.cursor_operations_internal_request.Builder newBuilder(com.midadex.protocol.cursor_operations_internal_request other) {
    return new com.midadex.protocol.cursor_operations_internal_request.Builder(other);
  }

  /**
   * RecordBuilder for cursor_operations_internal_request instances.
   */
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<cursor_operations_internal_request>
    implements org.apache.avro.data.RecordBuilder<cursor_operations_internal_request> {

    private java.lang.String cursor_name;
    private java.lang.String cursor_operation;
    private java.util.List<java.lang.String> output_column_names;
    private java.util.List<java.lang.String> output_column_types;
    private java.nio.ByteBuffer output_column_nullable;
    private java.util.Map<java.lang.String,java.lang.String> options;

    /** Creates a new Builder */
    private Builder() {
      super(SCHEMA$);
    }

    /**
     * Creates a Builder by copying an existing Builder.
     * @param other The existing Builder to copy.
     */
    private Builder(com.midadex.protocol.cursor_operations_internal_request.Builder other) {
      super(other);
      if (isValidValue(fields()[0], other.cursor_name)) {
        this.cursor_name = data().deepCopy(fields()[0].schema(), other.cursor_name);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.cursor_operation)) {
        this.cursor_operation = data().deepCopy(fields()[1].schema(), other.cursor_operation);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.output_column_names)) {
        this.output_column_names = data().deepCopy(fields()[2].schema(), other.output_column_names);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.output_column_types)) {
        this.output_column_types = data().deepCopy(fields()[3].schema(), other.output_column_types);
        fieldSetFlags()[3] = true;
      }
      if (isValidValue(fields()[4], other.output_column_nullable)) {
        this.output_column_nullable = data().deepCopy(fields()[4].schema(), other.output_column_nullable);
        fieldSetFlags()[4] = true;
      }
      if (isValidValue(fields()[5], other.options)) {
        this.options = data().deepCopy(fields()[5].schema(), other.options);
        fieldSetFlags()[5] = true;
      }
    }

    /**
     * Creates a Builder by copying an existing cursor_operations_internal_request instance
     * @param other The existing instance to copy.
     */
    private Builder(com.midadex.protocol.cursor_operations_internal_request other) {
      super(SCHEMA$);
      if (isValidValue(fields()[0], other.cursor_name)) {
        this.cursor_name = data().deepCopy(fields()[0].schema(), other.cursor_name);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.cursor_operation)) {
        this.cursor_operation = data().deepCopy(fields()[1].schema(), other.cursor_operation);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.output_column_names)) {
        this.output_column_names = data().deepCopy(fields()[2].schema(), other.output_column_names);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.output_column_types)) {
        this.output_column_types = data().deepCopy(fields()[3].schema(), other.output_column_types);
        fieldSetFlags()[3] = true;
      }
      if (isValidValue(fields()[4], other.output_column_nullable)) {
        this.output_column_nullable = data().deepCopy(fields()[4].schema(), other.output_column_nullable);
        fieldSetFlags()[4] = true;
      }
      if (isValidValue(fields()[5], other.options)) {
        this.options = data().deepCopy(fields()[5].schema(), other.options);
        fieldSetFlags()[5] = true;
      }
    }

    /**
      * Gets the value of the 'cursor_name' field.
      * @return The value.
      */
    public java.lang.String getCursorName() {
      return cursor_name;
    }

    /**
      * Sets the value of the 'cursor_name' field.
      * @param value The value of 'cursor_name'.
      * @return This builder.
      */
    public com.midadex.protocol.cursor_operations_internal_request.Builder setCursorName(java.lang.String value) {
      validate(fields()[0], value);
      this.cursor_name = value;
      fieldSetFlags()[0] = true;
      return this;
    }

    /**
      * Checks whether the 'cursor_name' field has been set.
      * @return True if the 'cursor_name' field has been set, false otherwise.
      */
    public boolean hasCursorName() {
      return fieldSetFlags()[0];
    }


    /**
      * Clears the value of the 'cursor_name' field.
      * @return This builder.
      */
    public com.midadex.protocol.cursor_operations_internal_request.Builder clearCursorName() {
      cursor_name = null;
      fieldSetFlags()[0] = false;
      return this;
    }

    /**
      * Gets the value of the 'cursor_operation' field.
      * @return The value.
      */
    public java.lang.String getCursorOperation() {
      return cursor_operation;
    }

    /**
      * Sets the value of the 'cursor_operation' field.
      * @param value The value of 'cursor_operation'.
      * @return This builder.
      */
    public com.midadex.protocol.cursor_operations_internal_request.Builder setCursorOperation(java.lang.String value) {
      validate(fields()[1], value);
      this.cursor_operation = value;
      fieldSetFlags()[1] = true;
      return this;
    }

    /**
      * Checks whether the 'cursor_operation' field has been set.
      * @return True if the 'cursor_operation' field has been set, false otherwise.
      */
    public boolean hasCursorOperation() {
      return fieldSetFlags()[1];
    }


    /**
      * Clears the value of the 'cursor_operation' field.
      * @return This builder.
      */
    public com.midadex.protocol.cursor_operations_internal_request.Builder clearCursorOperation() {
      cursor_operation = null;
      fieldSetFlags()[1] = false;
      return this;
    }

    /**
      * Gets the value of the 'output_column_names' field.
      * @return The value.
      */
    public java.util.List<java.lang.String> getOutputColumnNames() {
      return output_column_names;
    }

    /**
      * Sets the value of the 'output_column_names' field.
      * @param value The value of 'output_column_names'.
      * @return This builder.
      */
    public com.midadex.protocol.cursor_operations_internal_request.Builder setOutputColumnNames(java.util.List<java.lang.String> value) {
      validate(fields()[2], value);
      this.output_column_names = value;
      fieldSetFlags()[2] = true;
      return this;
    }

    /**
      * Checks whether the 'output_column_names' field has been set.
      * @return True if the 'output_column_names' field has been set, false otherwise.
      */
    public boolean hasOutputColumnNames() {
      return fieldSetFlags()[2];
    }


    /**
      * Clears the value of the 'output_column_names' field.
      * @return This builder.
      */
    public com.midadex.protocol.cursor_operations_internal_request.Builder clearOutputColumnNames() {
      output_column_names = null;
      fieldSetFlags()[2] = false;
      return this;
    }

    /**
      * Gets the value of the 'output_column_types' field.
      * @return The value.
      */
    public java.util.List<java.lang.String> getOutputColumnTypes() {
      return output_column_types;
    }

    /**
      * Sets the value of the 'output_column_types' field.
      * @param value The value of 'output_column_types'.
      * @return This builder.
      */
    public com.midadex.protocol.cursor_operations_internal_request.Builder setOutputColumnTypes(java.util.List<java.lang.String> value) {
      validate(fields()[3], value);
      this.output_column_types = value;
      fieldSetFlags()[3] = true;
      return this;
    }

    /**
      * Checks whether the 'output_column_types' field has been set.
      * @return True if the 'output_column_types' field has been set, false otherwise.
      */
    public boolean hasOutputColumnTypes() {
      return fieldSetFlags()[3];
    }


    /**
      * Clears the value of the 'output_column_types' field.
      * @return This builder.
      */
    public com.midadex.protocol.cursor_operations_internal_request.Builder clearOutputColumnTypes() {
      output_column_types = null;
      fieldSetFlags()[3] = false;
      return this;
    }

    /**
      * Gets the value of the 'output_column_nullable' field.
      * @return The value.
      */
    public java.nio.ByteBuffer getOutputColumnNullable() {
      return output_column_nullable;
    }

    /**
      * Sets the value of the 'output_column_nullable' field.
      * @param value The value of 'output_column_nullable'.
      * @return This builder.
      */
    public com.midadex.protocol.cursor_operations_internal_request.Builder setOutputColumnNullable(java.nio.ByteBuffer value) {
      validate(fields()[4], value);
      this.output_column_nullable = value;
      fieldSetFlags()[4] = true;
      return this;
    }

    /**
      * Checks whether the 'output_column_nullable' field has been set.
      * @return True if the 'output_column_nullable' field has been set, false otherwise.
      */
    public boolean hasOutputColumnNullable() {
      return fieldSetFlags()[4];
    }


    /**
      * Clears the value of the 'output_column_nullable' field.
      * @return This builder.
      */
    public com.midadex.protocol.cursor_operations_internal_request.Builder clearOutputColumnNullable() {
      output_column_nullable = null;
      fieldSetFlags()[4] = false;
      return this;
    }

    /**
      * Gets the value of the 'options' field.
      * @return The value.
      */
    public java.util.Map<java.lang.String,java.lang.String> getOptions() {
      return options;
    }

    /**
      * Sets the value of the 'options' field.
      * @param value The value of 'options'.
      * @return This builder.
      */
    public com.midadex.protocol.cursor_operations_internal_request.Builder setOptions(java.util.Map<java.lang.String,java.lang.String> value) {
      validate(fields()[5], value);
      this.options = value;
      fieldSetFlags()[5] = true;
      return this;
    }

    /**
      * Checks whether the 'options' field has been set.
      * @return True if the 'options' field has been set, false otherwise.
      */
    public boolean hasOptions() {
      return fieldSetFlags()[5];
    }


    /**
      * Clears the value of the 'options' field.
      * @return This builder.
      */
    public com.midadex.protocol.cursor_operations_internal_request.Builder clearOptions() {
      options = null;
      fieldSetFlags()[5] = false;
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public cursor_operations_internal_request build() {
      try {
        cursor_operations_internal_request record = new cursor_operations_internal_request();
        record.cursor_name = fieldSetFlags()[0] ? this.cursor_name : (java.lang.String) defaultValue(fields()[0]);
        record.cursor_operation = fieldSetFlags()[1] ? this.cursor_operation : (java.lang.String) defaultValue(fields()[1]);
        record.output_column_names = fieldSetFlags()[2] ? this.output_column_names : (java.util.List<java.lang.String>) defaultValue(fields()[2]);
        record.output_column_types = fieldSetFlags()[3] ? this.output_column_types : (java.util.List<java.lang.String>) defaultValue(fields()[3]);
        record.output_column_nullable = fieldSetFlags()[4] ? this.output_column_nullable : (java.nio.ByteBuffer) defaultValue(fields()[4]);
        record.options = fieldSetFlags()[5] ? this.options : (java.util.Map<java.lang.String,java.lang.String>) defaultValue(fields()[5]);
        return record;
      } catch (Exception e) {
        throw new org.apache.avro.AvroRuntimeException(e);
      }
    }
  }

  private static final org.apache.avro.io.DatumWriter<cursor_operations_internal_request> WRITER$ = (org.apache.avro.io.DatumWriter<cursor_operations_internal_request>)MODEL$.createDatumWriter(SCHEMA$);

  @Override public void writeExternal(java.io.ObjectOutput out)
    throws java.io.IOException {
    WRITER$.write(this, SpecificData.getEncoder(out));
  }

  private static final org.apache.avro.io.DatumReader<cursor_operations_internal_request> READER$ = (org.apache.avro.io.DatumReader<cursor_operations_internal_request>)MODEL$.createDatumReader(SCHEMA$);

  @Override public void readExternal(java.io.ObjectInput in)
    throws java.io.IOException {
    READER$.read(this, SpecificData.getDecoder(in));
  }

}
