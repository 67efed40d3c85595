package com.midadex.protocol;

import org.apache.avro.message.BinaryMessageDecoder;
import org.apache.avro.message.BinaryMessageEncoder;
import org.apache.avro.message.SchemaStore;
import org.apache.avro.specific.SpecificData;

@org.apache.avro.specific.AvroGenerated
public class sql_metadata_internal_request extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  private static final long serialVersionUID = -5586189008011333780L;


  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"sql_metadata_internal_request\",\"namespace\":\"com.midadex.protocol\",\"fields\":[{\"name\":\"requests\",\"type\":{\"type\":\"array\",\"items\":\"bytes\"}},{\"name\":\"request_types\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}},{\"name\":\"request_options\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"map\",\"values\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"avro.java.string\":\"String\"}}},{\"name\":\"options\",\"type\":{\"type\":\"map\",\"values\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"avro.java.string\":\"String\"},\"value\":{}}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }

  private static SpecificData MODEL$ = new SpecificData();

  private static final BinaryMessageEncoder<sql_metadata_internal_request> ENCODER =
      new BinaryMessageEncoder<sql_metadata_internal_request>(MODEL$, SCHEMA$);

  private static final BinaryMessageDecoder<sql_metadata_internal_request> DECODER =
      new BinaryMessageDecoder<sql_metadata_internal_request>(MODEL$, SCHEMA$);

  /**
   * Return the BinaryMessageDecoder instance used by this class.
   * @return the message decoder used by this class
   */
  public static BinaryMessageDecoder<sql_metadata_internal_request> getDecoder() {
    return DECODER;
  }

  /**
   * Create a new BinaryMessageDecoder instance for this class that uses the specified {@link SchemaStore}.
   * @param resolver a {@link SchemaStore} used to find schemas by fingerprint
   * @return a BinaryMessageDecoder instance for this class backed by the given SchemaStore
   */
  public static BinaryMessageDecoder<sql_metadata_internal_request> createDecoder(SchemaStore resolver) {
    return new BinaryMessageDecoder<sql_metadata_internal_request>(MODEL$, SCHEMA$, resolver);
  }

  /**
   * Serializes this sql_metadata_internal_request to a ByteBuffer.
   * @return a buffer holding the serialized data for this instance
   * @throws java.io.IOException if this instance could not be serialized
   */
  public java.nio.ByteBuffer toByteBuffer() throws java.io.IOException {
    return ENCODER.encode(this);
  }

  /**
   * Deserializes a sql_metadata_internal_request from a ByteBuffer.
   * @param b a byte buffer holding serialized data for an instance of this class
   * @return a sql_metadata_internal_request instance decoded from the given buffer
   * @throws java.io.IOException if the given bytes could not be deserialized into an instance of this class
   */
  public static sql_metadata_internal_request fromByteBuffer(
      java.nio.ByteBuffer b) throws java.io.IOException {
    return DECODER.decode(b);
  }

  /**
   * An array of MidaDex requests for which metadata is being requested.
   */
  @Deprecated public java.util.List<java.nio.ByteBuffer> requests;
  /**
   * An array of MidaDex request types. request_types[i] corresponds to requests[i].
   */
  @Deprecated public java.util.List<String> request_types;
  /**
   * An array of MidaDex request options. request_options[i] corresponds to
   * requests[i].
   */
  @Deprecated public java.util.List<java.util.Map<String,String>> request_options;
  /**
   * Optional parameters.
   */
  @Deprecated public java.util.Map<String,String> options;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.  If that is desired then
   * one should use <code>newBuilder()</code>.
   */
  public sql_metadata_internal_request() {}

  /**
   * All-args constructor.
   * @param requests An array of MidaDex requests for which metadata is being requested.
   * @param request_types An array of MidaDex request types. request_types[i] corresponds to requests[i].
   * @param request_options An array of MidaDex request options. request_options[i] corresponds
to requests[i].
   * @param options Optional parameters.
   */
  public sql_metadata_internal_request(java.util.List<java.nio.ByteBuffer> requests, java.util.List<String> request_types, java.util.List<java.util.Map<String,String>> request_options, java.util.Map<String,String> options) {
    this.requests = requests;
    this.request_types = request_types;
    this.request_options = request_options;
    this.options = options;
  }

  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call.
  public java.lang.Object get(int field$) {
    switch (field$) {
    case 0: return requests;
    case 1: return request_types;
    case 2: return request_options;
    case 3: return options;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  // Used by DatumReader.  Applications should not call.
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    case 0: requests = (java.util.List<java.nio.ByteBuffer>)value$; break;
    case 1: request_types = (java.util.List<String>)value$; break;
    case 2: request_options = (java.util.List<java.util.Map<String,String>>)value$; break;
    case 3: options = (java.util.Map<String,String>)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * Gets the value of the 'requests' field.
   * @return An array of MidaDex requests for which metadata is being requested.
   */
  public java.util.List<java.nio.ByteBuffer> getRequests() {
    return requests;
  }


  /**
   * Sets the value of the 'requests' field.
   * An array of MidaDex requests for which metadata is being requested.
   * @param value the value to set.
   */
  public void setRequests(java.util.List<java.nio.ByteBuffer> value) {
    this.requests = value;
  }

  /**
   * Gets the value of the 'request_types' field.
   * @return An array of MidaDex request types. request_types[i] corresponds to requests[i].
   */
  public java.util.List<String> getRequestTypes() {
    return request_types;
  }


  /**
   * Sets the value of the 'request_types' field.
   * An array of MidaDex request types. request_types[i] corresponds to requests[i].
   * @param value the value to set.
   */
  public void setRequestTypes(java.util.List<String> value) {
    this.request_types = value;
  }

  /**
   * Gets the value of the 'request_options' field.
   * @return An array of MidaDex request options. request_options[i] corresponds
to requests[i].
   */
  public java.util.List<java.util.Map<String,String>> getRequestOptions() {
    return request_options;
  }


  /**
   * Sets the value of the 'request_options' field.
   * An array of MidaDex request options. request_options[i] corresponds
to requests[i].
   * @param value the value to set.
   */
  public void setRequestOptions(java.util.List<java.util.Map<String,String>> value) {
    this.request_options = value;
  }

  /**
   * Gets the value of the 'options' field.
   * @return Optional parameters.
   */
  public java.util.Map<String,String> getOptions() {
    return options;
  }


  /**
   * Sets the value of the 'options' field.
   * Optional parameters.
   * @param value the value to set.
   */
  public void setOptions(java.util.Map<String,String> value) {
    this.options = value;
  }

  /**
   * Creates a new sql_metadata_internal_request RecordBuilder.
   * @return A new sql_metadata_internal_request RecordBuilder
   */
  public static com.midadex.protocol.sql_metadata_internal_request.Builder newBuilder() {
    return new com.midadex.protocol.sql_metadata_internal_request.Builder();
  }

  /**
   * Creates a new sql_metadata_internal_request RecordBuilder by copying an existing Builder.
   * @param other The existing builder to copy.
   * @return A new sql_metadata_internal_request RecordBuilder
   */
  public static com.midadex.protocol.sql_metadata_internal_request.Builder newBuilder(com.midadex.protocol.sql_metadata_internal_request.Builder other) {
    return new com.midadex.protocol.sql_metadata_internal_request.Builder(other);
  }

  /**
   * Creates a new sql_metadata_internal_request RecordBuilder by copying an existing sql_metadata_internal_request instance.
   * @param other The existing instance to copy.
   * @return A new sql_metadata_internal_request RecordBuilder
   */
  public static com.midadex.protocol.sql_metadata_internal_request.Builder newBuilder(com.midadex.protocol.sql_metadata_internal_request other) {
    return new com.midadex.protocol.sql_metadata_internal_request.Builder(other);
  }

  /**
   * RecordBuilder for sql_metadata_internal_request instances.
   */
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<sql_metadata_internal_request>
    implements org.apache.avro.data.RecordBuilder<sql_metadata_internal_request> {

    private java.util.List<java.nio.ByteBuffer> requests;
    private java.util.List<String> request_types;
    private java.util.List<java.util.Map<String,String>> request_options;
    private java.util.Map<String,String> options;

    /** Creates a new Builder */
    private Builder() {
      super(SCHEMA$);
    }

    /**
     * Creates a Builder by copying an existing Builder.
     * @param other The existing Builder to copy.
     */
    private Builder(com.midadex.protocol.sql_metadata_internal_request.Builder other) {
      super(other);
      if (isValidValue(fields()[0], other.requests)) {
        this.requests = data().deepCopy(fields()[0].schema(), other.requests);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.request_types)) {
        this.request_types = data().deepCopy(fields()[1].schema(), other.request_types);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.request_options)) {
        this.request_options = data().deepCopy(fields()[2].schema(), other.request_options);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.options)) {
        this.options = data().deepCopy(fields()[3].schema(), other.options);
        fieldSetFlags()[3] = true;
      }
    }

    /**
     * Creates a Builder by copying an existing sql_metadata_internal_request instance
     * @param other The existing instance to copy.
     */
    private Builder(com.midadex.protocol.sql_metadata_internal_request other) {
      super(SCHEMA$);
      if (isValidValue(fields()[0], other.requests)) {
        this.requests = data().deepCopy(fields()[0].schema(), other.requests);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.request_types)) {
        this.request_types = data().deepCopy(fields()[1].schema(), other.request_types);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.request_options)) {
        this.request_options = data().deepCopy(fields()[2].schema(), other.request_options);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.options)) {
        this.options = data().deepCopy(fields()[3].schema(), other.options);
        fieldSetFlags()[3] = true;
      }
    }

    /**
      * Gets the value of the 'requests' field.
      * An array of MidaDex requests for which metadata is being requested.
      * @return The value.
      */
    public java.util.List<java.nio.ByteBuffer> getRequests() {
      return requests;
    }


    /**
      * Sets the value of the 'requests' field.
      * An array of MidaDex requests for which metadata is being requested.
      * @param value The value of 'requests'.
      * @return This builder.
      */
    public com.midadex.protocol.sql_metadata_internal_request.Builder setRequests(java.util.List<java.nio.ByteBuffer> value) {
      validate(fields()[0], value);
      this.requests = value;
      fieldSetFlags()[0] = true;
      return this;
    }

    /**
      * Checks whether the 'requests' field has been set.
      * An array of MidaDex requests for which metadata is being requested.
      * @return True if the 'requests' field has been set, false otherwise.
      */
    public boolean hasRequests() {
      return fieldSetFlags()[0];
    }


    /**
      * Clears the value of the 'requests' field.
      * An array of MidaDex requests for which metadata is being requested.
      * @return This builder.
      */
    public com.midadex.protocol.sql_metadata_internal_request.Builder clearRequests() {
      requests = null;
      fieldSetFlags()[0] = false;
      return this;
    }

    /**
      * Gets the value of the 'request_types' field.
      * An array of MidaDex request types. request_types[i] corresponds to requests[i].
      * @return The value.
      */
    public java.util.List<String> getRequestTypes() {
      return request_types;
    }


    /**
      * Sets the value of the 'request_types' field.
      * An array of MidaDex request types. request_types[i] corresponds to requests[i].
      * @param value The value of 'request_types'.
      * @return This builder.
      */
    public com.midadex.protocol.sql_metadata_internal_request.Builder setRequestTypes(java.util.List<String> value) {
      validate(fields()[1], value);
      this.request_types = value;
      fieldSetFlags()[1] = true;
      return this;
    }

    /**
      * Checks whether the 'request_types' field has been set.
      * An array of MidaDex request types. request_types[i] corresponds to requests[i].
      * @return True if the 'request_types' field has been set, false otherwise.
      */
    public boolean hasRequestTypes() {
      return fieldSetFlags()[1];
    }


    /**
      * Clears the value of the 'request_types' field.
      * An array of MidaDex request types. request_types[i] corresponds to requests[i].
      * @return This builder.
      */
    public com.midadex.protocol.sql_metadata_internal_request.Builder clearRequestTypes() {
      request_types = null;
      fieldSetFlags()[1] = false;
      return this;
    }

    /**
      * Gets the value of the 'request_options' field.
      * An array of MidaDex request options. request_options[i] corresponds
to requests[i].
      * @return The value.
      */
    public java.util.List<java.util.Map<String,String>> getRequestOptions() {
      return request_options;
    }


    /**
      * Sets the value of the 'request_options' field.
      * An array of MidaDex request options. request_options[i] corresponds
to requests[i].
      * @param value The value of 'request_options'.
      * @return This builder.
      */
    public com.midadex.protocol.sql_metadata_internal_request.Builder setRequestOptions(java.util.List<java.util.Map<String,String>> value) {
      validate(fields()[2], value);
      this.request_options = value;
      fieldSetFlags()[2] = true;
      return this;
    }

    /**
      * Checks whether the 'request_options' field has been set.
      * An array of MidaDex request options. request_options[i] corresponds
to requests[i].
      * @return True if the 'request_options' field has been set, false otherwise.
      */
    public boolean hasRequestOptions() {
      return fieldSetFlags()[2];
    }


    /**
      * Clears the value of the 'request_options' field.
      * An array of MidaDex request options. request_options[i] corresponds
to requests[i].
      * @return This builder.
      */
    public com.midadex.protocol.sql_metadata_internal_request.Builder clearRequestOptions() {
      request_options = null;
      fieldSetFlags()[2] = false;
      return this;
    }

    /**
      * Gets the value of the 'options' field.
      * Optional parameters.
      * @return The value.
      */
    public java.util.Map<String,String> getOptions() {
      return options;
    }


    /**
      * Sets the value of the 'options' field.
      * Optional parameters.
      * @param value The value of 'options'.
      * @return This builder.
      */
    public com.midadex.protocol.sql_metadata_internal_request.Builder setOptions(java.util.Map<String,String> value) {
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
    public com.midadex.protocol.sql_metadata_internal_request.Builder clearOptions() {
      options = null;
      fieldSetFlags()[3] = false;
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public sql_metadata_internal_request build() {
      try {
        sql_metadata_internal_request record = new sql_metadata_internal_request();
        record.requests = fieldSetFlags()[0] ? this.requests : (java.util.List<java.nio.ByteBuffer>) defaultValue(fields()[0]);
        record.request_types = fieldSetFlags()[1] ? this.request_types : (java.util.List<String>) defaultValue(fields()[1]);
        record.request_options = fieldSetFlags()[2] ? this.request_options : (java.util.List<java.util.Map<String,String>>) defaultValue(fields()[2]);
        record.options = fieldSetFlags()[3] ? this.options : (java.util.Map<String,String>) defaultValue(fields()[3]);
        return record;
      } catch (Exception e) {
        throw new org.apache.avro.AvroRuntimeException(e);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static final org.apache.avro.io.DatumWriter<sql_metadata_internal_request>
    WRITER$ = (org.apache.avro.io.DatumWriter<sql_metadata_internal_request>)MODEL$.createDatumWriter(SCHEMA$);

  @Override public void writeExternal(java.io.ObjectOutput out)
    throws java.io.IOException {
    WRITER$.write(this, SpecificData.getEncoder(out));
  }

  @SuppressWarnings("unchecked")
  private static final org.apache.avro.io.DatumReader<sql_metadata_internal_request>
    READER$ = (org.apache.avro.io.DatumReader<sql_metadata_internal_request>)MODEL$.createDatumReader(SCHEMA$);

  @Override public void readExternal(java.io.ObjectInput in)
    throws java.io.IOException {
    READER$.read(this, SpecificData.getDecoder(in));
  }

}
