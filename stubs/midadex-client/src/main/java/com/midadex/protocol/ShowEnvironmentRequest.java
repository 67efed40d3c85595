// Stand-in for the database's public client API (the maker's package): the ShowEnvironmentRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class ShowEnvironmentRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ShowEnvironmentRequest.class, "environment_name:string", "options:map<string>");

    public ShowEnvironmentRequest(String environmentName, Map<String, String> options) {
        super(SCHEMA$, environmentName, options);
    }
}
