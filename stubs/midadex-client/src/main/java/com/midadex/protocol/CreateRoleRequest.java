// Stand-in for the database's public client API (the maker's package): the CreateRoleRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class CreateRoleRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(CreateRoleRequest.class, "name:string", "options:map<string>");

    public CreateRoleRequest(String name, Map<String, String> options) {
        super(SCHEMA$, name, options);
    }
}
