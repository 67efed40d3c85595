// Stand-in for the database's public client API (the maker's package): common base of the request and response records.
package com.midadex.protocol;

import com.midadex.Avro;
import com.midadex.MidaDexException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.specific.SpecificRecordBase;

/**
 * A record whose Avro schema is built from a list of "name:type" fields, where a type is string, int,
 * long, float, double, boolean, bytes, map&lt;T&gt; or T[]. Every field may be null.
 */
public abstract class ProtocolRecord extends SpecificRecordBase {
    private final Schema schema;
    private final Object[] values;

    /** Without values every field starts empty ("", 0, false, an empty list or map); else values are in field order. */
    protected ProtocolRecord(Schema schema, Object... values) {
        this.schema = schema;
        this.values = new Object[schema.getFields().size()];
        for (int i = 0; i < this.values.length; i++) {
            this.values[i] = values.length == 0 ? empty(schema.getFields().get(i).schema().getTypes().get(1)) : values[i];
        }
    }

    protected static Schema schema(Class<?> recordClass, String... fields) {
        List<Schema.Field> list = new ArrayList<>();
        for (String field : fields) {
            String[] nameAndType = field.split(":");
            list.add(new Schema.Field(nameAndType[0], Schema.createUnion(Schema.create(Schema.Type.NULL), type(nameAndType[1]))));
        }
        return Schema.createRecord(recordClass.getSimpleName(), null, recordClass.getPackage().getName(), false, list);
    }

    private static Schema type(String type) {
        if (type.endsWith("[]")) {
            return Schema.createArray(type(type.substring(0, type.length() - 2)));
        }
        Schema schema = type.startsWith("map<") ? Schema.createMap(type(type.substring(4, type.length() - 1)))
                : Schema.create(Schema.Type.valueOf(type.toUpperCase()));
        if (schema.getType() == Schema.Type.STRING || schema.getType() == Schema.Type.MAP) {
            GenericData.setStringType(schema, GenericData.StringType.String);
        }
        return schema;
    }

    private static Object empty(Schema schema) {
        switch (schema.getType()) {
            case STRING: return "";
            case ARRAY: return new ArrayList<>();
            case MAP: return new HashMap<>();
            case BYTES: return ByteBuffer.allocate(0);
            case BOOLEAN: return false;
            case INT: return 0;
            case LONG: return 0L;
            case FLOAT: return 0f;
            default: return 0d;
        }
    }

    /** Avro.encode of a list of records, for a field that is sent encoded. */
    protected static List<ByteBuffer> encodeAll(List<?> records) {
        try {
            return Avro.encode(records);
        } catch (MidaDexException e) {
            throw new AvroRuntimeException(e);
        }
    }

    @Override
    public Schema getSchema() {
        return schema;
    }

    @Override
    public Object get(int field) {
        return values[field];
    }

    @Override
    public void put(int field, Object value) {
        values[field] = value;
    }

    @SuppressWarnings("unchecked")
    protected <T> T value(int field) {
        return (T) values[field];
    }
}
