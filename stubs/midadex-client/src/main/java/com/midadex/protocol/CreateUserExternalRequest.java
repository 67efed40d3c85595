// Stand-in for the database's public client API (the maker's package): the CreateUserExternalRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class CreateUserExternalRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(CreateUserExternalRequest.class, "name:string", "options:map<string>");

    public CreateUserExternalRequest(String name, Map<String, String> options) {
        super(SCHEMA$, name, options);
    }
}
