// Stand-in for the database's public client API (the maker's package): a record of a Type, encoded by its schema.
package com.midadex;

import org.apache.avro.Schema;
import org.apache.avro.generic.IndexedRecord;

public class GenericRecord implements IndexedRecord {
    private final Type type;
    private final Object[] values;

    public GenericRecord(Type type) {
        this.type = type;
        this.values = new Object[type.getColumnCount()];
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public void put(int index, Object value) {
        values[index] = value;
    }

    @Override
    public Schema getSchema() {
        return type.getSchema();
    }
}
