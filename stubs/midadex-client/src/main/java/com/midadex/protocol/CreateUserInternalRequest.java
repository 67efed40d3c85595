// Stand-in for the database's public client API (the maker's package): the CreateUserInternalRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class CreateUserInternalRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(CreateUserInternalRequest.class, "name:string", "password:string", "options:map<string>");

    public CreateUserInternalRequest(String name, String password, Map<String, String> options) {
        super(SCHEMA$, name, password, options);
    }
}
