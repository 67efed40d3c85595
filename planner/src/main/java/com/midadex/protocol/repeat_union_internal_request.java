package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.message.BinaryMessageDecoder;
import org.apache.avro.message.BinaryMessageEncoder;
import org.apache.avro.message.SchemaStore;
import org.apache.avro.specific.SpecificData;

@org.apache.avro.specific.AvroGenerated
public class repeat_union_internal_request extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  private static final long serialVersionUID = -6254727652653309707L;
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"repeat_union_internal_request\",\"namespace\":\"com.midadex.protocol\",\"fields\":[{\"name\":\"seed_table_name\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"iterator_query\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"result_table_name\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"iteration_limit\",\"type\":\"int\"},{\"name\":\"options\",\"type\":{\"type\":\"map\",\"values\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"avro.java.string\":\"String\"},\"doc\":\"Optional parameters.\",\"value\":{\"default\":{},\"valid_keys\":{\"mode\":{\"doc\":\"If {merge_views}@{choice of input.key options.mode}, then this operation will merge the provided views. All @{input table_names} must be views from the same underlying base table.\",\"value\":{\"default\":\"union_all\",\"valid_choices\":{\"union_all\":{\"doc\":\"Retains all rows from the specified tables.\",\"value\":{}},\"union\":{\"doc\":\"Retains all unique rows from the specified tables (synonym for {union_distinct}@{choice of input.key options.mode}).\",\"value\":{}}}}},\"current_schema\":{\"doc\":\"<DEVELOPER>\",\"value\":{\"internal_option\":true,\"default\":\"\"}},\"with_result_table_name\":{\"doc\":\"<DEVELOPER>\",\"value\":{\"internal_option\":true,\"default\":\"\"}},\"use_mv\":{\"doc\":\"<DEVELOPER>\",\"value\":{\"internal_option\":true,\"default\":\"true\"}}}}}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }

  private static SpecificData MODEL$ = new SpecificData();

  private static final BinaryMessageEncoder<repeat_union_internal_request> ENCODER =
      new BinaryMessageEncoder<repeat_union_internal_request>(MODEL$, SCHEMA$);

  private static final BinaryMessageDecoder<repeat_union_internal_request> DECODER =
      new BinaryMessageDecoder<repeat_union_internal_request>(MODEL$, SCHEMA$);

  /**
   * Return the BinaryMessageDecoder instance used by this class.
   * @return the message decoder used by this class
   */
  public static BinaryMessageDecoder<repeat_union_internal_request> getDecoder() {
    return DECODER;
  }

  /**
   * Create a new BinaryMessageDecoder instance for this class that uses the specified {@link SchemaStore}.
   * @param resolver a {@link SchemaStore} used to find schemas by fingerprint
   * @return a BinaryMessageDecoder instance for this class backed by the given SchemaStore
   */
  public static BinaryMessageDecoder<repeat_union_internal_request> createDecoder(SchemaStore resolver) {
    return new BinaryMessageDecoder<repeat_union_internal_request>(MODEL$, SCHEMA$, resolver);
  }

  /**
   * Serializes this repeat_union_internal_request to a ByteBuffer.
   * @return a buffer holding the serialized data for this instance
   * @throws java.io.IOException if this instance could not be serialized
   */
  public java.nio.ByteBuffer toByteBuffer() throws java.io.IOException {
    return ENCODER.encode(this);
  }

  /**
   * Deserializes a repeat_union_internal_request from a ByteBuffer.
   * @param b a byte buffer holding serialized data for an instance of this class
   * @return a repeat_union_internal_request instance decoded from the given buffer
   * @throws java.io.IOException if the given bytes could not be deserialized into an instance of this class
   */
  public static repeat_union_internal_request fromByteBuffer(
      java.nio.ByteBuffer b) throws java.io.IOException {
    return DECODER.decode(b);
  }

  @Deprecated public String seed_table_name;
  @Deprecated public String iterator_query;
  @Deprecated public String result_table_name;
  @Deprecated public int iteration_limit;
  @Deprecated public Map<String,String> options;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.  If that is desired then
   * one should use <code>newBuilder()</code>.
   */
  public repeat_union_internal_request() {}

  /**
   * All-args constructor.
   * @param seed_table_name The name of a table (the \"seed\") to initialize the iteration
   * @param iterator_query The SQL query used to generate iterations
   * @param result_table_name The name of the final result table
   * @param iteration_limit A limit on the number of iterations
   * @param options Optional parameters.
   */
  public repeat_union_internal_request(String seed_table_name, String iterator_query, String result_table_name, Integer iteration_limit, Map<String,String> options) {
    this.seed_table_name = seed_table_name;
    this.iterator_query = iterator_query;
    this.result_table_name = result_table_name;
    this.iteration_limit = iteration_limit;
    this.options = options;
  }

  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call.
  public Object get(int field$) {
    switch (field$) {
    case 0: return seed_table_name;
    case 1: return iterator_query;
    case 2: return result_table_name;
    case 3: return iteration_limit;
    case 4: return options;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  // Used by DatumReader.  Applications should not call.
  @SuppressWarnings(value="unchecked")
  public void put(int field$, Object value$) {
    switch (field$) {
    case 0: seed_table_name = (String)value$; break;
    case 1: iterator_query = (String)value$; break;
    case 2: result_table_name = (String)value$; break;
    case 3: iteration_limit = (Integer)value$; break;
    case 4: options = (Map<String,String>)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * Gets the value of the 'seed_table_name' field.
   * @return The name of a table (the \"seed\") to initialize the iteration
   */
  public String getSeedTableName() {
    return seed_table_name;
  }


  /**
   * Sets the value of the 'seed_table_name' field.
   * The name of a table (the \"seed\") to initialize the iteration
   * @param value the value to set.
   */
  public void setSeedTableName(String value) {
    this.seed_table_name = value;
  }

  /**
   * Gets the value of the 'iterator_query' field.
   * @return The SQL query used to generate iterations
   */
  public String getIteratorQuery() {
    return iterator_query;
  }


  /**
   * Sets the value of the 'iterator_query' field.
   * The SQL query used to generate iterations
   * @param value the value to set.
   */
  public void setIteratorQuery(String value) {
    this.iterator_query = value;
  }

  /**
   * Gets the value of the 'result_table_name' field.
   * @return The name of the final result table
   */
  public String getResultTableName() {
    return result_table_name;
  }


  /**
   * Sets the value of the 'result_table_name' field.
   * The name of the final result table
   * @param value the value to set.
   */
  public void setResultTableName(String value) {
    this.result_table_name = value;
  }

  /**
   * Gets the value of the 'iteration_limit' field.
   * @return A limit on the number of iterations
   */
  public Integer getIterationLimit() {
    return iteration_limit;
  }


  /**
   * Sets the value of the 'iteration_limit' field.
   * A limit on the number of iterations
   * @param value the value to set.
   */
  public void setIterationLimit(Integer value) {
    this.iteration_limit = value;
  }

  /**
   * Gets the value of the 'options' field.
   * @return Optional parameters.
   */
  public Map<String,String> getOptions() {
    return options;
  }


  /**
   * Sets the value of the 'options' field.
   * Optional parameters.
   * @param value the value to set.
   */
  public void setOptions(Map<String,String> value) {
    this.options = value;
  }

  /**
   * Creates a new repeat_union_internal_request RecordBuilder.
   * @return A new repeat_union_internal_request RecordBuilder
   */
  public static com.midadex.protocol.repeat_union_internal_request.Builder newBuilder() {
    return new com.midadex.protocol.repeat_union_internal_request.Builder();
  }

  /**
   * Creates a new repeat_union_internal_request RecordBuilder by copying an existing Builder.
   * @param other The existing builder to copy.
   * @return A new repeat_union_internal_request RecordBuilder
   */
  public static com.midadex.protocol.repeat_union_internal_request.Builder newBuilder(com.midadex.protocol.repeat_union_internal_request.Builder other) {
    return new com.midadex.protocol.repeat_union_internal_request.Builder(other);
  }

  /**
   * Creates a new repeat_union_internal_request RecordBuilder by copying an existing repeat_union_internal_request instance.
   * @param other The existing instance to copy.
   * @return A new repeat_union_internal_request RecordBuilder
   */
  public static com.midadex.protocol.repeat_union_internal_request.Builder newBuilder(com.midadex.protocol.repeat_union_internal_request other) {
    return new com.midadex.protocol.repeat_union_internal_request.Builder(other);
  }

  /**
   * RecordBuilder for repeat_union_internal_request instances.
   */
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<repeat_union_internal_request>
    implements org.apache.avro.data.RecordBuilder<repeat_union_internal_request> {

    private String seed_table_name;
    private String iterator_query;
    private String result_table_name;
    private int iteration_limit;
    private Map<String,String> options;

    /** Creates a new Builder */
    private Builder() {
      super(SCHEMA$);
    }

    /**
     * Creates a Builder by copying an existing Builder.
     * @param other The existing Builder to copy.
     */
    private Builder(com.midadex.protocol.repeat_union_internal_request.Builder other) {
      super(other);
      if (isValidValue(fields()[0], other.seed_table_name)) {
        this.seed_table_name = data().deepCopy(fields()[0].schema(), other.seed_table_name);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.iterator_query)) {
        this.iterator_query = data().deepCopy(fields()[1].schema(), other.iterator_query);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.result_table_name)) {
        this.result_table_name = data().deepCopy(fields()[2].schema(), other.result_table_name);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.iteration_limit)) {
        this.iteration_limit = data().deepCopy(fields()[3].schema(), other.iteration_limit);
        fieldSetFlags()[3] = true;
      }
      if (isValidValue(fields()[4], other.options)) {
        this.options = data().deepCopy(fields()[4].schema(), other.options);
        fieldSetFlags()[4] = true;
      }
    }

    /**
     * Creates a Builder by copying an existing repeat_union_internal_request instance
     * @param other The existing instance to copy.
     */
    private Builder(com.midadex.protocol.repeat_union_internal_request other) {
      super(SCHEMA$);
      if (isValidValue(fields()[0], other.seed_table_name)) {
        this.seed_table_name = data().deepCopy(fields()[0].schema(), other.seed_table_name);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.iterator_query)) {
        this.iterator_query = data().deepCopy(fields()[1].schema(), other.iterator_query);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.result_table_name)) {
        this.result_table_name = data().deepCopy(fields()[2].schema(), other.result_table_name);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.iteration_limit)) {
        this.iteration_limit = data().deepCopy(fields()[3].schema(), other.iteration_limit);
        fieldSetFlags()[3] = true;
      }
      if (isValidValue(fields()[4], other.options)) {
        this.options = data().deepCopy(fields()[4].schema(), other.options);
        fieldSetFlags()[4] = true;
      }
    }

    /**
      * Gets the value of the 'seed_table_name' field.
      * The name of a table (the \"seed\") to initialize the iteration
      * @return The value.
      */
    public String getSeedTableName() {
      return seed_table_name;
    }


    /**
      * Sets the value of the 'seed_table_name' field.
      * The name of a table (the \"seed\") to initialize the iteration
      * @param value The value of 'seed_table_name'.
      * @return This builder.
      */
    public com.midadex.protocol.repeat_union_internal_request.Builder setSeedTableName(String value) {
      validate(fields()[0], value);
      this.seed_table_name = value;
      fieldSetFlags()[0] = true;
      return this;
    }

    /**
      * Checks whether the 'seed_table_name' field has been set.
      * The name of a table (the \"seed\") to initialize the iteration
      * @return True if the 'seed_table_name' field has been set, false otherwise.
      */
    public boolean hasSeedTableName() {
      return fieldSetFlags()[0];
    }


    /**
      * Clears the value of the 'seed_table_name' field.
      * The name of a table (the \"seed\") to initialize the iteration
      * @return This builder.
      */
    public com.midadex.protocol.repeat_union_internal_request.Builder clearSeedTableName() {
      seed_table_name = null;
      fieldSetFlags()[0] = false;
      return this;
    }

    /**
      * Gets the value of the 'iterator_query' field.
      * The SQL query used to generate iterations
      * @return The value.
      */
    public String getIteratorQuery() {
      return iterator_query;
    }


    /**
      * Sets the value of the 'iterator_query' field.
      * The SQL query used to generate iterations
      * @param value The value of 'iterator_query'.
      * @return This builder.
      */
    public com.midadex.protocol.repeat_union_internal_request.Builder setIteratorQuery(String value) {
      validate(fields()[1], value);
      this.iterator_query = value;
      fieldSetFlags()[1] = true;
      return this;
    }

    /**
      * Checks whether the 'iterator_query' field has been set.
      * The SQL query used to generate iterations
      * @return True if the 'iterator_query' field has been set, false otherwise.
      */
    public boolean hasIteratorQuery() {
      return fieldSetFlags()[1];
    }


    /**
      * Clears the value of the 'iterator_query' field.
      * The SQL query used to generate iterations
      * @return This builder.
      */
    public com.midadex.protocol.repeat_union_internal_request.Builder clearIteratorQuery() {
      iterator_query = null;
      fieldSetFlags()[1] = false;
      return this;
    }

    /**
      * Gets the value of the 'result_table_name' field.
      * The name of the final result table
      * @return The value.
      */
    public String getResultTableName() {
      return result_table_name;
    }


    /**
      * Sets the value of the 'result_table_name' field.
      * The name of the final result table
      * @param value The value of 'result_table_name'.
      * @return This builder.
      */
    public com.midadex.protocol.repeat_union_internal_request.Builder setResultTableName(String value) {
      validate(fields()[2], value);
      this.result_table_name = value;
      fieldSetFlags()[2] = true;
      return this;
    }

    /**
      * Checks whether the 'result_table_name' field has been set.
      * The name of the final result table
      * @return True if the 'result_table_name' field has been set, false otherwise.
      */
    public boolean hasResultTableName() {
      return fieldSetFlags()[2];
    }


    /**
      * Clears the value of the 'result_table_name' field.
      * The name of the final result table
      * @return This builder.
      */
    public com.midadex.protocol.repeat_union_internal_request.Builder clearResultTableName() {
      result_table_name = null;
      fieldSetFlags()[2] = false;
      return this;
    }

    /**
      * Gets the value of the 'iteration_limit' field.
      * A limit on the number of iterations
      * @return The value.
      */
    public Integer getIterationLimit() {
      return iteration_limit;
    }


    /**
      * Sets the value of the 'iteration_limit' field.
      * A limit on the number of iterations
      * @param value The value of 'iteration_limit'.
      * @return This builder.
      */
    public com.midadex.protocol.repeat_union_internal_request.Builder setIterationLimit(int value) {
      validate(fields()[3], value);
      this.iteration_limit = value;
      fieldSetFlags()[3] = true;
      return this;
    }

    /**
      * Checks whether the 'iteration_limit' field has been set.
      * A limit on the number of iterations
      * @return True if the 'iteration_limit' field has been set, false otherwise.
      */
    public boolean hasIterationLimit() {
      return fieldSetFlags()[3];
    }


    /**
      * Clears the value of the 'iteration_limit' field.
      * A limit on the number of iterations
      * @return This builder.
      */
    public com.midadex.protocol.repeat_union_internal_request.Builder clearIterationLimit() {
      fieldSetFlags()[3] = false;
      return this;
    }

    /**
      * Gets the value of the 'options' field.
      * Optional parameters.
      * @return The value.
      */
    public Map<String,String> getOptions() {
      return options;
    }


    /**
      * Sets the value of the 'options' field.
      * Optional parameters.
      * @param value The value of 'options'.
      * @return This builder.
      */
    public com.midadex.protocol.repeat_union_internal_request.Builder setOptions(Map<String,String> value) {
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
    public com.midadex.protocol.repeat_union_internal_request.Builder clearOptions() {
      options = null;
      fieldSetFlags()[4] = false;
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public repeat_union_internal_request build() {
      try {
        repeat_union_internal_request record = new repeat_union_internal_request();
        record.seed_table_name = fieldSetFlags()[0] ? this.seed_table_name : (String) defaultValue(fields()[0]);
        record.iterator_query = fieldSetFlags()[1] ? this.iterator_query : (String) defaultValue(fields()[1]);
        record.result_table_name = fieldSetFlags()[2] ? this.result_table_name : (String) defaultValue(fields()[2]);
        record.iteration_limit = fieldSetFlags()[3] ? this.iteration_limit : (Integer) defaultValue(fields()[3]);
        record.options = fieldSetFlags()[4] ? this.options : (Map<String,String>) defaultValue(fields()[4]);
        return record;
      } catch (Exception e) {
        throw new org.apache.avro.AvroRuntimeException(e);
      }
    }
  }

  private static final org.apache.avro.io.DatumWriter<repeat_union_internal_request>
    WRITER$ = (org.apache.avro.io.DatumWriter<repeat_union_internal_request>)MODEL$.createDatumWriter(SCHEMA$);

  @Override public void writeExternal(java.io.ObjectOutput out)
    throws java.io.IOException {
    WRITER$.write(this, SpecificData.getEncoder(out));
  }

  private static final org.apache.avro.io.DatumReader<repeat_union_internal_request>
    READER$ = (org.apache.avro.io.DatumReader<repeat_union_internal_request>)MODEL$.createDatumReader(SCHEMA$);

  @Override public void readExternal(java.io.ObjectInput in)
    throws java.io.IOException {
    READER$.read(this, SpecificData.getDecoder(in));
  }

}
