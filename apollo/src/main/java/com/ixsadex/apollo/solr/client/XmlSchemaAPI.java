/*
 * Reads and changes the field, dynamic field and copy field entries of a collection's schema XML
 * through the DOM. Every read calls load, which asks the config API for the schema resource name
 * and fetches that document. Every change goes through edit, which fetches the document once, lets
 * a lambda change it and saves it back under the same name. A lambda that throws stops edit before
 * the save, so a rejected change leaves the stored schema as it was. readFields takes each field
 * property from the field element first, then from its fieldType element, then from a fixed
 * default.
 */
package com.ixsadex.apollo.solr.client;

import com.ixsadex.apollo.solr.client.models.SolrCopyField;
import com.ixsadex.apollo.solr.client.models.SolrDynamicField;
import com.ixsadex.apollo.solr.client.models.SolrField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * {@link SchemaAPI} that edits the schema file of the collection's config set in ZooKeeper; a change takes effect
 * when the collection is reloaded.
 */
public class XmlSchemaAPI implements SchemaAPI {
    /**
     * Tells which resource in the config set holds the schema; it is asked again on every read and
     * edit, not cached.
     */
    private final SolrConfigAPI solrConfigAPI;
    private final ConfigSetManager configSetManager;

    public XmlSchemaAPI(SolrConfigAPI solrConfigAPI, ConfigSetManager configSetManager) {
        this.solrConfigAPI = solrConfigAPI;
        this.configSetManager = configSetManager;
    }

    @Override
    public Map<String, SolrField> getFieldsAsMap(String collection) throws Exception {
        return readFields(load(collection), "field", SolrField::new);
    }

    @Override
    public void addField(String collection, SolrField field) throws Exception {
        // Fields and dynamic fields share one writer; only the element tag differs.
        addFieldElement(collection, "field", field);
    }

    @Override
    public Map<String, SolrDynamicField> getDynamicFieldsAsMap(String collection) throws Exception {
        return readFields(load(collection), "dynamicField", SolrDynamicField::new);
    }

    @Override
    public void addDynamicField(String collection, SolrDynamicField field) throws Exception {
        addFieldElement(collection, "dynamicField", field);
    }

    @Override
    public List<SolrCopyField> getCopyFields(String collection) throws Exception {
        List<SolrCopyField> copyFields = new ArrayList<>();
        // A copyField element with no source or dest attribute yields an empty string for it,
        // since DOM getAttribute returns "" for an absent attribute.
        for (Element e : elements(load(collection), "copyField")) {
            copyFields.add(new SolrCopyField(e.getAttribute("source"), e.getAttribute("dest")));
        }
        return copyFields;
    }

    @Override
    public void addCopyField(String collection, SolrCopyField copyField) throws Exception {
        // The new rule is appended as the last child of the root element; an existing identical
        // rule is not looked for, so adding the same pair twice leaves two elements.
        edit(collection, doc -> {
            Element e = doc.createElement("copyField");
            e.setAttribute("source", copyField.source);
            e.setAttribute("dest", copyField.dest);
            doc.getDocumentElement().appendChild(e);
        });
    }

    @Override
    public void deleteCopyField(String collection, SolrCopyField copyField) throws Exception {
        edit(collection, doc -> {
            // Every element matching both source and dest is removed, so duplicated rules all go;
            // the argument's strings are the receivers of equals, so a null source throws
            // NullPointerException.
            boolean found = false;
            for (Element e : elements(doc, "copyField")) {
                if (copyField.source.equals(e.getAttribute("source")) && copyField.dest.equals(e.getAttribute("dest"))) {
                    e.getParentNode().removeChild(e);
                    found = true;
                }
            }
            // Nothing matched: throwing here ends edit before the save.
            if (!found) {
                throw new IllegalArgumentException("Copy field " + copyField + " not found in the schema of " + collection);
            }
        });
    }

    private void addFieldElement(String collection, String tag, SolrField field) throws Exception {
        edit(collection, doc -> {
            // Names are compared only among elements of the same tag, so a field and a dynamic
            // field may share a name.
            for (Element e : elements(doc, tag)) {
                if (field.name.equals(e.getAttribute("name"))) {
                    throw new IllegalArgumentException(tag + " '" + field.name + "' already exists in the schema of " + collection);
                }
            }
            Element e = doc.createElement(tag);
            e.setAttribute("name", field.name);
            e.setAttribute("type", field.type);
            // The three core flags are always written, as "true" or "false"; the optional ones
            // below only when set, so an unset one keeps coming from the field type when read
            // back.
            e.setAttribute("indexed", String.valueOf(field.indexed));
            e.setAttribute("stored", String.valueOf(field.stored));
            e.setAttribute("multiValued", String.valueOf(field.multiValued));
            setIfPresent(e, "omitNorms", field.omitNorms);
            setIfPresent(e, "required", field.required);
            setIfPresent(e, "termVectors", field.termVectors);
            setIfPresent(e, "termPositions", field.termPositions);
            setIfPresent(e, "termOffsets", field.termOffsets);
            doc.getDocumentElement().appendChild(e);
        });
    }

    private static void setIfPresent(Element e, String name, Boolean value) {
        if (value != null) {
            e.setAttribute(name, value.toString());
        }
    }

    /**
     * Reads the fields of one kind; a property the field leaves out comes from its field type, else Solr's default.
     */
    private static <F extends SolrField> Map<String, F> readFields(Document doc, String tag, java.util.function.Supplier<F> factory) {
        // Field types by name; if two fieldType elements share a name, the later one wins.
        Map<String, Element> types = new HashMap<>();
        for (Element t : elements(doc, "fieldType")) {
            types.put(t.getAttribute("name"), t);
        }
        // LinkedHashMap keeps schema order; a repeated field name replaces the earlier entry's
        // value but keeps its position.
        Map<String, F> fields = new LinkedHashMap<>();
        for (Element e : elements(doc, tag)) {
            F f = factory.get();
            // Null when the type attribute names no fieldType, so only the field's own attributes
            // and the defaults apply.
            Element type = types.get(e.getAttribute("type"));
            f.name = e.getAttribute("name");
            f.type = e.getAttribute("type");
            // Example: a field with no stored attribute, whose type declares stored="false", reads
            // as stored false; with neither, stored falls back to true.
            f.indexed = flag(e, type, "indexed", true);
            f.stored = flag(e, type, "stored", true);
            f.multiValued = flag(e, type, "multiValued", false);
            f.omitNorms = optionalFlag(e, type, "omitNorms");
            f.required = optionalFlag(e, type, "required");
            f.termVectors = optionalFlag(e, type, "termVectors");
            f.termPositions = optionalFlag(e, type, "termPositions");
            f.termOffsets = optionalFlag(e, type, "termOffsets");
            fields.put(f.name, f);
        }
        return fields;
    }

    private static boolean flag(Element field, Element type, String name, boolean defaultValue) {
        Boolean value = optionalFlag(field, type, name);
        return value == null ? defaultValue : value;
    }

    private static Boolean optionalFlag(Element field, Element type, String name) {
        // The field's own attribute wins over the type's. Boolean.valueOf yields true only for
        // "true" in any letter case, so a value such as "yes" reads as false.
        if (field.hasAttribute(name)) {
            return Boolean.valueOf(field.getAttribute(name));
        }
        return type != null && type.hasAttribute(name) ? Boolean.valueOf(type.getAttribute(name)) : null;
    }

    private static List<Element> elements(Document doc, String tag) {
        // getElementsByTagName searches the whole tree in document order and returns a live list;
        // copying it lets callers remove elements while looping without the list shifting under
        // them.
        NodeList nodes = doc.getElementsByTagName(tag);
        List<Element> elements = new ArrayList<>(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    private Document load(String collection) throws Exception {
        return configSetManager.getXmlConfig(collection, solrConfigAPI.getSchemaResourceName(collection));
    }

    /**
     * Loads the schema, applies the change and saves the schema to the same resource; the resource name is read once
     */
    private void edit(String collection, Consumer<Document> change) throws Exception {
        // Exceptions thrown by change propagate out of accept, so saveXmlConfig runs only when the
        // change completed.
        String resourceName = solrConfigAPI.getSchemaResourceName(collection);
        Document doc = configSetManager.getXmlConfig(collection, resourceName);
        change.accept(doc);
        configSetManager.saveXmlConfig(collection, resourceName, doc);
    }
}
