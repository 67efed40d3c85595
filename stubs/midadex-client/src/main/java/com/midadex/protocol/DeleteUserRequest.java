// Stand-in for the database's public client API (the maker's package): the DeleteUserRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class DeleteUserRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(DeleteUserRequest.class, "name:string", "options:map<string>");

    public DeleteUserRequest(String name, Map<String, String> options) {
        super(SCHEMA$, name, options);
    }
}
