// Stand-in for the database's public client API (the maker's package): the DropCredentialRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class DropCredentialRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(DropCredentialRequest.class, "credential_name:string", "options:map<string>");

    public DropCredentialRequest(String credentialName, Map<String, String> options) {
        super(SCHEMA$, credentialName, options);
    }
}
