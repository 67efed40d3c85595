// Stand-in for the database's public client API (the maker's package): the DropDatasinkRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class DropDatasinkRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(DropDatasinkRequest.class, "name:string", "options:map<string>");

    public DropDatasinkRequest(String name, Map<String, String> options) {
        super(SCHEMA$, name, options);
    }
}
