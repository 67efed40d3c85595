// Stand-in for the database's public client API (the maker's package): the CollectStatisticsRequest request record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class CollectStatisticsRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(CollectStatisticsRequest.class, "table_name:string", "column_names:string[]", "options:map<string>");

    public CollectStatisticsRequest(String tableName, List<String> columnNames, Map<String, String> options) {
        super(SCHEMA$, tableName, columnNames, options);
    }
}
