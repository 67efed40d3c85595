package com.midadex.protocol;

import org.apache.avro.message.BinaryMessageDecoder;
import org.apache.avro.message.BinaryMessageEncoder;
import org.apache.avro.message.SchemaStore;
import org.apache.avro.specific.SpecificData;

@org.apache.avro.specific.AvroGenerated
public class execute_sql_internal_response extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  private static final long serialVersionUID = -5003435917371662035L;
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"execute_sql_internal_response\",\"namespace\":\"com.midadex.protocol\",\"fields\":[{\"name\":\"status\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"message\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"is_explain\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"cache_mode\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"requests\",\"type\":{\"type\":\"array\",\"items\":\"bytes\"}},{\"name\":\"request_types\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}},{\"name\":\"request_options\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"map\",\"values\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"avro.java.string\":\"String\"}}},{\"name\":\"request_dependency\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"array\",\"items\":\"int\"}}},{\"name\":\"objects_used\",\"type\":{\"type\":\"map\",\"values\":{\"type\":\"record\",\"name\":\"base_table_info\",\"fields\":[{\"name\":\"object_kind\",\"type\":{\"type\":\"enum\",\"name\":\"object_info_kind\",\"symbols\":[\"all\",\"backup\",\"catalog\",\"configuration\",\"context\",\"container_registry\",\"database\",\"directory\",\"secret_key\",\"schema\",\"table\",\"logical_external_table\",\"materialized_external_table\",\"materialized_view\",\"logical_view\",\"stored_procedure\",\"user_defined_function\",\"function_environment\",\"graph\",\"credential\",\"datasource\",\"datasink\",\"monitor\",\"model\",\"column\",\"role\",\"user\",\"resource_group\",\"unknown\"]}},{\"name\":\"original_table_name\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"permissions\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}}]},\"avro.java.string\":\"String\"}},{\"name\":\"new_base_tables\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}},{\"name\":\"last_use_worktbls\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"array\",\"items\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}}},{\"name\":\"output_column_names\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}},{\"name\":\"output_column_types\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}},{\"name\":\"output_column_nullable\",\"type\":\"bytes\"},{\"name\":\"dynamic_param_types\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}},{\"name\":\"warnings\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}},{\"name\":\"options\",\"type\":{\"type\":\"map\",\"values\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"avro.java.string\":\"String\"}}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }
  private static SpecificData MODEL$ = new SpecificData();

  private static final BinaryMessageEncoder<execute_sql_internal_response> ENCODER =
      new BinaryMessageEncoder<execute_sql_internal_response>(MODEL$, SCHEMA$);

  private static final BinaryMessageDecoder<execute_sql_internal_response> DECODER =
      new BinaryMessageDecoder<execute_sql_internal_response>(MODEL$, SCHEMA$);

  /**
   * Return the BinaryMessageDecoder instance used by this class.
   * @return the message decoder used by this class
   */
  public static BinaryMessageDecoder<execute_sql_internal_response> getDecoder() {
    return DECODER;
  }

  /**
   * Create a new BinaryMessageDecoder instance for this class that uses the specified {@link SchemaStore}.
   * @param resolver a {@link SchemaStore} used to find schemas by fingerprint
   * @return a BinaryMessageDecoder instance for this class backed by the given SchemaStore
   */
  public static BinaryMessageDecoder<execute_sql_internal_response> createDecoder(SchemaStore resolver) {
    return new BinaryMessageDecoder<execute_sql_internal_response>(MODEL$, SCHEMA$, resolver);
  }

  /**
   * Serializes this execute_sql_internal_response to a ByteBuffer.
   * @return a buffer holding the serialized data for this instance
   * @throws java.io.IOException if this instance could not be serialized
   */
  public java.nio.ByteBuffer toByteBuffer() throws java.io.IOException {
    return ENCODER.encode(this);
  }

  /**
   * Deserializes a execute_sql_internal_response from a ByteBuffer.
   * @param b a byte buffer holding serialized data for an instance of this class
   * @return a execute_sql_internal_response instance decoded from the given buffer
   * @throws java.io.IOException if the given bytes could not be deserialized into an instance of this class
   */
  public static execute_sql_internal_response fromByteBuffer(
      java.nio.ByteBuffer b) throws java.io.IOException {
    return DECODER.decode(b);
  }

   @Deprecated public java.lang.String status;
   @Deprecated public java.lang.String message;
   @Deprecated public java.lang.String is_explain;
   @Deprecated public java.lang.String cache_mode;
   @Deprecated public java.util.List<java.nio.ByteBuffer> requests;
   @Deprecated public java.util.List<java.lang.String> request_types;
   @Deprecated public java.util.List<java.util.Map<java.lang.String,java.lang.String>> request_options;
   @Deprecated public java.util.List<java.util.List<java.lang.Integer>> request_dependency;
   @Deprecated public java.util.Map<java.lang.String,base_table_info> objects_used;
   @Deprecated public java.util.List<java.lang.String> new_base_tables;
   @Deprecated public java.util.List<java.util.List<java.lang.String>> last_use_worktbls;
   @Deprecated public java.util.List<java.lang.String> output_column_names;
   @Deprecated public java.util.List<java.lang.String> output_column_types;
   @Deprecated public java.nio.ByteBuffer output_column_nullable;
   @Deprecated public java.util.List<java.lang.String> dynamic_param_types;
   @Deprecated public java.util.List<java.lang.String> warnings;
   @Deprecated public java.util.Map<java.lang.String,java.lang.String> options;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.  If that is desired then
   * one should use <code>newBuilder()</code>.
   */
  public execute_sql_internal_response() {}

  /**
   * All-args constructor.
   * @param status The new value for status
   * @param message The new value for message
   * @param is_explain The new value for is_explain
   * @param cache_mode The new value for cache_mode
   * @param requests The new value for requests
   * @param request_types The new value for request_types
   * @param request_options The new value for request_options
   * @param request_dependency The new value for request_dependency
   * @param objects_used The new value for objects_used
   * @param new_base_tables The new value for new_base_tables
   * @param last_use_worktbls The new value for last_use_worktbls
   * @param output_column_names The new value for output_column_names
   * @param output_column_types The new value for output_column_types
   * @param output_column_nullable The new value for output_column_nullable
   * @param dynamic_param_types The new value for dynamic_param_types
   * @param warnings The new value for warnings
   * @param options The new value for options
   */
  public execute_sql_internal_response(java.lang.String status, java.lang.String message, java.lang.String is_explain, java.lang.String cache_mode, java.util.List<java.nio.ByteBuffer> requests, java.util.List<java.lang.String> request_types, java.util.List<java.util.Map<java.lang.String,java.lang.String>> request_options, java.util.List<java.util.List<java.lang.Integer>> request_dependency, java.util.Map<java.lang.String,base_table_info> objects_used, java.util.List<java.lang.String> new_base_tables, java.util.List<java.util.List<java.lang.String>> last_use_worktbls, java.util.List<java.lang.String> output_column_names, java.util.List<java.lang.String> output_column_types, java.nio.ByteBuffer output_column_nullable, java.util.List<java.lang.String> dynamic_param_types, java.util.List<java.lang.String> warnings, java.util.Map<java.lang.String,java.lang.String> options) {
    this.status = status;
    this.message = message;
    this.is_explain = is_explain;
    this.cache_mode = cache_mode;
    this.requests = requests;
    this.request_types = request_types;
    this.request_options = request_options;
    this.request_dependency = request_dependency;
    this.objects_used = objects_used;
    this.new_base_tables = new_base_tables;
    this.last_use_worktbls = last_use_worktbls;
    this.output_column_names = output_column_names;
    this.output_column_types = output_column_types;
    this.output_column_nullable = output_column_nullable;
    this.dynamic_param_types = dynamic_param_types;
    this.warnings = warnings;
    this.options = options;
  }

  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call.
  public java.lang.Object get(int field$) {
    switch (field$) {
    case 0: return status;
    case 1: return message;
    case 2: return is_explain;
    case 3: return cache_mode;
    case 4: return requests;
    case 5: return request_types;
    case 6: return request_options;
    case 7: return request_dependency;
    case 8: return objects_used;
    case 9: return new_base_tables;
    case 10: return last_use_worktbls;
    case 11: return output_column_names;
    case 12: return output_column_types;
    case 13: return output_column_nullable;
    case 14: return dynamic_param_types;
    case 15: return warnings;
    case 16: return options;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  // Used by DatumReader.  Applications should not call.
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    case 0: status = (java.lang.String)value$; break;
    case 1: message = (java.lang.String)value$; break;
    case 2: is_explain = (java.lang.String)value$; break;
    case 3: cache_mode = (java.lang.String)value$; break;
    case 4: requests = (java.util.List<java.nio.ByteBuffer>)value$; break;
    case 5: request_types = (java.util.List<java.lang.String>)value$; break;
    case 6: request_options = (java.util.List<java.util.Map<java.lang.String,java.lang.String>>)value$; break;
    case 7: request_dependency = (java.util.List<java.util.List<java.lang.Integer>>)value$; break;
    case 8: objects_used = (java.util.Map<java.lang.String,base_table_info>)value$; break;
    case 9: new_base_tables = (java.util.List<java.lang.String>)value$; break;
    case 10: last_use_worktbls = (java.util.List<java.util.List<java.lang.String>>)value$; break;
    case 11: output_column_names = (java.util.List<java.lang.String>)value$; break;
    case 12: output_column_types = (java.util.List<java.lang.String>)value$; break;
    case 13: output_column_nullable = (java.nio.ByteBuffer)value$; break;
    case 14: dynamic_param_types = (java.util.List<java.lang.String>)value$; break;
    case 15: warnings = (java.util.List<java.lang.String>)value$; break;
    case 16: options = (java.util.Map<java.lang.String,java.lang.String>)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * Gets the value of the 'status' field.
   * @return The value of the 'status' field.
   */
  public java.lang.String getStatus() {
    return status;
  }


  /**
   * Sets the value of the 'status' field.
   * @param value the value to set.
   */
  public void setStatus(java.lang.String value) {
    this.status = value;
  }

  /**
   * Gets the value of the 'message' field.
   * @return The value of the 'message' field.
   */
  public java.lang.String getMessage() {
    return message;
  }


  /**
   * Sets the value of the 'message' field.
   * @param value the value to set.
   */
  public void setMessage(java.lang.String value) {
    this.message = value;
  }

  /**
   * Gets the value of the 'is_explain' field.
   * @return The value of the 'is_explain' field.
   */
  public java.lang.String getIsExplain() {
    return is_explain;
  }


  /**
   * Sets the value of the 'is_explain' field.
   * @param value the value to set.
   */
  public void setIsExplain(java.lang.String value) {
    this.is_explain = value;
  }

  /**
   * Gets the value of the 'cache_mode' field.
   * @return The value of the 'cache_mode' field.
   */
  public java.lang.String getCacheMode() {
    return cache_mode;
  }


  /**
   * Sets the value of the 'cache_mode' field.
   * @param value the value to set.
   */
  public void setCacheMode(java.lang.String value) {
    this.cache_mode = value;
  }

  /**
   * Gets the value of the 'requests' field.
   * @return The value of the 'requests' field.
   */
  public java.util.List<java.nio.ByteBuffer> getRequests() {
    return requests;
  }


  /**
   * Sets the value of the 'requests' field.
   * @param value the value to set.
   */
  public void setRequests(java.util.List<java.nio.ByteBuffer> value) {
    this.requests = value;
  }

  /**
   * Gets the value of the 'request_types' field.
   * @return The value of the 'request_types' field.
   */
  public java.util.List<java.lang.String> getRequestTypes() {
    return request_types;
  }


  /**
   * Sets the value of the 'request_types' field.
   * @param value the value to set.
   */
  public void setRequestTypes(java.util.List<java.lang.String> value) {
    this.request_types = value;
  }

  /**
   * Gets the value of the 'request_options' field.
   * @return The value of the 'request_options' field.
   */
  public java.util.List<java.util.Map<java.lang.String,java.lang.String>> getRequestOptions() {
    return request_options;
  }


  /**
   * Sets the value of the 'request_options' field.
   * @param value the value to set.
   */
  public void setRequestOptions(java.util.List<java.util.Map<java.lang.String,java.lang.String>> value) {
    this.request_options = value;
  }

  /**
   * Gets the value of the 'request_dependency' field.
   * @return The value of the 'request_dependency' field.
   */
  public java.util.List<java.util.List<java.lang.Integer>> getRequestDependency() {
    return request_dependency;
  }


  /**
   * Sets the value of the 'request_dependency' field.
   * @param value the value to set.
   */
  public void setRequestDependency(java.util.List<java.util.List<java.lang.Integer>> value) {
    this.request_dependency = value;
  }

  /**
   * Gets the value of the 'objects_used' field.
   * @return The value of the 'objects_used' field.
   */
  public java.util.Map<java.lang.String,base_table_info> getObjectsUsed() {
    return objects_used;
  }


  /**
   * Sets the value of the 'objects_used' field.
   * @param value the value to set.
   */
  public void setObjectsUsed(java.util.Map<java.lang.String,base_table_info> value) {
    this.objects_used = value;
  }

  /**
   * Gets the value of the 'new_base_tables' field.
   * @return The value of the 'new_base_tables' field.
   */
  public java.util.List<java.lang.String> getNewBaseTables() {
    return new_base_tables;
  }


  /**
   * Sets the value of the 'new_base_tables' field.
   * @param value the value to set.
   */
  public void setNewBaseTables(java.util.List<java.lang.String> value) {
    this.new_base_tables = value;
  }

  /**
   * Gets the value of the 'last_use_worktbls' field.
   * @return The value of the 'last_use_worktbls' field.
   */
  public java.util.List<java.util.List<java.lang.String>> getLastUseWorktbls() {
    return last_use_worktbls;
  }


  /**
   * Sets the value of the 'last_use_worktbls' field.
   * @param value the value to set.
   */
  public void setLastUseWorktbls(java.util.List<java.util.List<java.lang.String>> value) {
    this.last_use_worktbls = value;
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
   * Gets the value of the 'dynamic_param_types' field.
   * @return The value of the 'dynamic_param_types' field.
   */
  public java.util.List<java.lang.String> getDynamicParamTypes() {
    return dynamic_param_types;
  }


  /**
   * Sets the value of the 'dynamic_param_types' field.
   * @param value the value to set.
   */
  public void setDynamicParamTypes(java.util.List<java.lang.String> value) {
    this.dynamic_param_types = value;
  }

  /**
   * Gets the value of the 'warnings' field.
   * @return The value of the 'warnings' field.
   */
  public java.util.List<java.lang.String> getWarnings() {
    return warnings;
  }


  /**
   * Sets the value of the 'warnings' field.
   * @param value the value to set.
   */
  public void setWarnings(java.util.List<java.lang.String> value) {
    this.warnings = value;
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
   * Creates a new execute_sql_internal_response RecordBuilder.
   * @return A new execute_sql_internal_response RecordBuilder
   */
  public static execute_sql_internal_response.Builder newBuilder() {
    return new execute_sql_internal_response.Builder();
  }

  /**
   * Creates a new execute_sql_internal_response RecordBuilder by copying an existing Builder.
   * @param other The existing builder to copy.
   * @return A new execute_sql_internal_response RecordBuilder
   */
  public static execute_sql_internal_response.Builder newBuilder(execute_sql_internal_response.Builder other) {
    return new execute_sql_internal_response.Builder(other);
  }

  /**
   * Creates a new execute_sql_internal_response RecordBuilder by copying an existing execute_sql_internal_response instance.
   * @param other The existing instance to copy.
   * @return A new execute_sql_internal_response RecordBuilder
   */
  public static execute_sql_internal_response.Builder newBuilder(execute_sql_internal_response other) {
    return new execute_sql_internal_response.Builder(other);
  }

  /**
   * RecordBuilder for execute_sql_internal_response instances.
   */
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<execute_sql_internal_response>
    implements org.apache.avro.data.RecordBuilder<execute_sql_internal_response> {

    private java.lang.String status;
    private java.lang.String message;
    private java.lang.String is_explain;
    private java.lang.String cache_mode;
    private java.util.List<java.nio.ByteBuffer> requests;
    private java.util.List<java.lang.String> request_types;
    private java.util.List<java.util.Map<java.lang.String,java.lang.String>> request_options;
    private java.util.List<java.util.List<java.lang.Integer>> request_dependency;
    private java.util.Map<java.lang.String,base_table_info> objects_used;
    private java.util.List<java.lang.String> new_base_tables;
    private java.util.List<java.util.List<java.lang.String>> last_use_worktbls;
    private java.util.List<java.lang.String> output_column_names;
    private java.util.List<java.lang.String> output_column_types;
    private java.nio.ByteBuffer output_column_nullable;
    private java.util.List<java.lang.String> dynamic_param_types;
    private java.util.List<java.lang.String> warnings;
    private java.util.Map<java.lang.String,java.lang.String> options;

    /** Creates a new Builder */
    private Builder() {
      super(SCHEMA$);
    }

    /**
     * Creates a Builder by copying an existing Builder.
     * @param other The existing Builder to copy.
     */
    private Builder(execute_sql_internal_response.Builder other) {
      super(other);
      if (isValidValue(fields()[0], other.status)) {
        this.status = data().deepCopy(fields()[0].schema(), other.status);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.message)) {
        this.message = data().deepCopy(fields()[1].schema(), other.message);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.is_explain)) {
        this.is_explain = data().deepCopy(fields()[2].schema(), other.is_explain);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.cache_mode)) {
        this.cache_mode = data().deepCopy(fields()[3].schema(), other.cache_mode);
        fieldSetFlags()[3] = true;
      }
      if (isValidValue(fields()[4], other.requests)) {
        this.requests = data().deepCopy(fields()[4].schema(), other.requests);
        fieldSetFlags()[4] = true;
      }
      if (isValidValue(fields()[5], other.request_types)) {
        this.request_types = data().deepCopy(fields()[5].schema(), other.request_types);
        fieldSetFlags()[5] = true;
      }
      if (isValidValue(fields()[6], other.request_options)) {
        this.request_options = data().deepCopy(fields()[6].schema(), other.request_options);
        fieldSetFlags()[6] = true;
      }
      if (isValidValue(fields()[7], other.request_dependency)) {
        this.request_dependency = data().deepCopy(fields()[7].schema(), other.request_dependency);
        fieldSetFlags()[7] = true;
      }
      if (isValidValue(fields()[8], other.objects_used)) {
        this.objects_used = data().deepCopy(fields()[8].schema(), other.objects_used);
        fieldSetFlags()[8] = true;
      }
      if (isValidValue(fields()[9], other.new_base_tables)) {
        this.new_base_tables = data().deepCopy(fields()[9].schema(), other.new_base_tables);
        fieldSetFlags()[9] = true;
      }
      if (isValidValue(fields()[10], other.last_use_worktbls)) {
        this.last_use_worktbls = data().deepCopy(fields()[10].schema(), other.last_use_worktbls);
        fieldSetFlags()[10] = true;
      }
      if (isValidValue(fields()[11], other.output_column_names)) {
        this.output_column_names = data().deepCopy(fields()[11].schema(), other.output_column_names);
        fieldSetFlags()[11] = true;
      }
      if (isValidValue(fields()[12], other.output_column_types)) {
        this.output_column_types = data().deepCopy(fields()[12].schema(), other.output_column_types);
        fieldSetFlags()[12] = true;
      }
      if (isValidValue(fields()[13], other.output_column_nullable)) {
        this.output_column_nullable = data().deepCopy(fields()[13].schema(), other.output_column_nullable);
        fieldSetFlags()[13] = true;
      }
      if (isValidValue(fields()[14], other.dynamic_param_types)) {
        this.dynamic_param_types = data().deepCopy(fields()[14].schema(), other.dynamic_param_types);
        fieldSetFlags()[14] = true;
      }
      if (isValidValue(fields()[15], other.warnings)) {
        this.warnings = data().deepCopy(fields()[15].schema(), other.warnings);
        fieldSetFlags()[15] = true;
      }
      if (isValidValue(fields()[16], other.options)) {
        this.options = data().deepCopy(fields()[16].schema(), other.options);
        fieldSetFlags()[16] = true;
      }
    }

    /**
     * Creates a Builder by copying an existing execute_sql_internal_response instance
     * @param other The existing instance to copy.
     */
    private Builder(execute_sql_internal_response other) {
      super(SCHEMA$);
      if (isValidValue(fields()[0], other.status)) {
        this.status = data().deepCopy(fields()[0].schema(), other.status);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.message)) {
        this.message = data().deepCopy(fields()[1].schema(), other.message);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.is_explain)) {
        this.is_explain = data().deepCopy(fields()[2].schema(), other.is_explain);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.cache_mode)) {
        this.cache_mode = data().deepCopy(fields()[3].schema(), other.cache_mode);
        fieldSetFlags()[3] = true;
      }
      if (isValidValue(fields()[4], other.requests)) {
        this.requests = data().deepCopy(fields()[4].schema(), other.requests);
        fieldSetFlags()[4] = true;
      }
      if (isValidValue(fields()[5], other.request_types)) {
        this.request_types = data().deepCopy(fields()[5].schema(), other.request_types);
        fieldSetFlags()[5] = true;
      }
      if (isValidValue(fields()[6], other.request_options)) {
        this.request_options = data().deepCopy(fields()[6].schema(), other.request_options);
        fieldSetFlags()[6] = true;
      }
      if (isValidValue(fields()[7], other.request_dependency)) {
        this.request_dependency = data().deepCopy(fields()[7].schema(), other.request_dependency);
        fieldSetFlags()[7] = true;
      }
      if (isValidValue(fields()[8], other.objects_used)) {
        this.objects_used = data().deepCopy(fields()[8].schema(), other.objects_used);
        fieldSetFlags()[8] = true;
      }
      if (isValidValue(fields()[9], other.new_base_tables)) {
        this.new_base_tables = data().deepCopy(fields()[9].schema(), other.new_base_tables);
        fieldSetFlags()[9] = true;
      }
      if (isValidValue(fields()[10], other.last_use_worktbls)) {
        this.last_use_worktbls = data().deepCopy(fields()[10].schema(), other.last_use_worktbls);
        fieldSetFlags()[10] = true;
      }
      if (isValidValue(fields()[11], other.output_column_names)) {
        this.output_column_names = data().deepCopy(fields()[11].schema(), other.output_column_names);
        fieldSetFlags()[11] = true;
      }
      if (isValidValue(fields()[12], other.output_column_types)) {
        this.output_column_types = data().deepCopy(fields()[12].schema(), other.output_column_types);
        fieldSetFlags()[12] = true;
      }
      if (isValidValue(fields()[13], other.output_column_nullable)) {
        this.output_column_nullable = data().deepCopy(fields()[13].schema(), other.output_column_nullable);
        fieldSetFlags()[13] = true;
      }
      if (isValidValue(fields()[14], other.dynamic_param_types)) {
        this.dynamic_param_types = data().deepCopy(fields()[14].schema(), other.dynamic_param_types);
        fieldSetFlags()[14] = true;
      }
      if (isValidValue(fields()[15], other.warnings)) {
        this.warnings = data().deepCopy(fields()[15].schema(), other.warnings);
        fieldSetFlags()[15] = true;
      }
      if (isValidValue(fields()[16], other.options)) {
        this.options = data().deepCopy(fields()[16].schema(), other.options);
        fieldSetFlags()[16] = true;
      }
    }

    /**
      * Gets the value of the 'status' field.
      * @return The value.
      */
    public java.lang.String getStatus() {
      return status;
    }


    /**
      * Sets the value of the 'status' field.
      * @param value The value of 'status'.
      * @return This builder.
      */
    public execute_sql_internal_response.Builder setStatus(java.lang.String value) {
      validate(fields()[0], value);
      this.status = value;
      fieldSetFlags()[0] = true;
      return this;
    }

    /**
      * Checks whether the 'status' field has been set.
      * @return True if the 'status' field has been set, false otherwise.
      */
    public boolean hasStatus() {
      return fieldSetFlags()[0];
    }


    /**
      * Clears the value of the 'status' field.
      * @return This builder.
      */
    public execute_sql_internal_response.Builder clearStatus() {
      status = null;
      fieldSetFlags()[0] = false;
      return this;
    }

    /**
      * Gets the value of the 'message' field.
      * @return The value.
      */
    public java.lang.String getMessage() {
      return message;
    }


    /**
      * Sets the value of the 'message' field.
      * @param value The value of 'message'.
      * @return This builder.
      */
    public execute_sql_internal_response.Builder setMessage(java.lang.String value) {
      validate(fields()[1], value);
      this.message = value;
      fieldSetFlags()[1] = true;
      return this;
    }

    /**
      * Checks whether the 'message' field has been set.
      * @return True if the 'message' field has been set, false otherwise.
      */
    public boolean hasMessage() {
      return fieldSetFlags()[1];
    }


    /**
      * Clears the value of the 'message' field.
      * @return This builder.
      */
    public execute_sql_internal_response.Builder clearMessage() {
      message = null;
      fieldSetFlags()[1] = false;
      return this;
    }

    /**
      * Gets the value of the 'is_explain' field.
      * @return The value.
      */
    public java.lang.String getIsExplain() {
      return is_explain;
    }


    /**
      * Sets the value of the 'is_explain' field.
      * @param value The value of 'is_explain'.
      * @return This builder.
      */
    public execute_sql_internal_response.Builder setIsExplain(java.lang.String value) {
      validate(fields()[2], value);
      this.is_explain = value;
      fieldSetFlags()[2] = true;
      return this;
    }

    /**
      * Checks whether the 'is_explain' field has been set.
      * @return True if the 'is_explain' field has been set, false otherwise.
      */
    public boolean hasIsExplain() {
      return fieldSetFlags()[2];
    }


    /**
      * Clears the value of the 'is_explain' field.
      * @return This builder.
      */
    public execute_sql_internal_response.Builder clearIsExplain() {
      is_explain = null;
      fieldSetFlags()[2] = false;
      return this;
    }

    /**
      * Gets the value of the 'cache_mode' field.
      * @return The value.
      */
    public java.lang.String getCacheMode() {
      return cache_mode;
    }


    /**
      * Sets the value of the 'cache_mode' field.
      * @param value The value of 'cache_mode'.
      * @return This builder.
      */
    public execute_sql_internal_response.Builder setCacheMode(java.lang.String value) {
      validate(fields()[3], value);
      this.cache_mode = value;
      fieldSetFlags()[3] = true;
      return this;
    }

    /**
      * Checks whether the 'cache_mode' field has been set.
      * @return True if the 'cache_mode' field has been set, false otherwise.
      */
    public boolean hasCacheMode() {
      return fieldSetFlags()[3];
    }


    /**
      * Clears the value of the 'cache_mode' field.
      * @return This builder.
      */
    public execute_sql_internal_response.Builder clearCacheMode() {
      cache_mode = null;
      fieldSetFlags()[3] = false;
      return this;
    }

    /**
      * Gets the value of the 'requests' field.
      * @return The value.
      */
    public java.util.List<java.nio.ByteBuffer> getRequests() {
      return requests;
    }


    /**
      * Sets the value of the 'requests' field.
      * @param value The value of 'requests'.
      * @return This builder.
      */
    public execute_sql_internal_response.Builder setRequests(java.util.List<java.nio.ByteBuffer> value) {
      validate(fields()[4], value);
      this.requests = value;
      fieldSetFlags()[4] = true;
      return this;
    }

    /**
      * Checks whether the 'requests' field has been set.
      * @return True if the 'requests' field has been set, false otherwise.
      */
    public boolean hasRequests() {
      return fieldSetFlags()[4];
    }


    /**
      * Clears the value of the 'requests' field.
      * @return This builder.
      */
    public execute_sql_internal_response.Builder clearRequests() {
      requests = null;
      fieldSetFlags()[4] = false;
      return this;
    }

    /**
      * Gets the value of the 'request_types' field.
      * @return The value.
      */
    public java.util.List<java.lang.String> getRequestTypes() {
      return request_types;
    }


    /**
      * Sets the value of the 'request_types' field.
      * @param value The value of 'request_types'.
      * @return This builder.
      */
    public execute_sql_internal_response.Builder setRequestTypes(java.util.List<java.lang.String> value) {
      validate(fields()[5], value);
      this.request_types = value;
      fieldSetFlags()[5] = true;
      return this;
    }

    /**
      * Checks whether the 'request_types' field has been set.
      * @return True if the 'request_types' field has been set, false otherwise.
      */
    public boolean hasRequestTypes() {
      return fieldSetFlags()[5];
    }


    /**
      * Clears the value of the 'request_types' field.
      * @return This builder.
      */
    public execute_sql_internal_response.Builder clearRequestTypes() {
      request_types = null;
      fieldSetFlags()[5] = false;
      return this;
    }

    /**
      * Gets the value of the 'request_options' field.
      * @return The value.
      */
    public java.util.List<java.util.Map<java.lang.String,java.lang.String>> getRequestOptions() {
      return request_options;
    }


    /**
      * Sets the value of the 'request_options' field.
      * @param value The value of 'request_options'.
      * @return This builder.
      */
    public execute_sql_internal_response.Builder setRequestOptions(java.util.List<java.util.Map<java.lang.String,java.lang.String>> value) {
      validate(fields()[6], value);
      this.request_options = value;
      fieldSetFlags()[6] = true;
      return this;
    }

    /**
      * Checks whether the 'request_options' field has been set.
      * @return True if the 'request_options' field has been set, false otherwise.
      */
    public boolean hasRequestOptions() {
      return fieldSetFlags()[6];
    }


    /**
      * Clears the value of the 'request_options' field.
      * @return This builder.
      */
    public execute_sql_internal_response.Builder clearRequestOptions() {
      request_options = null;
      fieldSetFlags()[6] = false;
      return this;
    }

    /**
      * Gets the value of the 'request_dependency' field.
      * @return The value.
      */
    public java.util.List<java.util.List<java.lang.Integer>> getRequestDependency() {
      return request_dependency;
    }


    /**
      * Sets the value of the 'request_dependency' field.
      * @param value The value of 'request_dependency'.
      * @return This builder.
      */
    public execute_sql_internal_response.Builder setRequestDependency(java.util.List<java.util.List<java.lang.Integer>> value) {
      validate(fields()[7], value);
      this.request_dependency = value;
      fieldSetFlags()[7] = true;
      return this;
    }

    /**
      * Checks whether the 'request_dependency' field has been set.
      * @return True if the 'request_dependency' field has been set, false otherwise.
      */
    public boolean hasRequestDependency() {
      return fieldSetFlags()[7];
    }


    /**
      * Clears the value of the 'request_dependency' field.
      * @return This builder.
      */
    public execute_sql_internal_response.Builder clearRequestDependency() {
      request_dependency = null;
      fieldSetFlags()[7] = false;
      return this;
    }

    /**
      * Gets the value of the 'objects_used' field.
      * @return The value.
      */
    public java.util.Map<java.lang.String,base_table_info> getObjectsUsed() {
      return objects_used;
    }


    /**
      * Sets the value of the 'objects_used' field.
      * @param value The value of 'objects_used'.
      * @return This builder.
      */
    public execute_sql_internal_response.Builder setObjectsUsed(java.util.Map<java.lang.String,base_table_info> value) {
      validate(fields()[8], value);
      this.objects_used = value;
      fieldSetFlags()[8] = true;
      return this;
    }

    /**
      * Checks whether the 'objects_used' field has been set.
      * @return True if the 'objects_used' field has been set, false otherwise.
      */
    public boolean hasObjectsUsed() {
      return fieldSetFlags()[8];
    }


    /**
      * Clears the value of the 'objects_used' field.
      * @return This builder.
      */
    public execute_sql_internal_response.Builder clearObjectsUsed() {
      objects_used = null;
      fieldSetFlags()[8] = false;
      return this;
    }

    /**
      * Gets the value of the 'new_base_tables' field.
      * @return The value.
      */
    public java.util.List<java.lang.String> getNewBaseTables() {
      return new_base_tables;
    }


    /**
      * Sets the value of the 'new_base_tables' field.
      * @param value The value of 'new_base_tables'.
      * @return This builder.
      */
    public execute_sql_internal_response.Builder setNewBaseTables(java.util.List<java.lang.String> value) {
      validate(fields()[9], value);
      this.new_base_tables = value;
      fieldSetFlags()[9] = true;
      return this;
    }

    /**
      * Checks whether the 'new_base_tables' field has been set.
      * @return True if the 'new_base_tables' field has been set, false otherwise.
      */
    public boolean hasNewBaseTables() {
      return fieldSetFlags()[9];
    }


    /**
      * Clears the value of the 'new_base_tables' field.
      * @return This builder.
      */
    public execute_sql_internal_response.Builder clearNewBaseTables() {
      new_base_tables = null;
      fieldSetFlags()[9] = false;
      return this;
    }

    /**
      * Gets the value of the 'last_use_worktbls' field.
      * @return The value.
      */
    public java.util.List<java.util.List<java.lang.String>> getLastUseWorktbls() {
      return last_use_worktbls;
    }


    /**
      * Sets the value of the 'last_use_worktbls' field.
      * @param value The value of 'last_use_worktbls'.
      * @return This builder.
      */
    public execute_sql_internal_response.Builder setLastUseWorktbls(java.util.List<java.util.List<java.lang.String>> value) {
      validate(fields()[10], value);
      this.last_use_worktbls = value;
      fieldSetFlags()[10] = true;
      return this;
    }

    /**
      * Checks whether the 'last_use_worktbls' field has been set.
      * @return True if the 'last_use_worktbls' field has been set, false otherwise.
      */
    public boolean hasLastUseWorktbls() {
      return fieldSetFlags()[10];
    }


    /**
      * Clears the value of the 'last_use_worktbls' field.
      * @return This builder.
      */
    public execute_sql_internal_response.Builder clearLastUseWorktbls() {
      last_use_worktbls = null;
      fieldSetFlags()[10] = false;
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
    public execute_sql_internal_response.Builder setOutputColumnNames(java.util.List<java.lang.String> value) {
      validate(fields()[11], value);
      this.output_column_names = value;
      fieldSetFlags()[11] = true;
      return this;
    }

    /**
      * Checks whether the 'output_column_names' field has been set.
      * @return True if the 'output_column_names' field has been set, false otherwise.
      */
    public boolean hasOutputColumnNames() {
      return fieldSetFlags()[11];
    }


    /**
      * Clears the value of the 'output_column_names' field.
      * @return This builder.
      */
    public execute_sql_internal_response.Builder clearOutputColumnNames() {
      output_column_names = null;
      fieldSetFlags()[11] = false;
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
    public execute_sql_internal_response.Builder setOutputColumnTypes(java.util.List<java.lang.String> value) {
      validate(fields()[12], value);
      this.output_column_types = value;
      fieldSetFlags()[12] = true;
      return this;
    }

    /**
      * Checks whether the 'output_column_types' field has been set.
      * @return True if the 'output_column_types' field has been set, false otherwise.
      */
    public boolean hasOutputColumnTypes() {
      return fieldSetFlags()[12];
    }


    /**
      * Clears the value of the 'output_column_types' field.
      * @return This builder.
      */
    public execute_sql_internal_response.Builder clearOutputColumnTypes() {
      output_column_types = null;
      fieldSetFlags()[12] = false;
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
    public execute_sql_internal_response.Builder setOutputColumnNullable(java.nio.ByteBuffer value) {
      validate(fields()[13], value);
      this.output_column_nullable = value;
      fieldSetFlags()[13] = true;
      return this;
    }

    /**
      * Checks whether the 'output_column_nullable' field has been set.
      * @return True if the 'output_column_nullable' field has been set, false otherwise.
      */
    public boolean hasOutputColumnNullable() {
      return fieldSetFlags()[13];
    }


    /**
      * Clears the value of the 'output_column_nullable' field.
      * @return This builder.
      */
    public execute_sql_internal_response.Builder clearOutputColumnNullable() {
      output_column_nullable = null;
      fieldSetFlags()[13] = false;
      return this;
    }

    /**
      * Gets the value of the 'dynamic_param_types' field.
      * @return The value.
      */
    public java.util.List<java.lang.String> getDynamicParamTypes() {
      return dynamic_param_types;
    }


    /**
      * Sets the value of the 'dynamic_param_types' field.
      * @param value The value of 'dynamic_param_types'.
      * @return This builder.
      */
    public execute_sql_internal_response.Builder setDynamicParamTypes(java.util.List<java.lang.String> value) {
      validate(fields()[14], value);
      this.dynamic_param_types = value;
      fieldSetFlags()[14] = true;
      return this;
    }

    /**
      * Checks whether the 'dynamic_param_types' field has been set.
      * @return True if the 'dynamic_param_types' field has been set, false otherwise.
      */
    public boolean hasDynamicParamTypes() {
      return fieldSetFlags()[14];
    }


    /**
      * Clears the value of the 'dynamic_param_types' field.
      * @return This builder.
      */
    public execute_sql_internal_response.Builder clearDynamicParamTypes() {
      dynamic_param_types = null;
      fieldSetFlags()[14] = false;
      return this;
    }

    /**
      * Gets the value of the 'warnings' field.
      * @return The value.
      */
    public java.util.List<java.lang.String> getWarnings() {
      return warnings;
    }


    /**
      * Sets the value of the 'warnings' field.
      * @param value The value of 'warnings'.
      * @return This builder.
      */
    public execute_sql_internal_response.Builder setWarnings(java.util.List<java.lang.String> value) {
      validate(fields()[15], value);
      this.warnings = value;
      fieldSetFlags()[15] = true;
      return this;
    }

    /**
      * Checks whether the 'warnings' field has been set.
      * @return True if the 'warnings' field has been set, false otherwise.
      */
    public boolean hasWarnings() {
      return fieldSetFlags()[15];
    }


    /**
      * Clears the value of the 'warnings' field.
      * @return This builder.
      */
    public execute_sql_internal_response.Builder clearWarnings() {
      warnings = null;
      fieldSetFlags()[15] = false;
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
    public execute_sql_internal_response.Builder setOptions(java.util.Map<java.lang.String,java.lang.String> value) {
      validate(fields()[16], value);
      this.options = value;
      fieldSetFlags()[16] = true;
      return this;
    }

    /**
      * Checks whether the 'options' field has been set.
      * @return True if the 'options' field has been set, false otherwise.
      */
    public boolean hasOptions() {
      return fieldSetFlags()[16];
    }


    /**
      * Clears the value of the 'options' field.
      * @return This builder.
      */
    public execute_sql_internal_response.Builder clearOptions() {
      options = null;
      fieldSetFlags()[16] = false;
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public execute_sql_internal_response build() {
      try {
        execute_sql_internal_response record = new execute_sql_internal_response();
        record.status = fieldSetFlags()[0] ? this.status : (java.lang.String) defaultValue(fields()[0]);
        record.message = fieldSetFlags()[1] ? this.message : (java.lang.String) defaultValue(fields()[1]);
        record.is_explain = fieldSetFlags()[2] ? this.is_explain : (java.lang.String) defaultValue(fields()[2]);
        record.cache_mode = fieldSetFlags()[3] ? this.cache_mode : (java.lang.String) defaultValue(fields()[3]);
        record.requests = fieldSetFlags()[4] ? this.requests : (java.util.List<java.nio.ByteBuffer>) defaultValue(fields()[4]);
        record.request_types = fieldSetFlags()[5] ? this.request_types : (java.util.List<java.lang.String>) defaultValue(fields()[5]);
        record.request_options = fieldSetFlags()[6] ? this.request_options : (java.util.List<java.util.Map<java.lang.String,java.lang.String>>) defaultValue(fields()[6]);
        record.request_dependency = fieldSetFlags()[7] ? this.request_dependency : (java.util.List<java.util.List<java.lang.Integer>>) defaultValue(fields()[7]);
        record.objects_used = fieldSetFlags()[8] ? this.objects_used : (java.util.Map<java.lang.String,base_table_info>) defaultValue(fields()[8]);
        record.new_base_tables = fieldSetFlags()[9] ? this.new_base_tables : (java.util.List<java.lang.String>) defaultValue(fields()[9]);
        record.last_use_worktbls = fieldSetFlags()[10] ? this.last_use_worktbls : (java.util.List<java.util.List<java.lang.String>>) defaultValue(fields()[10]);
        record.output_column_names = fieldSetFlags()[11] ? this.output_column_names : (java.util.List<java.lang.String>) defaultValue(fields()[11]);
        record.output_column_types = fieldSetFlags()[12] ? this.output_column_types : (java.util.List<java.lang.String>) defaultValue(fields()[12]);
        record.output_column_nullable = fieldSetFlags()[13] ? this.output_column_nullable : (java.nio.ByteBuffer) defaultValue(fields()[13]);
        record.dynamic_param_types = fieldSetFlags()[14] ? this.dynamic_param_types : (java.util.List<java.lang.String>) defaultValue(fields()[14]);
        record.warnings = fieldSetFlags()[15] ? this.warnings : (java.util.List<java.lang.String>) defaultValue(fields()[15]);
        record.options = fieldSetFlags()[16] ? this.options : (java.util.Map<java.lang.String,java.lang.String>) defaultValue(fields()[16]);
        return record;
      } catch (Exception e) {
        throw new org.apache.avro.AvroRuntimeException(e);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static final org.apache.avro.io.DatumWriter<execute_sql_internal_response>
    WRITER$ = (org.apache.avro.io.DatumWriter<execute_sql_internal_response>)MODEL$.createDatumWriter(SCHEMA$);

  @Override public void writeExternal(java.io.ObjectOutput out)
    throws java.io.IOException {
    WRITER$.write(this, SpecificData.getEncoder(out));
  }

  @SuppressWarnings("unchecked")
  private static final org.apache.avro.io.DatumReader<execute_sql_internal_response>
    READER$ = (org.apache.avro.io.DatumReader<execute_sql_internal_response>)MODEL$.createDatumReader(SCHEMA$);

  @Override public void readExternal(java.io.ObjectInput in)
    throws java.io.IOException {
    READER$.read(this, SpecificData.getDecoder(in));
  }

}
