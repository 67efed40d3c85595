/*
 * Static helpers that convert between PipelineDocument and Solr documents, plain maps, event maps
 * and JSON streams, and that flatten nested values into dotted field names. The map and flatten
 * paths share flattenValue, which recurses through maps, collections and arrays. Map entries add a
 * "." to the name and turn into names like "a.b". List items can also be given their index as part
 * of the name. Ids are taken from an "id" key where one exists; some paths generate a random UUID
 * when it is missing.
 */
package com.ixsadex.apollo.component;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.util.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipelineDocumentParserUtils {

  private static final Logger LOG = LoggerFactory.getLogger(PipelineDocumentParserUtils.class);
  private static final ObjectMapper objectMapper = ObjectMapperFactory.create();

  /**
   * Names are copied into a set first, so renaming does not change the collection being iterated;
   * prefix "src_" turns "title" into "src_title", and a null or empty prefix leaves the document
   * unchanged.
   */
  public static void prefixPipelineDocumentFields(final PipelineDocument doc, final String prefix) {
    if (StringUtils.isEmpty(prefix)) {
      return;
    }
    Set<String> fieldNameSet = doc.getAllFieldNames().stream().collect(Collectors.toSet());
    fieldNameSet.forEach(fieldName -> doc.renameField(fieldName, prefix + fieldName));
  }

  /**
   * Non-id entries are added once per value of a multi-valued field; for "id" only the first value
   * is used, and a UUID is generated when no id entry exists.
   */
  public static PipelineDocument fromSolrDocument(SolrDocument sd) {
    if (sd == null) {
      return null;
    }

    PipelineDocument d = new PipelineDocument();
    boolean idSet = false;
    for (Map.Entry<String, Object> e : sd.entrySet()) {
      Object o = e.getValue();
      Collection<Object> values;
      if (o instanceof Collection) {
        values = (Collection<Object>) o;
      } else {
        values = Collections.singletonList(o);
      }

      if (e.getKey().equals("id")) {
        d.setId(String.valueOf(values.iterator().next()));
        idSet = true;
      } else {
        for (Object v : values) {
          d.addField(e.getKey(), v);
        }
      }
    }

    // doc needs a primary key
    if (!idSet) {
      d.setId(UUID.randomUUID().toString());
    }

    return d;
  }

  /**
   * A field with one value maps to that value and a field with several maps to a list of them; the
   * document id is put last, so it replaces any field named "id".
   */
  public static Map<String, Object> toMap(PipelineDocument doc) {
    HashMap<String, Object> res = new HashMap<String, Object>();
    for (Map.Entry<String, List<PipelineField>> e : doc.getFields().entrySet()) {
      List<PipelineField> values = e.getValue();
      if (values.size() > 1) {
        List<Object> lst = new ArrayList<Object>(values.size());
        for (PipelineField f : values) {
          lst.add(f.getValue());
        }
        res.put(e.getKey(), lst);
      } else {
        res.put(e.getKey(), values.get(0).getValue());
      }
    }
    if (doc.getId() != null) {
      res.put("id", doc.getId());
    }
    return res;
  }

  /**
   * Keys are CharSequences compared by toString, so any CharSequence spelling "id" sets the id; a
   * collection id uses its first element. A null or empty map returns a document with no fields.
   */
  public static PipelineDocument fromEventMap(Map<CharSequence, Object> map) {
    PipelineDocument doc = new PipelineDocument();

    if (map == null || map.isEmpty()) {
      return doc;
    }

    for (Map.Entry<CharSequence, Object> e : map.entrySet()) {
      // the "id" entry becomes the document id rather than a field
      if (e.getKey().toString().equals("id")) {
        if (e.getValue() instanceof Collection) {
          doc.setId(String.valueOf(((Collection) e.getValue()).iterator().next()));
        } else {
          doc.setId(String.valueOf(e.getValue()));
        }
      } else {
        if (e.getValue() instanceof Collection) {
          for (Object o : (Collection) e.getValue()) {
            doc.addField(e.getKey().toString(), o);
          }
        } else {
          doc.addField(e.getKey().toString(), e.getValue());
        }
      }
    }

    return doc;
  }

  public static PipelineDocument fromMap(Map<?, ?> map) {
    return fromMap(map, false);
  }

  /**
   * Unlike fromEventMap, the "id" entry also passes through flattenValue, so it ends up both as
   * the document id and as a field named "id".
   */
  public static PipelineDocument fromMap(Map<?, ?> map, boolean handleListsIndexNumbered) {
    Object id = map.get("id");
    if (id == null) {
      id = UUID.randomUUID().toString();
    }
    PipelineDocument result = new PipelineDocument(id.toString());
    flattenValue(result, "", map, handleListsIndexNumbered);
    return result;
  }

  /**
   * The template is handed to the PipelineDocument constructor and the flattened map entries are
   * added to the new document.
   */
  public static PipelineDocument fromMap(Map<?, ?> map, PipelineDocument template, boolean handleListsIndexNumbered) {
    PipelineDocument result = new PipelineDocument(template);
    flattenValue(result, "", map, handleListsIndexNumbered);
    return result;
  }

  public static PipelineDocument flatten(PipelineDocument doc) {
    return flatten(doc, false);
  }

  /**
   * Returns the same instance when no field holds a collection, map or array; otherwise a new
   * document copies id, commands and metadata, and fields with null values are dropped.
   */
  public static PipelineDocument flatten(PipelineDocument doc, boolean handleListsIndexNumbered) {
    boolean shouldFlatten = false;
    for (Map.Entry<String, List<PipelineField>> e : doc.getFields().entrySet()) {
      for (PipelineField field : e.getValue()) {
        if (field.getValue() != null && shouldFlattenValue(field.getValue())) {
          shouldFlatten = true;
          break;
        }
      }
    }

    if (!shouldFlatten) {
      return doc; // already flat doc
    }

    PipelineDocument res = new PipelineDocument(doc.getId());
    res.addCommands(doc.getCommands());
    res.setMetadata(doc.getMetadata());

    for (Map.Entry<String, List<PipelineField>> e : doc.getFields().entrySet()) {
      for (PipelineField field : e.getValue()) {
        if (field.getValue() != null) {
          if (shouldFlattenValue(field.getValue())) {
            flattenValue(res, field.getName(), field.getValue(), handleListsIndexNumbered);
          } else {
            res.addField(field);
          }
        }
      }
    }

    return res;
  }

  /**
   * Example with numbering on: {"a": {"b": 1, "c": [{"d": 2}, {"d": 3}]}} gives a.b=1, a.c.0.d=2,
   * a.c.1.d=3; with numbering off the list adds no dot or index, so the inner map adds the dot
   * itself and both values go to a.c.d.
   */
  private static void flattenValue(PipelineDocument doc, String prefix, Object value, boolean handleListsIndexNumbered) {
    if (value == null) {
      return;
    }

    boolean shouldRecurse = false;
    if (prefix == null) {
      prefix = "";
    }

    if (value instanceof Collection) {
      // for collections of complex objects, optionally use an index per entry in the values array
      Collection<?> col = (Collection) value;
      for (Object o : col) {
        if (shouldFlattenValue(o)) {
          shouldRecurse = true;
          break;
        }
      }

      if (shouldRecurse) {
        // The dot goes in only with numbering, because the index follows it; without numbering a
        // nested map adds its own dot.
        if (!prefix.isEmpty() && handleListsIndexNumbered) {
          prefix += ".";
        }

        Iterator<?> it = col.iterator();
        // The iterator is driven by an index loop so that i gives each element's position for the
        // numbered name.
        for (int i = 0; i < col.size(); i++) {
          Object v = it.next();
          String listItemPrefix = prefix;
          if (handleListsIndexNumbered) {
            listItemPrefix += String.valueOf(i);
          }
          if (shouldFlattenValue(v)) {
            flattenValue(doc, listItemPrefix, v, handleListsIndexNumbered);
          } else {
            doc.addField(listItemPrefix, v);
          }
        }
      } else {
        // list of scalar values, just write out the values directly
        for (Object o : col) {
          // When no element is nested, every element is added under the same name, giving one
          // multi-valued field.
          doc.addField(prefix, o);
        }
      }
    } else if (value instanceof Object[]) {
      // for arrays of complex objects, optionally use an index per entry in the values array
      Object[] arr = (Object[]) value;
      for (Object o : arr) {
        if (shouldFlattenValue(o)) {
          shouldRecurse = true;
          break;
        }
      }

      if (shouldRecurse) {
        if (!prefix.isEmpty() && handleListsIndexNumbered) {
          prefix += ".";
        }
        for (int i = 0; i < arr.length; i++) {
          String listItemPrefix = prefix;
          if (handleListsIndexNumbered) {
            listItemPrefix += String.valueOf(i);
          }
          if (shouldFlattenValue(arr[i])) {
            flattenValue(doc, listItemPrefix, arr[i], handleListsIndexNumbered);
          } else {
            doc.addField(listItemPrefix, arr[i]);
          }
        }
      } else {
        // list of scalar values, just write out the values directly
        for (Object o : arr) {
          doc.addField(prefix, o);
        }
      }
    } else if (value instanceof byte[]) {
      byte[] bytes = (byte[]) value;
      // store it as a base64 encoded string
      doc.addField(prefix, Base64.byteArrayToBase64(bytes, 0, bytes.length));
    } else if (value instanceof Map) {
      // At the top level the prefix is empty, so the keys become field names without a leading
      // dot.
      if (!prefix.isEmpty()) {
        prefix += ".";
      }
      for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
        String key = String.valueOf(e.getKey());
        Object v = e.getValue();
        if (shouldFlattenValue(v)) {
          flattenValue(doc, prefix + key, v, handleListsIndexNumbered);
        } else {
          doc.addField(prefix + key, v);
        }
      }
    } else {
      // Scalars, and primitive arrays other than byte[] such as int[], are added unchanged under
      // the current name.
      doc.addField(prefix, value);
    }
  }

  private static boolean shouldFlattenValue(Object value) {
    if (value == null) {
      return false;
    }

    // isArray covers primitive arrays too, so they are sent into flattenValue rather than added
    // directly.
    return (value instanceof Collection) || (value instanceof Map) || value.getClass().isArray();
  }

  /**
   * getFieldValue gives the first value of the id field; when id is absent,
   * PipelineDocument.newDocument() without arguments decides the id.
   */
  public static PipelineDocument convertSolrInputDocumentToPipelineDocument(SolrInputDocument solrDoc) {
    PipelineDocument doc;
    if (solrDoc.containsKey("id")) {
      doc = PipelineDocument.newDocument(solrDoc.getFieldValue("id").toString());
    } else {
      doc = PipelineDocument.newDocument();
    }

    for (String fieldName : solrDoc.getFieldNames()) {
      // the id is already set as the document id, not copied as a field
      if (fieldName.equals("id")) {
        continue;
      }

      Object value = solrDoc.getField(fieldName).getValue();
      // Iterable values are expanded into one field value per element; other values, arrays
      // included, are added as given.
      if (value instanceof Iterable) {
        for (Object obj : (Iterable) value) {
          doc.addField(fieldName, obj);
        }
      } else {
        doc.addField(fieldName, value);
      }
    }

    return doc;
  }

  /**
   * The JSON is encoded as UTF-8; a JsonProcessingException or any other IOException is rethrown
   * wrapped in a RuntimeException.
   */
  public static InputStream objectToInputStream(final Object input) {
    try {
      final String jsonDocuments = objectMapper.writeValueAsString(input);
      return new ByteArrayInputStream(jsonDocuments.getBytes(StandardCharsets.UTF_8.name()));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Each entry becomes one field exactly as given, without flattening or id handling, so an "id"
   * key stays an ordinary field.
   */
  public static PipelineDocument mapToPipelineDocument(final Map<String, Object> entry) {
    final PipelineDocument pipelineDocument = new PipelineDocument();
    entry.forEach(pipelineDocument::addField);
    return pipelineDocument;
  }
}
