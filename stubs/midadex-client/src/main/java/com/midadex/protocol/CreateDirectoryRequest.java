// Stand-in for the database's public client API (the maker's package): the CreateDirectoryRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class CreateDirectoryRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(CreateDirectoryRequest.class, "directory_name:string", "options:map<string>");

    public CreateDirectoryRequest(String directoryName, Map<String, String> options) {
        super(SCHEMA$, directoryName, options);
    }
}
