// Stand-in for the database's public client API (the maker's package): the DeleteFilesRequest request record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class DeleteFilesRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(DeleteFilesRequest.class, "file_names:string[]", "options:map<string>");

    public DeleteFilesRequest(List<String> fileNames, Map<String, String> options) {
        super(SCHEMA$, fileNames, options);
    }
}
