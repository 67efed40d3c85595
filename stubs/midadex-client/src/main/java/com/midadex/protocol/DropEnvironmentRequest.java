// Stand-in for the database's public client API (the maker's package): the DropEnvironmentRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class DropEnvironmentRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(DropEnvironmentRequest.class, "environment_name:string", "options:map<string>");

    public DropEnvironmentRequest(String environmentName, Map<String, String> options) {
        super(SCHEMA$, environmentName, options);
    }
}
