package com.midadex.protocol;

import org.apache.avro.message.BinaryMessageDecoder;
import org.apache.avro.message.BinaryMessageEncoder;
import org.apache.avro.message.SchemaStore;
import org.apache.avro.specific.SpecificData;

@org.apache.avro.specific.AvroGenerated
public class alter_sql_proc_internal_request extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  private static final long serialVersionUID = 8903854334955334857L;
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"alter_sql_proc_internal_request\",\"namespace\":\"com.midadex.protocol\",\"fields\":[{\"name\":\"procedure_name\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"schema\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"procedure_text\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"objects_used\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}},{\"name\":\"options\",\"type\":{\"type\":\"map\",\"values\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"avro.java.string\":\"String\"},\"doc\":\"Optional parameters.\",\"value\":{\"default\":{},\"valid_keys\":{\"comment\":{\"doc\":\"\",\"value\":{}},\"execute_as\":{\"doc\":\"\",\"value\":{}},\"refresh_period\":{\"doc\":\"\",\"value\":{}},\"refresh_span\":{\"doc\":\"\",\"value\":{}},\"refresh_start_time\":{\"doc\":\"\",\"value\":{}},\"refresh_stop_time\":{\"doc\":\"\",\"value\":{}}}}}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }
  private static SpecificData MODEL$ = new SpecificData();

  private static final BinaryMessageEncoder<alter_sql_proc_internal_request> ENCODER =
      new BinaryMessageEncoder<alter_sql_proc_internal_request>(MODEL$, SCHEMA$);

  private static final BinaryMessageDecoder<alter_sql_proc_internal_request> DECODER =
      new BinaryMessageDecoder<alter_sql_proc_internal_request>(MODEL$, SCHEMA$);

  /**
   * Return the BinaryMessageDecoder instance used by this class.
   * @return the message decoder used by this class
   */
  public static BinaryMessageDecoder<alter_sql_proc_internal_request> getDecoder() {
    return DECODER;
  }

  /**
   * Create a new BinaryMessageDecoder instance for this class that uses the specified {@link SchemaStore}.
   * @param resolver a {@link SchemaStore} used to find schemas by fingerprint
   * @return a BinaryMessageDecoder instance for this class backed by the given SchemaStore
   */
  public static BinaryMessageDecoder<alter_sql_proc_internal_request> createDecoder(SchemaStore resolver) {
    return new BinaryMessageDecoder<alter_sql_proc_internal_request>(MODEL$, SCHEMA$, resolver);
  }

  /**
   * Serializes this alter_sql_proc_internal_request to a ByteBuffer.
   * @return a buffer holding the serialized data for this instance
   * @throws java.io.IOException if this instance could not be serialized
   */
  public java.nio.ByteBuffer toByteBuffer() throws java.io.IOException {
    return ENCODER.encode(this);
  }

  /**
   * Deserializes a alter_sql_proc_internal_request from a ByteBuffer.
   * @param b a byte buffer holding serialized data for an instance of this class
   * @return a alter_sql_proc_internal_request instance decoded from the given buffer
   * @throws java.io.IOException if the given bytes could not be deserialized into an instance of this class
   */
  public static alter_sql_proc_internal_request fromByteBuffer(
      java.nio.ByteBuffer b) throws java.io.IOException {
    return DECODER.decode(b);
  }

   /** The name of the procedure to alter. */
  @Deprecated public java.lang.String procedure_name;
   /** Name of the schema for the procedure. */
  @Deprecated public java.lang.String schema;
   /** Text of the procedure definition. */
  @Deprecated public java.lang.String procedure_text;
   /** Objects used in the procedure. */
  @Deprecated public java.util.List<java.lang.String> objects_used;
   /** Optional parameters. */
  @Deprecated public java.util.Map<java.lang.String,java.lang.String> options;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.  If that is desired then
   * one should use <code>newBuilder()</code>.
   */
  public alter_sql_proc_internal_request() {}

  /**
   * All-args constructor.
   * @param procedure_name The name of the procedure to alter.
   * @param schema Name of the schema for the procedure.
   * @param procedure_text Text of the procedure definition.
   * @param objects_used Objects used in the procedure.
   * @param options Optional parameters.
   */
  public alter_sql_proc_internal_request(java.lang.String procedure_name, java.lang.String schema, java.lang.String procedure_text, java.util.List<java.lang.String> objects_used, java.util.Map<java.lang.String,java.lang.String> options) {
    this.procedure_name = procedure_name;
    this.schema = schema;
    this.procedure_text = procedure_text;
    this.objects_used = objects_used;
    this.options = options;
  }

  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call.
  public java.lang.Object get(int field$) {
    switch (field$) {
    case 0: return procedure_name;
    case 1: return schema;
    case 2: return procedure_text;
    case 3: return objects_used;
    case 4: return options;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  // Used by DatumReader.  Applications should not call.
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    case 0: procedure_name = (java.lang.String)value$; break;
    case 1: schema = (java.lang.String)value$; break;
    case 2: procedure_text = (java.lang.String)value$; break;
    case 3: objects_used = (java.util.List<java.lang.String>)value$; break;
    case 4: options = (java.util.Map<java.lang.String,java.lang.String>)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * Gets the value of the 'procedure_name' field.
   * @return The name of the procedure to alter.
   */
  public java.lang.String getProcedureName() {
    return procedure_name;
  }

  /**
   * Sets the value of the 'procedure_name' field.
   * The name of the procedure to alter.
   * @param value the value to set.
   */
  public void setProcedureName(java.lang.String value) {
    this.procedure_name = value;
  }

  /**
   * Gets the value of the 'schema' field.
   * @return Name of the schema for the procedure.
   */
  public java.lang.String getSchema$() {
    return schema;
  }

  /**
   * Sets the value of the 'schema' field.
   * Name of the schema for the procedure.
   * @param value the value to set.
   */
  public void setSchema$(java.lang.String value) {
    this.schema = value;
  }

  /**
   * Gets the value of the 'procedure_text' field.
   * @return Text of the procedure definition.
   */
  public java.lang.String getProcedureText() {
    return procedure_text;
  }

  /**
   * Sets the value of the 'procedure_text' field.
   * Text of the procedure definition.
   * @param value the value to set.
   */
  public void setProcedureText(java.lang.String value) {
    this.procedure_text = value;
  }

  /**
   * Gets the value of the 'objects_used' field.
   * @return Objects used in the procedure.
   */
  public java.util.List<java.lang.String> getObjectsUsed() {
    return objects_used;
  }

  /**
   * Sets the value of the 'objects_used' field.
   * Objects used in the procedure.
   * @param value the value to set.
   */
  public void setObjectsUsed(java.util.List<java.lang.String> value) {
    this.objects_used = value;
  }

  /**
   * Gets the value of the 'options' field.
   * @return Optional parameters.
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
   * Creates a new alter_sql_proc_internal_request RecordBuilder.
   * @return A new alter_sql_proc_internal_request RecordBuilder
   */
  public static com.midadex.protocol.alter_sql_proc_internal_request.Builder newBuilder() {
    return new com.midadex.protocol.alter_sql_proc_internal_request.Builder();
  }

  /**
   * Creates a new alter_sql_proc_internal_request RecordBuilder by copying an existing Builder.
   * @param other The existing builder to copy.
   * @return A new alter_sql_proc_internal_request RecordBuilder
   */
  public static com.midadex.protocol.alter_sql_proc_internal_request.Builder newBuilder(com.midadex.protocol.alter_sql_proc_internal_request.Builder other) {
    return new com.midadex.protocol.alter_sql_proc_internal_request.Builder(other);
  }

  /**
   * Creates a new alter_sql_proc_internal_request RecordBuilder by copying an existing alter_sql_proc_internal_request instance.
   * @param other The existing instance to copy.
   * @return A new alter_sql_proc_internal_request RecordBuilder
   */
  public static com.midadex.protocol.alter_sql_proc_internal_request.Builder newBuilder(com.midadex.protocol.alter_sql_proc_internal_request other) {
    return new com.midadex.protocol.alter_sql_proc_internal_request.Builder(other);
  }

  /**
   * RecordBuilder for alter_sql_proc_internal_request instances.
   */
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<alter_sql_proc_internal_request>
    implements org.apache.avro.data.RecordBuilder<alter_sql_proc_internal_request> {

    /** The name of the procedure to alter. */
    private java.lang.String procedure_name;
    /** Name of the schema for the procedure. */
    private java.lang.String schema;
    /** Text of the procedure definition. */
    private java.lang.String procedure_text;
    /** Objects used in the procedure. */
    private java.util.List<java.lang.String> objects_used;
    /** Optional parameters. */
    private java.util.Map<java.lang.String,java.lang.String> options;

    /** Creates a new Builder */
    private Builder() {
      super(SCHEMA$);
    }

    /**
     * Creates a Builder by copying an existing Builder.
     * @param other The existing Builder to copy.
     */
    private Builder(com.midadex.protocol.alter_sql_proc_internal_request.Builder other) {
      super(other);
      if (isValidValue(fields()[0], other.procedure_name)) {
        this.procedure_name = data().deepCopy(fields()[0].schema(), other.procedure_name);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.schema)) {
        this.schema = data().deepCopy(fields()[1].schema(), other.schema);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.procedure_text)) {
        this.procedure_text = data().deepCopy(fields()[2].schema(), other.procedure_text);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.objects_used)) {
        this.objects_used = data().deepCopy(fields()[3].schema(), other.objects_used);
        fieldSetFlags()[3] = true;
      }
      if (isValidValue(fields()[4], other.options)) {
        this.options = data().deepCopy(fields()[4].schema(), other.options);
        fieldSetFlags()[4] = true;
      }
    }

    /**
     * Creates a Builder by copying an existing alter_sql_proc_internal_request instance
     * @param other The existing instance to copy.
     */
    private Builder(com.midadex.protocol.alter_sql_proc_internal_request other) {
            super(SCHEMA$);
      if (isValidValue(fields()[0], other.procedure_name)) {
        this.procedure_name = data().deepCopy(fields()[0].schema(), other.procedure_name);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.schema)) {
        this.schema = data().deepCopy(fields()[1].schema(), other.schema);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.procedure_text)) {
        this.procedure_text = data().deepCopy(fields()[2].schema(), other.procedure_text);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.objects_used)) {
        this.objects_used = data().deepCopy(fields()[3].schema(), other.objects_used);
        fieldSetFlags()[3] = true;
      }
      if (isValidValue(fields()[4], other.options)) {
        this.options = data().deepCopy(fields()[4].schema(), other.options);
        fieldSetFlags()[4] = true;
      }
    }

    /**
      * Gets the value of the 'procedure_name' field.
      * The name of the procedure to alter.
      * @return The value.
      */
    public java.lang.String getProcedureName() {
      return procedure_name;
    }

    /**
      * Sets the value of the 'procedure_name' field.
      * The name of the procedure to alter.
      * @param value The value of 'procedure_name'.
      * @return This builder.
      */
    public com.midadex.protocol.alter_sql_proc_internal_request.Builder setProcedureName(java.lang.String value) {
      validate(fields()[0], value);
      this.procedure_name = value;
      fieldSetFlags()[0] = true;
      return this;
    }

    /**
      * Checks whether the 'procedure_name' field has been set.
      * The name of the procedure to alter.
      * @return True if the 'procedure_name' field has been set, false otherwise.
      */
    public boolean hasProcedureName() {
      return fieldSetFlags()[0];
    }


    /**
      * Clears the value of the 'procedure_name' field.
      * The name of the procedure to alter.
      * @return This builder.
      */
    public com.midadex.protocol.alter_sql_proc_internal_request.Builder clearProcedureName() {
      procedure_name = null;
      fieldSetFlags()[0] = false;
      return this;
    }

    /**
      * Gets the value of the 'schema' field.
      * Name of the schema for the procedure.
      * @return The value.
      */
    public java.lang.String getSchema$() {
      return schema;
    }

    /**
      * Sets the value of the 'schema' field.
      * Name of the schema for the procedure.
      * @param value The value of 'schema'.
      * @return This builder.
      */
    public com.midadex.protocol.alter_sql_proc_internal_request.Builder setSchema$(java.lang.String value) {
      validate(fields()[1], value);
      this.schema = value;
      fieldSetFlags()[1] = true;
      return this;
    }

    /**
      * Checks whether the 'schema' field has been set.
      * Name of the schema for the procedure.
      * @return True if the 'schema' field has been set, false otherwise.
      */
    public boolean hasSchema$() {
      return fieldSetFlags()[1];
    }


    /**
      * Clears the value of the 'schema' field.
      * Name of the schema for the procedure.
      * @return This builder.
      */
    public com.midadex.protocol.alter_sql_proc_internal_request.Builder clearSchema$() {
      schema = null;
      fieldSetFlags()[1] = false;
      return this;
    }

    /**
      * Gets the value of the 'procedure_text' field.
      * Text of the procedure definition.
      * @return The value.
      */
    public java.lang.String getProcedureText() {
      return procedure_text;
    }

    /**
      * Sets the value of the 'procedure_text' field.
      * Text of the procedure definition.
      * @param value The value of 'procedure_text'.
      * @return This builder.
      */
    public com.midadex.protocol.alter_sql_proc_internal_request.Builder setProcedureText(java.lang.String value) {
      validate(fields()[2], value);
      this.procedure_text = value;
      fieldSetFlags()[2] = true;
      return this;
    }

    /**
      * Checks whether the 'procedure_text' field has been set.
      * Text of the procedure definition.
      * @return True if the 'procedure_text' field has been set, false otherwise.
      */
    public boolean hasProcedureText() {
      return fieldSetFlags()[2];
    }


    /**
      * Clears the value of the 'procedure_text' field.
      * Text of the procedure definition.
      * @return This builder.
      */
    public com.midadex.protocol.alter_sql_proc_internal_request.Builder clearProcedureText() {
      procedure_text = null;
      fieldSetFlags()[2] = false;
      return this;
    }

    /**
      * Gets the value of the 'objects_used' field.
      * Objects used in the procedure.
      * @return The value.
      */
    public java.util.List<java.lang.String> getObjectsUsed() {
      return objects_used;
    }

    /**
      * Sets the value of the 'objects_used' field.
      * Objects used in the procedure.
      * @param value The value of 'objects_used'.
      * @return This builder.
      */
    public com.midadex.protocol.alter_sql_proc_internal_request.Builder setObjectsUsed(java.util.List<java.lang.String> value) {
      validate(fields()[3], value);
      this.objects_used = value;
      fieldSetFlags()[3] = true;
      return this;
    }

    /**
      * Checks whether the 'objects_used' field has been set.
      * Objects used in the procedure.
      * @return True if the 'objects_used' field has been set, false otherwise.
      */
    public boolean hasObjectsUsed() {
      return fieldSetFlags()[3];
    }


    /**
      * Clears the value of the 'objects_used' field.
      * Objects used in the procedure.
      * @return This builder.
      */
    public com.midadex.protocol.alter_sql_proc_internal_request.Builder clearObjectsUsed() {
      objects_used = null;
      fieldSetFlags()[3] = false;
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
    public com.midadex.protocol.alter_sql_proc_internal_request.Builder setOptions(java.util.Map<java.lang.String,java.lang.String> value) {
      validate(fields()[4], value);
      this.options = value;
      fieldSetFlags()[4] = true;
      return this;
    }

    /**
      * Checks whether the 'options' field has been set.
      * Optional parameters.
      * @return True if the 'options' field has been set, false otherwise.
      */
    public boolean hasOptions() {
      return fieldSetFlags()[4];
    }


    /**
      * Clears the value of the 'options' field.
      * Optional parameters.
      * @return This builder.
      */
    public com.midadex.protocol.alter_sql_proc_internal_request.Builder clearOptions() {
      options = null;
      fieldSetFlags()[4] = false;
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public alter_sql_proc_internal_request build() {
      try {
        alter_sql_proc_internal_request record = new alter_sql_proc_internal_request();
        record.procedure_name = fieldSetFlags()[0] ? this.procedure_name : (java.lang.String) defaultValue(fields()[0]);
        record.schema = fieldSetFlags()[1] ? this.schema : (java.lang.String) defaultValue(fields()[1]);
        record.procedure_text = fieldSetFlags()[2] ? this.procedure_text : (java.lang.String) defaultValue(fields()[2]);
        record.objects_used = fieldSetFlags()[3] ? this.objects_used : (java.util.List<java.lang.String>) defaultValue(fields()[3]);
        record.options = fieldSetFlags()[4] ? this.options : (java.util.Map<java.lang.String,java.lang.String>) defaultValue(fields()[4]);
        return record;
      } catch (Exception e) {
        throw new org.apache.avro.AvroRuntimeException(e);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static final org.apache.avro.io.DatumWriter<alter_sql_proc_internal_request>
    WRITER$ = (org.apache.avro.io.DatumWriter<alter_sql_proc_internal_request>)MODEL$.createDatumWriter(SCHEMA$);

  @Override public void writeExternal(java.io.ObjectOutput out)
    throws java.io.IOException {
    WRITER$.write(this, SpecificData.getEncoder(out));
  }

  @SuppressWarnings("unchecked")
  private static final org.apache.avro.io.DatumReader<alter_sql_proc_internal_request>
    READER$ = (org.apache.avro.io.DatumReader<alter_sql_proc_internal_request>)MODEL$.createDatumReader(SCHEMA$);

  @Override public void readExternal(java.io.ObjectInput in)
    throws java.io.IOException {
    READER$.read(this, SpecificData.getDecoder(in));
  }

}
