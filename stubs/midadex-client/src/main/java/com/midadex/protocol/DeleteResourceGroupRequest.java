// Stand-in for the database's public client API (the maker's package): the DeleteResourceGroupRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class DeleteResourceGroupRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(DeleteResourceGroupRequest.class, "name:string", "options:map<string>");

    public DeleteResourceGroupRequest(String name, Map<String, String> options) {
        super(SCHEMA$, name, options);
    }
}
