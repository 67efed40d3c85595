// Stand-in for the database's public client API (the maker's package): the InsertRecordsRequest request record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class InsertRecordsRequest<T> extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(InsertRecordsRequest.class, "table_name:string", "data:bytes[]", "options:map<string>");

    public InsertRecordsRequest(String tableName, List<T> data, Map<String, String> options) {
        super(SCHEMA$, tableName, data, options);
    }

    public String getTableName() { return value(0); }
    public List<T> getData() { return value(1); }
    public Map<String, String> getOptions() { return value(2); }

    /** The records are sent Avro-encoded, one buffer per record. */
    @Override
    public Object get(int field) {
        return field == 1 ? encodeAll(getData()) : super.get(field);
    }
}
