// Stand-in for the database's public client API (the maker's package): the AlterEnvironmentRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class AlterEnvironmentRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(AlterEnvironmentRequest.class, "environment_name:string", "action:string", "value:string", "options:map<string>");

    public AlterEnvironmentRequest(String environmentName, String action, String value, Map<String, String> options) {
        super(SCHEMA$, environmentName, action, value, options);
    }
}
