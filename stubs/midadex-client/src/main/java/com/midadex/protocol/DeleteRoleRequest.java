// Stand-in for the database's public client API (the maker's package): the DeleteRoleRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class DeleteRoleRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(DeleteRoleRequest.class, "name:string", "options:map<string>");

    public DeleteRoleRequest(String name, Map<String, String> options) {
        super(SCHEMA$, name, options);
    }
}
