// Stand-in for the database's public client API (the maker's package): the CreateCredentialRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class CreateCredentialRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(CreateCredentialRequest.class, "credential_name:string", "type:string", "identity:string", "secret:string", "options:map<string>");

    public CreateCredentialRequest(String credentialName, String type, String identity, String secret, Map<String, String> options) {
        super(SCHEMA$, credentialName, type, identity, secret, options);
    }
}
