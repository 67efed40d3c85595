// Stand-in for the database's public client API (the maker's package): the ShowFilesRequest request record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class ShowFilesRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ShowFilesRequest.class, "paths:string[]", "options:map<string>");

    public ShowFilesRequest(List<String> paths, Map<String, String> options) {
        super(SCHEMA$, paths, options);
    }
}
