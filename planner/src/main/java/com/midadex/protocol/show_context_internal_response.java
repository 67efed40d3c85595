package com.midadex.protocol;

import org.apache.avro.message.BinaryMessageDecoder;
import org.apache.avro.message.BinaryMessageEncoder;
import org.apache.avro.message.SchemaStore;
import org.apache.avro.specific.SpecificData;

@org.apache.avro.specific.AvroGenerated
public class show_context_internal_response extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  private static final long serialVersionUID = -9221316682322029391L;


  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"show_context_internal_response\",\"namespace\":\"com.midadex.protocol\",\"fields\":[{\"name\":\"context_names\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},\"doc\":\"List of contexts.\",\"value\":{}},{\"name\":\"object_names\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"array\",\"items\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}},\"doc\":\"List of tables for the respective context in @{output context_names}.\",\"value\":{}},{\"name\":\"object_types\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"array\",\"items\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}},\"doc\":\"List of object types for the respective context in @{output context_names}.\",\"value\":{}},{\"name\":\"object_descriptions\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"array\",\"items\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}},\"doc\":\"List of descriptions for the respective context in @{output context_names}.\",\"value\":{}},{\"name\":\"object_rules\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"array\",\"items\":{\"type\":\"array\",\"items\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}}},\"doc\":\"List of rules for the respective context in @{output context_names}.\",\"value\":{}},{\"name\":\"object_comments\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"array\",\"items\":{\"type\":\"map\",\"values\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"avro.java.string\":\"String\"}}},\"doc\":\"List of comments for the respective context in @{output context_names}.\",\"value\":{}},{\"name\":\"object_samples\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"array\",\"items\":{\"type\":\"map\",\"values\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"avro.java.string\":\"String\"}}},\"doc\":\"List of Samples for the respective context in @{output context_names}.\",\"value\":{}},{\"name\":\"object_options\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"array\",\"items\":{\"type\":\"map\",\"values\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"avro.java.string\":\"String\"}}},\"doc\":\"List of options for the respective context in @{output context_names}.\",\"value\":{}},{\"name\":\"options\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"map\",\"values\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"avro.java.string\":\"String\"}},\"doc\":\"Context options\",\"value\":{}},{\"name\":\"info\",\"type\":{\"type\":\"map\",\"values\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"avro.java.string\":\"String\"}}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }

  private static SpecificData MODEL$ = new SpecificData();

  private static final BinaryMessageEncoder<show_context_internal_response> ENCODER =
      new BinaryMessageEncoder<>(MODEL$, SCHEMA$);

  private static final BinaryMessageDecoder<show_context_internal_response> DECODER =
      new BinaryMessageDecoder<>(MODEL$, SCHEMA$);

  /**
   * Return the BinaryMessageDecoder instance used by this class.
   * @return the message decoder used by this class
   */
  public static BinaryMessageDecoder<show_context_internal_response> getDecoder() {
    return DECODER;
  }

  /**
   * Create a new BinaryMessageDecoder instance for this class that uses the specified {@link SchemaStore}.
   * @param resolver a {@link SchemaStore} used to find schemas by fingerprint
   * @return a BinaryMessageDecoder instance for this class backed by the given SchemaStore
   */
  public static BinaryMessageDecoder<show_context_internal_response> createDecoder(SchemaStore resolver) {
    return new BinaryMessageDecoder<>(MODEL$, SCHEMA$, resolver);
  }

  /**
   * Serializes this show_context_internal_response to a ByteBuffer.
   * @return a buffer holding the serialized data for this instance
   * @throws java.io.IOException if this instance could not be serialized
   */
  public java.nio.ByteBuffer toByteBuffer() throws java.io.IOException {
    return ENCODER.encode(this);
  }

  /**
   * Deserializes a show_context_internal_response from a ByteBuffer.
   * @param b a byte buffer holding serialized data for an instance of this class
   * @return a show_context_internal_response instance decoded from the given buffer
   * @throws java.io.IOException if the given bytes could not be deserialized into an instance of this class
   */
  public static show_context_internal_response fromByteBuffer(
      java.nio.ByteBuffer b) throws java.io.IOException {
    return DECODER.decode(b);
  }

  @Deprecated public java.util.List<String> context_names;
  @Deprecated public java.util.List<java.util.List<String>> object_names;
  @Deprecated public java.util.List<java.util.List<String>> object_types;
  @Deprecated public java.util.List<java.util.List<String>> object_descriptions;
  @Deprecated public java.util.List<java.util.List<java.util.List<String>>> object_rules;
  @Deprecated public java.util.List<java.util.List<java.util.Map<String,String>>> object_comments;
  @Deprecated public java.util.List<java.util.List<java.util.Map<String,String>>> object_samples;
  @Deprecated public java.util.List<java.util.List<java.util.Map<String,String>>> object_options;
  @Deprecated public java.util.List<java.util.Map<String,String>> options;
  @Deprecated public java.util.Map<String,String> info;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.  If that is desired then
   * one should use <code>newBuilder()</code>.
   */
  public show_context_internal_response() {}

  /**
   * All-args constructor.
   * @param context_names List of contexts.
   * @param object_names List of tables for the respective context in @{output context_names}.
   * @param object_types List of object types for the respective context in @{output context_names}.
   * @param object_descriptions List of descriptions for the respective context in @{output context_names}.
   * @param object_rules List of rules for the respective context in @{output context_names}.
   * @param object_comments List of comments for the respective context in @{output context_names}.
   * @param object_samples List of Samples for the respective context in @{output context_names}.
   * @param object_options List of options for the respective context in @{output context_names}.
   * @param options Context options
   */
  public show_context_internal_response(java.util.List<String> context_names, java.util.List<java.util.List<String>> object_names, java.util.List<java.util.List<String>> object_types, java.util.List<java.util.List<String>> object_descriptions, java.util.List<java.util.List<java.util.List<String>>> object_rules, java.util.List<java.util.List<java.util.Map<String,String>>> object_comments, java.util.List<java.util.List<java.util.Map<String,String>>> object_samples, java.util.List<java.util.List<java.util.Map<String,String>>> object_options, java.util.List<java.util.Map<String,String>> options, java.util.Map<String,String> info) {
    this.context_names = context_names;
    this.object_names = object_names;
    this.object_types = object_types;
    this.object_descriptions = object_descriptions;
    this.object_rules = object_rules;
    this.object_comments = object_comments;
    this.object_samples = object_samples;
    this.object_options = object_options;
    this.options = options;
    this.info = info;
  }

  @Override
  public org.apache.avro.Schema getSchema() { return SCHEMA$; }

  // Used by DatumWriter.  Applications should not call.
  @Override
  public java.lang.Object get(int field$) {
    switch (field$) {
    case 0: return context_names;
    case 1: return object_names;
    case 2: return object_types;
    case 3: return object_descriptions;
    case 4: return object_rules;
    case 5: return object_comments;
    case 6: return object_samples;
    case 7: return object_options;
    case 8: return options;
    case 9: return info;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  // Used by DatumReader.  Applications should not call.
  @Override
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    case 0: context_names = (java.util.List<String>)value$; break;
    case 1: object_names = (java.util.List<java.util.List<String>>)value$; break;
    case 2: object_types = (java.util.List<java.util.List<String>>)value$; break;
    case 3: object_descriptions = (java.util.List<java.util.List<String>>)value$; break;
    case 4: object_rules = (java.util.List<java.util.List<java.util.List<String>>>)value$; break;
    case 5: object_comments = (java.util.List<java.util.List<java.util.Map<String,String>>>)value$; break;
    case 6: object_samples = (java.util.List<java.util.List<java.util.Map<String,String>>>)value$; break;
    case 7: object_options = (java.util.List<java.util.List<java.util.Map<String,String>>>)value$; break;
    case 8: options = (java.util.List<java.util.Map<String,String>>)value$; break;
    case 9: info = (java.util.Map<String,String>)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * Gets the value of the 'context_names' field.
   * @return List of contexts.
   */
  public java.util.List<String> getContextNames() {
    return context_names;
  }


  /**
   * Sets the value of the 'context_names' field.
   * List of contexts.
   * @param value the value to set.
   */
  public void setContextNames(java.util.List<String> value) {
    this.context_names = value;
  }

  /**
   * Gets the value of the 'object_names' field.
   * @return List of tables for the respective context in @{output context_names}.
   */
  public java.util.List<java.util.List<String>> getObjectNames() {
    return object_names;
  }


  /**
   * Sets the value of the 'object_names' field.
   * List of tables for the respective context in @{output context_names}.
   * @param value the value to set.
   */
  public void setObjectNames(java.util.List<java.util.List<String>> value) {
    this.object_names = value;
  }

  /**
   * Gets the value of the 'object_types' field.
   * @return List of object types for the respective context in @{output context_names}.
   */
  public java.util.List<java.util.List<String>> getObjectTypes() {
    return object_types;
  }


  /**
   * Sets the value of the 'object_types' field.
   * List of object types for the respective context in @{output context_names}.
   * @param value the value to set.
   */
  public void setObjectTypes(java.util.List<java.util.List<String>> value) {
    this.object_types = value;
  }

  /**
   * Gets the value of the 'object_descriptions' field.
   * @return List of descriptions for the respective context in @{output context_names}.
   */
  public java.util.List<java.util.List<String>> getObjectDescriptions() {
    return object_descriptions;
  }


  /**
   * Sets the value of the 'object_descriptions' field.
   * List of descriptions for the respective context in @{output context_names}.
   * @param value the value to set.
   */
  public void setObjectDescriptions(java.util.List<java.util.List<String>> value) {
    this.object_descriptions = value;
  }

  /**
   * Gets the value of the 'object_rules' field.
   * @return List of rules for the respective context in @{output context_names}.
   */
  public java.util.List<java.util.List<java.util.List<String>>> getObjectRules() {
    return object_rules;
  }


  /**
   * Sets the value of the 'object_rules' field.
   * List of rules for the respective context in @{output context_names}.
   * @param value the value to set.
   */
  public void setObjectRules(java.util.List<java.util.List<java.util.List<String>>> value) {
    this.object_rules = value;
  }

  /**
   * Gets the value of the 'object_comments' field.
   * @return List of comments for the respective context in @{output context_names}.
   */
  public java.util.List<java.util.List<java.util.Map<String,String>>> getObjectComments() {
    return object_comments;
  }


  /**
   * Sets the value of the 'object_comments' field.
   * List of comments for the respective context in @{output context_names}.
   * @param value the value to set.
   */
  public void setObjectComments(java.util.List<java.util.List<java.util.Map<String,String>>> value) {
    this.object_comments = value;
  }

  /**
   * Gets the value of the 'object_samples' field.
   * @return List of Samples for the respective context in @{output context_names}.
   */
  public java.util.List<java.util.List<java.util.Map<String,String>>> getObjectSamples() {
    return object_samples;
  }


  /**
   * Sets the value of the 'object_samples' field.
   * List of Samples for the respective context in @{output context_names}.
   * @param value the value to set.
   */
  public void setObjectSamples(java.util.List<java.util.List<java.util.Map<String,String>>> value) {
    this.object_samples = value;
  }

  /**
   * Gets the value of the 'object_options' field.
   * @return List of options for the respective context in @{output context_names}.
   */
  public java.util.List<java.util.List<java.util.Map<String,String>>> getObjectOptions() {
    return object_options;
  }


  /**
   * Sets the value of the 'object_options' field.
   * List of options for the respective context in @{output context_names}.
   * @param value the value to set.
   */
  public void setObjectOptions(java.util.List<java.util.List<java.util.Map<String,String>>> value) {
    this.object_options = value;
  }

  /**
   * Gets the value of the 'options' field.
   * @return Context options
   */
  public java.util.List<java.util.Map<String,String>> getOptions() {
    return options;
  }


  /**
   * Sets the value of the 'options' field.
   * Context options
   * @param value the value to set.
   */
  public void setOptions(java.util.List<java.util.Map<String,String>> value) {
    this.options = value;
  }

  /**
   * Gets the value of the 'info' field.
   */
  public java.util.Map<String,String> getInfo() {
    return info;
  }


  /**
   * Sets the value of the 'info' field.
   * @param value the value to set.
   */
  public void setInfo(java.util.Map<String,String> value) {
    this.info = value;
  }

  /**
   * Creates a new show_context_internal_response RecordBuilder.
   * @return A new show_context_internal_response RecordBuilder
   */
  public static com.midadex.protocol.show_context_internal_response.Builder newBuilder() {
    return new com.midadex.protocol.show_context_internal_response.Builder();
  }

  /**
   * Creates a new show_context_internal_response RecordBuilder by copying an existing Builder.
   * @param other The existing builder to copy.
   * @return A new show_context_internal_response RecordBuilder
   */
  public static com.midadex.protocol.show_context_internal_response.Builder newBuilder(com.midadex.protocol.show_context_internal_response.Builder other) {
    return new com.midadex.protocol.show_context_internal_response.Builder(other);
  }

  /**
   * Creates a new show_context_internal_response RecordBuilder by copying an existing show_context_internal_response instance.
   * @param other The existing instance to copy.
   * @return A new show_context_internal_response RecordBuilder
   */
  public static com.midadex.protocol.show_context_internal_response.Builder newBuilder(com.midadex.protocol.show_context_internal_response other) {
    return new com.midadex.protocol.show_context_internal_response.Builder(other);
  }

  /**
   * RecordBuilder for show_context_internal_response instances.
   */
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<show_context_internal_response>
    implements org.apache.avro.data.RecordBuilder<show_context_internal_response> {

    private java.util.List<String> context_names;
    private java.util.List<java.util.List<String>> object_names;
    private java.util.List<java.util.List<String>> object_types;
    private java.util.List<java.util.List<String>> object_descriptions;
    private java.util.List<java.util.List<java.util.List<String>>> object_rules;
    private java.util.List<java.util.List<java.util.Map<String,String>>> object_comments;
    private java.util.List<java.util.List<java.util.Map<String,String>>> object_samples;
    private java.util.List<java.util.List<java.util.Map<String,String>>> object_options;
    private java.util.List<java.util.Map<String,String>> options;
    private java.util.Map<String,String> info;

    /** Creates a new Builder */
    private Builder() {
      super(SCHEMA$);
    }

    /**
     * Creates a Builder by copying an existing Builder.
     * @param other The existing Builder to copy.
     */
    private Builder(com.midadex.protocol.show_context_internal_response.Builder other) {
      super(other);
      if (isValidValue(fields()[0], other.context_names)) {
        this.context_names = data().deepCopy(fields()[0].schema(), other.context_names);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.object_names)) {
        this.object_names = data().deepCopy(fields()[1].schema(), other.object_names);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.object_types)) {
        this.object_types = data().deepCopy(fields()[2].schema(), other.object_types);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.object_descriptions)) {
        this.object_descriptions = data().deepCopy(fields()[3].schema(), other.object_descriptions);
        fieldSetFlags()[3] = true;
      }
      if (isValidValue(fields()[4], other.object_rules)) {
        this.object_rules = data().deepCopy(fields()[4].schema(), other.object_rules);
        fieldSetFlags()[4] = true;
      }
      if (isValidValue(fields()[5], other.object_comments)) {
        this.object_comments = data().deepCopy(fields()[5].schema(), other.object_comments);
        fieldSetFlags()[5] = true;
      }
      if (isValidValue(fields()[6], other.object_samples)) {
        this.object_samples = data().deepCopy(fields()[6].schema(), other.object_samples);
        fieldSetFlags()[6] = true;
      }
      if (isValidValue(fields()[7], other.object_options)) {
        this.object_options = data().deepCopy(fields()[7].schema(), other.object_options);
        fieldSetFlags()[7] = true;
      }
      if (isValidValue(fields()[8], other.options)) {
        this.options = data().deepCopy(fields()[8].schema(), other.options);
        fieldSetFlags()[8] = true;
      }
      if (isValidValue(fields()[9], other.info)) {
        this.info = data().deepCopy(fields()[9].schema(), other.info);
        fieldSetFlags()[9] = true;
      }
    }

    /**
     * Creates a Builder by copying an existing show_context_internal_response instance
     * @param other The existing instance to copy.
     */
    private Builder(com.midadex.protocol.show_context_internal_response other) {
            super(SCHEMA$);
      if (isValidValue(fields()[0], other.context_names)) {
        this.context_names = data().deepCopy(fields()[0].schema(), other.context_names);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.object_names)) {
        this.object_names = data().deepCopy(fields()[1].schema(), other.object_names);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.object_types)) {
        this.object_types = data().deepCopy(fields()[2].schema(), other.object_types);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.object_descriptions)) {
        this.object_descriptions = data().deepCopy(fields()[3].schema(), other.object_descriptions);
        fieldSetFlags()[3] = true;
      }
      if (isValidValue(fields()[4], other.object_rules)) {
        this.object_rules = data().deepCopy(fields()[4].schema(), other.object_rules);
        fieldSetFlags()[4] = true;
      }
      if (isValidValue(fields()[5], other.object_comments)) {
        this.object_comments = data().deepCopy(fields()[5].schema(), other.object_comments);
        fieldSetFlags()[5] = true;
      }
      if (isValidValue(fields()[6], other.object_samples)) {
        this.object_samples = data().deepCopy(fields()[6].schema(), other.object_samples);
        fieldSetFlags()[6] = true;
      }
      if (isValidValue(fields()[7], other.object_options)) {
        this.object_options = data().deepCopy(fields()[7].schema(), other.object_options);
        fieldSetFlags()[7] = true;
      }
      if (isValidValue(fields()[8], other.options)) {
        this.options = data().deepCopy(fields()[8].schema(), other.options);
        fieldSetFlags()[8] = true;
      }
      if (isValidValue(fields()[9], other.info)) {
        this.info = data().deepCopy(fields()[9].schema(), other.info);
        fieldSetFlags()[9] = true;
      }
    }

    /**
      * Gets the value of the 'context_names' field.
      * List of contexts.
      * @return The value.
      */
    public java.util.List<String> getContextNames() {
      return context_names;
    }


    /**
      * Sets the value of the 'context_names' field.
      * List of contexts.
      * @param value The value of 'context_names'.
      * @return This builder.
      */
    public com.midadex.protocol.show_context_internal_response.Builder setContextNames(java.util.List<String> value) {
      validate(fields()[0], value);
      this.context_names = value;
      fieldSetFlags()[0] = true;
      return this;
    }

    /**
      * Checks whether the 'context_names' field has been set.
      * List of contexts.
      * @return True if the 'context_names' field has been set, false otherwise.
      */
    public boolean hasContextNames() {
      return fieldSetFlags()[0];
    }


    /**
      * Clears the value of the 'context_names' field.
      * List of contexts.
      * @return This builder.
      */
    public com.midadex.protocol.show_context_internal_response.Builder clearContextNames() {
      context_names = null;
      fieldSetFlags()[0] = false;
      return this;
    }

    /**
      * Gets the value of the 'object_names' field.
      * List of tables for the respective context in @{output context_names}.
      * @return The value.
      */
    public java.util.List<java.util.List<String>> getObjectNames() {
      return object_names;
    }


    /**
      * Sets the value of the 'object_names' field.
      * List of tables for the respective context in @{output context_names}.
      * @param value The value of 'object_names'.
      * @return This builder.
      */
    public com.midadex.protocol.show_context_internal_response.Builder setObjectNames(java.util.List<java.util.List<String>> value) {
      validate(fields()[1], value);
      this.object_names = value;
      fieldSetFlags()[1] = true;
      return this;
    }

    /**
      * Checks whether the 'object_names' field has been set.
      * List of tables for the respective context in @{output context_names}.
      * @return True if the 'object_names' field has been set, false otherwise.
      */
    public boolean hasObjectNames() {
      return fieldSetFlags()[1];
    }


    /**
      * Clears the value of the 'object_names' field.
      * List of tables for the respective context in @{output context_names}.
      * @return This builder.
      */
    public com.midadex.protocol.show_context_internal_response.Builder clearObjectNames() {
      object_names = null;
      fieldSetFlags()[1] = false;
      return this;
    }

    /**
      * Gets the value of the 'object_types' field.
      * List of object types for the respective context in @{output context_names}.
      * @return The value.
      */
    public java.util.List<java.util.List<String>> getObjectTypes() {
      return object_types;
    }


    /**
      * Sets the value of the 'object_types' field.
      * List of object types for the respective context in @{output context_names}.
      * @param value The value of 'object_types'.
      * @return This builder.
      */
    public com.midadex.protocol.show_context_internal_response.Builder setObjectTypes(java.util.List<java.util.List<String>> value) {
      validate(fields()[2], value);
      this.object_types = value;
      fieldSetFlags()[2] = true;
      return this;
    }

    /**
      * Checks whether the 'object_types' field has been set.
      * List of object types for the respective context in @{output context_names}.
      * @return True if the 'object_types' field has been set, false otherwise.
      */
    public boolean hasObjectTypes() {
      return fieldSetFlags()[2];
    }


    /**
      * Clears the value of the 'object_types' field.
      * List of object types for the respective context in @{output context_names}.
      * @return This builder.
      */
    public com.midadex.protocol.show_context_internal_response.Builder clearObjectTypes() {
      object_types = null;
      fieldSetFlags()[2] = false;
      return this;
    }

    /**
      * Gets the value of the 'object_descriptions' field.
      * List of descriptions for the respective context in @{output context_names}.
      * @return The value.
      */
    public java.util.List<java.util.List<String>> getObjectDescriptions() {
      return object_descriptions;
    }


    /**
      * Sets the value of the 'object_descriptions' field.
      * List of descriptions for the respective context in @{output context_names}.
      * @param value The value of 'object_descriptions'.
      * @return This builder.
      */
    public com.midadex.protocol.show_context_internal_response.Builder setObjectDescriptions(java.util.List<java.util.List<String>> value) {
      validate(fields()[3], value);
      this.object_descriptions = value;
      fieldSetFlags()[3] = true;
      return this;
    }

    /**
      * Checks whether the 'object_descriptions' field has been set.
      * List of descriptions for the respective context in @{output context_names}.
      * @return True if the 'object_descriptions' field has been set, false otherwise.
      */
    public boolean hasObjectDescriptions() {
      return fieldSetFlags()[3];
    }


    /**
      * Clears the value of the 'object_descriptions' field.
      * List of descriptions for the respective context in @{output context_names}.
      * @return This builder.
      */
    public com.midadex.protocol.show_context_internal_response.Builder clearObjectDescriptions() {
      object_descriptions = null;
      fieldSetFlags()[3] = false;
      return this;
    }

    /**
      * Gets the value of the 'object_rules' field.
      * List of rules for the respective context in @{output context_names}.
      * @return The value.
      */
    public java.util.List<java.util.List<java.util.List<String>>> getObjectRules() {
      return object_rules;
    }


    /**
      * Sets the value of the 'object_rules' field.
      * List of rules for the respective context in @{output context_names}.
      * @param value The value of 'object_rules'.
      * @return This builder.
      */
    public com.midadex.protocol.show_context_internal_response.Builder setObjectRules(java.util.List<java.util.List<java.util.List<String>>> value) {
      validate(fields()[4], value);
      this.object_rules = value;
      fieldSetFlags()[4] = true;
      return this;
    }

    /**
      * Checks whether the 'object_rules' field has been set.
      * List of rules for the respective context in @{output context_names}.
      * @return True if the 'object_rules' field has been set, false otherwise.
      */
    public boolean hasObjectRules() {
      return fieldSetFlags()[4];
    }


    /**
      * Clears the value of the 'object_rules' field.
      * List of rules for the respective context in @{output context_names}.
      * @return This builder.
      */
    public com.midadex.protocol.show_context_internal_response.Builder clearObjectRules() {
      object_rules = null;
      fieldSetFlags()[4] = false;
      return this;
    }

    /**
      * Gets the value of the 'object_comments' field.
      * List of comments for the respective context in @{output context_names}.
      * @return The value.
      */
    public java.util.List<java.util.List<java.util.Map<String,String>>> getObjectComments() {
      return object_comments;
    }


    /**
      * Sets the value of the 'object_comments' field.
      * List of comments for the respective context in @{output context_names}.
      * @param value The value of 'object_comments'.
      * @return This builder.
      */
    public com.midadex.protocol.show_context_internal_response.Builder setObjectComments(java.util.List<java.util.List<java.util.Map<String,String>>> value) {
      validate(fields()[5], value);
      this.object_comments = value;
      fieldSetFlags()[5] = true;
      return this;
    }

    /**
      * Checks whether the 'object_comments' field has been set.
      * List of comments for the respective context in @{output context_names}.
      * @return True if the 'object_comments' field has been set, false otherwise.
      */
    public boolean hasObjectComments() {
      return fieldSetFlags()[5];
    }


    /**
      * Clears the value of the 'object_comments' field.
      * List of comments for the respective context in @{output context_names}.
      * @return This builder.
      */
    public com.midadex.protocol.show_context_internal_response.Builder clearObjectComments() {
      object_comments = null;
      fieldSetFlags()[5] = false;
      return this;
    }

    /**
      * Gets the value of the 'object_samples' field.
      * List of Samples for the respective context in @{output context_names}.
      * @return The value.
      */
    public java.util.List<java.util.List<java.util.Map<String,String>>> getObjectSamples() {
      return object_samples;
    }


    /**
      * Sets the value of the 'object_samples' field.
      * List of Samples for the respective context in @{output context_names}.
      * @param value The value of 'object_samples'.
      * @return This builder.
      */
    public com.midadex.protocol.show_context_internal_response.Builder setObjectSamples(java.util.List<java.util.List<java.util.Map<String,String>>> value) {
      validate(fields()[6], value);
      this.object_samples = value;
      fieldSetFlags()[6] = true;
      return this;
    }

    /**
      * Checks whether the 'object_samples' field has been set.
      * List of Samples for the respective context in @{output context_names}.
      * @return True if the 'object_samples' field has been set, false otherwise.
      */
    public boolean hasObjectSamples() {
      return fieldSetFlags()[6];
    }


    /**
      * Clears the value of the 'object_samples' field.
      * List of Samples for the respective context in @{output context_names}.
      * @return This builder.
      */
    public com.midadex.protocol.show_context_internal_response.Builder clearObjectSamples() {
      object_samples = null;
      fieldSetFlags()[6] = false;
      return this;
    }

    /**
      * Gets the value of the 'object_options' field.
      * List of options for the respective context in @{output context_names}.
      * @return The value.
      */
    public java.util.List<java.util.List<java.util.Map<String,String>>> getObjectOptions() {
      return object_options;
    }


    /**
      * Sets the value of the 'object_options' field.
      * List of options for the respective context in @{output context_names}.
      * @param value The value of 'object_options'.
      * @return This builder.
      */
    public com.midadex.protocol.show_context_internal_response.Builder setObjectOptions(java.util.List<java.util.List<java.util.Map<String,String>>> value) {
      validate(fields()[7], value);
      this.object_options = value;
      fieldSetFlags()[7] = true;
      return this;
    }

    /**
      * Checks whether the 'object_options' field has been set.
      * List of options for the respective context in @{output context_names}.
      * @return True if the 'object_options' field has been set, false otherwise.
      */
    public boolean hasObjectOptions() {
      return fieldSetFlags()[7];
    }


    /**
      * Clears the value of the 'object_options' field.
      * List of options for the respective context in @{output context_names}.
      * @return This builder.
      */
    public com.midadex.protocol.show_context_internal_response.Builder clearObjectOptions() {
      object_options = null;
      fieldSetFlags()[7] = false;
      return this;
    }

    /**
      * Gets the value of the 'options' field.
      * Context options
      * @return The value.
      */
    public java.util.List<java.util.Map<String,String>> getOptions() {
      return options;
    }


    /**
      * Sets the value of the 'options' field.
      * Context options
      * @param value The value of 'options'.
      * @return This builder.
      */
    public com.midadex.protocol.show_context_internal_response.Builder setOptions(java.util.List<java.util.Map<String,String>> value) {
      validate(fields()[8], value);
      this.options = value;
      fieldSetFlags()[8] = true;
      return this;
    }

    /**
      * Checks whether the 'options' field has been set.
      * Context options
      * @return True if the 'options' field has been set, false otherwise.
      */
    public boolean hasOptions() {
      return fieldSetFlags()[8];
    }


    /**
      * Clears the value of the 'options' field.
      * Context options
      * @return This builder.
      */
    public com.midadex.protocol.show_context_internal_response.Builder clearOptions() {
      options = null;
      fieldSetFlags()[8] = false;
      return this;
    }

    /**
      * Gets the value of the 'info' field.
      * @return The value.
      */
    public java.util.Map<String,String> getInfo() {
      return info;
    }


    /**
      * Sets the value of the 'info' field.
      * @param value The value of 'info'.
      * @return This builder.
      */
    public com.midadex.protocol.show_context_internal_response.Builder setInfo(java.util.Map<String,String> value) {
      validate(fields()[9], value);
      this.info = value;
      fieldSetFlags()[9] = true;
      return this;
    }

    /**
      * Checks whether the 'info' field has been set.
      * @return True if the 'info' field has been set, false otherwise.
      */
    public boolean hasInfo() {
      return fieldSetFlags()[9];
    }


    /**
      * Clears the value of the 'info' field.
      * @return This builder.
      */
    public com.midadex.protocol.show_context_internal_response.Builder clearInfo() {
      info = null;
      fieldSetFlags()[9] = false;
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public show_context_internal_response build() {
      try {
        show_context_internal_response record = new show_context_internal_response();
        record.context_names = fieldSetFlags()[0] ? this.context_names : (java.util.List<String>) defaultValue(fields()[0]);
        record.object_names = fieldSetFlags()[1] ? this.object_names : (java.util.List<java.util.List<String>>) defaultValue(fields()[1]);
        record.object_types = fieldSetFlags()[2] ? this.object_types : (java.util.List<java.util.List<String>>) defaultValue(fields()[2]);
        record.object_descriptions = fieldSetFlags()[3] ? this.object_descriptions : (java.util.List<java.util.List<String>>) defaultValue(fields()[3]);
        record.object_rules = fieldSetFlags()[4] ? this.object_rules : (java.util.List<java.util.List<java.util.List<String>>>) defaultValue(fields()[4]);
        record.object_comments = fieldSetFlags()[5] ? this.object_comments : (java.util.List<java.util.List<java.util.Map<String,String>>>) defaultValue(fields()[5]);
        record.object_samples = fieldSetFlags()[6] ? this.object_samples : (java.util.List<java.util.List<java.util.Map<String,String>>>) defaultValue(fields()[6]);
        record.object_options = fieldSetFlags()[7] ? this.object_options : (java.util.List<java.util.List<java.util.Map<String,String>>>) defaultValue(fields()[7]);
        record.options = fieldSetFlags()[8] ? this.options : (java.util.List<java.util.Map<String,String>>) defaultValue(fields()[8]);
        record.info = fieldSetFlags()[9] ? this.info : (java.util.Map<String,String>) defaultValue(fields()[9]);
        return record;
      } catch (java.lang.Exception e) {
        throw new org.apache.avro.AvroRuntimeException(e);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static final org.apache.avro.io.DatumWriter<show_context_internal_response>
    WRITER$ = (org.apache.avro.io.DatumWriter<show_context_internal_response>)MODEL$.createDatumWriter(SCHEMA$);

  @Override public void writeExternal(java.io.ObjectOutput out)
    throws java.io.IOException {
    WRITER$.write(this, SpecificData.getEncoder(out));
  }

  @SuppressWarnings("unchecked")
  private static final org.apache.avro.io.DatumReader<show_context_internal_response>
    READER$ = (org.apache.avro.io.DatumReader<show_context_internal_response>)MODEL$.createDatumReader(SCHEMA$);

  @Override public void readExternal(java.io.ObjectInput in)
    throws java.io.IOException {
    READER$.read(this, SpecificData.getDecoder(in));
  }

}
