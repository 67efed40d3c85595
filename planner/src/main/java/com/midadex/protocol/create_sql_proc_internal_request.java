package com.midadex.protocol;

import org.apache.avro.message.BinaryMessageDecoder;
import org.apache.avro.message.BinaryMessageEncoder;
import org.apache.avro.message.SchemaStore;
import org.apache.avro.specific.SpecificData;

@org.apache.avro.specific.AvroGenerated
public class create_sql_proc_internal_request extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  private static final long serialVersionUID = -2077160688670167255L;
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"create_sql_proc_internal_request\",\"namespace\":\"com.midadex.protocol\",\"doc\":\"Internal: this request is stored in the persist info for a view, so changes must be backward-compatible.  Fields cannot be removed or renamed.\",\"fields\":[{\"name\":\"procedure_name\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"schema\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"procedure_text\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"objects_used\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}},{\"name\":\"options\",\"type\":{\"type\":\"map\",\"values\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"avro.java.string\":\"String\"}}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }
  private static SpecificData MODEL$ = new SpecificData();

  private static final BinaryMessageEncoder<create_sql_proc_internal_request> ENCODER =
      new BinaryMessageEncoder<create_sql_proc_internal_request>(MODEL$, SCHEMA$);

  private static final BinaryMessageDecoder<create_sql_proc_internal_request> DECODER =
      new BinaryMessageDecoder<create_sql_proc_internal_request>(MODEL$, SCHEMA$);

  /**
   * Return the BinaryMessageDecoder instance used by this class.
   * @return the message decoder used by this class
   */
  public static BinaryMessageDecoder<create_sql_proc_internal_request> getDecoder() {
    return DECODER;
  }

  /**
   * Create a new BinaryMessageDecoder instance for this class that uses the specified {@link SchemaStore}.
   * @param resolver a {@link SchemaStore} used to find schemas by fingerprint
   * @return a BinaryMessageDecoder instance for this class backed by the given SchemaStore
   */
  public static BinaryMessageDecoder<create_sql_proc_internal_request> createDecoder(SchemaStore resolver) {
    return new BinaryMessageDecoder<create_sql_proc_internal_request>(MODEL$, SCHEMA$, resolver);
  }

  /**
   * Serializes this create_sql_proc_internal_request to a ByteBuffer.
   * @return a buffer holding the serialized data for this instance
   * @throws java.io.IOException if this instance could not be serialized
   */
  public java.nio.ByteBuffer toByteBuffer() throws java.io.IOException {
    return ENCODER.encode(this);
  }

  /**
   * Deserializes a create_sql_proc_internal_request from a ByteBuffer.
   * @param b a byte buffer holding serialized data for an instance of this class
   * @return a create_sql_proc_internal_request instance decoded from the given buffer
   * @throws java.io.IOException if the given bytes could not be deserialized into an instance of this class
   */
  public static create_sql_proc_internal_request fromByteBuffer(
      java.nio.ByteBuffer b) throws java.io.IOException {
    return DECODER.decode(b);
  }

  @Deprecated public String procedure_name;
  @Deprecated public String schema;
  @Deprecated public String procedure_text;
  @Deprecated public java.util.List<String> objects_used;
  @Deprecated public java.util.Map<String,String> options;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.  If that is desired then
   * one should use <code>newBuilder()</code>.
   */
  public create_sql_proc_internal_request() {}

  /**
   * All-args constructor.
   * @param procedure_name The value for the new field
   * @param schema The value for the new field
   * @param procedure_text The value for the new field
   * @param objects_used The value for the new field
   * @param options The value for the new field
   */
  public create_sql_proc_internal_request(String procedure_name, String schema, String procedure_text, java.util.List<String> objects_used, java.util.Map<String,String> options) {
    this.procedure_name = procedure_name;
    this.schema = schema;
    this.procedure_text = procedure_text;
    this.objects_used = objects_used;
    this.options = options;
  }

  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call.
  public Object get(int field$) {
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
  public void put(int field$, Object value$) {
    switch (field$) {
    case 0: procedure_name = (String)value$; break;
    case 1: schema = (String)value$; break;
    case 2: procedure_text = (String)value$; break;
    case 3: objects_used = (java.util.List<String>)value$; break;
    case 4: options = (java.util.Map<String,String>)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * Gets the value of the 'procedure_name' field.
   * @return The value of the 'procedure_name' field.
   */
  public String getProcedureName() {
    return procedure_name;
  }

  /**
   * Sets the value of the 'procedure_name' field.
   * @param value the value to set.
   */
  public void setProcedureName(String value) {
    this.procedure_name = value;
  }

  /**
   * Gets the value of the 'schema' field.
   * @return The value of the 'schema' field.
   */
  public String getSchema$() {
    return schema;
  }

  /**
   * Sets the value of the 'schema' field.
   * @param value the value to set.
   */
  public void setSchema$(String value) {
    this.schema = value;
  }

  /**
   * Gets the value of the 'procedure_text' field.
   * @return The value of the 'procedure_text' field.
   */
  public String getProcedureText() {
    return procedure_text;
  }

  /**
   * Sets the value of the 'procedure_text' field.
   * @param value the value to set.
   */
  public void setProcedureText(String value) {
    this.procedure_text = value;
  }

  /**
   * Gets the value of the 'objects_used' field.
   * @return The value of the 'objects_used' field.
   */
  public java.util.List<String> getObjectsUsed() {
    return objects_used;
  }

  /**
   * Sets the value of the 'objects_used' field.
   * @param value the value to set.
   */
  public void setObjectsUsed(java.util.List<String> value) {
    this.objects_used = value;
  }

  /**
   * Gets the value of the 'options' field.
   * @return The value of the 'options' field.
   */
  public java.util.Map<String,String> getOptions() {
    return options;
  }

  /**
   * Sets the value of the 'options' field.
   * @param value the value to set.
   */
  public void setOptions(java.util.Map<String,String> value) {
    this.options = value;
  }

  /**
   * Creates a new create_sql_proc_internal_request RecordBuilder.
   * @return A new create_sql_proc_internal_request RecordBuilder
   */
  public static com.midadex.protocol.create_sql_proc_internal_request.Builder newBuilder() {
    return new com.midadex.protocol.create_sql_proc_internal_request.Builder();
  }

  /**
   * Creates a new create_sql_proc_internal_request RecordBuilder by copying an existing Builder.
   * @param other The existing builder to copy.
   * @return A new create_sql_proc_internal_request RecordBuilder
   */
  public static com.midadex.protocol.create_sql_proc_internal_request.Builder newBuilder(com.midadex.protocol.create_sql_proc_internal_request.Builder other) {
    return new com.midadex.protocol.create_sql_proc_internal_request.Builder(other);
  }

  /**
   * Creates a new create_sql_proc_internal_request RecordBuilder by copying an existing create_sql_proc_internal_request instance.
   * @param other The existing instance to copy.
   * @return A new create_sql_proc_internal_request RecordBuilder
   */
  public static com.midadex.protocol.create_sql_proc_internal_request.Builder newBuilder(com.midadex.protocol.create_sql_proc_internal_request other) {
    return new com.midadex.protocol.create_sql_proc_internal_request.Builder(other);
  }

  /**
   * RecordBuilder for create_sql_proc_internal_request instances.
   */
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<create_sql_proc_internal_request>
    implements org.apache.avro.data.RecordBuilder<create_sql_proc_internal_request> {

    private String procedure_name;
    private String schema;
    private String procedure_text;
    private java.util.List<String> objects_used;
    private java.util.Map<String,String> options;

    /** Creates a new Builder */
    private Builder() {
      super(SCHEMA$);
    }

    /**
     * Creates a Builder by copying an existing Builder.
     * @param other The existing Builder to copy.
     */
    private Builder(com.midadex.protocol.create_sql_proc_internal_request.Builder other) {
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
     * Creates a Builder by copying an existing create_sql_proc_internal_request instance
     * @param other The existing instance to copy.
     */
    private Builder(com.midadex.protocol.create_sql_proc_internal_request other) {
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
      * @return The value.
      */
    public String getProcedureName() {
      return procedure_name;
    }

    /**
      * Sets the value of the 'procedure_name' field.
      * @param value The value of 'procedure_name'.
      * @return This builder.
      */
    public com.midadex.protocol.create_sql_proc_internal_request.Builder setProcedureName(String value) {
      validate(fields()[0], value);
      this.procedure_name = value;
      fieldSetFlags()[0] = true;
      return this;
    }

    /**
      * Checks whether the 'procedure_name' field has been set.
      * @return True if the 'procedure_name' field has been set, false otherwise.
      */
    public boolean hasProcedureName() {
      return fieldSetFlags()[0];
    }


    /**
      * Clears the value of the 'procedure_name' field.
      * @return This builder.
      */
    public com.midadex.protocol.create_sql_proc_internal_request.Builder clearProcedureName() {
      procedure_name = null;
      fieldSetFlags()[0] = false;
      return this;
    }

    /**
      * Gets the value of the 'schema' field.
      * @return The value.
      */
    public String getSchema$() {
      return schema;
    }

    /**
      * Sets the value of the 'schema' field.
      * @param value The value of 'schema'.
      * @return This builder.
      */
    public com.midadex.protocol.create_sql_proc_internal_request.Builder setSchema$(String value) {
      validate(fields()[1], value);
      this.schema = value;
      fieldSetFlags()[1] = true;
      return this;
    }

    /**
      * Checks whether the 'schema' field has been set.
      * @return True if the 'schema' field has been set, false otherwise.
      */
    public boolean hasSchema$() {
      return fieldSetFlags()[1];
    }


    /**
      * Clears the value of the 'schema' field.
      * @return This builder.
      */
    public com.midadex.protocol.create_sql_proc_internal_request.Builder clearSchema$() {
      schema = null;
      fieldSetFlags()[1] = false;
      return this;
    }

    /**
      * Gets the value of the 'procedure_text' field.
      * @return The value.
      */
    public String getProcedureText() {
      return procedure_text;
    }

    /**
      * Sets the value of the 'procedure_text' field.
      * @param value The value of 'procedure_text'.
      * @return This builder.
      */
    public com.midadex.protocol.create_sql_proc_internal_request.Builder setProcedureText(String value) {
      validate(fields()[2], value);
      this.procedure_text = value;
      fieldSetFlags()[2] = true;
      return this;
    }

    /**
      * Checks whether the 'procedure_text' field has been set.
      * @return True if the 'procedure_text' field has been set, false otherwise.
      */
    public boolean hasProcedureText() {
      return fieldSetFlags()[2];
    }


    /**
      * Clears the value of the 'procedure_text' field.
      * @return This builder.
      */
    public com.midadex.protocol.create_sql_proc_internal_request.Builder clearProcedureText() {
      procedure_text = null;
      fieldSetFlags()[2] = false;
      return this;
    }

    /**
      * Gets the value of the 'objects_used' field.
      * @return The value.
      */
    public java.util.List<String> getObjectsUsed() {
      return objects_used;
    }

    /**
      * Sets the value of the 'objects_used' field.
      * @param value The value of 'objects_used'.
      * @return This builder.
      */
    public com.midadex.protocol.create_sql_proc_internal_request.Builder setObjectsUsed(java.util.List<String> value) {
      validate(fields()[3], value);
      this.objects_used = value;
      fieldSetFlags()[3] = true;
      return this;
    }

    /**
      * Checks whether the 'objects_used' field has been set.
      * @return True if the 'objects_used' field has been set, false otherwise.
      */
    public boolean hasObjectsUsed() {
      return fieldSetFlags()[3];
    }


    /**
      * Clears the value of the 'objects_used' field.
      * @return This builder.
      */
    public com.midadex.protocol.create_sql_proc_internal_request.Builder clearObjectsUsed() {
      objects_used = null;
      fieldSetFlags()[3] = false;
      return this;
    }

    /**
      * Gets the value of the 'options' field.
      * @return The value.
      */
    public java.util.Map<String,String> getOptions() {
      return options;
    }

    /**
      * Sets the value of the 'options' field.
      * @param value The value of 'options'.
      * @return This builder.
      */
    public com.midadex.protocol.create_sql_proc_internal_request.Builder setOptions(java.util.Map<String,String> value) {
      validate(fields()[4], value);
      this.options = value;
      fieldSetFlags()[4] = true;
      return this;
    }

    /**
      * Checks whether the 'options' field has been set.
      * @return True if the 'options' field has been set, false otherwise.
      */
    public boolean hasOptions() {
      return fieldSetFlags()[4];
    }


    /**
      * Clears the value of the 'options' field.
      * @return This builder.
      */
    public com.midadex.protocol.create_sql_proc_internal_request.Builder clearOptions() {
      options = null;
      fieldSetFlags()[4] = false;
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public create_sql_proc_internal_request build() {
      try {
        create_sql_proc_internal_request record = new create_sql_proc_internal_request();
        record.procedure_name = fieldSetFlags()[0] ? this.procedure_name : (String) defaultValue(fields()[0]);
        record.schema = fieldSetFlags()[1] ? this.schema : (String) defaultValue(fields()[1]);
        record.procedure_text = fieldSetFlags()[2] ? this.procedure_text : (String) defaultValue(fields()[2]);
        record.objects_used = fieldSetFlags()[3] ? this.objects_used : (java.util.List<String>) defaultValue(fields()[3]);
        record.options = fieldSetFlags()[4] ? this.options : (java.util.Map<String,String>) defaultValue(fields()[4]);
        return record;
      } catch (Exception e) {
        throw new org.apache.avro.AvroRuntimeException(e);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static final org.apache.avro.io.DatumWriter<create_sql_proc_internal_request>
    WRITER$ = (org.apache.avro.io.DatumWriter<create_sql_proc_internal_request>)MODEL$.createDatumWriter(SCHEMA$);

  @Override public void writeExternal(java.io.ObjectOutput out)
    throws java.io.IOException {
    WRITER$.write(this, SpecificData.getEncoder(out));
  }

  @SuppressWarnings("unchecked")
  private static final org.apache.avro.io.DatumReader<create_sql_proc_internal_request>
    READER$ = (org.apache.avro.io.DatumReader<create_sql_proc_internal_request>)MODEL$.createDatumReader(SCHEMA$);

  @Override public void readExternal(java.io.ObjectInput in)
    throws java.io.IOException {
    READER$.read(this, SpecificData.getDecoder(in));
  }

}
