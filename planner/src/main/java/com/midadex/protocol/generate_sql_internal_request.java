package com.midadex.protocol;

import org.apache.avro.message.BinaryMessageDecoder;
import org.apache.avro.message.BinaryMessageEncoder;
import org.apache.avro.message.SchemaStore;
import org.apache.avro.specific.SpecificData;

@org.apache.avro.specific.AvroGenerated
public class generate_sql_internal_request extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  private static final long serialVersionUID = 7755966568050917136L;
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"generate_sql_internal_request\",\"namespace\":\"com.midadex.protocol\",\"fields\":[{\"name\":\"question\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"tables\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},\"value\":{}},{\"name\":\"rules\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},\"value\":{}},{\"name\":\"options\",\"type\":{\"type\":\"map\",\"values\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"avro.java.string\":\"String\"},\"value\":{\"valid_keys\":{\"ai_api_provider\":{\"type\":\"string\",\"doc\":\"provider\",\"value\":{\"default\":\"\"}},\"ai_api_url\":{\"type\":\"string\",\"doc\":\"url\",\"value\":{\"default\":\"\"}},\"ai_api_key\":{\"type\":\"string\",\"doc\":\"key\",\"value\":{\"default\":\"\"}},\"ai_api_connection_timeout\":{\"value\":{}},\"clear_dynamic_context\":{\"value\":{\"default\":\"true\"}},\"context_name\":{\"type\":\"string\",\"doc\":\"context_name\",\"value\":{\"default\":\"\"}},\"context_names\":{\"type\":\"string\",\"doc\":\"context_name\",\"value\":{\"default\":\"\"}},\"include_comments_only\":{\"value\":{\"default\":\"false\"}},\"prompt_only\":{\"value\":{\"default\":\"false\"}},\"result_table\":{\"value\":{}},\"tokens_only\":{\"value\":{\"default\":\"false\"}},\"use_rag\":{\"value\":{\"default\":\"false\"}},\"use_ai_lookup\":{\"value\":{\"default\":\"false\"}}}}}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }

  private static SpecificData MODEL$ = new SpecificData();

  private static final BinaryMessageEncoder<generate_sql_internal_request> ENCODER =
      new BinaryMessageEncoder<generate_sql_internal_request>(MODEL$, SCHEMA$);

  private static final BinaryMessageDecoder<generate_sql_internal_request> DECODER =
      new BinaryMessageDecoder<generate_sql_internal_request>(MODEL$, SCHEMA$);

  /**
   * Return the BinaryMessageDecoder instance used by this class.
   * @return the message decoder used by this class
   */
  public static BinaryMessageDecoder<generate_sql_internal_request> getDecoder() {
    return DECODER;
  }

  /**
   * Create a new BinaryMessageDecoder instance for this class that uses the specified {@link SchemaStore}.
   * @param resolver a {@link SchemaStore} used to find schemas by fingerprint
   * @return a BinaryMessageDecoder instance for this class backed by the given SchemaStore
   */
  public static BinaryMessageDecoder<generate_sql_internal_request> createDecoder(SchemaStore resolver) {
    return new BinaryMessageDecoder<generate_sql_internal_request>(MODEL$, SCHEMA$, resolver);
  }

  /**
   * Serializes this generate_sql_internal_request to a ByteBuffer.
   * @return a buffer holding the serialized data for this instance
   * @throws java.io.IOException if this instance could not be serialized
   */
  public java.nio.ByteBuffer toByteBuffer() throws java.io.IOException {
    return ENCODER.encode(this);
  }

  /**
   * Deserializes a generate_sql_internal_request from a ByteBuffer.
   * @param b a byte buffer holding serialized data for an instance of this class
   * @return a generate_sql_internal_request instance decoded from the given buffer
   * @throws java.io.IOException if the given bytes could not be deserialized into an instance of this class
   */
  public static generate_sql_internal_request fromByteBuffer(
      java.nio.ByteBuffer b) throws java.io.IOException {
    return DECODER.decode(b);
  }

  @Deprecated public java.lang.String question;
  @Deprecated public java.util.List<java.lang.String> tables;
  @Deprecated public java.util.List<java.lang.String> rules;
  @Deprecated public java.util.Map<java.lang.String,java.lang.String> options;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.  If that is desired then
   * one should use <code>newBuilder()</code>.
   */
  public generate_sql_internal_request() {}

  /**
   * All-args constructor.
   * @param question The value for question
   * @param tables The value for tables
   * @param rules The value for rules
   * @param options The value for options
   */
  public generate_sql_internal_request(java.lang.String question, java.util.List<java.lang.String> tables, java.util.List<java.lang.String> rules, java.util.Map<java.lang.String,java.lang.String> options) {
    this.question = question;
    this.tables = tables;
    this.rules = rules;
    this.options = options;
  }

  @Override
  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call.
  @Override
  public java.lang.Object get(int field$) {
    switch (field$) {
    case 0: return question;
    case 1: return tables;
    case 2: return rules;
    case 3: return options;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  // Used by DatumReader.  Applications should not call.
  @Override
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    case 0: question = (java.lang.String)value$; break;
    case 1: tables = (java.util.List<java.lang.String>)value$; break;
    case 2: rules = (java.util.List<java.lang.String>)value$; break;
    case 3: options = (java.util.Map<java.lang.String,java.lang.String>)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * Gets the value of the 'question' field.
   * @return The value of the 'question' field.
   */
  public java.lang.String getQuestion() {
    return question;
  }


  /**
   * Sets the value of the 'question' field.
   * @param value the value to set.
   */
  public void setQuestion(java.lang.String value) {
    this.question = value;
  }

  /**
   * Gets the value of the 'tables' field.
   * @return The value of the 'tables' field.
   */
  public java.util.List<java.lang.String> getTables() {
    return tables;
  }


  /**
   * Sets the value of the 'tables' field.
   * @param value the value to set.
   */
  public void setTables(java.util.List<java.lang.String> value) {
    this.tables = value;
  }

  /**
   * Gets the value of the 'rules' field.
   * @return The value of the 'rules' field.
   */
  public java.util.List<java.lang.String> getRules() {
    return rules;
  }


  /**
   * Sets the value of the 'rules' field.
   * @param value the value to set.
   */
  public void setRules(java.util.List<java.lang.String> value) {
    this.rules = value;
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
   * Creates a new generate_sql_internal_request RecordBuilder.
   * @return A new generate_sql_internal_request RecordBuilder
   */
  public static com.midadex.protocol.generate_sql_internal_request.Builder newBuilder() {
    return new com.midadex.protocol.generate_sql_internal_request.Builder();
  }

  /**
   * Creates a new generate_sql_internal_request RecordBuilder by copying an existing Builder.
   * @param other The existing builder to copy.
   * @return A new generate_sql_internal_request RecordBuilder
   */
  public static com.midadex.protocol.generate_sql_internal_request.Builder newBuilder(com.midadex.protocol.generate_sql_internal_request.Builder other) {
    return new com.midadex.protocol.generate_sql_internal_request.Builder(other);
  }

  /**
   * Creates a new generate_sql_internal_request RecordBuilder by copying an existing generate_sql_internal_request instance.
   * @param other The existing instance to copy.
   * @return A new generate_sql_internal_request RecordBuilder
   */
  public static com.midadex.protocol.generate_sql_internal_request.Builder newBuilder(com.midadex.protocol.generate_sql_internal_request other) {
    return new com.midadex.protocol.generate_sql_internal_request.Builder(other);
  }

  /**
   * RecordBuilder for generate_sql_internal_request instances.
   */
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<generate_sql_internal_request>
    implements org.apache.avro.data.RecordBuilder<generate_sql_internal_request> {

    private java.lang.String question;
    private java.util.List<java.lang.String> tables;
    private java.util.List<java.lang.String> rules;
    private java.util.Map<java.lang.String,java.lang.String> options;

    /** Creates a new Builder */
    private Builder() {
      super(SCHEMA$);
    }

    /**
     * Creates a Builder by copying an existing Builder.
     * @param other The existing Builder to copy.
     */
    private Builder(com.midadex.protocol.generate_sql_internal_request.Builder other) {
      super(other);
      if (isValidValue(fields()[0], other.question)) {
        this.question = data().deepCopy(fields()[0].schema(), other.question);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.tables)) {
        this.tables = data().deepCopy(fields()[1].schema(), other.tables);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.rules)) {
        this.rules = data().deepCopy(fields()[2].schema(), other.rules);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.options)) {
        this.options = data().deepCopy(fields()[3].schema(), other.options);
        fieldSetFlags()[3] = true;
      }
    }

    /**
     * Creates a Builder by copying an existing generate_sql_internal_request instance
     * @param other The existing instance to copy.
     */
    private Builder(com.midadex.protocol.generate_sql_internal_request other) {
      super(SCHEMA$);
      if (isValidValue(fields()[0], other.question)) {
        this.question = data().deepCopy(fields()[0].schema(), other.question);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.tables)) {
        this.tables = data().deepCopy(fields()[1].schema(), other.tables);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.rules)) {
        this.rules = data().deepCopy(fields()[2].schema(), other.rules);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.options)) {
        this.options = data().deepCopy(fields()[3].schema(), other.options);
        fieldSetFlags()[3] = true;
      }
    }

    /**
      * Gets the value of the 'question' field.
      * @return The value.
      */
    public java.lang.String getQuestion() {
      return question;
    }


    /**
      * Sets the value of the 'question' field.
      * @param value The value of 'question'.
      * @return This builder.
      */
    public com.midadex.protocol.generate_sql_internal_request.Builder setQuestion(java.lang.String value) {
      validate(fields()[0], value);
      this.question = value;
      fieldSetFlags()[0] = true;
      return this;
    }

    /**
      * Checks whether the 'question' field has been set.
      * @return True if the 'question' field has been set, false otherwise.
      */
    public boolean hasQuestion() {
      return fieldSetFlags()[0];
    }


    /**
      * Clears the value of the 'question' field.
      * @return This builder.
      */
    public com.midadex.protocol.generate_sql_internal_request.Builder clearQuestion() {
      question = null;
      fieldSetFlags()[0] = false;
      return this;
    }

    /**
      * Gets the value of the 'tables' field.
      * @return The value.
      */
    public java.util.List<java.lang.String> getTables() {
      return tables;
    }


    /**
      * Sets the value of the 'tables' field.
      * @param value The value of 'tables'.
      * @return This builder.
      */
    public com.midadex.protocol.generate_sql_internal_request.Builder setTables(java.util.List<java.lang.String> value) {
      validate(fields()[1], value);
      this.tables = value;
      fieldSetFlags()[1] = true;
      return this;
    }

    /**
      * Checks whether the 'tables' field has been set.
      * @return True if the 'tables' field has been set, false otherwise.
      */
    public boolean hasTables() {
      return fieldSetFlags()[1];
    }


    /**
      * Clears the value of the 'tables' field.
      * @return This builder.
      */
    public com.midadex.protocol.generate_sql_internal_request.Builder clearTables() {
      tables = null;
      fieldSetFlags()[1] = false;
      return this;
    }

    /**
      * Gets the value of the 'rules' field.
      * @return The value.
      */
    public java.util.List<java.lang.String> getRules() {
      return rules;
    }


    /**
      * Sets the value of the 'rules' field.
      * @param value The value of 'rules'.
      * @return This builder.
      */
    public com.midadex.protocol.generate_sql_internal_request.Builder setRules(java.util.List<java.lang.String> value) {
      validate(fields()[2], value);
      this.rules = value;
      fieldSetFlags()[2] = true;
      return this;
    }

    /**
      * Checks whether the 'rules' field has been set.
      * @return True if the 'rules' field has been set, false otherwise.
      */
    public boolean hasRules() {
      return fieldSetFlags()[2];
    }


    /**
      * Clears the value of the 'rules' field.
      * @return This builder.
      */
    public com.midadex.protocol.generate_sql_internal_request.Builder clearRules() {
      rules = null;
      fieldSetFlags()[2] = false;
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
    public com.midadex.protocol.generate_sql_internal_request.Builder setOptions(java.util.Map<java.lang.String,java.lang.String> value) {
      validate(fields()[3], value);
      this.options = value;
      fieldSetFlags()[3] = true;
      return this;
    }

    /**
      * Checks whether the 'options' field has been set.
      * @return True if the 'options' field has been set, false otherwise.
      */
    public boolean hasOptions() {
      return fieldSetFlags()[3];
    }


    /**
      * Clears the value of the 'options' field.
      * @return This builder.
      */
    public com.midadex.protocol.generate_sql_internal_request.Builder clearOptions() {
      options = null;
      fieldSetFlags()[3] = false;
      return this;
    }

    @Override
    public generate_sql_internal_request build() {
      try {
        generate_sql_internal_request record = new generate_sql_internal_request();
        record.question = fieldSetFlags()[0] ? this.question : (java.lang.String) defaultValue(fields()[0]);
        record.tables = fieldSetFlags()[1] ? this.tables : (java.util.List<java.lang.String>) defaultValue(fields()[1]);
        record.rules = fieldSetFlags()[2] ? this.rules : (java.util.List<java.lang.String>) defaultValue(fields()[2]);
        record.options = fieldSetFlags()[3] ? this.options : (java.util.Map<java.lang.String,java.lang.String>) defaultValue(fields()[3]);
        return record;
      } catch (java.lang.Exception e) {
        throw new org.apache.avro.AvroRuntimeException(e);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static final org.apache.avro.io.DatumWriter<generate_sql_internal_request>
    WRITER$ = (org.apache.avro.io.DatumWriter<generate_sql_internal_request>)MODEL$.createDatumWriter(SCHEMA$);

  @Override public void writeExternal(java.io.ObjectOutput out)
    throws java.io.IOException {
    WRITER$.write(this, SpecificData.getEncoder(out));
  }

  @SuppressWarnings("unchecked")
  private static final org.apache.avro.io.DatumReader<generate_sql_internal_request>
    READER$ = (org.apache.avro.io.DatumReader<generate_sql_internal_request>)MODEL$.createDatumReader(SCHEMA$);

  @Override public void readExternal(java.io.ObjectInput in)
    throws java.io.IOException {
    READER$.read(this, SpecificData.getDecoder(in));
  }

}
