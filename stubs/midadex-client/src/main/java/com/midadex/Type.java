// Stand-in for the database's public client API (the maker's package): a record type, its columns and Avro schema.
package com.midadex;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

/**
 * A type is an Avro record schema whose fields are the columns; a nullable column is a union with
 * null and has the "nullable" property. Column properties are keyed by column name.
 */
public class Type {
    private static final Map<Class<?>, Schema.Type> AVRO_TYPES = Map.of(Integer.class, Schema.Type.INT,
            Long.class, Schema.Type.LONG, Float.class, Schema.Type.FLOAT, Double.class, Schema.Type.DOUBLE,
            String.class, Schema.Type.STRING, ByteBuffer.class, Schema.Type.BYTES);

    private final List<Column> columns = new ArrayList<>();
    private final Schema schema;

    public Type(String label, String typeSchema, Map<String, List<String>> properties) {
        this.schema = new Schema.Parser().parse(typeSchema);
        for (Schema.Field field : schema.getFields()) {
            List<String> columnProperties = new ArrayList<>();
            if (properties != null && properties.get(field.name()) != null) {
                columnProperties.addAll(properties.get(field.name()));
            }
            Schema fieldSchema = field.schema();
            if (fieldSchema.isNullable()) {
                if (!columnProperties.contains("nullable")) {
                    columnProperties.add("nullable");
                }
                fieldSchema = fieldSchema.getTypes().stream().filter(t -> t.getType() != Schema.Type.NULL).findFirst().get();
            }
            columns.add(new Column(field.name(), javaClass(fieldSchema.getType()), columnProperties));
        }
    }

    public Type(String typeSchema) {
        this("", typeSchema, null);
    }

    public Type(Column... columns) {
        this(Arrays.asList(columns));
    }

    public Type(List<Column> columns) {
        List<Schema.Field> fields = new ArrayList<>();
        for (Column column : columns) {
            Schema.Type avroType = AVRO_TYPES.get(column.getType());
            if (avroType == null) {
                throw new IllegalArgumentException("Unsupported type " + column.getType() + " of column " + column.getName());
            }
            Schema fieldSchema = Schema.create(avroType);
            fields.add(new Schema.Field(column.getName(),
                    column.isNullable() ? Schema.createUnion(fieldSchema, Schema.create(Schema.Type.NULL)) : fieldSchema));
            this.columns.add(column);
        }
        this.schema = Schema.createRecord("type_name", null, null, false, fields);
    }

    private static Class<?> javaClass(Schema.Type avroType) {
        return AVRO_TYPES.entrySet().stream().filter(e -> e.getValue() == avroType).map(Map.Entry::getKey).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unsupported column type " + avroType));
    }

    public Column getColumn(int index) {
        return columns.get(index);
    }

    public int getColumnCount() {
        return columns.size();
    }

    public List<Column> getColumns() {
        return columns;
    }

    public Schema getSchema() {
        return schema;
    }

    /** The type's schema as JSON text. */
    public String getBaseDefinition() {
        return schema.toString();
    }

    public static class Column {
        private final String name;
        private final Class<?> type;
        private final List<String> properties;

        public Column(String name, Class<?> type, List<String> properties) {
            this.name = name;
            this.type = type;
            this.properties = properties;
        }

        public String getName() {
            return name;
        }

        public Class<?> getType() {
            return type;
        }

        public List<String> getProperties() {
            return properties;
        }

        public boolean isNullable() {
            return properties.contains("nullable");
        }

        /** A stored default or a value filled in on insert. */
        public boolean hasDefault() {
            return properties.stream().anyMatch(p -> p.startsWith("default(")
                    || p.equalsIgnoreCase("init_with_now") || p.equalsIgnoreCase("init_with_uuid"));
        }
    }
}
