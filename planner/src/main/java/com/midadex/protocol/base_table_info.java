package com.midadex.protocol;

import org.apache.avro.message.BinaryMessageDecoder;
import org.apache.avro.message.BinaryMessageEncoder;
import org.apache.avro.message.SchemaStore;
import org.apache.avro.specific.SpecificData;

@org.apache.avro.specific.AvroGenerated
public class base_table_info extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  private static final long serialVersionUID = 5330655412951812027L;
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"base_table_info\",\"namespace\":\"com.midadex.protocol\",\"fields\":[{\"name\":\"object_kind\",\"type\":{\"type\":\"enum\",\"name\":\"object_info_kind\",\"symbols\":[\"all\",\"backup\",\"catalog\",\"configuration\",\"context\",\"container_registry\",\"database\",\"directory\",\"secret_key\",\"schema\",\"table\",\"logical_external_table\",\"materialized_external_table\",\"materialized_view\",\"logical_view\",\"stored_procedure\",\"user_defined_function\",\"function_environment\",\"graph\",\"credential\",\"datasource\",\"datasink\",\"monitor\",\"model\",\"column\",\"role\",\"user\",\"resource_group\",\"unknown\"]}},{\"name\":\"original_table_name\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"permissions\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }
  private static SpecificData MODEL$ = new SpecificData();

  private static final BinaryMessageEncoder<base_table_info> ENCODER =
      new BinaryMessageEncoder<base_table_info>(MODEL$, SCHEMA$);

  private static final BinaryMessageDecoder<base_table_info> DECODER =
      new BinaryMessageDecoder<base_table_info>(MODEL$, SCHEMA$);

  /**
   * Return the BinaryMessageDecoder instance used by this class.
   * @return the message decoder used by this class
   */
  public static BinaryMessageDecoder<base_table_info> getDecoder() {
    return DECODER;
  }

  /**
   * Create a new BinaryMessageDecoder instance for this class that uses the specified {@link SchemaStore}.
   * @param resolver a {@link SchemaStore} used to find schemas by fingerprint
   * @return a BinaryMessageDecoder instance for this class backed by the given SchemaStore
   */
  public static BinaryMessageDecoder<base_table_info> createDecoder(SchemaStore resolver) {
    return new BinaryMessageDecoder<base_table_info>(MODEL$, SCHEMA$, resolver);
  }

  /**
   * Serializes this base_table_info to a ByteBuffer.
   * @return a buffer holding the serialized data for this instance
   * @throws java.io.IOException if this instance could not be serialized
   */
  public java.nio.ByteBuffer toByteBuffer() throws java.io.IOException {
    return ENCODER.encode(this);
  }

  /**
   * Deserializes a base_table_info from a ByteBuffer.
   * @param b a byte buffer holding serialized data for an instance of this class
   * @return a base_table_info instance decoded from the given buffer
   * @throws java.io.IOException if the given bytes could not be deserialized into an instance of this class
   */
  public static base_table_info fromByteBuffer(
      java.nio.ByteBuffer b) throws java.io.IOException {
    return DECODER.decode(b);
  }

   /** The object type. */
  @Deprecated public com.midadex.protocol.object_info_kind object_kind;
   /** The original table name. */
  @Deprecated public java.lang.String original_table_name;
   /** The permissions. */
  @Deprecated public java.util.List<java.lang.String> permissions;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.  If that is desired then
   * one should use <code>newBuilder()</code>.
   */
  public base_table_info() {}

  /**
   * All-args constructor.
   * @param object_kind The object type.
   * @param original_table_name The original table name.
   * @param permissions The permissions.
   */
  public base_table_info(com.midadex.protocol.object_info_kind object_kind, java.lang.String original_table_name, java.util.List<java.lang.String> permissions) {
    this.object_kind = object_kind;
    this.original_table_name = original_table_name;
    this.permissions = permissions;
  }

  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call.
  public java.lang.Object get(int field$) {
    switch (field$) {
    case 0: return object_kind;
    case 1: return original_table_name;
    case 2: return permissions;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  // Used by DatumReader.  Applications should not call.
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    case 0: object_kind = (com.midadex.protocol.object_info_kind)value$; break;
    case 1: original_table_name = (java.lang.String)value$; break;
    case 2: permissions = (java.util.List<java.lang.String>)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * Gets the value of the 'object_kind' field.
   * @return The object type.
   */
  public com.midadex.protocol.object_info_kind getObjectKind() {
    return object_kind;
  }

  /**
   * Sets the value of the 'object_kind' field.
   * The object type.
   * @param value the value to set.
   */
  public void setObjectKind(com.midadex.protocol.object_info_kind value) {
    this.object_kind = value;
  }

  /**
   * Gets the value of the 'original_table_name' field.
   * @return The original table name.
   */
  public java.lang.String getOriginalTableName() {
    return original_table_name;
  }

  /**
   * Sets the value of the 'original_table_name' field.
   * The original table name.
   * @param value the value to set.
   */
  public void setOriginalTableName(java.lang.String value) {
    this.original_table_name = value;
  }

  /**
   * Gets the value of the 'permissions' field.
   * @return The permissions.
   */
  public java.util.List<java.lang.String> getPermissions() {
    return permissions;
  }

  /**
   * Sets the value of the 'permissions' field.
   * The permissions.
   * @param value the value to set.
   */
  public void setPermissions(java.util.List<java.lang.String> value) {
    this.permissions = value;
  }

  /**
   * Creates a new base_table_info RecordBuilder.
   * @return A new base_table_info RecordBuilder
   */
  public static com.midadex.protocol.base_table_info.Builder newBuilder() {
    return new com.midadex.protocol.base_table_info.Builder();
  }

  /**
   * Creates a new base_table_info RecordBuilder by copying an existing Builder.
   * @param other The existing builder to copy.
   * @return A new base_table_info RecordBuilder
   */
  public static com.midadex.protocol.base_table_info.Builder newBuilder(com.midadex.protocol.base_table_info.Builder other) {
    return new com.midadex.protocol.base_table_info.Builder(other);
  }

  /**
   * Creates a new base_table_info RecordBuilder by copying an existing base_table_info instance.
   * @param other The existing instance to copy.
   * @return A new base_table_info RecordBuilder
   */
  public static com.midadex.protocol.base_table_info.Builder newBuilder(com.midadex.protocol.base_table_info other) {
    return new com.midadex.protocol.base_table_info.Builder(other);
  }

  /**
   * RecordBuilder for base_table_info instances.
   */
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<base_table_info>
    implements org.apache.avro.data.RecordBuilder<base_table_info> {

    /** The object type. */
    private com.midadex.protocol.object_info_kind object_kind;
    /** The original table name. */
    private java.lang.String original_table_name;
    /** The permissions. */
    private java.util.List<java.lang.String> permissions;

    /** Creates a new Builder */
    private Builder() {
      super(SCHEMA$);
    }

    /**
     * Creates a Builder by copying an existing Builder.
     * @param other The existing Builder to copy.
     */
    private Builder(com.midadex.protocol.base_table_info.Builder other) {
      super(other);
      if (isValidValue(fields()[0], other.object_kind)) {
        this.object_kind = data().deepCopy(fields()[0].schema(), other.object_kind);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.original_table_name)) {
        this.original_table_name = data().deepCopy(fields()[1].schema(), other.original_table_name);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.permissions)) {
        this.permissions = data().deepCopy(fields()[2].schema(), other.permissions);
        fieldSetFlags()[2] = true;
      }
    }

    /**
     * Creates a Builder by copying an existing base_table_info instance
     * @param other The existing instance to copy.
     */
    private Builder(com.midadex.protocol.base_table_info other) {
            super(SCHEMA$);
      if (isValidValue(fields()[0], other.object_kind)) {
        this.object_kind = data().deepCopy(fields()[0].schema(), other.object_kind);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.original_table_name)) {
        this.original_table_name = data().deepCopy(fields()[1].schema(), other.original_table_name);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.permissions)) {
        this.permissions = data().deepCopy(fields()[2].schema(), other.permissions);
        fieldSetFlags()[2] = true;
      }
    }

    /**
      * Gets the value of the 'object_kind' field.
      * The object type.
      * @return The value.
      */
    public com.midadex.protocol.object_info_kind getObjectKind() {
      return object_kind;
    }

    /**
      * Sets the value of the 'object_kind' field.
      * The object type.
      * @param value The value of 'object_kind'.
      * @return This builder.
      */
    public com.midadex.protocol.base_table_info.Builder setObjectKind(com.midadex.protocol.object_info_kind value) {
      validate(fields()[0], value);
      this.object_kind = value;
      fieldSetFlags()[0] = true;
      return this;
    }

    /**
      * Checks whether the 'object_kind' field has been set.
      * The object type.
      * @return True if the 'object_kind' field has been set, false otherwise.
      */
    public boolean hasObjectKind() {
      return fieldSetFlags()[0];
    }


    /**
      * Clears the value of the 'object_kind' field.
      * The object type.
      * @return This builder.
      */
    public com.midadex.protocol.base_table_info.Builder clearObjectKind() {
      object_kind = null;
      fieldSetFlags()[0] = false;
      return this;
    }

    /**
      * Gets the value of the 'original_table_name' field.
      * The original table name.
      * @return The value.
      */
    public java.lang.String getOriginalTableName() {
      return original_table_name;
    }

    /**
      * Sets the value of the 'original_table_name' field.
      * The original table name.
      * @param value The value of 'original_table_name'.
      * @return This builder.
      */
    public com.midadex.protocol.base_table_info.Builder setOriginalTableName(java.lang.String value) {
      validate(fields()[1], value);
      this.original_table_name = value;
      fieldSetFlags()[1] = true;
      return this;
    }

    /**
      * Checks whether the 'original_table_name' field has been set.
      * The original table name.
      * @return True if the 'original_table_name' field has been set, false otherwise.
      */
    public boolean hasOriginalTableName() {
      return fieldSetFlags()[1];
    }


    /**
      * Clears the value of the 'original_table_name' field.
      * The original table name.
      * @return This builder.
      */
    public com.midadex.protocol.base_table_info.Builder clearOriginalTableName() {
      original_table_name = null;
      fieldSetFlags()[1] = false;
      return this;
    }

    /**
      * Gets the value of the 'permissions' field.
      * The permissions.
      * @return The value.
      */
    public java.util.List<java.lang.String> getPermissions() {
      return permissions;
    }

    /**
      * Sets the value of the 'permissions' field.
      * The permissions.
      * @param value The value of 'permissions'.
      * @return This builder.
      */
    public com.midadex.protocol.base_table_info.Builder setPermissions(java.util.List<java.lang.String> value) {
      validate(fields()[2], value);
      this.permissions = value;
      fieldSetFlags()[2] = true;
      return this;
    }

    /**
      * Checks whether the 'permissions' field has been set.
      * The permissions.
      * @return True if the 'permissions' field has been set, false otherwise.
      */
    public boolean hasPermissions() {
      return fieldSetFlags()[2];
    }


    /**
      * Clears the value of the 'permissions' field.
      * The permissions.
      * @return This builder.
      */
    public com.midadex.protocol.base_table_info.Builder clearPermissions() {
      permissions = null;
      fieldSetFlags()[2] = false;
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public base_table_info build() {
      try {
        base_table_info record = new base_table_info();
        record.object_kind = fieldSetFlags()[0] ? this.object_kind : (com.midadex.protocol.object_info_kind) defaultValue(fields()[0]);
        record.original_table_name = fieldSetFlags()[1] ? this.original_table_name : (java.lang.String) defaultValue(fields()[1]);
        record.permissions = fieldSetFlags()[2] ? this.permissions : (java.util.List<java.lang.String>) defaultValue(fields()[2]);
        return record;
      } catch (Exception e) {
        throw new org.apache.avro.AvroRuntimeException(e);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static final org.apache.avro.io.DatumWriter<base_table_info>
    WRITER$ = (org.apache.avro.io.DatumWriter<base_table_info>)MODEL$.createDatumWriter(SCHEMA$);

  @Override public void writeExternal(java.io.ObjectOutput out)
    throws java.io.IOException {
    WRITER$.write(this, SpecificData.getEncoder(out));
  }

  @SuppressWarnings("unchecked")
  private static final org.apache.avro.io.DatumReader<base_table_info>
    READER$ = (org.apache.avro.io.DatumReader<base_table_info>)MODEL$.createDatumReader(SCHEMA$);

  @Override public void readExternal(java.io.ObjectInput in)
    throws java.io.IOException {
    READER$.read(this, SpecificData.getDecoder(in));
  }

}
