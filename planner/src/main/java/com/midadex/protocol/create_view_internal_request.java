package com.midadex.protocol;

import org.apache.avro.message.BinaryMessageDecoder;
import org.apache.avro.message.BinaryMessageEncoder;
import org.apache.avro.message.SchemaStore;
import org.apache.avro.specific.SpecificData;

@org.apache.avro.specific.AvroGenerated
public class create_view_internal_request extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  private static final long serialVersionUID = -3799152699548372479L;
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"create_view_internal_request\",\"namespace\":\"com.midadex.protocol\",\"doc\":\"Internal: this request is stored in the persist info for a view, so changes must be backward-compatible.  Fields cannot be removed or renamed.\",\"fields\":[{\"name\":\"view_name\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"collection_name\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"type_id\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"statement\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"source_tables\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}},{\"name\":\"options\",\"type\":{\"type\":\"map\",\"values\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"avro.java.string\":\"String\"},\"value\":{\"default\":{},\"valid_keys\":{\"internal_security_token\":{\"doc\":\"<DEVELOPER>\",\"value\":{\"internal_option\":true}}}}}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }
  private static SpecificData MODEL$ = new SpecificData();

  private static final BinaryMessageEncoder<create_view_internal_request> ENCODER =
      new BinaryMessageEncoder<create_view_internal_request>(MODEL$, SCHEMA$);

  private static final BinaryMessageDecoder<create_view_internal_request> DECODER =
      new BinaryMessageDecoder<create_view_internal_request>(MODEL$, SCHEMA$);

  /**
   * Return the BinaryMessageDecoder instance used by this class.
   * @return the message decoder used by this class
   */
  public static BinaryMessageDecoder<create_view_internal_request> getDecoder() {
    return DECODER;
  }

  /**
   * Create a new BinaryMessageDecoder instance for this class that uses the specified {@link SchemaStore}.
   * @param resolver a {@link SchemaStore} used to find schemas by fingerprint
   * @return a BinaryMessageDecoder instance for this class backed by the given SchemaStore
   */
  public static BinaryMessageDecoder<create_view_internal_request> createDecoder(SchemaStore resolver) {
    return new BinaryMessageDecoder<create_view_internal_request>(MODEL$, SCHEMA$, resolver);
  }

  /**
   * Serializes this create_view_internal_request to a ByteBuffer.
   * @return a buffer holding the serialized data for this instance
   * @throws java.io.IOException if this instance could not be serialized
   */
  public java.nio.ByteBuffer toByteBuffer() throws java.io.IOException {
    return ENCODER.encode(this);
  }

  /**
   * Deserializes a create_view_internal_request from a ByteBuffer.
   * @param b a byte buffer holding serialized data for an instance of this class
   * @return a create_view_internal_request instance decoded from the given buffer
   * @throws java.io.IOException if the given bytes could not be deserialized into an instance of this class
   */
  public static create_view_internal_request fromByteBuffer(
      java.nio.ByteBuffer b) throws java.io.IOException {
    return DECODER.decode(b);
  }

  @Deprecated public String view_name;
  @Deprecated public String collection_name;
  @Deprecated public String type_id;
  @Deprecated public String statement;
  @Deprecated public java.util.List<String> source_tables;
  @Deprecated public java.util.Map<String,String> options;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.  If that is desired then
   * one should use <code>newBuilder()</code>.
   */
  public create_view_internal_request() {}

  /**
   * All-args constructor.
   * @param view_name The value for the new field
   * @param collection_name The value for the new field
   * @param type_id The value for the new field
   * @param statement The value for the new field
   * @param source_tables The value for the new field
   * @param options The value for the new field
   */
  public create_view_internal_request(String view_name, String collection_name, String type_id, String statement, java.util.List<String> source_tables, java.util.Map<String,String> options) {
    this.view_name = view_name;
    this.collection_name = collection_name;
    this.type_id = type_id;
    this.statement = statement;
    this.source_tables = source_tables;
    this.options = options;
  }

  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call.
  public Object get(int field$) {
    switch (field$) {
    case 0: return view_name;
    case 1: return collection_name;
    case 2: return type_id;
    case 3: return statement;
    case 4: return source_tables;
    case 5: return options;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  // Used by DatumReader.  Applications should not call.
  @SuppressWarnings(value="unchecked")
  public void put(int field$, Object value$) {
    switch (field$) {
    case 0: view_name = (String)value$; break;
    case 1: collection_name = (String)value$; break;
    case 2: type_id = (String)value$; break;
    case 3: statement = (String)value$; break;
    case 4: source_tables = (java.util.List<String>)value$; break;
    case 5: options = (java.util.Map<String,String>)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * Gets the value of the 'view_name' field.
   * @return The value of the 'view_name' field.
   */
  public String getViewName() {
    return view_name;
  }

  /**
   * Sets the value of the 'view_name' field.
   * @param value the value to set.
   */
  public void setViewName(String value) {
    this.view_name = value;
  }

  /**
   * Gets the value of the 'collection_name' field.
   * @return The value of the 'collection_name' field.
   */
  public String getCollectionName() {
    return collection_name;
  }

  /**
   * Sets the value of the 'collection_name' field.
   * @param value the value to set.
   */
  public void setCollectionName(String value) {
    this.collection_name = value;
  }

  /**
   * Gets the value of the 'type_id' field.
   * @return The value of the 'type_id' field.
   */
  public String getTypeId() {
    return type_id;
  }

  /**
   * Sets the value of the 'type_id' field.
   * @param value the value to set.
   */
  public void setTypeId(String value) {
    this.type_id = value;
  }

  /**
   * Gets the value of the 'statement' field.
   * @return The value of the 'statement' field.
   */
  public String getStatement() {
    return statement;
  }

  /**
   * Sets the value of the 'statement' field.
   * @param value the value to set.
   */
  public void setStatement(String value) {
    this.statement = value;
  }

  /**
   * Gets the value of the 'source_tables' field.
   * @return The value of the 'source_tables' field.
   */
  public java.util.List<String> getSourceTables() {
    return source_tables;
  }

  /**
   * Sets the value of the 'source_tables' field.
   * @param value the value to set.
   */
  public void setSourceTables(java.util.List<String> value) {
    this.source_tables = value;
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
   * Creates a new create_view_internal_request RecordBuilder.
   * @return A new create_view_internal_request RecordBuilder
   */
  public static com.midadex.protocol.create_view_internal_request.Builder newBuilder() {
    return new com.midadex.protocol.create_view_internal_request.Builder();
  }

  /**
   * Creates a new create_view_internal_request RecordBuilder by copying an existing Builder.
   * @param other The existing builder to copy.
   * @return A new create_view_internal_request RecordBuilder
   */
  public static com.midadex.protocol.create_view_internal_request.Builder newBuilder(com.midadex.protocol.create_view_internal_request.Builder other) {
    return new com.midadex.protocol.create_view_internal_request.Builder(other);
  }

  /**
   * Creates a new create_view_internal_request RecordBuilder by copying an existing create_view_internal_request instance.
   * @param other The existing instance to copy.
   * @return A new create_view_internal_request RecordBuilder
   */
  public static com.midadex.protocol.create_view_internal_request.Builder newBuilder(com.midadex.protocol.create_view_internal_request other) {
    return new com.midadex.protocol.create_view_internal_request.Builder(other);
  }

  /**
   * RecordBuilder for create_view_internal_request instances.
   */
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<create_view_internal_request>
    implements org.apache.avro.data.RecordBuilder<create_view_internal_request> {

    private String view_name;
    private String collection_name;
    private String type_id;
    private String statement;
    private java.util.List<String> source_tables;
    private java.util.Map<String,String> options;

    /** Creates a new Builder */
    private Builder() {
      super(SCHEMA$);
    }

    /**
     * Creates a Builder by copying an existing Builder.
     * @param other The existing Builder to copy.
     */
    private Builder(com.midadex.protocol.create_view_internal_request.Builder other) {
      super(other);
      if (isValidValue(fields()[0], other.view_name)) {
        this.view_name = data().deepCopy(fields()[0].schema(), other.view_name);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.collection_name)) {
        this.collection_name = data().deepCopy(fields()[1].schema(), other.collection_name);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.type_id)) {
        this.type_id = data().deepCopy(fields()[2].schema(), other.type_id);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.statement)) {
        this.statement = data().deepCopy(fields()[3].schema(), other.statement);
        fieldSetFlags()[3] = true;
      }
      if (isValidValue(fields()[4], other.source_tables)) {
        this.source_tables = data().deepCopy(fields()[4].schema(), other.source_tables);
        fieldSetFlags()[4] = true;
      }
      if (isValidValue(fields()[5], other.options)) {
        this.options = data().deepCopy(fields()[5].schema(), other.options);
        fieldSetFlags()[5] = true;
      }
    }

    /**
     * Creates a Builder by copying an existing create_view_internal_request instance
     * @param other The existing instance to copy.
     */
    private Builder(com.midadex.protocol.create_view_internal_request other) {
            super(SCHEMA$);
      if (isValidValue(fields()[0], other.view_name)) {
        this.view_name = data().deepCopy(fields()[0].schema(), other.view_name);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.collection_name)) {
        this.collection_name = data().deepCopy(fields()[1].schema(), other.collection_name);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.type_id)) {
        this.type_id = data().deepCopy(fields()[2].schema(), other.type_id);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.statement)) {
        this.statement = data().deepCopy(fields()[3].schema(), other.statement);
        fieldSetFlags()[3] = true;
      }
      if (isValidValue(fields()[4], other.source_tables)) {
        this.source_tables = data().deepCopy(fields()[4].schema(), other.source_tables);
        fieldSetFlags()[4] = true;
      }
      if (isValidValue(fields()[5], other.options)) {
        this.options = data().deepCopy(fields()[5].schema(), other.options);
        fieldSetFlags()[5] = true;
      }
    }

    /**
      * Gets the value of the 'view_name' field.
      * @return The value.
      */
    public String getViewName() {
      return view_name;
    }

    /**
      * Sets the value of the 'view_name' field.
      * @param value The value of 'view_name'.
      * @return This builder.
      */
    public com.midadex.protocol.create_view_internal_request.Builder setViewName(String value) {
      validate(fields()[0], value);
      this.view_name = value;
      fieldSetFlags()[0] = true;
      return this;
    }

    /**
      * Checks whether the 'view_name' field has been set.
      * @return True if the 'view_name' field has been set, false otherwise.
      */
    public boolean hasViewName() {
      return fieldSetFlags()[0];
    }


    /**
      * Clears the value of the 'view_name' field.
      * @return This builder.
      */
    public com.midadex.protocol.create_view_internal_request.Builder clearViewName() {
      view_name = null;
      fieldSetFlags()[0] = false;
      return this;
    }

    /**
      * Gets the value of the 'collection_name' field.
      * @return The value.
      */
    public String getCollectionName() {
      return collection_name;
    }

    /**
      * Sets the value of the 'collection_name' field.
      * @param value The value of 'collection_name'.
      * @return This builder.
      */
    public com.midadex.protocol.create_view_internal_request.Builder setCollectionName(String value) {
      validate(fields()[1], value);
      this.collection_name = value;
      fieldSetFlags()[1] = true;
      return this;
    }

    /**
      * Checks whether the 'collection_name' field has been set.
      * @return True if the 'collection_name' field has been set, false otherwise.
      */
    public boolean hasCollectionName() {
      return fieldSetFlags()[1];
    }


    /**
      * Clears the value of the 'collection_name' field.
      * @return This builder.
      */
    public com.midadex.protocol.create_view_internal_request.Builder clearCollectionName() {
      collection_name = null;
      fieldSetFlags()[1] = false;
      return this;
    }

    /**
      * Gets the value of the 'type_id' field.
      * @return The value.
      */
    public String getTypeId() {
      return type_id;
    }

    /**
      * Sets the value of the 'type_id' field.
      * @param value The value of 'type_id'.
      * @return This builder.
      */
    public com.midadex.protocol.create_view_internal_request.Builder setTypeId(String value) {
      validate(fields()[2], value);
      this.type_id = value;
      fieldSetFlags()[2] = true;
      return this;
    }

    /**
      * Checks whether the 'type_id' field has been set.
      * @return True if the 'type_id' field has been set, false otherwise.
      */
    public boolean hasTypeId() {
      return fieldSetFlags()[2];
    }


    /**
      * Clears the value of the 'type_id' field.
      * @return This builder.
      */
    public com.midadex.protocol.create_view_internal_request.Builder clearTypeId() {
      type_id = null;
      fieldSetFlags()[2] = false;
      return this;
    }

    /**
      * Gets the value of the 'statement' field.
      * @return The value.
      */
    public String getStatement() {
      return statement;
    }

    /**
      * Sets the value of the 'statement' field.
      * @param value The value of 'statement'.
      * @return This builder.
      */
    public com.midadex.protocol.create_view_internal_request.Builder setStatement(String value) {
      validate(fields()[3], value);
      this.statement = value;
      fieldSetFlags()[3] = true;
      return this;
    }

    /**
      * Checks whether the 'statement' field has been set.
      * @return True if the 'statement' field has been set, false otherwise.
      */
    public boolean hasStatement() {
      return fieldSetFlags()[3];
    }


    /**
      * Clears the value of the 'statement' field.
      * @return This builder.
      */
    public com.midadex.protocol.create_view_internal_request.Builder clearStatement() {
      statement = null;
      fieldSetFlags()[3] = false;
      return this;
    }

    /**
      * Gets the value of the 'source_tables' field.
      * @return The value.
      */
    public java.util.List<String> getSourceTables() {
      return source_tables;
    }

    /**
      * Sets the value of the 'source_tables' field.
      * @param value The value of 'source_tables'.
      * @return This builder.
      */
    public com.midadex.protocol.create_view_internal_request.Builder setSourceTables(java.util.List<String> value) {
      validate(fields()[4], value);
      this.source_tables = value;
      fieldSetFlags()[4] = true;
      return this;
    }

    /**
      * Checks whether the 'source_tables' field has been set.
      * @return True if the 'source_tables' field has been set, false otherwise.
      */
    public boolean hasSourceTables() {
      return fieldSetFlags()[4];
    }


    /**
      * Clears the value of the 'source_tables' field.
      * @return This builder.
      */
    public com.midadex.protocol.create_view_internal_request.Builder clearSourceTables() {
      source_tables = null;
      fieldSetFlags()[4] = false;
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
    public com.midadex.protocol.create_view_internal_request.Builder setOptions(java.util.Map<String,String> value) {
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
    public com.midadex.protocol.create_view_internal_request.Builder clearOptions() {
      options = null;
      fieldSetFlags()[5] = false;
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public create_view_internal_request build() {
      try {
        create_view_internal_request record = new create_view_internal_request();
        record.view_name = fieldSetFlags()[0] ? this.view_name : (String) defaultValue(fields()[0]);
        record.collection_name = fieldSetFlags()[1] ? this.collection_name : (String) defaultValue(fields()[1]);
        record.type_id = fieldSetFlags()[2] ? this.type_id : (String) defaultValue(fields()[2]);
        record.statement = fieldSetFlags()[3] ? this.statement : (String) defaultValue(fields()[3]);
        record.source_tables = fieldSetFlags()[4] ? this.source_tables : (java.util.List<String>) defaultValue(fields()[4]);
        record.options = fieldSetFlags()[5] ? this.options : (java.util.Map<String,String>) defaultValue(fields()[5]);
        return record;
      } catch (Exception e) {
        throw new org.apache.avro.AvroRuntimeException(e);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static final org.apache.avro.io.DatumWriter<create_view_internal_request>
    WRITER$ = (org.apache.avro.io.DatumWriter<create_view_internal_request>)MODEL$.createDatumWriter(SCHEMA$);

  @Override public void writeExternal(java.io.ObjectOutput out)
    throws java.io.IOException {
    WRITER$.write(this, SpecificData.getEncoder(out));
  }

  @SuppressWarnings("unchecked")
  private static final org.apache.avro.io.DatumReader<create_view_internal_request>
    READER$ = (org.apache.avro.io.DatumReader<create_view_internal_request>)MODEL$.createDatumReader(SCHEMA$);

  @Override public void readExternal(java.io.ObjectInput in)
    throws java.io.IOException {
    READER$.read(this, SpecificData.getDecoder(in));
  }

}
