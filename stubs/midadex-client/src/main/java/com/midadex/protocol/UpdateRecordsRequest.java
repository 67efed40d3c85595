// Stand-in for the database's public client API (the maker's package): the UpdateRecordsRequest request record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class UpdateRecordsRequest<T> extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(UpdateRecordsRequest.class, "table_name:string", "expressions:string[]", "new_values_maps:map<string>[]", "data:bytes[]", "options:map<string>");

    public UpdateRecordsRequest(String tableName, List<String> expressions, List<Map<String, String>> newValuesMaps, List<T> data, Map<String, String> options) {
        super(SCHEMA$, tableName, expressions, newValuesMaps, data, options);
    }

    public String getTableName() { return value(0); }
    public List<String> getExpressions() { return value(1); }
    public List<Map<String, String>> getNewValuesMaps() { return value(2); }
    public List<T> getData() { return value(3); }
    public Map<String, String> getOptions() { return value(4); }

    /** The records are sent Avro-encoded, one buffer per record. */
    @Override
    public Object get(int field) {
        return field == 3 ? encodeAll(getData()) : super.get(field);
    }
}
