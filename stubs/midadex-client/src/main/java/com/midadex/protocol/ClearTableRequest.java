// Stand-in for the database's public client API (the maker's package): the ClearTableRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class ClearTableRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ClearTableRequest.class, "table_name:string", "authorization:string", "options:map<string>");

    public ClearTableRequest(String tableName, String authorization, Map<String, String> options) {
        super(SCHEMA$, tableName, authorization, options);
    }
}
