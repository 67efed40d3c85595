package com.ixsadex.apollo.common.pipeline;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Predicate;
import com.google.common.collect.Sets;
import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.common.Copyable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 *
 * PipelineDocument holds id, fields, metadata, hints and commands of a document processed by a pipeline.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
    getterVisibility = JsonAutoDetect.Visibility.NONE,
    setterVisibility = JsonAutoDetect.Visibility.NONE)
public class PipelineDocument implements Aggregatable, Serializable, Copyable<PipelineDocument> {

  public static final String F_RAW_CONTENT = "_raw_content_";

  public static final String F_RESERVED_PREFIX = "_lw_";

  public static final String[] ALL_RESERVED_PREFIXES = new String[] {
      F_RESERVED_PREFIX,
      "acl_",
      "acls_"
  };

  public static final String F_SEPARATOR = "_";

  @JsonProperty("id")
  private String id;
  private Map<String, List<PipelineField>> fields = new HashMap<>(5);
  @JsonProperty("metadata")
  private Map<String, String> metadata;
  @JsonProperty("hints")
  private Map<String, Set<String>> hints = new HashMap<>();
  @JsonProperty("commands")
  private List<Command> commands;

  public PipelineDocument() {
  }

  public PipelineDocument(String id) {
    this.id = id;
  }

  @JsonCreator
  public PipelineDocument(@JsonProperty("id") String id,
                          @JsonProperty("fields") List<PipelineField> fields,
                          @JsonProperty("metadata") Map<String, String> metadata,
                          @JsonProperty("commands") List<Command> commands,
                          @JsonProperty("hints") Map<String, Set<String>> hints) {

    this(id, Collections.<String, List<PipelineField>>emptyMap(), metadata, commands, hints);
    if (fields != null) {
      for (PipelineField field : fields) {
        List<PipelineField> list = this.fields.get(field.getName());
        if (list == null) {
          list = new ArrayList<>(2);
          this.fields.put(field.getName(), list);
        }
        list.add(newFieldFromExisting(field));
      }
    }

  }

  private PipelineDocument(String id, Map<String, List<PipelineField>> fields,
                           Map<String, String> metadata,
                           List<Command> commands,
                           Map<String, Set<String>> hints) {
    this.id = id;
    if (fields != null) {
      for (Map.Entry<String, List<PipelineField>> entry : fields.entrySet()) {
        this.fields.put(entry.getKey(), entry.getValue().stream().map(PipelineField::new).collect(Collectors.toList()));
      }
    }

    if (metadata != null && !metadata.isEmpty()) {
      this.metadata = new HashMap<>(metadata);
    }
    if (commands != null && !commands.isEmpty()) {
      this.commands = new ArrayList<>(commands);
    }

    if (hints != null && !hints.isEmpty()) {
      this.hints = new HashMap<>();
      for (Map.Entry<String, Set<String>> entry : hints.entrySet()) {
        this.hints.put(entry.getKey(), entry.getValue() == null ? null : new HashSet<>(entry.getValue()));
      }
    }

  }

  public PipelineDocument(PipelineDocument other) {
    this(other.id, other.fields, other.metadata, other.commands, other.hints);
  }

  @Override
  public PipelineDocument copyOf() {
    return new PipelineDocument(this);
  }

  public String getId() {
    return id;
  }

  /*
   * Metadata is map of string value
   */

  public Map<String, String> getMetadata() {
    if (metadata == null) {
      return Collections.emptyMap();
    }
    return Collections.unmodifiableMap(metadata);
  }

  public String getMetadata(String name) {
    if (metadata == null) {
      return null;
    }
    return metadata.get(name);
  }

  public boolean hasMetadata(String name) {
    if (metadata == null) {
      return false;
    }
    return metadata.containsKey(name);
  }

  @JsonIgnore
  public Set<String> getMetadataNames() {
    if (metadata == null) {
      return Collections.emptySet();
    }
    return metadata.keySet();
  }

  public void setMetadata(Map<String, String> metadata) {
    if (metadata != null && !metadata.isEmpty()) {
      this.metadata = new HashMap<>(metadata);
    }
  }

  // add some metadata
  public synchronized PipelineDocument addMetadata(String name, String value) {
    if (metadata == null) {
      metadata = new HashMap<>();
    }
    metadata.put(name, value);
    return this;
  }

  public PipelineDocument removeMetadata(String name) {
    if (metadata != null) {
      metadata.remove(name);
    }
    return this;
  }



  public PipelineDocument addHint(String name, String tag) {
    return addHints(name, tag);
  }

  public synchronized PipelineDocument addHints(String name, Collection<String> tags) {
    Set<String> hintTags = hints.get(name);
    if (hintTags == null) {
      hintTags = new HashSet<>();
      hints.put(name, hintTags);
    }
    hintTags.addAll(tags);
    return this;
  }

  public PipelineDocument addHints(String name, String... tags) {
    return addHints(name, Arrays.asList(tags));
  }

  public PipelineDocument setHints(String name, Collection<String> tags) {
    removeAllHints(name);
    addHints(name, tags);
    return this;
  }

  public PipelineDocument setHints(String name, String... tags) {
    return setHints(name, Arrays.asList(tags));
  }

  public synchronized Set<String> getHints(String name) {
    return hints.get(name);
  }

  public boolean hasHint(String name, String tag) {
    return (hints.get(name) != null && hints.get(name).contains(tag));
  }

  public Map<String, Set<String>> getHints() {
    return hints;
  }

  public boolean removeHint(String name, String tag) {
    return removeHints(name, tag);
  }

  public boolean removeHints(String name, String... tags) {
    return removeHints(name, Arrays.asList(tags));
  }

  public synchronized boolean removeHints(String name, Collection<String> tags) {
    Set<String> hintTags = hints.get(name);
    return hintTags != null && hintTags.removeAll(tags);
  }

  public synchronized Set<String> removeAllHints(String name) {
    return hints.remove(name);
  }

  /**
   * Replaces the update modifier hint of the field; passing {@code null} only removes the existing one.
   */
  public synchronized PipelineDocument setUpdateModifier(String fieldName, UpdateModifier updateModifier) {
    Set<String> fieldHints = hints.get(fieldName);
    if (fieldHints != null) {
      fieldHints.removeIf(h -> StringUtils.startsWith(h, "modifier_"));
    }

    return updateModifier == null ? this : addHint(fieldName, updateModifier.getHint());
  }


  public synchronized void renameField(String name, String newName) {

    if ("id".equals(name) || "id".equals(newName)) {
      return;
    }
    if (!fields.containsKey(name)) {
      return;
    }

    addFields(newName, getFieldValues(name));
    String metadata = getMetadata(name);

    if (!(metadata == null || metadata.length() == 0)) {
      addMetadata(newName, metadata);
    }

    Set<String> fieldHints = getHints(name);
    if (CollectionUtils.isEmpty(fieldHints)) {
      addHints(newName, new HashSet<>());
    } else {
      addHints(newName, getHints(name));
    }
    removeFields(name);
    removeMetadata(name);
    removeAllHints(name);
  }

  public synchronized void copyField(String src, String dest) {
    if ("id".equals(dest)) {
      return;
    }

    if (!fields.containsKey(src)) {
      return;
    }

    addFields(dest, getFieldValues(src));
    String metadata = getMetadata(src);

    if (!(metadata == null || metadata.length() == 0)) {
      addMetadata(dest, metadata);
    }

    //Create a copy of hints
    Set<String> srcHints = getHints(src);
    addHints(dest, srcHints == null ? new HashSet<>() : new HashSet<>(srcHints));
  }

  @Override
  public Aggregatable clear() {
    id = null;
    fields.clear();
    metadata = null;
    commands = null;
    return this;
  }

  /**
   * Return immutable representation of internal map of fields
   *
   * @return
   */
  public Map<String, List<PipelineField>> getFields() {
    return Collections.unmodifiableMap(fields);
  }

  /**
   * Return set of all fields, including reserved ones (starting with {@code _lw_})
   * @return
   */
  public Set<String> getAllFieldNames() {
    return fields.keySet();
  }

  /**
   * Returns set of public fields (which does not start with reserved prefix {@code _lw_}).
   *
   * @return
   */
  @Override
  public Set<String> getFieldNames() {
    return getFilteredFieldNames(F_RESERVED_PREFIX);
  }

  private static final class ExcludePredicate implements Predicate<String> {
    private final String[] prefixes;

    ExcludePredicate(String[] prefixes) {
      this.prefixes = prefixes;
    }

    @Override
    public boolean apply(String input) {
      if (input == null) {
        return false;
      }
      for (String s : prefixes) {
        if (input.startsWith(s)) {
          return false;
        }
      }
      return true;
    }
  }

  public Set<String> getReservedFieldNames() {
    return Sets.filter(fields.keySet(), input -> {
      if (input != null) {
        for (String prefix : ALL_RESERVED_PREFIXES) {
          if (input.startsWith(prefix)) {
            return true;
          }
        }
      }
      return false;
    });
  }

  public Set<String> getFilteredFieldNames(final String... excludePrefixes) {
    if (excludePrefixes == null || excludePrefixes.length == 0) {
      return fields.keySet();
    }
    ExcludePredicate exp = new ExcludePredicate(excludePrefixes);
    return Sets.filter(fields.keySet(), exp);
  }

  public boolean hasField(String name) {
    return fields.containsKey(name);
  }

  /**
   * Replace the current map of fields with a new one
   * @param fields
   */
  public void setFields(Map<String, List<PipelineField>> fields) {
    if (fields != null) {
      this.fields.clear();
      for (Map.Entry<String, List<PipelineField>> entry : fields.entrySet()) {
        this.fields.put(entry.getKey(), entry.getValue().stream().map(PipelineField::new).collect(Collectors.toList()));
      }
    }
  }

  /**
   *
   * add field to doc
   *
   * If field is id - it sets id of doc rather than field
   *
   * this operation is not thread safe
   *
   * @param name - name of field
   * @param value - value for field
   *
   */
  @Override
  public PipelineDocument addField(String name, Object value) {
    if ("id".equals(name)) {
      setId(String.valueOf(value));
    } else {
      if (value != null && value instanceof CharSequence) {
        value = value.toString();
      }
      addField(name, value, Collections.<Annotation>emptyList());
    }
    return this;
  }


  @Override
  public Aggregatable addFields(String field, Collection<?> values) {
    if (values == null || values.isEmpty()) {
      return this;
    }

    if ("id".equals(field)) {
      setId(String.valueOf(values.iterator().next()));
    } else {
      for (Object o : values) {
        addField(field, o);
      }
    }
    return this;
  }

  /**
   *
   * add field to doc
   *
   * this operation is not thread safe
   *
   * @param name - name of field
   * @param value - value for field
   * @param meta - string values for meta
   *
   */
  public PipelineDocument addField(String name, Object value, String... meta) {
    PipelineField fld = new PipelineField(name, value, meta);
    addField(fld, false);
    return this;
  }

  /**
   *
   * add field to doc
   *
   * this operation is not thread safe
   *
   * @param name - name of field
   * @param value - value for field
   * @param annotations
   *
   */
  public PipelineDocument addField(String name, Object value, List<Annotation> annotations) {
    PipelineField fld = new PipelineField(name, value, annotations);
    addField(fld, false);
    return this;
  }

  /**
   * add field to doc
   *
   * a field of exact class {@link PipelineField} is copied before it is added; subclasses are added as they are
   *
   * @param fld
   *
   * this operation is not thread safe
   *
   * @return
   */
  public PipelineDocument addField(PipelineField fld) {
    return addField(fld, fld.getClass().equals(PipelineField.class));
  }

  private PipelineDocument addField(PipelineField fld, boolean newInstance) {
    if ("id".equals(fld.getName())) {
      setId(String.valueOf(fld.getValue()));
    } else {
      List<PipelineField> ff = fields.get(fld.getName());
      if (ff == null) {
        ff = new ArrayList<>(2);
        fields.put(fld.getName(), ff);
      }
      ff.add(newInstance? newFieldFromExisting(fld) : fld);
    }
    return this;
  }

  /**
   *
   * Add field to document, but only if there is no field with same value
   *
   * @param name
   * @param value
   * @param meta
   *
   * @return
   */
  public PipelineDocument addFieldIfDifferent(String name, Object value, String... meta) {
    PipelineField fld = new PipelineField(name, value, meta);
    addFieldIfDifferent(fld, false);
    return this;
  }

  /**
   *
   * Add field to document, but only if there is no field with same value
   *
   * @param name
   * @param value
   * @param annotations
   *
   * @return
   */
  public PipelineDocument addFieldIfDifferent(String name, Object value, List<Annotation> annotations) {
    PipelineField fld = new PipelineField(name, value, annotations);
    addFieldIfDifferent(fld, false);
    return this;
  }

  protected PipelineField newFieldFromExisting(PipelineField fld) {
    return new PipelineField(fld);
  }

  /**
   *
   * add field to doc, only if there is no field with same value
   *
   * @param fld
   *
   * @return
   */
  public PipelineDocument addFieldIfDifferent(PipelineField fld) {
    return addFieldIfDifferent(fld, true);
  }

  private PipelineDocument addFieldIfDifferent(PipelineField fld, boolean newInstance) {
    if ("id".equals(fld.getName())) {
      setId(String.valueOf(fld.getValue()));
    } else {
      PipelineField fldToSave = newInstance ? newFieldFromExisting(fld) : fld;
      List<PipelineField> ff = fields.get(fld.getName());
      if (ff != null) {
        boolean present = false;

        for (PipelineField compare : ff) {
          if (compare.getValue() != null
              && fld.getValue() != null
              && compare.getValue().toString().equals(fld.getValue().toString())) {
            present = true;
            break;
          }
        }

        if (!present) {
          ff.add(fldToSave);
        }

        return this;
      }

      ff = new ArrayList<>(2);
      fields.put(fld.getName(), ff);
      ff.add(fldToSave);
    }
    return this;
  }

  public PipelineDocument addFields(Collection<PipelineField> fields) {
    for (PipelineField fld: fields) {
      addField(fld);
    }
    return this;
  }

  @Override
  public PipelineDocument removeFields(String name) {
    fields.remove(name);
    removeAllHints(name);
    return this;
  }

  @Override
  public PipelineDocument setField(String name, Object value) {
    if ("id".equals(name)) {
      setId(String.valueOf(value));
    } else {
      if (value != null && value instanceof CharSequence) {
        value = value.toString();
      }
      setField(name, value, Collections.<Annotation>emptyList());
    }
    return this;
  }

  @Override
  public Aggregatable setFields(String field, Collection<?> values) {
    if (values == null || values.isEmpty()) {
      return this;
    }
    if ("id".equals(field)) {
      setId(String.valueOf(values.iterator().next()));
    } else {
      fields.remove(field);
      for (Object o : values) {
        addField(field, o);
      }
    }
    return this;
  }

  /**
   *
   * remove all fields with this name and add field with this name and given values
   *
   * this operation is not thread safe
   *
   * @param name
   * @param value
   * @param meta
   *
   * @return
   */
  public PipelineDocument setField(String name, Object value, String... meta) {
    if ("id".equals(name)) {
      setId(String.valueOf(value));
      return this;
    }

    List<PipelineField> ff = fields.get(name);
    if (ff != null) {
      ff.clear();
    }
    return addField(name, value, meta);
  }

  /**
   *
   * remove all fields with this name and add field with this name and given values
   *
   * this operation is not thread safe
   *
   * @param name
   * @param value
   * @param annotations
   *
   * @return
   */
  public PipelineDocument setField(String name, Object value, List<Annotation> annotations) {
    if ("id".equals(name)) {
      setId(String.valueOf(value));
      return this;
    }

    List<PipelineField> ff = fields.get(name);
    if (ff != null) {
      ff.clear();
    }
    return addField(name, value, annotations);
  }

  /**
   * Return list of all fields with this name
   *
   * this operation is not thread safe
   *
   * @param name
   *
   * @return
   */
  public List<PipelineField> getFields(String name) {
    if ("id".equals(name)) {
      return Collections.singletonList(new PipelineField("id", getId()));
    }

    List<PipelineField> res = fields.get(name);
    if (res != null) {
      return res;
    }
    return Collections.<PipelineField>emptyList();
  }

  /**
   * Return list of all fields values with this name
   *
   * this operation is not thread safe
   *
   * @param name
   *
   * @return
   */
  @Override
  public List<Object> getFieldValues(String name) {
    if ("id".equals(name)) {
      String candidateId = getId();
      if (StringUtils.isNotEmpty(candidateId)) {
        return Collections.singletonList((Object) candidateId);
      }
      return Collections.emptyList();
    }

    List<PipelineField> ff = fields.get(name);
    if (ff != null) {
      List<Object> res = new ArrayList<>(ff.size());
      for (PipelineField f: ff) {
        res.add(f.getValue());
      }
      return res;
    }
    return Collections.<Object>emptyList();
  }

  /**
   * Return first field with this name
   *
   * this operation is not thread safe
   *
   * @param name
   *
   * @return
   */
  public PipelineField getFirstField(String name) {
    if ("id".equals(name)) {
      return new PipelineField("id", getId());
    }

    List<PipelineField> ff = fields.get(name);
    if (ff != null && !ff.isEmpty()) {
      return ff.get(0);
    }
    return null;
  }

  /**
   * Return value of first field with this name
   *
   * this operation is not thread safe
   *
   * @param name
   *
   * @return
   */
  @Override
  public Object getFirstFieldValue(String name) {
    if ("id".equals(name)) {
      return getId();
    }

    PipelineField f = getFirstField(name);
    if (f != null) {
      return f.getValue();
    }
    return null;
  }

  /**
   * Return last field with this name
   *
   * this operation is not thread safe
   *
   * @param name
   *
   * @return
   */
  public PipelineField getLastField(String name) {
    if ("id".equals(name)) {
      return new PipelineField("id", getId());
    }

    List<PipelineField> ff = fields.get(name);
    if (ff != null && !ff.isEmpty()) {
      return ff.get(ff.size() - 1);
    }
    return null;
  }

  @JsonProperty("fields")
  public List<PipelineField> getFlattenedFields() {
    List<PipelineField> list = new ArrayList<>(fields.size());
    for (List<PipelineField> val : fields.values()) {
      list.addAll(val);
    }
    return list;
  }

  public PipelineDocument setId(String id) {
    this.id = id;
    return this;
  }

  /**
   *
   * it is field named _raw_content_ in fields with bytes array
   *
   * @return - blob field from document
   *
   * @see {@link #F_RAW_CONTENT}
   */
  public byte[] getContent() {
    PipelineField pf = getFirstField(F_RAW_CONTENT);
    if (pf == null) {
      return null;
    }

    Object o = pf.getValue();
    if (o == null) {
      return null;
    }

    if (!(o instanceof byte[])) {
      return null;
    }
    return (byte[]) o;
  }

  /**
   *
   * set blob field in document - it is field named _raw_content_ in fields with bytes array
   *
   * @param data - data to be send as blob
   *
   * @see {@link #F_RAW_CONTENT}
   */
  public void setContent(byte[] data) {
    if (data == null) {
      removeFields(F_RAW_CONTENT);
      removeAllHints(F_RAW_CONTENT);
      removeMetadata(F_RAW_CONTENT);
    } else {
      setField(F_RAW_CONTENT, data);
      addHint(F_RAW_CONTENT, "type_binary");
    }
  }

  public List<Command> getCommands() {
    if (commands == null) {
      return Collections.emptyList();
    }
    return commands;
  }

  public void addCommands(List<Command> commands) {
    if (commands != null && !commands.isEmpty()) {
      if (this.commands == null) {
        this.commands = new ArrayList<>(commands);
      } else {
        this.commands.addAll(commands);
      }
    }
  }

  /**
   *
   * add command to be sent together with this document
   *
   * @param cmd
   * @param params
   *
   * @return
   */
  public PipelineDocument addCommand(String cmd, Map<String, String>  params) {
    Command c = new Command(cmd, params);
    addCommand(c);
    return this;
  }

  public synchronized PipelineDocument addCommand(Command c) {
    if (commands == null) {
      commands = new ArrayList<>(2);
    }
    commands.add(c);
    return this;
  }

  public PipelineDocument removeCommands() {
    if (commands != null) {
      commands.clear();
    }
    return this;
  }

  /**
   * Create PipelineDocument used to delete document with given id, optionally followed by a commit
   *
   * @param id - id of document which should be removed
   * @param commit - true to commit after delete
   *
   */
  public static PipelineDocument newDelete(String id, boolean commit) {
    PipelineDocument doc = new PipelineDocument(id);
    doc.addCommand(Command.COMMAND_DELETE);
    if (commit) {
      doc.addCommand(Command.COMMAND_COMMIT);
    }
    return doc;
  }

  /**
   * Create PipelineDocument used to delete document with given id and commit within given time
   *
   * @param id - id of document which should be removed
   * @param commitWithin - time in ms to commit
   *
   */
  public static PipelineDocument newDelete(String id, int commitWithin) {
    PipelineDocument doc = new PipelineDocument(id);
    doc.addCommand(Command.COMMAND_DELETE);
    if (commitWithin > 0) {
      doc.addCommand("commit", Collections.singletonMap("commitWithin", String.valueOf(commitWithin)));
    }
    return doc;
  }

  /**
   *
   * create PipelineDocument without id
   *
   * @return - created document
   */
  public static PipelineDocument newDocument() {
    PipelineDocument doc = new PipelineDocument();
    return doc;
  }

  /**
   *
   * create PipelineDocument with given id
   *
   * @param id - value of id for document
   *
   * @return - created document
   */
  public static PipelineDocument newDocument(String id) {
    PipelineDocument doc = new PipelineDocument(id);
    return doc;
  }

  /**
   *
   * Create PipelineDocument used to delete documents via query
   *
   * @param query
   * @param inputParams
   *
   * @return
   */
  public static PipelineDocument newDeleteByQuery(String query, Map<String, String> inputParams) {
    Map<String, String> params = new HashMap<>(inputParams);
    params.put("query", query);
    PipelineDocument doc = new PipelineDocument();
    doc.addCommand("delete_query", params);
    return doc;
  }

  /**
   *
   * Create PipelineDocument used to delete documents via id
   *
   * @param id
   * @param inputParams
   *
   * @return
   */
  public static PipelineDocument newDeleteById(String id, Map<String, String> inputParams) {
    Map<String, String> params = new HashMap<>(inputParams);
    PipelineDocument doc = new PipelineDocument(id);
    doc.addCommand("delete", params);
    return doc;
  }

  /**
   *
   * Create PipelineDocument used to delete documents via query, optionally followed by a commit
   *
   * @param query
   * @param commit - true to commit after delete
   *
   * @return
   */
  public static PipelineDocument newDeleteByQuery(String query, boolean commit) {
    PipelineDocument doc = new PipelineDocument();
    doc.addCommand("delete_query", Collections.singletonMap("query", query));
    if (commit) {
      doc.addCommand(Command.COMMAND_COMMIT);
    }
    return doc;
  }

  /**
   * Create PipelineDocument used to perform commit
   *
   * @return
   */
  public static PipelineDocument newCommit() {
    PipelineDocument doc = new PipelineDocument();
    doc.addCommand(Command.COMMAND_COMMIT);
    return doc;
  }

  /**
   *
   * Create PipelineDocument used for commit with parameters
   *
   * @param params
   *
   * @return
   */
  public static PipelineDocument newCommit(Map<String, String> params) {
    PipelineDocument doc = new PipelineDocument();
    doc.addCommand("commit", params);
    return doc;
  }

  /**
   *
   * Create document used for optimize command with parameters
   *
   * @param params
   *
   * @return
   */
  public static PipelineDocument newOptimize(Map<String, String> params) {
    PipelineDocument doc = new PipelineDocument();
    doc.addCommand("optimize", params);
    return doc;
  }

  /**
   * Build metadata key name
   *
   * @param type
   * @param name
   * @param additionalNames
   *
   * @return
   *
   * @see {@link #addMetadata(String, String)}
   */
  public static String metadataKey(String type, String name, String... additionalNames) {
    String prefixedName = F_RESERVED_PREFIX + type + F_SEPARATOR + name;
    if (additionalNames.length > 0) {
      prefixedName += F_SEPARATOR + String.join(F_SEPARATOR, additionalNames);
    }
    return prefixedName;
  }

  @Override
  public String toString() {
    return "PipelineDocument [id=" + id + ", fields=" + fields + ", metadata=" + metadata + ", commands=" + commands
        + ", hints=" + hints + "]";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    PipelineDocument that = (PipelineDocument) o;

    if (commands != null ? !commands.equals(that.commands) : that.commands != null) {
      return false;
    }
    if (fields != null ? !fields.equals(that.fields) : that.fields != null) {
      return false;
    }
    if (id != null ? !id.equals(that.id) : that.id != null) {
      return false;
    }
    if (metadata != null ? !metadata.equals(that.metadata) : that.metadata != null) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int result = id != null ? id.hashCode() : 0;
    result = 31 * result + (fields != null ? fields.hashCode() : 0);
    result = 31 * result + (metadata != null ? metadata.hashCode() : 0);
    result = 31 * result + (commands != null ? commands.hashCode() : 0);
    return result;
  }
}
