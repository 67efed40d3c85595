// Stand-in for the database's public client API (the maker's package): the DeleteDirectoryRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class DeleteDirectoryRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(DeleteDirectoryRequest.class, "directory_name:string", "options:map<string>");

    public DeleteDirectoryRequest(String directoryName, Map<String, String> options) {
        super(SCHEMA$, directoryName, options);
    }
}
