package com.ixsadex.apollo.pipeline.parse.api;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.apollo.common.util.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contextual information about parsed data, which is used as a scratchpad for persisting
 * data across parsing stages (e.g., the resource name, the absolute resource name, etc.).
 */
public interface ParserContext extends Context {

   Logger LOG = LoggerFactory.getLogger( ParserContext.class );

  /** Prefix for context key to indicate that it is for internal use only. */
   String INTERNAL_VALUE_PREFIX = "_";

   /** Prefix for context key to hold the initial value of a field. */
   String INITIAL_VALUE_PREFIX = INTERNAL_VALUE_PREFIX + "initial";

   /** Default separator used within the absolute_resource_name path. */
  String DEFAULT_RESOURCE_SEPARATOR = "#";

   /**
    * The default maximum parser depth.
    * <p>
    * TODO: Should we allow this to be configured?  If so, we would need to thread the config all the way down.
    */
  int MAX_DEFAULT_PARSER_DEPTH = 16;

   /** Key for persisting absolute resource name (the full path of the object). */
  String ABSOLUTE_RESOURCE_NAME = "absolute_resource_name";

   /** Unknown resource name; just in case. */
  String UNKNOWN_RESOURCE_NAME = "unknown";

   /**
    * The resource name under consideration (final node in the path).
    */
  String RESOURCE_NAME = "resource_name";

   /** Stores any container information above the current resource name. */
  String CONTAINER_RESOURCE_NAME = "container_resource_name";

   /** Stores the current depth of the parsing process. */
  String DEPTH = "parsing_depth";

   /** Stores the maximum parse depth before an exception is thrown. */
  String MAX_DEPTH = "max_parsing_depth";

   /** These keys are inherited from container to contained object. */
  Set<String> INHERITED_KEYS =
    new HashSet<>( Arrays.asList( RESOURCE_NAME, CONTAINER_RESOURCE_NAME, DEPTH, MAX_DEPTH ) );

   /** Prefix for fusion content metadata. */
  String FUSION_FIELD_PREFIX = "field_";

   /** Prefix for content fields. */
   String FUSION_CONTENT_FIELDS_PREFIX = FUSION_FIELD_PREFIX + "content-fields";

   /**
    * The id field name.
    */
  String ID_FIELD_NAME = "id-field";

   /** Computed format type for the container or nested content.  This may or may not be used. */
  String TYPE = "type";

   /** Well known key for resource ID.  This may or may not be used. */
  String ID = "id";

   /** Well known key for file name. */
  String FILE_NAME = "file_name";

   /**
    * The typically singular comment value that may be extracted.  For example, properties have
    * a single comment at the top typically about what the file represents.  This may or may not
    * be extracted from the content and is dependent on the content format.
    */
  String COMMENT = "comment";

   /** Character set for the content. */
  String CHARSET = "charset";

   /** Computed content type for the container or nested content. */
  String CONTENT_TYPE = "content_type";

   /** Computed content length for the container or nested content. */
  String CONTENT_LENGTH = "content_length";

   /** Last modify date/time for the content as recorded by the file system. */
  String LAST_MODIFIED = "last_modified";

   /** Last access time for the content as recorded by the file system. */
  String ACCESS_TIME = "access_time";

   /** Creation time for the content as recorded by the file system. */
  String CREATION_TIME = "creation_time";

   /** Owner of the content as recorded by the file system. */
  String OWNER = "owner";

   /** Group of the content as recorded by the file system. */
  String GROUP = "group";

   /** Attributes of the content as recorded by the file system. */
  String PERMISSIONS = "permissions";

   /** Key for record number (e.g. in CSV or logs). */
  String RECORD_NUMBER = "record_number";

   /** Key for line number (e.g. in CSV or logs). */
  String LINE_NUMBER = "line_number";

   /** Key for persisting the error message. */
  String ERROR_MESSAGE = internal(name("error", "message"));

   /** Key for persisting the error class. */
  String ERROR_CLASS = internal(name("error", "class"));

   /** Key for persisting the partial content of a problem document. */
  String ERROR_BYTES = internal(name("error", "bytes"));

   /** Key for detection library (e.g. Tika). */
  String DETECT = "detect";

   /** Key for adding a non-parsable cause. */
  String NOT_PARSEABLE_CAUSE = "not_parseable_cause";

   /** Key for diagnostic ID. */
  String DIAGNOSTIC_ID = "diagnostic_id";

   /** Prefix for keys tracking which resources were parsed by a given parser ID. */
   String PARSER_TRACKER_PREFIX = "parserTracker_" ;

   /** Primary parsing fields with suffixes. */
   Map<String, String> PRIMARY_PARSER_FIELDS =
    new ImmutableMap.Builder<String, String>()
      .put(CONTENT_TYPE, "s")
      .put(CHARSET, "s")
      .put(ID, "s")
      .put(RECORD_NUMBER, "l")
      .put(LINE_NUMBER, "l")
      .put(DIAGNOSTIC_ID, "s")
      .put(DEPTH, "i")
      .put(RESOURCE_NAME, "s")
      .put(ABSOLUTE_RESOURCE_NAME, "s")
      .put(UNKNOWN_RESOURCE_NAME, "s")
      .put(TYPE, "s")
      .put(LAST_MODIFIED, "dt")
      .put(OWNER, "s")
      .put(GROUP, "s")
      .put(PERMISSIONS, "s")
      .put(ERROR_CLASS, "s")
      .put(ERROR_MESSAGE, "s")
      .put(NOT_PARSEABLE_CAUSE, "s")
      .put(CONTAINER_RESOURCE_NAME, "s")
      .build();

   /**
    * Resets the context back to the "initial" state by removing all keys that are neither internal,
    * inherited nor the id field name.
    */
  default void reset() {
    List<String> keysToRemove = keySet().stream()
      .filter(internal().negate())
      .filter(inherited().negate())
      .filter(idFieldName().negate())
      .collect(Collectors.toList());
    keysToRemove.forEach(this::remove);
  }

   /**
    * Dumps a string representation of the flattened entries of this context.
    *
    * @return a flattened string of keys and values within this context
    */
  default String dumpFlattenedKeyValues() {
    return flatEntrySet()
      .stream()
      .map(Object::toString)
      .collect(Collectors.joining(","));
  }

   /**
    * Retrieves the last value of a key.
    *
    * @param key the key
    * @return the last value, or null if the key has no values
    */
  default Object getLast(String key) {
    List<Object> values = get(key);
    return values == null || values.isEmpty() ? null : values.get(values.size() - 1);
  }

   /**
    * Retrieves the resource name; defaults to {@value #UNKNOWN_RESOURCE_NAME} if none has
    * been set.
    *
    * @return the resource name, or {@value #UNKNOWN_RESOURCE_NAME} if one has not been set
    */
  default String getResourceName() {
    return getFirstOrDefault(RESOURCE_NAME, UNKNOWN_RESOURCE_NAME, String.class);
  }

   /**
    * Sets the resource name, which is typically a resource that is in the pipeline.
    *
    * @param resourceName the resource name, should be short
    */
  default void setResourceName( String resourceName ) {
    putSingle(RESOURCE_NAME, resourceName);
  }

   /**
    * Returns true if this context has been parsed by a given parser config for the current resource.
    *
    * @param parserId the parser ID in question
    * @return true if parsed by the parser ID for the current absolute resource name; false otherwise
    */
  default boolean isParsedBy(String parserId) {
    return getParsedBy(parserId).contains(getAbsoluteResourceName());
  }

   /**
    * Sets the context as being parsed by a given parser ID.
    *
    * @param parserId the parser ID in question to mark as parsed
    */
  default void setParsedBy(String parserId) {
    List<String> idsParsed = new ArrayList<>(getParsedBy(parserId));
    idsParsed.add(getAbsoluteResourceName());
    remove(PARSER_TRACKER_PREFIX + parserId);
    idsParsed.forEach(id -> add(PARSER_TRACKER_PREFIX + parserId, id));
  }

  /**
   * Returns a list of absolute_resource_name values (or empty list) indicating what resources were parsed
   * by the given parser ID for this context.
   *
   * @param parserId the ID to check which resources have been parsed by it
   * @return a list of resources that have been parsed by the given parser ID (or empty list if none)
   */
  default List<String> getParsedBy(String parserId) {
    if (containsKey(PARSER_TRACKER_PREFIX + parserId)) {
      return get(PARSER_TRACKER_PREFIX + parserId, String.class);
    }
    return new ArrayList<>();
  }

  /**
   * Clears all marks of having parsed a context.
   */
  default void clearParsedBy() {
    keySet().stream()
      .filter((key) -> key.startsWith(PARSER_TRACKER_PREFIX))
      .collect(Collectors.toList())
      .forEach(key -> remove(key));
  }

   /**
    * Sets the initial resource name, along with the resource name, which is typically set at the entrypoint
    * of parsing, or upon container expansion.
    *
    * @param resourceName the initial resource name, should be short
    */
  default void setInitialResourceName( String resourceName ) {
    putSingle(initial(RESOURCE_NAME), resourceName);
    putSingle(RESOURCE_NAME, resourceName);
  }

   /**
    * Set the file name; typically this is for top-level resources.
    *
    * @param fileName the file name (as opposed to the resource name)
    */
  default void setFileName(String fileName) {
    putSingle(FILE_NAME, fileName);
  }

   /**
    * Get the file name; typically this is for top-level resources.
    *
    * @return the file name (as opposed to the resource name)
    */
  default String getFileName() {
    return getFirst(FILE_NAME, String.class);
  }

   /**
    * Retrieves the absolute resource name, delimited by
    * {@value #DEFAULT_RESOURCE_SEPARATOR}.
    *
    * @return the expanded resource name down to a sub-resource (e.g. outer-resource#middle-resource#resource)
    */
  default String getAbsoluteResourceName() {
    return getAbsoluteResourceName( DEFAULT_RESOURCE_SEPARATOR );
  }

   /**
    * Retrieves the absolute resource name, delimited by the
    * provided separator.
    *
    * @param separator the separator used to join the containing resource names together
    * @return the expanded resource name down to a sub-resource (e.g. outer-resource/middle-resource/resource)
    */
  default String getAbsoluteResourceName( String separator ) {
    // Joins all of the containing resources with separator (by default '#') to
    // aid in finding the top-level resource name.
    return String.join(separator, getAbsoluteResourceNameParts());
  }

   /**
    * Retrieves the parts of the absolute resource name: the container resource names, the
    * resource name and, if set, the record number.
    *
    * @return the parts of the expanded resource name down to a sub-resource
    */
  default List<String> getAbsoluteResourceNameParts() {
    List<String> parts = new ArrayList<>();
    List<String> containerParts = get(CONTAINER_RESOURCE_NAME, String.class);
    if( containerParts != null ) {
      parts.addAll(containerParts);
    }
    parts.add(getResourceName());

    // Record number; tag onto the end.
    Optional<Integer> recordNumberOptional = getRecordNumber();
    if (recordNumberOptional.isPresent()) {
      parts.add(String.valueOf(recordNumberOptional.get()));
    }
    return parts;
  }

   /**
    * Retrieves the current record number (as emitted by parsers such as CSV).
    * This is the nearest content in the container heirarchy.
    *
    * @return the record number currently being processed
    */
  default Optional<Integer> getRecordNumber() {
    return Optional.ofNullable(getFirst(RECORD_NUMBER, Integer.class));
  }

   /**
    * Resets the record number iff it is set.  This should be done for new line parsers.
    */
  default void resetRecordNumber() {
    if( containsKey(RECORD_NUMBER) ) {
      remove(RECORD_NUMBER);
    }
  }

   /**
    * Increments the record number; the first increment yields zero.
    *
    * @return the record number after incrementing
    */
  default int incrementRecordNumber() {
    Integer curDepth = getRecordNumber().orElse(-1);
    curDepth += 1;
    putSingle(RECORD_NUMBER, curDepth);
    return curDepth;
  }

   /**
    * Retrieves the content type set for this parser context.
    *
    * @return content type
    */
  default Optional<String> getContentType() {
    return Optional.ofNullable(getFirst(CONTENT_TYPE, String.class));
  }

   /**
    * Set content type on this parser context.
    *
    * @param contentType set this value on the context for content-type
    */
  default void setContentType(String contentType) {
    putSingle(CONTENT_TYPE, contentType);
  }

   /**
    * Set initial content type on this parser context.
    *
    * @param contentType set this value on the context for content-type
    */
  default void setInitialContentType(String contentType) {
    putSingle(initial(CONTENT_TYPE), contentType);
    putSingle(CONTENT_TYPE, contentType);
  }

   /**
    * Retrieves the charset set for this parser context (if any).  The value of
    * this may be extracted from the contents or may be explcitly set.
    *
    * @return content charset (MIME)
    */
  default Optional<String> getCharset() {
    return Optional.ofNullable(getFirst(CHARSET, String.class));
  }

   /**
    * Set charset on this parser context if known or detected.
    *
    * @param charset sets the value of charset on the context
    */
  default void setCharset(String charset) {
    putSingle(CHARSET, charset);
  }

   /**
    * Sets the initial charset, along with the charset, on this parser context if known or detected.
    *
    * @param charset sets the value of charset on the context
    */
  default void setInitialCharset(String charset) {
    putSingle(initial(CHARSET), charset);
    putSingle(CHARSET, charset);
  }

   /**
    * Retrieves the maximum parsing depth as stored under {@value #MAX_DEPTH}
    * or defaults to {@value #MAX_DEFAULT_PARSER_DEPTH}.
    *
    * @return the maximum parser depth before an exception is thrown
    */
  default int getMaxParsingDepth() {
    return getFirstOrDefault(MAX_DEPTH, MAX_DEFAULT_PARSER_DEPTH, Integer.class);
  }

   /**
    * Sets the maximum parsing depth.  This value should be positive.
    *
    * @param maxDepth the maximum parsing depth allowed; positive
    */
  default void setMaxParsingDepth(int maxDepth) {
    if( maxDepth < 1 ) {
      throw new IllegalArgumentException("Invalid depth, must be greater than 0 but was "+maxDepth);
    }
    putSingle(MAX_DEPTH, maxDepth);
  }

   /**
    * Increments the current depth by one, which is used to guard against too many recursive calls.
    * If the depth exceeds the max, a MaximumDepthException is thrown.  The current depth is returned.
    *
    * @return the current depth after incrementing
    */
  default int incrementDepth() throws MaximumDepthException {
    return incrementDepth(1);
  }

   /**
    * Increments the current depth, which is used to guard against too many recursive calls.
    * The new depth is stored; if it exceeds the max, a MaximumDepthException is thrown.
    * The current depth is returned.
    *
    * @param incr the amount to increment by
    * @return the current depth after incrementing
    */
  default int incrementDepth(int incr) throws MaximumDepthException {
    Integer curDepth = getFirstOrDefault(DEPTH, 0, Integer.class);
    curDepth += incr;
    Integer maxDepth = getFirstOrDefault(MAX_DEPTH, MAX_DEFAULT_PARSER_DEPTH, Integer.class);
    putSingle(DEPTH, curDepth);
    if( curDepth > maxDepth ) {
      throw new MaximumDepthException("Excessive parser recursion detected.", curDepth);
      // TODO: Invalidate
    }
    return curDepth;
  }

   /**
    * Retrieves the current depth, decrements by one, and returns the value.
    *
    * @return the new decremented depth; defaults to zero if missing
    */
  default int decrementDepth() {
    return decrementDepth(1);
  }

   /**
    * Retrieves the current depth, decrements by the given amount (not below zero), and returns the value.
    *
    * @param decr the amount to decrement by
    * @return the new decremented depth; defaults to zero if missing
    */
  default int decrementDepth(int decr) {
    Integer curDepth = getFirstOrDefault(DEPTH, 0, Integer.class);
    curDepth -= decr;
    if( curDepth < 0 ) {
      curDepth = 0;
    }
    putSingle(DEPTH, curDepth);
    return curDepth;
  }

   /**
    * Retrieves the current depth.
    *
    * @return the depth
    */
  default int getDepth() {
    return getFirstOrDefault(DEPTH, 0, Integer.class);
  }

   /**
    * Adds a log line showing what cause resulted in the parsing being invalidated.
    *
    * @param clazz the parser class reporting the invalidation
    * @param message the text reported
    */
  default void addNotParseableCause(Class<?> clazz, String message) {
    add(NOT_PARSEABLE_CAUSE, clazz.getSimpleName() + ": " + message);
  }

   /**
    * Iterates over all entries that are neither internal, Fusion fields nor the id field name,
    * followed by the absolute resource name.
    *
    * @param consumer the BiConsumer handling the key and all of the values provided
    */
  default void forEachNonInternal(BiConsumer<String, List<Object>> consumer) {
    keySet().stream()
      .filter(internal().negate())
      .filter(fusionFields().negate())
      .filter(idFieldName().negate())
      .forEach((key) -> consumer.accept(key, get(key)));
    consumer.accept(ABSOLUTE_RESOURCE_NAME, Collections.singletonList(getAbsoluteResourceName()));
  }

  default void forEachFusionField(BiConsumer<String, List<Object>> consumer) {
     keySet().stream()
       .filter(fusionFields())
       .forEach((key) -> consumer.accept(key, get(key)));
  }

   /**
    * Names a key as internal.
    *
    * @param key the key to make internal
    * @return the key as internal always prepended by '_'
    */
  static String internal( String key ) {
    return INTERNAL_VALUE_PREFIX + key;
  } // internal

   /**
    * Names a key as an initial key belonging to a parsing context.
    *
    * @param key the key to make initial as-in "_initialProperty-one" for "property-one"
    * @return the key with its first letter upper-cased, prepended by {@value #INITIAL_VALUE_PREFIX}
    */
  static String initial( String key ) {
    return INITIAL_VALUE_PREFIX + Character.toUpperCase(key.charAt(0)) + key.substring(1);
  } // initial

   /**
    * Joins a set of names with a period.
    *
    * @param keys the name parts to join with a dot
    * @return the joined name as a period (.) delimited string
    */
  static String name(String...keys) {
    return String.join(".", keys);
  } // name

   /**
    * Maps to keys that are considered internal (prefixed by {@link #INTERNAL_VALUE_PREFIX}).
    *
    * @return a predicate mapping all string keys to types that are internal
    */
  static Predicate<String> internal() {
    return (s) -> s.startsWith(INTERNAL_VALUE_PREFIX);
  } // internal

   /**
    * Maps to keys that are considered initial (prefixed by {@link #INITIAL_VALUE_PREFIX}).
    *
    * @return a predicate mapping all string keys to types that are initial
    */
  static Predicate<String> initial() {
    return (s) -> s.startsWith(INITIAL_VALUE_PREFIX);
  } // initial


   /**
    * Maps to keys that are considered inherited.
    *
    * @return a predicate mapping all string keys to types that are inherited
    */
  static Predicate<String> inherited() {
    return INHERITED_KEYS::contains;
  } // inherited

   /**
    * Maps to keys that are used for Fusion document fields.
    *
    * @return a predicate mapping all string keys to types that are Fusion fields
    */
  static Predicate<String> fusionFields() {
    return (s) -> s.startsWith(FUSION_FIELD_PREFIX);
  } // fusionFields

   /**
    * Returns true iff the key provided is the id field name.
    */
  static Predicate<String> idFieldName() {
    return (key) -> ID_FIELD_NAME.equals(key);
  }
}
