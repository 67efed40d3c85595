// Stand-in for the database's public client API (the maker's package): the ShowTableRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class ShowTableRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ShowTableRequest.class, "table_name:string", "options:map<string>");

    public ShowTableRequest(String tableName, Map<String, String> options) {
        super(SCHEMA$, tableName, options);
    }
}
