// Stand-in for the database's public client API (the maker's package): the DropDatasourceRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class DropDatasourceRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(DropDatasourceRequest.class, "name:string", "options:map<string>");

    public DropDatasourceRequest(String name, Map<String, String> options) {
        super(SCHEMA$, name, options);
    }
}
