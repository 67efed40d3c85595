/*
 * Converts pipeline debug output between typed objects and plain maps and lists, in both
 * directions. Each stage key maps to a list of ContextAndDoc entries, and each entry becomes a map
 * with optional context, error and doc keys. A document becomes a map of id, fields, metadata,
 * hints and commands. The reverse path rebuilds documents through fromMap, which flattens nested
 * maps, collections and arrays into dotted field names. A document that goes out and back
 * therefore takes the field shape that comes from those flattening rules. All methods are static
 * and share no state.
 */
package com.ixsadex.connectors.helpers;

import com.ixsadex.apollo.common.pipeline.Command;
import com.ixsadex.apollo.common.pipeline.ContextAndDoc;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.solr.common.util.Base64;

public class IndexPipelineDebugResponseHelper {

    private IndexPipelineDebugResponseHelper() {
        // class with helper method
    }

    /**
     * Null input gives null. Each stage keeps its entries in their original list order.
     */
    public static Map<String, Object> pipelineDebugResponseOutputToMap(Map<String, List<ContextAndDoc>> output) {
        if (output == null) return null;
        Map<String, Object> transformed = new HashMap<>();

        for (Map.Entry<String, List<ContextAndDoc>> entry : output.entrySet()) {
            transformed.put(entry.getKey(),
                    entry.getValue().stream().map(IndexPipelineDebugResponseHelper::contextAndDocToMap).collect(Collectors.toList()));
        }
        return transformed;
    }

    /**
     * An empty context, a null error and a null doc are left out. The reverse mapping reads a
     * missing key as null.
     */
    public static Map<String, Object> contextAndDocToMap(ContextAndDoc contextAndDoc) {
        Map<String, Object> transformed = new HashMap<>();

        if (contextAndDoc.context != null && !contextAndDoc.context.isEmpty()) {
            transformed.put("context", contextAndDoc.context);
        }
        if (contextAndDoc.error != null) {
            transformed.put("error", contextAndDoc.error);
        }
        if (contextAndDoc.doc != null) {
            transformed.put("doc", pipelineDocumentToMap(contextAndDoc.doc));
        }
        return transformed;
    }

    /**
     * The casts are unchecked, so each value must be a list of maps shaped like the output of
     * pipelineDebugResponseOutputToMap, or a ClassCastException is thrown while the stream runs.
     */
    public static Map<String, List<ContextAndDoc>> mapToPipelineDebugResponseOutput(Map<String, Object> output) {
        if (output == null) return null;
        Map<String, List<ContextAndDoc>> transformed = new HashMap<>();

        for (Map.Entry<String, Object> entry : output.entrySet()) {
            transformed.put(entry.getKey(), ((List<Map<String, Object>>) entry.getValue()).stream().map(IndexPipelineDebugResponseHelper::mapToContextAndDoc)
                    .collect(Collectors.toList()));
        }
        return transformed;
    }

    public static ContextAndDoc mapToContextAndDoc(Map<String, Object> contextAndDocMap) {
        ContextAndDoc contextAndDoc = new ContextAndDoc();
        // A missing context comes back as null, not as an empty map, which mirrors its omission
        // when writing.
        contextAndDoc.context = (Map<String, String>) contextAndDocMap.get("context");
        if (contextAndDocMap.get("doc") != null) {
            contextAndDoc.doc = mapToPipelineDocument((Map<String, Object>) contextAndDocMap.get("doc"));
        }
        contextAndDoc.error = (String) contextAndDocMap.get("error");

        return contextAndDoc;
    }

    /**
     * The fields come from toMap, which also copies a non-null id into them, so the id appears
     * both at the top level and inside fields.
     */
    private static Map<String, Object> pipelineDocumentToMap(PipelineDocument pipelineDocument) {
        Map<String, Object> documentMap = new HashMap<>();
        Map<String, Object> fieldsMap = toMap(pipelineDocument);

        documentMap.put("id", pipelineDocument.getId());
        documentMap.put("fields", fieldsMap);
        documentMap.put("metadata", pipelineDocument.getMetadata());
        documentMap.put("hints", pipelineDocument.getHints());
        documentMap.put("commands", pipelineDocument.getCommands().stream()
                .map(IndexPipelineDebugResponseHelper::commandToMap).collect(Collectors.toList()));

        return documentMap;
    }

    private static PipelineDocument mapToPipelineDocument(Map<String, Object> documentMap) {
        // The id is recovered from the "id" entry that toMap placed in fields. Without that entry,
        // fromMap assigns a random UUID. Metadata, hints and commands are applied only when
        // present.
        PipelineDocument document = fromMap((Map<String, Object>) documentMap.get("fields"));
        if (documentMap.get("metadata") != null) document.setMetadata((Map<String, String>) documentMap.get("metadata"));
        if (documentMap.get("hints") != null) {
            Map<String, Collection<String>> hints = (Map<String, Collection<String>>) documentMap.get("hints");
            // setHints is called once per hint key with that key's collection.
            hints.forEach(document::setHints);
        }
        if (documentMap.get("commands") != null) {
            List<Map<String, Object>> commands = (List<Map<String, Object>>) documentMap.get("commands");
            document.addCommands(commands.stream().map(IndexPipelineDebugResponseHelper::mapToCommand).collect(Collectors.toList()));
        }
        return document;
    }

    private static Map<String, Object> commandToMap(Command command) {
        Map<String, Object> commandMap = new HashMap<>();
        commandMap.put("name", command.getName());
        commandMap.put("params", command.getParams());
        return commandMap;
    }

    private static Command mapToCommand(Map<String, Object> commandMap) {
        return new Command(
            (String) commandMap.get("name"),
            (Map<String, Object>) commandMap.get("params")
        );
    }

    /**
     * A field with one value is stored as the bare value, and a field with several values is
     * stored as a list. For example, title [x] gives "x" and tags [a, b] gives [a, b]. Every field
     * list needs at least one value, because a single-entry path reads get(0).
     */
    public static Map<String, Object> toMap(PipelineDocument doc) {
        HashMap<String, Object> res;
        res = new HashMap<>();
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
        // The id is written after the fields, so it replaces any field that is itself named "id".
        if (doc.getId() != null) {
            res.put("id", doc.getId());
        }
        // XXX support attribs too?
        return res;
    }

    /**
     * The whole map is flattened, including its "id" entry, so that value becomes both the
     * document id and an "id" field. List numbering is off here, so items of a nested list share
     * one field name.
     */
    public static PipelineDocument fromMap(Map<?, ?> map) {
        Object id = map.get("id");
        if (id == null) {
            id = UUID.randomUUID().toString();
        }
        PipelineDocument result = new PipelineDocument(id.toString());
        flattenValue(result, "", map, false);
        return result;
    }

    /**
     * Writes a value into doc under prefix, recursing as needed. Map keys extend the prefix with a
     * dot. Plain items in a collection or array each add one field under the same name. A byte
     * array becomes Base64 text. A null value adds nothing.
     */
    private static void flattenValue(PipelineDocument doc, String prefix, Object value, boolean handleListsIndexNumbered) {
        if(value == null) {
            return;
        }

        boolean shouldRecurse = false;
        if (prefix == null) {
            prefix = "";
        }
        // The loop checks whether any item is itself a structured value. Only then does the code
        // walk the items one by one and recurse.
        if (value instanceof Collection) {
            Collection<?> col = (Collection<?>) value;
            for (Object o : col) {
                if (shouldFlattenValue(o)) {
                    shouldRecurse = true;
                    break;
                }
            }
            if (shouldRecurse) {
                // With numbering on, a prefix "a" and a map {b} at index 1 give the field "a.1.b".
                // With numbering off, {"a":[{"b":1},{"b":2}]} yields two separate "a.b" fields.
                if (!prefix.isEmpty() && handleListsIndexNumbered) {
                    prefix =  prefix + ".";
                }
                Iterator<?> it = col.iterator();
                // The iterator advances alongside the counter, so any Collection can be numbered,
                // not only lists.
                for (int i=0; i<col.size(); i++) {
                    Object v = it.next();
                    String listItemPrefix = prefix;
                    if (handleListsIndexNumbered) {
                        listItemPrefix = listItemPrefix + i;
                    }
                    if (shouldFlattenValue(v)) {
                        flattenValue(doc, listItemPrefix, v, handleListsIndexNumbered);
                    } else {
                        // A plain item inside a list that also holds structured items still gets
                        // its own field, under the item prefix.
                        doc.addField(listItemPrefix, v);
                    }
                }
            } else {
                for (Object o : col) {
                    doc.addField(prefix, o);
                }
            }
        } else if (value instanceof Object[]) {
            // Object arrays follow exactly the same rules as collections.
            Object[] arr = (Object[]) value;
            for (Object o : arr) {
                if (shouldFlattenValue(o)) {
                    shouldRecurse = true;
                    break;
                }
            }
            if (shouldRecurse) {
                if (!prefix.isEmpty() && handleListsIndexNumbered) {
                    prefix =  prefix + ".";
                }
                for (int i=0; i<arr.length; i++) {
                    String listItemPrefix = prefix;
                    if (handleListsIndexNumbered) {
                        listItemPrefix = listItemPrefix + i;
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
            // The Base64 text covers the full array, and the code reaches this branch even when
            // the byte array is nested in a list, because shouldFlattenValue counts every array as
            // structured.
            doc.addField(prefix, Base64.byteArrayToBase64(bytes, 0, bytes.length));
        } else if (value instanceof Map) {
            // At the top level the prefix is empty, so keys get no leading dot.
            if (!prefix.isEmpty()) {
                prefix = prefix + ".";
            }
            // assume key is primitive type
            for (Map.Entry<?,?> e : ((Map<?,?>) value).entrySet()) {
                // Keys are turned into text with String.valueOf, so a null key becomes the name
                // "null".
                String key = String.valueOf(e.getKey());
                Object v = e.getValue();
                if (shouldFlattenValue(v)) {
                    flattenValue(doc, prefix + key, v, handleListsIndexNumbered);
                } else {
                    doc.addField(prefix + key, v);
                }
            }
        } else {
            // Scalars end here. So do primitive arrays other than byte[], which shouldFlattenValue
            // counts as structured but no branch above matches, so they are stored whole as one
            // value.
            doc.addField(prefix, value);
        }
        return;
    }

    /**
     * A value counts as structured when it is a Collection, a Map or an array of any component
     * type, byte[] included.
     */
    private static boolean shouldFlattenValue(Object value) {
        if (value == null) {
            return false;
        }
        return (value instanceof Collection<?>) ||
                (value instanceof Map<?, ?>) ||
                (value.getClass().isArray());
    }


}
