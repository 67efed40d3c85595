// Stand-in for the database's public client API (the maker's package): the CheckTableRequest request record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class CheckTableRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(CheckTableRequest.class, "table_names:string[]", "options:map<string>");

    public CheckTableRequest(List<String> tableNames, Map<String, String> options) {
        super(SCHEMA$, tableNames, options);
    }
}
