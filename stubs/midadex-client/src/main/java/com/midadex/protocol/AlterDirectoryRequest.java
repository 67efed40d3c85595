// Stand-in for the database's public client API (the maker's package): the AlterDirectoryRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class AlterDirectoryRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(AlterDirectoryRequest.class, "directory_name:string", "directory_updates_map:map<string>", "options:map<string>");

    public AlterDirectoryRequest(String directoryName, Map<String, String> directoryUpdatesMap, Map<String, String> options) {
        super(SCHEMA$, directoryName, directoryUpdatesMap, options);
    }
}
