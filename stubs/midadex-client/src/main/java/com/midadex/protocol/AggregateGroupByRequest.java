// Stand-in for the database's public client API (the maker's package): the AggregateGroupByRequest request record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class AggregateGroupByRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(AggregateGroupByRequest.class, "table_name:string", "column_names:string[]", "offset:long", "limit:long", "encoding:string", "options:map<string>");

    public AggregateGroupByRequest() {
        super(SCHEMA$);
    }

    public AggregateGroupByRequest(String tableName, List<String> columnNames, Long offset, Long limit, String encoding, Map<String, String> options) {
        super(SCHEMA$, tableName, columnNames, offset, limit, encoding, options);
    }

    public String getTableName() { return value(0); }
    public void setTableName(String tableName) { put(0, tableName); }
    public void setColumnNames(List<String> columnNames) { put(1, columnNames); }
    public void setOffset(Long offset) { put(2, offset); }
    public void setLimit(Long limit) { put(3, limit); }
    public void setEncoding(String encoding) { put(4, encoding); }
    public void setOptions(Map<String, String> options) { put(5, options); }
}
