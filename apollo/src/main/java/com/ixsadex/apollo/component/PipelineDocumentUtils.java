package com.ixsadex.apollo.component;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.common.pipeline.UpdateModifier;
import com.ixsadex.cloud.error.FusionException;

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
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.util.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for converting to and from PipelineDocument
 */
public class PipelineDocumentUtils {
  private static final Logger LOG = LoggerFactory.getLogger(PipelineDocumentUtils.class);

  public static final String INDEX_ANNOTATIONS = "indexAnnotations";
  public static final String LW_DATA_MODEL_TYPE_S = "_lw_data_model_type_s";
  private static final ObjectMapper objectMapper = ObjectMapperFactory.create();

  /**
   * Add a prefix to all fields of a document.
   *
   * @param doc    The document to prefix
   * @param prefix The prefix to add
   */
  public static void prefixPipelineDocumentFields(PipelineDocument doc, String prefix) {
    if(StringUtils.isEmpty(prefix)) {
      return;
    }
    Set<String> fieldNameSet = doc.getAllFieldNames().stream().collect(Collectors.toSet());
    fieldNameSet.forEach(fieldName -> doc.renameField(fieldName, prefix + fieldName));
  }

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
    if (!idSet) {
      d.setId(UUID.randomUUID().toString());
    }
    return d;
  }

  public static Map<String, Object> toMap(PipelineDocument doc) {
    HashMap<String, Object> res = new HashMap<>();
    for (Map.Entry<String, List<PipelineField>> e : doc.getFields().entrySet()) {
      List<PipelineField> values = e.getValue();
      if (values.size() > 1) {
        List<Object> lst = new ArrayList<>(values.size());
        for (PipelineField f : values) {
          lst.add(f.getValue());
        }
        res.put(e.getKey(), lst);
      } else {
        res.put(e.getKey(), values.get(0).getValue());
      }
    }
    // XXX what about commands?
    if (doc.getId() != null) {
      res.put("id", doc.getId());
    }
    return res;
  }

  public static PipelineDocument fromEventMap(Map<CharSequence, Object> map) {
    PipelineDocument doc = new PipelineDocument();
    if (map == null || map.isEmpty()) {
      return doc;
    }
    for (Map.Entry<CharSequence, Object> e : map.entrySet()) {
      if (e.getKey().toString().equals("id")) {
        if (e.getValue() instanceof Collection) {
          doc.setId(String.valueOf(((Collection<Object>) e.getValue()).iterator().next()));
        } else {
          doc.setId(String.valueOf(e.getValue()));
        }
      } else {
        if (e.getValue() instanceof Collection) {
          for (Object o : ((Collection<Object>) e.getValue())) {
            doc.addField(e.getKey().toString(), o);
          }
        } else {
          doc.addField(e.getKey().toString(), e.getValue());
        }
      }
    }
    return doc;
  }

    /**
     * Converts an Object map to a PipelineDocument using the <code>id</code> field in the input map.
     *
     * @param map the map to convert
     *
     * @return pipeline document for given map.
     */
    public static PipelineDocument fromMap(Map<?, ?> map) {
        return fromMap(map, false);
    }

    /**
     * Converts an Object map to a PipelineDocument using the <code>id</code> field in the input map.
     *
     * @param map    the map to convert
     * @param handleListsIndexNumbered when converting document fields with list values to multi value fields if this property set true
     *       item index number will append to field key.
     *
     * @return pipeline document for given map.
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
     * Create pipeline document from an input map
     * @param map    the map to convert
     * @param template template document to generate input document
     * @param handleListsIndexNumbered when converting document fields with list values to multi value fields if this property set true
     *       item index number will append to field key
     *
     * @return PipelineDocument generated from template and given map as a flattened structure.
     */
    public static PipelineDocument fromMap(Map<?, ?> map, PipelineDocument template, boolean handleListsIndexNumbered) {
        PipelineDocument result = new PipelineDocument(template);
        flattenValue(result, "", map, handleListsIndexNumbered);

        return result;
    }

    /**
     * Flattens input pipeline document
     *
     * @param doc input document
     *
     * @return flattened pipeline document. Fields having values with {@link Map} or array values
     * flattened as key and single values
     */
    public static PipelineDocument flatten(PipelineDocument doc) {
        return flatten(doc, false);
    }

    /**
     * Flattens input pipeline document with setting item index
     *
     * @param doc input document
     * @param handleListsIndexNumbered when converting document fields with list values to multi value fields if this property set true
     *       item index number will append to field key
     *
     * @return flattened pipeline document. Fields having values with {@link Map} or array values
     * flattened as key and single values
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

        if (!shouldFlatten){
            return doc;
        } else {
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
    }

    /**
     * Convert input {@link SolrInputDocument} to pipeline document.
     *
     * @param solrDoc input document
     *
     * @return pipeline document generated from input document
     */
    public static PipelineDocument convertSolrInputDocumentToPipelineDocument(SolrInputDocument solrDoc) {
        PipelineDocument doc;

        if (solrDoc.containsKey("id")) {
            doc = PipelineDocument.newDocument(solrDoc.getFieldValue("id").toString());
        } else {
            // not sure if this case should ever occur
            doc = PipelineDocument.newDocument();
        }

        for (String fieldName : solrDoc.getFieldNames()) {
            if (!fieldName.equals("id")) {
                Object value = solrDoc.getField(fieldName).getValue();
                if (value instanceof Iterable) {
                    for (Object obj : (Iterable<?>) value) {
                        doc.addField(fieldName, obj);
                    }
                } else {
                    doc.addField(fieldName, value);
                }
            }
        }
        return doc;
    }

    /**
     * Transform given pipeline document to {@link SolrInputDocument}
     *
     * @param doc document to transform
     *
     * @return solr document transformed from given pipeline document
     */

    public static SolrInputDocument convertPipelineDocumentToSolr(PipelineDocument doc) {
        SolrInputDocument solrDoc = new SolrInputDocument();
        doc = flatten(doc);
        
        for (Map.Entry<String, List<PipelineField>> mapEntry : doc.getFields().entrySet()) {

            String origName = mapEntry.getKey();

            Matcher unsafePatternMatcher = SolrDocumentValidator.UNSAFE_PATTERN.matcher(origName);
            final String name;
            if (unsafePatternMatcher.find()) {
                name = unsafePatternMatcher.replaceAll("_");
            } else {
                name = origName;
            }

            List<Object> fieldValues = new ArrayList<>();
            for (PipelineField field : mapEntry.getValue()) {

                if (field.getValue() == null) {
                  continue;
                }

                Object fieldValue = field.getValue();

                boolean indexAnnotations = Boolean.parseBoolean(field.getMetadata(INDEX_ANNOTATIONS));
                if (indexAnnotations) {
                  List<String> pafDocs = AnnotationIndexingUtils.toPreAnalyzedField(field.asAnnotatedText(), true);
                  solrDoc.addField(name + "_preanalyzed", pafDocs);
                }
                fieldValues.add(fieldValue);
            }


            UpdateModifier updateModifier = getUpdateModifier(origName, doc);

            if (updateModifier != null) {
                // Add atomic update field
                solrDoc.setField(name, Collections.singletonMap(updateModifier.getName(), fieldValues.size() != 1 ? fieldValues : fieldValues.get(0)));
            } else {
                // Add field values 1-by-1
                fieldValues.forEach(fieldValue -> solrDoc.addField(name, fieldValue));
            }

        }

        if (doc.getId() != null) {
          solrDoc.setField("id", doc.getId());
        }

        return solrDoc;
    }

    /**
     * Get single atomic update modifier from fields's hints.
     *
     * Returns first found modifier, if there are multiple.
     *
     * @param fieldName Field name
     * @param doc Document
     * @return Atomic update modifier or null if no modifier set
     */
    public static UpdateModifier getUpdateModifier(String fieldName, PipelineDocument doc) {
        Set<String> hints = doc.getHints(fieldName);

        if (hints == null) {
            return null;
        }

        List<String> modifiers = hints.stream()
                .filter(f -> f.startsWith("modifier_"))
                .collect(Collectors.toList());

        if (!modifiers.isEmpty()) {
            String modifier = modifiers.get(0);

            if (modifiers.size() > 1) {
                LOG.warn("Field '{}' has more than one atomic update modifier hint: {}. Using first available modifier value: '{}'.", fieldName, modifiers, modifier);
            }

            try {
                return UpdateModifier.fromHint(modifier);
            } catch (IllegalArgumentException e) {
                LOG.warn("Ignoring unknown atomic update modifier: '{}'.", modifier);
            }
        }

        return null;
    }

    public static boolean isCommandsDocument(PipelineDocument pipelineDocument) {
        return pipelineDocument.getFields().isEmpty() && !pipelineDocument.getCommands().isEmpty();
    }

    /**
     * Flatten an input map by putting all values of input with its key that is a concatenation of all keys
     *
     * @param doc input document
     * @param prefix key value
     * @param value field value
     * @param handleListsIndexNumbered when converting document fields with list values to multi value fields if this property set true
     *       item index number will append to field key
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
            Collection<?> col = (Collection<?>) value;
            for (Object o : col) {
                if (shouldFlattenValue(o)) {
                    shouldRecurse = true;
                    break;
                }
            }

            if (shouldRecurse) {
                if (!prefix.isEmpty() && handleListsIndexNumbered) {
                    prefix += ".";
                }
                Iterator<?> it = col.iterator();
                for (int i = 0; i < col.size(); ++i) {
                    Object v = it.next();
                    String listItemPrefix = prefix;
                    if(handleListsIndexNumbered) {
                        listItemPrefix += i;
                    }

                    if (shouldFlattenValue(v)) {
                        flattenValue(doc, listItemPrefix, v, handleListsIndexNumbered);
                    } else {
                        doc.addField(listItemPrefix, v);
                    }
                }
            } else {
                for (Object o : col) {
                    doc.addField(prefix, o);
                }
            }
        } else if (value instanceof Object[]) {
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
                for (int i = 0; i < arr.length; ++i) {
                    String listItemPrefix = prefix;
                    if(handleListsIndexNumbered) {
                        listItemPrefix += i;
                    }
                    if (shouldFlattenValue(arr[i])) {
                        flattenValue(doc, listItemPrefix, arr[i], handleListsIndexNumbered);
                    } else {
                        doc.addField(listItemPrefix, arr[i]);
                    }
                }
            } else {
                for (Object o : arr) {
                    doc.addField(prefix, o);
                }
            }
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            doc.addField(prefix, Base64.byteArrayToBase64(bytes, 0, bytes.length));
        } else if (value instanceof Map) {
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
            doc.addField(prefix, value);
        }
    }

    /**
     * Determines whether or not value should be flattened. Values with complex structure ({@link Collection}, {@link Map} and arrays) will return true.
     *
     * @param value
     * @return whether or not value should be flattened
     */
    private static boolean shouldFlattenValue(Object value) {
        if (value == null) {
            return false;
        }

        return (value instanceof Collection) || (value instanceof Map) || value.getClass().isArray();
    }

    public static InputStream objectToInputStream(Object input) {
        try {
            String jsonDocuments = objectMapper.writeValueAsString(input);
            return new ByteArrayInputStream(jsonDocuments.getBytes(StandardCharsets.UTF_8.name()));
        } catch (IOException e) {
            throw new FusionException(e);
        }
    }

  public static PipelineDocument mapToPipelineDocument(Map<String, Object> entry) {
    PipelineDocument pipelineDocument = new PipelineDocument();
    entry.forEach(pipelineDocument::addField);
    return pipelineDocument;
  }

  public static boolean isDataModelDocument(PipelineDocument document) {
    return document.hasField(LW_DATA_MODEL_TYPE_S);
  }

}
