package com.midadex.protocol;

import org.apache.avro.message.BinaryMessageDecoder;
import org.apache.avro.message.BinaryMessageEncoder;
import org.apache.avro.message.SchemaStore;
import org.apache.avro.specific.SpecificData;

@org.apache.avro.specific.AvroGenerated
public class populate_metadata_tables_internal_request extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  private static final long serialVersionUID = 2331936799847202398L;
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"populate_metadata_tables_internal_request\",\"namespace\":\"com.midadex.protocol\",\"fields\":[{\"name\":\"metadata_table\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"result_table\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"expression\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"options\",\"type\":{\"type\":\"map\",\"values\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"avro.java.string\":\"String\"},\"doc\":\"Optional parameters.\",\"value\":{\"default\":{},\"valid_keys\":{\"offset\":{},\"limit\":{},\"order_by\":{}}}}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }

  private static SpecificData MODEL$ = new SpecificData();

  private static final BinaryMessageEncoder<populate_metadata_tables_internal_request> ENCODER =
      new BinaryMessageEncoder<populate_metadata_tables_internal_request>(MODEL$, SCHEMA$);

  private static final BinaryMessageDecoder<populate_metadata_tables_internal_request> DECODER =
      new BinaryMessageDecoder<populate_metadata_tables_internal_request>(MODEL$, SCHEMA$);

  /**
   * Return the BinaryMessageDecoder instance used by this class.
   * @return the message decoder used by this class
   */
  public static BinaryMessageDecoder<populate_metadata_tables_internal_request> getDecoder() {
    return DECODER;
  }

  /**
   * Create a new BinaryMessageDecoder instance for this class that uses the specified {@link SchemaStore}.
   * @param resolver a {@link SchemaStore} used to find schemas by fingerprint
   * @return a BinaryMessageDecoder instance for this class backed by the given SchemaStore
   */
  public static BinaryMessageDecoder<populate_metadata_tables_internal_request> createDecoder(SchemaStore resolver) {
    return new BinaryMessageDecoder<populate_metadata_tables_internal_request>(MODEL$, SCHEMA$, resolver);
  }

  /**
   * Serializes this populate_metadata_tables_internal_request to a ByteBuffer.
   * @return a buffer holding the serialized data for this instance
   * @throws java.io.IOException if this instance could not be serialized
   */
  public java.nio.ByteBuffer toByteBuffer() throws java.io.IOException {
    return ENCODER.encode(this);
  }

  /**
   * Deserializes a populate_metadata_tables_internal_request from a ByteBuffer.
   * @param b a byte buffer holding serialized data for an instance of this class
   * @return a populate_metadata_tables_internal_request instance decoded from the given buffer
   * @throws java.io.IOException if the given bytes could not be deserialized into an instance of this class
   */
  public static populate_metadata_tables_internal_request fromByteBuffer(
      java.nio.ByteBuffer b) throws java.io.IOException {
    return DECODER.decode(b);
  }

  @Deprecated public java.lang.String metadata_table;
  @Deprecated public java.lang.String result_table;
  @Deprecated public java.lang.String expression;
  @Deprecated public java.util.Map<java.lang.String,java.lang.String> options;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.  If that is desired then
   * one should use <code>newBuilder()</code>.
   */
  public populate_metadata_tables_internal_request() {}

  /**
   * All-args constructor.
   * @param metadata_table The value for metadata_table
   * @param result_table The value for result_table
   * @param expression The value for expression
   * @param options The value for options Optional parameters.
   */
  public populate_metadata_tables_internal_request(java.lang.String metadata_table, java.lang.String result_table, java.lang.String expression, java.util.Map<java.lang.String,java.lang.String> options) {
    this.metadata_table = metadata_table;
    this.result_table = result_table;
    this.expression = expression;
    this.options = options;
  }

  @Override
  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call.
  @Override
  public java.lang.Object get(int field$) {
    switch (field$) {
    case 0: return metadata_table;
    case 1: return result_table;
    case 2: return expression;
    case 3: return options;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  // Used by DatumReader.  Applications should not call.
  @Override
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    case 0: metadata_table = (java.lang.String)value$; break;
    case 1: result_table = (java.lang.String)value$; break;
    case 2: expression = (java.lang.String)value$; break;
    case 3: options = (java.util.Map<java.lang.String,java.lang.String>)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * Gets the value of the 'metadata_table' field.
   * @return The value of the 'metadata_table' field.
   */
  public java.lang.String getMetadataTable() {
    return metadata_table;
  }


  /**
   * Sets the value of the 'metadata_table' field.
   * @param value the value to set.
   */
  public void setMetadataTable(java.lang.String value) {
    this.metadata_table = value;
  }

  /**
   * Gets the value of the 'result_table' field.
   * @return The value of the 'result_table' field.
   */
  public java.lang.String getResultTable() {
    return result_table;
  }


  /**
   * Sets the value of the 'result_table' field.
   * @param value the value to set.
   */
  public void setResultTable(java.lang.String value) {
    this.result_table = value;
  }

  /**
   * Gets the value of the 'expression' field.
   * @return The value of the 'expression' field.
   */
  public java.lang.String getExpression() {
    return expression;
  }


  /**
   * Sets the value of the 'expression' field.
   * @param value the value to set.
   */
  public void setExpression(java.lang.String value) {
    this.expression = value;
  }

  /**
   * Gets the value of the 'options' field.
   * Optional parameters.
   * @return The value of the 'options' field.
   */
  public java.util.Map<java.lang.String,java.lang.String> getOptions() {
    return options;
  }


  /**
   * Sets the value of the 'options' field.
   * Optional parameters.
   * @param value the value to set.
   */
  public void setOptions(java.util.Map<java.lang.String,java.lang.String> value) {
    this.options = value;
  }

  /**
   * Creates a new populate_metadata_tables_internal_request RecordBuilder.
   * @return A new populate_metadata_tables_internal_request RecordBuilder
   */
  public static com.midadex.protocol.populate_metadata_tables_internal_request.Builder newBuilder() {
    return new com.midadex.protocol.populate_metadata_tables_internal_request.Builder();
  }

  /**
   * Creates a new populate_metadata_tables_internal_request RecordBuilder by copying an existing Builder.
   * @param other The existing builder to copy.
   * @return A new populate_metadata_tables_internal_request RecordBuilder
   */
  public static com.midadex.protocol.populate_metadata_tables_internal_request.Builder newBuilder(com.midadex.protocol.populate_metadata_tables_internal_request.Builder other) {
    return new com.midadex.protocol.populate_metadata_tables_internal_request.Builder(other);
  }

  /**
   * Creates a new populate_metadata_tables_internal_request RecordBuilder by copying an existing populate_metadata_tables_internal_request instance.
   * @param other The existing instance to copy.
   * @return A new populate_metadata_tables_internal_request RecordBuilder
   */
  public static com.midadex.protocol.populate_metadata_tables_internal_request.Builder newBuilder(com.midadex.protocol.populate_metadata_tables_internal_request other) {
    return new com.midadex.protocol.populate_metadata_tables_internal_request.Builder(other);
  }

  /**
   * RecordBuilder for populate_metadata_tables_internal_request instances.
   */
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<populate_metadata_tables_internal_request>
    implements org.apache.avro.data.RecordBuilder<populate_metadata_tables_internal_request> {

    private java.lang.String metadata_table;
    private java.lang.String result_table;
    private java.lang.String expression;
    private java.util.Map<java.lang.String,java.lang.String> options;

    /** Creates a new Builder */
    private Builder() {
      super(SCHEMA$);
    }

    /**
     * Creates a Builder by copying an existing Builder.
     * @param other The existing Builder to copy.
     */
    private Builder(com.midadex.protocol.populate_metadata_tables_internal_request.Builder other) {
      super(other);
      if (isValidValue(fields()[0], other.metadata_table)) {
        this.metadata_table = data().deepCopy(fields()[0].schema(), other.metadata_table);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.result_table)) {
        this.result_table = data().deepCopy(fields()[1].schema(), other.result_table);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.expression)) {
        this.expression = data().deepCopy(fields()[2].schema(), other.expression);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.options)) {
        this.options = data().deepCopy(fields()[3].schema(), other.options);
        fieldSetFlags()[3] = true;
      }
    }

    /**
     * Creates a Builder by copying an existing populate_metadata_tables_internal_request instance
     * @param other The existing instance to copy.
     */
    private Builder(com.midadex.protocol.populate_metadata_tables_internal_request other) {
      super(SCHEMA$);
      if (isValidValue(fields()[0], other.metadata_table)) {
        this.metadata_table = data().deepCopy(fields()[0].schema(), other.metadata_table);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.result_table)) {
        this.result_table = data().deepCopy(fields()[1].schema(), other.result_table);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.expression)) {
        this.expression = data().deepCopy(fields()[2].schema(), other.expression);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.options)) {
        this.options = data().deepCopy(fields()[3].schema(), other.options);
        fieldSetFlags()[3] = true;
      }
    }

    /**
      * Gets the value of the 'metadata_table' field.
      * @return The value.
      */
    public java.lang.String getMetadataTable() {
      return metadata_table;
    }


    /**
      * Sets the value of the 'metadata_table' field.
      * @param value The value of 'metadata_table'.
      * @return This builder.
      */
    public com.midadex.protocol.populate_metadata_tables_internal_request.Builder setMetadataTable(java.lang.String value) {
      validate(fields()[0], value);
      this.metadata_table = value;
      fieldSetFlags()[0] = true;
      return this;
    }

    /**
      * Checks whether the 'metadata_table' field has been set.
      * @return True if the 'metadata_table' field has been set, false otherwise.
      */
    public boolean hasMetadataTable() {
      return fieldSetFlags()[0];
    }


    /**
      * Clears the value of the 'metadata_table' field.
      * @return This builder.
      */
    public com.midadex.protocol.populate_metadata_tables_internal_request.Builder clearMetadataTable() {
      metadata_table = null;
      fieldSetFlags()[0] = false;
      return this;
    }

    /**
      * Gets the value of the 'result_table' field.
      * @return The value.
      */
    public java.lang.String getResultTable() {
      return result_table;
    }


    /**
      * Sets the value of the 'result_table' field.
      * @param value The value of 'result_table'.
      * @return This builder.
      */
    public com.midadex.protocol.populate_metadata_tables_internal_request.Builder setResultTable(java.lang.String value) {
      validate(fields()[1], value);
      this.result_table = value;
      fieldSetFlags()[1] = true;
      return this;
    }

    /**
      * Checks whether the 'result_table' field has been set.
      * @return True if the 'result_table' field has been set, false otherwise.
      */
    public boolean hasResultTable() {
      return fieldSetFlags()[1];
    }


    /**
      * Clears the value of the 'result_table' field.
      * @return This builder.
      */
    public com.midadex.protocol.populate_metadata_tables_internal_request.Builder clearResultTable() {
      result_table = null;
      fieldSetFlags()[1] = false;
      return this;
    }

    /**
      * Gets the value of the 'expression' field.
      * @return The value.
      */
    public java.lang.String getExpression() {
      return expression;
    }


    /**
      * Sets the value of the 'expression' field.
      * @param value The value of 'expression'.
      * @return This builder.
      */
    public com.midadex.protocol.populate_metadata_tables_internal_request.Builder setExpression(java.lang.String value) {
      validate(fields()[2], value);
      this.expression = value;
      fieldSetFlags()[2] = true;
      return this;
    }

    /**
      * Checks whether the 'expression' field has been set.
      * @return True if the 'expression' field has been set, false otherwise.
      */
    public boolean hasExpression() {
      return fieldSetFlags()[2];
    }


    /**
      * Clears the value of the 'expression' field.
      * @return This builder.
      */
    public com.midadex.protocol.populate_metadata_tables_internal_request.Builder clearExpression() {
      expression = null;
      fieldSetFlags()[2] = false;
      return this;
    }

    /**
      * Gets the value of the 'options' field.
      * Optional parameters.
      * @return The value.
      */
    public java.util.Map<java.lang.String,java.lang.String> getOptions() {
      return options;
    }


    /**
      * Sets the value of the 'options' field.
      * Optional parameters.
      * @param value The value of 'options'.
      * @return This builder.
      */
    public com.midadex.protocol.populate_metadata_tables_internal_request.Builder setOptions(java.util.Map<java.lang.String,java.lang.String> value) {
      validate(fields()[3], value);
      this.options = value;
      fieldSetFlags()[3] = true;
      return this;
    }

    /**
      * Checks whether the 'options' field has been set.
      * Optional parameters.
      * @return True if the 'options' field has been set, false otherwise.
      */
    public boolean hasOptions() {
      return fieldSetFlags()[3];
    }


    /**
      * Clears the value of the 'options' field.
      * Optional parameters.
      * @return This builder.
      */
    public com.midadex.protocol.populate_metadata_tables_internal_request.Builder clearOptions() {
      options = null;
      fieldSetFlags()[3] = false;
      return this;
    }

    @Override
    public populate_metadata_tables_internal_request build() {
      try {
        populate_metadata_tables_internal_request record = new populate_metadata_tables_internal_request();
        record.metadata_table = fieldSetFlags()[0] ? this.metadata_table : (java.lang.String) defaultValue(fields()[0]);
        record.result_table = fieldSetFlags()[1] ? this.result_table : (java.lang.String) defaultValue(fields()[1]);
        record.expression = fieldSetFlags()[2] ? this.expression : (java.lang.String) defaultValue(fields()[2]);
        record.options = fieldSetFlags()[3] ? this.options : (java.util.Map<java.lang.String,java.lang.String>) defaultValue(fields()[3]);
        return record;
      } catch (java.lang.Exception e) {
        throw new org.apache.avro.AvroRuntimeException(e);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static final org.apache.avro.io.DatumWriter<populate_metadata_tables_internal_request>
    WRITER$ = (org.apache.avro.io.DatumWriter<populate_metadata_tables_internal_request>)MODEL$.createDatumWriter(SCHEMA$);

  @Override public void writeExternal(java.io.ObjectOutput out)
    throws java.io.IOException {
    WRITER$.write(this, SpecificData.getEncoder(out));
  }

  @SuppressWarnings("unchecked")
  private static final org.apache.avro.io.DatumReader<populate_metadata_tables_internal_request>
    READER$ = (org.apache.avro.io.DatumReader<populate_metadata_tables_internal_request>)MODEL$.createDatumReader(SCHEMA$);

  @Override public void readExternal(java.io.ObjectInput in)
    throws java.io.IOException {
    READER$.read(this, SpecificData.getDecoder(in));
  }

}
