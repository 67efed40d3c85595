// Stand-in for the database's public client API (the maker's package): the ClearStatisticsRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class ClearStatisticsRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ClearStatisticsRequest.class, "table_name:string", "column_name:string", "options:map<string>");

    public ClearStatisticsRequest(String tableName, String columnName, Map<String, String> options) {
        super(SCHEMA$, tableName, columnName, options);
    }
}
