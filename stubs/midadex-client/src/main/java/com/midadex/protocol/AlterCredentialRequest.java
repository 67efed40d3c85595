// Stand-in for the database's public client API (the maker's package): the AlterCredentialRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class AlterCredentialRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(AlterCredentialRequest.class, "credential_name:string", "credential_updates_map:map<string>", "options:map<string>");

    public AlterCredentialRequest(String credentialName, Map<String, String> credentialUpdatesMap, Map<String, String> options) {
        super(SCHEMA$, credentialName, credentialUpdatesMap, options);
    }
}
