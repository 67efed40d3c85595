// Stand-in for the database's public client API (the maker's package): the CreateEnvironmentRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class CreateEnvironmentRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(CreateEnvironmentRequest.class, "environment_name:string", "options:map<string>");

    public CreateEnvironmentRequest(String environmentName, Map<String, String> options) {
        super(SCHEMA$, environmentName, options);
    }
}
