// Stand-in for the database's public client API (the maker's package): the DeleteRecordsRequest request record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class DeleteRecordsRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(DeleteRecordsRequest.class, "table_name:string", "expressions:string[]", "options:map<string>");

    public DeleteRecordsRequest(String tableName, List<String> expressions, Map<String, String> options) {
        super(SCHEMA$, tableName, expressions, options);
    }
}
