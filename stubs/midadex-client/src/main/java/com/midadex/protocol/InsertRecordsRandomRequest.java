// Stand-in for the database's public client API (the maker's package): the InsertRecordsRandomRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class InsertRecordsRandomRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(InsertRecordsRandomRequest.class, "table_name:string", "count:long", "options:map<map<double>>");

    public InsertRecordsRandomRequest(String tableName, Long count, Map<String, Map<String, Double>> options) {
        super(SCHEMA$, tableName, count, options);
    }
}
