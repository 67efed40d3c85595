// Stand-in for the database's public client API (the maker's package): the ShowCredentialRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class ShowCredentialRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ShowCredentialRequest.class, "credential_name:string", "options:map<string>");

    public ShowCredentialRequest(String credentialName, Map<String, String> options) {
        super(SCHEMA$, credentialName, options);
    }
}
