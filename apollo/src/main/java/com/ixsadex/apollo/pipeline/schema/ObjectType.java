/*
 * Models a JSON-schema object type. Fluent "with" methods fill in properties, required names,
 * min/max counts, additionalProperties, definitions and property groups, and the annotated getters
 * feed Jackson serialization in the declared key order. Property groups are stored as a
 * property-to-label map and regrouped into label lists only when read back out. The nested
 * deserializer walks the JSON tree by hand and rebuilds an instance through the same "with"
 * methods, choosing each property's concrete schema class from its "type" text.
 */
package com.ixsadex.apollo.pipeline.schema;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * With NON_NULL, a getter that returns null drops its key from the output, which is why several
 * getters below turn empty state into null.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonDeserialize(using = ObjectType.ObjectTypeDeserializer.class)
@JsonPropertyOrder(value = {
    "type",
    "title",
    "description",
    "required",
    "properties",
    "additionalProperties",
    "minProperties",
    "maxProperties",
    "definitions",
    "category",
    "categoryPriority"
})
public class ObjectType extends AnyType<Object, ObjectType> implements Cloneable {

    // Reads the whole node tree once, then picks keys out by name. Only maxProperties,
    // minProperties, required, propertyGroups, properties and oneOf are read here. Property
    // schemas need a concrete subtype chosen from their "type" field, which plain bean binding
    // could not do.
    public static class ObjectTypeDeserializer extends JsonDeserializer<ObjectType> {

        @Override
        public ObjectType deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
            JsonNode j = jp.getCodec().readTree(jp);
            // Nested "object" values pass through treeToValue with this mapper, so the class-level
            // annotation routes them back into this deserializer recursively.
            ObjectMapper om = ObjectMapperFactory.create();
            ObjectType ot = ObjectType.create();

            JsonNode jn = j.get("maxProperties");
            if (jn != null) {
                ot.withMaxProperties(jn.asInt());
            }
            jn = j.get("minProperties");
            if (jn != null) {
                ot.withMinProperties(jn.asInt());
            }
            jn = j.get("required");
            if (jn != null) {
                // Assigns the decoded set in place of the default one rather than adding to it.
                ot.required = om.readValue(om.treeAsTokens(jn), new TypeReference<Set<String>>() {});
            }
            JsonNode pg = j.get("propertyGroups");
            if (pg != null) {
                // The raw list is kept, and each group is also replayed into propertyToGroupMap.
                // That map is what getPropertyGroups serializes, so without the loop the groups
                // would not appear in the output.
                ot.propertyGroups = om.readValue(om.treeAsTokens(pg), new TypeReference<List<PropertyGroup>>() {});
                for (PropertyGroup group : ot.propertyGroups) {
                    ot.withPropertyGroup(group.getLabel(), group.getProperties().toArray(new String[0]));
                }
            }

            JsonNode propsNode = j.get("properties");
            if (propsNode != null) {
                Iterator<String> propNamesIter = propsNode.fieldNames();
                while (propNamesIter.hasNext()) {
                    String propName = propNamesIter.next();
                    JsonNode next = propsNode.get(propName);
                    // A property node with no "type" field is read as a RefType.
                    String type = next.has("type") ? (next.get("type")).asText() : "ref";

                    // The properties map is a LinkedHashMap, so properties keep the field order of
                    // the JSON.
                    ot.withProperty(propName, deserializeAnyType(next, type, om));
                }
            }

            JsonNode oneOf = j.get("oneOf");
            if (oneOf != null) {
                for (JsonNode next : oneOf) {
                    String type = next.has("type") ? (next.get("type")).asText() : "ref";
                    // Each oneOf entry uses the same type dispatch and default as properties.
                    ot.addOneOf(deserializeAnyType(next, type, om));
                }
            }

            return ot;
        }

        /**
         * Maps the type text to a concrete schema class and throws IllegalStateException for any
         * other text. For "array", it recurses on the "items" node, again defaulting to "ref", and
         * wraps the result in the matching ArrayType factory. For example,
         * {"type":"array","items":{"type":"integer"}} yields an IntegerType item and then
         * createIntegerArray. An item type that is none of the six listed falls through to
         * IllegalStateException.
         */
        protected AnyType deserializeAnyType(JsonNode next, String propType, ObjectMapper om) throws IOException {
            if ("string".equals(propType)) {
                return om.treeToValue(next, StringType.class);
            } else if ("integer".equals(propType)) {
                return om.treeToValue(next, IntegerType.class);
            } else if ("number".equals(propType)) {
                return om.treeToValue(next, NumberType.class);
            } else if ("boolean".equals(propType)) {
                return om.treeToValue(next, BooleanType.class);
            } else if ("object".equals(propType)) {
                return om.treeToValue(next, ObjectType.class);
            } else if ("ref".equals(propType)) {
                return om.treeToValue(next, RefType.class);
            } else if ("array".equals(propType)) {
                JsonNode itemsNode = next.get("items");
                JsonNode itemsTypeNode = itemsNode.get("type");
                AnyType itemType = deserializeAnyType(itemsNode, itemsTypeNode != null ? itemsTypeNode.asText() : "ref", om);
                if (itemType instanceof StringType) {
                    return ArrayType.createStringArray((StringType)itemType);
                } else if (itemType instanceof IntegerType) {
                    return ArrayType.createIntegerArray((IntegerType)itemType);
                } else if (itemType instanceof NumberType) {
                    return ArrayType.createNumberArray((NumberType) itemType);
                } else if (itemType instanceof BooleanType) {
                    return ArrayType.createBooleanArray((BooleanType)itemType);
                } else if (itemType instanceof ObjectType) {
                    return ArrayType.createObjectArray((ObjectType)itemType);
                } else if (itemType instanceof RefType) {
                    return ArrayType.createRefArray((RefType)itemType);
                } else {
                    throw new IllegalStateException(itemType+" not supported!");
                }
            } else {
                throw new IllegalStateException(propType+" not supported!");
            }
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    protected ObjectType getThis() {
        // Returns this, so the inherited fluent methods chain with the ObjectType type.
        return this;
    }

    @Override
    public SchemaTypes getType() {
        return SchemaTypes.Object;
    }

    protected Integer maxProperties;
    protected Integer minProperties;
    // Insertion-ordered so that repeated names collapse and "required" serializes in the order
    // added.
    protected Set<String> required = new LinkedHashSet<>();
    // Insertion-ordered so that properties serialize in the order withProperty was called.
    protected Map<String,AnyType> properties = new LinkedHashMap<>();
    // Only assigned by the deserializer; serialized groups come from propertyToGroupMap instead.
    protected List<PropertyGroup> propertyGroups = new ArrayList<>();
    // Maps each property name to a single group label, so a property belongs to at most one group.
    protected Map<String, String> propertyToGroupMap = new LinkedHashMap<>();

    protected Annotations.UseSchemaGrouping useSchemaGrouping;
    // additionalProperties is either a boolean or a schema. These two fields hold the
    // alternatives, and getAdditionalProperties rejects having both.
    protected Boolean additionalPropertiesBoolean;
    protected AnyType additionalPropertiesSchema;

    // Stays null until the first withDefinition, so NON_NULL omits "definitions". The HashMap does
    // not keep insertion order.
    protected Map<String,AnyType> definitions = null;

    @JsonProperty("maxProperties")
    public Integer getMaxProperties() {
        return maxProperties;
    }

    @JsonProperty("minProperties")
    public Integer getMinProperties() {
        return minProperties;
    }

    @JsonProperty("required")
    public Set<String> getRequired() {
        // An empty set becomes null so "required" is left out of the output.
        if (required != null && required.size() > 0) {
            return required;
        }
        return null;
    }

    @JsonProperty("propertyGroups")
    public List<PropertyGroup> getPropertyGroups() {
        // Groups come out in the order their labels were first seen in the map, and the method
        // returns null when there are none.
        Map<String, Set<String>> collapsedGroups = getCollapsedGroups(propertyToGroupMap);
        List<PropertyGroup> groups = new LinkedList<>();
        for (String group : collapsedGroups.keySet()) {
            groups.add(new PropertyGroup(group, new LinkedList<>(collapsedGroups.get(group))));
        }
        if (groups.size() > 0) return groups;
        return null;
    }

    // Inverts property to label into label to properties. Each label value, repeats included,
    // rescans every key, and a repeated label recomputes and overwrites the same set. For example,
    // {a:G1, b:G2, c:G1} gives {G1:[a, c], G2:[b]}. A null or empty input yields an empty map.
    protected static Map<String, Set<String>> getCollapsedGroups(Map<String, String> propertyToGroupMap) {
        Map<String, Set<String>> groupToPropertiesMap = new LinkedHashMap<>();
        if (propertyToGroupMap != null && propertyToGroupMap.keySet().size() != 0) {
            for (String group : propertyToGroupMap.values()) {
                Set<String> props = new LinkedHashSet<>();
                for (String prop : propertyToGroupMap.keySet()) {
                    if (group.equals(propertyToGroupMap.get(prop))) {
                        props.add(prop);
                    }
                }
                groupToPropertiesMap.put(group, props);
            }
            return groupToPropertiesMap;
        }
        return groupToPropertiesMap;
    }

    @JsonProperty("properties")
    public Map<String,AnyType> getProperties() {
        return properties;
    }

    @JsonProperty("definitions")
    public Map<String,AnyType> getDefinitions() {
        return definitions;
    }

    @JsonProperty("additionalProperties")
    public Object getAdditionalProperties() {
        // Serialization fails here if both forms were set.
        if (additionalPropertiesBoolean != null && additionalPropertiesSchema != null)
            throw new IllegalStateException("Cannot set additionalProperties as a boolean and a schema");

        if (additionalPropertiesBoolean != null) {
            return additionalPropertiesBoolean;
        } else if (additionalPropertiesSchema != null) {
            return additionalPropertiesSchema;
        }
        return null;
    }

    @JsonIgnore
    public Annotations.UseSchemaGrouping getUseSchemaGrouping() {
        return useSchemaGrouping;
    }

    public void clearDefinitions() {
        definitions = null;
    }

    public ObjectType withDefinition(String name, AnyType defType) {
        ObjectType that = getThis();
        // Created lazily to keep the field null, and so unserialized, until something is added.
        if (that.definitions == null) that.definitions = new HashMap<>();
        that.definitions.put(name, defType);
        return that;
    }

    public ObjectType withProperty(String name, AnyType property) {
        ObjectType that = getThis();
        that.properties.put(name, property);
        return that;
    }

    public ObjectType withAdditionalProperties(Boolean additionalProperties) {
        ObjectType that = getThis();
        that.additionalPropertiesBoolean = additionalProperties;
        return that;
    }

    public ObjectType withAdditionalProperties(AnyType additionalProperties) {
        ObjectType that = getThis();
        that.additionalPropertiesSchema = additionalProperties;
        return that;
    }

    public ObjectType withMaxProperties(Integer maxProperties) {
        ObjectType that = getThis();
        that.maxProperties = maxProperties;
        return that;
    }

    public ObjectType withMinProperties(Integer minProperties) {
        ObjectType that = getThis();
        that.minProperties = minProperties;
        return that;
    }

    // Adds to the existing set; names already present are ignored.
    public ObjectType withRequired(String... required) {
        ObjectType that = getThis();
        for (String field : required) {
            that.required.add(field);
        }
        return that;
    }

    public ObjectType withPropertyGroup(String label, String... propertyNames) {
        ObjectType that = getThis();
        for (String property : propertyNames) {
            // A property already in another group moves to this label, overwriting its earlier
            // entry.
            this.propertyToGroupMap.put(property, label);
        }
        return that;
    }

    public ObjectType withUseSchemaGrouping(Annotations.UseSchemaGrouping schemaGroup) {
        ObjectType that = getThis();
        useSchemaGrouping = schemaGroup;
        return that;
    }


    public static ObjectType create() {
        return new ObjectType();
    }

    // An immutable label plus its ordered property names, used as the JSON shape of one entry of
    // "propertyGroups". The package-private @JsonCreator constructor lets Jackson build it while
    // callers outside the package cannot. The list is wrapped in an unmodifiable view.
    public static class PropertyGroup {
        public static final String PROPERTIES = "properties";
        public static final String LABEL = "label";
        private final String label;
        private final List<String> properties;

        @JsonCreator
        PropertyGroup(@JsonProperty(LABEL) String label, @JsonProperty(PROPERTIES) List<String> properties) {
            this.label = label;
            this.properties = Collections.unmodifiableList(properties);
        }

        @JsonProperty(LABEL)
        public String getLabel() {
            return label;
        }

        @JsonProperty(PROPERTIES)
        public List<String> getProperties() { return properties; }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PropertyGroup)) return false;
            PropertyGroup that = (PropertyGroup) o;
            return Objects.equals(label, that.label) &&
                    Objects.equals(properties, that.properties);
        }

        @Override
        public int hashCode() {
            return Objects.hash(label, properties);
        }
    }
}
