// Stand-in for the database's public client API (the maker's package): the GetRecordsByColumnRequest request record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class GetRecordsByColumnRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(GetRecordsByColumnRequest.class, "table_name:string", "column_names:string[]", "offset:long", "limit:long", "encoding:string", "options:map<string>");

    public GetRecordsByColumnRequest(String tableName, List<String> columnNames, Long offset, Long limit, String encoding, Map<String, String> options) {
        super(SCHEMA$, tableName, columnNames, offset, limit, encoding, options);
    }

    public GetRecordsByColumnRequest(String tableName, List<String> columnNames, Long offset, Long limit, Map<String, String> options) {
        super(SCHEMA$, tableName, columnNames, offset, limit, "binary", options);
    }
}
