// Stand-in for the database's public client API (the maker's package): the ShowDirectoriesRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class ShowDirectoriesRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ShowDirectoriesRequest.class, "directory_name:string", "options:map<string>");

    public ShowDirectoriesRequest(String directoryName, Map<String, String> options) {
        super(SCHEMA$, directoryName, options);
    }
}
