// Stand-in for the database's public client API (the maker's package): the ExportRecordsToFilesRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class ExportRecordsToFilesRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ExportRecordsToFilesRequest.class, "table_name:string", "filepath:string", "options:map<string>");

    public ExportRecordsToFilesRequest(String tableName, String filepath, Map<String, String> options) {
        super(SCHEMA$, tableName, filepath, options);
    }
}
