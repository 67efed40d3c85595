// Stand-in for the database's public client API (the maker's package): the ExportRecordsToTableRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class ExportRecordsToTableRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ExportRecordsToTableRequest.class, "table_name:string", "remote_query:string", "options:map<string>");

    public ExportRecordsToTableRequest(String tableName, String remoteQuery, Map<String, String> options) {
        super(SCHEMA$, tableName, remoteQuery, options);
    }
}
